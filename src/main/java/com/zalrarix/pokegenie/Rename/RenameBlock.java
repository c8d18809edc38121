/*
 * Turns one configured block of a rename template into text for a scanned entry. Each RenameBlock
 * holds a RenameBlockType, plus literal text and a fill length for the types that use them, and
 * blockString renders a ScanResultObject by dispatching on that type. Most values go through
 * shared formatters: processIVString for totals, ivDisplayString for single stats, typeSymbol for
 * types, the move abbreviators and formatNumberT. Nearly every formatting choice is read from
 * DATA_M.getM().renamePreferences on each call, so output follows the current preferences, and
 * species, move and rating data come from the same DATA_M singleton. The static list methods group
 * the types, name and nameAnalytics map a type to a label or a fixed code, and the nested enum
 * gives each type a numeric serialized name.
 */
package com.zalrarix.pokegenie.Rename;

import android.content.Context;

import com.zalrarix.pokegenie.PvPIV.PvPCalcResult;
import com.zalrarix.pokegenie.PvPIV.PvPIvCalculator;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.pokegenie.BaseMoveObject;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.PokemonObject;
import com.zalrarix.pokegenie.pokegenie.ScanResultObject;
import com.google.gson.annotations.SerializedName;

/**
 * A mutable holder whose methods all test type in if-else chains. A new RenameBlockType needs a
 * branch in each method that should handle it; otherwise blockString and name fall through to an
 * empty string and maxChar to 0.
 */
public class RenameBlock {
    /**
     * Chooses the branch in every dispatch method. Left null by the no-argument constructor, it
     * matches no branch, so blockString and name return an empty string and maxChar returns 0.
     */
    public RenameBlockType type;
    /**
     * Literal text returned for PLAIN_TEXT and CUSTOM_PLAIN_TEXT blocks. Its length is also their
     * maxChar, and name shows it in quotes for PLAIN_TEXT. It starts empty, so those paths work
     * before any text is set.
     */
    public String plainText = "";
    /**
     * Count of leading characters generateNameFillString keeps, used by NAME_FILL and PIV_NAME_F.
     * At the default 0, any non-empty name is cut to an empty string, so it must be set before
     * those blocks render anything.
     */
    public int nameFillLength = 0;

    /**
     * Leaves type null and the other fields at their defaults. This suits serializers such as
     * Gson, which fill fields after construction.
     */
    public RenameBlock() { }

    public RenameBlock(RenameBlockType newType) {
        type = newType;
    }

    /**
     * Reports the character width of a block: a fixed count for the types listed, the current
     * literal length for the two text types, and 0 for NAME_FILL and for any type without a
     * branch, such as POKE_NUM_3_DIGIT or the PIV types. blockString does not enforce these
     * figures; NAME reports 8 while blockString returns the whole localized name.
     */
    int maxChar() {
        if (type == RenameBlockType.NAME) {
            return 8;
        } else if (type == RenameBlockType.NAME_2) {
            return 2;
        } else if (type == RenameBlockType.NAME_3) {
            return 3;
        } else if (type == RenameBlockType.NAME_5) {
            return 5;
        } else if (type == RenameBlockType.NAME_FILL) {
            return 0;
        } else if (type == RenameBlockType.POKE_NUM) {
            return 3;
        } else if (type == RenameBlockType.IV_AVG) {
            return 3;
        } else if (type == RenameBlockType.IV_RANGE) {
            return 6;
        } else if (type == RenameBlockType.IV_MIN) {
            return 3;
        } else if (type == RenameBlockType.IV_MAX) {
            return 3;
        } else if (type == RenameBlockType.IV_COMB) {
            return 3;
        } else if (type == RenameBlockType.GENDER) {
            return 1;
        } else if (type == RenameBlockType.PLAIN_TEXT || type == RenameBlockType.CUSTOM_PLAIN_TEXT) {
            // Text blocks measure their literal on each call, so editing plainText changes the
            // width at once.
            return plainText.length();
        } else if (type == RenameBlockType.QUICK_MOVE) {
            return 2;
        } else if (type == RenameBlockType.CHARGE_MOVE) {
            return  2;
        }
        return  0;
    }

