/*
 * Shows one ticket as two tabs, details and attachments, inside an AltoViewPager. The ticket comes
 * from the arguments in onCreate, or from saved state in setupFragment, which then calls
 * setupViewPager. setupViewPager creates the tab fragments or fetches the saved ones from the
 * child fragment manager, passes them the ticket data through their public fields, and adds them
 * to the adapter. onSaveInstanceState stores the ticket and each attached tab so that a restore
 * reuses the same instances.
 */
package it.syreren.android.smypass;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privezo.alto.AltoFragment;
import com.privezo.alto.AltoViewPager;

import it.syreren.android.smypass.SmyPass.Ticket;

import java.util.ArrayList;
import java.util.List;

public class TicketFragment extends AltoFragment {

    /**
     * Ticket shown by both tabs; the one in saved state replaces the one from the arguments.
     */
    public Ticket currentTicket;
    private View rootView;
    private AltoViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Tab fragments kept in fields so that onSaveInstanceState can save them and setupViewPager
     * can refill their data.
     */
    private TicketDetailsFragment ticketDetailsFragment;
    private TicketAttachmentsFragment ticketAttachmentsFragment;

    public TicketFragment() {

    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // retrieve the arguments and set the corresponding fields
        currentTicket = (Ticket) getArguments().getSerializable( "currentTicket" );

        setHasOptionsMenu( true );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        getActivity().setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );

        // The cached view keeps the pager and tabs created on the first call.
        if ( rootView != null ) {
            return rootView;
        }

        rootView = inflater.inflate( R.layout.fragment_new_ticket, null );

        viewPager = rootView.findViewById( R.id.viewpager );
        tabLayout = rootView.findViewById( R.id.tabs );
        // The tabs are linked to the pager before its adapter is set; their titles come from the
        // adapter's getPageTitle.
        tabLayout.setupWithViewPager( viewPager );

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater menuInflater ) {
        super.onCreateOptionsMenu( menu, menuInflater );
        Toolbar toolbar = getActivity().findViewById( R.id.toolbar );
        TextView lblTitle = toolbar.findViewById( R.id.lblTitle );
        // The toolbar title is "Ticket " followed by the ticket number.
        lblTitle.setText( "Ticket " + currentTicket.realmGet$ticketNumber() );

        menu.clear();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * This method is called automatically after Fragment.onCreateView()
     *
     * @param savedInstanceState
     */
    @Override
    public void setupFragment( Bundle savedInstanceState ) {
        // A saved ticket replaces the one read from the arguments in onCreate.
        if ( savedInstanceState != null ) {
            currentTicket = (Ticket) savedInstanceState.getSerializable( "currentTicket" );
        }
        setupViewPager( viewPager, savedInstanceState );
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // putFragment accepts only fragments currently attached, hence the isAdded checks. The tabs
        // live in the child manager.
        if ( ticketDetailsFragment != null && ticketDetailsFragment.isAdded() ) {
            getChildFragmentManager().putFragment( outState, "ticketDetailsFragment", ticketDetailsFragment );
        }

        if ( ticketAttachmentsFragment != null && ticketAttachmentsFragment.isAdded() ) {
            getChildFragmentManager().putFragment( outState, "ticketAttachmentsFragment", ticketAttachmentsFragment );
        }

        outState.putSerializable( "currentTicket", currentTicket );
    }

    /**
     * This method will generate the titles and the fragments inside the scrollable tabs
     * @param viewPager
     */
    private void setupViewPager( AltoViewPager viewPager, Bundle savedInstanceState ) {
        viewPager.setPagingEnabled( false );
        // A limit of 3 exceeds the two tabs, so both tab fragments stay created while the other
        // tab is shown.
        viewPager.setOffscreenPageLimit( 3 );

        ViewPagerAdapter adapter = new ViewPagerAdapter( getChildFragmentManager() );

        // On restore, the tabs the system recreated in the child manager are fetched by the keys
        // written in onSaveInstanceState.
        if ( savedInstanceState != null ) {
            ticketDetailsFragment = (TicketDetailsFragment) getChildFragmentManager().getFragment( savedInstanceState, "ticketDetailsFragment" );
            ticketAttachmentsFragment = (TicketAttachmentsFragment) getChildFragmentManager().getFragment( savedInstanceState, "ticketAttachmentsFragment" );
        } else {
            ticketDetailsFragment = new TicketDetailsFragment();
            ticketAttachmentsFragment = new TicketAttachmentsFragment();
        }

        // The ticket data is passed through public fields rather than arguments, so it is assigned
        // again on every setup, including after a restore.
        ticketDetailsFragment.currentTicket = currentTicket;

        ticketAttachmentsFragment.currentTicketUuid = currentTicket.realmGet$ticketUuid();
        ticketAttachmentsFragment.currentAllegati = currentTicket.allegati;

        // The order of the calls sets the tab order: position 0 is details and position 1 is
        // attachments.
        adapter.addFragment( ticketDetailsFragment, getString( R.string.new_ticket_tab_details_title ) );
        adapter.addFragment( ticketAttachmentsFragment, getString( R.string.new_ticket_tab_attachments_title ) );

        viewPager.setAdapter( adapter );
    }

    /**
     * It represents the fragments inside the viewpager
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        /**
         * Parallel lists: index i in both refers to the same tab, and addFragment keeps them in
         * step.
         */
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter( FragmentManager manager ) {
            super( manager );
        }

        @Override
        public Fragment getItem( int position ) {
            // Returns the prebuilt instance; FragmentPagerAdapter calls this only when the manager
            // holds no fragment for that position.
            return mFragmentList.get( position );
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment( Fragment fragment, String title ) {
            mFragmentList.add( fragment );
            mFragmentTitleList.add( title );
        }

        @Override
        public CharSequence getPageTitle( int position ) {
            return mFragmentTitleList.get( position );
        }
    }
}
