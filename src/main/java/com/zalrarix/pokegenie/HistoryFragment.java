/*
 * Shows the stored scan results as a filtered, sorted list and lets the user act on several of
 * them at once. sortList is the hub. On a background task it takes every entry in the shared scan
 * dictionary and keeps those matching both the search text and the history filter. It orders them
 * by the saved sort, then on the main thread copies the result into scanList, which the list
 * adapter wraps. A long press enters a multi-choice action mode with a bottom toolbar; its delete,
 * favorite, gym, new and copy-search buttons read the adapter's selected positions, change or save
 * those scans, and end the mode. The search view reruns sortList on each keystroke, using
 * searchIndex to drop results from older queries.
 */
package com.zalrarix.pokegenie;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.applovin.mediation.ads.MaxAdView;
import com.zalrarix.pokegenie.Filter.FilterHistoryActivity;
import com.zalrarix.pokegenie.Filter.FilterSearchManager;
import com.zalrarix.pokegenie.PvPIV.PvPIvCalculator;
import com.zalrarix.pokegenie.circularProgress.cpUtils;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.ScanResultObject;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

public class HistoryFragment extends BaseFragment {
    /**
     * Backing list of the adapter. sortList's final step clears and refills this same instance, so
     * it must stay the object onViewCreated created; replacing it would leave the adapter showing
     * the old list.
     */
    ArrayList<ScanResultObject> scanList = null;
    HistoryAdapter listAdapter = null;
    ArrayList<ScanResultObject> dataArray = null;
    /**
     * Current search query, trimmed. sortList copies it when a run starts, so a later keystroke
     * cannot change a run already in progress. It is set to null if the search view reports null
     * text.
     */
    String searchText = "";
    SearchView searchView;
    boolean viewActive = false;
    ListView list;
    /**
     * The running multi-choice action mode, stored by onCreateActionMode. Each toolbar handler
     * calls finish on it to leave selection mode, which runs onDestroyActionMode and clears the
     * adapter's selection.
     */
    ActionMode actionMode = null;
    LinearLayout toolBar = null;
    View placeHolderTextSection;
    TextView placeHolderText;
    /**
     * Favorite picker popup created by starButtonPressed; favoriteButtonPressed dismisses it and
     * sets it back to null.
     */
    PopupWindow changeStatusPopUp = null;
    MenuItem filterMenu = null;
    MenuItem searchMenuItem = null;
    MenuItem searchNewMenuItem = null;
    /**
     * Whether the one-time search filter help has been shown. onStart loads it from preferences,
     * and the first opening of the search view saves it.
     */
    boolean searchFilterShown = false;
    private final int recalcPvPIvInd = 1;
    /**
     * Last task started by sortList, kept so the next keystroke can cancel it before starting
     * another.
     */
    AsyncTask currentAsyncTask = null;
    Button startOverlayButton = null;
    /**
     * Counts search text changes. Each sortList(true) run remembers the value at its start and
     * abandons its work once the counter has moved on, so only the newest query updates the list.
     */
    int searchIndex = 0;

    // Logs the call and starts the activity if the intent is not null
    public static void safedk_HistoryFragment_startActivity_5c66ca0c86dae4fa65a04e29a4ee7616(HistoryFragment fragment,
            Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/zalrarix/pokegenie/HistoryFragment;->startActivity(Landroid/content/Intent;)V");
        // Every activity launch in this class goes through this helper, so a null intent is
        // ignored instead of being passed to startActivity.
        if (intent == null) {
            return;
        }
        fragment.startActivity(intent);
    }

