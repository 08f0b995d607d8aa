/*
 * Exercises the tech sheet and trouble shooting screens opened from the navigation drawer after a
 * login through AppTestBase. Covered are keyword chips, serie and machine filters, result chips,
 * rows that open a PDF, a video or details, the synoptic picture and saving content locally.
 * Static helpers drive the views as a user would, then run the main looper until the list's
 * SwipeRefreshLayout stops refreshing, which marks an answered request. Saves are checked by
 * waiting for the saved toast and reading the newest entry from DataManager. Saved files are
 * compared byte by byte with the files the stub serves.
 */
package it.syreren.android.smypass;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import it.syreren.android.smypass.SmyPass.DataManager;
import it.syreren.android.smypass.SmyPass.LocalContent;
import it.syreren.android.smypass.SmyPass.LocalContentContent;
import it.syreren.android.smypass.adapters.MainMenuListAdapter;
import it.syreren.android.smypass.webservice.WebServiceManager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 10 and 11 and issue 4: tech sheets and trouble shootings (search, chips, synoptic, PDF, video, details, saving). */
public class DatasheetsTest extends AppTestBase {

    /**
     * These screens are reached through the drawer list rather than the main menu list.
     */
    static void open(MainActivity main, int menuCode) {
        tapMenuItem(main.findViewById(R.id.drawerListView), menuCode);
    }

