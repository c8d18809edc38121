package com.zalrarix.pokegenie.PvPIV;

import java.util.ArrayList;

/**
 * Every candidate result of one scan, per league, best first.
 */
public class PvPCalcFullResult {
    public ArrayList<PvPCalcResult> fullResultsGreat = new ArrayList<>();
    public ArrayList<PvPCalcResult> fullResultsUltra = new ArrayList<>();
    public ArrayList<PvPCalcResult> fullResultsLittle = new ArrayList<>();

    public PvPCalcFullResult() {
    }
}
