/*
 * Persisted Realm record of a user, keyed by username, holding login, contact, address and
 * currency fields plus a non-persisted data bundle.
 */
package it.syreren.android.smypass.SmyPass;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

public class User extends RealmObject {
    @PrimaryKey
    public String username;
    public String encryptedPassword;
    public String languageCode;
    public String countryCode;

    public String email;
    public String phone;
    public String mobile;
    public String fullName;

    public String userCode;
    public String companyName;
    public String country;
    public String address;
    public String city;
    public String cap;
    public String province;

    public String currencyCode;
    public String sparePartsCurrencyCode;
    public String sparePartsCurrencyDescription;

    /**
     * Ignored by Realm, so it is not stored and is null on any user read back or copied out of the
     * database.
     */
    public @Ignore SmyPassData smyPassData;

    /**
     * Requires a managed, valid object. The returned copy is detached, so it can be read and
     * changed outside a Realm and without a write transaction.
     */
    public User getUnmanaged() {
        // The instance opened for the copy is closed again; the copy does not need it.
        try (Realm realm = Realm.getDefaultInstance()) {
            return realm.copyFromRealm(this);
        }
    }

    //region Realm accessors
    public String realmGet$username() {
        // Only getters are defined here, for six of the fields, each returning the public field of
        // the same name.
        return username;
    }

    public String realmGet$fullName() {
        return fullName;
    }

    public String realmGet$phone() {
        return phone;
    }

    public String realmGet$mobile() {
        return mobile;
    }

    public String realmGet$email() {
        return email;
    }

    public String realmGet$languageCode() {
        return languageCode;
    }
    //endregion
}
