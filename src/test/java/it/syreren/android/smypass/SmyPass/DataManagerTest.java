/*
 * Exercises DataManager's Realm-backed storage once startApp has set the app up: tickets keyed by
 * uuid, attachments whose bytes are written under the files directory, local content with ordered
 * parts, and users. Each test starts the app itself before touching DataManager. The ticket test
 * deletes the ticket only after saving its attachments in the same method, so the delete can be
 * checked against rows and files that really exist. Listener bookkeeping is checked through a
 * reflective proxy that records each callback's name.
 */
package it.syreren.android.smypass.SmyPass;

import android.content.Context;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import io.realm.Realm;
import it.syreren.android.smypass.AppTestBase;

import static org.junit.Assert.*;

/** Storage under jobs 2, 3, 6-8 and 10-12: tickets, attachments, local content and users through DataManager. */
public class DataManagerTest extends AppTestBase {

    /**
     * Builds an unmanaged ticket with only uuid and note set, so saving two tickets with the same
     * uuid shows whether the second replaces the first.
     */
    private static Ticket ticket(String uuid, String note) {
        Ticket ticket = new Ticket();
        ticket.ticketUuid = uuid;
        ticket.note = note;
        return ticket;
    }

    /**
     * Every attachment belongs to ticket "t1" and its uuid is built from the file name, e.g.
     * "b.txt" gives "uuid-b.txt". The creation time in milliseconds drives the expected
     * newest-first order.
     */
    private static AllegatoTicket attachment(String name, long created) {
        AllegatoTicket allegato = new AllegatoTicket();
        allegato.allegatoUuid = "uuid-" + name;
        allegato.ticketUuid = "t1";
        allegato.fileName = name;
        allegato.creationDate = new Date(created);
        return allegato;
    }

    @Test
    public void ticketIsFoundByUuidWithItsAttachmentsNewestFirstAndDeletedWithThem() {
        Context context = startApp();
        DataManager dataManager = DataManager.getInstance(null);
        DataManager.saveTicket(ticket("t1", "first"));
        // A second save with uuid "t1" must overwrite the note, so getTicket returns "second", not
        // "first".
        DataManager.saveTicket(ticket("t1", "second"));
        DataManager.saveTicket(ticket("t2", "other"));

        assertEquals("second", DataManager.getTicket("t1").note);
        assertNull(DataManager.getTicket("none"));
        // Each attachment's content is its own file name, so the stored file's length can later be
        // checked against the name's length.
        for (AllegatoTicket a : Arrays.asList(attachment("b.txt", 2000), attachment("c.pdf", 3000), attachment("a.jpg", 1000))) {
            assertTrue(dataManager.saveAllegatoTicket(a, new ByteArrayInputStream(a.fileName.getBytes())));
        }
        // An attachment with a null uuid must be refused, must leave no file behind and must leave
        // no Realm transaction open.
        AllegatoTicket unsaved = attachment("d.txt", 4000);
        unsaved.allegatoUuid = null;
        assertFalse(dataManager.saveAllegatoTicket(unsaved, new ByteArrayInputStream(new byte[1])));
        assertFalse(new File(context.getFilesDir(), Constants.ALLEGATI_TICKET_FOLDER + "/d.txt").exists());
        assertFalse(Realm.getDefaultInstance().isInTransaction());
        List<String> names = new ArrayList<>();
        for (AllegatoTicket a : DataManager.getAllegatiTicket("t1")) names.add(a.fileName);
        // Creation times 3000, 2000 and 1000 give c.pdf, b.txt, a.jpg: the list is sorted newest
        // first whatever the save order.
        assertEquals(Arrays.asList("c.pdf", "b.txt", "a.jpg"), names);
        File file = new File(context.getFilesDir(), Constants.ALLEGATI_TICKET_FOLDER + "/b.txt");
        assertEquals("b.txt".length(), file.length());

        // Deleting "t1" must take its attachment rows and their files with it, while ticket "t2"
        // stays.
        DataManager.deleteTicket(context, "t1");

        assertNull(DataManager.getTicket("t1"));
        assertTrue(DataManager.getAllegatiTicket("t1").isEmpty());
        assertFalse(file.exists());
        assertEquals("other", DataManager.getTicket("t2").note);
    }

