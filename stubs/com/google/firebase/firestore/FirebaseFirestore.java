// Stand-in for Cloud Firestore (com.google.firebase.firestore.FirebaseFirestore): an in-process document
// store ("collection/doc[/collection/doc]" paths). Snapshot listeners get the document on attach and after
// every write to it, on the main looper. The local raid server writes through serverSet/serverUpdate, and
// may register a provider that fills a document when it is first read (the raid list file).
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {
    /** Fills a document the first time it is read (server-side data source). */
    public interface DocumentProvider {
        Map<String, Object> load(String path);
    }

    private static FirebaseFirestore instance;

    private final Map<String, Map<String, Object>> docs = new HashMap<>();
    private final Map<String, List<EventListener<DocumentSnapshot>>> listeners = new HashMap<>();
    /** Server-side data sources; they outlive reset(), as the server does. */
    private static final Map<String, DocumentProvider> providers = new HashMap<>();

    private FirebaseFirestore() {
    }

    /** Drops the store with its documents and listeners (data sources stay), e.g. between tests. */
    public static synchronized void reset() {
        instance = null;
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
            // The server side (the raid list document's data source) is there from the first use.
            standin.raidserver.RaidServer.install();
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    /**
     * Neither this method nor collection() checks the path's segment count, which Firestore
     * checks, throwing IllegalArgumentException.
     */
    public DocumentReference document(String documentPath) {
        return new DocumentReference(this, documentPath);
    }

    // ---- values ----

    /** Stored form: Long, Double, Boolean, String, Date, HashMap, ArrayList. */
    static Object normalize(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        if (value instanceof Map) {
            HashMap<String, Object> map = new HashMap<>();
            for (Object e : ((Map) value).entrySet()) {
                Map.Entry entry = (Map.Entry) e;
                map.put(String.valueOf(entry.getKey()), normalize(entry.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object o : (List) value) {
                list.add(normalize(o));
            }
            return list;
        }
        return value;
    }

    static Object copy(Object value) {
        if (value instanceof Map) {
            HashMap<String, Object> map = new HashMap<>();
            for (Object e : ((Map) value).entrySet()) {
                Map.Entry entry = (Map.Entry) e;
                map.put(String.valueOf(entry.getKey()), copy(entry.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object o : (List) value) {
                list.add(copy(o));
            }
            return list;
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

    synchronized Map<String, Object> read(String path) {
        if (!docs.containsKey(path)) {
            DocumentProvider provider;
            synchronized (providers) {
                provider = providers.get(path);
            }
            if (provider != null) {
                Map<String, Object> loaded = provider.load(path);
                if (loaded != null) {
                    docs.put(path, asDoc(normalize(loaded)));
                }
            }
        }
        return docs.get(path);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asDoc(Object o) {
        return (Map<String, Object>) o;
    }

    DocumentSnapshot snapshot(DocumentReference ref) {
        Map<String, Object> data;
        synchronized (this) {
            data = read(ref.getPath());
            data = data == null ? null : asDoc(copy(data));
        }
        // Snapshots are never marked as from cache and never carry a pending-write flag, unlike
        // Firestore's local events.
        return new DocumentSnapshot(ref, data, false);
    }

    void write(String path, Map<String, Object> data, boolean merge) {
        synchronized (this) {
            if (data == null) {
                docs.remove(path);
            } else if (merge) {
                Map<String, Object> cur = read(path);
                HashMap<String, Object> next = cur == null ? new HashMap<String, Object>() : new HashMap<>(cur);
                for (Map.Entry<String, Object> e : data.entrySet()) {
                    // The merge is shallow here: a nested map replaces the stored one whole, while
                    // Firestore merges nested maps field by field.
                    next.put(e.getKey(), normalize(e.getValue()));
                }
                docs.put(path, next);
            } else {
                docs.put(path, asDoc(normalize(data)));
            }
        }
        // Listeners hear every write here, even one that leaves the document unchanged, where
        // Firestore raises no new snapshot event.
        notifyListeners(path);
    }

    ListenerRegistration listen(final DocumentReference ref, final EventListener<DocumentSnapshot> listener) {
        final String path = ref.getPath();
        synchronized (this) {
            List<EventListener<DocumentSnapshot>> list = listeners.get(path);
            if (list == null) {
                list = new ArrayList<>();
                listeners.put(path, list);
            }
            list.add(listener);
        }
        deliver(ref, listener);
        return new ListenerRegistration() {
            @Override
            public void remove() {
                synchronized (FirebaseFirestore.this) {
                    List<EventListener<DocumentSnapshot>> list = listeners.get(path);
                    if (list != null) {
                        list.remove(listener);
                    }
                }
            }
        };
    }

    private void deliver(final DocumentReference ref, final EventListener<DocumentSnapshot> listener) {
        final DocumentSnapshot snap = snapshot(ref);
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (FirebaseFirestore.this) {
                    List<EventListener<DocumentSnapshot>> list = listeners.get(ref.getPath());
                    if (list == null || !list.contains(listener)) {
                        return;
                    }
                }
                listener.onEvent(snap, null);
            }
        });
    }

    private void notifyListeners(String path) {
        ArrayList<EventListener<DocumentSnapshot>> list;
        synchronized (this) {
            List<EventListener<DocumentSnapshot>> l = listeners.get(path);
            list = l == null ? new ArrayList<EventListener<DocumentSnapshot>>() : new ArrayList<>(l);
        }
        DocumentReference ref = new DocumentReference(this, path);
        for (EventListener<DocumentSnapshot> listener : list) {
            deliver(ref, listener);
        }
    }

    private static void post(Runnable r) {
        Looper main = Looper.getMainLooper();
        if (main == null) {
            // With no main looper, the listener runs at once on the writing thread, unlike the
            // SDK, which always hands events to its executor.
            r.run();
        } else {
            new Handler(main).post(r);
        }
    }

    // ---- server side ----

    /** The stored document as plain objects, or null. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> serverGet(String path) {
        synchronized (this) {
            Map<String, Object> data = read(path);
            return data == null ? null : (Map<String, Object>) copy(data);
        }
    }

    /** Replaces (merge=false) or merges fields into a document, or deletes it with null. */
    public void serverSet(String path, Map<String, Object> data, boolean merge) {
        write(path, data, merge);
    }

    public void setDocumentProvider(String path, DocumentProvider provider) {
        synchronized (providers) {
            providers.put(path, provider);
        }
    }
}