    /**
     * Refresh that is not tied to a keystroke, so it never treats itself as stale.
     */
    private void sortList() {
        sortList(false);
    }
    /**
     * Rebuilds the visible list from the shared scan dictionary. All filtering and sorting happen
     * on the background thread into a local list. Every change to views or to scanList is posted
     * to the main looper, so the adapter's list is only touched on the UI thread. With fromSearch
     * true, the run may stop early at three checkpoints if a newer keystroke has bumped
     * searchIndex.
     */
    private void sortList(boolean fromSearch) {
        // Copied into finals so the background code works on the query and counter as they were
        // when this run began.
        final String searchString = searchText;
        final int curSearchIndex = searchIndex;

        AsyncTask task = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                // Staleness check before any work. If this run captured 4 and a later keystroke
                // has already moved searchIndex to 5, nothing is computed or posted.
                if (fromSearch && curSearchIndex < searchIndex) {
                    return null;
                }
                // Local list with the same name as the field; the runnable at the end copies it
                // into scanList.
                ArrayList<ScanResultObject> dataArray = new ArrayList<>();

                ArrayList<ScanResultObject> linearArray = new ArrayList<>();
                // First apply search filter if there is one

                if (GFun.isEmptyString(searchString)) {
                    // With no query, every stored scan is a candidate, in the dictionary's value
                    // order.
                    linearArray.addAll(DATA_M.getM().scanResultsDict.values());
                } else {
                    // The query is parsed once into lines of terms, and each scan is then tested
                    // against the whole parsed result. Null entries in the dictionary are skipped.
                    ArrayList<ArrayList<String>> filterLines = FilterSearchManager.getInstance(getContext()).parseSearchString(searchString);
                    for (String id : DATA_M.getM().scanResultsDict.keySet()) {
                        ScanResultObject val = DATA_M.getM().scanResultsDict.get(id);
                        if (val != null) {
                            if (FilterSearchManager.getInstance(getContext()).matchFilter(val, filterLines)) {
                                linearArray.add(val);
                            }
                        }
                    }
                }

                // Then apply history filter if there is one
                if (DATA_M.getM().historyFilterObject.hasFilter()) {
                    // The history filter set on the filter screen is applied on top of the search
                    // result, so a scan must pass both to be shown.
                    ArrayList<ScanResultObject> newArray = new ArrayList<>();
                    int arraySize = linearArray.size();
                    for (int i = 0; i < arraySize; i++) {
                        ScanResultObject scan = linearArray.get(i);
                        if (DATA_M.getM().historyFilterObject.matchFilter(scan)) {
                            newArray.add(scan);
                        }
                    }
                    linearArray = newArray;
                }

                dataArray.addAll(linearArray);

                // Show the list view when there are results
                if (dataArray.size() != 0) {
                    // Results exist, so the main thread hides the no-results message and the
                    // placeholder and shows the list. The fragment's view may be gone by the time
                    // this runs, hence the null check.
                    Handler mainHandler = new Handler(Looper.getMainLooper());

                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            View v = getView();
                            if (v != null) {
                                v.findViewById(R.id.filter_no_results).setVisibility(View.GONE);
                                list.setVisibility(View.VISIBLE);
                                placeHolderTextSection.setVisibility(View.GONE);
                            }
                        }
                    };
                    mainHandler.post(myRunnable);
                }


                // Read once so every comparison in the chosen sort uses the same direction.
                final boolean reverse = DATA_M.getM().reverseSort;

                // Each sort type below calls the matching compare method on ScanResultObject.
                // Without reverse, the comparator calls o2's method with o1; with reverse, it
                // calls o1's method with o2. The flag therefore flips the order for every type.
                GFun.SortType sortTypeToUse = DATA_M.getM().savedSort;

                if (dataArray.size() != 0) {
                    if (sortTypeToUse == GFun.SortType.Sort_Date) {
                        Collections.sort(dataArray, new Comparator<ScanResultObject>() {
                            @Override
                            public int compare(ScanResultObject o1, ScanResultObject o2) {
                                if (reverse) {
                                    return o1.timeCompare(o2);
                                }
                                return o2.timeCompare(o1);
                            }
                        });
                    } else if (sortTypeToUse == GFun.SortType.Sort_CatchDate) {
                        Collections.sort(dataArray, new Comparator<ScanResultObject>() {
                            @Override
                            public int compare(ScanResultObject o1, ScanResultObject o2) {
                                if (reverse) {
                                    return o1.catchDateCompare(o2);
                                }
                                return o2.catchDateCompare(o1);
                            }
                        });
                    } else if (sortTypeToUse == GFun.SortType.Sort_IV) {
                        Collections.sort(dataArray, new Comparator<ScanResultObject>() {
                            @Override
                            public int compare(ScanResultObject o1, ScanResultObject o2) {
                                if (reverse) {
                                    return o1.ivCompare(o2);
                                }
                                return o2.ivCompare(o1);
                            }
                        });
                    } else if (sortTypeToUse == GFun.SortType.Sort_GreatLeague) {
                        Collections.sort(dataArray, new Comparator<ScanResultObject>() {
                            @Override
                            public int compare(ScanResultObject o1, ScanResultObject o2) {
                                if (reverse) {
                                    return o1.greatLeagueCompare(o2);
                                }
                                return o2.greatLeagueCompare(o1);
                            }
                        });
                    } else if (sortTypeToUse == GFun.SortType.Sort_UltraLeague) {
                        Collections.sort(dataArray, new Comparator<ScanResultObject>() {
                            @Override
                            public int compare(ScanResultObject o1, ScanResultObject o2) {
                                if (reverse) {
                                    return o1.ultraLeagueCompare(o2);
                                }
                                return o2.ultraLeagueCompare(o1);
                            }
                        });
                    } else if (sortTypeToUse == GFun.SortType.Sort_LittleCup) {
                        Collections.sort(dataArray, new Comparator<ScanResultObject>() {
                            @Override
                            public int compare(ScanResultObject o1, ScanResultObject o2) {
                                if (reverse) {
                                    return o1.littleCupCompare(o2);
                                }
                                return o2.littleCupCompare(o1);
                            }
                        });
                    } else if (sortTypeToUse == GFun.SortType.Sort_CP) {
                        Collections.sort(dataArray, new Comparator<ScanResultObject>() {
                            @Override
                            public int compare(ScanResultObject o1, ScanResultObject o2) {
                                if (reverse) {
                                    return o1.cpCompare(o2);
                                }
                                return o2.cpCompare(o1);
                            }
                        });
                    } else if (sortTypeToUse == GFun.SortType.Sort_HP) {
                        Collections.sort(dataArray, new Comparator<ScanResultObject>() {
                            @Override
                            public int compare(ScanResultObject o1, ScanResultObject o2) {
                                if (reverse) {
                                    return o1.hpCompare(o2);
                                }
                                return o2.hpCompare(o1);
                            }
                        });
                    } else if (sortTypeToUse == GFun.SortType.Sort_Name) {
                        Collections.sort(dataArray, new Comparator<ScanResultObject>() {
                            @Override
                            public int compare(ScanResultObject o1, ScanResultObject o2) {
                                if (reverse) {
                                    return o1.nameCompare(o2);
                                }
                                return o2.nameCompare(o1);
                            }
                        });
                    } else if (sortTypeToUse == GFun.SortType.Sort_PokemonNumber) {
                        Collections.sort(dataArray, new Comparator<ScanResultObject>() {
                            @Override
                            public int compare(ScanResultObject o1, ScanResultObject o2) {
                                if (reverse) {
                                    return o1.pokeNumCompare(o2);
                                }
                                return o2.pokeNumCompare(o1);
                            }
                        });
                    } else if (sortTypeToUse == GFun.SortType.Sort_PokemonLevel) {
                        Collections.sort(dataArray, new Comparator<ScanResultObject>() {
                            @Override
                            public int compare(ScanResultObject o1, ScanResultObject o2) {
                                if (reverse) {
                                    return o1.levelCompare(o2);
                                }
                                return o2.levelCompare(o1);
                            }
                        });
                    } else if (sortTypeToUse == GFun.SortType.Sort_MaxCP) {
                        Collections.sort(dataArray, new Comparator<ScanResultObject>() {
                            @Override
                            public int compare(ScanResultObject o1, ScanResultObject o2) {
                                if (reverse) {
                                    return o1.maxcpCompare(o2);
                                }
                                return o2.maxcpCompare(o1);
                            }
                        });
                    } else if (sortTypeToUse == GFun.SortType.Sort_MaxHP) {
                        Collections.sort(dataArray, new Comparator<ScanResultObject>() {
                            @Override
                            public int compare(ScanResultObject o1, ScanResultObject o2) {
                                if (reverse) {
                                    return o1.maxhpCompare(o2);
                                }
                                return o2.maxhpCompare(o1);
                            }
                        });
                    } else if (sortTypeToUse == GFun.SortType.Sort_Favorite) {
                        Collections.sort(dataArray, new Comparator<ScanResultObject>() {
                            @Override
                            public int compare(ScanResultObject o1, ScanResultObject o2) {
                                if (reverse) {
                                    return o1.favoriteCompare(o2);
                                }
                                return o2.favoriteCompare(o1);
                            }
                        });
                    } else {
                        // Fallback for any other sort type. Scans with a null timeOfScan go last,
                        // and the rest are ordered by timeOfScan with the larger value first,
                        // since o2 is compared to o1.
                        Collections.sort(dataArray, new Comparator<ScanResultObject>() {
                            @Override
                            public int compare(ScanResultObject o1, ScanResultObject o2) {
                                if (o1.timeOfScan == null) {
                                    return 1;
                                }
                                if (o2.timeOfScan == null) {
                                    return -1;
                                }
                                return o2.timeOfScan.compareTo(o1.timeOfScan);
                            }
                        });
                    }
                    // The adapter is told which sort is in use, after sorting and only when there
                    // is at least one result.
                    listAdapter.setSortType(sortTypeToUse);
                } else {
                    // Second staleness check, before any no-results message is posted, so an
                    // outdated empty result cannot overwrite what a newer query shows.
                    if (fromSearch && curSearchIndex < searchIndex) {
                        return null;
                    }
                    // Empty result: the list is hidden, and the message depends on the cause. With
                    // no query and an active history filter, the filter-specific message shows.
                    // With no query and no filter, the store itself is empty, so the import
                    // placeholder and the start and instructions buttons show. With a query, only
                    // the no-search-results text shows and both buttons are hidden.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (getView() == null) {
                                return;
                            }
                            View filtersNoResults = getView().findViewById(R.id.filter_no_results);
                            Button instructions = getView().findViewById(R.id.overlay_instructions);
                            list.setVisibility(View.INVISIBLE);
                            if (GFun.isEmptyString(searchString)) {
                                if (DATA_M.getM().historyFilterObject.hasFilter()) {
                                    filtersNoResults.setVisibility(View.VISIBLE);
                                    placeHolderTextSection.setVisibility(View.GONE);
                                } else {
                                    // Two string resources joined by a blank line into one
                                    // placeholder text.
                                    String placeHolderStr = String.format("%s\n\n%s", getString(R.string.there_are_no_scan_results), getString(R.string.import_your_pokemon));
                                    placeHolderText.setText(placeHolderStr);
                                    placeHolderTextSection.setVisibility(View.VISIBLE);
                                    filtersNoResults.setVisibility(View.GONE);
                                    startOverlayButton.setVisibility(View.VISIBLE);
                                    instructions.setVisibility(View.VISIBLE);

                                }
                            } else {
                                placeHolderText.setText(getString(R.string.there_are_no_search_results));
                                placeHolderTextSection.setVisibility(View.VISIBLE);
                                filtersNoResults.setVisibility(View.GONE);
                                startOverlayButton.setVisibility(View.GONE);
                                instructions.setVisibility(View.GONE);
                            }
                        }
                    };
                    mainHandler.post(myRunnable);
                }

                // Final staleness check, so only the newest query replaces scanList.
                if (fromSearch && curSearchIndex < searchIndex) {
                    return null;
                }

                // scanList is replaced in place on the main thread. The adapter is then notified,
                // and the header count and filter icon color are refreshed to match the new
                // contents.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        scanList.clear();
                        scanList.addAll(dataArray);
                        listAdapter.notifyDataSetChanged();

                        updateTitle();
                        updateFilterColor();
                    }
                };
                mainHandler.post(myRunnable);

                return null;
            }
        };

        // execute() on the standard AsyncTask runs tasks one at a time on its shared serial
        // executor, so a new refresh waits for earlier ones. The reference is kept so that a
        // keystroke can cancel it.
        task.execute();
        currentAsyncTask = task;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == R.id.action_sort) {
            safedk_HistoryFragment_startActivity_5c66ca0c86dae4fa65a04e29a4ee7616(this,
                    new Intent(getContext(), SorterActivity.class));
            return true;
        }
        else if (id == R.id.action_filter) {
            safedk_HistoryFragment_startActivity_5c66ca0c86dae4fa65a04e29a4ee7616(this,
                    new Intent(getContext(), FilterHistoryActivity.class));
            return true;
        }
        else if (id == R.id.action_goto_pogo) {
            ((BaseActivity)getActivity()).startPogoBase();
        }
        else if (id == R.id.search_new) {
            FirebaseAnalytics.getInstance(getContext()).logEvent("search_new", null);
            searchView.setQuery(getString(R.string.New), true);
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Deletes the selected scans from the shared store, walking the selected positions from the
     * highest index down. With allExceptFavorites true, scans with a nonzero favSelection are
     * kept; for example, selecting three scans of which one is a favorite deletes two. Null scans
     * and null ids are skipped. The list is then rebuilt and the action mode ended, which clears
     * the selection.
     */
    void deleteAll(boolean allExceptFavorites) {
        ActionMode mode = actionMode;
        SparseBooleanArray arr = listAdapter.getSelectedIds();
        for (int i = arr.size() - 1; i >= 0; i--) {
            if (arr.valueAt(i)) {
                int position = arr.keyAt(i);
                ScanResultObject scan = (ScanResultObject) listAdapter.getItem(position);
                if (scan != null) {
                    if (scan.id != null) {
                        if (!allExceptFavorites || scan.favSelection == 0) {
                            DATA_M.getM().deleteScanResult(scan.id);
                        }
                    }
                }
            }
        }

        // The list is rebuilt from the store, since scanList still holds the deleted entries until
        // sortList replaces it.
        sortList();

        mode.finish();
    }

    /**
     * Asks for confirmation before deleting the selection. The loop counts favorites and others,
     * and the warning text and a third button appear only when the selection mixes both. Example:
     * with 3 selected, 1 favorite and 2 others, the message gains the favorite warning for 1. The
     * positive button reads delete all (3) and deletes everything. The neutral button reads delete
     * all excluding favorites (2) and keeps the favorite.
     */
    void deleteButtonPressed() {
        AlertDialog.Builder alertDialogBuilder;
        // The custom dialog theme is applied only on API 21 and above.
        if (Build.VERSION.SDK_INT >= 21) {
            alertDialogBuilder = new AlertDialog.Builder(getContext(), R.style.poke_genie_dialog_theme);
        } else {
            alertDialogBuilder = new AlertDialog.Builder(getContext());
        }

        SparseBooleanArray arr = listAdapter.getSelectedIds();

        boolean hasFavorites = false;
        boolean hasOthers = false;
        int totalCount = 0;
        int favCount = 0;
        int otherCount = 0;
        for (int i = arr.size() - 1; i >= 0; i--) {
            if (arr.valueAt(i)) {
                int position = arr.keyAt(i);
                ScanResultObject scan = (ScanResultObject) listAdapter.getItem(position);
                // A scan counts as a favorite when favSelection is nonzero, the same test
                // deleteAll uses to keep favorites.
                if (scan.favSelection == 0) {
                    otherCount += 1;
                    hasOthers = true;
                } else {
                    favCount += 1;
                    hasFavorites = true;
                }
                totalCount += 1;
            }
        }

        boolean favWarning = hasFavorites && hasOthers;

        String countText = String.format(" (%d)", totalCount);
        // The multi-delete message resource takes the total selected count as its format argument.
        String body = String.format(getString(R.string.multiDeleteScansMessage), totalCount);
        if (favWarning) {
            body = body + "\n\n" + String.format(getString(R.string.deleteFavWarning), favCount);
        }

        String positiveStr = getString(R.string.Delete);
        if (favWarning) {
            positiveStr = getString(R.string.delete_all) + String.format(" (%d)", totalCount);
        }

        // set dialog message
        alertDialogBuilder
                .setTitle(getString(R.string.Delete))
                .setMessage(body)
                .setPositiveButton(positiveStr,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        deleteAll(false);
                    }
                })
                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert);

        if (favWarning) {
            alertDialogBuilder.setNeutralButton(getString(R.string.delete_all_excluding_favorites) + String.format(" (%d)", otherCount), new DialogInterface.OnClickListener() {
                @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                    deleteAll(true);
                }
            });
        }

        // create alert dialog
        final AlertDialog deleteDialog = alertDialogBuilder.create();
        // Button colors are set in the show listener because AlertDialog buttons are only
        // available once the dialog is shown. Cancel gets a grey tone; delete and the neutral
        // option get red.
        deleteDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                Button negativeButton = deleteDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeButton.setTextColor(GFun.getColorC(R.color.md_blue_grey_200, getContext()));
                Button positiveButton = deleteDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setTextColor(GFun.getColorC(R.color.md_red_400, getContext()));

                Button neutralButton = deleteDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                neutralButton.setTextColor(GFun.getColorC(R.color.md_red_400, getContext()));

            }
        });
        deleteDialog.show();
    }

    /**
     * Toggles the unread flag for the selection. allRead stays true only if every selected scan
     * has unread set, and in that case all of them are cleared to read. Otherwise, each selected
     * scan that is already read is set to unread. Example: two unread scans both become read; one
     * unread and one read scan both end up unread.
     */
    void toolbarNewButtonPressed() {
        ActionMode mode = actionMode;

        SparseBooleanArray arr = listAdapter.getSelectedIds();
        boolean allRead = true;
        for (int i = arr.size() - 1; i >= 0; i--) {
            if (arr.valueAt(i)) {
                int position = arr.keyAt(i);
                ScanResultObject scan = (ScanResultObject) listAdapter.getItem(position);
                if (scan != null) {
                    if (scan.unread == false) {
                        allRead = false;
                        break;
                    }
                }
            }
        }

        // In the else branch only scans whose flag actually changes are written; the first branch
        // saves every selected scan.
        for (int i = arr.size() - 1; i >= 0; i--) {
            if (arr.valueAt(i)) {
                int position = arr.keyAt(i);
                ScanResultObject scan = (ScanResultObject) listAdapter.getItem(position);
                if (scan != null) {
                    if (allRead) {
                        scan.unread = false;
                        DATA_M.getM().saveScanResultToFile(scan);
                    } else {
                        if (!scan.unread) {
                            scan.unread = true;
                            DATA_M.getM().saveScanResultToFile(scan);
                        }
                    }
                }
            }
        }

        // The list is rebuilt from the store so that filtering and order reflect the changed
        // flags, then the header and filter icon are refreshed and the mode is ended.
        sortList();
        updateTitle();
        updateFilterColor();
        mode.finish();
    }

    /**
     * Shows the favorite picker as a popup placed relative to the pressed button's screen
     * position. The five level choices map to favoriteButtonPressed values 1 to 5, and the clear
     * choice maps to 0.
     */
    void starButtonPressed(View pressBtn, Point anchorPoint) {
        final Activity activity = getActivity();

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);

        // Inflate the custom layout/view
        View customView = inflater.inflate(R.layout.favorite_popup,null);

        customView.findViewById(R.id.fav_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                favoriteButtonPressed(1);
            }
        });

        customView.findViewById(R.id.fav_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                favoriteButtonPressed(2);
            }
        });

        customView.findViewById(R.id.fav_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                favoriteButtonPressed(3);
            }
        });

        customView.findViewById(R.id.fav_4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                favoriteButtonPressed(4);
            }
        });

        customView.findViewById(R.id.fav_5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                favoriteButtonPressed(5);
            }
        });

        customView.findViewById(R.id.fav_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                favoriteButtonPressed(0);
            }
        });

        changeStatusPopUp = new PopupWindow(activity);
        changeStatusPopUp.setContentView(customView);
        changeStatusPopUp.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        changeStatusPopUp.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable, so the popup takes input and closes on back or on a tap outside it.
        changeStatusPopUp.setFocusable(true);

        // The offsets place the popup 5 dp right of and 250 dp above the button's top-left corner.
        // For example, a button at y = 1800 px on a 3x-density screen puts the popup's top at 1800
        // - 750 = 1050 px.
        int xOffset = GFun.dp2px(getResources(), 5);
        int yOffset = -1 * GFun.dp2px(getResources(), 250);


        int innerCornerradius = (int) cpUtils.dp2px(getResources(), 5);
        int borderThickness = (int) cpUtils.dp2px(getResources(), 1);

        // The popup background is a white rounded rectangle with 5 dp corners and a 1 dp grey
        // border.
        GradientDrawable bg = GFun.getBackgroundDrawable(
                innerCornerradius, Color.rgb(255, 255, 255), GFun.getColorC(R.color.md_grey_400, getContext()), borderThickness);
        changeStatusPopUp.setBackgroundDrawable(bg);
        changeStatusPopUp.setAnimationStyle(R.style.popupAnimation);

        changeStatusPopUp.showAtLocation(customView, Gravity.NO_GRAVITY, anchorPoint.x + xOffset, anchorPoint.y + yOffset);
    }

    /**
     * Applies the chosen favorite level to every selected scan and saves each one. The list is
     * redrawn but not refiltered or resorted, so the order stays the same even under the favorite
     * sort until the next sortList.
     */
    void favoriteButtonPressed(int newValue) {

        ActionMode mode = actionMode;

        SparseBooleanArray arr = listAdapter.getSelectedIds();
        for (int i = arr.size() - 1; i >= 0; i--) {
            if (arr.valueAt(i)) {
                int position = arr.keyAt(i);
                ScanResultObject scan = (ScanResultObject) listAdapter.getItem(position);
                if (scan != null) {
                    scan.favSelection = newValue;
                    DATA_M.getM().saveScanResultToFile(scan);
                }
            }
        }

        changeStatusPopUp.dismiss();
        changeStatusPopUp = null;

        listAdapter.notifyDataSetChanged();

        updateTitle();
        updateFilterColor();
        mode.finish();
    }

    /**
     * Asks whether to exclude or include the selection in battle simulation, in a dialog with no
     * title that is 30 dp narrower than the screen.
     */
    public void gymButtonPressed() {
        int screenWidth = (int) (GFun.getScreenWidth() - cpUtils.dp2px(getResources(), 30));
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
        LinearLayout modalContent = (LinearLayout) inflater.inflate(R.layout.exclude_from_battle_modal, null);
        final Dialog dialog = new Dialog(getActivity());

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Button excludeBtn = (Button) modalContent.findViewById(R.id.exclude_button);
        Button includeBtn = (Button) modalContent.findViewById(R.id.include_button);
        Button cancelBtn = (Button) modalContent.findViewById(R.id.modal_cancel);

        // Exclude passes false and include passes true; toggleBattleSim maps these values to the
        // defendingGym flag.
        excludeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View rootView) {
                toggleBattleSim(false);
                dialog.dismiss();
            }
        });

        includeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View rootView) {
                toggleBattleSim(true);
                dialog.dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View rootView) {
                dialog.dismiss();
            }
        });

        dialog.setContentView(modalContent);

        int cornerradius = (int) cpUtils.dp2px(getActivity().getResources(), 8);
        int borderThickness = (int) cpUtils.dp2px(getActivity().getResources(), 1);
        GradientDrawable bg = GFun.getBackgroundDrawable(cornerradius, Color.parseColor("#EFFFFFFF"), GFun.getColorC(R.color.md_grey_400, getActivity()), borderThickness);
        modalContent.setBackground(bg);

        // The width is set on a copy of the window's attributes and applied after show. A
        // transparent window background is set along with it, so only the content's rounded
        // drawable is visible.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());
        params.width = screenWidth;

        dialog.show();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setAttributes(params);
    }

    /**
     * Sets defendingGym on the selection: a true argument clears the flag and a false argument
     * sets it. The include path saves every selected scan, while the exclude path saves only scans
     * whose flag changes. The list is redrawn, not rebuilt.
     */
    void toggleBattleSim(boolean alertBattleSim) {

        ActionMode mode = actionMode;

        SparseBooleanArray arr = listAdapter.getSelectedIds();
        for (int i = arr.size() - 1; i >= 0; i--) {
            if (arr.valueAt(i)) {
                int position = arr.keyAt(i);
                ScanResultObject scan = (ScanResultObject) listAdapter.getItem(position);
                if (scan != null) {
                    if (alertBattleSim) {
                        scan.defendingGym = false;
                        DATA_M.getM().saveScanResultToFile(scan);
                    } else {
                        if (!scan.defendingGym) {
                            scan.defendingGym = true;
                            DATA_M.getM().saveScanResultToFile(scan);
                        }
                    }
                }
            }
        }

        listAdapter.notifyDataSetChanged();

        updateTitle();
        updateFilterColor();
        mode.finish();
    }

    /**
     * Copies a search string for the selection to the clipboard. The getPokemonNumber, CP and HP
     * values are gathered into three sets, so duplicates collapse and the order is unspecified.
     * Each set is joined with commas, and the three groups are joined with &. Example, with
     * localized prefixes C and H: scans numbered 25 with CP 500 HP 60 and CP 700 HP 80 give
     * 25&C500,C700&H60,H80, possibly with the items in another order.
     */
    void msSearchButtonPressed() {
        FirebaseAnalytics.getInstance(getContext()).logEvent("poke_search_list", null);

        Set<String> numberArray = new HashSet<>();
        Set<String> cpArray = new HashSet<>();
        Set<String> hpArray = new HashSet<>();

        SparseBooleanArray arr = listAdapter.getSelectedIds();
        for (int i = arr.size() - 1; i >= 0; i--) {
            if (arr.valueAt(i)) {
                int position = arr.keyAt(i);
                ScanResultObject scan = (ScanResultObject) listAdapter.getItem(position);
                String cpLetter = GFun.localizedCP(getContext());

                numberArray.add(String.format("%d", scan.getPokemonNumber()));
                cpArray.add(String.format("%s%d", cpLetter, scan.getCP()));
                hpArray.add(String.format("%s%d", GFun.localizedHP(getContext()), scan.getHP()));
            }
        }

        String stringCombined = String.format("%s&%s&%s", TextUtils.join(",", new ArrayList<String>(numberArray)), TextUtils.join(",", new ArrayList<String>(cpArray)), TextUtils.join(",", new ArrayList<String>(hpArray)));
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(getContext().CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Pokemon search string", stringCombined);
        clipboard.setPrimaryClip(clip);

        ActionMode mode = actionMode;

        Toast toast = Toast.makeText(getContext(), getString(R.string.poke_copy_text), Toast.LENGTH_LONG);
        toast.show();

        mode.finish();
    }

    /**
     * Writes the My_Pokemon string plus the count, for example (42), into the host activity's
     * custom action bar text view. The regular title is blanked so it does not show as well. This
     * code requires the host to be a HistoryActivity.
     */
    void updateTitle() {
        String searchStr = String.format("%s (%d)" ,getString(R.string.My_Pokemon), scanList.size());
        getActivity().setTitle("");
        ((HistoryActivity)getActivity()).actionBarTextView.setText(searchStr);

        updateSearchTitle();
    }

    /**
     * While the search title item is visible, it shows only the count, for example (42); otherwise
     * nothing changes.
     */
    public void updateSearchTitle() {
        if (searchMenuItem != null  && scanList != null){
            if (searchMenuItem.isVisible()) {
                searchMenuItem.setTitle(String.format("(%d)", scanList.size()));
            }
        }
    }

    /**
     * Tints the filter menu icon with a highlight color while the history filter is active, and
     * white otherwise. mutate() gives this icon its own drawable state, so the tint does not
     * spread to other users of the same drawable resource.
     */
    void updateFilterColor() {
        if (filterMenu != null) {
            Drawable drawable = filterMenu.getIcon();
            drawable.mutate();
            drawable.setColorFilter(GFun.colorFilterFromColor(DATA_M.getM().historyFilterObject.hasFilter() ? Color.parseColor("#76ff03") : Color.rgb(255, 255, 255)));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_layout, menu);

        filterMenu = menu.findItem(R.id.action_filter);
        updateFilterColor();

        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.item_search));
        final MenuItem searchTitle = menu.findItem(R.id.search_title);
        searchTitle.setVisible(false);
        final MenuItem searchNew = menu.findItem(R.id.search_new);
        searchNew.setVisible(false);
        setMenuItemVisible(true);
        searchMenuItem = searchTitle;
        searchNewMenuItem = searchNew;

        if (searchView != null) {

            this.searchView = searchView;
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                    public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submit handling to the search view's default;
                    // filtering already happens on every keystroke.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    if (newText != null) {
                        // Trimming means leading and trailing spaces do not change which scans
                        // match.
                        searchText = newText.trim();
                    } else {
                        searchText = null;
                    }

                    // The counter is bumped before cancelling and restarting, so a run already in
                    // progress sees that it is stale at its next checkpoint.
                    searchIndex += 1;

                    if (currentAsyncTask != null)
                    {
                        // A task that has not started yet will never run; one already running is
                        // stopped by the searchIndex checks in sortList.
                        currentAsyncTask.cancel(true);
                        currentAsyncTask = null;
                    }

                    sortList(true);
                    return true;
                }
            });

            final MenuItem searchPogo = menu.findItem(R.id.action_goto_pogo);
            final MenuItem menuFilter = menu.findItem(R.id.action_filter);


            searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Search mode hides the goto and filter items and shows the count and New
                    // items in their place.
                    searchPogo.setVisible(false);
                    menuFilter.setVisible(false);
                    searchTitle.setVisible(true);
                    searchNew.setVisible(true);
                    setMenuItemVisible(false);
                    updateSearchTitle();

                    if (!searchFilterShown) {
                        ((BaseActivity)getActivity()).showSearchFilterModal();
                        searchFilterShown = true;
                        // Committed synchronously to the same preference file that onStart reads.
                        SharedPreferences prefsEditor = getContext().getSharedPreferences("Poke_Genie_pref", Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = prefsEditor.edit();
                        edit.putBoolean("search_filter_shown", true);
                        edit.commit();
                    }

                    searchView.requestFocus();
                }
            });

            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    // Returning false lets the search view run its default close behavior after
                    // the items are restored.
                    searchPogo.setVisible(true);
                    menuFilter.setVisible(true);
                    searchTitle.setVisible(false);
                    searchNew.setVisible(false);
                    setMenuItemVisible(true);
                    return false;
                }
            });
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    protected boolean hasAds() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.history_fragment, container, false);

        // Without this call, the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked.
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onDestroyView(){

        // The query is reset only when a search view was created, so the next refresh after the
        // view returns shows all scans.
        if (searchView != null) {
            searchText = "";
            searchView.clearFocus();
        }

        // Brings back the up arrow that opening search hides.
        setMenuItemVisible(true);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        viewActive = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        viewActive = true;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Loads whether the search filter help was already shown, then refreshes the list every
        // time the fragment starts, for example after returning from the filter, sort or details
        // screens.
        SharedPreferences prefs = getContext().getSharedPreferences("Poke_Genie_pref", Context.MODE_PRIVATE);
        searchFilterShown = prefs.getBoolean("search_filter_shown", false);

        sortList();

        // A details screen can request a scroll position through passBy. Because sortList posts
        // its result later, scanList here still holds the previous contents. The request is reset
        // to -1 whether or not it was applied.
        if (DATA_M.getM().passBy.detailsScrollToIndex >= 0) {
            if (scanList.size() > 0) {
                ListView listView = (ListView) getView().findViewById(R.id.history_listView);
                listView.setSelection(DATA_M.getM().passBy.detailsScrollToIndex);
            }

            DATA_M.getM().passBy.detailsScrollToIndex = -1;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        FirebaseAnalytics.getInstance(getContext()).logEvent("History_Screen", null);

        getActivity().setTitle("");

        // Start Pogo Modal Button(s)
        startOverlayButton = (Button) getView().findViewById(R.id.start);
        startOverlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity)getActivity()).startPogoBase();
            }
        });

        ((Button) getView().findViewById(R.id.overlay_instructions)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity)getActivity()).showOverlayInstructionsModal();
            }
        });

        final ListView listView = (ListView) getView().findViewById(R.id.history_listView);

        final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);

        getView().findViewById(R.id.filter_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), FilterHistoryActivity.class);
                safedk_HistoryFragment_startActivity_5c66ca0c86dae4fa65a04e29a4ee7616(HistoryFragment.this, intent);
            }
        });

        // When ads are disabled, the space kept for the banner is removed at once.
        if (DATA_M.getM().disableAds) {
            removeAdViews();
        }

        // On the first visit, the shown flag is recorded and saved, and the main screen's badge is
        // cleared if that activity exists.
        if (!DATA_M.getM().historyIntroShown) {
            DATA_M.getM().historyIntroShown = true;
            DATA_M.getM().saveHistoryIntroShown();
            if (MainActivity.getSharedInstance() != null) {
                MainActivity.getSharedInstance().clearBadge(-1);
            }
        }

        // Save to reference later
        toolBar = (LinearLayout) getView().findViewById(R.id.tool_bar);
        getView().findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteButtonPressed();
            }
        });

        getView().findViewById(R.id.star_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int[] location = new int[2];

                // The button's top-left corner on screen becomes the anchor for the favorite
                // popup.
                v.getLocationOnScreen(location);

                //Initialize the Point with x, and y positions
                Point pressPoint = new Point();
                pressPoint.x = location[0];
                pressPoint.y = location[1];

                starButtonPressed(v, pressPoint);
            }
        });

        getView().findViewById(R.id.gym_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gymButtonPressed();
            }
        });

        getView().findViewById(R.id.new_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toolbarNewButtonPressed();
            }
        });

        getView().findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                msSearchButtonPressed();
            }
        });


        placeHolderTextSection = getView().findViewById(R.id.history_no_scan);
        placeHolderText = (TextView) getView().findViewById(R.id.history_text);

        // Kept in the field for sortList's runnables, which change the list's visibility.
        list = listView;
        super.onViewCreated(view, savedInstanceState);

        // Add scans to list
        scanList = new ArrayList<>();
        HistoryAdapter arrayAdapter = new HistoryAdapter(getActivity(), scanList);

        listView.setAdapter(arrayAdapter);
        listAdapter = arrayAdapter;

        // Modal multi-choice: a long press starts the action mode below, and taps toggle items
        // while it is active.
        listView.setChoiceMode(listView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int i, long id) {
                Intent intent = new Intent(getContext(), ScanDetailsActivity.class);
                // The details screen gets a copy of scanList plus the tapped index, so it can step
                // through the same filtered and sorted list without changing the adapter's data.
                intent.putExtra("ScanResultId", scanList.get(i).id);
                DATA_M.getM().passBy.scanGroupData = new ArrayList<>(scanList);
                DATA_M.getM().passBy.scanGroupIndex = i;
                safedk_HistoryFragment_startActivity_5c66ca0c86dae4fa65a04e29a4ee7616(HistoryFragment.this, intent);
            }
        });

        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(android.view.ActionMode mode, int position, long id, boolean checked) {
                // Update the title in the CAB with the number of checked items
                int checkedCount = list.getCheckedItemCount();
                String selectStr = String.format(getString(R.string.num_selected), checkedCount);

                mode.setTitle(selectStr);
                listAdapter.selectView(position, checked);
            }


            @Override
            public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
                // Select all checks every row. Each check calls onItemCheckedStateChanged, which
                // updates the adapter selection and the title count.
                switch(item.getItemId()) {
                    case R.id.select_all:

                        int count = scanList.size();
                        for (int i = 0; i < count; i++)
                        {
                            list.setItemChecked(i, true);
                        }

                        return true;
                    default:
                        return false;
                }
            }

            @Override
            public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.multi_delete_menu, menu);

                actionMode = mode;

                toolBar.setVisibility(View.VISIBLE);

                ListView listView = (ListView) getView().findViewById(R.id.history_listView);
                int toolHeight = 50;
                if (DATA_M.getM().disableAds) {
                    toolHeight = 0;
                }
                // Bottom padding is 50 dp for the toolbar plus 50 dp for the ad space, so 100 dp;
                // with ads disabled it is 50 dp. This keeps the last rows from hiding behind them.
                listView.setPadding(0, 0, 0, GFun.dp2px(getResources(), toolHeight + 50));

                Window window = getActivity().getWindow();
                // Translucent status has to be cleared and system bar drawing enabled for
                // setStatusBarColor to take effect.
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.rgb(55, 55, 55));

                return true;
            }

            @Override
            public void onDestroyActionMode(android.view.ActionMode mode) {
                // Hide the toolbar, restore the padding and status bar color and clear the selection
                toolBar.setVisibility(View.GONE);
                ListView listView = (ListView) getView().findViewById(R.id.history_listView);
                int toolHeight = 50;
                if (DATA_M.getM().disableAds) {
                    toolHeight = 0;
                }
                // Padding goes back to the ad space alone: 50 dp, or 0 when ads are disabled.
                listView.setPadding(0, 0, 0, GFun.dp2px(getResources(), toolHeight));

                Window window = getActivity().getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(GFun.getColorC(R.color.colorPrimaryDark, getActivity()));

                listAdapter.removeSelection();
            }

            @Override
            public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
                // Returning false tells the system the menu needs no update when the mode is
                // invalidated.
                return false;
            }
        });
    }

    /**
     * Recomputes the PvP result for every stored scan on a background thread and saves each one,
     * behind a progress dialog that cannot be cancelled. A progress update is posted to the main
     * thread after each scan; for example, the 120th of 400 scans sets 120 of 400. The dialog is
     * dismissed once the loop ends.
     */
    public void recalcPvPIvStatsFull() {
        final ProgressDialog progress = new ProgressDialog(getContext());
        progress.setTitle(getString(R.string.calculating_pvp_iv));
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setCancelable(false);
        progress.show();

        // Counted once, before the background work starts, and used as the progress maximum.
        final int totalScans = DATA_M.getM().scanResultsDict.values().size();
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                progress.setMax(totalScans);
                int blockInd = 0;
                for (ScanResultObject scanResult : DATA_M.getM().scanResultsDict.values()) {
                    // Each scan's full PvP result is replaced by a fresh calculation and written
                    // to storage before progress advances.
                    scanResult.updatePvPFullResult(PvPIvCalculator.sharedInstance().calcResultForScan(scanResult));
                    DATA_M.getM().saveScanResultToFile(scanResult);

                    blockInd += 1;

                    Handler mainTh = new Handler(Looper.getMainLooper());
                    // Copied to a final so each posted update carries the count from the moment it
                    // was posted.
                    final int ind = blockInd;
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            progress.setProgress(ind);
                        }
                    };
                    mainTh.post(myRunnable);

                }

                Handler mainTh = new Handler(Looper.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                    }
                };

                mainTh.post(myRunnable);
            }
        });
    }

    /**
     * Removes the bottom space kept for the ad banner: the list's bottom padding and the toolbar's
     * margins both go to zero.
     */
    public void removeAdViews() {
        ListView listView = (ListView) getView().findViewById(R.id.history_listView);
        listView.setPadding(0, 0, 0, 0);

        LinearLayout currentTool = (LinearLayout) getView().findViewById(R.id.tool_bar);
        ViewGroup.MarginLayoutParams mlpCurrent = (ViewGroup.MarginLayoutParams) currentTool.getLayoutParams();
        mlpCurrent.setMargins(0, 0, 0, 0);
        currentTool.setLayoutParams(mlpCurrent);
    }

    /**
     * Turns ads off for this screen while it is showing, and does nothing if the view is gone. The
     * shared ad view is destroyed and hidden, its references in DATA_M are cleared, and the
     * activity's ad background is hidden.
     */
    public void removeAds() {
        if (this.getView() == null) {
           return;
        }

        removeAdViews();

        MaxAdView currentAd = DATA_M.getM().maxAdView;
        if (currentAd != null) {
            currentAd.destroy();
            currentAd.setVisibility(View.GONE);
        }

        DATA_M.getM().maxAdView = null;
        DATA_M.getM().maxBackgroundView = null;

        LinearLayout backgroundView = (LinearLayout)getActivity().findViewById(R.id.adbackground);
        backgroundView.setVisibility(View.GONE);
    }

    /**
     * Only the action bar's up arrow is shown or hidden here. Opening search hides it; closing
     * search or destroying the view shows it again.
     */
    void setMenuItemVisible(boolean visible) {
        ActionBar actionBar = ((HistoryActivity)getActivity()).getSupportActionBar();
        if (actionBar != null) {
            if (visible) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            } else {
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        }
    }
}
