/*
 * Holds the rename settings: thresholds, symbol strings for types, favorites and markers, chosen
 * display-style indices, and a set of built-in and user-made templates (block chains). It also
 * picks which template to apply to one ScanResultObject. The constructor calls
 * setupRecommendedBlocks, which stores the Context, builds the style option lists and the five
 * built-in chains, and restores each built-in chain's usage condition from the plain int fields.
 * saveRecommendedListCondtions writes those conditions back. currentRenameBlock tries a fixed
 * priority of conditions, each looked up by findBlockWithCondition over the built-in chains and
 * then the custom chains, and otherwise falls back to the chain whose id equals
 * selectedTemplateId. Fields marked transient are runtime-only and are rebuilt from the Context,
 * and migrateDate resets fields that older stored data may lack.
 */
package com.zalrarix.pokegenie.Rename;

import android.content.Context;

import com.zalrarix.pokegenie.PvPIV.PvPCalcResult;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.ScanResultObject;

import java.util.ArrayList;
import java.util.Iterator;

public class RenamePreferences {

    /**
     * Set only in setupRecommendedBlocks and read by setupPreferenceArrays and
     * typeDisplayFormatTitleForIndex, so both of those need setupRecommendedBlocks to have run
     * first.
     */
    private transient Context mContext;
    /**
     * Direct handles to the five built-in chains created in setupRecommendedBlocks. They are
     * transient, so their usageCondition survives only through the recommendedCondition ints
     * below.
     */
    public transient RenameBlockChain recommendedblock1 = null;
    public transient RenameBlockChain recommendedblock2 = null;
    public transient RenameBlockChain recommendedblock3 = null;
    public transient RenameBlockChain recommendedblock4 = null;
    public transient RenameBlockChain recommendedblock5 = null;

    /**
     * Persisted copies of the built-in chains' usageCondition values, with 0 meaning no condition.
     * setupRecommendedBlocks reads them into the chains and saveRecommendedListCondtions copies
     * them back, so call the save before storing these preferences or changed conditions are lost.
     */
    public int recommendedCondition1 = 0;
    public int recommendedCondition2 = 0;
    public int recommendedCondition3 = 0;
    public int recommendedCondition4 = 0;
    public int recommendedCondition5 = 0;

    public boolean ivSectionShowAll = false;
    public boolean moveSectionShowAll = false;
    public boolean invertIVComb = false;
    public boolean invertTotalIV = false;

    /**
     * Whole-number percentages compared against the rounded IV percentage in currentRenameBlock.
     * tradeLvlThreshold is a level that is turned into a level index before the comparison.
     */
    public int highIVThreshold = 80;
    public int tradeIVThreshold = 50;
    public float tradeLvlThreshold = 25.0f;

    public transient ArrayList<RenameSettingsDetailsObject> ivFormatArray = null;
    public transient ArrayList<RenameSettingsDetailsObject> ivStatsOrderArray = null;
    public transient ArrayList<RenameSettingsDetailsObject> ivStatsDisplayStyleArray = null;
    public transient ArrayList<RenameSettingsDetailsObject> levelDisplayStyleArray = null;

    /**
     * Id of the fallback chain. The default 3 matches the third built-in chain, since built-in ids
     * are 1 to 5.
     */
    public int selectedTemplateId = 3;
    /**
     * One more than the largest custom template id found during setup, and never below 101, which
     * keeps it clear of the built-in ids 1 to 5.
     */
    public transient int curId = 100;
    public boolean autoPasteTemplate = true;

    /**
     * Indices into ivFormatArray, ivStatsOrderArray, ivStatsDisplayStyleArray and
     * levelDisplayStyleArray. typeDisplayStyle instead takes the values 0 to 4 used by
     * typeDisplayFormatTitleForIndex.
     */
    public int ivDisplayStyle = 0;
    public int ivStatsOrder = 0;
    public int ivStatsDisplayStyle = 0;
    public int levelDisplayStyle = 0;
    public int typeDisplayStyle = 0;

    /**
     * Default per-type symbol strings. They are read by customSymbolForType and replaced by
     * setCustomTypeString.
     */
    public String customNormal      = "\u2299";
    public String customFighting    = "\u30e1";
    public String customFlying      = "\u0c6f";
    public String customPoison      = "\u1e8d";
    public String customGround      = "\u23da";
    public String customRock        = "\u2617";
    public String customBug         = "\u0c25";
    public String customGhost       = "\u2020";
    public String customSteel       = "\u25a8";
    public String customFire        = "\u098c";
    public String customWater       = "\u2f2e";
    public String customGrass       = "\u273f";
    public String customElectric    = "\u03df";
    public String customPsychic     = "\u262f";
    public String customIce         = "\u2042";
    public String customDragon      = "\ubfc5";
    public String customFairy       = "\u2661";
    public String customDark        = "\u25d0";

