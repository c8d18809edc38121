// Stand-in for Cloud Firestore (com.google.firebase.firestore.DocumentReference): one document of the
// in-process store; writes complete at once and notify snapshot listeners on the main looper.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore store;
    private final String path;

    DocumentReference(FirebaseFirestore store, String path) {
        this.store = store;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return path;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(store, path + "/" + collectionPath);
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(store.snapshot(this));
    }

    @SuppressWarnings("unchecked")
    public Task<Void> set(Object data) {
        // Only maps are accepted here; a custom object fails this cast, where Firestore would map
        // its fields.
        store.write(path, (Map<String, Object>) data, false);
        return Tasks.forResult(null);
    }

    @SuppressWarnings("unchecked")
    public Task<Void> set(Object data, SetOptions options) {
        store.write(path, (Map<String, Object>) data, options != null && options.merge);
        return Tasks.forResult(null);
    }

    public Task<Void> update(Map<String, Object> data) {
        if (store.read(path) == null) {
            return Tasks.forException(new FirebaseFirestoreException("No document to update: " + path,
                    FirebaseFirestoreException.Code.NOT_FOUND));
        }
        // Dotted keys stay literal top-level fields here, whereas Firestore reads them as nested
        // field paths.
        store.write(path, data, true);
        return Tasks.forResult(null);
    }

    public Task<Void> delete() {
        store.write(path, null, false);
        return Tasks.forResult(null);
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return store.listen(this, listener);
    }
}
