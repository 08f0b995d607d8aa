/*
 * Declares a realmGet$/realmSet$ pair for each stored field of a ticket attachment; its ticketUuid
 * has the same name and type as in the ticket interface, so the two can be matched by value.
 */
package io.realm;

import java.util.Date;

public interface AllegatoTicketRealmProxyInterface {
    public String realmGet$ticketUuid();
    public void realmSet$ticketUuid(String value);
    public String realmGet$allegatoUuid();
    public void realmSet$allegatoUuid(String value);
    public String realmGet$allegatoUrl();
    public void realmSet$allegatoUrl(String value);
    public String realmGet$fileName();
    public void realmSet$fileName(String value);
    public String realmGet$fileDesc();
    public void realmSet$fileDesc(String value);
    /**
     * The file size is stored as a long.
     */
    public long realmGet$fileSize();
    public void realmSet$fileSize(long value);
    public Date realmGet$creationDate();
    public void realmSet$creationDate(Date value);
}
