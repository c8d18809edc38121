package com.zalrarix.pokegenie.pokegenie;

import java.util.ArrayList;
import java.util.Date;

/**
 * One species in one form, as loaded from the game data file. The base object of a species (form
 * "" for a species whose base has no form name) holds the other forms, megas included, in
 * otherForms. Base stats are the current ones; legacyAtk/Def/Sta are the ones in force before
 * legacyDate, up to and including it (null when the stats never changed).
 */
public class PokemonObject {
    public int pokeNum;
    public String form = "";
    public String name;

    public ArrayList<String> typeArray = new ArrayList<>();

    public int attack;
    public int defense;
    public int stamina;

    public int legacyAtk;
    public int legacyDef;
    public int legacySta;
    public Date legacyDate;

    public ArrayList<PokemonMoveObject> quickMoveArray = new ArrayList<>();
    public ArrayList<PokemonMoveObject> chargeMoveArray = new ArrayList<>();

    public ArrayList<PokemonObject> otherForms = new ArrayList<>();
    /** the base object of the species (this for a base object) */
    public PokemonObject basePokemon;

    public int family;
    /** the species this one evolves from, 0 for none */
    public int parentNum;
    public String parentForm;
    /** evolution targets as "num" or "num_form" unique ids, with their candy cost */
    public ArrayList<String> evolveTo = new ArrayList<>();
    public ArrayList<Integer> evolveCandy = new ArrayList<>();
    /** candy cost to evolve into the next stage, 0 for a final stage */
    public int costToEvolve;
    /** 1 baby, 2 base, 3 first evolution, 4 second evolution */
    public int evolutionStage = 2;

    public int buddyDistance;
    /** percent; both 0 for a genderless species */
    public int maleRatio;
    public int femaleRatio;
    public boolean genderless = false;

    public int purifyDustCost;
    public int purifyCandyCost;

    public boolean isMega = false;
    public boolean released = true;
    public boolean cannotDefendGym = false;

    /** max CP and HP at the power-up cap (level 50) with 15/15/15 */
    public int maxCP;
    public int maxHP;

    public String type1() {
        return typeArray.size() > 0 ? typeArray.get(0) : null;
    }

    public String type2() {
        return typeArray.size() > 1 ? typeArray.get(1) : null;
    }

    public int baseAttack() {
        return attack;
    }

    public int baseDefense() {
        return defense;
    }

    public int baseStamina() {
        return stamina;
    }

    /**
     * The legacy stats apply up to and including legacyDate (dateForLegacyStats hands out that
     * date as the scan date of a legacy scan).
     */
    private boolean useLegacy(Date date) {
        return date != null && legacyDate != null && !date.after(legacyDate);
    }

    public int baseAtk(Date date) {
        return useLegacy(date) ? legacyAtk : attack;
    }

    public int baseDef(Date date) {
        return useLegacy(date) ? legacyDef : defense;
    }

    public int baseSta(Date date) {
        return useLegacy(date) ? legacySta : stamina;
    }

    public int baseAttackCompare(PokemonObject other) {
        return Integer.compare(baseAttack(), other.baseAttack());
    }

    public String englishName() {
        return name;
    }

    public String localizedName() {
        return DATA_M.getM().localizedPokemonName(pokeNum);
    }

    public boolean isGenderless() {
        return genderless;
    }

    public boolean isMaleOnly() {
        return !genderless && femaleRatio == 0 && maleRatio > 0;
    }

    public boolean isFemaleOnly() {
        return !genderless && maleRatio == 0 && femaleRatio > 0;
    }

    public boolean isMegaPokemon() {
        return isMega;
    }

    private PokemonObject base() {
        return basePokemon != null ? basePokemon : this;
    }

    /**
     * Form names of the species: the base first ("Normal" when it has no form name), then the
     * other forms in data order.
     */
    public ArrayList<String> allForms() {
        PokemonObject b = base();
        ArrayList<String> forms = new ArrayList<>();
        forms.add(GFun.isEmptyString(b.form) ? "Normal" : b.form);
        for (PokemonObject p : b.otherForms) {
            forms.add(p.form);
        }
        return forms;
    }

    /**
     * The object of the given form among the base and its other forms; null, "" and "Normal" give
     * the base. An unknown form gives the base too.
     */
    public PokemonObject findPokemonWithForm(String aForm) {
        PokemonObject b = base();
        if (GFun.isNormalForm(aForm) || aForm.equals(b.form)) {
            return b;
        }
        for (PokemonObject p : b.otherForms) {
            if (aForm.equals(p.form)) {
                return p;
            }
        }
        for (PokemonObject p : b.otherForms) {
            if (aForm.equalsIgnoreCase(p.form)) {
                return p;
            }
        }
        return b;
    }

    public PokemonMoveObject getQuickMove(String moveName) {
        if (moveName == null) {
            return null;
        }
        for (PokemonMoveObject m : quickMoveArray) {
            if (moveName.equals(m.name)) {
                return m;
            }
        }
        return null;
    }

    public PokemonMoveObject getChargeMove(String moveName) {
        if (moveName == null) {
            return null;
        }
        for (PokemonMoveObject m : chargeMoveArray) {
            if (moveName.equals(m.name)) {
                return m;
            }
        }
        return null;
    }

    /**
     * Whether the quick move and the charged move(s) all belong to this form's move lists. An
     * empty or null move is not checked.
     */
    public boolean movesetPossible(String quick, String charge, String charge2) {
        if (!GFun.isEmptyString(quick) && getQuickMove(quick) == null) {
            return false;
        }
        if (!GFun.isEmptyString(charge) && getChargeMove(charge) == null) {
            return false;
        }
        if (!GFun.isEmptyString(charge2) && getChargeMove(charge2) == null) {
            return false;
        }
        return true;
    }

    public boolean movesetPossibleQ(String quick, String charge) {
        return movesetPossible(quick, charge, null);
    }

    /**
     * A rating exists when both moves are set, are in this form's lists and are known moves.
     */
    public boolean movesetRatingExists(String quick, String charge, boolean hpStab) {
        if (GFun.isEmptyString(quick) || GFun.isEmptyString(charge)) {
            return false;
        }
        PokemonMoveObject q = getQuickMove(quick);
        PokemonMoveObject c = getChargeMove(charge);
        if (q == null || c == null) {
            return false;
        }
        return q.getBaseMove() != null && c.getBaseMove() != null;
    }
}
