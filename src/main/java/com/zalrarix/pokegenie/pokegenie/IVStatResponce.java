/*
 * Plain mutable holder with no methods: the lowest, highest and average value of each IV as ints,
 * a battle range, and an overall, minimum and maximum percentage, every field 0 until filled.
 */
package com.zalrarix.pokegenie.pokegenie;

/**
 * Summary of a set of IV combinations (DataManager.statsFromIvs). Percentages are fractions 0..1.
 */
public class IVStatResponce {
    public int minAttack = 0;
    public int maxAttack = 0;
    public int avgAttack = 0;
    public int minDefense = 0;
    public int maxDefense = 0;
    public int avgDefense = 0;
    public int minStamina = 0;
    public int maxStamina = 0;
    public int avgStamina = 0;
    public int minBattle = 0;
    public int maxBattle = 0;
    public float percentage = 0;
    public float minPercentage = 0;
    public float maxPercentage = 0;
}
