/*
 * Checks navigation on the main screen. Each main-menu entry must open the expected fragment and
 * set the toolbar title. The drawer must list the same entries plus a final logout entry and close
 * after a pick. A back press on a root screen must need a second press before the activity exits.
 */
package it.syreren.android.smypass;

import android.support.v4.widget.DrawerLayout;
import android.support.v4.view.GravityCompat;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import it.syreren.android.smypass.SmyPass.MenuItem;
import it.syreren.android.smypass.adapters.MainMenuListAdapter;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: the main menu, the drawer, the toolbar title and the double back press on a root screen. */
public class MainMenuTest extends AppTestBase {

    @Test
    public void eachMainMenuEntryOpensItsScreenWithItsTitle() {
        MainActivity main = login(USER, PASSWORD);
        // Each row is {menu code, expected fragment class, title string resource}. Tech sheets and
        // trouble shootings both open DatasheetsFragment and differ here only in their title.
        Object[][] entries = {
                {MainMenuListAdapter.kMainMenu_NewTicket, NewTicketFragment.class, R.string.menu_new_ticket},
                {MainMenuListAdapter.kMainMenu_Tickets, TicketsFragment.class, R.string.menu_tickets},
                {MainMenuListAdapter.kMainMenu_TechSheets, DatasheetsFragment.class, R.string.tech_sheets},
                {MainMenuListAdapter.kMainMenu_TroubleShootings, DatasheetsFragment.class, R.string.trouble_shootings},
                {MainMenuListAdapter.kMainMenu_LocalContent, LocalContentFragment.class, R.string.menu_local_content},
                {MainMenuListAdapter.kMainMenu_Chat, ChatFragment.class, R.string.menu_chat},
                {MainMenuListAdapter.kMainMenu_NewPassword, NewPasswordFragment.class, R.string.new_password_title},
        };
        for (Object[] entry : entries) {
            // Each pass goes back to MainFragment first, because the main-menu list lives there
            // and the title has to reset to the app name.
            main.gotoFragment(new MainFragment(), "mainFragment", false);
            shadowOf(getMainLooper()).idle();
            assertEquals(main.getString(R.string.app_name), title(main));

            tapMenuItem(main.findViewById(R.id.mainMenuListView), (Integer) entry[0]);

            assertEquals(entry[1], shownFragment(main).getClass());
            assertEquals(main.getString((Integer) entry[2]), title(main));
        }
    }

    @Test
    public void drawerListsTheSameEntriesWithLogoutAndOpensTheirScreens() {
        MainActivity main = login(USER, PASSWORD);
        ListView drawer = main.findViewById(R.id.drawerListView);
        ListView mainMenu = main.findViewById(R.id.mainMenuListView);

        // The drawer has exactly one more row than the main menu, and that last row is logout.
        assertEquals(mainMenu.getAdapter().getCount() + 1, drawer.getAdapter().getCount());
        MenuItem last = (MenuItem) drawer.getAdapter().getItem(drawer.getAdapter().getCount() - 1);
        assertEquals(MainMenuListAdapter.kMainMenu_Logout, last.itemCode);

        DrawerLayout drawerLayout = main.findViewById(R.id.drawer_layout);
        drawerLayout.openDrawer(GravityCompat.START);
        // The drawer is opened first so the test can check that picking an entry closes it.
        tapMenuItem(drawer, MainMenuListAdapter.kMainMenu_TroubleShootings);

        assertTrue(shownFragment(main) instanceof DatasheetsFragment);
        // Trouble shootings open DatasheetsFragment with datasheetType 2.
        assertEquals(2, ((DatasheetsFragment) shownFragment(main)).datasheetType);
        assertEquals(main.getString(R.string.trouble_shootings), title(main));
        assertFalse(drawerLayout.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void backOnARootScreenAsksForASecondPressToExit() {
        MainActivity main = login(USER, PASSWORD);

        // The first press only shows the toast and the activity stays open. The second press, with
        // no other action between, finishes it.
        main.onBackPressed();
        assertEquals(main.getString(R.string.back_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