    /**
     * Renders this block for one scan result. Most branches return an empty string when the data
     * is missing or the case does not apply, so a template can concatenate blocks without special
     * cases. Many branches read rename preferences or DATA_M tables on each call, and the MAX_CP,
     * EVO_CP, MAX_HP and EVO_HP branches may call calculateEvoCP on d before reading its averages.
     */
    String blockString(ScanResultObject d) {
        if (type == RenameBlockType.NAME) {
            return d.localizedName();
        } else if (type == RenameBlockType.NAME_2) {
            // Cut only when longer than the limit, so substring never gets an end past the string;
            // a 1-letter name under NAME_2 stays 1 letter.
            String s = d.localizedName();
            if (s.length() > 2) {
                s = s.substring(0, 2);
            }
            return s;
        } else if (type == RenameBlockType.NAME_3) {
            String s = d.localizedName();
            if (s.length() > 3) {
                s = s.substring(0, 3);
            }
            return s;
        } else if (type == RenameBlockType.NAME_5) {
            String s = d.localizedName();
            if (s.length() > 5) {
                s = s.substring(0, 5);
            }
            return s;
        } else if (type == RenameBlockType.NAME_FILL) {
            // The cut length comes from this block's nameFillLength, not from a fixed limit, and a
            // few names get alternate spellings first.
            return generateNameFillString(d.localizedName());
        } else if (type == RenameBlockType.POKE_NUM) {
            // effectivePokemonNum maps the raw number before printing. Plain %d gives no padding;
            // the next branch pads to three digits, so 7 becomes 007 while 151 and 1000 print
            // unchanged.
            return String.format("%d", GFun.effectivePokemonNum(d.getPokemonNumber()));
        } else if (type == RenameBlockType.POKE_NUM_3_DIGIT) {
            return String.format("%03d", GFun.effectivePokemonNum(d.getPokemonNumber()));
        } else if (type == RenameBlockType.IV_AVG) {
            return ivAverageDisplayString(d);
        } else if (type == RenameBlockType.IV_RANGE) {
            return ivRangeString(d);
        } else if (type == RenameBlockType.IV_MIN) {
            // The lower bound is treated as a 0-1 fraction and rounded half-up two ways: to a
            // percent and to a total out of 45. For example, 0.8 gives 80 and 36.5, truncated to
            // 36. processIVString then picks which form to show.
            int ivI = (int) (d.ivLower * 100 + 0.5);
            int ivSI = (int) (d.ivLower * 45 + 0.5);
            return processIVString(String.format("%d", ivI), ivSI);
        } else if (type == RenameBlockType.IV_MAX) {
            // Same conversion for the upper bound: 0.9 gives 90 and 40.5 + 0.5 = 41.
            int ivI = (int) (d.ivUpper * 100  + 0.5);
            int ivSI = (int) (d.ivUpper * 45  + 0.5);
            return processIVString(String.format("%d", ivI), ivSI);
        } else if (type == RenameBlockType.IV_COMB) {
            return ivCombDisplayString(d);
        } else if (type == RenameBlockType.IV_ATK) {
            // A single stat is printed only when min and max agree, meaning the scan pins it to
            // one value. A range shows the unknown symbol instead, and so does an empty rendering,
            // such as a style whose table has no entry for the value.
            if (d.maxAttackIV == d.minAttackIV) {
                String s = ivDisplayString(d.maxAttackIV);
                if (GFun.isEmptyString(s)) {
                    s = ivCombUnknownSymbol();
                }
                return s;
            } else {
                return ivCombUnknownSymbol();
            }
        } else if (type == RenameBlockType.IV_DEF) {
            // Same rule as attack, applied to defense.
            if (d.maxDefenseIV == d.minDefenseIV) {
                String s = ivDisplayString(d.maxDefenseIV);
                if (GFun.isEmptyString(s)) {
                    s = ivCombUnknownSymbol();
                }
                return s;
            } else {
                return ivCombUnknownSymbol();
            }
        } else if (type == RenameBlockType.IV_STA) {
            // Same rule as attack, applied to stamina.
            if (d.maxStaminaIV == d.minStaminaIV) {
                String s = ivDisplayString(d.maxStaminaIV);
                if (GFun.isEmptyString(s)) {
                    s = ivCombUnknownSymbol();
                }
                return s;
            } else {
                return ivCombUnknownSymbol();
            }
        }  else if (type == RenameBlockType.TYPE) {
            String outstring = "";
            // The species record is looked up by number and form. Each non-null type adds one
            // symbol, so a single-typed species gives one symbol, and an unknown species gives an
            // empty string rather than an error.
            PokemonObject pd = DATA_M.getM().pokemonByNumber(d.getPokemonNumber(), d.form);
            if (pd != null) {
                String type1 = pd.type1();
                if (type1 != null) {
                    outstring += typeSymbol(type1);
                }
                String type2 = pd.type2();
                if (type2 != null) {
                    outstring += typeSymbol(type2);
                }
            }
            return outstring;
        } else if (type == RenameBlockType.QUICK_TYPE) {
            return quickMoveTypeDisplayString(d);
        } else if (type == RenameBlockType.CHARGE_TYPE) {
            return chargeMoveTypeDisplayString(d);
        } else if (type == RenameBlockType.CHARGE_TYPE2) {
            return chargeMoveTypeDisplayString2(d);
        }  else if (type == RenameBlockType.GENDER) {
            // When the scan marks neither male nor female, the block adds nothing.
            if (d.isMale()) {
                return "♂";
            } else if (d.isFemale()) {
                return "♀";
            } else {
                return "";
            }
        } else if (type == RenameBlockType.SHADOW) {
            // shadowPokemon is an int state: 1 selects the shadow marker here and 2 the purified
            // marker in the next branch, while any other value shows neither. Marker texts are
            // user preferences, and null falls back to an empty string.
            if (d.shadowPokemon == 1) {
                String s = DATA_M.getM().renamePreferences.customShadow;
                return s != null ? s : "";
            }
            return "";
        } else if (type == RenameBlockType.PURIFIED) {
            if (d.shadowPokemon == 2) {
                String s = DATA_M.getM().renamePreferences.customPurified;
                return s != null ? s : "";
            }
            return "";
        } else if (type == RenameBlockType.LEGACY) {
            // The legacy marker appears only when hasLegacyMove reports a legacy move in the
            // current moveset.
            if (d.hasLegacyMove()) {
                String s = DATA_M.getM().renamePreferences.customLegacy;
                return s != null ? s : "";
            }
            return "";
        } else if (type == RenameBlockType.LUCKY) {
            if (d.isLuckyPokemon) {
                String s = DATA_M.getM().renamePreferences.customLucky;
                return s != null ? s : "";
            }
            return "";
        } else if (type == RenameBlockType.MULTI_COMB) {
            // The marker appears only while more than one IV combination remains possible; a scan
            // narrowed to a single combination shows nothing.
            if (!d.singleIVComb) {
                String s = DATA_M.getM().renamePreferences.customMultiIV;
                return s != null ? s : "";
            }
            return "";
        } else if (type == RenameBlockType.SUB_MOVE) {
            // The sub-move marker depends on hasSuboptimalMove, which checks the quick move and
            // the first charged move only.
            if (hasSuboptimalMove(d)) {
                String s = DATA_M.getM().renamePreferences.customSubmove;
                return s != null ? s : "";
            }
            return "";
        } else if (type == RenameBlockType.PLAIN_TEXT || type == RenameBlockType.CUSTOM_PLAIN_TEXT) {
            return plainText;
        } else if (type == RenameBlockType.FAVORITE) {
            // favSelection is passed to the preferences, which map it to the configured favourite
            // text; null becomes an empty string.
            int fav = d.favSelection;
            String  s = DATA_M.getM().renamePreferences.getFavString(fav);
            return s != null ? s : "";
        } else if (type == RenameBlockType.QUICK_MOVE) {
            return quickMoveDisplayString(d);
        } else if (type == RenameBlockType.CHARGE_MOVE) {
            return chargeMoveDisplayString(d, false);
        } else if (type == RenameBlockType.CHARGE_MOVE2) {
            return chargeMoveDisplayString(d, true);
        } else if (type == RenameBlockType.QUICK_CHARGE_TYPE) {
            // Each piece is one type symbol or empty. Quick and first charged moves of the same
            // type, with no second charged move, collapse to that one symbol. Three moves of two
            // different types print all three symbols in quick, charge, charge order.
            String quickType = quickMoveTypeDisplayString(d);
            String chargeType1 = chargeMoveTypeDisplayString(d);
            String chargeType2 = chargeMoveTypeDisplayString2(d);
            // a single symbol is enough when all moves share one type
            if (quickType.equals(chargeType1) && (chargeType2.length() == 0 || quickType.equals(chargeType2))) {
                return quickType;
            }
            return quickType + chargeType1 + chargeType2;
        } else if (type == RenameBlockType.POKE_LEVEL) {
            // A level is printed only when pokemonLevelsStringFast returns exactly one candidate.
            // While several levels are still possible, the block stays empty rather than pick one.
            String[] levelInfo = d.pokemonLevelsStringFast();
            if (levelInfo.length == 1) {
                return levelDisplayString(levelInfo[0]);
            }
            return "";
        } else if (type == RenameBlockType.IV_COMB_AVG) {
            // Shows the exact A/D/S combination once it is unique, and falls back to the average
            // percentage while several combinations remain.
            if (d.singleIVComb) {
                return ivCombDisplayString(d);
            } else {
                return ivAverageDisplayString(d);
            }
        } else if (type == RenameBlockType.IV_COMB_RANGE) {
            // Like IV_COMB_AVG, but falls back to the lower-upper range instead of the average.
            if (d.singleIVComb) {
                return ivCombDisplayString(d);
            } else {
                return ivRangeString(d);
            }
        } else if (type == RenameBlockType.MOVESET) {
            // The two-letter codes are joined with no separator, for example MS followed by Ea.
            // The block is empty only when both the quick and the first charged code are invalid,
            // so a missing second charged move just adds nothing.
            String quickMove = quickMoveDisplayString(d);
            String chargeMove1 = chargeMoveDisplayString(d, false);
            String chargeMove2 = chargeMoveDisplayString(d, true);
            if (GFun.isValidString(quickMove) || GFun.isValidString(chargeMove1)) {
                return quickMove + chargeMove1 + chargeMove2;
            }
            return "";
        } else if (type == RenameBlockType.MOVE_RATING_OFF) {
            // movesetRatingString returns rating strings, and entry 0 is parsed as the offense
            // rating. The result is mapped to a rank text by rankForMovesetRate, and A- is
            // replaced with a single lowercase a. parseInt expects entry 0 to hold a plain
            // integer.
            String[] dps = movesetRatingString(d);
            if (dps == null) {
                return "";
            }
            int rateInt = Integer.parseInt(dps[0]);
            String rateOut = DATA_M.getM().rankForMovesetRate(rateInt);
            if (rateOut.equals("A-")) {
                rateOut = "a";
            }
            return rateOut;
        } else if (type == RenameBlockType.MOVE_RATING_OFF2) {
            // Same as the offense rating, but rates the quick move together with the second
            // charged move.
            String[] dps = movesetRatingString2(d);
            if (dps == null) {
                return "";
            }
            int rateInt = Integer.parseInt(dps[0]);
            String rateOut = DATA_M.getM().rankForMovesetRate(rateInt);
            if (rateOut.equals("A-")) {
                rateOut = "a";
            }
            return rateOut;
        } else if (type == RenameBlockType.MOVE_RATING_DEF) {
            // Species that DATA_M marks as unable to defend a gym get no defense rating. Otherwise
            // entry 1 of the same moveset result is ranked like the offense value.
            if (DATA_M.getM().cannotDefendGym(d.getPokemonNumber(), d.form)) {
                return "";
            }
            String[] dps = movesetRatingString(d);
            if (dps == null) {
                return "";
            }
            int rateInt = Integer.parseInt(dps[1]);
            String rateOut = DATA_M.getM().rankForMovesetRate(rateInt);
            if (rateOut.equals("A-")) {
                rateOut = "a";
            }
            return rateOut;
        } else if (type == RenameBlockType.MOVE_PERCENT_OFF) {
            // The percentage blocks print the raw rating strings without ranking them: entry 0 for
            // offense, and entry 1 for defense in MOVE_PERCENT_DEF.
            String[] dps = movesetRatingString(d);
            if (dps == null) {
                return "";
            }
            return dps[0];
        } else if (type == RenameBlockType.MOVE_PERCENT_OFF2) {
            String[] dps = movesetRatingString2(d);
            if (dps == null) {
                return "";
            }
            return dps[0];
        } else if (type == RenameBlockType.MOVE_PERCENT_DEF) {
            if (DATA_M.getM().cannotDefendGym(d.getPokemonNumber(), d.form)) {
                return "";
            }
            String[] dps = movesetRatingString(d);
            if (dps == null) {
                return "";
            }
            return dps[1];
        } else if (type == RenameBlockType.CP_PERFECTION) {
            // This needs the exact level, because the CP band is computed for one level; an
            // ambiguous level gives an empty string.
            String[] levelInfo = d.pokemonLevelsStringFast();
            if (levelInfo.length == 1) {
                String level = levelInfo[0];
                PokemonObject pData = DATA_M.getM().pokemonByNumber(d.getPokemonNumber(), d.form);
                // The CPs of the all-15 and all-0 IV spreads at that level set the band that the
                // scanned CP is measured against.
                int maxCP = DATA_M.getM().cpFromAttackIV(15, 15, 15, DATA_M.getM().cpmForLevel(level), pData, null);
                int minCP = DATA_M.getM().cpFromAttackIV(0, 0, 0, DATA_M.getM().cpmForLevel(level), pData, null);
                // Places the scanned CP within the band and rounds half-up. For min 500, max 1500
                // and CP 1200, (1200 - 500) / 1000 * 100 + 0.5 = 70.5, which gives 70.
                int cpPerf = (int) (((float) (d.getCP() - minCP) / (float) (maxCP - minCP)) * 100  + 0.5f);
                // Clamping keeps the printed value within 0 to 100 when the scanned CP falls
                // outside the computed band.
                if (cpPerf > 100) {
                    cpPerf = 100;
                }
                if (cpPerf < 0) {
                    cpPerf = 0;
                }
                return String.format("%d", cpPerf);
            } else {
                return "";
            }
        } else if (type == RenameBlockType.MAX_CP) {
            // -1 marks the averages as not yet computed, so calculateEvoCP is called before the
            // field is read. The other three CP and HP branches below use the same check on their
            // own fields.
            if (d.maxCPAvg == -1) {
                d.calculateEvoCP();
            }
            return String.format("%d", d.maxCPAvg);
        } else if (type == RenameBlockType.EVO_CP) {
            if (d.evoCPAvg == -1) {
                d.calculateEvoCP();
            }
            return String.format("%d", d.evoCPAvg);
        } else if (type == RenameBlockType.MAX_HP) {
            if (d.maxHPAvg == -1) {
                d.calculateEvoCP();
            }
            return String.format("%d", d.maxHPAvg);
        } else if (type == RenameBlockType.EVO_HP) {
            if (d.evoHPAvg == -1) {
                d.calculateEvoCP();
            }
            return String.format("%d", d.evoHPAvg);
        } else if (type == RenameBlockType.HP) {
            return String.format("%d", d.getHP());
        } else if (type == RenameBlockType.MOVE_BAR1) {
            // Both bar blocks show how many times the chosen charged move's energy fits into 100;
            // see numBarForMove.
            return numBarForMove(d, false);
        } else if (type == RenameBlockType.MOVE_BAR2) {
            return numBarForMove(d, true);
        } else if (type == RenameBlockType.PIV_LEAGUE) {
            // All PIV branches read the result from getCurrentPvPResult(-1). Here a missing result
            // prints NA, and so does a league other than the three checked, because s keeps its NA
            // value. A null preference string becomes an empty string.
            PvPCalcResult pvp = d.getCurrentPvPResult(-1);
            String s = "NA";
            if (pvp != null) {
                if (pvp.league == PvPIvCalculator.LEAGUE_GREAT) {
                    s = DATA_M.getM().renamePreferences.customGreatLeague;
                } else if (pvp.league == PvPIvCalculator.LEAGUE_ULTRA) {
                    s = DATA_M.getM().renamePreferences.customUltraLeague;
                } else if (pvp.league == PvPIvCalculator.LEAGUE_LITTLE) {
                    s = DATA_M.getM().renamePreferences.customLittleLeague;
                }
            }
            return s != null ? s : "";
        } else if (type == RenameBlockType.PIV_STAGE) {
            String s = "";
            // Mega forms are checked first, by number and form. Otherwise the species record,
            // looked up by number alone, gives evolutionStage: stages 1 to 4 map to four markers,
            // and any other stage prints nothing.
            PvPCalcResult pvp = d.getCurrentPvPResult(-1);
            if (pvp != null) {
                PokemonObject pd = DATA_M.getM().pokemonByNumber(pvp.pokeNum);
                if (DATA_M.getM().isMegaPokemon(pvp.pokeNum, pvp.form)) {
                    s = "Ⓜ";
                } else if (pd.evolutionStage == 1) {
                    s = "Ⓑ";
                } else if (pd.evolutionStage == 2) {
                    s = "⓪";
                } else if (pd.evolutionStage == 3) {
                    s = "①";
                } else if (pd.evolutionStage == 4) {
                    s = "②";
                }
            }
            return s;
        } else if (type == RenameBlockType.PIV_RANK_P) {
            PvPCalcResult pvp = d.getCurrentPvPResult(-1);
            if (pvp != null) {
                // rankAvg is a fraction, and (int) truncates rather than rounds, so 0.987 prints
                // 98.
                return String.format("%d", (int) (pvp.rankAvg * 100));
            } else {
                return "";
            }
        } else if (type == RenameBlockType.PIV_RANK_P1) {
            PvPCalcResult pvp = d.getCurrentPvPResult(-1);
            if (pvp != null) {
                // A rank at or above 1 prints as 100 without decimals. Below that, the value
                // passes through pvpIv1Digit and is printed with one decimal.
                if (pvp.rankAvg >= 1) {
                    return "100";
                } else {
                    return String.format("%.1f", (GFun.pvpIv1Digit(pvp.rankAvg)));
                }
            } else {
                return "";
            }
        } else if (type == RenameBlockType.PIV_RANK_P2) {
            PvPCalcResult pvp = d.getCurrentPvPResult(-1);
            if (pvp != null) {
                if (pvp.rankAvg >= 1) {
                    return "100";
                } else {
                    // rankAvg is scaled to a percent with two decimals, so 0.9876 prints 98.76; at
                    // 1 or above the text is 100.
                    return String.format("%.2f", pvp.rankAvg * 100);
                }
            } else {
                return "";
            }
        } else if (type == RenameBlockType.PIV_RANK_N) {
            PvPCalcResult pvp = d.getCurrentPvPResult(-1);
            if (pvp != null) {
                // The upper rank percentile is turned into a rank number by rankPercentileToNumer
                // and printed as an integer.
                return String.format("%d", PvPIvCalculator.rankPercentileToNumer(pvp.rankUpper));
            } else {
                return "";
            }
        } else if (type == RenameBlockType.PIV_STATP_P) {
            PvPCalcResult pvp = d.getCurrentPvPResult(-1);
            if (pvp != null) {
                // prodUpper counts a full score as 10000, as the checks below show. Dividing by
                // 100 and truncating gives a whole percent, so 9876 prints 98.
                return String.format("%d", (int) (pvp.prodUpper / 100.0));
            } else {
                return "";
            }
        } else if (type == RenameBlockType.PIV_STATP_P1) {
            PvPCalcResult pvp = d.getCurrentPvPResult(-1);
            if (pvp != null) {
                // Full stat product prints 100; otherwise the 0-1 fraction goes through
                // pvpIv1Digit and is printed with one decimal.
                if (pvp.prodUpper >= 10000) {
                    return "100";
                } else {
                    return String.format("%.1f", GFun.pvpIv1Digit(pvp.prodUpper / 10000.0));
                }
            } else {
                return "";
            }
        } else if (type == RenameBlockType.PIV_STATP_P2) {
            PvPCalcResult pvp = d.getCurrentPvPResult(-1);
            if (pvp != null) {
                if (pvp.prodUpper >= 10000) {
                    return "100";
                } else {
                    // 9876 / 100.0 gives 98.76; a full 10000 or more prints 100 instead of 100.00.
                    return String.format("%.2f", pvp.prodUpper / 100.0);
                }
            } else {
                return "";
            }
        } else if (type == RenameBlockType.PIV_DUST) {
            PvPCalcResult pvp = d.getCurrentPvPResult(-1);
            if (pvp != null) {
                // Dust and candy costs are compacted by formatNumberT, so 12345 prints 12.3K.
                return formatNumberT(pvp.dustCostUpper);
            } else {
                return "";
            }
        } else if (type == RenameBlockType.PIV_CANDY) {
            PvPCalcResult pvp = d.getCurrentPvPResult(-1);
            if (pvp != null) {
                return formatNumberT(pvp.candyCostUpper);
            } else {
                return "";
            }
        } else if (type == RenameBlockType.PIV_CANDY_XL) {
            PvPCalcResult pvp = d.getCurrentPvPResult(-1);
            if (pvp != null) {
                // XL candy is printed only when the cost is positive, so a zero cost leaves the
                // block empty rather than printing 0.
                if (pvp.xlCandyCostUpper > 0) {
                    return formatNumberT(pvp.xlCandyCostUpper);
                }
            }
            return "";
        } else if (type == RenameBlockType.PIV_SHADOW) {
            PvPCalcResult pvp = d.getCurrentPvPResult(-1);
            if (pvp != null) {
                // Uses the same 1 and 2 meanings as the scan's shadowPokemon, but reads them from
                // the PvP result.
                if (pvp.shadow == 1) {
                    return DATA_M.getM().renamePreferences.customShadow;
                } else if (pvp.shadow == 2) {
                    return DATA_M.getM().renamePreferences.customPurified;
                } else {
                    return "";
                }
            } else {
                return "";
            }
        } else if (type == RenameBlockType.PIV_NAME_F) {
            // Uses the name of the species that the PvP result refers to, which can differ from
            // the scanned one, cut by nameFillLength. Without a result, the branch falls through
            // to the final empty return.
            PvPCalcResult pvp = d.getCurrentPvPResult(-1);
            if (pvp != null) {
                PokemonObject pd = DATA_M.getM().pokemonByNumber(pvp.pokeNum, pvp.form);
                return generateNameFillString(pd.localizedName());
            }
        }
        // Shared fallback for a null type, types with no branch here, and branches that fall
        // through.
        return "";
    }

