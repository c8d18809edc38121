package com.zalrarix.pokegenie.BattleSimulator.MathModel;

import com.zalrarix.pokegenie.BattleSimulator.Data.BattlePokemonObject;
import com.zalrarix.pokegenie.BattleSimulator.Data.SimDamageInfo;

/**
 * Input of the closed-form DPS model: one attacker with its moves, HP and defense, the boss's
 * moves and the damage between the two.
 */
public class CDPSInput {
    public int pokeNum = 0;
    public String form;
    public String quickMove;
    public String chargeMove;
    public int hp = 0;
    public double defense = 0;
    public String oppQuick;
    public String oppCharge;
    public SimDamageInfo damageInfo;
    public boolean quickMethod = false;

    public CDPSInput() {
    }

    public void initWithBattlePokemon(BattlePokemonObject pokemon) {
        this.pokeNum = pokemon.pokemonNum;
        this.form = pokemon.form;
        this.quickMove = pokemon.quickMove;
        this.chargeMove = pokemon.chargeMove;
        this.hp = pokemon.baseHp > 0 ? pokemon.baseHp : pokemon.hp;
        this.defense = pokemon.defenseStat;
    }
}
