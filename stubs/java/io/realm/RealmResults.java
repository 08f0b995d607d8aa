// Stand-in for the Realm library, written for this project (not the Realm library itself).
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Read-only list of the stored (managed) objects a query found, in the order asked. It is a
 * snapshot taken when the query ran: later changes to the store do not add or remove items.
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final List<E> items;

    RealmResults(Collection<E> items) {
        this.items = new ArrayList<>(items);
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }
}
