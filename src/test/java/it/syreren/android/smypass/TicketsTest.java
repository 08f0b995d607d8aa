/*
 * Drives the ticket screens through the UI after logging in: it opens the tickets menu, reads the
 * list page by page, runs search and pull to refresh, then opens one ticket and works its details
 * and attachments tabs. The helpers build on each other. openTickets logs in and waits for the
 * first row, and search and scrollToBottom wait for the refresh indicator to stop. openTicket taps
 * the searched row, attachmentsTab selects the second tab, and download answers the download
 * question. The main activity is kept in a field so later helpers and assertions can reach its
 * fragments and started intents.
 */
package it.syreren.android.smypass;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.VideoView;


import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import it.syreren.android.smypass.SmyPass.AllegatoTicket;
import it.syreren.android.smypass.SmyPass.Ticket;
import it.syreren.android.smypass.adapters.MainMenuListAdapter;
import it.syreren.android.smypass.loaderManager.TouchImageView;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: the ticket list in pages, search, pull to refresh; a ticket's tabs; attachments downloaded and opened. */
public class TicketsTest extends AppTestBase {

    /**
     * Set by openTickets and null until then; every other helper reads it.
     */
    private MainActivity main;

    /**
     * Waits until the adapter exists and its first item is non-null, since a null first item is
     * the no-result row.
     */
    private ListView openTickets() {
        main = login(USER, PASSWORD);
        tapMenuItem(main.findViewById(R.id.mainMenuListView), MainMenuListAdapter.kMainMenu_Tickets);
        ListView list = shownFragment(main).getView().findViewById(R.id.listView);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItem(0) != null);
        return list;
    }

    /**
     * Collects ticket numbers in list order, skipping null items such as the no-result row.
     */
    private static List<String> numbers(ListView list) {
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Ticket ticket = (Ticket) list.getAdapter().getItem(i);
            if (ticket != null) numbers.add(ticket.realmGet$ticketNumber());
        }
        return numbers;
    }

    /**
     * Submits the query and waits until the SwipeRefreshLayout wrapping the list stops refreshing,
     * which marks the search result as shown.
     */
    private static void search(ListView list, SearchView searchView, String word) {
        searchView.setQuery(word, true);
        waitUntil(() -> !((SwipeRefreshLayout) list.getParent()).isRefreshing());
    }

    /**
     * Selecting the last row must load the next page. Waiting for more than ten rows and no
     * running refresh covers the second page arriving.
     */
    private static List<String> scrollToBottom(ListView list) {
        list.setSelection(list.getAdapter().getCount() - 1);
        waitUntil(() -> list.getAdapter().getCount() > 10 && !((SwipeRefreshLayout) list.getParent()).isRefreshing());
        return numbers(list);
    }

    @Test
    public void listLoadsPagesOfTenRefreshesFromTheFirstPageAndSearches() throws Exception {
        ListView list = openTickets();
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) list.getParent();
        List<String> firstPage = numbers(list);
        assertEquals(10, firstPage.size());

        List<String> twoPages = scrollToBottom(list);
        // The next page is appended after the first and brings no duplicate numbers.
        assertEquals(firstPage, twoPages.subList(0, 10));
        assertEquals(twoPages.size(), new HashSet<>(twoPages).size());

        list.setSelection(0);
        shadowOf(getMainLooper()).idle();
        // SwipeRefreshLayout keeps its listener in a private field, so it is read through
        // reflection and called directly with the indicator switched on, as a pull gesture would
        // do.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        waitUntil(() -> !refresh.isRefreshing());
        // A refresh reloads from the first page, so the list falls back to the same first ten
        // tickets.
        assertEquals(firstPage, numbers(list));

        assertEquals(twoPages, scrollToBottom(list));
        search(list, shownFragment(main).getView().findViewById(R.id.searchView), "hydraulic");
        List<String> found = numbers(list);
        // The word "hydraulic" matches tickets 24006 and 24013 but not 24001.
        assertTrue(found.contains("24006") && found.contains("24013"));
        assertFalse(found.contains("24001"));
    }

    /**
     * Searches by the ticket number first so the row is in the short result list, then taps it at
     * its index.
     */
    private TicketFragment openTicket(String number) {
        ListView list = openTickets();
        search(list, shownFragment(main).getView().findViewById(R.id.searchView), number);
        list.performItemClick(null, numbers(list).indexOf(number), 0);
        shadowOf(getMainLooper()).idle();
        return (TicketFragment) shownFragment(main);
    }

    /**
     * Tab 1 is the attachments tab, and the child fragment at index 1 holds its list.
     */
    private static ListView attachmentsTab(TicketFragment ticket) {
        ((TabLayout) ticket.getView().findViewById(R.id.tabs)).getTabAt(1).select();
        shadowOf(getMainLooper()).idle();
        return ticket.getChildFragmentManager().getFragments().get(1).getView().findViewById(R.id.listView);
    }

    @Test
    public void ticketShowsItsDetailsAndDownloadsThenOpensAPictureAndAFile() {
        TicketFragment ticket = openTicket("24001");

        assertEquals("Ticket 24001", title(main));
        // Child fragment 0 is the details tab. Each pair below gives a label's view id and its
        // expected text.
        Fragment details = ticket.getChildFragmentManager().getFragments().get(0);
        Object[][] labels = {{R.id.lblCompany, "Cartiera Alpina S.p.A."}, {R.id.lblStatus, "Closed"}, {R.id.lblPriority, "High"},
                {R.id.lblRequestType, "Tech support"}, {R.id.lblMachineSerial, "TX2-0101"}, {R.id.lblMachineModel, "TX-200 Compact"},
                {R.id.lblName, "Luca Bianchi"}, {R.id.lblPhone, "+390444111222"}, {R.id.lblCreationDate, "09/01/2024"},
                {R.id.lblNote, "Blade makes noise on start-up"}};
        for (Object[] label : labels) {
            assertEquals(label[1], ((TextView) details.getView().findViewById((Integer) label[0])).getText().toString());
        }

        ListView files = attachmentsTab(ticket);
        assertEquals(2, files.getAdapter().getCount());
        // A picture attachment, once downloaded, opens in a dialog holding a zoomable image view.
        assertTrue(download(files, "photo.jpg").findViewById(R.id.imgMedia) instanceof TouchImageView);

        download(files, "notes.txt");
        // A file that is neither picture nor video goes to other apps: a chooser wraps an
        // ACTION_VIEW on the app's content uri, typed from the extension and granting read
        // permission.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://it.syreren.android.smypass.files/files/allegatiTicket/notes.txt", view.getData().toString());
        assertEquals("text/plain", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void attachmentIsOfferedForDownloadUntilItIsOnTheDeviceAndAVideoOpensFullScreen() {
        ListView files = attachmentsTab(openTicket("24007"));
        // Tapping an attachment that is not on the device asks whether to download it. Answering
        // no must show no further dialog and leave no file.
        files.performItemClick(null, 0, 0);
        int shown = ShadowDialog.getShownDialogs().size();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertFalse(new File(main.getFilesDir(), "allegatiTicket/clip.mp4").exists());

        Dialog video = download(files, "clip.mp4");
        assertTrue(video.findViewById(R.id.videoView) instanceof VideoView);

        // Once the file is downloaded, a second tap opens the video at once in a new dialog
        // without asking again.
        files.performItemClick(null, 0, 0);
        shadowOf(getMainLooper()).idle();
        assertNotSame(video, ShadowDialog.getLatestDialog());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.videoView));
    }

    /** Taps the attachment, answers yes to the download question and returns the dialog shown once it is downloaded. */
    private Dialog download(ListView files, String fileName) {
        // Scans the rows from position 0 for the file name, so the name must be in the list.
        int position = 0;
        while (!((AllegatoTicket) files.getAdapter().getItem(position)).realmGet$fileName().equals(fileName)) position++;
        files.performItemClick(null, position, position);
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.file_not_found_try_download), ((TextView) question.findViewById(android.R.id.message)).getText().toString());
        // Remembers how many dialogs have been shown, so the progress dialog is the next one, at
        // index shown.
        int shown = ShadowDialog.getShownDialogs().size();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the progress dialog to appear and then close, which happens once the download
        // ends.
        waitUntil(() -> ShadowDialog.getShownDialogs().size() > shown && !ShadowDialog.getShownDialogs().get(shown).isShowing());
        TextView message = ShadowDialog.getShownDialogs().get(shown).findViewById(R.id.lblMessage);
        // The progress text fills the #PROGRESS# placeholder of the string resource and must read
        // 100 when done.
        assertEquals(main.getString(R.string.download_in_progress_x).replace("#PROGRESS#", "100"), message.getText().toString());
        assertTrue(new File(main.getFilesDir(), "allegatiTicket/" + fileName).isFile());
        return ShadowDialog.getLatestDialog();
    }
}