    /**
     * Strings for favorite slots 1 to 5, reached by index through getFavString and setFavString.
     */
    public String fav1String = "\u2081";
    public String fav2String = "\u2082";
    public String fav3String = "\u2083";
    public String fav4String = "\u2084";
    public String fav5String = "\u2085";

    // Default symbols used in rename
    public static final transient String defaultLucky = "\u24c1";
    public static final transient String defaultLegacy = "\u3229";
    public static final transient String defaultMultiIV = "*";
    public static final transient String defaultSubmove = "-";
    public static final transient String defaultUnknownIV = "\u25cb";
    public static final transient String defaultShadow = "\u25cf";
    public static final transient String defaultPurified = "\u25cb";
    public static final transient String defaultGreatLeague = "\u24bc";
    public static final transient String defaultUltraLeague = "\u24ca";
    public static final transient String defaultLittleLeague = "\u24db";

    /**
     * User-editable copies of the default markers. migrateDate puts the defaults back for fields
     * added after the stored versionNum.
     */
    public String customLucky = defaultLucky;
    public String customLegacy = defaultLegacy;
    public String customMultiIV = defaultMultiIV;
    public String customSubmove = defaultSubmove;
    public String customUnknownIV = defaultUnknownIV;
    public String customShadow = defaultShadow;
    public String customPurified = defaultPurified;
    public String customGreatLeague = defaultGreatLeague;
    public String customUltraLeague = defaultUltraLeague;
    public String customLittleLeague = defaultLittleLeague;

    /**
     * Compared with the PvP rank average times 100 in currentRenameBlock, so 90 means a rankAvg of
     * at least 0.90. When PvPIvTarget is true, a scanned object marked pvpSelected qualifies for
     * condition 15 without any rank check.
     */
    public double PvPIvThreshold = 90;
    public boolean PvPIvTarget = true;

    /**
     * Version stamp of the stored data. It is compared in migrateDate and then overwritten with
     * the version passed in.
     */
    public int versionNum = 0;

    // templates
    public transient ArrayList<RenameBlockChain> recommendedTemplate;
    /**
     * User-made chains, and the only template list that is persisted here. Their ids decide curId
     * and they are searched after the built-in chains.
     */
    public ArrayList<RenameBlockChain> customTemplates = new ArrayList<>();

    public RenamePreferences(Context context)
    {
        // Runs before the locale check. It builds the built-in chains and option lists while
        // customTemplates is still empty, so curId starts at 101.
        setupRecommendedBlocks(context);

        String curLocale = GFun.CURRENT_LOCAL(context);
        // Picks the default type display style from the locale: "jap" gives 0, "ch-t" gives 1,
        // "ch-s" gives 2, and every other locale gives 3, the symbol style in
        // typeDisplayFormatTitleForIndex.
        if (curLocale.equals("jap"))
        {
            typeDisplayStyle = 0;
        }
        else if (curLocale.equals("ch-t"))
        {
            typeDisplayStyle = 1;
        }
        else if (curLocale.equals("ch-s"))
        {
            typeDisplayStyle = 2;
        }
        else
        {
            typeDisplayStyle = 3;
        }
    }

    private RenameBlockChain findBlockWithCondition(int condition)
    {
        // 0 means unassigned, so it never matches a chain even if many chains still carry the
        // default 0.
        if (condition == 0) return null;

        ArrayList<RenameBlockChain> blockChains;
        RenameBlockChain curChain;
        // Built-in chains are checked before custom ones and the first match wins. If a condition
        // sits on both lists, the built-in chain is returned.
        if (recommendedTemplate != null)
        {
            blockChains = recommendedTemplate;
            Iterator<RenameBlockChain> iterator = blockChains.iterator();
            while (iterator.hasNext()) {
                curChain = iterator.next();
                if (curChain.usageCondition == condition) return curChain;
            }
        }

        if (customTemplates != null)
        {
            blockChains = customTemplates;
            Iterator<RenameBlockChain> iterator = blockChains.iterator();
            while (iterator.hasNext()) {
                curChain = iterator.next();
                if (curChain.usageCondition == condition) return curChain;
            }
        }

        return null;
    }

