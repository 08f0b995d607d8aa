/*
 * Persisted Realm record of a support ticket, holding customer contact data, the machine and
 * company it concerns, and coded status, priority and request type. The codes stay as short
 * strings, and getDescription turns a status code into a name string. getUnmanaged returns a
 * detached copy for use outside the Realm that loaded the ticket. The proxy accessors at the end
 * read and write the same public fields that callers use directly.
 */
package it.syreren.android.smypass.SmyPass;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.TicketRealmProxyInterface;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class Ticket extends RealmObject implements Serializable, TicketRealmProxyInterface {
    /**
     * Status codes stored in ticketStatusId and mapped to names by getDescription.
     */
    public static final String STATUS_SENT          = "I";
    public static final String STATUS_OPENED        = "A";
    public static final String STATUS_CLOSED        = "C";
    public static final String STATUS_CANCELLED     = "D";

    /**
     * ticketUuid is the primary key, so two tickets with the same uuid cannot coexist in one
     * Realm.
     */
    @PrimaryKey
    public String       ticketUuid;

    public Date         creationDate;
    public String       note;
    public String       ticketNumber;
    public String       ticketStatusId;
    public String       priorityId;
    public String       customerCountryIso;
    public String       customerName;
    public String       customerEmail;
    public String       customerRole;
    public String       customerPhone;
    public String       customerMobile;
    public String       customerLanguageIso;
    public String       requestTypeId;
    public String       machineSerial;
    public String       machineModel;
    public String       smiCompany;
    public String       smiCompanyCode;
    /**
     * Ignored by Realm and never stored, so a ticket read from the database, or copied out of it,
     * has this list null.
     */
    public @Ignore ArrayList<AllegatoTicket> allegati;

    /**
     * Only a managed, valid object can be copied. The copy keeps its values after the Realm closes
     * and can be changed without a write transaction.
     */
    public Ticket getUnmanaged() {
        // The instance opened for the copy is closed again; the copy does not need it.
        try (Realm realm = Realm.getDefaultInstance()) {
            return realm.copyFromRealm(this);
        }
    }

    public String getFormattedTitle() {
        String formattedTitle = null;

        // Both parts are required: ticket number "T1" with company "North" gives "T1 - North", but
        // if either is null the title is null rather than partly filled.
        if(ticketNumber != null && smiCompany != null) {
            formattedTitle = ticketNumber + " - " + smiCompany;
        }

        return formattedTitle;
    }

    public static String getDescription(String ticketStatusId) {
        String description;

        // ticketStatusId must not be null, as equals is called on it. Only "I", "A" and "C" are
        // matched, so "D" and any unknown code both give "status_cancelled".
        if(ticketStatusId.equals(STATUS_SENT)) {
            description = "status_sent";
        } else if(ticketStatusId.equals(STATUS_OPENED)) {
            description = "status_opened";
        } else if(ticketStatusId.equals(STATUS_CLOSED)) {
            description = "status_closed";
        } else {
            description = "status_cancelled";
        }

        return description;
    }

    //region Realm accessors
    public String realmGet$ticketUuid() {
        // Proxy accessors: one getter and setter pair per persisted field, each reading or writing
        // the public field of the same name.
        return ticketUuid;
    }

    public void realmSet$ticketUuid(String value) {
        ticketUuid = value;
    }

    public String realmGet$ticketNumber() {
        return ticketNumber;
    }

    public void realmSet$ticketNumber(String value) {
        ticketNumber = value;
    }

    public String realmGet$customerName() {
        return customerName;
    }

    public void realmSet$customerName(String value) {
        customerName = value;
    }

    public String realmGet$customerPhone() {
        return customerPhone;
    }

    public void realmSet$customerPhone(String value) {
        customerPhone = value;
    }

    public String realmGet$customerMobile() {
        return customerMobile;
    }

    public void realmSet$customerMobile(String value) {
        customerMobile = value;
    }

    public String realmGet$customerEmail() {
        return customerEmail;
    }

    public void realmSet$customerEmail(String value) {
        customerEmail = value;
    }

    public String realmGet$machineSerial() {
        return machineSerial;
    }

    public void realmSet$machineSerial(String value) {
        machineSerial = value;
    }

    public Date realmGet$creationDate() {
        return creationDate;
    }

    public void realmSet$creationDate(Date value) {
        creationDate = value;
    }

    public String realmGet$smiCompany() {
        return smiCompany;
    }

    public void realmSet$smiCompany(String value) {
        smiCompany = value;
    }

    public String realmGet$machineModel() {
        return machineModel;
    }

    public void realmSet$machineModel(String value) {
        machineModel = value;
    }

    public String realmGet$ticketStatusId() {
        return ticketStatusId;
    }

    public void realmSet$ticketStatusId(String value) {
        ticketStatusId = value;
    }

    public String realmGet$priorityId() {
        return priorityId;
    }

    public void realmSet$priorityId(String value) {
        priorityId = value;
    }

    public String realmGet$requestTypeId() {
        return requestTypeId;
    }

    public void realmSet$requestTypeId(String value) {
        requestTypeId = value;
    }

    public String realmGet$note() {
        return note;
    }

    public void realmSet$note(String value) {
        note = value;
    }

    public String realmGet$customerCountryIso() {
        return customerCountryIso;
    }

    public void realmSet$customerCountryIso(String value) {
        customerCountryIso = value;
    }

    public String realmGet$customerLanguageIso() {
        return customerLanguageIso;
    }

    public void realmSet$customerLanguageIso(String value) {
        customerLanguageIso = value;
    }

    public String realmGet$customerRole() {
        return customerRole;
    }

    public void realmSet$customerRole(String value) {
        customerRole = value;
    }

    public String realmGet$smiCompanyCode() {
        return smiCompanyCode;
    }

    public void realmSet$smiCompanyCode(String value) {
        smiCompanyCode = value;
    }
    //endregion
}
