// Part of the local raid-server stand-in: whether a lobby's weather boosts its raid boss (the game's
// weather boosts by type), for trainers' weather boost preference.
package standin.raidserver;

import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.PokemonObject;
import com.zalrarix.pokegenie.raidCord.ServerRaid;

final class WeatherBoost {
    /** Boosted types per weather index of the host page (0 extreme/unknown, 1 sunny, ... 7 fog). */
    private static final String[][] BOOSTED = {
            {},
            {"Grass", "Ground", "Fire"},
            {"Water", "Electric", "Bug"},
            {"Normal", "Rock"},
            {"Fairy", "Fighting", "Poison"},
            {"Dragon", "Flying", "Psychic"},
            {"Ice", "Steel"},
            {"Dark", "Ghost"},
    };

    private WeatherBoost() {
    }

    static boolean isBoosted(ServerRaid raid, int weatherIndex) {
        if (weatherIndex <= 0 || weatherIndex >= BOOSTED.length) {
            return false;
        }
        PokemonObject poke = DATA_M.getM().pokemonByNumber(raid.pokeNum, raid.form);
        if (poke == null) {
            return false;
        }
        for (String type : BOOSTED[weatherIndex]) {
            if (type.equalsIgnoreCase(poke.type1()) || type.equalsIgnoreCase(poke.type2())) {
                return true;
            }
        }
        return false;
    }
}
