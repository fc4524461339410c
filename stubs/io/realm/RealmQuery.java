// Stand-in for Realm's io.realm.RealmQuery (not served by any registry here): filters the
// in-memory store by field values read through reflection; conditions are ANDed and a dotted
// path ("tracks.id") matches when any object in the list field matches the rest of the path.
package io.realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RealmQuery<E extends RealmObject> {
    private final Class<E> clazz;
    private final List<Test> conditions = new ArrayList<>();

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String field, int value) {
        String[] path = field.split("\\.");
        // A non-numeric field just fails to match in this stub, unlike Realm, which throws on a
        // type mismatch.
        conditions.add(o -> matches(o, path, 0,
                v -> v instanceof Number && ((Number) v).doubleValue() == value));
        return this;
    }

    public RealmQuery<E> equalTo(String field, String value) {
        String[] path = field.split("\\.");
        conditions.add(o -> matches(o, path, 0,
                v -> value == null ? v == null : value.equals(v)));
        return this;
    }

    public E findFirst() {
        for (E o : RealmStore.all(clazz)) {
            if (accepts(o)) {
                return o;
            }
        }
        return null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmResults<E> findAllSorted(String field, boolean ascending) {
        List<E> found = filter();
        Comparator<E> byField = (a, b) -> {
            Comparable x = (Comparable) RealmStore.read(a, field);
            Comparable y = (Comparable) RealmStore.read(b, field);
            if (x == null || y == null) {
                return x == null ? (y == null ? 0 : -1) : 1;
            }
            return x.compareTo(y);
        };
        Collections.sort(found, ascending ? byField : Collections.reverseOrder(byField));
        // Results are a fixed copy of the matches here, unlike Realm, whose RealmResults update as
        // the data changes.
        return new RealmResults<>(found);
    }

    private List<E> filter() {
        List<E> found = new ArrayList<>();
        for (E o : RealmStore.all(clazz)) {
            if (accepts(o)) {
                found.add(o);
            }
        }
        return found;
    }

    private boolean accepts(Object o) {
        for (Test c : conditions) {
            if (!c.test(o)) {
                return false;
            }
        }
        return true;
    }

    private static boolean matches(Object o, String[] path, int at, Test test) {
        Object v = RealmStore.read(o, path[at]);
        if (at == path.length - 1) {
            return test.test(v);
        }
        if (v instanceof List) {
            List<?> list = v instanceof RealmList ? ((RealmList<?>) v).snapshot() : new ArrayList<>((List<?>) v);
            for (Object element : list) {
                if (element != null && matches(element, path, at + 1, test)) {
                    return true;
                }
            }
            return false;
        }
        return v != null && matches(v, path, at + 1, test);
    }

    private interface Test {
        boolean test(Object o);
    }
}
