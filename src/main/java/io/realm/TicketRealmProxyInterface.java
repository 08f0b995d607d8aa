/*
 * Declares a realmGet$/realmSet$ pair for each stored field of a ticket: identifiers, customer
 * contact details, machine data, status and notes. Realm calls these accessors on managed objects,
 * so reads and writes go through the database and not plain fields.
 */
package io.realm;

import java.util.Date;

/**
 * Every field is a String except creationDate, which is a Date.
 */
public interface TicketRealmProxyInterface {
    public String realmGet$ticketUuid();
    public void realmSet$ticketUuid(String value);
    public String realmGet$ticketNumber();
    public void realmSet$ticketNumber(String value);
    public String realmGet$customerName();
    public void realmSet$customerName(String value);
    public String realmGet$customerPhone();
    public void realmSet$customerPhone(String value);
    public String realmGet$customerMobile();
    public void realmSet$customerMobile(String value);
    public String realmGet$customerEmail();
    public void realmSet$customerEmail(String value);
    public String realmGet$machineSerial();
    public void realmSet$machineSerial(String value);
    public Date realmGet$creationDate();
    public void realmSet$creationDate(Date value);
    public String realmGet$smiCompany();
    public void realmSet$smiCompany(String value);
    public String realmGet$machineModel();
    public void realmSet$machineModel(String value);
    /**
     * Status, priority and request type are held as String identifiers, not numbers, so
     * comparisons must be string comparisons.
     */
    public String realmGet$ticketStatusId();
    public void realmSet$ticketStatusId(String value);
    public String realmGet$priorityId();
    public void realmSet$priorityId(String value);
    public String realmGet$requestTypeId();
    public void realmSet$requestTypeId(String value);
    public String realmGet$note();
    public void realmSet$note(String value);
    public String realmGet$customerCountryIso();
    public void realmSet$customerCountryIso(String value);
    public String realmGet$customerLanguageIso();
    public void realmSet$customerLanguageIso(String value);
    public String realmGet$customerRole();
    public void realmSet$customerRole(String value);
    public String realmGet$smiCompanyCode();
    public void realmSet$smiCompanyCode(String value);
}
