// Stand-in for the Realm library, written for this project (not the Realm library itself).
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Query over the stored objects of one model class: equalTo conditions (all must hold), then
 * findFirst or findAllSorted. Conditions are checked when a find method runs.
 */
public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> type;
    private final List<Field> fields = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> type) {
        this.realm = realm;
        this.type = type;
    }

    /** Keeps the objects whose String field fieldName equals value (case-sensitive; null matches null). */
    public RealmQuery<E> equalTo(String fieldName, String value) {
        Field field = Realm.persistedField(type, fieldName);
        if (field.getType() != String.class) {
            throw new IllegalArgumentException("Field '" + fieldName + "' of " + type.getName() + " is not a String");
        }
        fields.add(field);
        values.add(value);
        return this;
    }

    /** The first matching object in insertion order, or null when none matches. */
    public E findFirst() {
        List<E> found = realm.find(type, fields, values);
        return found.isEmpty() ? null : found.get(0);
    }

    public RealmResults<E> findAllSorted(String fieldName) {
        return findAllSorted(fieldName, Sort.ASCENDING);
    }

    /**
     * All matching objects sorted on fieldName; null values come first in either order, and equal
     * values keep their insertion order.
     */
    public RealmResults<E> findAllSorted(String fieldName, Sort sortOrder) {
        final Field field = Realm.persistedField(type, fieldName);
        final boolean descending = sortOrder == Sort.DESCENDING;
        List<E> found = realm.find(type, fields, values);
        Collections.sort(found, new Comparator<E>() {
            @Override
            @SuppressWarnings({"unchecked", "rawtypes"})
            public int compare(E a, E b) {
                Comparable x = (Comparable) Realm.read(field, a);
                Comparable y = (Comparable) Realm.read(field, b);
                if (x == null || y == null) return x == null ? (y == null ? 0 : -1) : 1;
                int result = x.compareTo(y);
                return descending ? -result : result;
            }
        });
        return new RealmResults<>(found);
    }
}
