package com.zalrarix.pokegenie;

/**
 * Max CP/HP range of one member of an evolution line (or its mega form), for the max-stats list.
 */
public class MaxStatsObject {
    public String pokemonName;
    public String form;
    public boolean isMega = false;
    public int maxCPLower = 0;
    public int maxCPUpper = 0;
    public int maxHPLower = 0;
    public int maxHPUpper = 0;

    public MaxStatsObject() {
    }
}
