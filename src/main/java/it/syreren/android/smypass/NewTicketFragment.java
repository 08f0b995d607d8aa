/*
 * Builds the new-ticket screen: a details tab and an attachments tab sit in a pager with paging
 * turned off, and both work on one shared Ticket. On a fresh setup the fragment resumes the
 * pending ticket whose UUID is kept in SharedPreferences, or else creates a new ticket prefilled
 * from the current user; after a restore it reads the ticket back from the saved bundle. On back
 * press, if either tab reports changes, a dialog lets the user keep the draft (save it and
 * remember its UUID) or discard it (delete it and clear the UUID); both choices then go to
 * MainFragment. The toolbar navigation icon is hidden while the screen is shown and put back in
 * gotoMain, and a GotoMainEvent on the EventBus triggers the same return while the fragment is
 * started.
 */
package it.syreren.android.smypass;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.privezo.alto.AltoAppCompatActivity;
import com.privezo.alto.AltoFragment;
import com.privezo.alto.AltoViewPager;

import it.syreren.android.smypass.SmyPass.DataManager;
import it.syreren.android.smypass.SmyPass.Ticket;
import it.syreren.android.smypass.webservice.WebServiceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class NewTicketFragment extends AltoFragment implements AltoAppCompatActivity.BackButtonInterface {

    /**
     * Empty marker event; onEvent reacts to it by calling gotoMain, so any code posting it on the
     * default EventBus closes this screen while the fragment is between onStart and onStop.
     */
    public static class GotoMainEvent { }

    private View rootView;
    private Toolbar toolbar;
    /**
     * Holds the toolbar icon removed in onCreateOptionsMenu, so that gotoMain can restore it.
     */
    private Drawable navigationIcon;

    /**
     * The one ticket both tabs work on: the details tab gets this same object reference, while the
     * attachments tab only gets its UUID.
     */
    private Ticket currentTicket;

    private WebServiceManager webServiceManager;

    private AltoViewPager viewPager;
    private TabLayout tabLayout;
    private ProgressBar activityIndicator;

    private NewTicketDetailsFragment newTicketDetailsFragment;
    private TicketAttachmentsFragment ticketAttachmentsFragment;



    // LIFECYCLE -------------------------------------------------------------------------------------------------------|

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webServiceManager = AppDelegate.getInstance().webServiceManager;
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Portrait is requested before the cached-view check, so it applies every time a view is
        // asked for, including when the cached view is returned.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The view is inflated once and reused, so the pager, the tabs and their fragments keep
        // their state when the view is recreated.
        if (rootView != null) return rootView;

        rootView = inflater.inflate(R.layout.fragment_new_ticket, null);

        viewPager = rootView.findViewById(R.id.viewpager);

        tabLayout = rootView.findViewById(R.id.tabs);
        // The tab titles come from the adapter's getPageTitle, that is, from the strings passed to
        // addFragment in setupViewPager.
        tabLayout.setupWithViewPager(viewPager);


        activityIndicator = rootView.findViewById(R.id.activityIndicator);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        DrawerLayout drawer = getActivity().findViewById(R.id.drawer_layout);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        toolbar = getActivity().findViewById(R.id.toolbar);
        if (toolbar.getNavigationIcon() != null) navigationIcon = toolbar.getNavigationIcon();
        toolbar.setNavigationIcon(null);
        // Clearing the menu drops any items added by the activity or other fragments, so this
        // screen shows no options.
        menu.clear();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration here and unregistration in onStop mean GotoMainEvent is only handled while
        // the fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        webServiceManager.removeDelegate(this);
    }

    @Override
    public void setupFragment(Bundle savedInstanceState) {
        // The ticket must be set before setupViewPager runs, because that method hands
        // currentTicket to the details tab and reads its UUID for the attachments tab.
        if (savedInstanceState != null) {
            currentTicket = (Ticket) savedInstanceState.getSerializable("currentTicket");
        } else {
            checkAndLoadPendingTicket();
        }

        setupViewPager(viewPager, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // putFragment is only valid for fragments attached to a manager, hence the isAdded checks.
        // The tabs live in the child manager, which setupViewPager restores them from.
        if (newTicketDetailsFragment != null && newTicketDetailsFragment.isAdded())
            getChildFragmentManager().putFragment(outState, "newTicketDetailsFragment", newTicketDetailsFragment);
        if (ticketAttachmentsFragment != null && ticketAttachmentsFragment.isAdded())
            getChildFragmentManager().putFragment(outState, "ticketAttachmentsFragment", ticketAttachmentsFragment);
        // The ticket is serialized into the bundle, so that setupFragment can restore it from
        // there instead of reloading the pending ticket.
        outState.putSerializable("currentTicket", currentTicket);
    }



    // LOAD DATA -------------------------------------------------------------------------------------------------------|

    private void checkAndLoadPendingTicket() {
        // The stored UUID is looked up (an empty string when none is saved). When DataManager
        // finds a ticket, the screen works on the object returned by getUnmanaged; otherwise a new
        // ticket is built.
        Ticket pendingTicket = DataManager.getTicket(retrievePendingTicketUuid());
        if (pendingTicket != null) {
            currentTicket = pendingTicket.getUnmanaged();
        } else {
            // A new ticket gets a random UUID, the current user's name, phone, mobile and email,
            // the user's language code or "en" when that is null, and fixed default priority and
            // request type ids.
            currentTicket = new Ticket();
            currentTicket.realmSet$ticketUuid(UUID.randomUUID().toString());
            currentTicket.realmSet$customerName(webServiceManager.currentUser.realmGet$fullName());
            currentTicket.realmSet$customerPhone(webServiceManager.currentUser.realmGet$phone());
            currentTicket.realmSet$customerMobile(webServiceManager.currentUser.realmGet$mobile());
            currentTicket.realmSet$customerEmail(webServiceManager.currentUser.realmGet$email());
            String languageCode = webServiceManager.currentUser.realmGet$languageCode();
            currentTicket.realmSet$customerLanguageIso(languageCode != null ? webServiceManager.currentUser.realmGet$languageCode() : "en");
            currentTicket.realmSet$priorityId("B");
            currentTicket.realmSet$requestTypeId("D");
        }
    }



    private void setupViewPager(AltoViewPager viewPager, Bundle savedInstanceState) {
        // Paging is switched off on the pager, so changing pages is left to the tabs wired in
        // onCreateView.
        viewPager.setPagingEnabled(false);
        // A limit of 3 is more than the two pages, so both tab fragments stay alive and keep their
        // state when switching tabs.
        viewPager.setOffscreenPageLimit(3);

        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());

        // On restore the tab fragments are fetched from the child manager under the keys written
        // in onSaveInstanceState; otherwise new ones are made. In both cases the wiring below is
        // applied again, so the tabs point at the current ticket.
        if (savedInstanceState != null) {
            newTicketDetailsFragment = (NewTicketDetailsFragment) getChildFragmentManager().getFragment(savedInstanceState, "newTicketDetailsFragment");
            ticketAttachmentsFragment = (TicketAttachmentsFragment) getChildFragmentManager().getFragment(savedInstanceState, "ticketAttachmentsFragment");
        } else {
            newTicketDetailsFragment = new NewTicketDetailsFragment();
            ticketAttachmentsFragment = new TicketAttachmentsFragment();
        }

        newTicketDetailsFragment.currentTicket = currentTicket;

        ticketAttachmentsFragment.currentTicketUuid = currentTicket.realmGet$ticketUuid();
        // Marks the attachments tab as working on a ticket being created.
        ticketAttachmentsFragment.newTicketMode = true;

        adapter.addFragment(newTicketDetailsFragment, getString(R.string.new_ticket_tab_details_title));
        adapter.addFragment(ticketAttachmentsFragment, getString(R.string.new_ticket_tab_attachments_title));

        viewPager.setAdapter(adapter);
    }

    /**
     * Pager adapter with a fixed list: positions follow the addFragment order, so position 0 is
     * details and 1 is attachments, and titles are kept at matching indices.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }



    // UTILS -----------------------------------------------------------------------------------------------------------|

    private String retrievePendingTicketUuid()
    {
        // Reading and writing both use the private "SmiPreferences" file and the
        // "pendingTicketUuid" key; the empty string is returned when the key is absent.
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("SmiPreferences", Context.MODE_PRIVATE);
        return sharedPreferences.getString("pendingTicketUuid", "");
    }

    private void savePendingTicketUuid(String pendingTicketUuid)
    {
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("SmiPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // apply writes asynchronously. A null value, as passed when a draft is discarded, removes
        // the key, so the next read falls back to the default.
        editor.putString("pendingTicketUuid", pendingTicketUuid).apply();
    }



    // BACK PRESS ------------------------------------------------------------------------------------------------------|

    @Override
    public boolean shouldBack() {

        // The result tells the caller whether the back press was handled by leaving. With unsaved
        // changes it returns false and lets the dialog buttons decide; without changes it goes to
        // main and returns true.
        boolean unsaved = (newTicketDetailsFragment.anyMod || ticketAttachmentsFragment.anyMod);
        if (unsaved) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            // Keep the draft: the details tab saves first, then the ticket is
                            // stored and its UUID remembered, so the next
                            // checkAndLoadPendingTicket resumes this same ticket.
                            newTicketDetailsFragment.saveTicket(false);
                            DataManager.saveTicket(currentTicket);
                            savePendingTicketUuid(currentTicket.realmGet$ticketUuid());
                            dialog.dismiss();
                            gotoMain();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            // Discard the draft: the ticket is deleted by UUID and the stored UUID
                            // is cleared, so the next opening builds a fresh ticket.
                            DataManager.getInstance(getContext());
                            DataManager.deleteTicket(getContext(),currentTicket.realmGet$ticketUuid());
                            savePendingTicketUuid(null);
                            dialog.dismiss();
                            gotoMain();
                            break;
                    }
                }
            };

            showDialog( new AlertDialog.Builder(getContext())
                    .setTitle(getString(R.string.attention))
                    .setMessage(getString(R.string.unsaved_data_warning))
                    .setPositiveButton(getString(R.string.yes), dialogClickListener)
                    .setNegativeButton(getString(R.string.no), dialogClickListener)
                    .create());

            return false;
        } else {
            gotoMain();
            return true;
        }
    }



    // UI EVENTS -------------------------------------------------------------------------------------------------------|

    private void gotoMain() {
        // Puts back the icon saved in onCreateOptionsMenu before this fragment is replaced by a
        // new MainFragment.
        toolbar.setNavigationIcon(navigationIcon);
        gotoFragment(new MainFragment(), "mainFragment", false);
    }

    @Subscribe
    public void onEvent(GotoMainEvent event) {
        gotoMain();
    }

}
