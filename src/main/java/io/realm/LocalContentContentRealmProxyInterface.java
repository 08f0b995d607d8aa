/*
 * Declares Realm accessor pairs for one entry inside local content, linked through
 * localContentUuid; documentOrder is an int for ordering entries.
 */
package io.realm;

public interface LocalContentContentRealmProxyInterface {
    public String realmGet$localContentUuid();
    public void realmSet$localContentUuid(String value);
    public String realmGet$uuid();
    public void realmSet$uuid(String value);
    public int realmGet$documentOrder();
    public void realmSet$documentOrder(int value);
    public String realmGet$title();
    public void realmSet$title(String value);
    public String realmGet$contentDescription();
    public void realmSet$contentDescription(String value);
    public String realmGet$imageFileName();
    public void realmSet$imageFileName(String value);
}
