package com.zalrarix.pokegenie;

/**
 * What OcrHelper.findHPBarMatchDirect reads from the HP-bar region of one frame.
 */
public class ArcShiftRetObject {
    /** The frame shows a Pokémon stats screen (the HP bar is where it belongs). */
    public boolean arcFound = false;
    /** The screen behind the stats is the appraisal screen. */
    public boolean isAppraisalBackground = false;
    /** The moves panel (white background below the stats) is in view. */
    public boolean isWhiteBackground = false;
    /** The background has the lucky Pokémon's colour. */
    public boolean luckyPokemon = false;
    /** Fraction of the region the content is still sliding sideways, compared with the last frame. */
    public double horzShiftPercentage = 1;
    /** Colour signature of the background, used to tell one screen from the next. */
    public int colorShift = 0;
    public double arcShift = 0;
}
