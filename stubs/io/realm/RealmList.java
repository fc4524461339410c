// Stand-in for Realm's io.realm.RealmList (not served by any registry here): a list of models;
// once its owner is stored, every element added to it is stored too.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.RandomAccess;

public class RealmList<E extends RealmObject> extends AbstractList<E> implements RandomAccess {
    private final List<E> items = new ArrayList<>();
    private boolean bound;

    public RealmList() {
    }

    /** Marks the list as belonging to a stored object and returns a snapshot of its elements. */
    synchronized List<E> bind() {
        bound = true;
        return new ArrayList<>(items);
    }

    synchronized List<E> snapshot() {
        return new ArrayList<>(items);
    }

    @Override
    public synchronized E get(int index) {
        return items.get(index);
    }

    @Override
    public synchronized int size() {
        return items.size();
    }

    @Override
    public void add(int index, E element) {
        boolean store;
        synchronized (this) {
            // Null elements are accepted here; Realm's managed lists throw
            // IllegalArgumentException on null.
            items.add(index, element);
            modCount++;
            store = bound;
        }
        if (store) {
            RealmStore.store(element);
        }
    }

    @Override
    public E set(int index, E element) {
        E old;
        boolean store;
        synchronized (this) {
            old = items.set(index, element);
            store = bound;
        }
        if (store) {
            RealmStore.store(element);
        }
        return old;
    }

    @Override
    public synchronized E remove(int index) {
        modCount++;
        return items.remove(index);
    }
}