    @Test
    public void aScreenLeavingKeepsTheListenerOfANewerOne() {
        startApp();
        DataManager dataManager = DataManager.getInstance(null);
        List<String> calls = new ArrayList<>();
        // Both listeners write into one list, so the test counts callbacks across the two of them.
        DataManager.DataManagerInterface older = listener(calls), newer = listener(calls);

        dataManager.addListener(older);
        dataManager.addListener(newer);
        // Removing the older listener must not drop the newer one. Progress 0.5 reaches exactly
        // one listener, and once the newer one is removed progress 1 reaches none, hence a single
        // recorded call.
        dataManager.removeListener(older);
        dataManager.didProgress(null, 0.5f);
        dataManager.removeListener(newer);
        dataManager.didProgress(null, 1f);

        assertEquals(List.of("dataManagerDidProgress"), calls);
    }

    /**
     * Builds a DataManagerInterface through a dynamic proxy that appends the invoked method's name
     * and returns null.
     */
    private static DataManager.DataManagerInterface listener(List<String> calls) {
        return (DataManager.DataManagerInterface) Proxy.newProxyInstance(DataManagerTest.class.getClassLoader(),
                new Class<?>[]{DataManager.DataManagerInterface.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                });
    }

    @Test
    public void localContentPartsComeInDocumentOrder() {
        Context context = startApp();
        LocalContent sheet = new LocalContent();
        sheet.contentUuid = "lc1";
        sheet.title = "Blade";
        sheet.contentType = LocalContent.LOCAL_CONTENT_TYPE_TECH_SHEET;
        ArrayList<LocalContentContent> parts = new ArrayList<>();
        // Parts are saved out of order (3, 1, 2) so that reading them back proves they are sorted
        // by documentOrder.
        for (int order : new int[]{3, 1, 2}) {
            LocalContentContent part = new LocalContentContent();
            part.uuid = "p" + order;
            part.localContentUuid = "lc1";
            part.title = "Step " + order;
            part.imageFileName = "img" + order + ".png";
            part.documentOrder = order;
            parts.add(part);
        }
        assertTrue(DataManager.saveLocalContent(sheet, parts));

        List<String> titles = new ArrayList<>();
        for (LocalContentContent part : DataManager.getLocalContentContents("lc1")) titles.add(part.title);
        assertEquals(Arrays.asList("Step 1", "Step 2", "Step 3"), titles);
        // The tech sheet resolves each image to
        // filesDir/localContent/<contentUuid>/<imageFileName>. Content of the tech-sheet type
        // gives null when asked for troubleshooting.
        TechSheet techSheet = DataManager.getLocalContent("lc1").getTechSheet(context);
        assertEquals("Blade", techSheet.title);
        assertEquals("Step 1", techSheet.contents.get(0).title);
        assertEquals(context.getFilesDir() + "/localContent/lc1/img1.png", techSheet.contents.get(0).imageUrl);
        assertNull(DataManager.getLocalContent("lc1").getTroubleShooting(context));
    }

    @Test
    public void storedUserIsFoundAgainAfterTheStoreIsOpenedAnew() {
        Context context = startApp();
        User user = new User();
        user.username = "mrossi";
        user.encryptedPassword = "secret";
        user.fullName = "Mario Rossi";
        user.smyPassData = new SmyPassData();
        DataManager.saveUser(user);
        User before = DataManager.getUser("mrossi");

        // Initialising Realm again makes getUser read the stored record anew, so a different
        // object comes back.
        Realm.init(context);
        User stored = DataManager.getUser("mrossi");

        assertNotSame(before, stored);
        assertEquals("secret", stored.encryptedPassword);
        assertEquals("Mario Rossi", stored.fullName);
        // The smyPassData set before saving comes back null after the re-read, and an unknown
        // username yields null.
        assertNull(stored.smyPassData);
        assertNull(DataManager.getUser("jsmith"));
    }
}
