// Stand-in for Realm's storage engine (not served by any registry here): one in-memory store per
// process holding the stored model instances by class, in insertion order, plus the reflection
// helpers the queries use.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class RealmStore {
    private static final Object LOCK = new Object();
    private static final Map<Class<?>, List<RealmObject>> BY_CLASS = new LinkedHashMap<>();
    private static final Set<RealmObject> STORED = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final Map<String, Field> FIELDS = new ConcurrentHashMap<>();

    private RealmStore() {
    }

    /** Stores the object (once, by identity), binds its RealmList fields and stores their elements. */
    static void store(RealmObject object) {
        if (object == null) {
            return;
        }
        List<RealmList<?>> lists = new ArrayList<>();
        synchronized (LOCK) {
            if (!STORED.add(object)) {
                return;
            }
            List<RealmObject> ofClass = BY_CLASS.get(object.getClass());
            if (ofClass == null) {
                ofClass = new ArrayList<>();
                BY_CLASS.put(object.getClass(), ofClass);
            }
            ofClass.add(object);
            for (Class<?> c = object.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (RealmList.class.isAssignableFrom(f.getType())) {
                        f.setAccessible(true);
                        try {
                            RealmList<?> list = (RealmList<?>) f.get(object);
                            if (list != null) {
                                lists.add(list);
                            }
                        } catch (IllegalAccessException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
        }
        // Elements are stored outside the store lock so a list lock is never taken inside it.
        for (RealmList<?> list : lists) {
            for (RealmObject element : list.bind()) {
                store(element);
            }
        }
    }

    static void clear(Class<? extends RealmObject> clazz) {
        synchronized (LOCK) {
            List<RealmObject> removed = BY_CLASS.remove(clazz);
            if (removed != null) {
                STORED.removeAll(removed);
            }
        }
    }

    static void remove(List<RealmObject> objects) {
        synchronized (LOCK) {
            for (RealmObject o : objects) {
                if (STORED.remove(o)) {
                    BY_CLASS.get(o.getClass()).remove(o);
                }
            }
        }
    }

    /** A snapshot of the stored objects of the class (and its subclasses), in insertion order. */
    @SuppressWarnings("unchecked")
    static <E extends RealmObject> List<E> all(Class<E> clazz) {
        List<E> out = new ArrayList<>();
        synchronized (LOCK) {
            for (Map.Entry<Class<?>, List<RealmObject>> e : BY_CLASS.entrySet()) {
                if (clazz.isAssignableFrom(e.getKey())) {
                    for (RealmObject o : e.getValue()) {
                        out.add((E) o);
                    }
                }
            }
        }
        return out;
    }

    /** Reads a field by name, walking up the class hierarchy. */
    static Object read(Object object, String name) {
        Class<?> type = object.getClass();
        String key = type.getName() + "#" + name;
        Field field = FIELDS.get(key);
        if (field == null) {
            for (Class<?> c = type; c != null && field == null; c = c.getSuperclass()) {
                try {
                    field = c.getDeclaredField(name);
                } catch (NoSuchFieldException e) {
                    // try the superclass
                }
            }
            if (field == null) {
                throw new IllegalArgumentException("No field '" + name + "' in " + type.getName());
            }
            field.setAccessible(true);
            FIELDS.put(key, field);
        }
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
