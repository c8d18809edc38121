package com.zalrarix.pokegenie.data;

/**
 * Where the CP strip lies in the game area.
 */
public class CPCropObject {
    public CGRect cropRect;

    public CPCropObject(CGRect cropRect) {
        this.cropRect = cropRect;
    }
}
