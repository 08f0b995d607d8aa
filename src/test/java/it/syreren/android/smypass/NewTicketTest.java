/*
 * Tests the new-ticket screen. It covers filling the form through pickers and serial autocomplete,
 * validation markers, saving behind a progress dialog, keeping or dropping a draft on back, and
 * the attachments tab. The attachment tests use camera, video and file sources, with permission
 * prompts, image downscaling and size and extension checks. The main field holds one logged-in
 * MainActivity, and openNewTicket reuses it, so repeated opens within a test reach the same stored
 * drafts. Helpers act as a user would and idle the main looper after each action, and waitUntil
 * covers the steps whose work finishes later.
 */
package it.syreren.android.smypass;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.privezo.alto.AltoUtil;
import com.privezo.alto.AltoViewPager;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import it.syreren.android.smypass.SmyPass.AllegatoTicket;
import it.syreren.android.smypass.SmyPass.DataManager;
import it.syreren.android.smypass.SmyPass.Constants;
import it.syreren.android.smypass.SmyPass.Machine;
import it.syreren.android.smypass.SmyPass.Ticket;
import it.syreren.android.smypass.adapters.MainMenuListAdapter;
import it.syreren.android.smypass.cameraManager.CameraManager;
import it.syreren.android.smypass.webservice.WebServiceManager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6, 7 and 8: new ticket form, checks and save; the draft; the attachments of a new ticket. */
public class NewTicketTest extends AppTestBase {

    /**
     * JUnit creates a new instance for each test, so this starts as null and each test logs in
     * once.
     */
    private MainActivity main;

    private void openNewTicket(String user, String password) {
        // The user and password are only used on the first call; later calls reopen the form on
        // the same activity.
        if (main == null) main = login(user, password);
        tapMenuItem(main.findViewById(R.id.mainMenuListView), MainMenuListAdapter.kMainMenu_NewTicket);
    }

    /**
     * The details form is taken as the first child fragment of the shown NewTicketFragment.
     */
    private NewTicketDetailsFragment details() {
        return (NewTicketDetailsFragment) shownFragment(main).getChildFragmentManager().getFragments().get(0);
    }

    private TextView field(int id) {
        return main.findViewById(id);
    }

