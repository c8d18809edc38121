// Stand-in for Cloud Firestore (com.google.firebase.firestore.SnapshotMetadata): the in-process store is the
// server, so snapshots never come from a cache.
package com.google.firebase.firestore;

public class SnapshotMetadata {
    private final boolean fromCache;

    SnapshotMetadata(boolean fromCache) {
        this.fromCache = fromCache;
    }

    public boolean isFromCache() {
        return fromCache;
    }
}
