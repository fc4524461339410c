// Stand-in for Realm's io.realm.RealmResults (not served by any registry here): a read-only
// snapshot of the objects a query matched.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.RandomAccess;

public class RealmResults<E extends RealmObject> extends AbstractList<E> implements RandomAccess {
    private final List<E> items;

    RealmResults(List<E> items) {
        // Copied once here; Realm's results follow later changes.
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