    public void clearCondition(int condition)
    {
        // Condition 0 is the cleared value itself, so there is nothing to reset.
        if (condition == 0) return;

        ArrayList<RenameBlockChain> blockChains;
        RenameBlockChain curChain;
        if (recommendedTemplate != null)
        {
            blockChains = recommendedTemplate;
            Iterator<RenameBlockChain> iterator = blockChains.iterator();
            while (iterator.hasNext()) {
                curChain = iterator.next();
                // Resets every match, not just the first, so after this call no chain in either
                // list holds the condition.
                if (curChain.usageCondition == condition) curChain.usageCondition = 0;
            }
        }

        if (customTemplates != null)
        {
            blockChains = customTemplates;
            Iterator<RenameBlockChain> iterator = blockChains.iterator();
            while (iterator.hasNext()) {
                curChain = iterator.next();
                if (curChain.usageCondition == condition) curChain.usageCondition = 0;
            }
        }
    }

    // Find the current block to be used for renaming given the Pokemon's current state
    public RenameBlockChain currentRenameBlock(ScanResultObject singleObj)
    {
        RenameBlockChain curSelection = null;

        int curCondition = 0;

        // Consider favorites first
        curCondition = singleObj.favSelection;
        // favSelection is used as the condition number as it stands. A value of 0 finds nothing
        // and the search goes on to the next check.
        curSelection = findBlockWithCondition(curCondition);
        if (curSelection != null) return curSelection;

        // Perfect IV?
        curCondition = (singleObj.isPerfectIV()) ? 11 : 0;
        // Each check below builds one condition, or 0 when it doesn't apply, and returns the first
        // chain holding it. The order is favorite, then 11, 14, 12, 15, 13, 10, and that order
        // decides which chain wins when several match.
        curSelection = findBlockWithCondition(curCondition);
        if (curSelection != null) return curSelection;

        // Second charge move?
        curCondition = (GFun.isValidString(singleObj.chargeMove2)) ? 14 : 0;
        curSelection = findBlockWithCondition(curCondition);
        if (curSelection != null) return curSelection;

        // High IV%?
        int ivPer = (int)(singleObj.ivPercentage * 100 + 0.5f);
        // Rounds the fraction to a whole percent. For example 0.795 becomes 79.5 plus 0.5, which
        // is 80.0, truncated to 80, and that meets the default threshold of 80 for condition 12.
        // The same ivPer is reused for the trade check below.
        curCondition = (ivPer >= highIVThreshold) ? 12 : 0;
        curSelection = findBlockWithCondition(curCondition);
        if (curSelection != null) return curSelection;

        // PvP: selected as target, or good enough rank
        PvPCalcResult pvpResult = singleObj.getCurrentPvPResult(-1);
        // Reset here because the previous value may still be 12, and a non-null pvpResult that
        // qualifies neither way must look up 0 instead.
        curCondition = 0;
        if (pvpResult != null) {
            boolean statusOK = (singleObj.pvpSelected && PvPIvTarget);
            if (statusOK) curCondition = 15;

            // The rank test only runs when the target rule didn't already apply and the status is
            // 1 or 3. For example rankAvg 0.92 gives 92, which meets the default 90.
            if (curCondition == 0 && (pvpResult.status == 1 || pvpResult.status == 3))
            {

                if (pvpResult.rankAvg * 100 >= PvPIvThreshold) curCondition = 15;
            }
        }

        curSelection = findBlockWithCondition(curCondition);
        if (curSelection != null) return curSelection;

        // Filtering for trade IVs
        boolean isEligible = !singleObj.isLuckyPokemon && ivPer <= tradeIVThreshold
                && DATA_M.getM().levelToIndex(singleObj.pokemonLevelUpperForced()) >= DATA_M.getM().levelToIndexFloat(tradeLvlThreshold);
        // Trade condition 13 needs all three parts: not lucky, ivPer at or below tradeIVThreshold
        // (for example 48 against 50), and a level index at or above the index of
        // tradeLvlThreshold. Both levels are compared as indices in the DATA_M table rather than
        // as raw floats.
        curCondition = (isEligible) ? 13 : 0;
        curSelection = findBlockWithCondition(curCondition);
        if (curSelection != null) return curSelection;

        // Fully evolved Pokemon
        curCondition = (!DATA_M.getM().pokemonCanEvolveGen3(singleObj.getPokemonNumber())) ? 10 : 0;
        // Condition 10 applies when pokemonCanEvolveGen3 reports that the species number cannot
        // evolve.
        curSelection = findBlockWithCondition(curCondition);
        if (curSelection != null) return curSelection;

        // Fall back to the selected template
        if (recommendedTemplate != null)
        {
            // Fallback by id rather than by condition. Built-in chains are searched first, so a
            // custom chain with a duplicate id in the range 1 to 5 would never be chosen.
            ArrayList<RenameBlockChain> blockChains = recommendedTemplate;
            Iterator<RenameBlockChain> iterator = blockChains.iterator();
            Object nextObj;
            while (iterator.hasNext()) {
                nextObj = iterator.next();
                RenameBlockChain renameBlockChain = (RenameBlockChain) nextObj;
                if (renameBlockChain.id == selectedTemplateId) return (RenameBlockChain) nextObj;
            }
        }

        if (customTemplates != null)
        {
            ArrayList<RenameBlockChain> blockChains = customTemplates;
            Iterator<RenameBlockChain> iterator = blockChains.iterator();
            Object nextObj;
            while (iterator.hasNext()) {
                nextObj = iterator.next();
                RenameBlockChain renameBlockChain = (RenameBlockChain) nextObj;
                if (renameBlockChain.id == selectedTemplateId) return (RenameBlockChain) nextObj;
            }
        }

        // Always null here, because the last lookup above failed. The caller gets null when
        // selectedTemplateId matches no chain in either list.
        return curSelection;
    }

