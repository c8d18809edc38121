/*
 * Gathers stateless helpers used across the app: text capitalization and parsing with zero
 * fallbacks, form and ID string building and parsing, level and index conversion, colors and view
 * sizing, localized labels, alert dialogs and expand or collapse animations. Some methods read
 * shared state: trainerLevel and pokemonNumsArray from the DataManager returned by DATA_M.getM(),
 * and the search-string dictionaries from GlobalState.sharedState(), so those must be set up
 * before the methods are called. The ID helpers form pairs: uniquePokeId and uniquePokeIdNorm
 * build "number_form" strings that pokeNumFromId splits back. The index helpers map a dense
 * 0-based index to numbers, where positions past numSequentialPokemonNum are looked up in
 * pokemonNumsArray. The public static non-final fields, such as the timeouts, level50Max and
 * lastTime, are global state that every caller shares.
 */
package com.zalrarix.pokegenie.pokegenie;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import androidx.appcompat.app.AlertDialog;

import com.zalrarix.pokegenie.BattleSimulator.Data.PokemonID;
import com.zalrarix.pokegenie.HelperObjects.SortTypeObject;
import com.zalrarix.pokegenie.R;
import com.google.gson.annotations.SerializedName;

import java.text.Collator;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import org.apache.commons.lang3.text.WordUtils;

public class GFun {

    public static final String logTag = "pgTest";
    public static final int RC_SIGN_IN = 6701;



    /**
     * Returns the R.string.localizedType resource, which Android resolves per locale; localizedCP
     * and localizedHP use it as the key into their GlobalState dictionaries.
     */
    public static String CURRENT_LOCAL(Context c){
        return c.getResources().getString(R.string.localizedType);
    }

    //Adding/Subtracting Days to a date
    public static Date addDays(Date date, int days) {
        // Calendar.getInstance uses the default time zone and locale; the time of day is kept, and
        // month or year rollover is handled by Calendar, so adding 1 to the last day of a month
        // gives the first day of the next month.
        Calendar cal = Calendar.getInstance(); //Get Calendar Instance
        cal.setTime(date); //Set Time to Calendar, from the Date passed in

        cal.add(Calendar.DATE, days); //Add (or subtract) Days

        return cal.getTime(); //Return the Calendar in Date format
    }

    /**
     * Maps levels 1 to 4 to their labels; any other value, such as 0, a negative number or 5,
     * falls through to the R.string.None text set in the first line.
     */
    static public String friendshipText(int friendshipLevel, Context context) {
        String friendShipText = context.getString(R.string.None);
        if (friendshipLevel == 4) {
            friendShipText = context.getString(R.string.best_friend);
        }
        else if (friendshipLevel == 3) {
            friendShipText = context.getString(R.string.ultra_friend);
        }
        else if (friendshipLevel == 2) {
            friendShipText = context.getString(R.string.great_friend);
        }
        else if (friendshipLevel == 1) {
            friendShipText = context.getString(R.string.good_friend);
        }
        return friendShipText;
    }

    /**
     * Looks up a string resource by its resource name at run time; when getIdentifier finds
     * nothing it returns 0, and the name itself is returned, so an input of "foo" with no such
     * resource comes back as "foo". Any exception during the lookup also returns the input.
     */
    public static String getStringResourceByName(String name, Context c) {
        String aString = name;
        try {
            String packageName = c.getPackageName();
            int resId = c.getResources().getIdentifier(name, "string", packageName);
            if (resId != 0) {
                aString = c.getString(resId);
            }
        } catch (Exception e) {
        }

        return aString;
    }

    /**
     * On API level 19 only, the custom routine is used, which also lowercases the rest of each
     * word, so "mEGA" becomes "Mega" there but "MEGA" through WordUtils.capitalize, which changes
     * only first letters.
     */
    public static String capitalize(String text) {
        if (Build.VERSION.SDK_INT == 19) {
            return captializeCustom(text);
        }
        else {
            return WordUtils.capitalize(text);
        }
    }

    /**
     * WordUtils.capitalizeFully lowercases every word and then raises its first letter, so on
     * other API levels the result matches the custom routine for single-space-separated text.
     */
    public static String capitalizeFully(String text) {
        if (Build.VERSION.SDK_INT == 19) {
            return captializeCustom(text);
        }
        else {
            return WordUtils.capitalizeFully(text);
        }
    }

    /**
     * Works word by word on single spaces: two spaces in a row produce an empty token that is
     * passed through, so "a  b" becomes "A  B". Trailing spaces are dropped because String.split
     * discards trailing empty strings, so "ab " becomes "Ab". Case changes use the default locale.
     */
    public static String captializeCustom(String text) {
        if (text == null) {
            return null;
        }
        else if (text.length() == 0) {
            return text;
        }
        else if (text.length() == 1) {
            return text.toUpperCase();
        }
        else {
            String[] arr = text.split(" ");
            String finalText = "";
            for (int i = 0; i < arr.length; i++) {
                String aText = arr[i];
                finalText = finalText + captializeWordCustom(aText);
                // The separator is added between tokens only, so no space is appended after the
                // last word.
                if (i != arr.length - 1) {
                    finalText = finalText + " ";
                }
            }
            return finalText;
        }
    }

    /**
     * Unlike capitalizeFully, there is no API-level check here; the English-locale routine is used
     * on every device.
     */
    public static String capitalizeFullyEng(String text) {
        return captializeCustomEng(text);
    }

    /**
     * Same splitting as captializeCustom, but case changes use Locale.ENGLISH, so locale-specific
     * rules of the default locale (such as dotted and dotless i) do not change the output.
     */
    public static String captializeCustomEng(String text) {
        if (text == null) {
            return null;
        }
        else if (text.length() == 0) {
            return text;
        }
        else if (text.length() == 1) {
            return text.toUpperCase(Locale.ENGLISH);
        }
        else {
            String[] arr = text.split(" ");
            StringBuffer finalText = new StringBuffer();
            for (int i = 0; i < arr.length; i++) {
                String aText = arr[i];
                finalText.append(captializeWordCustomEng(aText));
                if (i != arr.length - 1) {
                    finalText.append(" ");
                }
            }
            return finalText.toString();
        }
    }

    /**
     * Uppercases the first UTF-16 char and lowercases the rest with the default locale, so "pIKA"
     * becomes "Pika"; a single-char word is just uppercased.
     */
    static private String captializeWordCustom(String text) {
        if (text == null) {
            return null;
        }
        else if (text.length() == 0) {
            return text;
        }
        else if (text.length() == 1) {
            return text.toUpperCase();
        }
        else {
            String firstLetter = text.substring(0, 1).toUpperCase();
            String restOfWordLowered = text.substring(1).toLowerCase();
            return firstLetter + restOfWordLowered;
        }
    }

