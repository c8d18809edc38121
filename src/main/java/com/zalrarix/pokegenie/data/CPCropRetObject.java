package com.zalrarix.pokegenie.data;

import android.graphics.Bitmap;

/**
 * The tight crop of the CP digits. status 0 = ok; 1-6 = unusable (retry); 7 and up = usable with
 * the alternate reading. cpImage null means the whole strip is to be read.
 */
public class CPCropRetObject {
    public int status;
    public Bitmap cpImage;

    public CPCropRetObject(int status, Bitmap cpImage) {
        this.status = status;
        this.cpImage = cpImage;
    }
}