    public void migrateDate(int tmpVersion)
    {
        // The version blocks add up: a stored version of 2 runs the "< 4" and "< 3" blocks, and a
        // version of 0 runs all four. Each block resets only the fields added in later versions.
        if (versionNum < 4)
        {
            customLittleLeague = defaultLittleLeague;
        }

        if (versionNum < 3)
        {
            customGreatLeague = defaultGreatLeague;
            customUltraLeague = defaultUltraLeague;
            PvPIvThreshold = 90;
            PvPIvTarget = true;
        }

        if (versionNum < 2)
        {
            customShadow = defaultShadow;
            customPurified = defaultPurified;
        }

        if (versionNum < 1)
        {
            highIVThreshold = 80;
            tradeIVThreshold = 50;
            tradeLvlThreshold = 25.0f;

            // Fills customUnknownIV only when it is missing from the stored data, using
            // defaultShadow when ivStatsDisplayStyle is 0 and defaultUnknownIV otherwise.
            if (customUnknownIV == null)
            {
                if (ivStatsDisplayStyle == 0)
                {
                    customUnknownIV = defaultShadow;
                }
                else
                {
                    customUnknownIV = defaultUnknownIV;
                }
            }
        }

        // Runs after all checks, so each migration block runs at most once per stored version.
        versionNum = tmpVersion;
    }

    public void saveRecommendedListCondtions()
    {
        // A null handle leaves the stored int unchanged, which can happen if
        // setupRecommendedBlocks has not run.
        if (recommendedblock1 != null) recommendedCondition1 = recommendedblock1.usageCondition;
        if (recommendedblock2 != null) recommendedCondition2 = recommendedblock2.usageCondition;
        if (recommendedblock3 != null) recommendedCondition3 = recommendedblock3.usageCondition;
        if (recommendedblock4 != null) recommendedCondition4 = recommendedblock4.usageCondition;
        if (recommendedblock5 != null) recommendedCondition5 = recommendedblock5.usageCondition;
    }

    public RenameSettingsDetailsObject selectedIvFormatObject()
    {
        // Returns null when the arrays have not been built or the stored index is out of range,
        // for example an index of 9 against the eight IV formats. The three methods below guard
        // the same way.
        if (ivFormatArray != null && ivDisplayStyle >= 0 && ivDisplayStyle < ivFormatArray.size())
        {
            return ivFormatArray.get(ivDisplayStyle);
        }
        return null;
    }

    public RenameSettingsDetailsObject selectedIvStatsDisplayStyleObject()
    {
        if (ivStatsDisplayStyleArray != null && ivStatsDisplayStyle >= 0 && ivStatsDisplayStyle < ivStatsDisplayStyleArray.size())
        {
            return ivStatsDisplayStyleArray.get(ivStatsDisplayStyle);
        }
        return null;
    }

    public RenameSettingsDetailsObject selectedIvStatsOrderObject()
    {
        if (ivStatsOrderArray != null && ivStatsOrder >= 0 && ivStatsOrder < ivStatsOrderArray.size())
        {
            return ivStatsOrderArray.get(ivStatsOrder);
        }
        return null;
    }

    public RenameSettingsDetailsObject selectedlevelDisplayStyleObject()
    {
        if (levelDisplayStyleArray != null && levelDisplayStyle >= 0 && levelDisplayStyle < levelDisplayStyleArray.size())
        {
            return levelDisplayStyleArray.get(levelDisplayStyle);
        }
        return null;
    }