    /**
     * Clicks the suggestion whose lblItem text equals item exactly, failing if none does. Rows are
     * built from the adapter with no convert view, so each check inflates a fresh row. The list
     * comes from the latest ListPopupWindow Robolectric recorded for the application, so
     * showDropDown must run before it is read.
     */
    static void pick(AutoCompleteTextView field, String typed, String item) {
        field.requestFocus();
        field.setText(typed);
        field.showDropDown();
        ListView dropDown = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView();
        for (int i = 0; i < dropDown.getAdapter().getCount(); i++) {
            View row = dropDown.getAdapter().getView(i, null, dropDown);
            if (((TextView) row.findViewById(R.id.lblItem)).getText().toString().equals(item)) {
                dropDown.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError("no suggestion " + item);
    }

    static ListView search(MainActivity main, String text) {
        ((TextView) main.findViewById(R.id.txtKeywords)).setText(text);
        // Whatever filters and keyword chips are already set stay in place; only the free text is
        // replaced before Search is pressed.
        main.findViewById(R.id.btnSearch).performClick();
        return waitForList(main);
    }

    /** The list of the screen on top, once its request has been answered. */
    static ListView waitForList(MainActivity main) {
        // The fragment shown at this moment is used, so the screen change must already be
        // committed when this runs.
        View screen = shownFragment(main).getView();
        SwipeRefreshLayout refresh = screen.findViewById(R.id.swipeRefreshLayout);
        // If refreshing has not started yet, the wait ends at once and the list may still hold the
        // previous answer.
        waitUntil(() -> !refresh.isRefreshing());
        return screen.findViewById(R.id.listView);
    }

    /**
     * Rows lacking the requested view are skipped, so the result can be shorter than the adapter
     * count, and a placeholder row with no title adds nothing.
     */
    static List<String> texts(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView text = list.getAdapter().getView(i, null, list).findViewById(textId);
            if (text != null) texts.add(text.getText().toString());
        }
        return texts;
    }

    static List<String> titles(ListView list) {
        return texts(list, R.id.lblTitle);
    }

    /**
     * Reads each chip's label in strip order; every child of the strip must be a TextView or the
     * cast fails.
     */
    static List<String> texts(ViewGroup chips) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < chips.getChildCount(); i++) texts.add(((TextView) chips.getChildAt(i)).getText().toString());
        return texts;
    }

    /**
     * The looper is idled after the click so any dialog or fragment the row opens is in place when
     * this returns.
     */
    static void tapRow(ListView list, String title) {
        int i = titles(list).indexOf(title);
        assertTrue("no row " + title, i >= 0);
        list.performItemClick(null, i, i);
        shadowOf(getMainLooper()).idle();
    }

    /** Taps a chip of the row with this title, in its serie or keyword strip. */
    static void tapChip(ListView list, String title, int stripId, String chip) {
        // The row is built afresh from the adapter and the chip is clicked in that new view; its
        // listener starts a new search, and the list's context is the main screen.
        ViewGroup strip = list.getAdapter().getView(titles(list).indexOf(title), null, list).findViewById(stripId);
        strip.getChildAt(texts(strip).indexOf(chip)).performClick();
        waitForList((MainActivity) list.getContext());
    }

    /** Runs a save and waits for its "saved" toast; returns the newest local content. */
    static LocalContent save(MainActivity main, Runnable action) {
        // Toasts are reset first so the wait below sees only the toast raised by this save;
        // DataManager lists the newest content first.
        ShadowToast.reset();
        action.run();
        waitUntil(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(main.getString(R.string.file_saved), ShadowToast.getTextOfLatestToast());
        return DataManager.getLocalContents().get(0);
    }

    /** Picasso hands its results over after a delay on the looper clock, which moves only when the test moves it. */
    static void waitForPicture(ImageView image) {
        // Each pass moves the looper clock 200 ms so Picasso's delayed delivery gets a chance to
        // run.
        waitUntil(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
            return image.getDrawable() != null;
        });
    }

    static void download(MainActivity main) {
        // Saves whatever sheet or trouble shooting is on screen through the activity's download
        // menu action.
        shadowOf(main).clickMenuItem(R.id.action_download_techsheet);
    }

    static byte[] stubFile(String name) throws Exception {
        // Reads the file the stub serves under this name, relative to the test run's working
        // directory.
        return Files.readAllBytes(new File("stubs/data/files", name).toPath());
    }

    private static void showSearchPanel(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_show_search_fragment);
    }

    private static boolean searchPanelShown(MainActivity main) {
        // One second of looper time lets the panel's show or hide finish; isShown is false when
        // the view or any ancestor is hidden.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        return main.findViewById(R.id.btnSearch).isShown();
    }

    @Test
    public void searchPanelSendsSerieMachineKeywordsAndText() {
        MainActivity main = login(USER, PASSWORD);
        open(main, MainMenuListAdapter.kMainMenu_TechSheets);
        AutoCompleteTextView serie = main.findViewById(R.id.txtMachineSerie), machine = main.findViewById(R.id.txtMachineSerial);
        ViewGroup chips = main.findViewById(R.id.keywordsContentView);

        // A keyword picked from the suggestions becomes a chip in the keywords strip.
        pick(main.findViewById(R.id.txtKeywords), "main", "maintenance");
        assertEquals(List.of("maintenance"), texts(chips));
        ListView list = search(main, "hydraulic");
        assertEquals(List.of("Press hydraulic circuit"), titles(list));
        // On the default screen the synoptic container stays gone, and the search panel closes
        // once results arrive.
        assertEquals(View.GONE, main.findViewById(R.id.synopticContainer).getVisibility());
        assertFalse(searchPanelShown(main));

        // The panel has to be shown again before each further search.
        showSearchPanel(main);
        // The suggestion shows serial and model, but only the serial is kept in the field.
        pick(machine, "PX5-01", "PX5-0102 - PX-500 Duo");
        assertEquals("PX5-0102", machine.getText().toString());
        assertEquals(List.of("Press hydraulic circuit", "Line lubrication plan"), titles(search(main, "")));

        showSearchPanel(main);
        // Picking a serie clears the machine, and the field shows serie and description; tapping
        // the chip then removes the keyword.
        pick(serie, "TX", "TX-200");
        assertEquals("TX-200 - Cutting", serie.getText().toString());
        assertEquals("", machine.getText().toString());
        chips.getChildAt(0).performClick();
        assertEquals(0, chips.getChildCount());
        assertEquals(List.of("Blade replacement", "Feeder calibration", "Cutting unit overview", "Line lubrication plan"), titles(search(main, "")));

        showSearchPanel(main);
        // With no results the list shows no titles, its first item is null and the search panel
        // stays open.
        list = search(main, "no such sheet");
        assertEquals(List.of(), titles(list));
        assertNull(list.getAdapter().getItem(0));
        assertTrue(searchPanelShown(main));
    }

    @Test
    public void resultChipsSearchAgainWithTheirSerieOrKeyword() {
        MainActivity main = login(USER, PASSWORD);
        open(main, MainMenuListAdapter.kMainMenu_TechSheets);
        ViewGroup chips = main.findViewById(R.id.keywordsContentView);
        pick(main.findViewById(R.id.txtKeywords), "saf", "safety");
        ListView list = search(main, "");
        // The keyword alone matches sheets of different series.
        assertEquals(List.of("Cutting unit overview", "Press safety guards"), titles(list));

        // A serie chip in a result row sets the serie filter and drops the keyword chips before
        // searching again.
        tapChip(list, "Cutting unit overview", R.id.seriesContentView, "TX-200");
        assertEquals("TX-200 - Cutting", ((TextView) main.findViewById(R.id.txtMachineSerie)).getText().toString());
        assertEquals(0, chips.getChildCount());
        assertEquals(List.of("Blade replacement", "Feeder calibration", "Cutting unit overview", "Line lubrication plan"), titles(list));

        // A keyword chip adds its keyword to the filter; tapping it a second time does not add a
        // duplicate chip.
        tapChip(list, "Feeder calibration", R.id.keywordsContentView, "sensor");
        assertEquals(List.of("sensor"), texts(chips));
        assertEquals(List.of("Feeder calibration"), titles(list));
        tapChip(list, "Feeder calibration", R.id.keywordsContentView, "sensor");
        assertEquals(List.of("sensor"), texts(chips));
    }

    @Test
    public void aSheetOpensAsPdfOrIsSavedOrOpensAsVideoOrDetails() throws Exception {
        MainActivity main = login(USER, PASSWORD);
        open(main, MainMenuListAdapter.kMainMenu_TechSheets);
        ListView list = search(main, "");

        tapRow(list, "Blade replacement");
        // A PDF row opens an options dialog; Open closes it and starts a VIEW intent on the file's
        // URL at the service.
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        options.findViewById(R.id.btnOpen).performClick();
        assertFalse(options.isShowing());
        Intent pdf = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals(webService.baseUrl() + "/files/manual.pdf", pdf.getDataString());

        // Download saves the PDF as local content whose bytes must equal the served file.
        LocalContent saved = save(main, () -> {
            tapRow(list, "Blade replacement");
            ShadowDialog.getLatestDialog().findViewById(R.id.btnDownload).performClick();
        });
        assertEquals(LocalContent.LOCAL_CONTENT_TYPE_PDF, saved.contentType);
        assertEquals("Blade replacement", saved.title);
        assertArrayEquals(stubFile("manual.pdf"), Files.readAllBytes(new File(saved.getLocalPath(main)).toPath()));

        // A video row starts a VIEW intent on the clip at once, without a dialog.
        tapRow(list, "Feeder calibration");
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals(webService.baseUrl() + "/files/clip.mp4", video.getDataString());

        // A row with contents opens the details screen instead.
        tapRow(list, "Cutting unit overview");
        assertTrue(shownFragment(main) instanceof TechSheetFragment);
    }

    @Test
    public void aPdfStillDownloadingWhenTheScreenIsRecreatedIsSaved() throws Exception {
        MainActivity main = login(USER, PASSWORD);
        open(main, MainMenuListAdapter.kMainMenu_TechSheets);
        ListView list = search(main, "");

        LocalContent saved = save(main, () -> {
            tapRow(list, "Blade replacement");
            ShadowDialog.getLatestDialog().findViewById(R.id.btnDownload).performClick();
            // The main screen is recreated while the download runs; the save must still complete,
            // raise its toast and write the whole file.
            mainController.recreate();
        });

        assertEquals("Blade replacement", saved.title);
        assertArrayEquals(stubFile("manual.pdf"), Files.readAllBytes(new File(saved.getLocalPath(main)).toPath()));
    }

    @Test
    public void aTechSheetTakesOnlyItsOwnAnswerAndBearsOtherScreensDownloads() {
        MainActivity main = login(USER, PASSWORD);
        open(main, MainMenuListAdapter.kMainMenu_TechSheets);
        ListView list = search(main, "");
        WebServiceManager manager = AppDelegate.getInstance().webServiceManager;

        // While this task blocks AsyncTask.SERIAL_EXECUTOR, nothing queued there can start; the
        // latch is released only after two detail requests for other ids and the row tap have all
        // been issued.
        CountDownLatch held = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        manager.getTechSheetDetails(105);
        manager.getTechSheetDetails(999);
        tapRow(list, "Cutting unit overview");
        held.countDown();
        // The details screen must list only the tapped sheet's contents, ignoring the answers to
        // the other requests.
        assertEquals(List.of("Cutting unit overview", "Layout", "Guards"), titles(waitForList(main)));
        File other = new File(main.getFilesDir(), "other.png");
        // A download started outside the screen must end, marked by downloadAction returning to
        // null, without raising a dialog or leaving the details screen.
        DataManager.getInstance(null).downloadFile(webService.baseUrl() + "/files/line.png", other.getPath(), 0);
        waitUntil(() -> DataManager.getInstance(null).downloadAction == null);

        assertTrue(other.isFile());
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(shownFragment(main) instanceof TechSheetFragment);
    }

    @Test
    public void techSheetDetailsShowTheirPicturesAndAreSavedWithThem() throws Exception {
        MainActivity main = login(USER, PASSWORD);
        open(main, MainMenuListAdapter.kMainMenu_TechSheets);
        tapRow(search(main, "Cutting unit overview"), "Cutting unit overview");
        ListView contents = waitForList(main);

        assertEquals(List.of("Cutting unit overview", "Layout", "Guards"), titles(contents));
        assertEquals("Main parts and guards", texts(contents, R.id.lblDescription).get(0));
        tapRow(contents, "Cutting unit overview");
        // The first row, the sheet itself, opens no dialog; Layout opens one that loads its
        // picture.
        assertNull(ShadowDialog.getLatestDialog());
        tapRow(contents, "Layout");
        ImageView picture = ShadowDialog.getLatestDialog().findViewById(R.id.imgMedia);
        waitForPicture(picture);
        ShadowDialog.getLatestDialog().dismiss();

        // Saving stores the contents in order and copies their pictures under localContent and the
        // content's uuid in the files directory.
        LocalContent saved = save(main, () -> download(main));
        assertEquals(LocalContent.LOCAL_CONTENT_TYPE_TECH_SHEET, saved.contentType);
        assertEquals("Cutting unit overview", saved.title);
        List<String> savedTitles = new ArrayList<>();
        for (LocalContentContent c : DataManager.getLocalContentContents(saved.contentUuid)) savedTitles.add(c.title);
        assertEquals(List.of("Cutting unit overview", "Layout", "Guards"), savedTitles);
        File savedPicture = new File(main.getFilesDir(), "localContent/" + saved.contentUuid + "/unit.png");
        assertArrayEquals(stubFile("unit.png"), Files.readAllBytes(savedPicture.toPath()));
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void synopticPointsLeadDownAndBackLeadsToTheParent() {
        MainActivity main = login(USER, PASSWORD);
        open(main, MainMenuListAdapter.kMainMenu_TechSheets);
        ListView list = search(main, "");
        TextView title = main.findViewById(R.id.lblSynopticTitle), back = main.findViewById(R.id.btnPrevSynoptic);
        ImageView synoptic = main.findViewById(R.id.imgSynoptic);

        // On an xlarge landscape screen the synoptic is shown with the results, starting at the
        // top level with no back button.
        assertEquals(View.VISIBLE, main.findViewById(R.id.synopticContainer).getVisibility());
        assertEquals("Production line", title.getText().toString());
        assertEquals(View.GONE, back.getVisibility());
        assertEquals(6, titles(list).size());
        waitForPicture(synoptic);

        // Touching this pixel of the picture starts no request, while the next touch leads down to
        // Cutting unit.
        touch(synoptic, 160, 20);
        assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
        touch(synoptic, 90, 100);
        waitForList(main);
        assertEquals("Cutting unit", title.getText().toString());
        assertEquals(View.VISIBLE, back.getVisibility());
        // The back button names the parent level and returns to it, restoring the full list.
        assertEquals("< Production line", back.getText().toString());
        assertEquals(List.of("Blade replacement", "Feeder calibration", "Cutting unit overview"), titles(list));

        back.performClick();
        waitForList(main);
        assertEquals("Production line", title.getText().toString());
        assertEquals(View.GONE, back.getVisibility());
        assertEquals(6, titles(list).size());
    }

    @Test
    @Config(qualifiers = "w3200dp-h500dp-xlarge-land")
    public void synopticPointsAreFoundInAViewWiderThanThePicture() {
        MainActivity main = login(USER, PASSWORD);
        open(main, MainMenuListAdapter.kMainMenu_TechSheets);
        search(main, "");
        ImageView synoptic = main.findViewById(R.id.imgSynoptic);
        waitForPicture(synoptic);
        // In a view much wider than the picture, the picture's scale and offset differ, so touch
        // points must still be found through the image matrix.
        assertTrue(synoptic.getWidth() > 3 * synoptic.getHeight());

        touch(synoptic, 230, 100);
        waitForList(main);
        assertEquals("Pressing unit", ((TextView) main.findViewById(R.id.lblSynopticTitle)).getText().toString());
    }

    /** Touches the screen where this pixel of the picture is drawn. */
    private static void touch(ImageView image, float x, float y) {
        // Half a second of looper time lets layout and the picture settle before the point is
        // mapped.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        float[] point = {x, y};
        // mapPoints turns the picture pixel into view coordinates; the view's origin on screen is
        // added before a single ACTION_DOWN is dispatched.
        image.getImageMatrix().mapPoints(point);
        int[] origin = new int[2];
        image.getLocationOnScreen(origin);
        long now = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, origin[0] + point[0], origin[1] + point[1], 0));
    }

    @Test
    public void troubleShootingShowsItsStepsAndIsSaved() {
        MainActivity main = login(USER, PASSWORD);
        open(main, MainMenuListAdapter.kMainMenu_TroubleShootings);
        ListView list = search(main, "");
        // An empty search returns every trouble shooting of this user, in this order.
        assertEquals(List.of("Blade does not move", "Feeder sensor error E12", "Press pressure drop", "Emergency stop does not reset"), titles(list));

        tapRow(list, "Blade does not move");
        assertTrue(shownFragment(main) instanceof TroubleShootingFragment);
        List<String> steps = List.of("Blade does not move", "Check that the emergency stop is released.", "Check the blade motor fuse F3.", "Reset the drive from the panel.");
        // The first description row repeats the title, followed by the steps in order.
        assertEquals(steps, texts(waitForList(main), R.id.lblDescription));

        LocalContent saved = save(main, () -> download(main));
        assertEquals(LocalContent.LOCAL_CONTENT_TYPE_TROUBLE_SHOOTING, saved.contentType);
        assertEquals("Blade does not move", saved.title);
        List<String> savedSteps = new ArrayList<>();
        // The saved contents must keep the same descriptions in the same order.
        for (LocalContentContent c : DataManager.getLocalContentContents(saved.contentUuid)) savedSteps.add(c.contentDescription);
        assertEquals(steps, savedSteps);
    }
}
