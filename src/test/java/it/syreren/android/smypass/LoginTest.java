/*
 * Tests the start-up and account flow. It covers the splash initialisation and its timed hand-off
 * to login, an online login that stores the user with an encrypted password, refused and
 * incomplete logins, an offline login when the service cannot be reached, and logout from the
 * drawer. State carries over between calls through the AppDelegate singleton and the DataManager
 * store, so the offline test first logs in online to leave a stored user behind. dialogMessage
 * reads the message of the latest alert for the failure cases.
 */
package it.syreren.android.smypass;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import it.syreren.android.smypass.SmyPass.DataManager;
import it.syreren.android.smypass.SmyPass.MenuItem;
import it.syreren.android.smypass.SmyPass.PasswordEncrypter;
import it.syreren.android.smypass.SmyPass.User;
import it.syreren.android.smypass.adapters.MainMenuListAdapter;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1, 2, 3 and 5: start, login, offline login, logout. */
public class LoginTest extends AppTestBase {

    /**
     * Reads the message view of the latest dialog. The cast fails if that dialog is not an
     * AlertDialog.
     */
    private static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void splashInitialisesTheAppAndOpensLoginAfterTwoSeconds() {
        // setup() drives the activity through create, start and resume, so initialisation has
        // already run when it returns.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        AppDelegate app = AppDelegate.getInstance();
        assertTrue(app.isInitialized);
        assertNotNull(app.webServiceManager);
        assertFalse(DataManager.getInstance(null).countries.isEmpty());
        assertNotNull(DataManager.getInstance(null).getCountryByIso("IT"));

        // Advancing the clock by 1900 ms and then 100 ms brackets the two-second delay: nothing
        // has started at 1.9 s, and the login activity has started by 2.0 s.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).peekNextStartedActivity());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void loginSetsAndStoresTheUserAndOpensTheMainScreen() {
        MainActivity main = login(USER, PASSWORD);

        assertNotNull(main);
        User user = AppDelegate.getInstance().webServiceManager.currentUser;
        assertEquals(USER, user.username);
        assertEquals(2, user.smyPassData.companies.size());
        assertFalse(AppDelegate.getInstance().isOfflineMode);
        // Only the encrypted form is stored. Comparing it with a fresh encryptPassword result
        // relies on the same input always giving the same output.
        assertEquals(PasswordEncrypter.encryptPassword(PASSWORD), DataManager.getUser(USER).encryptedPassword);
        assertTrue(shownFragment(main) instanceof MainFragment);
    }

    @Test
    public void refusedLoginShowsTheServiceMessage() {
        // A refused login is expected to give no main screen, so login returns null.
        assertNull(login(USER, "wrong"));

        assertTrue(dialogMessage().contains("Wrong password"));
        assertNull(AppDelegate.getInstance().webServiceManager.currentUser);
    }

    @Test
    public void emptyFieldIsCaughtBeforeSending() {
        LoginActivity login = startApp();
        ((EditText) login.findViewById(R.id.txtUsername)).setText(USER);
        login.findViewById(R.id.btnLogin).performClick();

        assertEquals(login.getString(R.string.invalid_form), dialogMessage());
        assertTrue(login.findViewById(R.id.btnLogin).isEnabled());
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void offlineLoginLetsAStoredUserInWithOnlyLocalContentAndLogout() {
        login(USER, PASSWORD);
        // Pointing the service URL at port 1 on localhost makes the following logins fail to
        // connect, which sends them down the offline path.
        System.setProperty("smypass.webServiceUrl", "http://127.0.0.1:1");

        // Offline login still checks the password against the stored encrypted one, so a wrong
        // password gives no main screen.
        assertNull("a wrong password is refused offline too", login(USER, "wrong"));
        MainActivity main = login(USER, PASSWORD);

        assertTrue(AppDelegate.getInstance().isOfflineMode);
        assertEquals(USER, AppDelegate.getInstance().webServiceManager.currentUser.username);
        ListView drawer = main.findViewById(R.id.drawerListView);
        // Offline, only local content and logout must stay enabled, and every other drawer entry
        // must be disabled.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            MenuItem item = (MenuItem) drawer.getAdapter().getItem(i);
            boolean kept = item.itemCode == MainMenuListAdapter.kMainMenu_LocalContent || item.itemCode == MainMenuListAdapter.kMainMenu_Logout;
            assertEquals(kept, item.isEnabled);
        }
        // Tapping a disabled entry has no effect, so the main fragment is still shown.
        tapMenuItem(drawer, MainMenuListAdapter.kMainMenu_Tickets);
        assertTrue(shownFragment(main) instanceof MainFragment);
        tapMenuItem(drawer, MainMenuListAdapter.kMainMenu_LocalContent);
        assertTrue(shownFragment(main) instanceof LocalContentFragment);
    }

    @Test
    public void logoutFromTheDrawerReturnsToLogin() {
        MainActivity main = login(USER, PASSWORD);

        tapMenuItem(main.findViewById(R.id.drawerListView), MainMenuListAdapter.kMainMenu_Logout);

        // Logout clears the current user, starts the login activity and finishes the main one.
        assertNull(AppDelegate.getInstance().webServiceManager.currentUser);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
