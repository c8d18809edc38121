// Stand-in for Firebase Realtime Database (com.google.firebase.database.DataSnapshot): an immutable copy of
// the value at one location of the in-process database tree.
package com.google.firebase.database;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    /** The value as plain Java objects: HashMap, Long, Double, Boolean, String, or null when absent. */
    public Object getValue() {
        return FirebaseDatabase.deepCopy(value);
    }

    public boolean exists() {
        return value != null;
    }

    public String getKey() {
        return ref.getKey();
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + value + " }";
    }
}
