package com.zalrarix.pokegenie.BattleSimulator.Data;

/**
 * A species number with its form (null or "" for the base form).
 */
public class PokemonID {
    public int num;
    public String form;

    public PokemonID(int num, String form) {
        this.num = num;
        this.form = form;
    }
}
