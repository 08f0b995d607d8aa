// Stand-in for the Realm library, written for this project (not the Realm library itself).
package io.realm;

/**
 * Base class of the stored models. An object is "managed" when it is the store's own copy (as
 * returned by copyToRealmOrUpdate or a query); copies made by copyFromRealm and objects built with
 * new are not.
 */
public abstract class RealmObject {
    /** Set by Realm while this object is the store's own copy. Not a model field, never saved. */
    transient boolean managed;

    protected RealmObject() {
    }

    /**
     * Removes this object from the store of Realm.getDefaultInstance(), by primary key. Must run
     * inside a transaction; throws IllegalStateException for an object that is not managed.
     */
    public final void deleteFromRealm() {
        Realm.getDefaultInstance().delete(this);
    }
}