    /**
     * Each call builds a new array, so a caller can change it without affecting later calls; the
     * element order is the order returned.
     */
    public static RenameBlockType[] allNameBlock() {
        return new RenameBlockType[]{RenameBlockType.NAME_FILL, RenameBlockType.NAME_2, RenameBlockType.NAME_3, RenameBlockType.NAME_5, RenameBlockType.NAME};
    }

    /**
     * With pvp true, the four basic IV types are extended with the min, max, per-stat and combined
     * types; with pvp false only the four are returned.
     */
    public static RenameBlockType[] allIVBlock(boolean pvp) {
        if (pvp) {
            return new RenameBlockType[]{RenameBlockType.IV_AVG, RenameBlockType.IV_COMB, RenameBlockType.IV_RANGE, RenameBlockType.MULTI_COMB, RenameBlockType.IV_MIN, RenameBlockType.IV_MAX, RenameBlockType.IV_ATK, RenameBlockType.IV_DEF, RenameBlockType.IV_STA, RenameBlockType.IV_COMB_AVG, RenameBlockType.IV_COMB_RANGE};
        }
        else {
            return new RenameBlockType[]{RenameBlockType.IV_AVG, RenameBlockType.IV_COMB, RenameBlockType.IV_RANGE, RenameBlockType.MULTI_COMB};
        }
    }

    /**
     * Returns thirteen PIV types in a fixed order, in a new array on each call.
     */
    public static RenameBlockType[] allPvPIvBlock() {
        return new  RenameBlockType[] { RenameBlockType.PIV_LEAGUE, RenameBlockType.PIV_STAGE, RenameBlockType.PIV_NAME_F, RenameBlockType.PIV_SHADOW, RenameBlockType.PIV_RANK_P,RenameBlockType.PIV_RANK_P1,RenameBlockType.PIV_RANK_P2,RenameBlockType.PIV_RANK_N,RenameBlockType.PIV_STATP_P1, RenameBlockType.PIV_STATP_P2, RenameBlockType.PIV_DUST, RenameBlockType.PIV_CANDY, RenameBlockType.PIV_CANDY_XL};
    }

    /**
     * Returns the CP and HP types in a fixed order.
     */
    public static RenameBlockType[] allOtherBlock() {
        return new RenameBlockType[]{RenameBlockType.CP_PERFECTION, RenameBlockType.MAX_CP, RenameBlockType.EVO_CP, RenameBlockType.HP, RenameBlockType.MAX_HP, RenameBlockType.EVO_HP};
    }

    /**
     * Returns the number, gender, type, level, favourite, lucky and shadow-state types in a fixed
     * order.
     */
    public static RenameBlockType[] allAttributesBlock() {
        return new RenameBlockType[]{RenameBlockType.POKE_NUM, RenameBlockType.GENDER, RenameBlockType.TYPE, RenameBlockType.POKE_LEVEL, RenameBlockType.FAVORITE, RenameBlockType.LUCKY,RenameBlockType.POKE_NUM_3_DIGIT,  RenameBlockType.SHADOW,RenameBlockType.PURIFIED };
    }

