/*
 * Sets up the toolbar with a drawer toggle and a drawer list of menu entries, and shows
 * MainFragment on first creation. A tap on an enabled entry closes the drawer, opens that entry's
 * screen and marks it selected. Every screen opened from the drawer goes through popToRoot and
 * then gotoFragment. Logout clears the current user and the offline flag, then starts
 * LoginActivity in a new task.
 */
package it.syreren.android.smypass;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.privezo.alto.AltoAppCompatActivity;
import com.privezo.alto.AltoFragment;

import it.syreren.android.smypass.SmyPass.Datasheet;
import it.syreren.android.smypass.SmyPass.MenuItem;
import it.syreren.android.smypass.adapters.MainMenuListAdapter;

/**
 * Hosts the screens in mainFragmentContainer under the toolbar, with the menu, Logout included,
 * in the drawer.
 */
public class MainActivity extends AltoAppCompatActivity {

    private DrawerLayout drawerLayout;
    private MainMenuListAdapter drawerMenuListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (checkIfAndroidKilledMyApp()) {
            finish();
            return;
        }

        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title is shown by the toolbar's lblTitle label, which fragments such as
        // LocalContentFragment set.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name);
        drawerLayout.addDrawerListener(drawerToggle);
        // syncState makes the toggle indicator match the drawer's current open or closed state.
        drawerToggle.syncState();

        drawerMenuListAdapter = new MainMenuListAdapter(this, true);
        ListView drawerListView = findViewById(R.id.drawerListView);
        drawerListView.setAdapter(drawerMenuListAdapter);
        drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MenuItem item = (MenuItem) parent.getItemAtPosition(position);
                // Disabled entries are ignored and leave the drawer open.
                if (!item.isEnabled) return;
                drawerLayout.closeDrawers();
                openMenuItem(item.itemCode);
                // The selection is updated after opening, also for Logout, when the activity is
                // already finishing.
                drawerMenuListAdapter.selectMenuItem(item.itemCode);
            }
        });

        // Only on a fresh start; after recreation, the fragment manager restores the shown
        // fragments, and adding MainFragment again would duplicate it.
        if (savedInstanceState == null) gotoFragment(new MainFragment(), "mainFragment", false);
    }

    /**
     * Opens the screen of a menu entry, as MainFragment does, or logs out.
     */
    private void openMenuItem(int itemCode) {
        // Logout is handled before the switch because it opens no fragment.
        if (itemCode == MainMenuListAdapter.kMainMenu_Logout) {
            logout();
            return;
        }

        AltoFragment fragment;
        String tag;
        switch (itemCode) {
            case MainMenuListAdapter.kMainMenu_NewTicket:
                fragment = new NewTicketFragment();
                tag = "newTicketFragment";
                break;
            case MainMenuListAdapter.kMainMenu_Tickets:
                fragment = new TicketsFragment();
                tag = "ticketsFragment";
                break;
            case MainMenuListAdapter.kMainMenu_TechSheets:
            // Both datasheet entries open DatasheetsFragment; the datasheetType argument chooses
            // the kind, for example kMainMenu_TroubleShootings gives
            // DATASHEET_TYPE_TROUBLE_SHOOTING.
            case MainMenuListAdapter.kMainMenu_TroubleShootings:
                fragment = new DatasheetsFragment();
                tag = "datasheetsFragment";
                Bundle bundle = new Bundle();
                bundle.putInt("datasheetType", itemCode == MainMenuListAdapter.kMainMenu_TechSheets ? Datasheet.DATASHEET_TYPE_TECH_SHEET : Datasheet.DATASHEET_TYPE_TROUBLE_SHOOTING);
                fragment.setArguments(bundle);
                break;
            case MainMenuListAdapter.kMainMenu_LocalContent:
                fragment = new LocalContentFragment();
                tag = "localContentFragment";
                break;
            case MainMenuListAdapter.kMainMenu_Chat:
                fragment = new ChatFragment();
                tag = "chatFragment";
                break;
            case MainMenuListAdapter.kMainMenu_NewPassword:
                fragment = new NewPasswordFragment();
                tag = "newPasswordFragment";
                break;
            // Unknown codes do nothing and leave the current screen in place.
            default:
                return;
        }

        // In the activity test, popToRoot leaves MainFragment with no back stack entries and
        // gotoFragment adds none, so a drawer screen sits directly over the root.
        popToRoot();
        gotoFragment(fragment, tag, true);
    }

    private void logout() {
        AppDelegate.getInstance().webServiceManager.currentUser = null;
        AppDelegate.getInstance().isOfflineMode = false;

        Intent loginIntent = new Intent(this, LoginActivity.class);
        // CLEAR_TASK with NEW_TASK removes every activity in the task, so Back from the login
        // screen cannot reach the logged-out screens.
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(loginIntent);
        finish();
    }
}
