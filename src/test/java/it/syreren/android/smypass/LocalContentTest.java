/*
 * Robolectric tests for the local-content screen. A logged-in user first saves a PDF, a tech sheet
 * and a trouble shooting from the online screens. The test then checks the order of the stored
 * list, how each kind of item opens, and deletion by long press behind a confirm dialog. A second
 * test opens the tech-sheet and trouble-shooting screens in local mode with an id that was never
 * stored. Both delete branches go through the private longPress helper.
 */
package it.syreren.android.smypass;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.privezo.alto.AltoFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import it.syreren.android.smypass.SmyPass.DataManager;
import it.syreren.android.smypass.SmyPass.LocalContent;
import it.syreren.android.smypass.adapters.MainMenuListAdapter;

import static it.syreren.android.smypass.DatasheetsTest.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 12 and issue 7: saved PDF, tech sheet and trouble shooting are listed, open (FileProvider, local mode) and are deleted. */
public class LocalContentTest extends AppTestBase {

    @Test
    public void savedContentIsListedOpensAndIsDeletedWithALongPress() throws Exception {
        // All steps share this one MainActivity, so the three saves pile up in the same local
        // store before the local-content screen is opened.
        MainActivity main = login(USER, PASSWORD);
        open(main, MainMenuListAdapter.kMainMenu_TechSheets);
        ListView sheets = search(main, "");
        // The PDF is saved from the dialog that a row tap opens. The other two are saved from
        // their detail lists, so the action passed to save differs while the returned LocalContent
        // is used the same way.
        LocalContent pdfContent = save(main, () -> {
            tapRow(sheets, "Blade replacement");
            ShadowDialog.getLatestDialog().findViewById(R.id.btnDownload).performClick();
        });
        tapRow(sheets, "Cutting unit overview");
        waitForList(main);
        LocalContent techSheet = save(main, () -> download(main));
        open(main, MainMenuListAdapter.kMainMenu_TroubleShootings);
        tapRow(search(main, "Blade does not move"), "Blade does not move");
        waitForList(main);
        // The trouble shooting's LocalContent is not kept because later steps only find it by
        // title.
        save(main, () -> download(main));

        open(main, MainMenuListAdapter.kMainMenu_LocalContent);
        ListView list = shownFragment(main).getView().findViewById(R.id.listView);
        // The expected order is the reverse of saving: the item saved last comes first and the PDF
        // saved first comes last.
        assertEquals(List.of("Blade does not move", "Cutting unit overview", "Blade replacement"), titles(list));

        tapRow(list, "Blade replacement");
        // A PDF row opens no in-app screen. It starts a chooser that wraps an ACTION_VIEW intent,
        // so an outside viewer shows the file.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The viewer gets a content URI rather than a file path, so it can only read the file if
        // this read-grant flag is set.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri pdf = view.getData();
        assertEquals("content", pdf.getScheme());
        assertEquals("it.syreren.android.smypass.files", pdf.getAuthority());
        // The content URI path is expected to map to localContent/<contentUuid> in the app's files
        // dir, and the next check confirms that file is on disk.
        assertEquals("/files/localContent/" + pdfContent.contentUuid, pdf.getPath());
        assertTrue(new File(pdfContent.getLocalPath(main)).isFile());

        tapRow(list, "Cutting unit overview");
        ListView contents = waitForList(main);
        assertEquals(List.of("Cutting unit overview", "Layout", "Guards"), titles(contents));
        // Row 0 of the tech-sheet contents is the header, and its thumbnail is expected to be
        // hidden.
        assertEquals(View.GONE, contents.getAdapter().getView(0, null, contents).findViewById(R.id.imgThumb).getVisibility());
        tapRow(contents, "Layout");
        ImageView picture = ShadowDialog.getLatestDialog().findViewById(R.id.imgMedia);
        // The picture is loaded after the tap, so the test waits for it before closing the dialog.
        waitForPicture(picture);
        ShadowDialog.getLatestDialog().dismiss();
        // Back returns to the local-content list, so the same ListView is tapped again next.
        main.onBackPressed();

        tapRow(list, "Blade does not move");
        // Trouble-shooting content opens in its own fragment: the title row comes first, then one
        // row per step description.
        assertTrue(shownFragment(main) instanceof TroubleShootingFragment);
        assertEquals(List.of("Blade does not move", "Check that the emergency stop is released.", "Check the blade motor fuse F3.",
                "Reset the drive from the panel."), texts(waitForList(main), R.id.lblDescription));
        main.onBackPressed();

        // Cancelling must leave all three rows. Confirming removes the row, the DataManager record
        // and the stored file under localContent.
        longPress(list, "Cutting unit overview", DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, titles(list).size());
        longPress(list, "Cutting unit overview", DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Blade does not move", "Blade replacement"), titles(list));
        assertNull(DataManager.getLocalContent(techSheet.contentUuid));
        assertFalse(new File(main.getFilesDir(), "localContent/" + techSheet.contentUuid).exists());
    }

    @Test
    public void localContentNoLongerStoredOpensWithNoRows() {
        MainActivity main = login(USER, PASSWORD);
        // Both content screens get the same local-mode arguments with the id "deleted", which no
        // save produced.
        for (AltoFragment screen : new AltoFragment[]{new TechSheetFragment(), new TroubleShootingFragment()}) {
            Bundle args = new Bundle();
            args.putBoolean("isLocalContentMode", true);
            args.putString("localContentUuid", "deleted");
            screen.setArguments(args);
            main.pushFragment(screen, "localContent", false);
            // Idling lets the pushed fragment create its view and adapter before they are read.
            shadowOf(getMainLooper()).idle();

            ListView contents = screen.getView().findViewById(R.id.listView);
            // An item that is not stored still gives the adapter exactly one row, and that row's
            // item is null.
            assertEquals(1, contents.getAdapter().getCount());
            assertNull(contents.getAdapter().getItem(0));
        }
    }

    /**
     * Long-presses the row with the given title, checks the delete warning text, then clicks
     * answer, a DialogInterface button constant. The row index from titles is used as both
     * position and id, and a title that is not in the list gives -1.
     */
    private static void longPress(ListView list, String title, int answer) {
        int i = titles(list).indexOf(title);
        // The listener is called directly with a null row view, so the delete path must work from
        // the position alone.
        list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(list.getContext().getString(R.string.delete_local_content_warning), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(answer).performClick();
        // Idling runs the posted delete and list refresh before the caller reads the titles again.
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
