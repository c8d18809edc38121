/*
 * Matches user search text against scanned Pokémon, Pokédex entries and moves. parseSearchString
 * splits the text into OR-groups that are joined by AND, and matchFilter, matchPokedexFilter and
 * matchMoveFilter walk those groups, applying a leading "!" to any term and passing each word to a
 * single-term matcher. A single-term matcher first compares the term with a list of localized
 * keywords, where the keyword's position in the list selects the check. After that it tries type
 * names, the "@", "+" and "*" prefixes, and finally name and number lookups. Numeric terms go
 * through determineRangeFromString or determineDoubleRangeFromString, which turn "a", "a-" or
 * "a-b" into low and high bounds, with -1 meaning unset. One shared instance holds the keyword
 * lists, which are built from the first Context passed to getInstance.
 */
package com.zalrarix.pokegenie.Filter;

import android.content.Context;

import com.zalrarix.pokegenie.HelperObjects.SortTypeObject;
import com.zalrarix.pokegenie.PvPIV.PvPCalcResult;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.pokegenie.BaseMoveObject;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.IVComb;
import com.zalrarix.pokegenie.pokegenie.PokemonMoveObject;
import com.zalrarix.pokegenie.pokegenie.PokemonObject;
import com.zalrarix.pokegenie.pokegenie.ScanResultObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
 * Holds no state for a single search: the matchers only read the keyword lists, the type list and
 * mContext, so one instance can serve every search.
 */
public class FilterSearchManager {
    /**
     * Created on the first getInstance call and kept from then on; nothing shown resets it.
     */
    private static FilterSearchManager instance = null;  /// Singleton Instance

    /**
     * Keyword list for scanned Pokémon. matchSingleFilter selects its check by position in this
     * list, so reordering or inserting entries changes which check a keyword triggers, and new
     * keywords must be appended. Positions 35 to 39 hold the lower-cased "new" keyword, Kalos, the
     * literal "agec", the little league PvP keyword and Hisui.
     */
    private ArrayList<String> searchTermArray;
    /**
     * Keyword list for Pokédex entries. matchSinglePokedexFilter reads it by position in the same
     * way; positions 19 and 20 are Kalos and Hisui.
     */
    private ArrayList<String> pokedexSearchTermArray;
    /**
     * Pairs each internal type string with its lower-cased localized name. The matchers compare
     * the normalised search term with localizedType and then compare the paired type with the type
     * data of a Pokémon or move.
     */
    private ArrayList<SortTypeObject> allLocalizedTypeArray;
    /**
     * Read when a term is matched, for the favourite, moveset, move and special keywords.
     * getInstance can replace it, unlike the two keyword lists, which stay as the constructor
     * built them.
     */
    private Context mContext;

    /**
     * Builds every keyword from c's resources. The order of the add calls fixes the indices that
     * both single-term matchers test, so the trailing index comments must stay in step with those
     * checks.
     */
    public FilterSearchManager(Context c) {
        mContext = c;

        searchTermArray = new ArrayList<>();   /// search term placeholders
        searchTermArray.add(c.getString(R.string.CP));         /// 0
        searchTermArray.add(c.getString(R.string.HP));         /// 1
        searchTermArray.add(c.getString(R.string.search_legendary));                /// 2
        searchTermArray.add(c.getString(R.string.search_mythical));                /// 3
        searchTermArray.add(c.getString(R.string.search_lucky));                    /// 4
        searchTermArray.add(c.getString(R.string.search_alola));                    /// 5
        searchTermArray.add(c.getString(R.string.search_shadow));                   /// 6
        searchTermArray.add(c.getString(R.string.search_purified));                 /// 7
        searchTermArray.add(c.getString(R.string.search_male));                     /// 8
        searchTermArray.add(c.getString(R.string.search_female));                   /// 9
        searchTermArray.add(c.getString(R.string.Kanto));                           /// 10
        searchTermArray.add(c.getString(R.string.Johto));                           /// 11
        searchTermArray.add(c.getString(R.string.Hoenn));                           /// 12
        searchTermArray.add(c.getString(R.string.Sinnoh));                          /// 13
        searchTermArray.add(c.getString(R.string.Unova));                           /// 14
        searchTermArray.add(c.getString(R.string.Galar));                           /// 15
        searchTermArray.add(c.getString(R.string.search_age));                      /// 16
        searchTermArray.add(c.getString(R.string.search_defender));                 /// 17
        searchTermArray.add(c.getString(R.string.search_year));                     /// 18
        searchTermArray.add(c.getString(R.string.search_atk_iv));                   /// 19
        searchTermArray.add(c.getString(R.string.search_def_iv));                   /// 20
        searchTermArray.add(c.getString(R.string.search_sta_iv));                   /// 21
        searchTermArray.add(c.getString(R.string.search_total_iv));                 /// 22
        searchTermArray.add(c.getString(R.string.search_percentage_iv));            /// 23
        searchTermArray.add(c.getString(R.string.search_level));                    /// 24
        searchTermArray.add(c.getString(R.string.search_pvp_iv_great));             /// 25
        searchTermArray.add(c.getString(R.string.search_pvp_iv_ultra));             /// 26
        searchTermArray.add(c.getString(R.string.search_pvp_iv));                   /// 27
        searchTermArray.add(c.getString(R.string.search_genderless));               /// 28
        searchTermArray.add(c.getString(R.string.search_pvp_iv_mark_great));  // 29
        searchTermArray.add(c.getString(R.string.search_pvp_iv_mark_ultra));  // 30
        searchTermArray.add(c.getString(R.string.search_pvp_iv_mark)); //31
        searchTermArray.add(c.getString(R.string.search_pvp_iv_pinned)); //32
        searchTermArray.add(c.getString(R.string.search_appraisal));  //33
        // A fixed word rather than a resource string, so in every language only the exact term
        // "mega" selects the mega check at index 34.
        searchTermArray.add("mega"); //34
        // Lower-cased here, although matchSingleFilter lower-cases every placeholder again before
        // comparing.
        searchTermArray.add(c.getString(R.string.New).toLowerCase());
        searchTermArray.add(c.getString(R.string.Kalos));
        // A literal keyword for the catch-date range at index 37. Index 16 rejects terms that
        // start with "agec", so those terms reach this entry.
        searchTermArray.add("agec");
        searchTermArray.add(c.getString(R.string.search_pvp_iv_little));
        searchTermArray.add(c.getString(R.string.Hisui)); //39

        pokedexSearchTermArray = new ArrayList<>();
        pokedexSearchTermArray.add(c.getString(R.string.search_max_cp));         /// 0
        pokedexSearchTermArray.add(c.getString(R.string.search_max_hp));         /// 1
        pokedexSearchTermArray.add(c.getString(R.string.search_legendary));         /// 2
        pokedexSearchTermArray.add(c.getString(R.string.search_mythical));          /// 3
        pokedexSearchTermArray.add(c.getString(R.string.search_alola));          /// 4
        pokedexSearchTermArray.add(c.getString(R.string.search_shadow));         /// 5
        pokedexSearchTermArray.add(c.getString(R.string.Kanto));                 /// 6
        pokedexSearchTermArray.add(c.getString(R.string.Johto));                 /// 7
        pokedexSearchTermArray.add(c.getString(R.string.Hoenn));                 /// 8
        pokedexSearchTermArray.add(c.getString(R.string.Sinnoh));                /// 9
        pokedexSearchTermArray.add(c.getString(R.string.Unova));                 /// 10
        pokedexSearchTermArray.add(c.getString(R.string.Galar));                 /// 11
        pokedexSearchTermArray.add(c.getString(R.string.search_base_atk));         /// 12
        pokedexSearchTermArray.add(c.getString(R.string.search_base_def));         /// 13
        pokedexSearchTermArray.add(c.getString(R.string.search_base_sta));         /// 14
        pokedexSearchTermArray.add(c.getString(R.string.search_male));          /// 15
        pokedexSearchTermArray.add(c.getString(R.string.search_female));         /// 16
        pokedexSearchTermArray.add(c.getString(R.string.search_genderless));          /// 17
        pokedexSearchTermArray.add("mega"); //18
        pokedexSearchTermArray.add(c.getString(R.string.Kalos));
        pokedexSearchTermArray.add(c.getString(R.string.Hisui));

        // *****************Populate pokemon type array*******************
        String[] allTypeArray = GFun.allPokemonType;
        // Builds one SortTypeObject for each entry of GFun.allPokemonType, in that order. The
        // order only affects which entry wins if two localized names are equal.
        ArrayList<SortTypeObject> sortObjArray = new ArrayList<>();
        for (String type: allTypeArray) {
            SortTypeObject sortObj = new SortTypeObject(type, DATA_M.getM().localizedType(type));
            // Lower-cased with Locale.ENGLISH because search terms are lower-cased with the same
            // locale, so equals() compares like with like.
            sortObj.localizedType = sortObj.localizedType.toLowerCase(Locale.ENGLISH);
            sortObjArray.add(sortObj);
        }
        allLocalizedTypeArray = sortObjArray;
    }

