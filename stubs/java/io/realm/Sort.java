// Stand-in for the Realm library, written for this project (not the Realm library itself).
package io.realm;

/** Sort order for RealmQuery.findAllSorted. */
public enum Sort {
    ASCENDING,
    DESCENDING
}
