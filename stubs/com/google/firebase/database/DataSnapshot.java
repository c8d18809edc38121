// Stand-in for Firebase Realtime Database (com.google.firebase.database.DataSnapshot): an immutable copy of
// the value at one location of the in-process database tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Map;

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

    public DatabaseReference getRef() {
        return ref;
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public DataSnapshot child(String path) {
        DatabaseReference childRef = ref.child(path);
        Object v = value;
        for (String part : FirebaseDatabase.split(path)) {
            if (!(v instanceof Map)) {
                v = null;
                break;
            }
            v = ((Map) v).get(part);
        }
        return new DataSnapshot(childRef, v);
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map) value).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        ArrayList<DataSnapshot> list = new ArrayList<>();
        if (value instanceof Map) {
            for (Object key : ((Map) value).keySet()) {
                list.add(child(String.valueOf(key)));
            }
        }
        return list;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + value + " }";
    }
}