    /**
     * Both lists start with the same nine types; pvp true appends the per-move type, name and
     * percentage types.
     */
    public static RenameBlockType[] allMovesetBlock(boolean pvp) {
        if (pvp) {
            return new RenameBlockType[]{RenameBlockType.QUICK_CHARGE_TYPE, RenameBlockType.MOVESET, RenameBlockType.MOVE_RATING_OFF, RenameBlockType.MOVE_RATING_OFF2, RenameBlockType.MOVE_RATING_DEF, RenameBlockType.MOVE_BAR1, RenameBlockType.MOVE_BAR2, RenameBlockType.LEGACY, RenameBlockType.SUB_MOVE, RenameBlockType.QUICK_TYPE, RenameBlockType.CHARGE_TYPE, RenameBlockType.CHARGE_TYPE2, RenameBlockType.QUICK_MOVE, RenameBlockType.CHARGE_MOVE, RenameBlockType.CHARGE_MOVE2, RenameBlockType.MOVE_PERCENT_OFF, RenameBlockType.MOVE_PERCENT_OFF2, RenameBlockType.MOVE_PERCENT_DEF};
        }
        else {
            return new RenameBlockType[]{RenameBlockType.QUICK_CHARGE_TYPE, RenameBlockType.MOVESET, RenameBlockType.MOVE_RATING_OFF, RenameBlockType.MOVE_RATING_OFF2, RenameBlockType.MOVE_RATING_DEF, RenameBlockType.MOVE_BAR1, RenameBlockType.MOVE_BAR2, RenameBlockType.LEGACY, RenameBlockType.SUB_MOVE};
        }
    }

    /**
     * Separator choices in a fixed order; the last entry is empty, which joins blocks directly.
     */
    public static String[] allSeperatorString() {
       return new String[]{" ", "/", "-", "%", "⇄", ""};
    }

    /**
     * Abbreviates the localized quick move name to at most two characters, returning an empty
     * string when the move or its localization is missing.
     */
    String quickMoveDisplayString(ScanResultObject d) {
        String str = "";
        if (d.quickMove != null) {
            String valueStr = d.quickMove;
            String localStr = DATA_M.getM().localizedMove(valueStr);
            if (localStr != null && localStr.length() >= 0) {
                // The pattern splits on a space or a hyphen. A one-word name keeps its first
                // letter upper-cased and its second lower-cased, so Tackle gives Ta. With two or
                // more words, the first letters of the first two words are upper-cased, so Mud
                // Shot gives MS. Later words are ignored, and a one-letter word is just
                // upper-cased.
                String[] strArr = localStr.split(" |-");
                if (strArr.length == 1) {
                    String s = strArr[0];
                    if (s != null ) {
                        if (s.length() == 1) {
                            str = s.toUpperCase();
                        } else if (s.length() > 1 ){
                            str = "" + String.valueOf(s.charAt(0)).toUpperCase() + String.valueOf(s.charAt(1)).toLowerCase();
                        }
                    }
                } else if (strArr.length >= 1) {
                    String str0 = strArr[0];
                    String str1 = strArr[1];
                    // Empty pieces, such as those from a doubled space, leave the result empty
                    // instead of indexing past the end.
                    if ( str0 != null && str1 != null  && str0.length() >= 1 && str1.length() >= 1) {
                        str = "" + String.valueOf(str0.charAt(0)).toUpperCase() + String.valueOf(str1.charAt(0)).toUpperCase();
                    }
                }
            }
        }
        return str;
    }

    /**
     * Returns the type symbol of the quick move, or an empty string when the move is unknown to
     * quickMoveObjectDict.
     */
    String quickMoveTypeDisplayString(ScanResultObject d) {
        String str = "";
        if (d.quickMove != null && d.quickMove.length() >= 0) {
            // The move name is compared ignoring case. This move takes its type from the scan's
            // hiddenPowerType instead of the move table, and prints nothing while that type is
            // null.
            if (d.quickMove.equalsIgnoreCase("Hidden Power")) {
                if (d.hiddenPowerType != null) {
                    str = typeSymbol(d.hiddenPowerType);
                }
            } else {
                BaseMoveObject m = DATA_M.getM().quickMoveObjectDict.get(d.quickMove);
                if (m != null) {
                    str = typeSymbol(m.type);
                }
            }
        }
        return str;
    }

    /**
     * Abbreviates the first or the second charged move, selected by the flag, using the same
     * two-character rules as the quick move.
     */
    String chargeMoveDisplayString(ScanResultObject d, boolean chargeMove2) {
        String str = "";

        String moveName;
        if (chargeMove2) {
            moveName = d.chargeMove2;
        } else {
            moveName = d.chargeMove;
        }

        if (moveName != null) {
            String valueStr = moveName;
            String localStr = DATA_M.getM().localizedMove(valueStr);
            String str0;
            String str1;

            // Two exact localized names are replaced by fixed codes first. Each code is one word,
            // so the single-word rule below keeps them as Sg and Tb. A different spelling or
            // locale skips this step and uses the generic rule.
            if (localStr != null) {
                if (localStr.equals("Sludge Bomb")) {
                    localStr = "Sg";
                } else if (localStr.equals("Thunderbolt")) {
                    localStr = "Tb";
                }
            }
            if (localStr != null && localStr.length() >= 0) {
                String[] strArr = localStr.split(" |-");
                if (strArr.length == 1) {
                    String s = strArr[0];
                    if (s != null) {
                        if (s.length() == 1) {
                            str = s.toUpperCase();
                        } else if (s.length() > 1 ){
                            str = "" + String.valueOf(s.charAt(0)).toUpperCase() + String.valueOf(s.charAt(1)).toLowerCase();
                        }
                    }
                } else if (strArr.length >= 1) {
                    str0 = strArr[0];
                    str1 = strArr[1];
                    if ( str0 != null && str1 != null && str0.length() >= 1 && str1.length() >= 1) {
                        str = "" + String.valueOf(str0.charAt(0)).toUpperCase() + String.valueOf(str1.charAt(0)).toUpperCase();
                    }
                }
            }
        }
        return str;
    }
    
    /**
     * Looks the first charged move up in chargedMoveObjectDict; a missing entry gives an empty
     * string, which QUICK_CHARGE_TYPE relies on.
     */
    String chargeMoveTypeDisplayString(ScanResultObject d) {
        String str = "";
        if (d.chargeMove != null && d.chargeMove.length() >= 0) {
            BaseMoveObject m = DATA_M.getM().chargedMoveObjectDict.get(d.chargeMove);
            if (m != null) {
                str = typeSymbol(m.type);
            }  
        }
        return str;
    }

    /**
     * Same lookup for the second charged move; an empty result here lets QUICK_CHARGE_TYPE
     * collapse to one symbol.
     */
    String chargeMoveTypeDisplayString2(ScanResultObject d) {
        String str = "";
        if (d.chargeMove2 != null && d.chargeMove2.length() >= 0) {
            BaseMoveObject m = DATA_M.getM().chargedMoveObjectDict.get(d.chargeMove2);
            if (m != null) {
                str = typeSymbol(m.type);
            }  
        }
        return str;
    }

