package com.zalrarix.pokegenie.data;

/**
 * The region holding the HP bar, used to tell a settled stats screen, and the reference scale of
 * the game area it was made for.
 */
public class HPBarScanObject {
    public CGRect cropRect;
    /** Pixels per reference unit (the reference layout is 640 wide). */
    public double xFactor;
    /** Horizontal centring shift of the 640x1136 area inside a wider game area. */
    public double xShift;
    /** The HP bar's columns inside cropRect. */
    public int barLeft;
    public int barRight;

    public HPBarScanObject(CGRect cropRect) {
        this.cropRect = cropRect;
    }
}
