package com.zalrarix.pokegenie.data;

/**
 * An integer rectangle: origin (x, y) at the top left, width and height in pixels.
 */
public class CGRect {
    public int x;
    public int y;
    public int width;
    public int height;

    public CGRect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return String.format("CGRect(%d, %d, %d, %d)", x, y, width, height);
    }
}
