/*
 * Runs WebServiceManager against a local HTTP server; each test sets the server's status and body
 * just before a request. It then waits for the delegate callback and checks what the callback
 * received. The server is created once for the class on a free loopback port, and its address goes
 * into the smypass.webServiceUrl system property before every test. Each request body is kept so
 * the form encoding can be checked. manageWebServiceFail is called directly with hand-built return
 * codes to see whether a toast or a dialog shows, and with which text.
 */
package it.syreren.android.smypass.webservice;

import android.app.Dialog;
import android.widget.TextView;

import com.privezo.alto.AltoReturnCode;
import com.privezo.alto.AltoReturnCode.Codes;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.function.Consumer;

import it.syreren.android.smypass.AppDelegate;
import it.syreren.android.smypass.AppTestBase;
import it.syreren.android.smypass.LoginActivity;
import it.syreren.android.smypass.R;
import it.syreren.android.smypass.SmyPass.AllegatoTicket;
import it.syreren.android.smypass.SmyPass.DataManager;
import it.syreren.android.smypass.SmyPass.DatasheetCollection;
import it.syreren.android.smypass.SmyPass.DatasheetSearchFilter;
import it.syreren.android.smypass.SmyPass.SmiResponse;
import it.syreren.android.smypass.SmyPass.TechSheet;
import it.syreren.android.smypass.SmyPass.Ticket;
import it.syreren.android.smypass.SmyPass.User;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** WebServiceManager's answers and failures behind jobs 2, 9-11, 13 and 14, and manageWebServiceFail's messages. */
public class WebServiceManagerTest extends AppTestBase {
    /**
     * Start of a successful answer, left open so callers append their payload and closing brace.
     * Single quotes are turned into double quotes before sending.
     */
    private static final String OK = "{'status':'OK','msg':'ok','obsolete':0,";
    /**
     * Complete user data that login parses. Tests remove a field or set it to null to cause parse
     * errors.
     */
    private static final String USER_DATA = "'userData':{'LOGIN_CO':'u','Azienda':'A','Nominativo':'N','RagSociale':'R','Valuta':'EUR',"
            + "'ValutaRicambi':'EUR','ValutaRicambiDescrizione':'Euro','LinguaIso':'it','MachinePriceListAllowed':1,'UserInternal':0,'smyPassData':{"
            + "'companiesEnabledForRequest':[],'machinesEnabled':[],'seriesEnabled':[],'fileExtensionEnabled':[],'keywordList':[]}}}";

    /**
     * Shared by all tests of the class. The fields below are volatile because the server thread
     * reads status and answer and writes lastBody, while the test thread does the reverse.
     */
    private static HttpServer server;
    private static volatile int status;
    private static volatile String answer;
    private static volatile byte[] lastBody;

    /** Records the callback WebServiceManager delivers. */
    public static class Recorder implements WebServiceManager.WebServiceManagerDelegateLogin,
            WebServiceManager.WebServiceManagerDelegateGetDatasheetCollection, WebServiceManager.WebServiceManagerDelegateCreateTicket,
            WebServiceManager.WebServiceManagerDelegateGetTechSheetDetails {
        /**
         * Volatile so that waitUntil on the test thread sees the value written on the callback
         * thread. Each method writes result before callback, so once callback is non-null the
         * result is in place.
         */
        public volatile String callback;
        public Object result;

        public void didLogin(WebServiceAction action, User user) { result = user; callback = "didLogin"; }
        public void didFailLogin(WebServiceAction action, AltoReturnCode code) { result = code; callback = "didFailLogin"; }
        /**
         * The datasheet, ticket and tech-sheet callbacks share the names "didGet" and "didFail",
         * so tests can check any of those requests the same way.
         */
        public void didGetDatasheetCollection(WebServiceAction action, DatasheetCollection c) { result = c; callback = "didGet"; }
        public void didFailGetDatasheetCollection(WebServiceAction action, AltoReturnCode code) { result = code; callback = "didFail"; }
        public void didCreateTicket(WebServiceAction action, String number) { result = number; callback = "didGet"; }
        public void didFailCreateTicket(WebServiceAction action, AltoReturnCode code) { result = code; callback = "didFail"; }
        public void didGetTechSheetDetails(WebServiceAction action, TechSheet sheet) { result = sheet; callback = "didGet"; }
        public void didFailGetTechSheetDetails(WebServiceAction action, AltoReturnCode code) { result = code; callback = "didFail"; }
        public void didProgress(WebServiceAction action, float progress) { }
    }

