package it.syreren.android.smypass.SmyPass;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class Ticket extends RealmObject implements Serializable {
    public static final String STATUS_SENT          = "I";
    public static final String STATUS_OPENED        = "A";
    public static final String STATUS_CLOSED        = "C";
    public static final String STATUS_CANCELLED     = "D";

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
    public @Ignore ArrayList<AllegatoTicket> allegati;

    public Ticket getUnmanaged() {
        return Realm.getDefaultInstance().copyFromRealm(this);
    }

    public String getFormattedTitle() {
        String formattedTitle = null;

        if(ticketNumber != null && smiCompany != null) {
            formattedTitle = ticketNumber + " - " + smiCompany;
        }

        return formattedTitle;
    }

    public static String getDescription(String ticketStatusId) {
        String description;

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
}