    /**
     * Returns a human-readable label for this block from string resources in the given Context.
     * Types with no branch, such as PIV_STATP_P, get an empty label.
     */
    public String name(Context context) {
        if (type == RenameBlockType.NAME) {
            return context.getString(R.string.block_name);
        } else if (type == RenameBlockType.NAME_2) {
            return context.getString(R.string.block_name2);
        } else if (type == RenameBlockType.NAME_3) {
            return context.getString(R.string.block_name3);
        } else if (type == RenameBlockType.NAME_5) {
            return context.getString(R.string.block_name5);
        } else if (type == RenameBlockType.NAME_FILL) {
            return context.getString(R.string.block_name_fill);
        } else if (type == RenameBlockType.POKE_NUM) {
            return context.getString(R.string.block_poke_num);
        } else if (type == RenameBlockType.POKE_NUM_3_DIGIT) {
            return context.getString(R.string.poke_num_3_block);
        } else if (type == RenameBlockType.TYPE) {
            return context.getString(R.string.block_type);
        } else if (type == RenameBlockType.IV_AVG) {
            return context.getString(R.string.block_iv_avg);
        } else if (type == RenameBlockType.IV_ATK) {
            return context.getString(R.string.block_atk_iv);
        } else if (type == RenameBlockType.IV_DEF) {
            return context.getString(R.string.block_def_iv);
        } else if (type == RenameBlockType.IV_STA) {
            return context.getString(R.string.block_sta_iv);
        } else if (type == RenameBlockType.IV_RANGE) {
            return context.getString(R.string.block_iv_range);
        } else if (type == RenameBlockType.IV_MIN) {
            return context.getString(R.string.block_min_iv);
        } else if (type == RenameBlockType.IV_MAX) {
            return context.getString(R.string.block_max_iv);
        } else if (type == RenameBlockType.IV_COMB) {
            return context.getString(R.string.block_iv_comb);
        } else if (type == RenameBlockType.FAVORITE) {
            return context.getString(R.string.block_favorite);
        } else if (type == RenameBlockType.GENDER) {
            return context.getString(R.string.block_gender);
        } else if (type == RenameBlockType.SHADOW) {
            return context.getString(R.string.Shadow);
        } else if (type == RenameBlockType.PURIFIED) {
            return context.getString(R.string.Purified);
        } else if (type == RenameBlockType.LEGACY) {
            return context.getString(R.string.block_legacy);
        } else if (type == RenameBlockType.LUCKY) {
            return context.getString(R.string.block_lucky);
        } else if (type == RenameBlockType.SUB_MOVE) {
            return context.getString(R.string.block_sub_move);
        } else if (type == RenameBlockType.PLAIN_TEXT) {
            // A plain-text block is labelled by its own text in quotes, so a block holding - reads
            // "-".
            return String.format("\"%s\"", plainText);
        } else if (type == RenameBlockType.CUSTOM_PLAIN_TEXT) {
            return context.getString(R.string.block_custom);
        } else if (type == RenameBlockType.QUICK_MOVE) {
            return context.getString(R.string.block_quick_move);
        } else if (type == RenameBlockType.CHARGE_MOVE) {
            return context.getString(R.string.block_charge_move);
        } else if (type == RenameBlockType.CHARGE_MOVE2) {
            // The second charged move reuses the first move's label with " 2" appended, so both
            // blocks share one translation.
            return context.getString(R.string.block_charge_move) + " 2";
        } else if (type == RenameBlockType.QUICK_TYPE) {
            return context.getString(R.string.block_quick_type);
        } else if (type == RenameBlockType.CHARGE_TYPE) {
            return context.getString(R.string.block_charge_type);
        } else if (type == RenameBlockType.CHARGE_TYPE2) {
            return context.getString(R.string.block_charge_type) + " 2";
        } else if (type == RenameBlockType.QUICK_CHARGE_TYPE) {
            return context.getString(R.string.block_move_type);
        } else if (type == RenameBlockType.POKE_LEVEL) {
            return context.getString(R.string.block_level);
        } else if (type == RenameBlockType.IV_COMB_AVG) {
            return context.getString(R.string.block_iv_comb_avg);
        } else if (type == RenameBlockType.IV_COMB_RANGE) {
            return context.getString(R.string.block_iv_comb_range);
        } else if (type == RenameBlockType.MOVESET) {
            return context.getString(R.string.block_moveset);
        } else if (type == RenameBlockType.MOVE_RATING_OFF) {
            return context.getString(R.string.block_offense_rating);
        } else if (type == RenameBlockType.MOVE_RATING_OFF2) {
            return context.getString(R.string.block_offense_rating2);
        } else if (type == RenameBlockType.MOVE_RATING_DEF) {
            return context.getString(R.string.block_defense_rating);
        } else if (type == RenameBlockType.MOVE_PERCENT_OFF) {
            return context.getString(R.string.block_offense_percentage);
        } else if (type == RenameBlockType.MOVE_PERCENT_OFF2) {
            return context.getString(R.string.block_offense_percentage2);
        } else if (type == RenameBlockType.MOVE_PERCENT_DEF) {
            return context.getString(R.string.block_defense_percentage);
        } else if (type == RenameBlockType.CP_PERFECTION) {
            return context.getString(R.string.block_cp_perfect);
        } else if (type == RenameBlockType.MAX_CP) {
            return context.getString(R.string.block_max_cp);
        } else if (type == RenameBlockType.EVO_CP) {
            return context.getString(R.string.block_evo_cp);
        } else if (type == RenameBlockType.HP) {
            return context.getString(R.string.block_hp);
        } else if (type == RenameBlockType.MAX_HP) {
            return context.getString(R.string.block_max_hp);
        } else if (type == RenameBlockType.EVO_HP) {
            return context.getString(R.string.block_evo_hp);
        } else if (type == RenameBlockType.MULTI_COMB) {
            return context.getString(R.string.block_multi_comb);
        } else if (type == RenameBlockType.MOVE_BAR1) {
            return context.getString(R.string.block_bar1);
        } else if (type == RenameBlockType.MOVE_BAR2) {
            return context.getString(R.string.block_bar2);
        } else if (type == RenameBlockType.PIV_LEAGUE) {
            return context.getString(R.string.block_league);
        } else if (type == RenameBlockType.PIV_STAGE) {
            return context.getString(R.string.block_stage);
        } else if (type == RenameBlockType.PIV_RANK_P) {
            return context.getString(R.string.block_rank_p);
        } else if (type == RenameBlockType.PIV_RANK_P1) {
            return context.getString(R.string.block_rank_p1);
        } else if (type == RenameBlockType.PIV_RANK_P2) {
            return context.getString(R.string.block_rank_p2);
        } else if (type == RenameBlockType.PIV_RANK_N) {
            return context.getString(R.string.block_rank_n);
        } else if (type == RenameBlockType.PIV_STATP_P1) {
            return context.getString(R.string.block_stat_p1);
        } else if (type == RenameBlockType.PIV_STATP_P2) {
            return context.getString(R.string.block_stat_p2);
        } else if (type == RenameBlockType.PIV_DUST) {
            return context.getString(R.string.block_pvp_dust);
        } else if (type == RenameBlockType.PIV_CANDY) {
            return context.getString(R.string.block_pvp_candy);
        } else if (type == RenameBlockType.PIV_CANDY_XL) {
            return context.getString(R.string.block_pvp_candy_xl);
        } else if (type == RenameBlockType.PIV_SHADOW) {
            return context.getString(R.string.block_pvp_shadow);
        } else if (type == RenameBlockType.PIV_NAME_F) {
            return context.getString(R.string.block_pvp_name);
        } else {
            return "";
        }
    }

    /**
     * Returns a fixed code for each type, independent of locale, so the same block maps to the
     * same string on every device; types without a branch give an empty string.
     */
    public String nameAnalytics() {
        if (type == RenameBlockType.NAME) {
            return "Nm";
        } else if (type == RenameBlockType.NAME_2) {
            return "Nm2";
        } else if (type == RenameBlockType.NAME_3) {
            return "Nm3";
        } else if (type == RenameBlockType.NAME_5) {
            return "Nm5";
        } else if (type == RenameBlockType.NAME_FILL) {
            return "NmFl";
        } else if (type == RenameBlockType.POKE_NUM) {
            return "PKNum";
        } else if (type == RenameBlockType.TYPE) {
            return "TYPE";
        } else if (type == RenameBlockType.IV_AVG) {
            return "IVAvg";
        } else if (type == RenameBlockType.IV_ATK) {
            return "IV_ATK";
        } else if (type == RenameBlockType.IV_DEF) {
            return "IV_DEF";
        } else if (type == RenameBlockType.IV_STA) {
            return "IV_STA";
        } else if (type == RenameBlockType.IV_RANGE) {
            return "IVRG";
        } else if (type == RenameBlockType.IV_MIN) {
            return "IV_MIN";
        } else if (type == RenameBlockType.IV_MAX) {
            return "IV_MAX";
        } else if (type == RenameBlockType.IV_COMB) {
            return "IV_COMB";
        } else if (type == RenameBlockType.FAVORITE) {
            return "FAVORITE";
        } else if (type == RenameBlockType.GENDER) {
            return "GENDER";
        } else if (type == RenameBlockType.SHADOW) {
            return "SHADOW";
        } else if (type == RenameBlockType.PURIFIED) {
            return "PURIFIED";
        } else if (type == RenameBlockType.LEGACY) {
            return "LEGACY";
        } else if (type == RenameBlockType.LUCKY) {
            return "LUCKY";
        } else if (type == RenameBlockType.SUB_MOVE) {
            return "SUB_MOVE";
        } else if (type == RenameBlockType.PLAIN_TEXT) {
            return "TEXT";
        } else if (type == RenameBlockType.CUSTOM_PLAIN_TEXT) {
            return "C_TEXT";
        } else if (type == RenameBlockType.QUICK_MOVE) {
            return "Q_MOVE";
        } else if (type == RenameBlockType.CHARGE_MOVE) {
            return "C_MOVE";
        } else if (type == RenameBlockType.CHARGE_MOVE2) {
            return "C_MOVE2";
        } else if (type == RenameBlockType.QUICK_TYPE) {
            return "Q_TYPE";
        } else if (type == RenameBlockType.CHARGE_TYPE) {
            return "C_TYPE";
        } else if (type == RenameBlockType.CHARGE_TYPE2) {
            return "C_TYPE2";
        } else if (type == RenameBlockType.QUICK_CHARGE_TYPE) {
            return "MOVE_TYPE";
        } else if (type == RenameBlockType.POKE_LEVEL) {
            return "POKE_LEVEL";
        } else if (type == RenameBlockType.IV_COMB_AVG) {
            return "IV_COMB_AVG";
        } else if (type == RenameBlockType.IV_COMB_RANGE) {
            return "IV_COMB_RANGE";
        } else if (type == RenameBlockType.MOVESET) {
            return "MOVESET";
        } else if (type == RenameBlockType.MOVE_RATING_OFF) {
            return "MOVE_RATING_OFF";
        } else if (type == RenameBlockType.MOVE_RATING_OFF2) {
            return "MOVE_RATING_OF2";
        } else if (type == RenameBlockType.MOVE_RATING_DEF) {
            return "MOVE_RATING_DEF";
        }  else if (type == RenameBlockType.MOVE_PERCENT_OFF) {
            return "MOVE_PERCENT_OFF";
        } else if (type == RenameBlockType.MOVE_PERCENT_OFF2) {
            return "MOVE_PERCENT_OFF2";
        } else if (type == RenameBlockType.MOVE_PERCENT_DEF) {
            return "MOVE_PERCENT_DEF";
        } else if (type == RenameBlockType.CP_PERFECTION) {
            return "CP_PERFECTION";
        } else if (type == RenameBlockType.MAX_CP) {
            return "MAX_CP";
        } else if (type == RenameBlockType.EVO_CP) {
            return "EVO_CP";
        }  else if (type == RenameBlockType.HP) {
            return "HP";
        } else if (type == RenameBlockType.MAX_HP) {
            return "MAX_HP";
        }  else if (type == RenameBlockType.EVO_HP) {
            return "EVO_HP";
        } else if (type == RenameBlockType.MULTI_COMB) {
            return "MULTI_COMB";
        } else if (type == RenameBlockType.MOVE_BAR1) {
            return "BAR1";
        } else if (type == RenameBlockType.MOVE_BAR2) {
            return "BAR2";
        } else if (type == RenameBlockType.POKE_NUM_3_DIGIT) {
            return "POKE_NUM_3";
        } else if (type == RenameBlockType.PIV_LEAGUE) {
            return "PV_L";
        } else if (type == RenameBlockType.PIV_STAGE) {
            return "PV_STG";
        } else if (type == RenameBlockType.PIV_RANK_P) {
            return "PV_RK_P";
        } else if (type == RenameBlockType.PIV_RANK_P1) {
            return "PV_RK_P1";
        } else if (type == RenameBlockType.PIV_RANK_P2) {
            return "PV_RK_P2";
        } else if (type == RenameBlockType.PIV_RANK_N) {
            return "PV_RK_N";
        } else if (type == RenameBlockType.PIV_STATP_P) {
            return "PV_SP_P";
        } else if (type == RenameBlockType.PIV_STATP_P1) {
            return "PV_SP_P1";
        } else if (type == RenameBlockType.PIV_STATP_P2) {
            return "PV_SP_P2";
        } else if (type == RenameBlockType.PIV_DUST) {
            return "PV_DU";
        } else if (type == RenameBlockType.PIV_CANDY) {
            return "PV_CA";
        } else if (type == RenameBlockType.PIV_CANDY_XL) {
            return "PV_CA_XL";
        } else if (type == RenameBlockType.PIV_NAME_F) {
            return "PV_NAME";
        } else if (type == RenameBlockType.PIV_SHADOW) {
            return "PV_SHA";
        } else {
            return "";
        }
    }

