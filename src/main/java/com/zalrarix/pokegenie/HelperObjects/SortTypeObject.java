package com.zalrarix.pokegenie.HelperObjects;

import com.zalrarix.pokegenie.pokegenie.GFun;

/**
 * A type key (English) with its localised name; sorts by the localised name.
 */
public class SortTypeObject implements Comparable<SortTypeObject> {
    public String type;
    public String localizedType;

    public SortTypeObject(String type, String localizedType) {
        this.type = type;
        this.localizedType = localizedType;
    }

    @Override
    public int compareTo(SortTypeObject other) {
        return GFun.localizedCompare(localizedType, other.localizedType);
    }
}
