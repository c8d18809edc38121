package com.zalrarix.pokegenie.pokegenie.plists;

/**
 * One entry of the stardust picker: a distinct power-up dust cost.
 */
public class Stardust {
    private int stardust;

    public Stardust(int stardust) {
        this.stardust = stardust;
    }

    public int getStardust() {
        return stardust;
    }

    @Override
    public String toString() {
        return String.valueOf(stardust);
    }
}