    /**
     * Delegates to DATA_M with the quick move, the first charged move, the species number, the
     * hidden-power type and the form; the second charged move is not considered.
     */
    boolean hasSuboptimalMove(ScanResultObject d) {
        return DATA_M.getM().isSubOptimalMove(d.quickMove, d.chargeMove, d.getPokemonNumber(), d.hiddenPowerType, d.form);
    }

    /**
     * Chooses the symbol set from typeDisplayStyle: 0 to 3 pick the four built-in tables below, 4
     * asks the preferences for a user-defined symbol, and any other value prints nothing.
     */
    String typeSymbol(String type) {
        if (DATA_M.getM().renamePreferences.typeDisplayStyle == 0) {
            return japSymbolForType(type);
        } else if (DATA_M.getM().renamePreferences.typeDisplayStyle == 1) {
            return zhtwSymbolForType(type);
        } else if (DATA_M.getM().renamePreferences.typeDisplayStyle == 2) {
            return chineseSymbolForType(type);
        } else if (DATA_M.getM().renamePreferences.typeDisplayStyle == 3) {
            return symbolicSymbolForType(type);
        } else if (DATA_M.getM().renamePreferences.typeDisplayStyle == 4) {
            return DATA_M.getM().renamePreferences.customSymbolForType(type);
        } else {
            return "";
        }
    }

    /**
     * Compares the English type name ignoring case, so fire and FIRE also match, and unknown names
     * give an empty string. compareToIgnoreCase is called on the argument, so it must not be null;
     * the TYPE branch of blockString checks this before calling.
     */
    public static String japSymbolForType(String type) {
        String str = type;
        if (str.compareToIgnoreCase("Normal") == 0) {
            return "普";
        } else if (str.compareToIgnoreCase("Fighting") == 0) {
            return "闘";
        } else if (str.compareToIgnoreCase("Flying") == 0) {
            return "飛";
        } else if (str.compareToIgnoreCase("Poison") == 0) {
            return "毒";
        } else if (str.compareToIgnoreCase("Ground") == 0) {
            return "地";
        } else if (str.compareToIgnoreCase("Rock") == 0) {
            return "岩";
        } else if (str.compareToIgnoreCase("Bug") == 0) {
            return "虫";
        } else if (str.compareToIgnoreCase("Ghost") == 0) {
            return "霊";
        } else if (str.compareToIgnoreCase("Steel") == 0) {
            return "鋼";
        } else if (str.compareToIgnoreCase("Fire") == 0) {
            return "炎";
        } else if (str.compareToIgnoreCase("Water") == 0) {
            return "水";
        } else if (str.compareToIgnoreCase("Grass") == 0) {
            return "草";
        } else if (str.compareToIgnoreCase("Electric") == 0) {
            return "電";
        } else if (str.compareToIgnoreCase("Psychic") == 0) {
            return "能";
        } else if (str.compareToIgnoreCase("Ice") == 0) {
            return "氷";
        } else if (str.compareToIgnoreCase("Dragon") == 0) {
            return "竜";
        } else if (str.compareToIgnoreCase("Dark") == 0) {
            return "悪";
        } else if (str.compareToIgnoreCase("Fairy") == 0) {
            return "妖";
        } else {
            return "";
        }
    }

    /**
     * Same case-insensitive lookup with a different character per type for the Chinese style;
     * unknown names give an empty string.
     */
    public static String chineseSymbolForType(String type) {

        String str = type;
        if (str.compareToIgnoreCase("Normal") == 0) {
            return "普";
        } else if (str.compareToIgnoreCase("Fighting") == 0) {
            return "斗";
        } else if (str.compareToIgnoreCase("Flying") == 0) {
            return "飞";
        } else if (str.compareToIgnoreCase("Poison") == 0) {
            return "毒";
        } else if (str.compareToIgnoreCase("Ground") == 0) {
            return "地";
        } else if (str.compareToIgnoreCase("Rock") == 0) {
            return "岩";
        } else if (str.compareToIgnoreCase("Bug") == 0) {
            return "虫";
        } else if (str.compareToIgnoreCase("Ghost") == 0) {
            return "鬼";
        } else if (str.compareToIgnoreCase("Steel") == 0) {
            return "钢";
        } else if (str.compareToIgnoreCase("Fire") == 0) {
            return "火";
        } else if (str.compareToIgnoreCase("Water") == 0) {
            return "水";
        } else if (str.compareToIgnoreCase("Grass") == 0) {
            return "草";
        } else if (str.compareToIgnoreCase("Electric") == 0) {
            return "电";
        } else if (str.compareToIgnoreCase("Psychic") == 0) {
            return "超";
        } else if (str.compareToIgnoreCase("Ice") == 0) {
            return "冰";
        } else if (str.compareToIgnoreCase("Dragon") == 0) {
            return "龙";
        } else if (str.compareToIgnoreCase("Dark") == 0) {
            return "恶";
        } else if (str.compareToIgnoreCase("Fairy") == 0) {
            return "妖";
        } else {
            return "";
        }
    }

    /**
     * Same lookup with the characters for the zhtw style; entries shared with the other tables are
     * repeated here so each table stands alone.
     */
    public static String zhtwSymbolForType(String type) {
        String str = type;
        if (str.compareToIgnoreCase("Normal") == 0) {
            return "普";
        } else if (str.compareToIgnoreCase("Fighting") == 0) {
            return "鬥";
        } else if (str.compareToIgnoreCase("Flying") == 0) {
            return "飛";
        } else if (str.compareToIgnoreCase("Poison") == 0) {
            return "毒";
        } else if (str.compareToIgnoreCase("Ground") == 0) {
            return "地";
        } else if (str.compareToIgnoreCase("Rock") == 0) {
            return "岩";
        } else if (str.compareToIgnoreCase("Bug") == 0) {
            return "蟲";
        } else if (str.compareToIgnoreCase("Ghost") == 0) {
            return "鬼";
        } else if (str.compareToIgnoreCase("Steel") == 0) {
            return "鋼";
        } else if (str.compareToIgnoreCase("Fire") == 0) {
            return "火";
        } else if (str.compareToIgnoreCase("Water") == 0) {
            return "水";
        } else if (str.compareToIgnoreCase("Grass") == 0) {
            return "草";
        } else if (str.compareToIgnoreCase("Electric") == 0) {
            return "電";
        } else if (str.compareToIgnoreCase("Psychic") == 0) {
            return "超";
        } else if (str.compareToIgnoreCase("Ice") == 0) {
            return "冰";
        } else if (str.compareToIgnoreCase("Dragon") == 0) {
            return "龍";
        } else if (str.compareToIgnoreCase("Dark") == 0) {
            return "惡";
        } else if (str.compareToIgnoreCase("Fairy") == 0) {
            return "妖";
        } else {
            return "";
        }
    }


    /**
     * Same case-insensitive lookup, mapping each type to one escaped symbol character instead of a
     * script character.
     */
    public static String symbolicSymbolForType(String type) {
        String str = type;
        if (str.compareToIgnoreCase("Normal") == 0) {
            return "\u2299";
        } else if (str.compareToIgnoreCase("Fighting") == 0) {
            return "\u30e1";
        } else if (str.compareToIgnoreCase("Flying") == 0) {
            return "\u0c6f";
        } else if (str.compareToIgnoreCase("Poison") == 0) {
            return "\u1e8d";
        } else if (str.compareToIgnoreCase("Ground") == 0) {
            return "\u23da";
        } else if (str.compareToIgnoreCase("Rock") == 0) {
            return "\u2617";
        } else if (str.compareToIgnoreCase("Bug") == 0) {
            return "\u0c25";
        } else if (str.compareToIgnoreCase("Ghost") == 0) {
            return "\u2020";
        } else if (str.compareToIgnoreCase("Steel") == 0) {
            return "\u25a8";
        } else if (str.compareToIgnoreCase("Fire") == 0) {
            return "\u098c";
        } else if (str.compareToIgnoreCase("Water") == 0) {
            return "\u2f2e";
        } else if (str.compareToIgnoreCase("Grass") == 0) {
            return "\u273f";
        } else if (str.compareToIgnoreCase("Electric") == 0) {
            return "\u03df";
        } else if (str.compareToIgnoreCase("Psychic") == 0) {
            return "\u262f";
        } else if (str.compareToIgnoreCase("Ice") == 0) {
            return "\u2042";
        } else if (str.compareToIgnoreCase("Dragon") == 0) {
            return "\ubfc5";
        } else if (str.compareToIgnoreCase("Dark") == 0) {
            return "\u25d0";
        } else if (str.compareToIgnoreCase("Fairy") == 0) {
            return "\u2661";
        } else {
            return "";
        }
    }

    /**
     * Compacts counts into a few characters. 950 prints 950, 12345 prints 12.3K, 250000 prints
     * 250K, 1500000 prints 1.5M, and 150000000 prints 150M. Decimals use the default locale, so
     * the separator can be a comma.
     */
    public static String formatNumberT (int i) {
        if (i  < 1000) {
            return String.format("%d", i);
        }
        if (i  < 100000) {
            return String.format("%.1fK", i / 1000.0);
        }
        if (i  < 1000000) {
            // Between 100000 and 999999 the thousands are truncated by integer division, so 999999
            // prints 999K rather than rounding up to 1M.
            return String.format("%dK", i / 1000);
        }
        if (i  < 100000000) {
            return String.format("%.1fM", i / 1000000.0);
        }
        else {
            return String.format("%dM", i / 1000000);
        }
    }

