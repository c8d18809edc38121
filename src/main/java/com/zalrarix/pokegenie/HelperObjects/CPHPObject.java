package com.zalrarix.pokegenie.HelperObjects;

/**
 * Average CP and HP over a set of IV combinations (PowerupManager.calculateAvgCPHP).
 */
public class CPHPObject {
    public double cp = 0;
    public double hp = 0;
}
