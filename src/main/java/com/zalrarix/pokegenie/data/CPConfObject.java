package com.zalrarix.pokegenie.data;

import java.util.ArrayList;

/**
 * A CP reading: the value and its characters with their confidences, left to right.
 */
public class CPConfObject {
    public int cp = 0;
    public ArrayList<CPConfInd> CPArray = new ArrayList<>();

    public CPConfObject() {
    }
}
