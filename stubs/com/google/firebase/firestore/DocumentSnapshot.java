// Stand-in for Cloud Firestore (com.google.firebase.firestore.DocumentSnapshot): a copy of one document of
// the in-process store.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final DocumentReference ref;
    private final Map<String, Object> data;
    private final SnapshotMetadata metadata;

    DocumentSnapshot(DocumentReference ref, Map<String, Object> data, boolean fromCache) {
        this.ref = ref;
        this.data = data;
        this.metadata = new SnapshotMetadata(fromCache);
    }

    public boolean exists() {
        return data != null;
    }

    /** The fields as a map (lists are ArrayLists, maps HashMaps, whole numbers Longs), or null when absent. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getData() {
        return data == null ? null : (Map<String, Object>) FirebaseFirestore.copy(data);
    }

    public Object get(String field) {
        return data == null ? null : FirebaseFirestore.copy(data.get(field));
    }

    public String getId() {
        return ref.getId();
    }

    public DocumentReference getReference() {
        return ref;
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }
}