    public String selectedtypeDisplayStyleTitle()
    {
        // Depends on mContext, so it is only usable after setupRecommendedBlocks.
        return typeDisplayFormatTitleForIndex(typeDisplayStyle);
    }

    public void setCustomTypeString(String curType, String tmpStr)
    {
        // Matching ignores case, so "fire" and "FIRE" both set customFire. An unknown type name
        // changes nothing, and a null curType throws NullPointerException.
        if (curType.compareToIgnoreCase("Normal") == 0)
        {
            customNormal = tmpStr;
        }
        else if (curType.compareToIgnoreCase("Fighting") == 0)
        {
            customFighting = tmpStr;
        }
        else if (curType.compareToIgnoreCase("Flying") == 0)
        {
            customFlying = tmpStr;
        }
        else if (curType.compareToIgnoreCase("Poison") == 0)
        {
            customPoison = tmpStr;
        }
        else if (curType.compareToIgnoreCase("Ground") == 0)
        {
            customGround = tmpStr;
        }
        else if (curType.compareToIgnoreCase("Rock") == 0)
        {
            customRock = tmpStr;
        }
        else if (curType.compareToIgnoreCase("Bug") == 0)
        {
            customBug = tmpStr;
        }
        else if (curType.compareToIgnoreCase("Ghost") == 0)
        {
            customGhost = tmpStr;
        }
        else if (curType.compareToIgnoreCase("Steel") == 0)
        {
            customSteel = tmpStr;
        }
        else if (curType.compareToIgnoreCase("Fire") == 0)
        {
            customFire = tmpStr;
        }
        else if (curType.compareToIgnoreCase("Water") == 0)
        {
            customWater = tmpStr;
        }
        else if (curType.compareToIgnoreCase("Grass") == 0)
        {
            customGrass = tmpStr;
        }
        else if (curType.compareToIgnoreCase("Electric") == 0)
        {
            customElectric = tmpStr;
        }
        else if (curType.compareToIgnoreCase("Psychic") == 0)
        {
            customPsychic = tmpStr;
        }
        else if (curType.compareToIgnoreCase("Ice") == 0)
        {
            customIce = tmpStr;
        }
        else if (curType.compareToIgnoreCase("Dragon") == 0)
        {
            customDragon = tmpStr;
        }
        else if (curType.compareToIgnoreCase("Dark") == 0)
        {
            customDark = tmpStr;
        }
        else if (curType.compareToIgnoreCase("Fairy") == 0)
        {
            customFairy = tmpStr;
        }
    }

    public String getFavString(int index)
    {
        // Indices other than 1 to 5 return the empty string.
        String myStr = "";
        if (index == 1)
            myStr = fav1String;
        else if (index == 2)
            myStr = fav2String;
        else if (index == 3)
            myStr = fav3String;
        else if (index == 4)
            myStr = fav4String;
        else if (index == 5)
            myStr = fav5String;
        return myStr;
    }

    public void setFavString(int index, String newStr)
    {
        // Indices other than 1 to 5 are ignored with no error.
        if (index == 1)
            fav1String = newStr;
        else if (index == 2)
            fav2String = newStr;
        else if (index == 3)
            fav3String = newStr;
        else if (index == 4)
            fav4String = newStr;
        else if (index == 5)
            fav5String = newStr;
    }

    public String customSymbolForType(String curType)
    {
        // Same case-insensitive matching as setCustomTypeString. It returns the empty string for a
        // name it doesn't know.
        if (curType.compareToIgnoreCase("Normal") == 0)
        {
            return customNormal;
        }
        else if (curType.compareToIgnoreCase("Fighting") == 0)
        {
            return customFighting;
        }
        else if (curType.compareToIgnoreCase("Flying") == 0)
        {
            return customFlying;
        }
        else if (curType.compareToIgnoreCase("Poison") == 0)
        {
            return customPoison;
        }
        else if (curType.compareToIgnoreCase("Ground") == 0)
        {
            return customGround;
        }
        else if (curType.compareToIgnoreCase("Rock") == 0)
        {
            return customRock;
        }
        else if (curType.compareToIgnoreCase("Bug") == 0)
        {
            return customBug;
        }
        else if (curType.compareToIgnoreCase("Ghost") == 0)
        {
            return customGhost;
        }
        else if (curType.compareToIgnoreCase("Steel") == 0)
        {
            return customSteel;
        }
        else if (curType.compareToIgnoreCase("Fire") == 0)
        {
            return customFire;
        }
        else if (curType.compareToIgnoreCase("Water") == 0)
        {
            return customWater;
        }
        else if (curType.compareToIgnoreCase("Grass") == 0)
        {
            return customGrass;
        }
        else if (curType.compareToIgnoreCase("Electric") == 0)
        {
            return customElectric;
        }
        else if (curType.compareToIgnoreCase("Psychic") == 0)
        {
            return customPsychic;
        }
        else if (curType.compareToIgnoreCase("Ice") == 0)
        {
            return customIce;
        }
        else if (curType.compareToIgnoreCase("Dragon") == 0)
        {
            return customDragon;
        }
        else if (curType.compareToIgnoreCase("Dark") == 0)
        {
            return customDark;
        }
        else if (curType.compareToIgnoreCase("Fairy") == 0)
        {
            return customFairy;
        }

        return "";
    }

