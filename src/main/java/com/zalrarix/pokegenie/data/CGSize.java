package com.zalrarix.pokegenie.data;

/**
 * An integer size in pixels.
 */
public class CGSize {
    public int width;
    public int height;

    public CGSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