    /**
     * Clicking the field opens its picker dialog, and the row at position is then clicked as a
     * user would.
     */
    private void pick(int fieldId, int position) {
        field(fieldId).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        list.performItemClick(null, position, position);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Types into the serial field and reads the serial numbers that the dropdown adapter offers.
     * Idling after setText lets the filter results be published before the count is read. An empty
     * text lists every machine of the chosen company.
     */
    private List<String> suggestions(String typed) {
        AutoCompleteTextView serial = main.findViewById(R.id.txtMachineSerial);
        serial.requestFocus();
        serial.setText(typed);
        shadowOf(getMainLooper()).idle();
        serial.showDropDown();
        shadowOf(getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < serial.getAdapter().getCount(); i++) names.add(((Machine) serial.getAdapter().getItem(i)).serialNumber);
        return names;
    }

    /**
     * Selecting a row and performing completion acts like tapping that suggestion, which also
     * fills the model field.
     */
    private void pickSuggestion(int position) {
        AutoCompleteTextView serial = main.findViewById(R.id.txtMachineSerial);
        serial.setListSelection(position);
        serial.performCompletion();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * getCompoundDrawables returns left, top, right and bottom, so index 2 is the end drawable
     * that validation sets on a field that fails.
     */
    private boolean marked(int id) {
        return field(id).getCompoundDrawables()[2] != null;
    }

    private void save() {
        shadowOf(main).clickMenuItem(R.id.action_save_ticket);
    }

    private void back() {
        main.onBackPressed();
        shadowOf(getMainLooper()).idle();
    }

    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private void tab(int position) {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(position).select();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Opens the add-attachment dialog from the menu and taps one source button. It returns the
     * next activity started for a result, which is null when the tap only asked for a permission
     * or was refused.
     */
    private ShadowActivity.IntentForResult tapAdd(int buttonId) {
        shadowOf(main).clickMenuItem(R.id.action_add_allegato);
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /**
     * Delivers RESULT_OK with data. Camera and video captures pass null, because their output is
     * written to CameraManager's temp file path.
     */
    private void result(ShadowActivity.IntentForResult started, Uri data) {
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(data));
    }

    private List<AllegatoTicket> attachments() {
        ListView list = main.findViewById(R.id.listView);
        List<AllegatoTicket> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (list.getAdapter().getItem(i) != null) items.add((AllegatoTicket) list.getAdapter().getItem(i));
        return items;
    }

    /**
     * setLength gives the file an exact size without writing content, so size checks such as the
     * 100 MB limit can be tested cheaply.
     */
    private File file(String name, long length) throws Exception {
        File file = new File(main.getExternalFilesDir(null), name);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(length);
        }
        return file;
    }

    /**
     * Writes a blank JPEG of the given size at quality 90.
     */
    private static void writeImage(String path, int width, int height) throws Exception {
        try (FileOutputStream out = new FileOutputStream(path)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /**
     * Polls until the latest dialog shows the exact message. The null check covers a latest
     * dialog, such as a progress one, that has no message view.
     */
    private void waitForWarning(String message) {
        waitUntil(() -> {
            TextView text = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            return text != null && message.equals(text.getText().toString());
        });
    }

    /**
     * Sends a drag from 10 px inside the right edge to x 0: ten moves 10 ms apart, then an up at
     * 110 ms. With a width of 1000, the drag starts at 990 and each move shifts 99 px.
     */
    private void swipe(AltoViewPager pager) {
        long t = SystemClock.uptimeMillis();
        float x = pager.getWidth() - 10, y = pager.getHeight() / 2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * x / 10, y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 0, y, 0));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void singleCompanyTicketIsSavedWithItsAttachmentAndListed() throws Exception {
        // This user has one company, so the company and contact name come prefilled and the serial
        // field is usable at once.
        openNewTicket(SINGLE_COMPANY_USER, SINGLE_COMPANY_PASSWORD);
        assertEquals("Northern Packaging Ltd", field(R.id.txtCompany).getText().toString());
        assertEquals("John Smith", field(R.id.txtName).getText().toString());
        // The prefix TX2-03 leaves two serials. Picking position 1 selects TX2-0302 and fills its
        // model.
        assertEquals(List.of("TX2-0301", "TX2-0302"), suggestions("TX2-03"));
        pickSuggestion(1);
        assertEquals("TX-200 Wide", field(R.id.txtMachineModel).getText().toString());

        tab(1);
        // The permission is granted in advance, so the file button starts the picker without a
        // prompt.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        result(tapAdd(R.id.btnFile), Uri.fromFile(file("report.txt", 300)));
        // The picked file is added to the list later, so the test waits for the row.
        waitUntil(() -> attachments().size() == 1);
        tab(0);
        save();
        AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
        // The progress reads 0% right after save. Once the main fragment is back, the same dialog
        // must read 100% and be closed.
        assertEquals("Saving… 0%", dialogText(R.id.lblMessage));
        waitUntil(() -> shownFragment(main) instanceof MainFragment);
        assertEquals("Saving… 100%", ((TextView) progress.findViewById(R.id.lblMessage)).getText().toString());
        assertFalse(progress.isShowing());

        // replaceAll reduces "Ticket N created" to N. If the toast differs, it is left whole and
        // the digit check fails.
        String number = ShadowToast.getTextOfLatestToast().replaceAll("Ticket (\\d+) created", "$1");
        assertTrue(number.matches("\\d+"));
        tapMenuItem(main.findViewById(R.id.mainMenuListView), MainMenuListAdapter.kMainMenu_Tickets);
        ListView tickets = main.findViewById(R.id.listView);
        waitUntil(() -> tickets.getAdapter() != null && tickets.getAdapter().getCount() > 0);
        // The new ticket is expected as the first row, carrying the serial and the 300-byte
        // attachment.
        Ticket listed = (Ticket) tickets.getAdapter().getItem(0);
        assertEquals(number, listed.ticketNumber);
        assertEquals("TX2-0302", listed.machineSerial);
        assertEquals("report.txt", listed.allegati.get(0).fileName);
        assertEquals(300, listed.allegati.get(0).fileSize);
    }

    @Test
    public void pickersFillTheFormAndASaveIsRefusedWhenInvalidOrFailed() throws Exception {
        openNewTicket(USER, PASSWORD);
        // This user has two companies, so the serial field stays disabled until a company is
        // picked.
        assertFalse(field(R.id.txtMachineSerial).isEnabled());
        // Switching the company between 1 and 0 changes the suggestions, which shows the machine
        // list follows the selected company.
        pick(R.id.txtCompany, 1);
        assertEquals("Pastificio Monti S.r.l.", field(R.id.txtCompany).getText().toString());
        assertEquals(List.of("PX5-0201", "TX2-0202"), suggestions(""));
        pick(R.id.txtCompany, 0);
        assertEquals(List.of("TX2-0101", "PX5-0102"), suggestions(""));
        pick(R.id.txtLanguage, 1);
        pick(R.id.txtPriority, 2);
        pick(R.id.txtRequestType, 2);
        assertEquals(main.getString(R.string.language_french), field(R.id.txtLanguage).getText().toString());
        assertEquals(main.getString(R.string.priority_high), field(R.id.txtPriority).getText().toString());
        assertEquals(main.getString(R.string.request_type_help_desk), field(R.id.txtRequestType).getText().toString());
        Ticket ticket = details().currentTicket;
        // The ticket stores the codes of the picked entries, not their display text, joined here
        // for one comparison.
        assertEquals("C1|fr|A|1", String.join("|", ticket.smiCompanyCode, ticket.customerLanguageIso, ticket.priorityId, ticket.requestTypeId));

        field(R.id.txtName).setText("");
        field(R.id.txtPhone).setText("");
        field(R.id.txtMobile).setText("");
        // Name, phone and mobile are cleared, and no serial has been picked. All four must be
        // marked, while company and email keep valid values.
        save();
        assertEquals(main.getString(R.string.invalid_form), ShadowToast.getTextOfLatestToast());
        assertTrue(marked(R.id.txtName) && marked(R.id.txtPhone) && marked(R.id.txtMobile) && marked(R.id.txtMachineSerial));
        assertFalse(marked(R.id.txtCompany) || marked(R.id.txtEmail));
        // No create action is set, so no save request was started.
        assertNull(DataManager.getInstance(null).createTicketAction);

        field(R.id.txtName).setText("Anna Verdi");
        // A filled but non-numeric phone is still marked. Markers are worked out again on each
        // save, so name and mobile lose theirs.
        field(R.id.txtPhone).setText("not a number");
        field(R.id.txtMobile).setText("+39 333 765 4321");
        save();
        assertTrue(marked(R.id.txtPhone));
        assertFalse(marked(R.id.txtName) || marked(R.id.txtMobile));
        assertNull(DataManager.getInstance(null).createTicketAction);

        // Phone is left empty while mobile is filled and a serial is picked, so the next save
        // passes the checks and reaches the service.
        field(R.id.txtPhone).setText("");
        suggestions("PX5");
        pickSuggestion(0);
        // The private URL field of the live WebServiceManager is set by reflection to an address
        // that cannot be reached, so the save request fails.
        Field url = WebServiceManager.class.getDeclaredField("WEB_SERVICE_URL");
        url.setAccessible(true);
        url.set(AppDelegate.getInstance().webServiceManager, "http://127.0.0.1:1");
        save();
        AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
        // After the failure the progress dialog closes and an error dialog shows. The form stays
        // open with the picked serial kept.
        waitUntil(() -> !progress.isShowing());
        assertEquals(main.getString(R.string.error_saving_data), dialogText(android.R.id.message));
        assertTrue(shownFragment(main) instanceof NewTicketFragment);
        assertEquals("PX5-0102", details().currentTicket.machineSerial);
    }

    @Test
    public void leavingAChangedTicketKeepsItAsDraftOrDropsIt() {
        openNewTicket(USER, PASSWORD);
        // A ticket nobody changed leaves without the unsaved-data prompt.
        back();
        assertTrue("an unchanged ticket leaves without asking", shownFragment(main) instanceof MainFragment);

        openNewTicket(USER, PASSWORD);
        // The uuid is kept to prove that reopening brings back the same draft.
        String uuid = details().currentTicket.ticketUuid;
        pick(R.id.txtCompany, 1);
        field(R.id.txtNote).setText("Blade noise");
        back();
        assertEquals(main.getString(R.string.unsaved_data_warning), dialogText(android.R.id.message));
        assertTrue(shownFragment(main) instanceof NewTicketFragment);
        // The positive answer keeps the draft, so the next open shows the same uuid, note and
        // company.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shownFragment(main) instanceof MainFragment);

        openNewTicket(USER, PASSWORD);
        assertEquals(uuid, details().currentTicket.ticketUuid);
        assertEquals("Blade noise", field(R.id.txtNote).getText().toString());
        assertEquals("Pastificio Monti S.r.l.", field(R.id.txtCompany).getText().toString());
        field(R.id.txtNote).setText("Blade noise, twice");
        back();
        // The negative answer drops the draft: it is gone from DataManager, and the next open
        // starts blank with a new uuid.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(shownFragment(main) instanceof MainFragment);
        assertNull(DataManager.getTicket(uuid));

        openNewTicket(USER, PASSWORD);
        assertNotEquals(uuid, details().currentTicket.ticketUuid);
        assertEquals("", field(R.id.txtNote).getText().toString());
        assertEquals("", field(R.id.txtCompany).getText().toString());
    }

    /**
     * Native graphics mode makes Bitmap encode and decode real, so image sizes can be measured.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cameraPhotoIsScaledVideoCompressedListedNewestFirstAndOneDeletedByLongPress() throws Exception {
        openNewTicket(USER, PASSWORD);
        AltoViewPager pager = main.findViewById(R.id.viewpager);
        // A swipe must not change the page; only the tabs switch between form and attachments.
        swipe(pager);
        assertEquals(0, pager.getCurrentItem());
        tab(1);
        assertEquals(1, pager.getCurrentItem());
        // With a camera present, the first video tap asks for the camera permission instead of
        // starting a capture. Granting it then starts the capture.
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        tapAdd(R.id.btnVideo);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, shadowOf(main).getNextStartedActivityForResult().intent.getAction());

        ShadowActivity.IntentForResult camera = tapAdd(R.id.btnCamera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // A 2000x1500 photo is expected to be stored at 1024x768: the long side goes to 1024, a
        // factor of 0.512, and 1500 × 0.512 = 768.
        writeImage(CameraManager.getInstance().tmpMediaFilePath, 2000, 1500);
        result(camera, null);
        waitUntil(() -> attachments().size() == 1);
        AllegatoTicket photo = attachments().get(0);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getLocalPath(main), bounds);
        assertEquals("1024x768", bounds.outWidth + "x" + bounds.outHeight);

        ShadowActivity.IntentForResult video = tapAdd(R.id.btnVideo);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.intent.getAction());
        try (FileOutputStream out = new FileOutputStream(CameraManager.getInstance().tmpMediaFilePath)) {
            out.write(new byte[5000]);
        }
        result(video, null);
        // The video result first shows the compression message, and the clip is added later.
        assertEquals(main.getString(R.string.video_compression_in_progress), dialogText(R.id.lblMessage));
        waitUntil(() -> attachments().size() == 2);
        AllegatoTicket clip = attachments().get(0);
        assertTrue(clip.fileName.endsWith(".mp4") && photo.fileName.endsWith(".jpg"));
        assertEquals(5000, new File(clip.getLocalPath(main)).length());
        // The list is newest first, so the clip is at 0 and the photo at 1.
        assertEquals(photo.allegatoUuid, attachments().get(1).allegatoUuid);

        ListView list = main.findViewById(R.id.listView);
        // A long press on position 1 targets the photo. Deleting it also removes its local file.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDelete).performClick();
        assertEquals(clip.allegatoUuid, attachments().get(0).allegatoUuid);
        assertEquals(1, attachments().size());
        assertFalse(new File(photo.getLocalPath(main)).exists());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void fileButtonOpensTheRollOnceAllowedAndPickedFilesAreCheckedForExtensionAndSize() throws Exception {
        openNewTicket(USER, PASSWORD);
        tab(1);
        // The first tap asks for storage read permission, and after the grant the picker starts.
        tapAdd(R.id.btnFile);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult roll = shadowOf(main).getNextStartedActivityForResult();
        // Masking keeps the low 16 bits, because a request started from a fragment has extra bits
        // set above the app's own code.
        assertEquals(CameraManager.ROLL_INTENT_CODE, roll.requestCode & 0xffff);
        File picture = file("roll.jpg", 0);
        writeImage(picture.getPath(), 600, 300);
        result(roll, Uri.fromFile(picture));
        waitUntil(() -> attachments().size() == 1);
        assertTrue(attachments().get(0).fileName.endsWith(".jpg"));

        // The .exe is refused for its extension. 104857601 bytes is one byte over 100 × 1024 ×
        // 1024, so big.pdf is refused for size.
        result(tapAdd(R.id.btnFile), Uri.fromFile(file("setup.exe", 10)));
        waitForWarning(main.getString(R.string.invalid_file));
        result(tapAdd(R.id.btnFile), Uri.fromFile(file("big.pdf", 104857601L)));
        waitForWarning("File too big (max 100 Mb)");
        // Deletes any big.pdf left in the cache dir before the next pick.
        new File(main.getCacheDir(), "big.pdf").delete();
        result(tapAdd(R.id.btnFile), Uri.fromFile(file("notes.txt", 20)));
        waitUntil(() -> attachments().size() == 2);
        assertEquals("notes.txt", attachments().get(0).fileName);

        // With jpg no longer allowed, the camera button is refused before any activity starts.
        // Clearing first makes sure the null result belongs to this tap.
        AppDelegate.getInstance().webServiceManager.currentUser.smyPassData.fileExtensions.remove("jpg");
        shadowOf(main).clearNextStartedActivities();
        assertNull(tapAdd(R.id.btnCamera));
        waitForWarning(main.getString(R.string.invalid_file));
        assertEquals(2, attachments().size());

        // Replacing the attachments folder with a plain file makes storing the next pick fail,
        // which must show the save error.
        File attachmentsFolder = new File(main.getFilesDir(), Constants.ALLEGATI_TICKET_FOLDER);
        AltoUtil.deleteFile(attachmentsFolder.getPath());
        assertTrue(attachmentsFolder.createNewFile());
        result(tapAdd(R.id.btnFile), Uri.fromFile(file("late.txt", 20)));
        waitForWarning(main.getString(R.string.error_saving_data));
    }
}
