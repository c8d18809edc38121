package com.zalrarix.pokegenie.BattleSimulator.Data;

import com.zalrarix.pokegenie.pokegenie.BaseMoveObject;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.PokemonObject;
import com.zalrarix.pokegenie.pokegenie.ScanResultObject;

/**
 * One battler of the simulator: an attacker, a raid boss or a gym defender, with its battle stats
 * and its running state in a simulated battle. Persisted with Gson inside SimulationSaveData; the
 * linked scan is not persisted (the image id and mega-image flag are copied from it instead).
 */
public class BattlePokemonObject implements Comparable<BattlePokemonObject> {
    public int pokemonNum = 0;
    public String form;
    public String quickMove;
    public String chargeMove;
    public String chargeMove2;
    public String hiddenPowerType;

    // 1 = shadow
    public int shadow = 0;
    public transient ScanResultObject linkedScan;
    public boolean buddyBoost = false;

    public int raidLevel = 0;
    public boolean isRaid = false;
    // raid boss: the raid HP; otherwise the max HP
    public int hp = 0;
    // max HP of an attacker
    public int baseHp = 0;

    public double attackStat = 0;
    public double defenseStat = 0;

    public int curHp = 0;
    public int curEng = 0;
    public int eventCount = 0;

    public int pokeLevelIndex = 0;
    public int atkIV = 0;
    public int defIV = 0;
    public int staIV = 0;

    public double score = 0;
    public String effectiveImageId;
    public boolean doesNotHaveMegaImage = false;

    public BattlePokemonObject() {
    }

    /**
     * An attacker or gym defender at the given level ("20.5") with the given IVs.
     */
    public void initWithPokemon(int pokemonNum, String form, String levelStr, int atk, int def, int sta) {
        this.pokemonNum = pokemonNum;
        this.form = form;
        this.pokeLevelIndex = GFun.levelToIndex(levelStr);
        this.atkIV = atk;
        this.defIV = def;
        this.staIV = sta;
        this.isRaid = false;
        this.raidLevel = 0;
        calcBaseStats();
    }

    /**
     * Species and form only (no stats), used for the moveset list of a species.
     */
    public void initWithPokemon(int pokemonNum, String form) {
        this.pokemonNum = pokemonNum;
        this.form = form;
    }

    /**
     * A raid boss of the given tier: raid HP, and attack/defense from base stats + 15 times the
     * boss CP multiplier of the tier.
     */
    public void initWithRaidBossNum(int pokemonNum, String form, int tier) {
        this.pokemonNum = pokemonNum;
        this.form = form;
        this.isRaid = true;
        this.raidLevel = tier;
        this.atkIV = 15;
        this.defIV = 15;
        this.staIV = 15;

        this.hp = DATA_M.getM().battleM.hpForRaidBossLevel(tier, pokemonNum, form);
        this.baseHp = this.hp;

        PokemonObject pokemon = DATA_M.getM().pokemonByNumber(pokemonNum, form);
        if (pokemon != null) {
            double cpm = DATA_M.getM().battleM.cpmForRaidBossLevel(tier, isMegaPokemon(), GFun.uniquePokeIdNorm(pokemonNum, form));
            this.attackStat = (pokemon.baseAttack() + 15) * cpm;
            this.defenseStat = (pokemon.baseDefense() + 15) * cpm;
        }
        this.curHp = this.hp;
    }

    public void setQuickMoveChargeMove(String quickMove, String chargeMove, String hiddenPowerType) {
        this.quickMove = quickMove;
        this.chargeMove = chargeMove;
        this.hiddenPowerType = hiddenPowerType;
    }

    public void copyFromObject(BattlePokemonObject o) {
        this.pokemonNum = o.pokemonNum;
        this.form = o.form;
        this.quickMove = o.quickMove;
        this.chargeMove = o.chargeMove;
        this.chargeMove2 = o.chargeMove2;
        this.hiddenPowerType = o.hiddenPowerType;
        this.shadow = o.shadow;
        this.linkedScan = o.linkedScan;
        this.buddyBoost = o.buddyBoost;
        this.raidLevel = o.raidLevel;
        this.isRaid = o.isRaid;
        this.hp = o.hp;
        this.baseHp = o.baseHp;
        this.attackStat = o.attackStat;
        this.defenseStat = o.defenseStat;
        this.curHp = o.curHp;
        this.curEng = o.curEng;
        this.eventCount = o.eventCount;
        this.pokeLevelIndex = o.pokeLevelIndex;
        this.atkIV = o.atkIV;
        this.defIV = o.defIV;
        this.staIV = o.staIV;
        this.score = o.score;
        this.effectiveImageId = o.effectiveImageId;
        this.doesNotHaveMegaImage = o.doesNotHaveMegaImage;
    }

