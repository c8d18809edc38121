package com.zalrarix.pokegenie;

/**
 * Where the game area lies in the captured frame. Pokefly.detectEdges fills it; IVisionHelper and
 * the crop rects read it.
 */
public class ScanConfig {
    /** [0] left, [1] right, [2] bottom, [3] top: width of the dark border on each side, in capture pixels. Null until detected. */
    public int[] edges = null;
    /** Height of the captured frame the edges were detected on. */
    public int screenHeight = 0;
    /** Set when screenHeight changes, so cached rects are rebuilt. */
    public boolean heightChanged = false;

    /** Top of the game area in capture pixels. */
    public int cropTop() {
        if (edges == null) {
            return 0;
        }
        return edges[3];
    }
}
