// Stand-in for Realm's io.realm.Realm (not served by any registry here): a handle on the one
// in-memory store of the process; objects keep their identity (queries return the stored
// instances) and every handle sees the same data. Changes show at once; the store has one write
// transaction at a time, and cancelling it drops the objects created in it.
package io.realm;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public class Realm {
    /** The objects created in the open write transaction; null when none is open. */
    private static List<RealmObject> created;

    private Realm() {
    }

    public static Realm getInstance(Context context) {
        return new Realm();
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    public void beginTransaction() {
        synchronized (Realm.class) {
            if (created != null) {
                throw new IllegalStateException("Nested transactions are not allowed.");
            }
            created = new ArrayList<>();
        }
    }

    public void commitTransaction() {
        created = null;
    }

    public boolean isInTransaction() {
        return created != null;
    }

    public void cancelTransaction() {
        synchronized (Realm.class) {
            if (created != null) {
                RealmStore.remove(created);
            }
            created = null;
        }
    }

    /** Makes an object with the no-arg constructor and stores it (with the lists it holds). */
    public <E extends RealmObject> E createObject(Class<E> clazz) {
        E object;
        try {
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            object = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + clazz.getName(), e);
        }
        // Outside a write transaction this stub still stores the object, unlike Realm, which
        // throws IllegalStateException.
        RealmStore.store(object);
        synchronized (Realm.class) {
            if (created != null) {
                created.add(object);
            }
        }
        return object;
    }

    /** Removes every stored object of the class. */
    public void clear(Class<? extends RealmObject> clazz) {
        RealmStore.clear(clazz);
    }

    /** Releases this handle; the stored data stays for every other handle. */
    public void close() {
    }
}
