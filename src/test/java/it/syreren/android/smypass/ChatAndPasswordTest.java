/*
 * Drives the chat and new-password screens end to end after a real login through AppTestBase. Each
 * screen is opened by tapping its entry in the main menu list, and its view is read from the
 * fragment shown in the main container. Chat tests check the URL loaded in the WebView, the Retry
 * menu action and the messages shown when the service is gone or answers badly. Password tests
 * fill in machine, start date and hours, then compare the result with a SHA-1 digest computed in
 * the test. Each test stores its main screen in the field main, so login must run before open.
 */
package it.syreren.android.smypass;

import android.app.DatePickerDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Calendar;

import it.syreren.android.smypass.SmyPass.Hour;
import it.syreren.android.smypass.SmyPass.Machine;
import it.syreren.android.smypass.adapters.MainMenuListAdapter;
import webservicestub.WebServiceStub;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 13 and 14: the chat (token, page, Retry, errors) and the new password. */
public class ChatAndPasswordTest extends AppTestBase {

    /**
     * Set by each test's login; open reads it, so it must not be used before the login has
     * returned a screen.
     */
    private MainActivity main;

    /**
     * tapMenuItem idles the looper after the click, so the fragment transaction has already been
     * committed when the shown fragment's view is read.
     */
    private View open(int menuItem) {
        tapMenuItem(main.findViewById(R.id.mainMenuListView), menuItem);
        return shownFragment(main).getView();
    }

