/*
 * Declares Realm accessor pairs for a stored local content record, with its download date, int
 * content type, file name and titles.
 */
package io.realm;

import java.util.Date;

public interface LocalContentRealmProxyInterface {
    public Date realmGet$downloadDate();
    public void realmSet$downloadDate(Date value);
    public String realmGet$contentUuid();
    public void realmSet$contentUuid(String value);
    public int realmGet$contentType();
    public void realmSet$contentType(int value);
    public String realmGet$fileName();
    public void realmSet$fileName(String value);
    public String realmGet$title();
    public void realmSet$title(String value);
    public String realmGet$subTitle();
    public void realmSet$subTitle(String value);
}
