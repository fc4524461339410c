// Stand-in for Realm's io.realm.Realm (not served by any registry here): a handle on the one
// in-memory store of the process; objects keep their identity (queries return the stored
// instances) and every handle sees the same data. Changes show at once; transactions only mark
// where the callers group their writes.
package io.realm;

import android.content.Context;

import java.lang.reflect.Constructor;

public class Realm {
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
    }

    public void commitTransaction() {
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
        RealmStore.store(object);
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