    /**
     * The first call builds the instance from that context; a null context on the first call would
     * throw, because the constructor calls getString on it. Later calls only swap mContext and
     * ignore null, so the keyword lists keep the language they were built in.
     */
    public static FilterSearchManager getInstance(Context context) {
        if (instance == null) {
            instance = new FilterSearchManager(context);
        }
        if (context != null) {
            instance.mContext = context;
        }
        return instance;
    }

    /**
     * Matches one term against a move. The term loses its spaces and is lower-cased. An exact
     * localized type name decides the result on its own; otherwise the term must be a prefix of
     * the move's display name with spaces removed. A null move never matches.
     */
    private boolean matchSingleMoveFilter(BaseMoveObject moveObject, String searchTermUnfiltered) {
        if (moveObject == null) {
            return false;
        }
        // Written out inline, but gives the same result as removeSpace followed by an English
        // lower-casing.
        String searchTerm = searchTermUnfiltered.replace(" ", "").toLowerCase(Locale.ENGLISH);

        /// localizedType
        for (SortTypeObject i : allLocalizedTypeArray) {
            if (searchTerm.equals(i.localizedType)) {
                // Returns as soon as the term names a type, so a type word never falls through to
                // the name-prefix check. Here the type comparison is case-sensitive, while the "@"
                // search in matchSingleFilter uses equalsIgnoreCase.
                return moveObject.type != null && moveObject.type.equals(i.type);
            }
        }

        /// Move name
        if (removeSpace(moveObject.displayName().toLowerCase(Locale.ENGLISH)).startsWith(searchTerm)) {
            return true;
        }
        return false;
    }

    /**
     * Used on one-character substrings to check whether a keyword is followed by a number or
     * range, and whether a bare term starts a Pokédex-number search.
     */
    public static boolean stringContainsOnlyNumbersAndDash(String _string) {
        if (_string == null) {
            return false;
        }
        // The pattern must cover the whole string and needs at least one character, so "" and "5a"
        // both return false.
        return _string.matches("[0-9-]+");
    }

    /**
     * Returns [low, high, flag], with -1 meaning a bound is not set and a flag of 1 meaning a
     * single number was written. For example, "50" gives [50, 50, 1], "50-" gives [50, -1, -1],
     * and "80-60" gives [60, 80, -1] after the swap.
     */
    public ArrayList<Double> determineDoubleRangeFromString(String str) {
        // A limit of -1 keeps trailing empty parts, so "50-" splits into ["50", ""] (length 2).
        // That leaves the high bound unset and marks the range as open-ended rather than a single
        // value.
        String[] stringArr = str.split("-", -1);
        double lowValue = -1;
        double highValue = -1;
        boolean isSingleValue = false;

        if (stringArr.length >= 1) {
            if (GFun.isValidString(stringArr[0])) {
                lowValue = GFun.stringToDouble(stringArr[0]);
            }

            if (!stringArr[0].startsWith("-")) {  // make sure this is not a negative
                if (stringArr.length == 1) {  // this is in the format of just a number (not a range), so its low and high are the same
                    highValue = lowValue;
                    isSingleValue = true;
                }
            }
        }

        // Only the first two parts are read, so "1-2-3" is treated as the range 1 to 2.
        if (stringArr.length >= 2) {  // a high value has been declared
            if (GFun.isValidString(stringArr[1])) {
                highValue = GFun.stringToDouble(stringArr[1]);
            }
        }

        // The swap runs only when both bounds are set, so the order in which a range is typed does
        // not matter.
        if (lowValue != -1 && highValue != -1) {  // both values are there.  Swap if necessary
            double lo = lowValue;
            lowValue = Math.min(lowValue, highValue);  // get the lower of the two values
            highValue = Math.max(lo, highValue);  // get the higher of the two values
        }

        ArrayList<Double> returnArr = new ArrayList();
        returnArr.add(lowValue);
        returnArr.add(highValue);
        // The percentage, level and PvP branches of matchSingleFilter use this flag to widen a
        // single number into a small band.
        if (isSingleValue) {
            returnArr.add((double) 1);  // signal a single value.  Useful when searching for percentage min/max
        } else {
            returnArr.add((double) -1);
        }
        return returnArr;
    }

    /**
     * The integer version of determineDoubleRangeFromString, with the same splitting, sentinel and
     * swap rules but no single-value flag. For example, "900-500" returns [500, 900] and "1500"
     * returns [1500, 1500].
     */
    public ArrayList<Integer> determineRangeFromString(String str) {
        String[] stringArr = str.split("-", -1);
        int lowValue = -1;
        int highValue = -1;

        if (stringArr.length >= 1) {
            if (GFun.isValidString(stringArr[0])) {
                lowValue = GFun.stringToInt(stringArr[0]);
            }

            if (!stringArr[0].startsWith("-")) {  // make sure this is not a negative
                if (stringArr.length == 1) {  // this is in the format of just a number (not a range), so its low and high are the same
                    highValue = lowValue;
                }
            }
        }

        if (stringArr.length >= 2) {  // a high value has been declared
            if (GFun.isValidString(stringArr[1])) {
                highValue = GFun.stringToInt(stringArr[1]);
            }
        }

        if (lowValue != -1 && highValue != -1) {  // both values are there.  Swap if necessary
            int lo = lowValue;
            lowValue = Math.min(lowValue, highValue);  // get the lower of the two values
            highValue = Math.max(lo, highValue);  // get the higher of the two values
        }

        ArrayList<Integer> returnArr = new ArrayList();
        returnArr.add(lowValue);
        returnArr.add(highValue);
        return returnArr;
    }

    /// Search String Code
    public boolean matchFilter(ScanResultObject s, ArrayList<ArrayList<String>> searchFilterArray) {

        /*
        & and | Correspond to AND
        ! Corresponds to NOT
        , : ; Correspond to OR
        */

        boolean isAND = true; // Initially set isAnd = true. Single AND term contains only one term
        // Reset for each term, so "!" applies only to the word that carries it.
        boolean isNOT = false; // NOT for single term

        /// Single AND term contains only searchTerms ex: "A,B,C"
        /// And all terms must be true in terms of OR. At least ONE is true:  Term1(A,B) & Term2(R,T) == True && True
        for (ArrayList<String> andTerm : searchFilterArray) {
            // Each inner list is an OR-group, and every group must contain at least one satisfied
            // term. For example, [[A, !B], [C]] matches when (A or not B) and C both hold. An
            // empty outer list skips the loop and matches everything, while an empty inner list
            // leaves isAND false and rejects the Pokémon.
            isAND = false;  // Initialize isAnd for every AND term
            /// Single OR Term
            for (String  searchTerm : andTerm) {
                // Only one "!" is removed, so "!!A" passes "!A" to matchSingleFilter, which then
                // treats the "!" as ordinary text.
                isNOT = searchTerm.startsWith("!"); // If term has NOT prefix
                if (isNOT) {
                    searchTerm = removeFirstXChar(searchTerm,1);  // Remove the NOT before passing to matchSingleFilter
                }

                isAND = matchSingleFilter(s, searchTerm);  // Check if the first term has matched

                if (isNOT) {
                    isAND = !isAND;
                }

                // Stops at the first satisfied term, so later terms in the same group are never
                // evaluated.
                if (isAND) {  /// If the AND Term of Or Terms is satisfied...Move on to Next AND Term
                    break;
                }
            }
            // Short-circuits the AND: the remaining groups are not evaluated once one group fails.
            if (!isAND) {
                return false;  ///If any one AND term is false...return FALSE for this pokemon
            }
        }
        return true;
    }

