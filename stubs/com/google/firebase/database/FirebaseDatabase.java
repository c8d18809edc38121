// Stand-in for Firebase Realtime Database (com.google.firebase.database.FirebaseDatabase): an in-process
// tree of values per database URL. Writes replace/merge/remove subtrees; value listeners get the value at
// their location once on attach and again whenever it changes, delivered on the main looper as the SDK
// does. The local raid server (standin.raidserver) writes through the server* methods, may add triggers
// that run after client writes (as database-triggered functions do) and a read rule (as security rules
// do): a listener whose location becomes unreadable is cancelled with PERMISSION_DENIED.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    public static final String DEFAULT_URL = "default";

    /** Decides whether the signed-in client may read a location (security rules). */
    public interface ReadRule {
        boolean canRead(List<String> path);
    }

    /** Runs after a client write below a location (database trigger). */
    public interface WriteTrigger {
        void onWrite(FirebaseDatabase db, List<String> path, Object newValue);
    }

    private static final Map<String, FirebaseDatabase> instances = new HashMap<>();

    private final String url;
    private TreeMap<String, Object> root = new TreeMap<>();
    private final List<Registration> registrations = new ArrayList<>();
    private final List<WriteTrigger> triggers = new ArrayList<>();
    private ReadRule readRule;

    private static final class Registration {
        final List<String> path;
        final ValueEventListener listener;
        final DatabaseReference ref;
        Object lastValue;
        boolean delivered;

        Registration(DatabaseReference ref, ValueEventListener listener) {
            this.ref = ref;
            this.path = ref.path;
            this.listener = listener;
        }
    }

    private FirebaseDatabase(String url) {
        this.url = url;
    }

    public static FirebaseDatabase getInstance() {
        return getInstance(DEFAULT_URL);
    }

    /**
     * Any string is accepted as the key, and null gives the "default" instance, whereas the SDK
     * expects a database URL and throws DatabaseException for a malformed one.
     */
    public static FirebaseDatabase getInstance(String url) {
        synchronized (instances) {
            String key = url == null ? DEFAULT_URL : url;
            FirebaseDatabase db = instances.get(key);
            if (db == null) {
                db = new FirebaseDatabase(key);
                instances.put(key, db);
            }
            return db;
        }
    }

    public String getUrl() {
        return url;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, split(path));
    }

    // ---- path and value helpers ----

    static List<String> split(String path) {
        ArrayList<String> parts = new ArrayList<>();
        if (path == null) {
            return parts;
        }
        for (String p : path.split("/")) {
            if (!p.isEmpty()) {
                if (p.matches(".*[.#$\\[\\]].*")) {
                    throw new DatabaseException("Invalid Firebase Database path: " + path);
                }
                parts.add(p);
            }
        }
        return parts;
    }

    static List<String> join(List<String> base, String child) {
        ArrayList<String> parts = new ArrayList<>(base);
        parts.addAll(split(child));
        return parts;
    }

    /** Converts a written value to the stored form: Long, Double, Boolean, String or a map of them; null for empty. */
    static Object normalize(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float || value instanceof Double) {
            double d = ((Number) value).doubleValue();
            if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 9.0E15) {
                return (long) d;
            }
            return d;
        }
        if (value instanceof Boolean || value instanceof String) {
            return value;
        }
        if (value instanceof Map) {
            TreeMap<String, Object> map = new TreeMap<>();
            for (Object e : ((Map) value).entrySet()) {
                Map.Entry entry = (Map.Entry) e;
                Object v = normalize(entry.getValue());
                if (v != null) {
                    map.put(String.valueOf(entry.getKey()), v);
                }
            }
            return map.isEmpty() ? null : map;
        }
        // A list is stored as a map keyed "0", "1" and so on, and it is read back as that map,
        // whereas the SDK's DataSnapshot.getValue gives an ArrayList for children keyed like an
        // array; for example, writing ["a", "b"] reads back here as {"0"="a", "1"="b"}.
        if (value instanceof List) {
            TreeMap<String, Object> map = new TreeMap<>();
            List list = (List) value;
            for (int i = 0; i < list.size(); i++) {
                Object v = normalize(list.get(i));
                if (v != null) {
                    map.put(String.valueOf(i), v);
                }
            }
            return map.isEmpty() ? null : map;
        }
        if (value instanceof Enum) {
            return ((Enum) value).name();
        }
        // Custom objects throw here, whereas the SDK converts them into a map through their public
        // getters and fields.
        throw new DatabaseException("Failed to convert value of type " + value.getClass().getName());
    }

    /** A copy for callers: maps become HashMaps (insertion in key order). */
    static Object deepCopy(Object value) {
        if (value instanceof Map) {
            LinkedHashMap<String, Object> copy = new LinkedHashMap<>();
            for (Object e : ((Map) value).entrySet()) {
                Map.Entry entry = (Map.Entry) e;
                copy.put(String.valueOf(entry.getKey()), deepCopy(entry.getValue()));
            }
            return copy;
        }
        return value;
    }

    private Object getAt(List<String> path) {
        Object v = root;
        for (String part : path) {
            if (!(v instanceof Map)) {
                return null;
            }
            v = ((Map) v).get(part);
        }
        return v;
    }

    @SuppressWarnings("unchecked")
    private void setAt(List<String> path, Object value) {
        if (path.isEmpty()) {
            // Writing anything but a map at the root leaves an empty tree, so a number or a string
            // written there clears everything, whereas the SDK keeps a primitive value at the
            // root.
            root = value instanceof TreeMap ? (TreeMap<String, Object>) value : new TreeMap<String, Object>();
            return;
        }
        if (value == null) {
            // remove and prune empty parents
            ArrayList<TreeMap<String, Object>> chain = new ArrayList<>();
            TreeMap<String, Object> cur = root;
            chain.add(cur);
            for (int i = 0; i < path.size() - 1; i++) {
                Object next = cur.get(path.get(i));
                if (!(next instanceof TreeMap)) {
                    return;
                }
                cur = (TreeMap<String, Object>) next;
                chain.add(cur);
            }
            cur.remove(path.get(path.size() - 1));
            for (int i = chain.size() - 1; i > 0; i--) {
                if (chain.get(i).isEmpty()) {
                    chain.get(i - 1).remove(path.get(i - 1));
                } else {
                    break;
                }
            }
            return;
        }
        TreeMap<String, Object> cur = root;
        for (int i = 0; i < path.size() - 1; i++) {
            Object next = cur.get(path.get(i));
            if (!(next instanceof TreeMap)) {
                next = new TreeMap<String, Object>();
                cur.put(path.get(i), next);
            }
            cur = (TreeMap<String, Object>) next;
        }
        cur.put(path.get(path.size() - 1), value);
    }

    // ---- client operations (DatabaseReference) ----

    void clientSet(List<String> path, Object value) {
        Object norm = normalize(value);
        synchronized (this) {
            setAt(path, norm);
        }
        afterClientWrite(path, norm);
    }

    void clientUpdate(List<String> path, Map<String, Object> values) {
        ArrayList<List<String>> paths = new ArrayList<>();
        ArrayList<Object> norms = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, Object> e : values.entrySet()) {
                List<String> p = join(path, e.getKey());
                Object norm = normalize(e.getValue());
                setAt(p, norm);
                paths.add(p);
                norms.add(norm);
            }
        }
        dispatchChanges();
        for (int i = 0; i < paths.size(); i++) {
            runTriggers(paths.get(i), norms.get(i));
        }
    }

    private void afterClientWrite(List<String> path, Object norm) {
        dispatchChanges();
        runTriggers(path, norm);
    }

    private void runTriggers(List<String> path, Object norm) {
        ArrayList<WriteTrigger> list;
        synchronized (this) {
            list = new ArrayList<>(triggers);
        }
        for (WriteTrigger t : list) {
            t.onWrite(this, Collections.unmodifiableList(path), deepCopy(norm));
        }
    }

    void addListener(DatabaseReference ref, ValueEventListener listener) {
        Registration reg = new Registration(ref, listener);
        synchronized (this) {
            registrations.add(reg);
        }
        dispatchChanges();
    }

    void removeListener(List<String> path, ValueEventListener listener) {
        synchronized (this) {
            for (int i = registrations.size() - 1; i >= 0; i--) {
                Registration r = registrations.get(i);
                if (r.listener == listener && r.path.equals(path)) {
                    registrations.remove(i);
                }
            }
        }
    }

    /** Compares each listener's location with what it last got and posts the changes. */
    private void dispatchChanges() {
        ArrayList<Runnable> posts = new ArrayList<>();
        // the read rule is asked outside this database's lock (it takes the server's own lock)
        ArrayList<Registration> denied = new ArrayList<>();
        ReadRule rule;
        ArrayList<Registration> current;
        synchronized (this) {
            rule = readRule;
            current = new ArrayList<>(registrations);
        }
        if (rule != null) {
            for (Registration r : current) {
                if (!rule.canRead(Collections.unmodifiableList(r.path))) {
                    denied.add(r);
                }
            }
        }
        synchronized (this) {
            for (int i = registrations.size() - 1; i >= 0; i--) {
                final Registration r = registrations.get(i);
                if (denied.contains(r)) {
                    registrations.remove(i);
                    posts.add(new Runnable() {
                        @Override
                        public void run() {
                            r.listener.onCancelled(new DatabaseError(DatabaseError.PERMISSION_DENIED,
                                    "Permission denied"));
                        }
                    });
                    continue;
                }
                Object now = getAt(r.path);
                if (r.delivered && Objects.equals(now, r.lastValue)) {
                    continue;
                }
                r.delivered = true;
                r.lastValue = deepCopy(now);
                final DataSnapshot snap = new DataSnapshot(r.ref, deepCopy(now));
                posts.add(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (FirebaseDatabase.this) {
                            if (!registrations.contains(r)) {
                                return; // removed before delivery
                            }
                        }
                        r.listener.onDataChange(snap);
                    }
                });
            }
        }
        Collections.reverse(posts);
        for (Runnable p : posts) {
            post(p);
        }
    }

    static void post(Runnable r) {
        Looper main = Looper.getMainLooper();
        // With no main looper, the callback runs at once on the writing thread, inside the write
        // call, whereas the SDK hands every callback to the main thread on Android.
        if (main == null) {
            r.run();
        } else {
            new Handler(main).post(r);
        }
    }

    // ---- server side (local raid server) ----

    /** Value at a path as plain Java objects (null when absent). */
    public synchronized Object serverGet(String path) {
        return deepCopy(getAt(split(path)));
    }

    /** Writes (or with null removes) a value at a path, bypassing rules and triggers. */
    public void serverSet(String path, Object value) {
        Object norm = normalize(value);
        synchronized (this) {
            setAt(split(path), norm);
        }
        dispatchChanges();
    }

    /** Merges several path/value pairs below a path in one change, bypassing rules and triggers. */
    public void serverUpdate(String path, Map<String, Object> values) {
        synchronized (this) {
            List<String> base = split(path);
            for (Map.Entry<String, Object> e : values.entrySet()) {
                setAt(join(base, e.getKey()), normalize(e.getValue()));
            }
        }
        dispatchChanges();
    }

    public synchronized void addWriteTrigger(WriteTrigger trigger) {
        triggers.add(trigger);
    }

    public void setReadRule(ReadRule rule) {
        synchronized (this) {
            readRule = rule;
        }
        dispatchChanges();
    }

    /** Drops every database with its data and listeners (a fresh in-process backend, e.g. between tests). */
    public static void resetAll() {
        synchronized (instances) {
            instances.clear();
        }
    }

    static String pathString(List<String> path) {
        StringBuilder sb = new StringBuilder();
        for (String p : path) {
            sb.append('/').append(p);
        }
        return sb.length() == 0 ? "/" : sb.toString();
    }

    static List<String> asList(String... parts) {
        return Arrays.asList(parts);
    }
}
