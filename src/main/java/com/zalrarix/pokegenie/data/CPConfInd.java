package com.zalrarix.pokegenie.data;

/**
 * One character read from the CP strip and how sure the reader is of it (0-100).
 */
public class CPConfInd {
    public String character;
    public double confidence;

    public CPConfInd(String character, double confidence) {
        this.character = character;
        this.confidence = confidence;
    }
}