    /**
     * Same as captializeWordCustom but pinned to Locale.ENGLISH for both case changes.
     */
    static private String captializeWordCustomEng(String text) {
        if (text == null) {
            return null;
        }
        else if (text.length() == 0) {
            return text;
        }
        else if (text.length() == 1) {
            return text.toUpperCase(Locale.ENGLISH);
        }
        else {
            String firstLetter = text.substring(0, 1).toUpperCase(Locale.ENGLISH);
            String restOfWordLowered = text.substring(1).toLowerCase(Locale.ENGLISH);
            return firstLetter + restOfWordLowered;
        }
    }

    // the target is used as a regular expression, matched case-insensitively
    static public String caseInsensitiveReplace(String text, String target, String replacement) {
        // The replacement is also interpreted by replaceAll, so "$1" in it refers to a captured
        // group, and a backslash escapes the next character.
        return text.replaceAll("(?i)" + target, replacement);
    }



    /**
     * Whitespace-only strings count as non-empty; only null and length zero return true.
     */
    static public boolean isEmptyString(String text) {
        return ((text == null) || (text.length() == 0));
    }

    /**
     * Only the exact, case-sensitive "Normal" and null are mapped to ""; "normal" in lowercase is
     * returned unchanged, unlike isNormalForm, which ignores case.
     */
    static public String effectiveForm(String form) {
        String effectiveForm = form;
        if (form != null && form.equals("Normal")) {
            effectiveForm = "";
        }
        if (effectiveForm == null) {
            effectiveForm = "";
        }
        return effectiveForm;
    }

    static public String nonNilString(String value) {
        if (value == null) {
            return "";
        }
        else {
            return value;
        }
    }

    /**
     * Builds "number" or "number_form": (26, "Alpha") gives "26_Alpha", and (26, "Normal") or (26,
     * null) gives "26". The %d conversion formats with the default locale, so the digits can be
     * locale-specific.
     */
    static public String uniquePokeId(int pokemonNum, String form) {
        String formAppend = effectiveForm(form);
        if (isEmptyString(formAppend) == false) {
            formAppend = String.format("_%s", formAppend);
        }
        return String.format("%d%s", pokemonNum, formAppend);
    }

    /**
     * Same shape as uniquePokeId, but the number goes through String.valueOf, which gives ASCII
     * digits on every locale before formatting with %s.
     */
    static public String uniquePokeIdNorm(int pokemonNum, String form) {
        String formAppend = effectiveForm(form);
        if (isEmptyString(formAppend) == false) {
            formAppend = String.format("_%s", formAppend);
        }
        Integer thePokeNum = Integer.valueOf(pokemonNum);
        String pokeNumString = String.valueOf(thePokeNum);
        return String.format("%s%s", pokeNumString, formAppend);
    }

    /**
     * Appends the level after a hyphen to the normalized ID: (150, null, 5) gives "150-5", and
     * (26, "Alpha", 3) gives "26_Alpha-3".
     */
    static public String getRaidId(int pokemonNum, String form, int raidLevel) {
        String uniquePoke = uniquePokeIdNorm(pokemonNum, form);
        Integer raidLevelInt = raidLevel;
        String raidLevelInt_string = String.valueOf(raidLevelInt);
        return String.format("%s-%s", uniquePoke, raidLevelInt_string);
    }

    /**
     * Replaces each space with an underscore, so "Raid Boss" becomes "Raid_Boss"; null gives "".
     */
    static public String processAnaltyicsString(String analyticsStr) {
        if (analyticsStr != null) {
            analyticsStr = analyticsStr.replaceAll(" ", "_");
            return analyticsStr;
        }
        else {
            return "";
        }
    }



    /**
     * Reverses uniquePokeId: "26_Alpha" gives PokemonID(26, "Alpha"), and "26" gives PokemonID(26,
     * null). Only the first two underscore parts are read, so "26_A_B" keeps form "A". A
     * non-numeric head becomes 0 through stringToInt.
     */
    static public PokemonID pokeNumFromId(String id_string) {
        if (isEmptyString(id_string) == true) {
            return null;
        }
        else {
            String[] split = id_string.split("_");
            // An input made only of underscores, such as "__", splits into an empty array because
            // split drops trailing empty strings, and so returns null.
            if (split.length == 0) {
                return null;
            }
            else {
                int pokeNum = stringToInt(split[0]);
                String form = null;
                if (split.length > 1) {
                    form = split[1];
                }
                return new PokemonID(pokeNum, form);
            }
        }
    }


    /**
     * Has the same result as the negation of isEmptyString: false for null and "", true otherwise.
     */
    static public boolean isValidString(String str) {
        if (str == null) {
            return false;
        }
        else {
            return (str.length() > 0);
        }
    }