    @Before
    public void craftedService() throws IOException {
        // Created only on the first run and kept for the tests that follow; port 0 lets the system
        // choose a free port.
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                lastBody = exchange.getRequestBody().readAllBytes();
                byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
                // An empty body is answered with length -1, which the JDK server sends as no
                // response body; this is how the no-data case is produced.
                exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            server.start();
        }
        // Set before each test so that every startApp picks up the local server's address.
        System.setProperty("smypass.webServiceUrl", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Answers the next request with this status and body (single quotes sent as double quotes). */
    private static Recorder call(int httpStatus, String body, boolean login) {
        // With login true the request is login("u", "p"); otherwise it is a datasheet collection
        // request with an empty filter.
        return call(httpStatus, body, login ? manager -> manager.login("u", "p") : manager -> manager.getDatasheetCollection(new DatasheetSearchFilter()));
    }

    private static Recorder call(int httpStatus, String body, Consumer<WebServiceManager> request) {
        // Status and answer must be set before the request starts, because the server reads them
        // when the request arrives.
        status = httpStatus;
        answer = body.replace('\'', '"');
        Recorder recorder = new Recorder();
        WebServiceManager manager = AppDelegate.getInstance().webServiceManager;
        // The recorder is a delegate only for this one call and is removed afterwards, so later
        // calls never reach it.
        manager.addDelegate(recorder);
        request.accept(manager);
        waitUntil(() -> recorder.callback != null);
        manager.removeDelegate(recorder);
        return recorder;
    }

    /**
     * Checks that the callback is a login failure with the given HTTP code (0 where no HTTP error
     * came back), then returns its failure code.
     */
    private static Codes failedLogin(int httpStatus, String body, int httpCode) {
        Recorder recorder = call(httpStatus, body, true);
        assertEquals("didFailLogin", recorder.callback);
        assertEquals(httpCode, ((AltoReturnCode) recorder.result).httpReturnCode);
        return ((AltoReturnCode) recorder.result).returnCode;
    }

    @Test
    public void refusalsHttpErrorsAndBadAnswersReachTheDelegateAsFailures() {
        startApp();
        // A full user answer gives a User whose fullName comes from "Nominativo".
        assertEquals("N", ((User) call(200, OK + USER_DATA, true).result).fullName);

        // A "KO" status is a server refusal, and its message travels in the return code's object.
        Recorder refused = call(200, "{'status':'KO','msg':'Account locked','obsolete':0}", true);
        assertEquals(Codes.WEB_SERVICE_MANAGER_ERROR_SERVER_RESPONSE, ((AltoReturnCode) refused.result).returnCode);
        assertEquals("Account locked", ((SmiResponse) ((AltoReturnCode) refused.result).object).responseMessage);
        // HTTP 500 gives ERROR_HTTP carrying 500. An empty body gives NO_DATA. Truncated JSON, or
        // "Nominativo" missing or null, gives PARSING. These last four all carry HTTP code 0.
        assertEquals(Codes.WEB_SERVICE_MANAGER_ERROR_HTTP, failedLogin(500, "boom", 500));
        assertEquals(Codes.WEB_SERVICE_MANAGER_ERROR_NO_DATA_FROM_SERVER, failedLogin(200, "", 0));
        assertEquals(Codes.WEB_SERVICE_MANAGER_ERROR_PARSING, failedLogin(200, "{'status':", 0));
        assertEquals(Codes.WEB_SERVICE_MANAGER_ERROR_PARSING, failedLogin(200, OK + USER_DATA.replace("'Nominativo':'N',", ""), 0));
        assertEquals(Codes.WEB_SERVICE_MANAGER_ERROR_PARSING, failedLogin(200, OK + USER_DATA.replace("'N'", "null"), 0));

        // Nothing is expected to listen on loopback port 1. The refused connection may surface
        // either as no internet or as an HTTP error, so both are accepted.
        System.setProperty("smypass.webServiceUrl", "http://127.0.0.1:1");
        startApp();
        Codes unreachable = failedLogin(200, "", 0);
        assertTrue(unreachable == Codes.WEB_SERVICE_MANAGER_NO_INTERNET || unreachable == Codes.WEB_SERVICE_MANAGER_ERROR_HTTP);
    }

    @Test
    public void formBodiesEndWithTheClosingBoundaryWithOrWithoutFiles() {
        LoginActivity screen = startApp();
        String closing = "\r\n------BoUnDaRyPriveZo--";
        // Login also sends a multipart body, so its last bytes must be the closing boundary. The
        // user returned then becomes the current user for the ticket request.
        AppDelegate.getInstance().webServiceManager.currentUser = (User) call(200, OK + USER_DATA, true).result;
        assertTrue(new String(lastBody, StandardCharsets.UTF_8).endsWith(closing));

        Ticket ticket = new Ticket();
        ticket.ticketUuid = "t1";
        AllegatoTicket attachment = new AllegatoTicket();
        attachment.allegatoUuid = "a1";
        attachment.ticketUuid = "t1";
        attachment.fileName = "a.txt";
        attachment.creationDate = new Date();
        // The attachment saved for "t1" is sent with createTicket, so the body ends with its
        // content "abc" right before the closing boundary.
        assertTrue(DataManager.getInstance(null).saveAllegatoTicket(attachment, new ByteArrayInputStream("abc".getBytes())));
        assertEquals("7", call(200, OK + "'ticketNumber':'7'}", manager -> manager.createTicket(ticket, screen)).result);
        assertTrue(new String(lastBody, StandardCharsets.UTF_8).endsWith("abc" + closing));
    }

    @Test
    public void aTechSheetWithoutTitleIsAFailure() {
        startApp();
        AppDelegate.getInstance().webServiceManager.currentUser = (User) call(200, OK + USER_DATA, true).result;

        // A technical sheet without a title must be reported as a parsing failure.
        Recorder noTitle = call(200, OK + "'technicalSheet':{'technicalSheetSubTitle':'s'}}", manager -> manager.getTechSheetDetails(5));

        assertEquals("didFail", noTitle.callback);
        assertEquals(Codes.WEB_SERVICE_MANAGER_ERROR_PARSING, ((AltoReturnCode) noTitle.result).returnCode);
    }

    @Test
    public void synopticWayBackIsAbsentForAnEmptyStringAndParsedOtherwise() {
        startApp();
        // idSynopticForGoBack is placed last so that each call can append its own value and the
        // closing braces.
        String collection = OK + "'technicalSheetsTroubleshootingData':{'imageTitle':'Top','imageUrl':'u','titleSynopticForGoBack':'',"
                + "'imageSynoptics':[{'id':10,'title':'Head','posX':1,'posY':2},{'id':11,'title':null,'posX':1,'posY':2}],"
                + "'documentsList':[{'id':101,'type':1,'title':'Blade'},{'id':102,'type':1}],'idSynopticForGoBack':";

        // An empty string gives -1. Entries without a title (synoptic 11, document 102) are
        // dropped, leaving one of each, and missing tag and keyword lists become empty.
        DatasheetCollection top = (DatasheetCollection) call(200, collection + "''}}", false).result;
        assertEquals(-1, top.previousSynopticId);
        assertEquals(1, top.synopticPois.size());
        assertEquals(1, top.datasheets.size());
        assertTrue(top.datasheets.get(0).serieTags.isEmpty() && top.datasheets.get(0).keywords.isEmpty());
        // The number 0 stays 0, the string "10" parses as 10, and the non-numeric string "top"
        // fails as a parsing error.
        assertEquals(0, ((DatasheetCollection) call(200, collection + "0}}", false).result).previousSynopticId);
        assertEquals(10, ((DatasheetCollection) call(200, collection + "'10'}}", false).result).previousSynopticId);
        Recorder bad = call(200, collection + "'top'}}", false);
        assertEquals("didFail", bad.callback);
        assertEquals(Codes.WEB_SERVICE_MANAGER_ERROR_PARSING, ((AltoReturnCode) bad.result).returnCode);
    }

    @Test
    public void failMessagesSayNoInternetOnlyForHttp0And404AsToastOrDialog() {
        LoginActivity screen = startApp();
        String noInternet = screen.getString(R.string.error_no_internet);
        // Only HTTP errors with code 0 or 404 show the no-internet text; every other case shows
        // the caller's message "mine".
        Object[][] cases = {
                {Codes.WEB_SERVICE_MANAGER_ERROR_HTTP, 0, noInternet},
                {Codes.WEB_SERVICE_MANAGER_ERROR_HTTP, 404, noInternet},
                {Codes.WEB_SERVICE_MANAGER_ERROR_HTTP, 500, "mine"},
                {Codes.WEB_SERVICE_MANAGER_NO_INTERNET, 0, "mine"},
                {Codes.WEB_SERVICE_MANAGER_ERROR_PARSING, 404, "mine"},
        };
        for (Object[] c : cases) {
            AltoReturnCode code = new AltoReturnCode((Codes) c[0], (int) (Integer) c[1]);
            Dialog before = ShadowDialog.getLatestDialog();
            // With the trailing true the call must show a toast and no new dialog. The
            // four-argument form below shows a dialog and calls the given listener when that
            // dialog is dismissed.
            WebServiceManager.manageWebServiceFail(screen, code, "mine", null, true);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            assertSame(before, ShadowDialog.getLatestDialog());

            boolean[] dismissed = {false};
            WebServiceManager.manageWebServiceFail(screen, code, "mine", dialog -> dismissed[0] = true);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(c[2], ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            dialog.dismiss();
            shadowOf(getMainLooper()).idle();
            assertTrue(dismissed[0]);
        }
    }
}
