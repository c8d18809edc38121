/*
 * Shows a searchable, sortable list of quick or charged moves in either PvE or PvP mode, using
 * move dictionaries, a type filter, sort settings and pass-along slots held on the shared DATA_M
 * object. All display work goes through updateListData, which rebuilds dataArray in place and then
 * refreshes the adapter, the empty-result text, the filter icon tint and the result count in the
 * action bar. It runs on creation, on every onStart, on each segment change and on each search
 * keystroke. Tapping a row hands the move to MoveDetailsActivity through DATA_M.getM().passBy plus
 * a PvP flag in the intent.
 */
package com.zalrarix.pokegenie.Reference;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.zalrarix.pokegenie.BaseActivity;
import com.zalrarix.pokegenie.Filter.FilterDetailsActivity;
import com.zalrarix.pokegenie.Filter.FilterSearchManager;
import com.zalrarix.pokegenie.MainActivity;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.circularProgress.cpUtils;
import com.zalrarix.pokegenie.pokegenie.BaseMoveObject;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.GFun.SortType;
import com.google.firebase.analytics.FirebaseAnalytics;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MoveListActivity extends BaseActivity {

    /**
     * Built once in onCreate around dataArray, so the adapter and this activity share one list
     * object.
     */
    MoveListAdapter listAdapter = null;
    /**
     * Must only be cleared and refilled, never reassigned, or the adapter would keep showing the
     * old list.
     */
    ArrayList<BaseMoveObject> dataArray = null;
    RadioButton quickButton = null;
    RadioButton chargeButton = null;
    RadioButton pveButton = null;
    RadioButton pvpButton = null;
    /**
     * Starts empty and is trimmed on each query change; it can become null when the query callback
     * gets null, which the validity check in updateListData then handles.
     */
    String searchText = "";
    /**
     * Stays null until onCreateOptionsMenu finds an action view, so every use is null-checked.
     */
    SearchView searchView;

    /**
     * Null until the menu is inflated, which makes updateFilterColor do nothing on the first
     * updateListData calls from onCreate.
     */
    MenuItem filterMenu = null;
    /**
     * Holds the hidden search_title item that shows the result count, not the search item itself.
     */
    MenuItem searchMenuItem = null;

    @Override
    protected boolean hasAds() {
        return true;
    }

    /**
     * Each step is null-checked; the keyboard is hidden against the window token of the content
     * view's root, and nothing happens if that view is not yet attached.
     */
    private void hideSoftKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            ViewGroup viewGroup = (ViewGroup) findViewById(android.R.id.content);
            View rootView = viewGroup.getRootView();
            if (rootView != null) {
                IBinder iBinder = rootView.getWindowToken();
                if (iBinder != null) {
                    imm.hideSoftInputFromWindow(iBinder, 0);
                }
            }
        }
    }


    /**
     * Whatever is chosen on the filter screen is read back from DATA_M by updateListData, which
     * onStart runs again when this screen returns.
     */
    void goToFilter() {
        Intent intent = new Intent(this, FilterDetailsActivity.class);
        intent.putExtra("screenType", 6);
        intent.putExtra("filterType", 2);
        startActivity(intent);
    }


    /**
     * Reads the segment state directly, so it throws if called before onCreate assigns pvpButton;
     * updateListData depends on it.
     */
    boolean isPvP() {
        return pvpButton.isChecked();
    }

    /**
     * Same rule as isPvP: valid only after chargeButton is assigned in onCreate.
     */
    boolean isChargeMove() {
        return chargeButton.isChecked();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_move_list);

        FirebaseAnalytics.getInstance(this).logEvent("Move_List", null);

        // With no banner, the bottom padding that would leave room for it is dropped so the list
        // fills to the bottom edge.
        if (DATA_M.getM().disableAds) {

            //make listview start at top if ad banner is hidden
            ListView lv = findViewById(R.id.move_listView);
            lv.setPadding(lv.getPaddingLeft(), lv.getPaddingTop(), lv.getPaddingRight(), 0);
        }

        // The flag is saved right away, so the intro state and badge clearing happen only on the
        // first visit that finds it false.
        if (!DATA_M.getM().moveIntroShown) {
            DATA_M.getM().moveIntroShown = true;
            DATA_M.getM().savemoveIntroShown();

            //remove badge (the home screen may not be running)
            if (MainActivity.getSharedInstance() != null) {
                MainActivity.getSharedInstance().clearBadge(4);
            }
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        SegmentedGroup segmentGroup = findViewById(R.id.quick_charge_segment);
        cpUtils.dp2px(getResources(), 4.0F);

        quickButton = segmentGroup.findViewById(R.id.move_quick);
        // Quick moves are the default on every creation; unlike the PvP choice, this segment is
        // not persisted.
        quickButton.setChecked(true);
        chargeButton = segmentGroup.findViewById(R.id.move_charge);
        segmentGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton btn = group.findViewById(checkedId);
                if (btn == quickButton) {

                } else if (btn == chargeButton) {

                }
                // Neither branch does anything, so the list is simply rebuilt; updateListData
                // reads chargeButton itself to pick the quick or charged dictionary.
                updateListData();
            }
        });

        SegmentedGroup pvpSegment = findViewById(R.id.pvp_segment);
        pveButton = pvpSegment.findViewById(R.id.move_pve);
        pvpButton = pvpSegment.findViewById(R.id.move_pvp);
        // Restores the saved mode before the listener below is attached, so this setChecked does
        // not trigger a save or an extra rebuild.
        if (DATA_M.getM().showMovePvP)
            pvpButton.setChecked(true);
        else
            pveButton.setChecked(true);

        // Saves the new mode first so the choice survives leaving the screen, then rebuilds with
        // PvP or PvE comparators.
        pvpSegment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton btn = group.findViewById(checkedId);
                if (btn == pveButton) {
                    DATA_M.getM().showMovePvP = false;
                    DATA_M.getM().saveShowMovePvP();
                } else if (btn == pvpButton) {
                    DATA_M.getM().showMovePvP = true;
                    DATA_M.getM().saveShowMovePvP();
                }
                updateListData();
            }
        });

        // The list starts empty and is filled by the updateListData call at the end of onCreate.
        dataArray = new ArrayList<BaseMoveObject>();
        listAdapter = new MoveListAdapter(this, dataArray);

        ListView listView = findViewById(R.id.move_listView);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MoveListActivity.this, MoveDetailsActivity.class);
                // Position indexes dataArray directly, which is valid because the adapter was
                // built on this same list.
                BaseMoveObject obj = dataArray.get(position);
                boolean isPvp = isPvP();
                intent.putExtra("startPvP", isPvp);
                // The move object travels through the shared passBy holder rather than the intent;
                // only the current mode goes in as an extra.
                DATA_M.getM().passBy.moveObject = obj;
                startActivity(intent);
            }
        });

        updateListData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.move_menu_layout, menu);

        final MenuItem searchItem = menu.findItem(R.id.item_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        filterMenu = menu.findItem(R.id.action_filter);
        // Now that filterMenu exists, the icon is tinted to match any type filter already set.
        updateFilterColor();

        final MenuItem title = menu.findItem(R.id.search_title);
        // Hidden until the search view expands; it then shows the match count set by
        // updateSearchTitle.
        title.setVisible(false);
        searchMenuItem = title;

        if (searchView != null) {
            // Kept in a field so the home button and onStop can clear its focus.
            this.searchView = searchView;
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submit handling to SearchView; filtering already
                    // happens live on each change.
                    return false;
                }

                public boolean onQueryTextChange(String s) {
                    if (s != null) {
                        // Every keystroke rebuilds the whole list, so the count title and rows
                        // always match the current query.
                        searchText = s.trim();
                    } else {
                        searchText = null;
                    }
                    updateListData();
                    return true;
                }
            });

            final MenuItem item = menu.findItem(R.id.action_filter);
            // Expanding search swaps the filter icon for the count title and fills the count right
            // away instead of waiting for the next keystroke.
            searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.setVisible(false);
                    title.setVisible(true);
                    updateSearchTitle();
                    searchView.requestFocus();
                }
            });
            // Returning false keeps SearchView's own close behaviour; this only restores the
            // filter icon and hides the count.
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    item.setVisible(true);
                    title.setVisible(false);
                    return false;
                }
            });
        }


        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The search text is reset and focus cleared before leaving, so the query does not carry
        // over.
        if (id == android.R.id.home) {
            if (searchView != null) {
                searchText = "";
                searchView.clearFocus();
            }

            onBackPressed();
        } else if (id == R.id.action_sort) {
            // The sort screen opens only when DATA_M has a context; the current mode and move kind
            // go in as extras, and the item is consumed either way.
            if (DATA_M.getM().getContext() != null) {

                Intent intent = new Intent(this, MoveListSortActivity.class);
                boolean isPvP = isPvP();
                intent.putExtra("isPvP", isPvP);
                boolean isCharge = isChargeMove();
                intent.putExtra("isChargeMove", isCharge);
                startActivity(intent);
            }
            return true;
        } else if (id == R.id.action_filter) {
            goToFilter();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        // Runs on the first start right after onCreate and again whenever the screen becomes
        // visible, so changes made to DATA_M's sort or filter settings while another screen was in
        // front show up.
        super.onStart();

        updateListData();
    }

    @Override
    protected void onStop() {
        // Focus is cleared before the activity stops, so the search field does not keep it while
        // the screen is hidden.
        if (searchView != null) {
            searchView.clearFocus();
        }
        super.onStop();
    }


    void updateFilterColor() {
        if (filterMenu != null) {
            Drawable drawable = filterMenu.getIcon();
            // mutate gives this icon its own drawable state, so the tint does not spread to other
            // users of the same resource.
            drawable = drawable.mutate();
            int color = Color.rgb(255, 255, 255);
            // White means no type filter; green means DATA_M holds a type filter that
            // updateListData applies.
            if (DATA_M.getM().moveFilterType != null) {
                color = Color.parseColor("#76ff03");
            }
            drawable.setColorFilter(GFun.colorFilterFromColor(color));
        }
    }


    /**
     * Rebuilds the visible list from scratch: choose quick or charged moves, filter by type,
     * filter by search, sort, then refresh every dependent view.
     */
    void updateListData() {
        // Cleared in place because the adapter holds this same list.
        dataArray.clear();
        ArrayList<BaseMoveObject> intermediate = null;
        boolean charge = isChargeMove();
        if (charge) {
            // The dictionary values are copied into a new list, so later filtering never changes
            // the dictionary itself.
            intermediate = new ArrayList<BaseMoveObject>(DATA_M.getM().chargedMoveObjectDict.values());
        } else {
            intermediate = new ArrayList<BaseMoveObject>(DATA_M.getM().quickMoveObjectDict.values());
        }


        if (DATA_M.getM().moveFilterType != null) {
            ArrayList<BaseMoveObject> intermediate2 = new ArrayList<>();
            for (BaseMoveObject obj : intermediate) {
                // The type match is whole-string and case-insensitive, so a filter of "fire" keeps
                // moves whose type is "Fire".
                if (obj.type.equalsIgnoreCase(DATA_M.getM().moveFilterType)) {
                    intermediate2.add(obj);
                }
            }
            intermediate = intermediate2;
        }


        if (GFun.isValidString(searchText)) {

            //apply search filter
            ArrayList<ArrayList<String>> resultArray = FilterSearchManager.getInstance(this).parseSearchString(searchText);

            for (BaseMoveObject obj : intermediate) {
                if (!GFun.isEmptyString(searchText) && !FilterSearchManager.getInstance(MoveListActivity.this).matchMoveFilter(obj, resultArray))
                    continue;

                dataArray.add(obj);
            }
        } else {
            dataArray.addAll(intermediate);
        }


        // By default each comparator calls o2's compare method with o1, reversing that method's
        // natural order; the reverse flag swaps to o1 against o2. If damageCompare ranks lower
        // damage first, damages 10 and 20 appear as 20, 10 normally and 10, 20 when reversed.
        GFun.SortType sort = DATA_M.getM().savedMoveListSort;
        boolean reverse = DATA_M.getM().movelistReverseSort;
        final boolean pvpCompare = isPvP();

        if (sort == SortType.SortType_Cooldown) {
            if (pvpCompare) {
                Collections.sort(dataArray, new Comparator<BaseMoveObject>() {
                    public int compare(BaseMoveObject o1, BaseMoveObject o2) {
                        if (reverse) {
                            return o1.pvpCoolDownCompare(o2);
                        } else {
                            return o2.pvpCoolDownCompare(o1);
                        }
                    }
                });
            } else {

                Collections.sort(dataArray, new Comparator<BaseMoveObject>() {
                    public int compare(BaseMoveObject o1, BaseMoveObject o2) {
                        if (reverse) {
                            return o1.coolDownCompare(o2);
                        } else {
                            return o2.coolDownCompare(o1);
                        }
                    }
                });
            }
        } else if (sort == SortType.SortType_Energy) {
            if (pvpCompare) {
                Collections.sort(dataArray, new Comparator<BaseMoveObject>() {
                    public int compare(BaseMoveObject o1, BaseMoveObject o2) {
                        if (reverse) {
                            return o1.pvpEnergyCompare(o2);
                        } else {
                            return o2.pvpEnergyCompare(o1);
                        }
                    }
                });
            } else {
                Collections.sort(dataArray, new Comparator<BaseMoveObject>() {
                    public int compare(BaseMoveObject o1, BaseMoveObject o2) {
                        if (reverse) {
                            return o1.energyCompare(o2);
                        } else {
                            return o2.energyCompare(o1);
                        }
                    }
                });
            }
        } else if (sort == SortType.SortType_Damage) {
            if (pvpCompare) {
                Collections.sort(dataArray, new Comparator<BaseMoveObject>() {
                    public int compare(BaseMoveObject o1, BaseMoveObject o2) {
                        if (reverse) {
                            return o1.pvpDamageCompare(o2);
                        } else {
                            return o2.pvpDamageCompare(o1);
                        }
                    }
                });
            } else {
                Collections.sort(dataArray, new Comparator<BaseMoveObject>() {
                    public int compare(BaseMoveObject o1, BaseMoveObject o2) {
                        if (reverse) {
                            return o1.damageCompare(o2);
                        } else {
                            return o2.damageCompare(o1);
                        }
                    }
                });
            }
        } else if (sort == SortType.SortType_DPS) {
            if (pvpCompare) {
                Collections.sort(dataArray, new Comparator<BaseMoveObject>() {
                    public int compare(BaseMoveObject o1, BaseMoveObject o2) {
                        if (reverse) {
                            return o1.pvpDpsCompare(o2);
                        } else {
                            return o2.pvpDpsCompare(o1);
                        }
                    }
                });
            } else {
                Collections.sort(dataArray, new Comparator<BaseMoveObject>() {
                    public int compare(BaseMoveObject o1, BaseMoveObject o2) {
                        if (reverse) {
                            return o1.dpsCompare(o2);
                        } else {
                            return o2.dpsCompare(o1);
                        }
                    }
                });
            }
        } else if (sort == SortType.SortType_DPE && charge) {
            if (pvpCompare) {
                Collections.sort(dataArray, new Comparator<BaseMoveObject>() {
                    public int compare(BaseMoveObject o1, BaseMoveObject o2) {
                        if (reverse) {
                            return o1.pvpDpeCompare(o2);
                        } else {
                            return o2.pvpDpeCompare(o1);
                        }
                    }
                });
            } else {
                Collections.sort(dataArray, new Comparator<BaseMoveObject>() {
                    public int compare(BaseMoveObject o1, BaseMoveObject o2) {
                        if (reverse) {
                            return o1.dpeCompare(o2);
                        } else {
                            return o2.dpeCompare(o1);
                        }
                    }
                });
            }
        } else if (sort == SortType.SortType_EPS && !charge) {
            if (pvpCompare) {
                Collections.sort(dataArray, new Comparator<BaseMoveObject>() {
                    public int compare(BaseMoveObject o1, BaseMoveObject o2) {
                        if (reverse) {
                            return o1.pvpEpsCompare(o2);
                        } else {
                            return o2.pvpEpsCompare(o1);
                        }
                    }
                });
            } else {
                Collections.sort(dataArray, new Comparator<BaseMoveObject>() {
                    public int compare(BaseMoveObject o1, BaseMoveObject o2) {
                        if (reverse) {
                            return o1.epsCompare(o2);
                        } else {
                            return o2.epsCompare(o1);
                        }
                    }
                });
            }
        } else if (sort == SortType.SortType_DPSxDPE && charge && !pvpCompare) {
            Collections.sort(dataArray, new Comparator<BaseMoveObject>() {
                public int compare(BaseMoveObject o1, BaseMoveObject o2) {
                    if (reverse) {
                        return o1.dpsxdpeCompare(o2);
                    } else {
                        return o2.dpsxdpeCompare(o1);
                    }
                }
            });
        } else {
            // Fallback for any sort type not matched above, including the cases that the charge
            // and PvP guards exclude.
            Collections.sort(dataArray, new Comparator<BaseMoveObject>() {
                public int compare(BaseMoveObject o1, BaseMoveObject o2) {
                    if (reverse) {
                        return o1.nameCompare(o2);
                    } else {
                        return o2.nameCompare(o1);
                    }
                }
            });
        }

        TextView noResult = findViewById(R.id.no_result_text);
        ListView contentView = findViewById(R.id.move_listView);
        // An empty result, whether from filters, search or empty dictionaries, swaps the list for
        // the no-result text.
        if (dataArray.size() == 0) {
            noResult.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.GONE);
        } else {
            noResult.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
        }

        // The mode and sort type are set before notifyDataSetChanged so the redraw uses the same
        // settings that ordered the rows.
        listAdapter.pvp = pvpCompare;
        listAdapter.sortType = sort;
        listAdapter.notifyDataSetChanged();

        updateFilterColor();

        // Keeps the count title in step with the list after every rebuild, including rebuilds
        // caused by segment changes while search is open.
        this.updateSearchTitle();
    }

    /**
     * Updates only while the title is visible, that is while search is expanded; with 12 matching
     * moves it reads "(12)".
     */
    public void updateSearchTitle() {
        if (searchMenuItem != null && dataArray != null) {

            if (searchMenuItem.isVisible()) {
                searchMenuItem.setTitle(String.format("(%d)", dataArray.size()));
            }
        }
    }


}