    /**
     * Evaluates the same AND-of-OR structure against a move through matchSingleMoveFilter. A null
     * move makes every plain term false, so only groups that contain a negated term can pass.
     */
    public boolean matchMoveFilter(BaseMoveObject moveObject, ArrayList<ArrayList<String>> searchFilterArray) {

        /*
        & and | Correspond to AND
        ! Corresponds to NOT
        , : ; Correspond to OR
        */

        boolean isAND = true; // Initially set isAnd = true. Single AND term contains only one term
        boolean isNOT = false; // NOT for single term

        /// Single AND term contains only searchTerms ex: "A,B,C"
        /// And all terms must be true in terms of OR. At least ONE is true:  Term1(A,B) & Term2(R,T) == True && True
        for (ArrayList<String> andTerm : searchFilterArray) {
            isAND = false;  // Initialize isAnd for every AND term
            /// Single OR Term
            for (String  searchTerm : andTerm) {
                // The "!" is detected before the move matcher sees the term, so the move matcher
                // never has to handle the prefix itself.
                isNOT = searchTerm.startsWith("!"); // If term has NOT prefix
                if (isNOT) {
                    searchTerm = removeFirstXChar(searchTerm,1);  // Remove the NOT before passing to matchSingleMoveFilter
                }

                isAND = matchSingleMoveFilter(moveObject, searchTerm);  // Check if the first term has matched

                if (isNOT) {
                    isAND = !isAND;
                }

                if (isAND) {  /// If the AND Term of Or Terms is satisfied...Move on to Next AND Term
                    break;
                }

            }

            if (!isAND) {
                return false;  ///If any one AND term is false...return FALSE for this move
            }
        }
        return true;
    }

    /**
     * Evaluates the same AND-of-OR structure against a Pokédex entry, sending each word to
     * matchSinglePokedexFilter.
     */
    public boolean matchPokedexFilter(PokemonObject p, ArrayList<ArrayList<String>> searchFilterArray) {
        /*
        & and | Correspond to AND
        ! Corresponds to NOT
        , : ; Correspond to OR
        */

        boolean isAND = true; // Initially set isAnd = true. Single AND term contains only one term
        boolean isNOT = false; // NOT for single term

        /// Single AND term contains only searchTerms ex: "A,B,C"
        /// And all terms must be true in terms of OR. At least ONE is true:  Term1(A,B) & Term2(R,T) == True && True
        for (ArrayList<String> andTerm : searchFilterArray) {
            isAND = false;  // Initialize isAnd for every AND term
            /// Single OR Term
            for (String  searchTerm : andTerm) {
                // Negation handling matches matchFilter: one leading "!" is removed and the
                // single-term result is inverted.
                isNOT = searchTerm.startsWith("!"); // If term has NOT prefix
                if (isNOT) {
                    searchTerm = removeFirstXChar(searchTerm,1);  // Remove the NOT before passing to matchSinglePokedexFilter
                }

                isAND = matchSinglePokedexFilter(p, searchTerm);  // Check if the first term has matched

                if (isNOT) {
                    isAND = !isAND;
                }

                if (isAND) {  /// If the AND Term of Or Terms is satisfied...Move on to Next AND Term
                    break;
                }

            }

            if (!isAND) {
                return false;  ///If any one AND term is false...return FALSE for this pokemon
            }
        }
        return true;
    }

