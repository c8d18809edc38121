/*
 * Holds the switches and optional type limits for a counter list, and turns them into a count and
 * a localized, comma-separated summary. numBattleFilters and battleFiltersDescription test the
 * same conditions, so for the same additionalOnly flag the count equals the number of parts in the
 * summary. The generation, type, move-type, unreleased, not-fully-evolved and multi-Pokemon
 * filters are always included. The mega, legendary, shadow and legacy-move switches are included
 * only when additionalOnly is false. The summary needs DATA_M.getM() for the localized type names.
 */
package com.zalrarix.pokegenie.BattleSimulator.Data;

import android.content.Context;
import android.text.TextUtils;

import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.pokegenie.DATA_M;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * Which Pokemon and moves the all-Pokemon counter list considers (DATA_M.battleFilterObject).
 */
public class BattleFilterObject {
    /**
     * All switches start off, so a new object filters nothing until the user turns something on.
     */
    public boolean showUnreleasedPokemon = false;
    public boolean hideMega = false;
    public boolean considerNotFullyEvolved = false;
    public boolean excludeLegendary = false;
    public boolean excludeShadow = false;
    public boolean hideLegacyMoves = false;
    public boolean allowMultiPoke = false;
    // empty = every generation
    public Set<Integer> generationSet = new HashSet<>();
    // null = any
    public String type;
    public String quickMoveType;
    public String chargeMoveType;

    public BattleFilterObject() {
    }

    /**
     * The number of filters in force. additionalOnly counts just the ones of the additional
     * filters screen (the setup screen shows the others as switches).
     */
    public int numBattleFilters(boolean additionalOnly) {
        int count = 0;
        if (showUnreleasedPokemon) {
            count++;
        }
        if (considerNotFullyEvolved) {
            count++;
        }
        if (allowMultiPoke) {
            count++;
        }
        // A null set counts the same as an empty one: no generation filter.
        if (generationSet != null && generationSet.size() > 0) {
            count++;
        }
        // Any non-null type string counts as one filter, whatever its content.
        if (type != null) {
            count++;
        }
        if (quickMoveType != null) {
            count++;
        }
        if (chargeMoveType != null) {
            count++;
        }
        // These four switches count only toward the full total, so with additionalOnly true they
        // are skipped.
        if (!additionalOnly) {
            if (hideMega) {
                count++;
            }
            if (excludeLegendary) {
                count++;
            }
            if (excludeShadow) {
                count++;
            }
            if (hideLegacyMoves) {
                count++;
            }
        }
        return count;
    }

    /**
     * The filters in force, comma separated.
     */
    public String battleFiltersDescription(boolean additionalOnly, Context context) {
        ArrayList<String> parts = new ArrayList<>();
        // Uses the same null and empty test as the count, so the two methods stay in step.
        if (generationSet != null && generationSet.size() > 0) {
            ArrayList<String> gens = new ArrayList<>();
            // The TreeSet sorts the generations in ascending order, so a set holding 3 and 1 is
            // shown as 1 then 3.
            for (Integer gen : new TreeSet<>(generationSet)) {
                gens.add(String.valueOf(gen));
            }
            // Example: generations {1, 3} are joined as "1/3", and that string becomes the single
            // format argument of the generation string resource.
            parts.add(String.format(context.getString(R.string.battle_filter_generation), TextUtils.join("/", gens)));
        }
        if (type != null) {
            // The stored key is shown as its localized type name.
            parts.add(String.format(context.getString(R.string.battle_filter_type), DATA_M.getM().localizedType(type)));
        }
        if (quickMoveType != null) {
            parts.add(String.format(context.getString(R.string.battle_filter_quick_type), DATA_M.getM().localizedType(quickMoveType)));
        }
        if (chargeMoveType != null) {
            parts.add(String.format(context.getString(R.string.battle_filter_charge_type), DATA_M.getM().localizedType(chargeMoveType)));
        }
        if (showUnreleasedPokemon) {
            parts.add(context.getString(R.string.battle_filter_unreleased));
        }
        if (considerNotFullyEvolved) {
            parts.add(context.getString(R.string.battle_filter_not_fully_evolved));
        }
        if (allowMultiPoke) {
            parts.add(context.getString(R.string.battle_filter_multi_poke));
        }
        // Same split as the count: these four parts are added only for the full description.
        if (!additionalOnly) {
            if (hideMega) {
                parts.add(context.getString(R.string.battle_filter_hide_mega));
            }
            if (excludeLegendary) {
                parts.add(context.getString(R.string.battle_filter_exclude_legendary));
            }
            if (excludeShadow) {
                parts.add(context.getString(R.string.battle_filter_exclude_shadow));
            }
            if (hideLegacyMoves) {
                parts.add(context.getString(R.string.battle_filter_hide_legacy));
            }
        }
        // With no filter in force the list is empty and the result is an empty string.
        return TextUtils.join(", ", parts);
    }
}