    public void setupPreferenceArrays()
    {
        // Each entry pairs a localized title with a sample preview string. The list position is
        // the stored ivDisplayStyle value, so add new entries at the end: inserting or reordering
        // entries would point saved indices at different formats.
        ArrayList<RenameSettingsDetailsObject> tmpArray = new ArrayList<>();
        tmpArray.add(new RenameSettingsDetailsObject(mContext.getResources().getString(R.string.IV_Format_superscript), "\u2078\u00b2"));
        tmpArray.add(new RenameSettingsDetailsObject(mContext.getResources().getString(R.string.IV_Format_regular), "82"));
        tmpArray.add(new RenameSettingsDetailsObject(mContext.getResources().getString(R.string.IV_Format_percent), "82%"));
        tmpArray.add(new RenameSettingsDetailsObject(mContext.getResources().getString(R.string.IV_Format_45), "37"));
        tmpArray.add(new RenameSettingsDetailsObject(mContext.getResources().getString(R.string.IV_Format_45_circle), "\u32b2"));
        tmpArray.add(new RenameSettingsDetailsObject(mContext.getResources().getString(R.string.Subscript), "\u2088\u2082"));
        tmpArray.add(new RenameSettingsDetailsObject(mContext.getResources().getString(R.string.regular_number_2_digits), "09"));
        tmpArray.add(new RenameSettingsDetailsObject(mContext.getResources().getString(R.string.out_of_45_2_digits), "04"));
        ivFormatArray = tmpArray;

        String atkStr = mContext.getResources().getString(R.string.iv_ATK);
        String defStr = mContext.getResources().getString(R.string.iv_DEF);
        String staStr = mContext.getResources().getString(R.string.iv_STA);

        // Two stat orders, each titled with the localized stat labels joined by "-" and marked
        // with hideDetails set to true.
        ArrayList<RenameSettingsDetailsObject> tmpArray2 = new ArrayList<>();
        RenameSettingsDetailsObject newDetails = new RenameSettingsDetailsObject(atkStr + "-" + defStr + "-" + staStr, "15-13-9");
        newDetails.hideDetails = true; tmpArray2.add(newDetails);
        newDetails = new RenameSettingsDetailsObject(staStr + "-" + atkStr + "-" + defStr, "9-15-13");
        newDetails.hideDetails = true; tmpArray2.add(newDetails);
        ivStatsOrderArray = tmpArray2;

        // Position here is the stored ivStatsDisplayStyle. migrateDate's check for 0 refers to the
        // first entry.
        ArrayList<RenameSettingsDetailsObject> tmpArray3 = new ArrayList<>();
        tmpArray3.add(new RenameSettingsDetailsObject(mContext.getResources().getString(R.string.IV_DisplayStyle_black), "\u24ef\u24ed\u277e"));
        tmpArray3.add(new RenameSettingsDetailsObject(mContext.getResources().getString(R.string.IV_DisplayStyle_white), "\u246e\u246c\u2468"));
        tmpArray3.add(new RenameSettingsDetailsObject(mContext.getResources().getString(R.string.IV_DisplayStyle_hex), "FD9"));
        tmpArray3.add(new RenameSettingsDetailsObject(mContext.getResources().getString(R.string.IV_DisplayStyle_num), "15-13-9"));
        tmpArray3.add(new RenameSettingsDetailsObject(mContext.getResources().getString(R.string.black_circle_exact_iv_title), mContext.getResources().getString(R.string.black_circle_exact_iv)));
        tmpArray3.add(new RenameSettingsDetailsObject(mContext.getResources().getString(R.string.black_circle_15_title), mContext.getResources().getString(R.string.black_circle_15)));
        tmpArray3.add(new RenameSettingsDetailsObject(mContext.getResources().getString(R.string.number_0_pad), "151309"));
        tmpArray3.add(new RenameSettingsDetailsObject(mContext.getResources().getString(R.string.number_last_digit), "539"));
        ivStatsDisplayStyleArray = tmpArray3;

        // Position here is the stored levelDisplayStyle. Two entries reuse the superscript and
        // subscript titles from the IV format list.
        ArrayList<RenameSettingsDetailsObject> tmpArray4 = new ArrayList<>();
        tmpArray4.add(new RenameSettingsDetailsObject(mContext.getResources().getString(R.string.levelStyle_circled), "\u2473\u00bd"));
        tmpArray4.add(new RenameSettingsDetailsObject(mContext.getResources().getString(R.string.levelStyle_half), "20\u00bd"));
        tmpArray4.add(new RenameSettingsDetailsObject(mContext.getResources().getString(R.string.levelStyle_5), "20.5"));
        tmpArray4.add(new RenameSettingsDetailsObject(mContext.getResources().getString(R.string.IV_Format_superscript), "\u00b2\u2070\u207a"));
        tmpArray4.add(new RenameSettingsDetailsObject(mContext.getResources().getString(R.string.Subscript), "\u2082\u2080\u208a"));
        levelDisplayStyleArray = tmpArray4;
    }