    /**
     * True for every PIV type, including PIV_STATP_P, and false for all other types and for null.
     */
    public static boolean isPvPBlock(RenameBlockType block) {
        if (block == RenameBlockType.PIV_LEAGUE || block == RenameBlockType.PIV_STAGE|| block == RenameBlockType.PIV_RANK_P|| block == RenameBlockType.PIV_RANK_P1|| block == RenameBlockType.PIV_RANK_P2|| block == RenameBlockType.PIV_RANK_N|| block == RenameBlockType.PIV_STATP_P|| block == RenameBlockType.PIV_STATP_P1|| block == RenameBlockType.PIV_STATP_P2|| block == RenameBlockType.PIV_DUST|| block == RenameBlockType.PIV_CANDY|| block == RenameBlockType.PIV_CANDY_XL|| block == RenameBlockType.PIV_SHADOW || block == RenameBlockType.PIV_NAME_F) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Circled-number table indexed directly by value. whiteUnicodeForIvNum accepts 0 to 51, which
     * matches the 52 characters here, so inserting or removing one shifts every later index.
     */
    public static String unicodeCircleWhiteString = "\u24ea\u2460\u2461\u2462\u2463\u2464\u2465\u2466\u2467\u2468\u2469\u246a\u246b\u246c\u246d\u246e\u246f\u2470\u2471\u2472\u2473\u3251\u3252\u3253\u3254\u3255\u3256\u3257\u3258\u3259\u325a\u325b\u325c\u325d\u325e\u325f\u32b1\u32b2\u32b3\u32b4\u32b5\u32b6\u32b7\u32b8\u32b9\u32ba\u32bb\u32bc\u32bd\u32be\u32bf\u24b7";

    /**
     * Shared by single IVs, 0-45 stat totals and level numbers. A value outside 0 to 51 gives an
     * empty string instead of throwing.
     */
    String whiteUnicodeForIvNum(int num) {
        if (num >= 0 && num <= 51) {
            return String.valueOf(unicodeCircleWhiteString.charAt(num));
        } else  {
            return "";
        }
    }

    /**
     * Sixteen characters indexed by value, one for each IV from 0 to 15.
     */
    public static String unicodeCircleBlackString = "\u24ff\u2776\u2777\u2778\u2779\u277a\u277b\u277c\u277d\u277e\u277f\u24eb\u24ec\u24ed\u24ee\u24ef";

    /**
     * Used for stats that are known exactly; values outside 0 to 15, such as averages from a bad
     * scan, give an empty string.
     */
    String blackUnicodeForIvNum(int num ) {
        if (num >= 0 && num <= 15) {
            return String.valueOf(unicodeCircleBlackString.charAt(num));
        } else  {
            return "";
        }
    }

    /**
     * ivPercentage is treated as a 0-1 fraction and rounded half-up. For example, 0.8222 gives 82
     * percent and 37.0 + 0.5 = 37 as a total out of 45; processIVString then chooses the form.
     */
    String ivAverageDisplayString(ScanResultObject d) {
        int ivI = (int) (d.ivPercentage * 100  + 0.5);
        int ivSI = (int) (d.ivPercentage * 45  + 0.5);
        return processIVString(String.format("%d", ivI), ivSI);
    }

    /**
     * Returns a single value when both bounds round to the same percent, and a lower-upper range
     * otherwise.
     */
    String ivRangeString(ScanResultObject d) {
        int ivI = (int) (d.ivLower * 100 + 0.5);
        int ivUI = (int) (d.ivUpper * 100 + 0.5);
        // Both ends are compared after rounding, so 0.801 and 0.804 both give 80 and print as one
        // value instead of 80-80.
        if (ivI == ivUI) {
            int ivSI = (int) (d.ivLower * 45 + 0.5);
            return processIVString(String.format("%d", ivI), ivSI);
        } else {
            return processIVStringRange(d.ivLower, d.ivUpper);
        }
    }

    /**
     * Renders one 0-15 stat according to ivStatsDisplayStyle, optionally counting down from 15.
     * Styles outside 0 to 7 give an empty string, which the IV_ATK, IV_DEF and IV_STA branches
     * replace with the unknown symbol.
     */
    String ivDisplayString(int ivI) {
        boolean invertIVComb = DATA_M.getM().renamePreferences.invertIVComb;
        if (invertIVComb) {
            // Inversion happens before styling, so 13 becomes 2 and every style shows the distance
            // from 15.
            ivI = 15 - ivI;
        }
        int style = DATA_M.getM().renamePreferences.ivStatsDisplayStyle;
        if (style == 0 || style == 4) {
            return blackUnicodeForIvNum(ivI);
        } else if (style == 1) {
            return whiteUnicodeForIvNum(ivI);
        } else if (style == 2) {
            // Hex gives one character per stat, so 10 to 15 print as A to F.
            return Integer.toHexString(ivI).toUpperCase();
        } else if (style == 3) { // numeric
            return String.format("%d", ivI);
        } else if (style ==5) { // black circle for a perfect value, white otherwise
            // After inversion a perfect stat is 0, so both checks pick the same original value of
            // 15.
            if (!invertIVComb && ivI == 15 || (invertIVComb && ivI == 0)) {
                return blackUnicodeForIvNum(ivI);
            } else {
                return whiteUnicodeForIvNum(ivI);
            }
        } else if (style ==6) { // padded number
            return String.format("%02d", ivI);
        }  else if (style == 7) { // last digit
            // Keeps only the last digit, so 12 prints 2 and 2 also prints 2; values above 9 are
            // ambiguous in this style.
            return String.format("%d", ivI % 10);
        }
        return "";
    }

    /**
     * Returns the user-configured placeholder for a stat or combination that the scan has not
     * pinned down.
     */
    public static String ivCombUnknownSymbol() {
        return DATA_M.getM().renamePreferences.customUnknownIV;
    }

    /**
     * Renders the attack, defense and stamina stats as one string. Style 4 works even while
     * several combinations remain; every other style needs singleValidIvComb, and returns an empty
     * string otherwise.
     */
    String ivCombDisplayString(ScanResultObject d) {
        if (DATA_M.getM().renamePreferences.ivStatsDisplayStyle == 4) {
            boolean invertIVComb = DATA_M.getM().renamePreferences.invertIVComb;
            String str1;
            int ivI;
            // black circle when the stat is known exactly, white circle with the average otherwise
            if (d.maxAttackIV == d.minAttackIV) {
                // Style 4 mixes the two tables: an exact stat uses a black circle, and an open
                // stat uses a white circle holding its average. Inversion applies to both.
                ivI = d.maxAttackIV;
                if (invertIVComb) {
                    ivI = 15 - ivI;
                }
                str1 = blackUnicodeForIvNum(ivI);
            }  else {
                ivI = d.avgAttackIV;
                if (invertIVComb) {
                    ivI = 15 - ivI;
                }
                str1 = whiteUnicodeForIvNum(ivI);
            }
            String str2;
            if (d.maxDefenseIV == d.minDefenseIV) {
                ivI = d.maxDefenseIV;
                if (invertIVComb) {
                    ivI = 15 - ivI;
                }
                str2 = blackUnicodeForIvNum(ivI);
            }  else {
                ivI = d.avgDefenseIV;
                if (invertIVComb) {
                    ivI = 15 - ivI;
                }
                str2 = whiteUnicodeForIvNum(ivI);
            }
            String str3;
            if (d.maxStaminaIV == d.minStaminaIV) {
                ivI = d.maxStaminaIV;
                if (invertIVComb) {
                    ivI = 15 - ivI;
                }
                str3 = blackUnicodeForIvNum(ivI);
            }  else {
                ivI = d.avgStaminaIV;
                if (invertIVComb) {
                    ivI = 15 - ivI;
                }
                str3 = whiteUnicodeForIvNum(ivI);
            }
            // Order 0 prints attack, defense, stamina; order 1 moves stamina to the front. Any
            // other order value falls through to the empty return.
            if (DATA_M.getM().renamePreferences.ivStatsOrder == 0) {
                return String.format("%s%s%s", str1, str2, str3);
            } else if (DATA_M.getM().renamePreferences.ivStatsOrder == 1) {
                return String.format("%s%s%s", str3, str1, str2);
            }
        } else if (d.singleIVComb && d.singleValidIvComb != null) {
            String str1 = ivDisplayString(d.singleValidIvComb.attackIV);
            String str2 = ivDisplayString(d.singleValidIvComb.defenseIV);
            String str3 = ivDisplayString(d.singleValidIvComb.staminaIV);
            // Numeric values can have two digits, so they are joined with hyphens, for example
            // 15-14-13, while single-character styles are concatenated directly.
            if (DATA_M.getM().renamePreferences.ivStatsDisplayStyle == 3) { // numeric
                if (DATA_M.getM().renamePreferences.ivStatsOrder == 0) {
                    return String.format("%s-%s-%s", str1, str2, str3);
                } else if (DATA_M.getM().renamePreferences.ivStatsOrder == 1) {
                    return String.format("%s-%s-%s", str3, str1, str2);
                }
            } else {
                if (DATA_M.getM().renamePreferences.ivStatsOrder == 0) {
                    return String.format("%s%s%s", str1, str2, str3);
                } else if (DATA_M.getM().renamePreferences.ivStatsOrder == 1) {
                    return String.format("%s%s%s", str3, str1, str2);
                }
            }
        }
        return "";
    }

    /**
     * Converts a level string to a whole number and a half flag via levelToIndex, then formats it
     * with levelDisplayString's style preference. Styles outside 0 to 4 give an empty string.
     */
    String levelDisplayString(String lvlStr) {
        int index = DATA_M.getM().levelToIndex(lvlStr);
        // Each index step is half a level: index 5 gives (5 + 2) / 2 = 3 with half true, shown as
        // 3½, 3.5 or 3+ depending on style, while index 4 gives 3 with no half mark.
        int lvl = (index + 2)/2;
        boolean half = (index % 2 == 1);
        if (DATA_M.getM().renamePreferences.levelDisplayStyle == 0) {
            // The circled style uses the white table, so only whole levels up to 51 have a
            // character; higher levels print just the half mark, if any.
            return String.format("%s%s", whiteUnicodeForIvNum(lvl), half == false ? "" : "½");
        }
        else if (DATA_M.getM().renamePreferences.levelDisplayStyle == 1) {
            return String.format("%d%s", lvl, half == false ? "" : "½");
        }
        else if (DATA_M.getM().renamePreferences.levelDisplayStyle == 2) {
            return String.format("%d%s", lvl, half == false ? "" : ".5");
        }
        else if (DATA_M.getM().renamePreferences.levelDisplayStyle == 3) {
            String s = String.format("%d%s", lvl, half == true ? "+" : "");
            return DATA_M.getM().superScript(s);        }
        else if (DATA_M.getM().renamePreferences.levelDisplayStyle == 4) {
            String s = String.format("%d%s", lvl, half == true ? "+" : "");
            return DATA_M.getM().subScript(s);        }
        else {
            return "";
        }
    }

    /**
     * Returns the rating strings from dpsForMoveset for the quick move and the first charged move,
     * or null when the scan has no moveset. Callers read entry 0 as offense and entry 1 as
     * defense, and treat null as no rating.
     */
    String[] movesetRatingString(ScanResultObject d) {
        if (d.hasMoveset()) {
            return DATA_M.getM().dpsForMoveset(d.quickMove, d.chargeMove, d.getPokemonObject(), d.hpStab());
        }
        return null;
    }
    /**
     * Rates the quick move with the second charged move. It returns null when either move is
     * empty, so OFF2 blocks stay blank for entries with one charged move.
     */
    String[] movesetRatingString2(ScanResultObject d) {
        if (GFun.isEmptyString(d.quickMove) || GFun.isEmptyString(d.chargeMove2)) {
            return null;
        }
        return DATA_M.getM().dpsForMoveset(d.quickMove, d.chargeMove2, d.getPokemonObject(), d.hpStab());
    }

    /**
     * Shows how many times the charged move's energy fits into 100, using integer division: energy
     * 50 prints 2 and energy 33 prints 3. An unknown move gives an empty string.
     */
    String numBarForMove(ScanResultObject d, boolean chargeMove2) {
        String moveName;
        if (chargeMove2) {
            moveName = d.chargeMove2;
        } else {
            moveName = d.chargeMove;
        }
        BaseMoveObject m = DATA_M.getM().chargedMoveObjectDict.get(moveName);
        if (m != null) {
            return String.format("%d", 100 / m.energy);
        }
        return "";
    }

    /**
     * Formats a total IV given both as a percent string and as a total out of 45, choosing by
     * ivDisplayString style. Unknown styles fall back to the plain percent.
     */
    String processIVString(String ivStr, int ivSInt) {
        // Inversion turns both forms into the shortfall from perfect: 80 percent and 36 become 20
        // and 9, and every style below shows those values.
        if (DATA_M.getM().renamePreferences.invertTotalIV) {
            ivStr = String.format("%d", 100 - GFun.stringToInt(ivStr));
            ivSInt = 45 - ivSInt;
        }
        int style = DATA_M.getM().renamePreferences.ivDisplayStyle;
        if (style == 0) {
            return DATA_M.getM().superScript(ivStr);
        } else if (style == 1) {
            return ivStr;
        } else if (style == 2) {
            return ivStr + "%";
        } else if (style == 3) { // numeric
            return String.format("%d", ivSInt);
        } else if (style == 4) { // fraction
            // Totals run from 0 to 45, within the 0 to 51 range of the white table, so every total
            // has a circled character.
            return whiteUnicodeForIvNum(ivSInt);
        } else if (style == 5) { // fancy percent
            return DATA_M.getM().subScript(ivStr);
        } else if (style == 6) { // padded
            return String.format("%02d", GFun.stringToInt(ivStr));
        } else if (style == 7) { // padded stat total
            return String.format("%02d", ivSInt);
        } else {
            return ivStr;
        }
    }

    /**
     * Range form of processIVString that rounds both ends itself. Lower 0.6 and upper 0.8 give
     * 60-80 as percents and 27-36 as totals out of 45. Unknown styles give an empty string here
     * rather than a fallback.
     */
    String processIVStringRange(float lower, float upper) {
        int ivI = (int) (lower * 100 + 0.5);
        int ivUI = (int) (upper * 100  + 0.5);
        int ivSI = (int) (lower * 45 + 0.5);
        int ivSUI = (int) (upper * 45  + 0.5);
        // Inverting each end separately reverses the range, so 60-80 prints as 40-20.
        if (DATA_M.getM().renamePreferences.invertTotalIV) {
            ivI = 100 - ivI;
            ivUI = 100 - ivUI;
            ivSI = 45 - ivSI;
            ivSUI = 45 - ivSUI;
        }
        int style = DATA_M.getM().renamePreferences.ivDisplayStyle;
        if (style == 0) {
            return DATA_M.getM().superScript(String.format("%d-%d", ivI, ivUI));
        } else if (style == 1) {
            return String.format("%d-%d", ivI, ivUI);
        } else if (style == 2) {
            // Style 2 puts a percent sign after each end, producing 60%-80%.
            return String.format("%d%%-%d%%", ivI, ivUI);
        } else if (style == 3) { // numeric
            return String.format("%d-%d", ivSI, ivSUI);
        } else if (style == 4) { // fraction
            return String.format("%s-%s", whiteUnicodeForIvNum(ivSI), whiteUnicodeForIvNum(ivSUI));
        } else if (style == 5) { // fancy percent
            return DATA_M.getM().subScript(String.format("%d-%d", ivI, ivUI));
        } else if (style == 6) { // padded percent
            return String.format("%02d-%02d", ivI, ivUI);
        } else if (style == 7) { // padded stat total
            return String.format("%02d-%02d", ivSI, ivSUI);
        } else {
            return "";
        }
    }

    /**
     * Cuts a name to nameFillLength characters; names already that short or shorter are returned
     * unchanged.
     */
    public String generateNameFillString(String str) {
        if (str.length() > nameFillLength) {
            // some names are shortened by dropping a doubled letter before truncating
            if (str.equals("Jigglypuff")) {
                // Each alternate spelling is one letter shorter than the name it replaces, and
                // str.length() > nameFillLength holds here, so the substring end never passes the
                // alternate's length.
                return "Jiglypuff".substring(0, nameFillLength);
            } else if (str.equals("Shellder")) {
                return "Shelder".substring(0, nameFillLength);
            } else if (str.equals("Shellos")) {
                return "Shelos".substring(0, nameFillLength);
            } else if (str.equals("Butterfree")) {
                return "Buterfree".substring(0, nameFillLength);
            } else if (str.equals("Lickitung")) {
                return "Likitung".substring(0, nameFillLength);
            } else if (str.equals("Barsch")) {
                return "Barch".substring(0, nameFillLength);
            } else if (str.equals("Cofagrigus")) {
                return "Cofgrigus".substring(0, nameFillLength);
            } else if (str.equals("Lickilicky")) {
                // This alternate is two letters shorter, so for a length of 8 or 9 the whole
                // alternate is returned rather than cut.
                return nameFillLength < 8 ? "Likiliky".substring(0, nameFillLength) : "Likiliky";
            } else if (str.equals("Shroomish")) {
                return "Shromish".substring(0, nameFillLength);
            } else {
                str = str.substring(0, nameFillLength);
            }
        }

        return str;
    }

    public enum RenameBlockType
    {
        @SerializedName("0")
        PLAIN_TEXT, 
        @SerializedName("1")
        CUSTOM_PLAIN_TEXT,
        @SerializedName("2")
        NAME, 
        @SerializedName("3")
        NAME_2,
        @SerializedName("4")
        NAME_3, 
        @SerializedName("5")
        NAME_5, 
        @SerializedName("6")
        NAME_FILL,
        @SerializedName("7")
        POKE_NUM,
        @SerializedName("8")
        TYPE, 
        @SerializedName("9")
        GENDER, 
        @SerializedName("10")
        IV_AVG,
        @SerializedName("11")
        IV_RANGE, 
        @SerializedName("12")
        IV_MIN, 
        @SerializedName("13")
        IV_MAX, 
        @SerializedName("14")
        IV_COMB, 
        @SerializedName("15")
        IV_ATK, 
        @SerializedName("16")
        IV_DEF, 
        @SerializedName("17")
        IV_STA, 
        @SerializedName("18")
        IV_COMB_AVG, 
        @SerializedName("19")
        IV_COMB_RANGE, 
        @SerializedName("20")
        MOVESET, 
        @SerializedName("21")
        QUICK_TYPE, 
        @SerializedName("22")
        CHARGE_TYPE, 
        @SerializedName("23")
        CHARGE_TYPE2, 
        @SerializedName("24")
        QUICK_MOVE, 
        @SerializedName("25")
        CHARGE_MOVE, 
        @SerializedName("26")
        CHARGE_MOVE2, 
        @SerializedName("27")
        QUICK_CHARGE_TYPE, 
        @SerializedName("28")
        MOVE_RATING_OFF, 
        @SerializedName("29")
        MOVE_RATING_OFF2, 
        @SerializedName("30")
        MOVE_RATING_DEF,                 
        @SerializedName("31")
        MOVE_PERCENT_OFF, 
        @SerializedName("32")
        MOVE_PERCENT_OFF2, 
        @SerializedName("33")
        MOVE_PERCENT_DEF,
        @SerializedName("34")
        FAVORITE , 
        @SerializedName("35")
        POKE_LEVEL,
        @SerializedName("36")
        LEGACY,
        @SerializedName("37")
        LUCKY,
        @SerializedName("38")
        MULTI_COMB,
        @SerializedName("39")
        CP_PERFECTION,
        @SerializedName("40")
        MAX_CP, 
        @SerializedName("41")
        EVO_CP
        , 
        @SerializedName("42")
        HP, 
        @SerializedName("43")
        MAX_HP, 
        @SerializedName("44")
        EVO_HP
        , 
        @SerializedName("45")
        SUB_MOVE, 
        @SerializedName("46")
        MOVE_BAR1, 
        @SerializedName("47")
        MOVE_BAR2, 
        @SerializedName("48")
        POKE_NUM_3_DIGIT, 
        @SerializedName("49")
        SHADOW,
        @SerializedName("50")
        PURIFIED, 

        @SerializedName("51")
        PIV_LEAGUE, 
        @SerializedName("52")
        PIV_STAGE,
        @SerializedName("53")
        PIV_RANK_P,
        @SerializedName("54")
        PIV_RANK_P1,
        @SerializedName("55")
        PIV_RANK_P2,
        @SerializedName("56")
        PIV_RANK_N,
        @SerializedName("57")
        PIV_STATP_P,
        @SerializedName("58")
        PIV_STATP_P1,
        @SerializedName("59")
        PIV_STATP_P2, 

        @SerializedName("60")
        PIV_DUST,
        @SerializedName("61")
        PIV_CANDY,
        @SerializedName("62")
        PIV_SHADOW,
        @SerializedName("63")
        PIV_NAME_F, 
        @SerializedName("64")
        PIV_CANDY_XL, 
    }
}