    /**
     * Handle each term
     *
     * @param s                   :  individual pokemon to compare (Scan Result Object)
     * @param searchTermUnfiltered :   A single search term ex: "100-200"
     *                            Returns : Boolean (true if S match the searchTerm)
     */
    public boolean matchSingleFilter(ScanResultObject s, String searchTermUnfiltered) {
        // Spaces are removed and the term is lower-cased so that it compares equally with the
        // placeholders, which are normalised the same way inside the loop.
        String searchTerm = removeSpace(searchTermUnfiltered).toLowerCase(Locale.ENGLISH);

        // Placeholders are tried in index order, and every index ends in a return once its
        // validity test passes. The type, favourite, move, "@", "+", star, name and number checks
        // below therefore run only when no keyword matched.
        for (int termIndex = 0; termIndex < searchTermArray.size(); ++termIndex) {
            String searchTermPlaceholder = removeSpace(searchTermArray.get(termIndex).toLowerCase(Locale.ENGLISH));

            boolean validSearchTerm = true;

            // These keywords take a number or range and are matched as prefixes. The character
            // right after the keyword must be a digit or '-', so "cp1500" is accepted while "cp"
            // alone or "cpx" is not.
            if (termIndex == 0 || termIndex == 1 || termIndex == 16 || termIndex == 18 || termIndex == 19 || termIndex == 20 || termIndex == 21 || termIndex == 22 || termIndex == 23 || termIndex == 24 || termIndex == 25 || termIndex == 26 || termIndex == 27 || termIndex == 37 || termIndex == 38) {
                validSearchTerm = searchTerm.startsWith(searchTermPlaceholder);

                if (validSearchTerm) {
                    // Only the single character after the keyword is tested; the rest of the value
                    // is left to the range parser.
                    if (searchTerm.length() > searchTermPlaceholder.length()) {
                        // make sure the next character is a '-' or number
                        String subStr = searchTerm.substring(searchTermPlaceholder.length(), searchTermPlaceholder.length() + 1);  // get only the first portion of the string
                        if (!stringContainsOnlyNumbersAndDash(subStr)) {
                            validSearchTerm = false;
                        }
                    } else if (searchTerm.length() == searchTermPlaceholder.length()) {
                        validSearchTerm = false;
                    }
                }

            } else {
                // All other keywords must equal the term exactly.
                validSearchTerm = searchTerm.equals(searchTermPlaceholder);
            }

            // The stored strings are used here without lower-casing or space removal.
            if (termIndex == 27) {  // Keep the great, ultra and little league terms from matching the general PvP IV term
                if (searchTerm.startsWith(searchTermArray.get(26)) || searchTerm.startsWith(searchTermArray.get(25)) || searchTerm.startsWith(searchTermArray.get(38))) {
                    validSearchTerm = false;
                }
            }

            // Needed because index 16 is tested before index 37 and the "agec" term could
            // otherwise be taken by the age keyword.
            if(termIndex == 16 && searchTerm.startsWith("agec")){
                validSearchTerm = false; // keep "agec" terms from matching the age term
            }

            if (validSearchTerm) {

                // The integer-range keywords: CP, HP, scan age, capture year, the three IVs, total
                // IV and catch age.
                if (termIndex == 0 || termIndex == 1 || termIndex == 16 || termIndex == 18 || termIndex == 19 || termIndex == 20 || termIndex == 21 || termIndex == 22 || termIndex == 37) {

                    // The keyword is cut off and the rest is parsed, so "cp1500-2500" gives [1500,
                    // 2500] and "cp2000-" gives [2000, -1].
                    ArrayList<Integer> rangeArr = determineRangeFromString(removeFirstXChar(searchTerm, searchTermPlaceholder.length()));
                    int i_low = (int) rangeArr.get(0);
                    int i_high = (int) rangeArr.get(1);

                    // When neither bound was parsed, the keyword matches nothing (the else branch
                    // below).
                    if (i_low != -1 || i_high != -1) {  // at least one value exists. Search accordingly

                        if (termIndex == 0 || termIndex == 1) {  ///CP
                            int checkValue;
                            if (termIndex == 1) { /// HP
                                checkValue = s.getHP();
                            } else {
                                checkValue = s.getCP();
                            }
                            // Each bound is checked only if it is set, which makes "2000-" a lower
                            // bound only.
                            if (i_low >= 0) {
                                if (checkValue < i_low) {
                                    return false;
                                }
                            }
                            if (i_high >= 0) {
                                if (checkValue > i_high) {
                                    return false;
                                }
                            }
                            return true;
                        } // TermIndex 0 or 1
                        else if (termIndex == 37) { // Catch Days AgoC Range
                            // Requires a catch date that can actually be built; without one, a
                            // catch-age term never matches.
                            if (s.hasCatchDate()) {
                                Date checkingDate = s.generateCatchDate();
                                if (checkingDate == null) {
                                    /// No Date!
                                    return false;
                                }
                                // With both bounds, the date must fall strictly between
                                // now-(high+1) days and now-low days. For "2-5", that window runs
                                // from six days ago to two days ago.
                                if (i_low >= 0 && i_high >= 0) {  /// Range specified
                                    Date minDate = GFun.addDays(new Date(), i_low * -1);
                                    Date maxDate = GFun.addDays(new Date(), (i_high + 1) * -1);  // the +1 allows the date window to range from the top of the current day to the bottom of the last day
                                    if (maxDate.before(checkingDate) && checkingDate.before(minDate)) {
                                        return true;
                                    }
                                    return false;
                                }
                                // A low bound alone means the date is at least that many days old.
                                // For example, a low bound of 3 needs a date before now minus
                                // three days.
                                if (i_low >= 0) {  /// Low Bound
                                    Date minDate = GFun.addDays(new Date(), -1 * i_low);
                                    if (checkingDate.before(minDate)) {
                                        return true;
                                    }
                                    return false;
                                }
                                // A high bound alone needs a date after now-(high+1) days, so a
                                // high bound of 7 accepts anything newer than eight days ago.
                                if (i_high >= 0) {  /// High Bound
                                    Date maxDate = GFun.addDays(new Date(), (i_high + 1) * -1);
                                    if (maxDate.before(checkingDate)) {
                                        return true;
                                    }
                                    return false;
                                }
                                return false;

                            } else {
                                return false;
                            }
                        }
                        else if (termIndex == 16) { // Scan Days Ago range

                            /* Here, we are specifically checking to see if the
                            timeOfScan is within the range set forth by minDate and maxDate */
                            if (s.timeOfScan != null) {
                                // The same day-window logic as the catch-age branch above, applied
                                // to timeOfScan. A scan with no recorded time never matches.
                                if (i_low >= 0 && i_high >= 0) {  /// Range specified
                                    Date minDate = GFun.addDays(new Date(), i_low * -1);
                                    Date maxDate = GFun.addDays(new Date(), (i_high + 1) * -1);  // the +1 allows the date window to range from the top of the current day to the bottom of the last day
                                    if (maxDate.before(s.timeOfScan) && s.timeOfScan.before(minDate)) {
                                        return true;
                                    }
                                    return false;
                                }
                                if (i_low >= 0) {  /// Low Bound
                                    Date minDate = GFun.addDays(new Date(), -1 * i_low);
                                    if (s.timeOfScan.before(minDate)) {
                                        return true;
                                    }
                                    return false;
                                }
                                if (i_high >= 0) {  /// High Bound
                                    Date maxDate = GFun.addDays(new Date(), (i_high + 1) * -1);
                                    if (maxDate.before(s.timeOfScan)) {
                                        return true;
                                    }
                                    return false;
                                }
                                return false;
                            } else {
                                return false;
                            }
                        }
                        else if (termIndex == 18) { // Capture Year range
                            // The year bounds are inclusive and are only checked when a catch date
                            // exists.
                            if (s.hasCatchDate()) {
                                int _year = s.captureYear;
                                if (i_low >= 0 && _year < i_low){ // Low bound
                                    return false;
                                }
                                if (i_high >= 0 && _year > i_high) { // High bound
                                    return false;
                                }
                                return true;
                            } else {
                                return false;
                            }
                        }
                        else { // IV searching
                            // An IV term needs exactly one valid IV combination. A scan with
                            // several possible combinations never matches.
                            if (s.singleIVComb) {
                                ///19 = A, 20 = D, 21 = S, 22 = 3IV
                                int checkValue = -1;
                                IVComb comb = s.singleValidIvComb;
                                if (termIndex == 19) {
                                    checkValue = comb.attackIV;
                                } else if (termIndex == 20) {
                                    checkValue = comb.defenseIV;
                                } else if (termIndex == 21) {
                                    checkValue = comb.staminaIV;
                                } else if (termIndex == 22) {
                                    // The total IV term compares the sum of the three IVs.
                                    checkValue = comb.attackIV + comb.defenseIV + comb.staminaIV;
                                }

                                if (i_low >= 0) {
                                    if (checkValue < i_low) {
                                        return false;
                                    }
                                }
                                if (i_high >= 0) {
                                    if (checkValue > i_high) {
                                        return false;
                                    }
                                }
                                return true;
                            } else {
                                return false;  /// There is no unique IV to compare from
                            }
                        }
                    }
                    else {
                        return false;
                    }
                } else if (termIndex == 23 || termIndex == 24 || termIndex == 25 || termIndex == 26 || termIndex == 27 || termIndex == 38) {

                    // The decimal keywords: IV percentage, level and the PvP ranks, which need the
                    // single-value flag.
                    ArrayList<Double> rangeArr = determineDoubleRangeFromString(removeFirstXChar(searchTerm, searchTermPlaceholder.length()));
                    double i_low = rangeArr.get(0);
                    double i_high = rangeArr.get(1);
                    boolean isSingleValue = rangeArr.get(2) > 0;

                    // When neither bound was parsed, the keyword matches nothing.
                    if (i_low < 0 && i_high < 0) {  // 23 = %, 24 = Lvl
                        return false;
                    }

                    if (termIndex == 23) {
                        // ivPercentage is a fraction, so it is scaled to 0–100 to compare with
                        // what the user typed.
                        double checkValue = s.ivPercentage * 100;

                        // A whole number widens by 0.5 and a decimal by 0.05. For example, "50"
                        // accepts 49.5 to 50.5, while "66.7" accepts 66.65 to 66.75. The low bound
                        // is never pushed below zero.
                        if (isSingleValue) {  // in case that this is a double, increase the high percentage and lower low by 0.05 so that we do NOT have to write 50-50 to get all 50.00% IVs
                            if (i_low - Math.floor(i_low) < 0.05) {  // check if there are decimals in the lower bound.  If not, then make sure we include that lower bound
                                i_low = Math.max(0, i_low - .50);  /// Have to subtract .50 instead of .05 to include ranges where all the first decimal place plus the hundredths equals the integer (45, 55, etc)
                                i_high = i_high + .50;
                            } else {
                                i_low = Math.max(0, i_low - .05);
                                i_high = i_high + .05;
                            }
                        }

                        if (i_low >= 0) {
                            if (checkValue < i_low) {
                                return false;
                            }
                        }
                        if (i_high >= 0) {
                            if (checkValue > i_high) {
                                return false;
                            }
                        }
                        return true;
                    } else if (termIndex == 24) {
                        // The level is read from the text of pokemonLevelLower.
                        double checkValue = GFun.stringToDouble(s.pokemonLevelLower);

                        // For example, "20" accepts levels 19.95 to 20.05, which includes 20.0 but
                        // not 20.5. Ranges such as "20-25" are used exactly as written.
                        if (isSingleValue) {  // single value: widen both bounds by 0.05 to tolerate rounding
                            i_low = Math.max(0, i_low - .05);
                            i_high = i_high + .05;
                        }

                        if (i_low >= 0) {
                            if (checkValue < i_low) {
                                return false;
                            }
                        }
                        if (i_high >= 0) {
                            if (checkValue > i_high) {
                                return false;
                            }
                        }
                        return true;
                    } else if (termIndex == 25 || termIndex == 26 || termIndex == 27 || termIndex == 38) {

                        // Index 27 asks getCurrentPvPResult for -1, 25 for 0, 26 for 1 and 38 for
                        // 2. A null result or a status of 0 means no match.
                        PvPCalcResult matchPvPResult = null;
                        if (termIndex == 27) {  // general PvP IV term
                            matchPvPResult = s.getCurrentPvPResult(-1);
                        } else if (termIndex == 25) {
                            matchPvPResult = s.getCurrentPvPResult(0);
                        } else if (termIndex == 26) {
                            matchPvPResult = s.getCurrentPvPResult(1);
                        }
                        else if (termIndex == 38) {
                            matchPvPResult = s.getCurrentPvPResult(2);
                        }

                        if (matchPvPResult != null && matchPvPResult.status != 0){
                            // rankAvg is scaled by 100 to compare with the typed percentage.
                            double checkValue = matchPvPResult.rankAvg * 100;

                            // For example, "98" covers 98 to 99, "98.5" covers 98.5 to 98.6, and
                            // "98.55" covers 98.55 to 98.56.
                            if (isSingleValue) {  // single value: widen it to the whole number or tenth it was written with
                                if (i_low - Math.floor(i_low) < 0.05) {  // check if there are decimals in the lower bound.  If not, then make sure we include that lower bound
                                    i_low = Math.floor(i_low);
                                    i_high = i_low + 1.0;
                                } else {
                                    if (((i_low * 10) - Math.floor(i_low * 10)) < 0.05) {  /// If not, then make sure we include that lower bound
                                        i_low = Math.floor(i_low * 10) / 10;
                                        i_high = i_low + 0.1;
                                    } else {
                                        i_high = i_high + .01;
                                    }
                                }
                            }

                            if (i_low >= 0) {
                                if (checkValue < i_low) {
                                    return false;
                                }
                            }
                            if (i_high >= 0) {
                                if (checkValue > i_high) {
                                    return false;
                                }
                            }
                            return true;
                        } else {
                            return false;
                        }
                    }
                }
                else {

                    // Flag keywords answer directly from the scan or species data and never look
                    // at a value after the keyword.
                    if (termIndex == 33) {  // #appraisal
                        return s.newIVSystemStrict();
                    }
                    /// Legendary
                    if (termIndex == 2) {
                        if (!GFun.isLegendaryOnly(s.getPokemonNumber())) {
                            return false;
                        }
                        return true;
                    }

                    /// Mythical
                    if (termIndex == 3) {
                        if (!GFun.isMythical(s.getPokemonNumber())) {
                            return false;
                        }
                        return true;
                    }

                    /// Lucky
                    if (termIndex == 4) {
                        if (!s.isLuckyPokemon) {
                            return false;
                        }
                        return true;
                    }

                    /// Alola
                    if (termIndex == 5) {
                        // A Pokémon counts as Alolan if its number is in generation 7 or its form
                        // is exactly "Alola".
                        return DATA_M.getM().isPokemonGen7(s.getPokemonNumber()) || (s.form != null && s.form.equals("Alola"));
                    }

                    /// Shadow
                    if (termIndex == 6) {
                        // shadowPokemon is 1 for shadow and 2 for purified, as the next check
                        // shows.
                        return s.shadowPokemon == 1;
                    }

                    /// Purified
                    if (termIndex == 7) {
                        return s.shadowPokemon == 2;
                    }

                    /// Male
                    if (termIndex == 8) {
                        if (!s.isMale()) {
                            return false;
                        }
                        return true;
                    }

                    /// Female
                    if (termIndex == 9) {
                        if (!s.isFemale()) {
                            return false;
                        }
                        return true;
                    }

                    /// Genderless
                    if (termIndex == 28) {
                        if (!s.isGenderless()) {
                            return false;
                        }
                        return true;
                    }

                    /// Gen 1 - Kanto
                    if (termIndex == 10) {
                        if (!DATA_M.getM().isPokemonGen1(s.getPokemonNumber())) {
                            return false;
                        }
                        return true;
                    }

                    /// Gen 2 - Johto
                    if (termIndex == 11) {
                        if (!DATA_M.getM().isPokemonGen2(s.getPokemonNumber())) {
                            return false;
                        }
                        return true;
                    }

                    /// Gen 3 - Hoenn
                    if (termIndex == 12) {
                        if (!DATA_M.getM().isPokemonGen3(s.getPokemonNumber())) {
                            return false;
                        }
                        return true;
                    }

                    /// Gen 4 - Sinnoh
                    if (termIndex == 13) {
                        if (!DATA_M.getM().isPokemonGen4(s.getPokemonNumber())) {
                            return false;
                        }
                        return true;
                    }

                    /// Gen 5 - Unova
                    if (termIndex == 14) {
                        if (!DATA_M.getM().isPokemonGen5(s.getPokemonNumber())) {
                            return false;
                        }
                        return true;
                    }

                    /// 15 - Galarian - Galar & .Galarian form
                    if (termIndex == 15) {
                        // A Pokémon counts as Galarian if its number is flagged as Galar or its
                        // form is exactly "Galarian".
                        return DATA_M.getM().isPokemonGalar(s.getPokemonNumber()) || (s.form != null && s.form.equals("Galarian"));
                    }

                    /// 17 - Defending Gyms
                    if (termIndex == 17) {
                        if (!s.defendingGym) {
                            return false;
                        }
                        return true;
                    }

                    /// PVP Selections
                    if (termIndex == 29) {
                        // Indices 29 and 30 hold the great and ultra mark keywords: a selected
                        // scan with pvpStatus 2 or 3 matches, and index 31 accepts either status.
                        return s.pvpSelected && s.pvpStatus == 2;
                    } else if (termIndex == 30) {
                        return s.pvpSelected && s.pvpStatus == 3;
                    } else if (termIndex == 31) {
                        return s.pvpSelected && (s.pvpStatus == 3 || s.pvpStatus == 2);
                    } else if (termIndex == 32) {
                        return s.pvpPinned;
                    } else if (termIndex == 34) {
                        return s.isMegaPokemon();
                    } else if (termIndex == 35) {
                        // The lower-cased "new" keyword at index 35 matches scans whose unread
                        // flag is set.
                        return s.unread;
                    }
                    else if (termIndex == 36) {
                        return DATA_M.getM().isPokemonGen6(s.getPokemonNumber());
                    }
                    else if (termIndex == 39) {
                        // A Pokémon counts as Hisuian if its form is exactly "Hisuian" or its
                        // number is flagged for Hisui.
                        return (s.form != null && s.form.equals("Hisuian")) || DATA_M.getM().isPokemonHisui(s.getPokemonNumber());
                    }
                }
            }
        }

        /// localizedType
        for (SortTypeObject i : allLocalizedTypeArray) {
            // An exact localized type name ends the search here. The species is looked up by
            // number and form, and a missing species means no match.
            if (searchTerm.equals(i.localizedType)) {
                PokemonObject pokemonObject = DATA_M.getM().pokemonByNumber(s.getPokemonNumber(), s.form);
                if (pokemonObject == null) {
                    return false;
                }
                if (!(pokemonObject.typeArray.contains(i.type))) {
                    return false;
                }
                return true;
            }
        }

        /// #favorite or #favorite1 - ...#favorite5
        String favString = mContext.getString(R.string.search_favorite);
        // Builds the favourite keyword followed by 1 to 5, so "favourite3" would match only when
        // favSelection is 3.
        for (int i = 1; i <= 5; ++i) {
            String fav_i = String.format("%s%d", favString, i).toLowerCase(Locale.ENGLISH);
            if (searchTerm.equals(fav_i)) {
                return s.favSelection == i;
            }
        }

        /// #favorite
        if (searchTerm.startsWith(favString)) {
            // Any other term that starts with the favourite keyword, including the plain keyword,
            // matches any non-zero favourite selection.
            return s.favSelection != 0;
        }

        /// #moveset - Has a quickmove and one charged move
        if (searchTerm.equals(mContext.getString(R.string.search_moveset).toLowerCase(Locale.ENGLISH))) {
            // Counts a moveset as present when both the quick move and the first charged move are
            // valid strings.
            return GFun.isValidString(s.quickMove) && GFun.isValidString(s.chargeMove);
        }

        /// #move1, #move2, #move3 - has the quickmove, 1st charged, or 2nd charged
        String moveString = mContext.getString(R.string.search_move).toLowerCase(Locale.ENGLISH);
        // The keywords move1, move2 and move3 test whether the quick move, the first charged move
        // or the second charged move is present.
        if (searchTerm.equals(String.format("%s1", moveString))) {
            return GFun.isValidString(s.quickMove);
        } else if (searchTerm.equals(String.format("%s2", moveString))) {
            return GFun.isValidString(s.chargeMove);
        } else if (searchTerm.equals(String.format("%s3", moveString))) {
            return GFun.isValidString(s.chargeMove2);
        }

        // All three move slots are searched unless a digit after "@" narrows the search to one
        // slot.
        boolean searchQuickMove = true;
        boolean searchChargedMove1 = true;
        boolean searchChargedMove2 = true;

        /// @type search query
        if (searchTerm.startsWith("@")) {
            // After "@", an optional digit 1, 2 or 3 picks a slot. "@2" followed by a name prefix,
            // for example, checks only the first charged move. Any other leading character stays
            // in the term, and all slots are searched.
            searchTerm = removeFirstXChar(searchTerm, 1);  //// trim "@"

            // search for quickMove type
            if (searchTerm.startsWith("1")) {
                searchTerm = removeFirstXChar(searchTerm, 1);
                searchQuickMove = true;
                searchChargedMove1 = false;
                searchChargedMove2 = false;
            }
            else if (searchTerm.startsWith("2")) {
                searchTerm = removeFirstXChar(searchTerm, 1);
                searchQuickMove = false;
                searchChargedMove1 = true;
                searchChargedMove2 = false;
            }
            else if (searchTerm.startsWith("3")) {
                searchTerm = removeFirstXChar(searchTerm, 1);
                searchQuickMove = false;
                searchChargedMove1 = false;
                searchChargedMove2 = true;
            }

            // An exact type name ends the "@" search: it matches when any searched slot holds a
            // move of that type, and otherwise returns false without trying move names.
            for (SortTypeObject i : allLocalizedTypeArray) {
                if (searchTerm.equals(i.localizedType)) {
                    if (searchQuickMove) {
                        if (!GFun.isEmptyString(s.quickMove)) {
                            BaseMoveObject quickMoveObject = DATA_M.getM().quickMoveObjectDict.get(s.quickMove);
                            // Moves are looked up by stored id, and their type is compared with
                            // the paired internal type, ignoring case.
                            if (quickMoveObject != null && quickMoveObject.type != null && quickMoveObject.type.equalsIgnoreCase(i.type)) {
                                return true;
                            }
                        }
                    }
                    if (searchChargedMove1) {
                        if (!GFun.isEmptyString(s.chargeMove)) {
                            BaseMoveObject chargedMoveObject = DATA_M.getM().chargedMoveObjectDict.get(s.chargeMove);
                            if (chargedMoveObject != null && chargedMoveObject.type != null && chargedMoveObject.type.equalsIgnoreCase(i.type)) {
                                return true;
                            }
                        }
                    }
                    if (searchChargedMove2) {
                        if (!GFun.isEmptyString(s.chargeMove2)) {
                            BaseMoveObject chargedMoveObject = DATA_M.getM().chargedMoveObjectDict.get(s.chargeMove2);
                            if (chargedMoveObject != null && chargedMoveObject.type != null && chargedMoveObject.type.equalsIgnoreCase(i.type)) {
                                return true;
                            }
                        }
                    }
                    return false;
                }
            }

            // The "special" keyword matches when a searched slot holds a move that the species'
            // own move list marks as old.
            if (searchTerm.equals(mContext.getString(R.string.search_special).toLowerCase(Locale.ENGLISH))) { // .special filter
                PokemonObject pokemonObject = DATA_M.getM().pokemonByNumber(s.getPokemonNumber(), s.form);
                if (pokemonObject == null) {
                    return false;
                }
                if (searchQuickMove) {
                    if (GFun.isValidString(s.quickMove)) {
                        PokemonMoveObject quickMoveObject = pokemonObject.getQuickMove(s.quickMove);
                        if (quickMoveObject != null && quickMoveObject.old) {
                            return true;
                        }
                    }
                }
                if (searchChargedMove1) {
                    if (GFun.isValidString(s.chargeMove)) {
                        PokemonMoveObject chargeMoveObject = pokemonObject.getChargeMove(s.chargeMove);
                        if (chargeMoveObject != null && chargeMoveObject.old) {
                            return true;
                        }
                    }
                }
                if (searchChargedMove2) {
                    if (GFun.isValidString(s.chargeMove2)) {
                        PokemonMoveObject chargeMoveObject = pokemonObject.getChargeMove(s.chargeMove2);
                        if (chargeMoveObject != null && chargeMoveObject.old) {
                            return true;
                        }
                    }
                }
                return false;
            }

            /// Run moveName search if type isn't found above
            if (searchQuickMove) {

                // An empty slot is skipped; a filled slot matches when the term is a prefix of its
                // localized name with spaces removed.
                if (GFun.isEmptyString(s.quickMove)) {
                    // Do nothing if None Value
                } else {
                    String localizedNameStr = s.localizedQuickMove();
                    if (localizedNameStr != null && removeSpace(localizedNameStr.toLowerCase(Locale.ENGLISH)).startsWith(searchTerm)) {
                        return true;
                    }
                }
            }

            if (searchChargedMove1) {
                if (GFun.isEmptyString(s.chargeMove)) {
                    // Do nothing if None Value
                } else{
                    String localizedNameStr = s.localizedChargedMove();
                    if (localizedNameStr != null && removeSpace(localizedNameStr.toLowerCase(Locale.ENGLISH)).startsWith(searchTerm)) {
                        return true;
                    }
                }
            }

            if (searchChargedMove2) {
                if (GFun.isEmptyString(s.chargeMove2)) {
                    // Do nothing if None Value
                } else {
                    String localizedNameStr = s.localizedChargedMove2();
                    if (localizedNameStr != null && removeSpace(localizedNameStr.toLowerCase(Locale.ENGLISH)).startsWith(searchTerm)) {
                        return true;
                    }
                }
            }
            return false;
        }
        else if (searchTerm.startsWith("+")) {
            // After "+", the term is matched against the names of every family member, found
            // through the base Pokémon.
            searchTerm = removeFirstXChar(searchTerm, 1);  //// trim "+"
            int baseNumber = DATA_M.getM().getBasePokemon(s.getPokemonNumber());  // 006 -> 004

            // A scan matches when any member of its family has a name starting with the term, even
            // if the scan's own name does not.
            ArrayList<PokemonObject> pokemonArray = DATA_M.getM().getAllPokemonInFamily(baseNumber);
            for (PokemonObject i : pokemonArray) {
                String localizedNameStr = i.localizedName();
                if (localizedNameStr != null && removeSpace(localizedNameStr.toLowerCase(Locale.ENGLISH)).startsWith(searchTerm)) {
                    return true;
                }
            }
            return false;
        }
        else if (searchTerm.contains("*")) {
            // Any '*' is removed and the rest is parsed as a star range. For example, "3*" means
            // exactly three stars, "3-*" means three or four, and "2-3*" means two or three.
            String searchTermStripped = searchTerm.replace("*", "");

            ArrayList<Integer> rangeArr = determineRangeFromString(searchTermStripped);
            int i_low = (int) rangeArr.get(0);
            int i_high = (int) rangeArr.get(1);

            // Without a number, a star term matches nothing.
            if (i_low == -1 && i_high == -1) {
                return false;
            }

            /// Two separate criteria:  4\*, 3-2\*, etc
            int lowRating;
            int highRating;
            // An open high bound is taken as four stars, the highest rating.
            if (i_high == -1) {  // assumption will be 4★
                lowRating = i_low;
                highRating = 4;
            }
            else {  // 3-2★ type query
                lowRating = i_low;
                highRating = i_high;
            }

            // The star bands are: 4 for perfect IVs; 3 for non-perfect scans from 0.81; 2 from
            // 0.65 up to 0.81; 1 from 0.505 up to 0.65; and 0 below 0.505.
            if (lowRating <= 4 && highRating >= 4 && s.isPerfectIV()) {
                return true;
            }

            if (lowRating <= 3 && highRating >= 3 && !s.isPerfectIV() && s.ivPercentage >= .81) {  // 3★
                return true;
            }

            if (lowRating <= 2 && highRating >= 2 && s.ivPercentage >= .65 && s.ivPercentage < .81) {  //2★
                return true;
            }

            if (lowRating <= 1 && highRating >= 1 && s.ivPercentage >= .505 && s.ivPercentage < .65) {  // 1★
                return true;
            }

            if (lowRating <= 0 && highRating >= 0 && s.ivPercentage < .505) {  // 0★
                return true;
            }

            return false;
        }

        // A null name becomes "", and a non-empty term is never a prefix of "".
        String localizedNameStr = s.localizedName();
        if (localizedNameStr == null) {
            localizedNameStr = "";
        }
        ///Name
        if (removeSpace(localizedNameStr.toLowerCase(Locale.ENGLISH)).startsWith(searchTerm)) return true;

        // The number search runs only when the term starts with a digit or '-'. For example, "25"
        // matches number 25, "1-151" matches a range and "150-" matches 150 upward.
        int len = searchTerm.length();
        if (len > 0) {
            /// Number
            String subStr = searchTerm.substring(0, 1);  // get only the first portion of the string
            if (stringContainsOnlyNumbersAndDash(subStr)) {

                ArrayList<Integer> rangeArr = determineRangeFromString(searchTerm);
                int i_low = (int) rangeArr.get(0);
                int i_high = (int) rangeArr.get(1);
                // When neither bound was parsed, the number search matches nothing.
                if (i_low == -1 && i_high == -1) {
                    return false;
                }

                int num = s.getPokemonNumber();

                if (i_low >= 0) {
                    if (num < i_low) {
                        return false;
                    }
                }
                if (i_high >= 0) {
                    if (num > i_high) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Handle each pokedex term
     *
     * @param p                   :  individual pokemon to compare (Pokemon Object)
     * @param searchTermUnfiltered :   A single search term ex: "100-200"
     *                            Returns : Boolean (true if p match the searchTerm)
     */
    public boolean matchSinglePokedexFilter(PokemonObject p, String searchTermUnfiltered) {
        // Follows the same order as matchSingleFilter: Pokédex keywords by index, then type names,
        // "@" move search, "+" family search, and finally name and number.
        String searchTerm = removeSpace(searchTermUnfiltered).toLowerCase(Locale.ENGLISH);

        // As in matchSingleFilter, every index returns once its validity test passes, so later
        // checks run only when no keyword matched.
        for (int termIndex = 0; termIndex < pokedexSearchTermArray.size(); ++termIndex) {
            String searchTermPlaceholder = removeSpace(pokedexSearchTermArray.get(termIndex).toLowerCase(Locale.ENGLISH));

            boolean validSearchTerm = true;

            // Max CP, max HP and the three base stats take a number or range and need a digit or
            // '-' right after the keyword.
            if (termIndex == 0 || termIndex == 1 || termIndex == 12 || termIndex == 13 || termIndex == 14) {
                validSearchTerm = searchTerm.startsWith(searchTermPlaceholder);

                if (validSearchTerm) {
                    if (searchTerm.length() > searchTermPlaceholder.length()) {
                        // make sure the next character is a '-' or number
                        String subStr = searchTerm.substring(searchTermPlaceholder.length(), searchTermPlaceholder.length() + 1);  // get only the first portion of the string
                        if (!stringContainsOnlyNumbersAndDash(subStr)) {
                            validSearchTerm = false;
                        }
                    } else if (searchTerm.length() == searchTermPlaceholder.length()) {
                        validSearchTerm = false;
                    }
                }
            } else {
                validSearchTerm = searchTerm.equals(searchTermPlaceholder);
            }

            if (validSearchTerm) {

                if (termIndex == 0 || termIndex == 1 || termIndex == 12 || termIndex == 13 || termIndex == 14) {

                    // The keyword is cut off and the rest is parsed into inclusive bounds. For
                    // example, a value of "200-" sets only the low bound.
                    ArrayList<Integer> rangeArr = determineRangeFromString(removeFirstXChar(searchTerm, searchTermPlaceholder.length()));
                    int i_low = (int) rangeArr.get(0);
                    int i_high = (int) rangeArr.get(1);

                    if (i_low != -1 || i_high != -1) {  // at least one value exists. Search accordingly

                        // The value is picked by keyword index: max CP, max HP, then base attack,
                        // defence or stamina.
                        int compareValue = -1;
                        if (termIndex == 0) {  ///CP
                            compareValue = p.maxCP;
                        }
                        else if (termIndex == 1) { /// HP
                            compareValue = p.maxHP;
                        }
                        else if (termIndex == 12) { /// base A
                            compareValue = p.baseAttack();
                        }
                        else if (termIndex == 13) { /// base D
                            compareValue = p.baseDefense();
                        }
                        else if (termIndex == 14) { /// base S
                            compareValue = p.baseStamina();
                        }

                        if (i_low >= 0) {
                            if (compareValue < i_low) {
                                return false;
                            }
                        }
                        if (i_high >= 0) {
                            if (compareValue > i_high) {
                                return false;
                            }
                        }
                        return true;
                    }
                    else {
                        return false;
                    }
                }
                else {
                    /// Legendary
                    if (termIndex == 2) {
                        if (!GFun.isLegendaryOnly(p.pokeNum)) {
                            return false;
                        }
                        return true;
                    }

                    /// Mythical
                    if (termIndex == 3) {
                        if (!GFun.isMythical(p.pokeNum)) {
                            return false;
                        }
                        return true;
                    }

                    /// Alola
                    if (termIndex == 4) {
                        return DATA_M.getM().isPokemonGen7(p.pokeNum) || (p.form != null && p.form.equals("Alola"));
                    }

                    /// Shadow
                    if (termIndex == 5) {
                        // A species counts as shadow-capable when its charged moves include
                        // Frustration, it is not a mega, and its number is not 235.
                        return p.getChargeMove("Frustration") != null && !p.isMegaPokemon() && p.pokeNum != 235;
                    }

                    /// Gen 1 - Kanto
                    if (termIndex == 6) {
                        if (!DATA_M.getM().isPokemonGen1(p.pokeNum)) {
                            return false;
                        }
                        return true;
                    }

                    /// Gen 2 - Johto
                    if (termIndex == 7) {
                        if (!DATA_M.getM().isPokemonGen2(p.pokeNum)) {
                            return false;
                        }
                        return true;
                    }

                    /// Gen 3 - Hoenn
                    if (termIndex == 8) {
                        if (!DATA_M.getM().isPokemonGen3(p.pokeNum)) {
                            return false;
                        }
                        return true;
                    }

                    /// Gen 4 - Sinnoh
                    if (termIndex == 9) {
                        if (!DATA_M.getM().isPokemonGen4(p.pokeNum)) {
                            return false;
                        }
                        return true;
                    }

                    /// Gen 5 - Unova
                    if (termIndex == 10) {
                        if (!DATA_M.getM().isPokemonGen5(p.pokeNum)) {
                            return false;
                        }
                        return true;
                    }

                    /// 11 - Galarian - Galar & .Galarian form
                    if (termIndex == 11) {
                        return DATA_M.getM().isPokemonGalar(p.pokeNum) || (p.form != null && p.form.equals("Galarian"));
                    }

                    /// Male
                    if (termIndex == 15) {
                        // The gender keywords test whether the species can only be male, only
                        // female or is genderless, which differs from the scan checks that read
                        // one individual's gender.
                        return p.isMaleOnly();
                    }

                    /// Female
                    if (termIndex == 16) {
                        return p.isFemaleOnly();
                    }

                    /// Genderless
                    if (termIndex == 17) {
                        return p.isGenderless();
                    }

                    //****** mega Pokemon ************
                    /// search all the mega pokemon  .mega
                    if (termIndex == 18) {
                        return p.isMegaPokemon();
                    }

                    /// Gen 6 - Kalos
                    if (termIndex == 19) {
                        if (!DATA_M.getM().isPokemonGen6(p.pokeNum)) {
                            return false;
                        } else {
                            return true;
                        }
                    }

                    /// Hisui
                    if (termIndex == 20) {
                        return (p.form != null && p.form.equals("Hisuian")) || DATA_M.getM().isPokemonHisui(p.pokeNum);
                    }
                }
            }
        }

        /// localizedType
        for (SortTypeObject i : allLocalizedTypeArray) {
            // An exact localized type name matches when the species' typeArray contains the paired
            // internal type.
            if (searchTerm.equals(i.localizedType)) {
                if (!(p.typeArray.contains(i.type))) {
                    return false;
                }
                return true;
            }
        }

        // A Pokédex entry has lists of moves rather than filled slots, so only quick and charged
        // moves are distinguished.
        boolean searchQuickMove = true;
        boolean searchChargedMove1 = true;

        /// @type search query
        if (searchTerm.startsWith("@")) {
            // Number 235 never matches a move search.
            if (p.pokeNum == 235) {  // pokemon 235 is excluded from move searches
                return false;
            }
            searchTerm = removeFirstXChar(searchTerm, 1);  //// trim "@"

            // "@1" limits the search to quick moves and "@2" to charged moves. Any other text
            // searches both lists.
            if (searchTerm.startsWith("1")) {
                searchTerm = removeFirstXChar(searchTerm, 1);
                searchQuickMove = true;
                searchChargedMove1 = false;
            }
            else if (searchTerm.startsWith("2")) {
                searchTerm = removeFirstXChar(searchTerm, 1);
                searchQuickMove = false;
                searchChargedMove1 = true;
            }

            for (SortTypeObject i : allLocalizedTypeArray) {
                if (searchTerm.equals(i.localizedType)) {
                    if (searchQuickMove) {
                        // Every move in the species' move lists is checked, so one move of the
                        // type is enough for a match.
                        for (PokemonMoveObject j : p.quickMoveArray) {
                            BaseMoveObject quickMoveObject = DATA_M.getM().quickMoveObjectDict.get(j.name);
                            if (quickMoveObject != null && quickMoveObject.type != null && quickMoveObject.type.equalsIgnoreCase(i.type)) {
                                return true;
                            }
                        }
                    }
                    if (searchChargedMove1) {
                        for (PokemonMoveObject j : p.chargeMoveArray) {
                            BaseMoveObject chargedMoveObject = DATA_M.getM().chargedMoveObjectDict.get(j.name);
                            if (chargedMoveObject != null && chargedMoveObject.type != null && chargedMoveObject.type.equalsIgnoreCase(i.type)) {
                                return true;
                            }
                        }
                    }
                    return false;
                }
            }


            /// Run moveName search if type isn't found above
            if (searchQuickMove) {
                // When no type name matched, the term must be a prefix of a localized move name
                // with spaces removed.
                for (PokemonMoveObject i : p.quickMoveArray) {
                    String moveName = i.name;
                    String localizedNameStr = DATA_M.getM().localizedMove(moveName);
                    if (localizedNameStr != null && removeSpace(localizedNameStr.toLowerCase(Locale.ENGLISH)).startsWith(searchTerm)) {
                        return true;
                    }
                }
            }
            if (searchChargedMove1) {
                for (PokemonMoveObject i : p.chargeMoveArray) {
                    String moveName = i.name;
                    String localizedNameStr = DATA_M.getM().localizedMove(moveName);
                    if (localizedNameStr != null && removeSpace(localizedNameStr.toLowerCase(Locale.ENGLISH)).startsWith(searchTerm)) {
                        return true;
                    }
                }
            }
            return false;
        }
        else if (searchTerm.startsWith("+")) {
            // A family search with no matching member falls through to the final return false.
            searchTerm = removeFirstXChar(searchTerm, 1);  //// trim "+"
            int baseNumber = DATA_M.getM().getBasePokemon(p.pokeNum);  // 006 -> 004

            ArrayList<PokemonObject> pokemonArray = DATA_M.getM().getAllPokemonInFamily(baseNumber);
            for (PokemonObject i : pokemonArray) {
                String localizedNameStr = i.localizedName();
                if (localizedNameStr != null && removeSpace(localizedNameStr.toLowerCase(Locale.ENGLISH)).startsWith(searchTerm)) {
                    return true;
                }
            }
        } else {
            // Name prefix is tried first and number range second, as in matchSingleFilter.
            String localizedNameStr = p.localizedName();

            ///Name
            if (localizedNameStr != null && removeSpace(localizedNameStr.toLowerCase(Locale.ENGLISH)).startsWith(searchTerm)) {
                return true;
            }

            int len = searchTerm.length();
            if (len > 0) {
                /// Number
                String subStr = searchTerm.substring(0, 1);  // get only the first portion of the string
                if (stringContainsOnlyNumbersAndDash(subStr)) {

                    ArrayList<Integer> rangeArr = determineRangeFromString(searchTerm);
                    int i_low = (int) rangeArr.get(0);
                    int i_high = (int) rangeArr.get(1);
                    if (i_low == -1 && i_high == -1) {
                        return false;
                    }

                    int num = p.pokeNum;
                    if (i_low >= 0) {
                        if (num < i_low) {
                            return false;
                        }
                    }
                    if (i_high >= 0) {
                        if (num > i_high) {
                            return false;
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Search String Code
     * Break initial search string into array of CNF string array groups
     * <p/>
     * input:   "A,B&C,D"
     * output:  [[A, B], [C, D]]
     */
    public ArrayList<ArrayList<String>> parseSearchString(String searchBoxString) {

        // A null search string gives null rather than an empty list.
        if (searchBoxString == null) {
            /// No Filter
            return null;
        }

        /// working array
        String[] wArr;

        /// to be returned
        ArrayList<ArrayList<String>> returnCNFArray;

        /// CNF Phase 1 - Split by either ("&" or "|")
        wArr = searchBoxString.split("&|\\|");

        /// Just for storing the temporary result in wArr as ArrayList<String>
        ArrayList<ArrayList<String>> allFilterArray = new ArrayList<>();

        /// CNF Phase 2 - Split each term further into individual words
        ///
        /// Each individual word delimeters: ,:;
        /// Split by ("," or ":" or ";")
        for (String s : wArr) {

            // Before this loop the text was split on '&' or '|' into AND-groups, and here each
            // group is split on ',', ':' or ';' into OR-terms. String.split drops trailing empty
            // strings, so "A,B," gives [A, B], but a leading separator leaves an empty term.
            // Spaces and "!" are kept for the matchers to handle.
            String[] strArr = s.split(",|:|;");  /// inner-most is "OR"

            ArrayList<String> sArr = new ArrayList<>();  /// All Words of one full expression

            // The words are stored as they are, with no trimming or removal of empty terms.
            Collections.addAll(sArr, strArr);  /// Add all words from one expression to Array
            allFilterArray.add(sArr);
        }

        returnCNFArray = allFilterArray;

        // For example, "A,B&C|D;E" becomes [[A, B], [C], [D, E]].
        return returnCNFArray;
    }

    /// String Helper Functions
    public String removeFirstXChar(String wString, int x) {
        /// Removes the first 'x' number of characters for one string term
        if (x < wString.length()) {
            // For example, removeFirstXChar("!abc", 1) returns "abc". Any x greater than or equal
            // to the length returns "", so removing a whole keyword leaves an empty value for the
            // range parsers.
            return wString.substring(x);
        }
        return "";
    }

    /**
     * Only the space character is removed; tabs and other whitespace stay in the term.
     */
    public String removeSpace(String sString) {
        /// Removes all spaces from one string term
        return sString.replace(" ", "");
    }
}