    /**
     * getActiveNetworkInfo is null when no network is active, which returns false; a network that
     * is still connecting already counts as connected. Reading network state needs the
     * ACCESS_NETWORK_STATE permission.
     */
    static public boolean hasInternectConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        return (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting());
    }

    /**
     * null and "" are returned as they are; any other form is used as a string resource name, and
     * the form itself is returned when no resource matches.
     */
    static public String localizedForm(String form, Context c) {
        if (form != null && form.length() > 0) {
            return getStringResourceByName(form, c);
        }
        else {
            return form;
        }
    }

    /**
     * null, "" and "normal" in any letter case count as the normal form.
     */
    static public boolean isNormalForm(String form) {
        if (isEmptyString(form) == true) {
            return true;
        }
        else if (form.equalsIgnoreCase("normal") == true) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * null, "" and the exact "Normal" are treated as one value; otherwise the forms must be equal,
     * case-sensitively. ("", "Normal") gives true, while ("Normal", "normal") gives false, because
     * only the first is normal and equals is case-sensitive.
     */
    static public boolean formIsSame(String form1, String form2) {
        boolean form1Normal = (isEmptyString(form1) || form1.equals("Normal"));
        boolean form2Normal = (isEmptyString(form2) || form2.equals("Normal"));
        if (form1Normal == true && form2Normal == true) {
            return true;
        }
        else if (form1 != null && form1.equals(form2) == true) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Each index step is half a level, so index i is level (i + 2) / 2: 0 gives "1.0", 1 gives
     * "1.5" and 98 gives "50.0". Locale.US keeps a '.' separator so that levelToIndex can parse
     * the string back with Float.parseFloat.
     */
    static public String indexToLevel(int levelIndex) {
        float result = (float)(levelIndex + 2) / 2.0f;
        return String.format(Locale.US, "%.1f", result + 0.005f);
    }

    /**
     * Inverse of indexToLevel, rounding half up: "1.0" gives 0, "1.5" gives 1 and "40.0" gives 78.
     * Unparseable text becomes 0.0, so (0 - 1) * 2 + 0.5 = -1.5, which the int cast truncates
     * toward zero to -1.
     */
    static public int levelToIndex(String level_string) {
        float level = stringToFloat(level_string);
        return (int)(((level - 1.0f) * 2.0f) + 0.5f);
    }

    /**
     * Any failure, such as null, "", "12a", surrounding spaces or a value outside the int range,
     * returns 0, so a result of 0 does not tell "0" apart from bad input.
     */
    static public int stringToInt(String str) {
        int result = 0;
        try {
            result = Integer.parseInt(str);
        } catch (Exception e) {
            result = 0;
        }
        return result;
    }

    /**
     * Same rule as stringToInt on the long range: any parse failure returns 0.
     */
    static public long stringToLong(String str) {
        long result = 0;
        try {
            result = Long.parseLong(str);
        } catch (Exception e) {
            result = 0;
        }
        return result;
    }

    /**
     * matches needs the whole string to fit, so "" and "-5" give false; only ASCII digits are
     * accepted, and there is no length limit, so a matching string can still overflow stringToInt.
     */
    static public boolean stringContainsOnlyNumbers(String str) {
        if (str == null) {
            return false;
        }
        else {
            String pattern = "[0-9]+";
            return (str.matches(pattern));
        }
    }

    /**
     * Only ASCII letters match; accented letters, digits, spaces and "" give false.
     */
    static public boolean stringContainsOnlyLetter(String str) {
        if (str == null) {
            return false;
        }
        else {
            String pattern = "[A-Za-z]+";
            return (str.matches(pattern));
        }
    }

    /**
     * Double.parseDouble accepts leading and trailing whitespace and forms like "1e3" or "NaN";
     * any failure gives 0.
     */
    static public double stringToDouble(String str) {
        double result = 0;
        try {
            result = Double.parseDouble(str);
        } catch (Exception e) {
            result = 0;
        }
        return result;
    }

    /**
     * Same parsing rules as stringToDouble at float precision; levelToIndex depends on the 0
     * fallback.
     */
    static public float stringToFloat(String str) {
        float result = 0.0f;
        try {
            result = Float.parseFloat(str);
        } catch (Exception e) {
            result = 0;
        }
        return result;
    }

    /**
     * Used as a comparator result: with isLargerFirst true, (3, 5) gives -1 and (5, 3) gives 1,
     * which sorts ascending, and false reverses the signs. NaN fails both tests and compares as 0.
     */
    static public int compareDouble(double num1, double num2, boolean isLargerFirst) {
        if (isLargerFirst == true) {
            if (num1 > num2) {
                return 1;
            }
            else if (num1 < num2) {
                return -1;
            }
            else {
                return 0;
            }
        }
        else {
            if (num1 < num2) {
                return 1;
            }
            else if (num1 > num2) {
                return -1;
            }
            else {
                return 0;
            }
        }
    }

    /**
     * Same sign rules as compareDouble for ints; (2, 7, false) gives 1, which sorts 7 before 2.
     */
    static public int compareInt(int num1, int num2, boolean isLargerFirst) {
        if (isLargerFirst == true) {
            if (num1 > num2) {
                return 1;
            }
            else if (num1 < num2) {
                return -1;
            }
            else {
                return 0;
            }
        }
        else {
            if (num1 < num2) {
                return 1;
            }
            else if (num1 > num2) {
                return -1;
            }
            else {
                return 0;
            }
        }
    }

    /**
     * Turns a fraction into a percentage cut, not rounded, to one decimal: 0.98765 gives
     * floor(987.65) = 987, divided by 10 gives 98.7.
     */
    static public double pvpIv1Digit(double num) {
        return (Math.floor(num * 1000)/10.0);
    }

    static public ColorFilter colorFilterFromColor(int color) {
        // integer division keeps each channel roughly in the 0..255 offset range
        float mR = (color & 0xff0000) / 0xffff;
        // Each channel is divided as an int before it becomes a float: green 255 gives 65280 / 255
        // = 256, green 128 gives 32768 / 255 = 128, and red 255 gives 16711680 / 65535 = 255.
        // Matrix results are clamped to the 0 to 255 range.
        float mG = (color & 0xff00) / 0xff;
        float mB = color & 0xff;

        float mA = 1.0f;

        // The first four columns of the RGB rows are zero, so the output color ignores the source
        // RGB and uses the fifth-column offsets; the alpha row keeps the source alpha times mA,
        // which is 1.
        float[] myFloatArray = new float[]{
                0,0,0,0,mR,
                0,0,0,0,mG,
                0,0,0,0,mB,
                0,0,0,mA,0};

        return new ColorMatrixColorFilter(myFloatArray);
    }

    public enum AppraisalOverall {
        @SerializedName("0")AppraisalOverall_Unknown(0),
        @SerializedName("1")AppraisalOverall_Top(1),
        @SerializedName("2")AppraisalOverall_Second(2),
        @SerializedName("3")AppraisalOverall_Third(3),
        @SerializedName("4")AppraisalOverall_Bottom(4);

        private int type;
        AppraisalOverall(int i) {
            type = i;
        }
        public int getType() {
            return type;
        }

        public static AppraisalOverall findByAbbr(int abbr){
            for(AppraisalOverall v : values()){
                if(v.getType() == abbr){
                    return v;
                }
            }
            return null;
        }
    }

    /**
     * Gson maps it through "0" to "4" the same way; there is no reverse lookup, so callers compare
     * getType values.
     */
    public enum AppraisalStatsRating {
        @SerializedName("0")AppraisalStatsRating_Unknown(0),
        @SerializedName("1")AppraisalStatsRating_Top(1),
        @SerializedName("2")AppraisalStatsRating_Second(2),
        @SerializedName("3")AppraisalStatsRating_Third(3),
        @SerializedName("4")AppraisalStatsRating_Bottom(4);

        private int type;
        AppraisalStatsRating(int i) {
            type = i;
        }
        public int getType() {
            return type;
        }
    }

    /**
     * Codes run from 0 to 30 in declaration order, so getFilterType equals ordinal() today; since
     * the codes are explicit, each constant keeps its value if the order changes, and existing
     * codes should be kept when adding new ones.
     */
    public enum FilterType {
        Filter_ScanDate(0),
        Filter_CP(1),
        Filter_HP(2),
        Filter_IV(3),
        Filter_Type(4),
        Filter_Favorite(5),
        Filter_Level(6),
        Filter_Generation(7),
        Filter_Legendary(8),
        Filter_Unviewed(9),
        Filter_AppraisalNotSet(10),
        Filter_CurrentlyDefendingGym(11),
        Filter_UserInputRequired(12),
        Filter_NotFavorite(13),
        Filter_QuickMoveType(14),
        Filter_ChargeMoveType(15),
        Filter_HideLegacyMove(16),
        Filter_NotAppraised(17),
        Filter_Gender(18),
        Filter_PokemonWithLegacyMove(19),
        Filter_Lucky(20),
        Filter_ShowUnreleased(21),
        Filter_MoveNotSet(22),
        Filter_FullyEvolved(23),
        Filter_Shadow(24),
        Filter_Purified(25),
        Filter_PvP_marked(26),
        Filter_Header(27),
        Filter_show_unreleased(28),
        Filter_show_all_moveset(29),
        Filter_show_non_fully_evolved(30);

        private int filterType;
        FilterType(int i) {
            filterType = i;
        }
        public int getFilterType() {
            return filterType;
        }
    }

    /**
     * Codes run from 0 to 31 in declaration order; fromInt returns null for an unmatched code such
     * as 32 rather than Sort_UNKNOWN, so callers must check for null.
     */
    public enum SortType {
        Sort_Date(0),
        Sort_IV(1),
        Sort_CP(2),
        Sort_HP(3),
        Sort_Name(4),
        Sort_PokemonNumber(5),
        Sort_Type(6),
        Sort_PokemonLevel(7),
        Sort_MaxCP(8),
        Sort_MaxHP(9),
        Sort_ATTDamageOutput(10),
        Sort_ATTTankiness(11),
        Sort_ATTDuelAbility(12),
        Sort_DEFDamageOutput(13),
        Sort_DEFTankiness(14),
        Sort_DEFDuelAbility(15),
        Sort_UNKNOWN(16),
        Sort_Favorite(17),
        Sort_BaseAttack(18),
        Sort_BaseDefense(19),
        Sort_BaseStamina(20),
        Sort_CatchDate(21),
        Sort_GreatLeague(22),
        Sort_UltraLeague(23),
        SortType_Damage(24),
        SortType_Cooldown(25),
        SortType_EPS(26),
        SortType_DPE(27),
        SortType_DPSxDPE(28),
        SortType_DPS(29),
        SortType_Energy(30),
        Sort_LittleCup(31);

        private int sortType;
        SortType(int i) {
            sortType = i;
        }
        public int getType() {
            return sortType;
        }

        public static SortType fromInt(int abbr){
            for(SortType v : values()){
                if(v.getType() == abbr){
                    return v;
                }
            }
            return null;
        }
    }

    /**
     * A fixed membership test on single numbers and the ranges 489 to 494 and 647 to 649; no data
     * is loaded.
     */
    static public boolean isMythical(int pokeNum) {
        if (pokeNum == 151 ||
                pokeNum == 251 ||
                pokeNum == 385 ||
                pokeNum == 386 ||
                (pokeNum >= 489 && pokeNum <= 494) ||
                (pokeNum >= 647 && pokeNum <= 649) ||
                pokeNum == 719 || pokeNum == 720 || pokeNum == 721 ||
                pokeNum == 801 || pokeNum == 802 || pokeNum == 807 ||
                pokeNum == 808 || pokeNum == 809 ||
                pokeNum == 893 ||
                pokeNum == 719 || pokeNum == 720 || pokeNum == 721 ||
                pokeNum == 801 || pokeNum == 802 || pokeNum == 807) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * A fixed list that includes several numbers isMythical also accepts, such as 151 and 385, so
     * a true result does not exclude mythical ones.
     */
    static public boolean isLegendary(int pokeNum) {
        if ((pokeNum == 144) ||
                (pokeNum == 145) ||
                (pokeNum == 146) ||
                (pokeNum == 150) ||
                (pokeNum == 151) ||
                (pokeNum == 243) ||
                (pokeNum == 244) ||
                (pokeNum == 245) ||
                (pokeNum == 249) ||
                (pokeNum == 250) ||
                (pokeNum == 251) ||
                (pokeNum >= 377 && pokeNum <= 381) ||
                (pokeNum >= 382 && pokeNum <= 384) ||
                (pokeNum == 385) ||
                (pokeNum == 386) ||
                (pokeNum >= 480 && pokeNum <= 482) ||
                (pokeNum >= 483 && pokeNum <= 484) ||
                (pokeNum >= 485 && pokeNum <= 486) ||
                (pokeNum == 487) ||
                (pokeNum >= 488 && pokeNum <= 494) ||
                (pokeNum >= 638 && pokeNum <= 642) ||
                (pokeNum >= 643 && pokeNum <= 645) ||
                (pokeNum == 646) ||
                (pokeNum == 647) ||
                (pokeNum == 648) ||
                (pokeNum == 649) ||
                (pokeNum == 716) ||
                (pokeNum == 717) ||
                (pokeNum == 718) ||
                (pokeNum == 719) ||
                (pokeNum == 720) ||
                (pokeNum == 721) ||
                (pokeNum == 888) ||
                (pokeNum == 889) ||
                (pokeNum == 772) ||
                (pokeNum == 773) ||
                (pokeNum == 785) ||
                (pokeNum == 786) ||
                (pokeNum == 787) ||
                (pokeNum == 788) ||
                (pokeNum == 789) ||
                (pokeNum == 790) ||
                (pokeNum == 791) ||
                (pokeNum == 792) ||
                (pokeNum == 800) ||
                (pokeNum == 801) ||
                (pokeNum == 802) ||
                (pokeNum == 807) ||
                (pokeNum == 905)
        ) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Checks isMythical first, so 150 gives true, 151 and 808 give false, and a number in neither
     * list, such as 1, gives false.
     */
    static public boolean isLegendaryOnly(int pokeNum) {
        if (isMythical(pokeNum) == true) {
            return false;
        }
        else if (isLegendary(pokeNum) == true) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Explicit codes 0 to 8 in declaration order; getCurrentLang picks the constant from the
     * device locale.
     */
    public enum LangEnum{
        Lang_English(0),
        Lang_German(1),
        Lang_French(2),
        Lang_Jap(3),
        Lang_Kor(4),
        Lang_Tw(5),
        Lang_Por(6),
        Lang_IT(7),
        Lang_ES(8);

        private int type;
        LangEnum(int i) {
            type = i;
        }
        public int getType() {
            return type;
        }
    }

    /**
     * effectiveMaxDust chooses between this and the legacy cap based on trainerLevel and
     * legacyMaxLevelCutOff.
     */
    public static final int DUST_MAX_COST = 15000;
    public static final int DUST_MAX_COST_LEGACY = 10000;
    public static final int ALLOWED_POKE_LEVEL_ABOVE_TRAINER_LEVEL = 20;
    /**
     * Uses the level-index scale of indexToLevel: (50 - 1) * 2 = 98, which indexToLevel turns into
     * "50.0", matching MAX_POKE_LEVEL_STRING.
     */
    public static final int MAX_POKE_LEVEL_POWERUP_INDEX = (50 - 1) * 2;
    /**
     * (40 - 1) * 2 = 78, which indexToLevel turns into "40.0".
     */
    public static final int MAX_POKE_LEVEL_POWERUP_INDEX_LEGACY = (40 - 1) * 2;
    public static final int MAX_ALLOWED_POKE_LEVEL_INDEX = MAX_POKE_LEVEL_POWERUP_INDEX;
    /**
     * (51 - 1) * 2 = 100, which is level 51.0 on the index scale.
     */
    public static final int MAX_POKE_LEVEL_INDEX = (51 - 1) * 2;
    /**
     * Integer division: (100 + 1) / 2 = 50.
     */
    public static final int MAX_TRAINER_LEVEL_INDEX = (MAX_POKE_LEVEL_INDEX + 1)/2;
    /**
     * On the same scale, indexToLevel(108) gives "55.0".
     */
    public static final int MAX_MEGA_POKE_LEVEL_INDEX = 108;
    public static final String MAX_POKE_LEVEL_STRING = "50.0";

    public static final int POKE_LEVEL_BUDDY_BOOST = 2;
    public static final float MEGA_RAID_BOOST = 1.0f;
    public static final float MEGA_RAID_SAME_TYPE_BOOST = 1.0f;
    public static final float STAB_MULTIPLIER = 1.2f;

    public static final float SHADOW_COST_MULTI = 1.2f;
    public static final double SHADOW_ATTACK_MULTI = 1.2;
    /**
     * The reciprocal of 1.2, about 0.8333, so applying both shadow multipliers to one stat gives
     * back the original value.
     */
    public static final double SHADOW_DEFENSE_MULTI = (1.0/1.2);

    /**
     * Six colors built once at class load; index 0 is an RGB grey and the rest are parsed from hex
     * strings.
     */
    public static final int[] favButtonColors = new int[] {Color.rgb(115,115,115), Color.parseColor("#F9A825"), Color.parseColor("#2196F3"),
            Color.parseColor("#00897B"), Color.parseColor("#EF6C00"), Color.parseColor("#8E24AA")};

    /**
     * 18 English type names; sortedTypesArray reads this array, so changing it changes that list.
     */
    public static String[] allPokemonType = new String[]{"Normal", "Fighting", "Flying", "Poison", "Ground", "Rock", "Bug",
            "Ghost", "Steel", "Fire", "Water", "Grass", "Electric", "Psychic", "Ice",
            "Dragon", "Fairy", "Dark"};


    /**
     * Divides by the display density and rounds half up: at density 2.0, 45 px gives 22.5 + 0.5,
     * which truncates to 23.
     */
    static public int px2dp(Resources resources, int px)
    {
        final float d = resources.getDisplayMetrics().density;
        return (int)((px / d) + 0.5f);
    }

    /**
     * Multiplies by density and rounds half up: 16 dp at density 2.75 gives 44.0 + 0.5, which
     * truncates to 44.
     */
    static public int dp2px(Resources resources, float dp)
    {
        final float scale = resources.getDisplayMetrics().density;
        final int pixels = (int)((dp * scale) + 0.5f);

        return pixels;
    }

    /**
     * From API 23, Context.getColor resolves the color against the context theme; earlier versions
     * use the deprecated Resources.getColor.
     */
    static public int getColorC(final int id, Context c) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return c.getColor(id);
        } else {
            //noinspection deprecation
            return c.getResources().getColor(id);
        }
    }

    /**
     * Adds 51 to each channel, capped at 255: (220, 100, 0) gives (255, 151, 51). Color.rgb gives
     * an opaque color, so the input alpha is dropped.
     */
    static public int lightenColor3(int color) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.rgb(Math.min(255, red + 51), Math.min(255, green + 51), Math.min(255, blue + 51));
    }

    /**
     * Crops the centre square from the longer side: 400x300 uses x offset (400 - 300) / 2 = 50 and
     * size 300; an odd difference, such as 101x100, gives offset 0, so the extra pixel comes off
     * the far edge.
     */
    static public Bitmap cropImgeToSquare(Bitmap img) {
        int imgWidth = img.getWidth();
        int imgHeight = img.getHeight();

        //width is bigger
        if (imgWidth > imgHeight) {
            int widthToRemove = imgWidth - imgHeight;
            img = Bitmap.createBitmap(img, widthToRemove/2, 0, imgHeight, imgHeight);
        }
        else {
            int heightToRemove = imgHeight - imgWidth;
            img = Bitmap.createBitmap(img, 0, heightToRemove/2, imgWidth, imgWidth);
        }
        return img;
    }
    /**
     * A prefix test on Build.MODEL only.
     */
    public static boolean isLGG6() {
        return (Build.MODEL.startsWith("LG-H87"));
    }
    /**
     * Matches either of two Build.MODEL prefixes.
     */
    public static boolean isSMLongPhone() {
        return (Build.MODEL.startsWith("SM-G950") || Build.MODEL.startsWith("SM-G955"));
    }
    /**
     * Tests Build.DEVICE against a mix of exact names and prefixes; a name listed only with
     * startsWith also matches longer variants.
     */
    public static boolean isS8or9() {
        return (
                        (Build.DEVICE.startsWith("star2ql")
                                || Build.DEVICE.equals("star2lte")
                                || Build.DEVICE.equals("star2lteks")
                                || Build.DEVICE.startsWith("starql")
                                || Build.DEVICE.equals("starlte")
                                || Build.DEVICE.equals("starlteks")
                        ) ||
                        (Build.DEVICE.startsWith("dreamql")
                                || Build.DEVICE.equals("dreamlteskt")
                                || Build.DEVICE.equals("dreamlte")
                                || Build.DEVICE.startsWith("SCV36")
                                || Build.DEVICE.equals("dreamlteks")
                                || Build.DEVICE.equals("SC-02J")
                        ) ||
                        (Build.DEVICE.equals("cruiserltesq")
                                || Build.DEVICE.equals("cruiserlteatt"))
                                ||
                                (Build.DEVICE.startsWith("dream2ql")
                                        || Build.DEVICE.equals("SCV35")
                                        || Build.DEVICE.equals("dream2lte")
                                        || Build.DEVICE.equals("dream2lteks")
                                        || Build.DEVICE.equals("SC-03J")
                                        || Build.DEVICE.equals("dream2lteskt")
                                ) ||
                                (Build.DEVICE.startsWith("SCV37")
                                        || Build.DEVICE.equals("greatqlteue")
                                        || Build.DEVICE.startsWith("greatqlte")
                                        || Build.DEVICE.equals("greatlte")
                                        || Build.DEVICE.startsWith("greatlteks")
                                        || Build.DEVICE.equals("greatqltecs")
                                        || Build.DEVICE.equals("SC-01K")
                                        || Build.DEVICE.equals("SC-01K")
                                        || Build.DEVICE.startsWith("greatqltecmcc")
                                        || Build.DEVICE.startsWith("greatqltechn")
                                )
        );
    }
    /**
     * Returns the constant false, so callers never take its true branch.
     */
    public static boolean isUnsupportedHauwei() {
        return false;
    }
    /**
     * Returns the constant false, which sends getBundleId and getSecondDbPath to their second
     * branch.
     */
    public static boolean isFirebaseDev() {
        return false;
    }

    /**
     * Numbers above numSequentialPokemonNum, in ascending order.
     */
    public static int pokemonNumsArrayBase[] = new int[]{819,820,831,832,862,863,865,866,867,870,888,889,893,899,900,901,902,903,904,905};

    /**
     * Tries the GlobalState dictionary under the current locale key, then under "por" when the key
     * is "por_br", and finally the bundled R.string.CP.
     */
    static public String localizedCP(Context c) {
        String currentLocal = CURRENT_LOCAL(c);
        if (currentLocal != null) {
            String localString = GlobalState.sharedState().cpSearchStringDict.get(currentLocal);
            if (localString != null) {
                return localString;
            }
            else if (currentLocal.equals("por_br") == true) {
                //fallback to port
                localString = GlobalState.sharedState().cpSearchStringDict.get("por");
                if (localString != null) {
                    return localString;
                }
            }
        }
        return c.getString(R.string.CP);
    }

    /**
     * Same lookup order as localizedCP, with fixed strings for "it" and "spa" that are used only
     * when the dictionary has no entry for those keys.
     */
    static public String localizedHP(Context c) {
        String currentLocal = CURRENT_LOCAL(c);
        if (currentLocal != null) {
            String localString = GlobalState.sharedState().hpSearchStringDict.get(currentLocal);
            if (localString != null) {
                return localString;
            }
            else if (currentLocal.equals("por_br") == true) {
                //fallback to port
                localString = GlobalState.sharedState().hpSearchStringDict.get("por");
                if (localString != null) {
                    return localString;
                }
            }
            else if (currentLocal.equals("it") == true) {
                //fallback to Italian
                return "Punti Salute";
            }
            else if (currentLocal.equals("spa") == true) {
                //fallback to spanish
                return "Puntos de Salud";
            }
        }
        return c.getString(R.string.HP);
    }

    /**
     * null counts as "". PRIMARY strength ignores case and accents, so "Élan" and "elan" compare
     * as 0; a new Collator for the default locale is made on each call.
     */
    static public int localizedCompare(String str1, String str2) {
        //local String compare
        String thisStr = (str1 == null) ? "" : str1;
        String anotherStr = (str2 == null) ? "" : str2;
        Collator collator = Collator.getInstance(Locale.getDefault());
        collator.setStrength(Collator.PRIMARY);
        return collator.compare(thisStr, anotherStr);
    }

    /**
     * These timing fields are public and not final, so any code can change them for every caller.
     */
    public static int RAID_JOIN_TIME_OUT = 45;
    public static int RAID_READY_TIME_OUT = 120;
    public static int HOST_INVITE_TIME_OUT = 180;
    public static int LOBBY_TIME_OUT = 2700;
    public static int REQUEUE_TIME_OUT = 90;
    public static int RAID_LOCK_TIME = 170;
    public static int RAID_NOP_TIME = 150;

    public static int RAID_LOCK_TIME_T3 = 80;
    public static int RAID_NOP_TIME_T3 = 60;
    /**
     * Written as 4 * 60 * 60 = 14400; the trailing comments treat these values as seconds.
     */
    public static int SLOW_QUEUE_T5 = 4 * 60 * 60;     //4hr
    public static int SLOW_QUEUE_T3 = 6 * 60 * 60;     //6hr
    public static int SLOW_QUEUE_T1 = 8 * 60 * 60;     //8hr
    public static int QUEUE_POS_WAIT_AMOUNT = 30;
    public static int removePlayerTime = 90;

    public static int raidMasterPurchaseLevel = 10;
    public static int raidUltraPurchaseLevel = 5;
    public static int hostPassPurchaseLevel = 5;

    public static final float NO_IMAGE_ALPHA = 0.4f;

    /**
     * Each of the four corners takes an x and a y radius, so eight equal values round every corner
     * alike; the stroke width and radius are in pixels.
     */
    static public GradientDrawable getBackgroundDrawable(int radius, int color, int strokeColor, int strokeWidth) {
        GradientDrawable shape =  new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadii(new float[] { radius, radius, radius, radius, radius, radius, radius, radius });
        shape.setColor(color);
        shape.setStroke(strokeWidth, strokeColor);
        return shape;
    }

    /**
     * Reads the system-wide display metrics, so no Context is needed.
     */
    static public int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    static public int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static final float POGO_MAX_ASPECT_RATIO = 0.56081080f;

    /**
     * The first branch depends on isFirebaseDev, which returns false.
     */
    static public String getBundleId() {
        if (isFirebaseDev() == true) {
            return "com.example.app.standard.firebasedev";
        }
        else {
            return "com.example.app.standard";
        }
    }

    /**
     * Chooses the address by isFirebaseDev, as getBundleId does.
     */
    static public String getSecondDbPath() {
        if (isFirebaseDev() == true) {
            return "https://second-db-dev.example/";
        }
        else {
            return "https://second-db.example/";
        }
    }

    /**
     * Does nothing when the view has no MarginLayoutParams; width and height are in pixels or the
     * LayoutParams constants, and requestLayout is needed for the new size to take effect.
     */
    static public void setViewSize(View v,int width,int height){
        if(v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams){
            ViewGroup.MarginLayoutParams p=(ViewGroup.MarginLayoutParams)v.getLayoutParams();
            p.width = width;
            p.height = height;
            v.requestLayout();
        }
    }
    /**
     * Only applied when the layout params support margins; the values are in pixels.
     */
    static public void setMargins(View v, int l, int t, int r, int b) {
        if(v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams){
            ViewGroup.MarginLayoutParams p=(ViewGroup.MarginLayoutParams)v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }

    /**
     * The set holds one-char strings, and ends are trimmed by char: "--ab-" with {"-"} gives
     * startPos 2 and endPos 4, so "ab". A string made only of set chars returns "", and a null
     * string or set returns the input unchanged.
     */
    static public String trimmingCharactersInSet(String theStr, HashSet<String> charSet) {
        if (theStr == null || charSet == null) {
            return theStr;
        }

        String result = theStr;
        int startPos = -1;
        for (int i = 0; i < theStr.length(); i++) {
            String lookupChar = String.valueOf(theStr.charAt(i));
            if (charSet.contains(lookupChar) == false) {
                startPos = i;
                break;
            }
        }

        if (startPos < 0) {
            return "";
        }

        int endPos = -1;
        for (int i = theStr.length() - 1; i >= 0; i--) {
            String lookupChar = String.valueOf(theStr.charAt(i));
            if (charSet.contains(lookupChar) == false) {
                endPos = i + 1;
                break;
            }
        }

        // Once startPos is found, the backward scan stops at that char or later, so endPos is at
        // least startPos + 1; the max only keeps substring from getting a reversed range.
        endPos = Math.max(startPos, endPos);
        result = theStr.substring(startPos, endPos);
        return result;
    }

    static public boolean isAlphaNumeric(String s){
        if (s == null) {
            return true;
        }
        // Only ASCII letters and digits match, and the whole string must fit, so "" gives false.
        String pattern= "[A-Za-z0-9]+";
        return s.matches(pattern);
    }

    /**
     * Pairs each English name with DataManager's localized name and sorts with SortTypeObject's
     * natural ordering, so the order depends on its compareTo.
     */
    static public ArrayList<SortTypeObject> sortedTypesArray() {
        String[] types = allPokemonType;
        ArrayList<SortTypeObject> objs = new ArrayList<>();
        for (String aType : types) {
            SortTypeObject obj = new SortTypeObject(aType, DATA_M.getM().localizedType(aType));
            objs.add(obj);
        }
        Collections.sort(objs);
        return objs;
    }

    public static boolean level50Max = true;
    /**
     * effectiveMaxDust and effectiveMaxPowerupLevelIndex treat trainer levels up to and including
     * this value as legacy.
     */
    public static int legacyMaxLevelCutOff = 30;

    static public void enableLevel50() {
    }

    /**
     * Convenience form that uses the DataManager returned by DATA_M.getM().
     */
    public static int convertIndexToPokemonNum(int index) {
        DataManager m = DATA_M.getM();
        return convertIndexToPokemonNumFull(index, m);
    }

    /**
     * Indexes 0 to 808 map to index + 1. Past that, the overflow picks from pokemonNumsArray:
     * index 809 gives entry 0, and with [819, 820, ...] index 810 gives 820. An index past the end
     * of the list falls back to index + 1.
     */
    public static int convertIndexToPokemonNumFull(int index, DataManager m) {
        int basicPokeId_combatCurrent_index_plus1 = index + 1;
        int combatId;
        if (basicPokeId_combatCurrent_index_plus1 > numSequentialPokemonNum()) {
            int arrayIndex = basicPokeId_combatCurrent_index_plus1 - numSequentialPokemonNum();
            ArrayList<Integer> pokeNumArray = m.pokemonNumsArray;
            if (arrayIndex - 1 >= 0 && arrayIndex - 1 < pokeNumArray.size()) {
                combatId = pokeNumArray.get(arrayIndex - 1);
            }
            else {
                combatId = basicPokeId_combatCurrent_index_plus1;
            }
        }
        else {
            combatId = basicPokeId_combatCurrent_index_plus1;
        }
        return combatId;
    }

    static public int convertPokemonNumToIndex(int pokeNum_combat) {
        DataManager m = DATA_M.getM();
        return convertPokemonNumToIndexFull(pokeNum_combat, m);
    }

    /**
     * Inverse of convertIndexToPokemonNumFull: a number found at 1-based list position p gives 809
     * + p - 1, so 820 in second place gives 810, and any other number gives number - 1, so 25
     * gives 24. The == on Integer and int unboxes, so values, not references, are compared.
     */
    static public int convertPokemonNumToIndexFull(int pokeNum_combat, DataManager m) {
        int arrayPos = 1;
        int numSequentialPokemonNum = numSequentialPokemonNum();
        int result;
            ArrayList<Integer> pokeNumArray = m.pokemonNumsArray;
            boolean found = false;
            for (Integer anId : pokeNumArray) {
                if (anId == pokeNum_combat) {
                    found = true;
                    break;
                }
                arrayPos++;
            }
            if (found == true) {
                result = numSequentialPokemonNum + arrayPos;
            }
            else {
                result = pokeNum_combat;
            }

        return result - 1;
    }

    /**
     * Numbers from 1 up to this value map one-to-one onto indexes; higher numbers go through
     * pokemonNumsArray.
     */
    static public int numSequentialPokemonNum() {
        return 809;
    }

    /**
     * Numbers up to 809 step down by one, so 1 gives 0. The first list entry steps back to 809,
     * and a later entry gives the entry before it. A number not in the list gives 1.
     * pokemonNumsArray must not be empty for numbers above 809, because get(0) is read.
     */
    static public int prevPokeNum(int combatPokeId) {
        int maxNum = numSequentialPokemonNum();
        if (combatPokeId <= maxNum) {
            return combatPokeId - 1;
        }
        else {
            ArrayList<Integer> pokeNumArray = DATA_M.getM().pokemonNumsArray;
            int prevId;

            if (combatPokeId == pokeNumArray.get(0)) {
                return maxNum;
            }
            else {
                int arrayIndex = 0;
                for (Integer anId : pokeNumArray) {
                    if (anId == combatPokeId && arrayIndex > 0) {
                        prevId = pokeNumArray.get(arrayIndex - 1);
                        return prevId;
                    }
                    arrayIndex++;
                }
                return 1;
            }
        }
    }

    /**
     * Numbers below 809 step up by one, and 809 jumps to the first list entry. A list entry gives
     * the next entry; the last entry or an unknown number gives 1, which wraps the sequence to its
     * start.
     */
    static public int nextPokeNum(int combatPokeId) {
        int maxNum = numSequentialPokemonNum();
        if (combatPokeId < maxNum) {
            return combatPokeId + 1;
        }
        else {
            ArrayList<Integer> pokeNumArray = DATA_M.getM().pokemonNumsArray;
            int nextId;

            if (combatPokeId == maxNum) {
                return pokeNumArray.get(0);
            }
            else {
                int arrayIndex = 0;
                for (Integer anId : pokeNumArray) {
                    if (anId == combatPokeId && arrayIndex + 1 < pokeNumArray.size()) {
                        nextId = pokeNumArray.get(arrayIndex + 1);
                        return nextId;
                    }
                    arrayIndex++;
                }
                return 1;
            }
        }
    }

    /**
     * Uses default-locale grouping, so 15000 gives "15,000" in a US English locale and "15.000" in
     * a German locale; if formatting throws, plain %d is used.
     */
    static public String formatNumber(int number) {
        String s = null;
        try {
            s = NumberFormat.getInstance().format(number);
        } catch (Exception e) {
            // nothing
        }
        return s != null ? s : String.format("%d", number);
    }

    /**
     * Chinese maps to Lang_Tw only when the locale string contains TW, HK or MO, and Portuguese
     * maps to Lang_Por only with BR; those other variants and every unlisted language fall back to
     * English.
     */
    public static LangEnum getCurrentLang() {

        String threeLetterLang = Locale.getDefault().getISO3Language();
        String localeString = Locale.getDefault().toString();
        if (threeLetterLang.equals("eng")) {
            return LangEnum.Lang_English;
        }
        else if (threeLetterLang.equals("deu")) {
            return LangEnum.Lang_German;
        }
        else if (threeLetterLang.equals("fra")) {
            return LangEnum.Lang_French;
        }
        else if (threeLetterLang.equals("jpn")) {
            return LangEnum.Lang_Jap;
        }
        else if (threeLetterLang.equals("kor")) {
            return LangEnum.Lang_Kor;
        }
        else if (threeLetterLang.equals("zho")) {
            if (localeString.contains("TW") || localeString.contains("HK") || localeString.contains("MO")) {
                return LangEnum.Lang_Tw;
            }
            else {
                return LangEnum.Lang_English;
            }
        }
        else if (threeLetterLang.equals("por")) {
            if (localeString.contains("BR")) {
                return LangEnum.Lang_Por;
            }
            else {
                return LangEnum.Lang_English;
            }
        }
        else if (threeLetterLang.equals("ita")) {
            return LangEnum.Lang_IT;
        }
        else if (threeLetterLang.equals("spa")) {
            return LangEnum.Lang_ES;
        }
        else {
            return LangEnum.Lang_English;
        }
    }

    /**
     * Keeps only the last five digits of the millisecond clock, so the value wraps every 100
     * seconds and the delta can be negative after a wrap. Values 12000 then 12345 give "12345 -
     * 345". The first call's delta equals the current value, since lastTime starts at 0.
     */
    static public String getTimeStamp() {
        long deltaTime;
        long currentTime = System.currentTimeMillis() % 100000;
        deltaTime = currentTime - lastTime;
        String timeStr = String.format("%d - %d", currentTime, deltaTime);
        lastTime = currentTime;
        return timeStr;
    }

    public static long lastTime = 0;
    static public void logTimeStamp(String extraLog) {
    }

    /**
     * From API 21 the app dialog style is applied; the builder is returned with only its message
     * set, so callers add buttons and call show.
     */
    static public AlertDialog.Builder getAlertDialog(String message, Context context) {
        AlertDialog.Builder alert = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alert = new AlertDialog.Builder(context, R.style.poke_genie_dialog_theme);
        }
        else {
            alert = new AlertDialog.Builder(context);
        }
        return alert.setMessage(message);
    }

    static public AlertDialog.Builder getAlertDialogWithTitle(String title, String message, Context context) {
        return getAlertDialog(message, context).setTitle(title);
    }

    /**
     * Returns early when the context is an Activity that is finishing, so no dialog is attached to
     * a window that is going away. The OK listener is empty because the dialog closes itself when
     * the button is tapped.
     */
    static public void displayAlertDialog(String message, Context context) {
        if (context instanceof Activity && ((Activity)context).isFinishing()) {
            return;
        }
        getAlertDialog(message, context).setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //nothing
                    }
                }).show();
    }

    /**
     * Same guard and OK button as displayAlertDialog, with a title added.
     */
    static public void displayAlertDialogWithTitle(String title, String message, Context context) {
        if (context instanceof Activity && ((Activity)context).isFinishing()) {
            return;
        }
        getAlertDialogWithTitle(title, message, context).setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //nothing
                    }
                }).show();
    }

    /**
     * No explicit codes, so any stored ordinal changes if constants are reordered; the same holds
     * for BattleSort and BattleEvent.
     */
    public enum BattleStratgy {
        BattleStratgy_NoDodge,
        BattleStratgy_DodgeCharge,
        BattleStratgy_DodgeAll,
    }

    public enum BattleSort {
        BattleSort_Overall,
        BattleSort_DPS,
        BattleSort_TimeToWin,
        BattleSort_Potion,
        BattleSort_GymOverall,
    }

    public enum BattleEvent {
        BattleEvent_None,
        BattleEvent_Poke1QuickAttack,
        BattleEvent_Poke1ChargeAttack,
        BattleEvent_Poke2QuickAttack,
        BattleEvent_Poke2ChargeAttack,
        BattleEvent_Dodge,
        BattleEvent_Poke1Faint,
        BattleEvent_Poke2Faint,
    }

    /**
     * Names are matched exactly and case-sensitively, and any other name gives the extreme
     * drawable; a null argument throws NullPointerException at the first equals call.
     */
    static public int weatherImageIdForWeather(String boostedWeather) {
        int weatherImage = R.drawable.extreme;
        if (boostedWeather.equals("Weather_Sunny")) {
            weatherImage = R.drawable.sun;

        }
        else if (boostedWeather.equals("Weather_Rainy")) {
            weatherImage = R.drawable.rain;

        }
        else if (boostedWeather.equals("Weather_partly_cloudy")) {
            weatherImage = R.drawable.partly;

        }
        else if (boostedWeather.equals("Weather_Cloudy")) {
            weatherImage = R.drawable.cloudy;

        }
        else if (boostedWeather.equals("Weather_Windy")) {
            weatherImage = R.drawable.windy;

        }
        else if (boostedWeather.equals("Weather_Snow")) {
            weatherImage = R.drawable.snow;

        }
        else if (boostedWeather.equals("Weather_Fog")) {
            weatherImage = R.drawable.fog;

        }
        return weatherImage;
    }

    /**
     * Vibrates for 500 ms at the default strength, through VibrationEffect from API 26 and the
     * older call below that; the VIBRATE permission is needed.
     */
    static public void viboratePhone(Context context) {
        Vibrator v = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            //deprecated in API 26
            v.vibrate(500);
        }
    }


    public static void expand(final View v) {
        // Before the first layout (or without a parent) there is no width yet, so it is left open.
        int parentWidth = v.getParent() instanceof View ? ((View) v.getParent()).getWidth() : 0;
        int matchParentMeasureSpec = parentWidth > 0 ? View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int wrapContentMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // An UNSPECIFIED height spec lets the view report its full content height, which becomes
        // the animation target.
        v.measure(matchParentMeasureSpec, wrapContentMeasureSpec);
        final int targetHeight = v.getMeasuredHeight();
        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Height grows linearly: with a target of 200 px, time 0.5 gives 100 px. The last
                // frame switches to WRAP_CONTENT, so later content changes resize the view.
                v.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int)(targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Both animations run for 250 ms, and willChangeBounds returning true marks them as
        // changing the view's layout size.
        a.setDuration(250);
        v.startAnimation(a);
    }

    public static void collapse(final View v) {
        // Starts from the height measured in the last layout pass, so the view should have been
        // laid out before this call.
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame the view becomes GONE instead of being set to height 0; the
                // layout params keep the last value set, which expand overwrites when it runs.
                if(interpolatedTime == 1){
                    v.setVisibility(View.GONE);
                }else{
                    // With 200 px at the start, time 0.25 gives 200 - 50 = 150 px.
                    v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(250);
        v.startAnimation(a);
    }

    /**
     * Reads trainerLevel from the DataManager, so the result follows whatever level is stored
     * there.
     */
    static public int effectiveMaxDust() {
        DataManager m = DATA_M.getM();
        int trainerLevel = m.trainerLevel;
        return effectiveMaxDust(trainerLevel);
    }

    /**
     * Level 30 or lower returns the legacy cap of 10000, and 31 or higher returns 15000.
     */
    static public int effectiveMaxDust(int trainerLevel) {
        if (trainerLevel <= legacyMaxLevelCutOff) {
            //for legacy
            return DUST_MAX_COST_LEGACY;
        }
        else {
            //for non-legacy
            return DUST_MAX_COST;
        }
    }

    static public int effectiveMaxPowerupLevelIndex() {
        DataManager m = DATA_M.getM();
        int trainerLevel = m.trainerLevel;
        return effectiveMaxPowerupLevelIndex(trainerLevel);
    }

    /**
     * Level 30 or lower returns index 78, which is level 40.0; higher levels return 98, which is
     * level 50.0.
     */
    static public int effectiveMaxPowerupLevelIndex(int trainerLevel) {
        if (trainerLevel <= legacyMaxLevelCutOff) {
            //for legacy
            return MAX_POKE_LEVEL_POWERUP_INDEX_LEGACY;
        }
        else {
            //for non-legacy
            return MAX_POKE_LEVEL_POWERUP_INDEX;
        }
    }

    static public int effectivePokemonNum(int pokeNum) {
        return pokeNum;
    }

    static int currentVersion() {
        return 337;
    }

    public static boolean validateTrainerName = true;
    /**
     * 62 allowed characters: the ten ASCII digits and the 26 lowercase and 26 uppercase ASCII
     * letters.
     */
    public static String trainerNameAllowedChars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

}
