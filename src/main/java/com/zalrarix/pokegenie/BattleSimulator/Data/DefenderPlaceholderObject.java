/*
 * Describes a raid boss entry by species number, form and tier. setPokeNum resolves the localized
 * species name once and caches it for sorting. The copy constructor duplicates all fields, and the
 * ServerRaid constructor fills in the name through setPokeNum. nameCompare and teirCompare serve
 * as sort orders, and raidId builds an id from the number, form and tier through GFun.
 */
package com.zalrarix.pokegenie.BattleSimulator.Data;

import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.PokemonObject;
import com.zalrarix.pokegenie.raidCord.ServerRaid;

/**
 * A raid boss entry (species, form and tier) for the boss lists and spinners.
 */
public class DefenderPlaceholderObject {
    /**
     * Changes only through setPokeNum or the copy constructor, so localizedName follows the
     * number.
     */
    private int pokemonNum = 0;
    public String form;
    public int teirLevel = 0;
    public boolean isLegacy = false;
    public boolean isUpcoming = false;
    public boolean isEvent = false;
    /**
     * Starts as "" and setPokeNum never leaves it null, so nameCompare can call a method on it.
     */
    public String localizedName = "";

    public DefenderPlaceholderObject() {
    }

    public DefenderPlaceholderObject(DefenderPlaceholderObject o) {
        this.pokemonNum = o.pokemonNum;
        this.form = o.form;
        this.teirLevel = o.teirLevel;
        this.isLegacy = o.isLegacy;
        this.isUpcoming = o.isUpcoming;
        this.isEvent = o.isEvent;
        this.localizedName = o.localizedName;
    }

    /**
     * A boss from the raid server list; status 1 means upcoming.
     */
    public DefenderPlaceholderObject(ServerRaid raid) {
        setPokeNum(raid.pokeNum, raid.form);
        this.teirLevel = raid.teir;
        // Any other status leaves isUpcoming false.
        this.isUpcoming = raid.status == 1;
    }

    public void setPokeNum(int pokemonNum, String form) {
        this.pokemonNum = pokemonNum;
        this.form = form;

        String name = null;
        // the species name; lists add the form after it
        PokemonObject pokemon = DATA_M.getM().pokemonByNumber(pokemonNum, null);
        if (pokemon != null) {
            name = pokemon.localizedName();
        }
        // The backup lookup gets the form, while the species lookup above passes null.
        if (name == null) {
            name = DATA_M.getM().getPokemonNameBackup(pokemonNum, form);
        }
        this.localizedName = name != null ? name : "";
    }

    public int getPokemonNum() {
        return pokemonNum;
    }

    public int nameCompare(DefenderPlaceholderObject o) {
        // Ascending and case-insensitive.
        return this.localizedName.compareToIgnoreCase(o.localizedName);
    }

    public int teirCompare(DefenderPlaceholderObject o) {
        // Ascending by tier.
        return Integer.compare(this.teirLevel, o.teirLevel);
    }

    public String raidId() {
        return GFun.getRaidId(pokemonNum, form, teirLevel);
    }
}