    public void setupRecommendedBlocks(Context context)
    {
        // Must be assigned before setupPreferenceArrays, which reads the context's resources.
        mContext = context;
        setupPreferenceArrays();

        // Starts at 100, so the ids of loaded custom templates can only raise it. With custom ids
        // 101 and 107, curId becomes 108, and with none it is 101.
        int maxId = 100;
        Iterator<RenameBlockChain> iterator = customTemplates.iterator();
        while (iterator.hasNext()) {
            RenameBlockChain nextObject = iterator.next();
            maxId = Math.max(maxId, nextObject.id);
        }

        // Rebuilt from scratch on each call. Repeat calls create new chain objects, and changes
        // made to the old built-in chains survive only through the recommendedCondition ints.
        recommendedTemplate = new ArrayList<>();

        curId = maxId + 1;

        String blockStr = mContext.getString(R.string.block_name);
        String ivStr = mContext.getString(R.string.block_iv_avg);
        String ivCombStr = mContext.getString(R.string.block_iv_comb);
        String levelStr = mContext.getString(R.string.block_level);
        String moveStr = mContext.getString(R.string.block_move_type);
        mContext.getString(R.string.block_moveset);

        // Built-in chain 1 holds the favorite, name fill and IV average blocks, in that order. The
        // chains that follow add blocks to the same base pattern.
        RenameBlockChain tmpInfo = new RenameBlockChain();
        tmpInfo.id = 1;
        tmpInfo.name = blockStr + " - " + ivStr;
        RenameBlock tmpBlock = new RenameBlock();
        tmpBlock.type = RenameBlock.RenameBlockType.FAVORITE;
        tmpInfo.blockChain.add(tmpBlock);
        tmpBlock = new RenameBlock();
        tmpBlock.type = RenameBlock.RenameBlockType.NAME_FILL;
        tmpInfo.blockChain.add(tmpBlock);
        tmpBlock = new RenameBlock();
        tmpBlock.type = RenameBlock.RenameBlockType.IV_AVG;
        tmpInfo.blockChain.add(tmpBlock);
        recommendedTemplate.add(tmpInfo);
        recommendedblock1 = tmpInfo;
        // Restores the persisted condition into the new chain. It must read recommendedCondition1
        // before any save, or the stored value would be overwritten.
        tmpInfo.usageCondition = recommendedCondition1;

        tmpInfo = new RenameBlockChain();
        tmpInfo.id = 2;
        tmpInfo.name = blockStr + " - " + ivStr + " - " + levelStr;
        tmpBlock = new RenameBlock();
        tmpBlock.type = RenameBlock.RenameBlockType.FAVORITE;
        tmpInfo.blockChain.add(tmpBlock);
        tmpBlock = new RenameBlock();
        tmpBlock.type = RenameBlock.RenameBlockType.NAME_FILL;
        tmpInfo.blockChain.add(tmpBlock);
        tmpBlock = new RenameBlock();
        tmpBlock.type = RenameBlock.RenameBlockType.IV_AVG;
        tmpInfo.blockChain.add(tmpBlock);
        tmpBlock = new RenameBlock();
        tmpBlock.type = RenameBlock.RenameBlockType.POKE_LEVEL;
        tmpInfo.blockChain.add(tmpBlock);
        recommendedTemplate.add(tmpInfo);
        recommendedblock2 = tmpInfo;
        tmpInfo.usageCondition = recommendedCondition2;

        tmpInfo = new RenameBlockChain();
        tmpInfo.id = 3;
        tmpInfo.name = blockStr + " - " + ivCombStr + " - " + ivStr + " - " + levelStr;
        tmpBlock = new RenameBlock();
        tmpBlock.type = RenameBlock.RenameBlockType.FAVORITE;
        tmpInfo.blockChain.add(tmpBlock);
        tmpBlock = new RenameBlock();
        tmpBlock.type = RenameBlock.RenameBlockType.NAME_FILL;
        tmpInfo.blockChain.add(tmpBlock);
        tmpBlock = new RenameBlock();
        tmpBlock.type = RenameBlock.RenameBlockType.IV_COMB;
        tmpInfo.blockChain.add(tmpBlock);
        tmpBlock = new RenameBlock();
        tmpBlock.type = RenameBlock.RenameBlockType.IV_AVG;
        tmpInfo.blockChain.add(tmpBlock);
        tmpBlock = new RenameBlock();
        tmpBlock.type = RenameBlock.RenameBlockType.POKE_LEVEL;
        tmpInfo.blockChain.add(tmpBlock);
        recommendedTemplate.add(tmpInfo);
        recommendedblock3 = tmpInfo;
        tmpInfo.usageCondition = recommendedCondition3;

        tmpInfo = new RenameBlockChain();
        tmpInfo.id = 4;
        tmpInfo.name = blockStr + " - " + ivStr + " - " + moveStr + " - " + levelStr;
        tmpBlock = new RenameBlock();
        tmpBlock.type = RenameBlock.RenameBlockType.FAVORITE;
        tmpInfo.blockChain.add(tmpBlock);
        tmpBlock = new RenameBlock();
        tmpBlock.type = RenameBlock.RenameBlockType.NAME_FILL;
        tmpInfo.blockChain.add(tmpBlock);
        tmpBlock = new RenameBlock();
        tmpBlock.type = RenameBlock.RenameBlockType.IV_AVG;
        tmpInfo.blockChain.add(tmpBlock);
        tmpBlock = new RenameBlock();
        tmpBlock.type = RenameBlock.RenameBlockType.QUICK_CHARGE_TYPE;
        tmpInfo.blockChain.add(tmpBlock);
        tmpBlock = new RenameBlock();
        tmpBlock.type = RenameBlock.RenameBlockType.POKE_LEVEL;
        tmpInfo.blockChain.add(tmpBlock);
        recommendedTemplate.add(tmpInfo);
        recommendedblock4 = tmpInfo;
        tmpInfo.usageCondition = recommendedCondition4;

        // The fifth chain has a fixed title instead of localized parts and uses only the PvP block
        // types.
        tmpInfo = new RenameBlockChain();
        tmpInfo.id = 5;
        tmpInfo.name = "PvP IV";
        tmpBlock = new RenameBlock();
        tmpBlock.type = RenameBlock.RenameBlockType.PIV_LEAGUE;
        tmpInfo.blockChain.add(tmpBlock);
        tmpBlock = new RenameBlock();
        tmpBlock.type = RenameBlock.RenameBlockType.PIV_SHADOW;
        tmpInfo.blockChain.add(tmpBlock);
        tmpBlock = new RenameBlock();
        tmpBlock.type = RenameBlock.RenameBlockType.PIV_NAME_F;
        tmpInfo.blockChain.add(tmpBlock);
        tmpBlock = new RenameBlock();
        tmpBlock.type = RenameBlock.RenameBlockType.PIV_RANK_P1;
        tmpInfo.blockChain.add(tmpBlock);
        recommendedTemplate.add(tmpInfo);
        recommendedblock5 = tmpInfo;
        tmpInfo.usageCondition = recommendedCondition5;
    }

    public String typeDisplayFormatTitleForIndex(int index)
    {
        // Index 4 is the custom style. Any index outside 0 to 4 returns the empty string.
        String myStr = "";

        if (index == 0)
        {
            myStr = mContext.getResources().getString(R.string.typeStyle_jap);
        }
        else if (index == 1)
        {
            myStr = mContext.getResources().getString(R.string.typeStyle_twcn);
        }
        else if (index == 2)
        {
            myStr = mContext.getResources().getString(R.string.typeStyle_zhcn);
        }
        else if (index == 3)
        {
            myStr = mContext.getResources().getString(R.string.typeStyle_symbol);
        }
        else if (index == 4)
        {
            myStr = mContext.getResources().getString(R.string.typeStyle_custom);
        }

        return myStr;
    }
}
