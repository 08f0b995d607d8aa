/*
 * Checks that each list adapter shows a single no-result row while it has no data, and its real
 * row once data arrives. The check helper runs the same sequence on every adapter. A freshly built
 * adapter must already show the placeholder, emptying it must keep the placeholder, and loading
 * one item must replace the placeholder with that item's own row. One ListView, created after the
 * app starts, serves as the parent for every getView call.
 */
package it.syreren.android.smypass.adapters;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import io.realm.RealmResults;
import it.syreren.android.smypass.AppTestBase;
import it.syreren.android.smypass.LoginActivity;
import it.syreren.android.smypass.R;
import it.syreren.android.smypass.SmyPass.AllegatoTicket;
import it.syreren.android.smypass.SmyPass.DataManager;
import it.syreren.android.smypass.SmyPass.Datasheet;
import it.syreren.android.smypass.SmyPass.LocalContent;
import it.syreren.android.smypass.SmyPass.TechSheetContent;
import it.syreren.android.smypass.SmyPass.Ticket;
import it.syreren.android.smypass.SmyPass.TroubleShootingContent;

import static org.junit.Assert.*;

/** The no-result row of the lists of jobs 8-12. */
public class PlaceholderRowsTest extends AppTestBase {
    /**
     * Passed as the parent to getView; the test sets it before any check runs.
     */
    private ListView parent;

    /**
     * A placeholder means exactly one null item whose row carries the tag "row_no_result".
     */
    private View placeholder(BaseAdapter adapter) {
        assertEquals(1, adapter.getCount());
        assertNull(adapter.getItem(0));
        View row = adapter.getView(0, null, parent);
        assertEquals("row_no_result", row.getTag());
        return row;
    }

    /**
     * Runs toEmpty, then toData. The placeholder row is passed back as convertView, so the adapter
     * has to build or pick the right kind of row; the returned row's tag shows which kind it gave.
     */
    private void check(BaseAdapter adapter, Runnable toEmpty, Runnable toData, Object item, String tag, int textId, String text) {
        View placeholder = placeholder(adapter);
        toEmpty.run();
        placeholder(adapter);
        toData.run();
        assertEquals(1, adapter.getCount());
        assertSame(item, adapter.getItem(0));
        View row = adapter.getView(0, placeholder, parent);
        assertEquals(tag, row.getTag());
        assertEquals(text, ((TextView) row.findViewById(textId)).getText().toString());
    }

    @Test
    public void eachListShowsOneNoResultRowWithoutDataAndItsRowsWithData() {
        LoginActivity context = startApp();
        parent = new ListView(context);

        AllegatoTicket allegato = new AllegatoTicket();
        allegato.fileName = "notes.txt";
        AllegatiListAdapter allegati = new AllegatiListAdapter(context, null);
        check(allegati, () -> allegati.updateData(new ArrayList<>()), () -> allegati.updateData(new ArrayList<>(Arrays.asList(allegato))),
                allegato, "row_allegato", R.id.lblFilename, "notes.txt");

        Ticket ticket = new Ticket();
        ticket.ticketNumber = "24001";
        ticket.smiCompany = "Acme";
        ticket.priorityId = "A";
        ticket.requestTypeId = "D";
        ticket.creationDate = new Date();
        // The expected title joins the ticket number and the company with " - ", giving "24001 -
        // Acme".
        TicketsListAdapter tickets = new TicketsListAdapter(context, null);
        check(tickets, () -> tickets.updateData(new ArrayList<>()), () -> tickets.updateData(new ArrayList<>(Arrays.asList(ticket))),
                ticket, "row_ticket", R.id.lblTitle, "24001 - Acme");

        Datasheet datasheet = new Datasheet();
        datasheet.title = "Blade";
        datasheet.serieTags = new ArrayList<>();
        datasheet.keywords = new ArrayList<>();
        DatasheetsListAdapter datasheets = new DatasheetsListAdapter(context, null, null);
        check(datasheets, () -> datasheets.updateData(new ArrayList<>()), () -> datasheets.updateData(new ArrayList<>(Arrays.asList(datasheet))),
                datasheet, "row_datasheet", R.id.lblTitle, "Blade");

        // The empty result is taken before anything is saved, so updateData(none) must give the
        // placeholder. The content is then saved with no parts list, and the new query holds that
        // one content.
        RealmResults<LocalContent> none = DataManager.getLocalContents();
        LocalContent content = new LocalContent();
        content.contentUuid = "lc1";
        content.title = "Manual";
        DataManager.saveLocalContent(content, null);
        RealmResults<LocalContent> saved = DataManager.getLocalContents();
        LocalContentsListAdapter localContents = new LocalContentsListAdapter(context, null);
        check(localContents, () -> localContents.updateData(none), () -> localContents.updateData(saved),
                saved.get(0), "row_local_content", R.id.lblTitle, "Manual");

        TechSheetContent part = new TechSheetContent();
        part.title = "Remove the guard";
        TechSheetDetailsListAdapter techSheet = new TechSheetDetailsListAdapter(context, null);
        check(techSheet, () -> techSheet.updateData(new ArrayList<>()), () -> techSheet.updateData(new ArrayList<>(Arrays.asList(part))),
                part, "row_tech_sheet", R.id.lblTitle, "Remove the guard");

        TroubleShootingContent step = new TroubleShootingContent();
        step.stepDescription = "Check the fuse";
        TroubleShootingDetailsListAdapter troubleShooting = new TroubleShootingDetailsListAdapter(context, null);
        check(troubleShooting, () -> troubleShooting.updateData(new ArrayList<>()), () -> troubleShooting.updateData(new ArrayList<>(Arrays.asList(step))),
                step, "row_trouble_shooting", R.id.lblDescription, "Check the fuse");
    }
}