    /**
     * Reads the latest dialog even if it has been dismissed; it throws if no dialog has been shown
     * yet in this test.
     */
    private String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void chatLoadsThePageWithUserAndTokenAndRetryAsksForANewToken() {
        main = login(USER, PASSWORD);
        View chat = open(MainMenuListAdapter.kMainMenu_Chat);
        WebView web = chat.findViewById(R.id.webView);
        // The page URL arrives asynchronously, so the looper is run until the WebView has loaded
        // one.
        waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        String url = shadowOf(web).getLastLoadedUrl();
        // The query must carry the logged-in user name and a token of exactly 32 lowercase hex
        // digits.
        assertTrue(url, url.matches("https://.*\\?userName=" + USER + "&token=[0-9a-f]{32}"));
        assertEquals(main.getString(R.string.accessing_chat), ((TextView) chat.findViewById(R.id.lblMessage)).getText().toString());
        // With activity checking on, an intent that no activity resolves fails to start, so the
        // overridden skype link raises the open-file error dialog instead.
        shadowOf(main.getApplication()).checkActivities(true);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "skype:support?chat"));
        assertEquals(main.getString(R.string.error_opening_file), dialogMessage());

        // Retry first shows the token message, then a load with a different URL proves a new token
        // was fetched.
        shadowOf(main).clickMenuItem(R.id.action_retry);
        assertEquals(main.getString(R.string.retrieving_chat_token), ((TextView) chat.findViewById(R.id.lblMessage)).getText().toString());
        waitUntil(() -> !url.equals(shadowOf(web).getLastLoadedUrl()));
        assertTrue(shadowOf(web).getLastLoadedUrl().matches("https://.*\\?userName=" + USER + "&token=[0-9a-f]{32}"));
    }

    /** The service goes away after the login: a second stand-in is started for the login and then stopped. */
    @Test
    public void chatErrorsAreShownAsManageWebServiceFailDecides() throws Exception {
        // A private service is used so that stopping it leaves the shared stub running for later
        // tests; the app is pointed at it before login.
        WebServiceStub service = WebServiceStub.start(0);
        System.setProperty("smypass.webServiceUrl", service.baseUrl());
        main = login(USER, PASSWORD);
        service.stop();

        View chat = open(MainMenuListAdapter.kMainMenu_Chat);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        // With nothing listening, the chat shows its access error, hides the status label and
        // never loads a page.
        assertEquals(main.getString(R.string.error_accessing_chat), dialogMessage());
        assertEquals(View.GONE, chat.findViewById(R.id.lblMessage).getVisibility());
        assertNull(shadowOf((WebView) chat.findViewById(R.id.webView)).getLastLoadedUrl());

        // A bare JDK HttpServer with no contexts on the same port answers every path with 404,
        // which the app reports as no internet.
        HttpServer notFound = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), URI.create(service.baseUrl()).getPort()), 0);
        notFound.start();
        try {
            // Dismissing the first dialog lets isShowing below become true only for the dialog
            // Retry raises.
            ShadowDialog.getLatestDialog().dismiss();
            shadowOf(main).clickMenuItem(R.id.action_retry);
            waitUntil(() -> ShadowDialog.getLatestDialog().isShowing());
            assertEquals(main.getString(R.string.error_no_internet), dialogMessage());
        } finally {
            // The port is freed even when an assertion above fails.
            notFound.stop(0);
        }
    }

    /**
     * Types a serial prefix, waits until the filtered adapter holds exactly one suggestion, then
     * calls the click listener for position 0 directly, without opening the drop-down popup.
     */
    private static void pickMachine(View screen, String serialPrefix) {
        AutoCompleteTextView serial = screen.findViewById(R.id.txtMachineSerial);
        serial.requestFocus();
        serial.setText(serialPrefix);
        waitUntil(() -> serial.getAdapter().getCount() == 1);
        serial.getOnItemClickListener().onItemClick(null, null, 0, 0);
    }

    @Test
    public void newPasswordForTheChosenMachineStartAndHoursIsShownAndCopied() throws Exception {
        main = login(USER, PASSWORD);
        View screen = open(MainMenuListAdapter.kMainMenu_NewPassword);
        // The prefix PX5-02 leaves a single machine of this user, PX5-0201, whose model fills the
        // model field.
        pickMachine(screen, "PX5-02");
        assertEquals("PX5-0201", ((TextView) screen.findViewById(R.id.txtMachineSerial)).getText().toString());
        assertEquals("PX-500 Duo", ((TextView) screen.findViewById(R.id.txtMachineModel)).getText().toString());

        TextView start = screen.findViewById(R.id.txtValidityStart);
        start.performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months are zero based, so MARCH is shown as 03 in the dd/MM/yyyy text checked
        // below.
        datePicker.updateDate(2025, Calendar.MARCH, 5);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("05/03/2025", start.getText().toString());

        TextView validity = screen.findViewById(R.id.txtValidityTime);
        // The hours field starts at 99 h; the picker's first entry is 1 h, so position 4 gives 5
        // h.
        assertEquals("99 h", validity.getText().toString());
        validity.performClick();
        ListView hours = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        assertEquals(99, hours.getAdapter().getCount());
        assertEquals(1, ((Hour) hours.getAdapter().getItem(0)).hour);
        hours.performItemClick(null, 4, 4);
        assertEquals("5 h", validity.getText().toString());

        screen.findViewById(R.id.btnRequestNewPassword).performClick();
        TextView password = screen.findViewById(R.id.txtNewPassword);
        waitUntil(() -> password.length() > 0);
        // The expected password hashes serial, date as yyyy-MM-dd and hours joined: PX5-0201,
        // 2025-03-05 and 5.
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest("PX5-02012025-03-055".getBytes(StandardCharsets.UTF_8));
        // %040x pads the digest to 40 hex digits so leading zeros survive; the first 8 are
        // uppercased.
        assertEquals(String.format("%040x", new BigInteger(1, sha1)).substring(0, 8).toUpperCase(), password.getText().toString());
        // The new password must also be on the clipboard and be confirmed by a toast.
        ClipboardManager clipboard = main.getSystemService(ClipboardManager.class);
        assertEquals(password.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(main.getString(R.string.password_created), ShadowToast.getTextOfLatestToast());
    }

    /** The stand-in answers "" for a machine the user may not use: one of another company is put in the user's list. */
    @Test
    public void noMachineMarksTheFieldAndSendsNothingAndAnEmptyAnswerWarns() {
        main = login(USER, PASSWORD);
        Machine other = new Machine();
        other.serialNumber = "TX2-0301";
        other.model = "TX-200 Compact";
        other.companyCode = "C3";
        // Adding a machine of another company straight into the user's list lets the screen offer
        // a machine the service will not serve.
        AppDelegate.getInstance().webServiceManager.currentUser.smyPassData.machines.add(other);
        View screen = open(MainMenuListAdapter.kMainMenu_NewPassword);
        TextView serial = screen.findViewById(R.id.txtMachineSerial);
        View request = screen.findViewById(R.id.btnRequestNewPassword), indicator = screen.findViewById(R.id.activityIndicator);

        // With no machine chosen the request marks the serial field with an end drawable and sends
        // nothing, so the activity indicator stays gone.
        request.performClick();
        assertNotNull(serial.getCompoundDrawables()[2]);
        assertEquals(View.GONE, indicator.getVisibility());

        pickMachine(screen, "TX2-03");
        request.performClick();
        // Once a machine is chosen the mark is cleared and the request runs; the empty answer
        // gives the no-password dialog and an empty field.
        assertNull(serial.getCompoundDrawables()[2]);
        waitUntil(() -> indicator.getVisibility() == View.GONE);
        assertEquals(main.getString(R.string.no_password_available), dialogMessage());
        assertEquals("", ((TextView) screen.findViewById(R.id.txtNewPassword)).getText().toString());
    }
}
