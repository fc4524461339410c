// Stand-in for Firebase's com.google.firebase.database.FirebaseDatabase (not served by any
// registry here): one in-memory tree of values per process instead of the remote database.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    /**
     * The whole tree lives in memory and is lost with the process, unlike the remote, persisted
     * database.
     */
    private final Map<String, Object> root = new LinkedHashMap<>();

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    public DatabaseReference getReference(String path) {
        // Any segment is accepted, whereas Firebase throws DatabaseException for paths containing
        // '.', '#', '$', '[' or ']'.
        return getReference().child(path);
    }

    /** Writes the value at the path, making the parent nodes; null removes the node. */
    @SuppressWarnings("unchecked")
    synchronized void write(List<String> path, Object value) {
        Object copy = copy(value);
        if (path.isEmpty()) {
            root.clear();
            if (copy instanceof Map) {
                root.putAll((Map<String, Object>) copy);
            }
            return;
        }
        Map<String, Object> node = root;
        for (String segment : path.subList(0, path.size() - 1)) {
            Object next = node.get(segment);
            if (!(next instanceof Map)) {
                if (copy == null) {
                    return;
                }
                next = new LinkedHashMap<String, Object>();
                node.put(segment, next);
            }
            node = (Map<String, Object>) next;
        }
        String last = path.get(path.size() - 1);
        if (copy == null) {
            node.remove(last);
        } else {
            node.put(last, copy);
        }
    }

    /** Reads a copy of the value at the path, or null when nothing is there. */
    synchronized Object read(List<String> path) {
        Object node = root;
        for (String segment : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(segment);
        }
        if (node instanceof Map && ((Map<?, ?>) node).isEmpty()) {
            return null;
        }
        return copy(node);
    }

    private static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object v = copy(e.getValue());
                if (v != null && !(v instanceof Map && ((Map<?, ?>) v).isEmpty())) {
                    out.put(String.valueOf(e.getKey()), v);
                }
            }
            return out;
        }
        // Lists stay lists here, whereas the real database stores arrays as children keyed by
        // index.
        if (value instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object v : (List<?>) value) {
                out.add(copy(v));
            }
            return out;
        }
        return value;
    }
}
