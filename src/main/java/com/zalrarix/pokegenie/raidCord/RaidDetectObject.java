package com.zalrarix.pokegenie.raidCord;

import com.zalrarix.pokegenie.pokegenie.PokemonObject;

/**
 * A raid boss read from the game screen by the overlay, handed to the host section.
 */
public class RaidDetectObject {
    public PokemonObject scannedPokemon;
    public int cp;
    public int team;
    public String scannedName;
}
