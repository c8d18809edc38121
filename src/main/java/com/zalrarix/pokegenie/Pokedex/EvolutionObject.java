package com.zalrarix.pokegenie.Pokedex;

import com.zalrarix.pokegenie.pokegenie.PokemonObject;

import java.util.ArrayList;

/**
 * The evolution tree of one family: stages of the base line, and the regional line when the
 * family has one (formType 0 Alola, 1 Galar, 2 Hisui, -1 none).
 */
public class EvolutionObject {
    public ArrayList<ArrayList<PokemonObject>> evolutions = new ArrayList<>();
    public ArrayList<PokemonObject> alolanEvolutions = new ArrayList<>();
    public int formType = -1;
}