    /**
     * Attack, defense and max HP from the level index and IVs. Raid bosses keep their tier stats.
     */
    public void calcBaseStats() {
        PokemonObject pokemon = DATA_M.getM().pokemonByNumber(pokemonNum, form);
        if (pokemon == null) {
            return;
        }
        double cpm = DATA_M.getM().cpmForInd(pokeLevelIndex);
        this.attackStat = (pokemon.baseAttack() + atkIV) * cpm;
        this.defenseStat = (pokemon.baseDefense() + defIV) * cpm;
        if (!isRaid) {
            this.baseHp = DATA_M.getM().hpFromStaminaIV(staIV, cpm, pokemon, null);
            this.hp = this.baseHp;
        }
    }

    /**
     * Resets the battle state: full HP, no energy, no events. gymDefender marks a gym defender,
     * which starts from its own max HP like an attacker.
     */
    public void prepareBattle(boolean gymDefender) {
        if (isRaid) {
            this.curHp = this.hp;
        }
        else {
            if (this.baseHp <= 0) {
                this.baseHp = this.hp;
            }
            this.curHp = this.baseHp;
        }
        this.curEng = 0;
        this.eventCount = 0;
    }

    public boolean isMegaPokemon() {
        return DATA_M.getM().isMegaPokemon(pokemonNum, form);
    }

    boolean moveTypeHasStab(String moveType) {
        if (moveType == null) {
            return false;
        }
        PokemonObject pokemon = DATA_M.getM().pokemonByNumber(pokemonNum, form);
        if (pokemon == null) {
            return false;
        }
        if (moveType.equals(pokemon.type1())) {
            return true;
        }
        String type2 = pokemon.type2();
        return type2 != null && moveType.equals(type2);
    }

    public boolean fastHasStab() {
        if (quickMove == null) {
            return false;
        }
        String moveType = null;
        if (quickMove.equals("Hidden Power") && GFun.isValidString(hiddenPowerType)) {
            moveType = hiddenPowerType;
        }
        else {
            BaseMoveObject move = DATA_M.getM().quickMoveObjectDict.get(quickMove);
            if (move != null) {
                moveType = move.type;
            }
        }
        return moveTypeHasStab(moveType);
    }

    public boolean chargeHasStab() {
        if (chargeMove == null) {
            return false;
        }
        BaseMoveObject move = DATA_M.getM().chargedMoveObjectDict.get(chargeMove);
        if (move == null) {
            return false;
        }
        return moveTypeHasStab(move.type);
    }

    /**
     * Descending by score: the better one sorts first.
     */
    @Override
    public int compareTo(BattlePokemonObject o) {
        return Double.compare(o.score, this.score);
    }

    public int cp() {
        PokemonObject pokemon = DATA_M.getM().pokemonByNumber(pokemonNum, form);
        if (pokemon == null) {
            return 0;
        }
        if (isRaid) {
            return DATA_M.getM().battleM.cpForRaidBoss(pokemonNum, form, raidLevel);
        }
        return DATA_M.getM().cpFromAttackIV(atkIV, defIV, staIV, DATA_M.getM().cpmForInd(pokeLevelIndex), pokemon, null);
    }

    /**
     * Localized species name, without the form.
     */
    public String pokemonName() {
        PokemonObject pokemon = DATA_M.getM().pokemonByNumber(pokemonNum, null);
        if (pokemon != null) {
            return pokemon.localizedName();
        }
        return DATA_M.getM().getPokemonNameBackup(pokemonNum, null);
    }

    public String raidId() {
        return GFun.getRaidId(pokemonNum, form, raidLevel);
    }
}
