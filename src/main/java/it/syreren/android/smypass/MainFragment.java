/*
 * Shows the app's main menu as a list and opens a new screen for whichever enabled entry is
 * tapped. onCreateView inflates the layout once, keeps it in rootView and wires the item click
 * handler. setupFragment then attaches a new adapter to that list, so it relies on onCreateView
 * having already set mainMenuListView. A click maps the item's code to one of the goto methods,
 * each of which builds the target fragment and hands it to gotoFragment, and then marks that code
 * as selected in the adapter.
 */
package it.syreren.android.smypass;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.privezo.alto.AltoFragment;

import it.syreren.android.smypass.SmyPass.Datasheet;
import it.syreren.android.smypass.SmyPass.MenuItem;
import it.syreren.android.smypass.adapters.MainMenuListAdapter;

/**
 * Main Fragment
 */
public class MainFragment extends AltoFragment {
    
    /**
     * Created in setupFragment and read by the click handler to mark the chosen entry as selected.
     */
    private MainMenuListAdapter mainMenuListAdapter;
    private ListView mainMenuListView;
    /**
     * Inflated once and then reused, so coming back to this fragment returns the same view with
     * its listeners instead of building new ones.
     */
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.isRootFragment = true;
        
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {        
        // Runs on every call, including when the cached view is returned just below, so the
        // activity is switched back to portrait each time this screen is shown.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if (rootView != null)
            return rootView;

        rootView = inflater.inflate(R.layout.fragment_main, null);
        
        mainMenuListView = rootView.findViewById(R.id.mainMenuListView);
        mainMenuListView.setClickable(true);
        mainMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final MenuItem itemAtPosition = (MenuItem) parent.getItemAtPosition(position);
                // Disabled entries are ignored entirely: nothing opens and the selection does not
                // change.
                if (!itemAtPosition.isEnabled) return;

                // Menu item codes
                switch (itemAtPosition.itemCode) {
                    case MainMenuListAdapter.kMainMenu_NewTicket:
                        gotoNewTicket();
                        break;
                    case MainMenuListAdapter.kMainMenu_Tickets:
                        gotoTickets();
                        break;
                    // Both datasheet entries open the same screen and differ only in the Datasheet
                    // type passed to gotoDatasheet.
                    case MainMenuListAdapter.kMainMenu_TechSheets:
                        gotoDatasheet(Datasheet.DATASHEET_TYPE_TECH_SHEET);
                        break;
                    case MainMenuListAdapter.kMainMenu_LocalContent:
                        gotoLocalContent();
                        break;
                    case MainMenuListAdapter.kMainMenu_TroubleShootings:
                        gotoDatasheet(Datasheet.DATASHEET_TYPE_TROUBLE_SHOOTING);
                        break;
                    case MainMenuListAdapter.kMainMenu_Chat:
                        gotoChat();
                        break;
                    case MainMenuListAdapter.kMainMenu_NewPassword:
                        gotoNewPassword();
                        break;
                }

                // Runs after the switch for every enabled item, so a code with no matching case is
                // still marked selected even though nothing opens.
                mainMenuListAdapter.selectMenuItem(itemAtPosition.itemCode );
            }
        });

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Set title
        TextView lblTitle = getActivity().findViewById(R.id.toolbar).findViewById(R.id.lblTitle);
        // The label is looked up inside the activity's toolbar, so the hosting layout must contain
        // R.id.toolbar holding R.id.lblTitle; otherwise findViewById returns null and this line
        // throws a NullPointerException.
        lblTitle.setText(getString(R.string.app_name));
        
        // Allow Drawer Locker to open
        DrawerLayout drawer = getActivity().findViewById(R.id.drawer_layout);
        // Lets the user open the navigation drawer while the main menu is shown.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);


        // Removes any items already in the menu, so this screen shows no toolbar actions of its
        // own.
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

    @Override
    public void setupFragment(Bundle savedInstanceState) {
        // A new adapter is built on each setup and replaces any adapter already on the list.
        mainMenuListAdapter = new MainMenuListAdapter(getContext(), false);
        mainMenuListView.setAdapter(mainMenuListAdapter);
        mainMenuListAdapter.notifyDataSetChanged();
    }

    /* NAVIGATION MANAGEMENT */

    private void gotoNewTicket() {
        final NewTicketFragment newTicketFragment = new NewTicketFragment();
        gotoFragment(newTicketFragment, "newTicketFragment", true);
    }

    private void gotoTickets() {
        final TicketsFragment ticketsFragment = new TicketsFragment();
        gotoFragment(ticketsFragment, "ticketsFragment", true);
    }
    
    /**
     * One screen type serves both tech sheets and troubleshooting; the chosen type travels in the
     * fragment arguments under the key "datasheetType".
     */
    private void gotoDatasheet(int datasheetType) {
        DatasheetsFragment datasheetsFragment = new DatasheetsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("datasheetType", datasheetType);
        datasheetsFragment.setArguments(bundle);
        gotoFragment(datasheetsFragment, "datasheetsFragment", true);
    }
    
    private void gotoLocalContent() {
        final LocalContentFragment localContentFragment = new LocalContentFragment();
        gotoFragment(localContentFragment, "localContentFragment", true);
    }

    private void gotoChat() {
        final ChatFragment chatFragment = new ChatFragment();
        gotoFragment(chatFragment, "chatFragment", true);
    }

    private void gotoNewPassword() {
        final NewPasswordFragment newPasswordFragment = new NewPasswordFragment();
        gotoFragment(newPasswordFragment, "newPasswordFragment", true);
    }

}
