/*
 * Shows the list of history filters and lets the user edit the shared filter object held in
 * DATA_M.getM().historyFilterObject. Tapping a row either opens FilterDetailsActivity with a
 * numbered screen type or shows one of four range dialogs for IV, CP, HP and level. Each dialog
 * copies the current bounds into two text fields, checks the input on OK, writes the bounds back
 * into the shared filter and refreshes historyAdapter so the list redraws. Throughout, a bound of
 * -1 means the bound is not set, and the dialog on screen is tracked in saveDialog so its buttons
 * can dismiss it.
 */
package com.zalrarix.pokegenie.Filter;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.zalrarix.pokegenie.BaseActivity;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.circularProgress.cpUtils;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.safedk.android.utils.Logger;

/**
 * Activity behind the history filter settings screen; every edit goes straight into the shared
 * filter object rather than into a local copy.
 */
public class FilterHistoryActivity extends BaseActivity  {
    /**
     * Created in onCreate and used by the dialogs, the clear menu action and onResume to redraw
     * rows after the shared filter changes.
     */
    private FilterHistoryAdapter historyAdapter = null;
    /**
     * Holds the dialog most recently shown by a show*Modal method. The close and OK buttons
     * dismiss through this field and then null it, so a second dismiss does nothing.
     */
    private Dialog saveDialog = null;
    /**
     * List view found in onCreate; removeAdViews looks the same view up again by id instead of
     * using this field.
     */
    private ListView mListView = null;

    // Logs the call and starts the activity, ignoring a null intent.
    public static void safedk_FilterHistoryActivity_startActivity_8c15952f1d9931cee6686ced1ddf0853(FilterHistoryActivity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/zalrarix/pokegenie/Filter/FilterHistoryActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    @Override
    protected boolean hasAds() {
        return true;
    }


    /**
     * Maps the tapped row's filter type to an action: eight types open FilterDetailsActivity with
     * screen codes 1 to 8, while IV, CP, HP and level open a dialog in this activity instead.
     */
    void itemTappedAtIndex(int position) {

        GFun.FilterType item = historyAdapter.getItem(position);

        // 0 means no details screen. It stays 0 for the four dialog types and for any type not
        // matched below, so those rows never launch an activity.
        int screen = 0;

        if (item == GFun.FilterType.Filter_Gender) {
            screen = 1;
        } else if (item == GFun.FilterType.Filter_Generation) {
            screen = 2;
        } else if (item == GFun.FilterType.Filter_Legendary) {
            screen = 3;
        } else if (item == GFun.FilterType.Filter_Favorite) {
            screen = 4;
        } else if (item == GFun.FilterType.Filter_ScanDate) {
            screen = 5;
        } else if (item == GFun.FilterType.Filter_Type) {
            screen = 6;
        }  else if (item == GFun.FilterType.Filter_QuickMoveType) {
            screen = 7;
        }  else if (item == GFun.FilterType.Filter_ChargeMoveType) {
            screen = 8;
        }
        else if (item == GFun.FilterType.Filter_IV) {
            showIVModal();
        } else if (item == GFun.FilterType.Filter_CP) {
            showCPModal();
        }else if (item == GFun.FilterType.Filter_HP) {
            showHPModal();
        }
        else if (item == GFun.FilterType.Filter_Level) {
            showLevelModal();
        }

        // Only the eight screen-based types reach this point with a non-zero code; for example,
        // Filter_Type leaves screen at 6.
        if (screen != 0) {

            Intent intent = new Intent(this, FilterDetailsActivity.class);
            intent.putExtra("screenType", screen);
            // filterType is always passed as 0 from this screen; only screenType changes per row.
            intent.putExtra("filterType", 0);
            // Starts the activity through the wrapper above, which logs the call before launching.
            safedk_FilterHistoryActivity_startActivity_8c15952f1d9931cee6686ced1ddf0853(this, intent);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        // Logged on every onCreate, so a recreated activity logs the event again.
        FirebaseAnalytics.getInstance(this).logEvent("Filter_History_Settings", null);


        setContentView(R.layout.activity_history_filter);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setTitle(getString(R.string.Filter));

        // This id must exist in activity_history_filter, or the setAdapter call below fails with a
        // null view.
        mListView = (ListView)findViewById(R.id.rename_settings_listView);

        // When ads are disabled, the ad space is reclaimed by changing the list padding and the
        // done button margins.
        if (DATA_M.getM().disableAds) {
            removeAdViews();
        }

        FilterHistoryAdapter adapter = new FilterHistoryAdapter(this);
        // The adapter is created before it is attached so the field is set before any row can be
        // tapped.
        historyAdapter = adapter;

        mListView.setAdapter(adapter);


        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the row position is passed on; the filter type is read back from the
                // adapter.
                itemTappedAtIndex(position);
            }
        });

        View doneButton = findViewById(R.id.filter_done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing here still triggers onStop, which persists the filter.
                finish();
            }
        });




    }

    @Override
    protected void onStop() {
        super.onStop();
        // The modals and the clear action edit the shared filter in place; it is saved on leaving.
        DATA_M.getM().saveHistoryFilter();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater blowUp = getMenuInflater();
        // Adds the clear, info and instructions items handled in onOptionsItemSelected.
        blowUp.inflate(R.menu.filter_menu_layout, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {

            case R.id.action_clear:
                // Clears the shared filter first, then tells the adapter to redraw and reset its
                // switches, so the rows read the emptied filter.
                DATA_M.getM().historyFilterObject.clear();
                historyAdapter.notifyDataSetChanged();
                historyAdapter.clearAllSwitchs();
                break;
            // The instructions item has no action of its own here and only falls through to the
            // superclass call.
            case R.id.instructions:
                break;
            case android.R.id.home:
                // The up arrow behaves like the back button, so leaving by either path ends in
                // onStop.
                onBackPressed();
                break;
            case R.id.action_info:
                // showSearchFilterModal is inherited or declared elsewhere; it is not defined in
                // this class.
                showSearchFilterModal();
                break;
            default:
                break;
        }

        // The superclass handler runs for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws rows each time the activity returns to the foreground, for example after
        // FilterDetailsActivity closes. The null check guards the case where the adapter was never
        // created.
        if (historyAdapter != null) {
            historyAdapter.notifyDataSetChanged();
        }
    }


    @Override
    protected void onStart() {
        super.onStart();

    }

    /**
     * Called only from onCreate when ads are disabled. It re-finds the list by id and adjusts the
     * layout so the list and done button fill the space freed by the ad.
     */
    void removeAdViews() {
        ListView listView = (ListView)findViewById(R.id.rename_settings_listView);

        // Sets all four paddings at once: left, top and right become 0 and the bottom becomes 50
        // dp as computed by GFun.dp2px.
        listView.setPadding(0,0,0,GFun.dp2px(getResources(), 50));

        View doneButton = findViewById(R.id.filter_done_button);

        // The cast requires the done button's parent to give it margin layout params; any other
        // params type throws ClassCastException here.
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) doneButton.getLayoutParams();
        mlp.setMargins(0, 0, 0, 0);
        doneButton.setLayoutParams(mlp);

    }

    /**
     * Opens a dialog for the CP range of the shared filter. Both bounds are optional, any entered
     * bound must be at least 10, and an empty field stores -1.
     */
    public void showCPModal() {
        // Dialog width is the screen width less 30 dp, leaving a margin that the window attributes
        // apply after show().
        int modalWidth = (int) (GFun.getScreenWidth() - cpUtils.dp2px(getResources(), 30));

        LayoutInflater inflater2 = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the root's own layout_ attributes are not applied; the
        // width is set on the dialog window instead.
        final RelativeLayout cpLayout = (RelativeLayout)inflater2.inflate(R.layout.filter_cp_modal, null);


        final Dialog dialog = new Dialog(this);
        // The title bar is removed before setContentView, because window features must be
        // requested before content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        TextView titleTextView = (TextView)cpLayout.findViewById(R.id.title_text);
        titleTextView.setText(getString(R.string.CP));

        // This is a reference to the shared filter, so the clear and OK handlers change it
        // directly and the change is visible at once.
        final FilterObject mFilterObj = DATA_M.getM().historyFilterObject;

        final EditText userInput1 = (EditText) cpLayout
                .findViewById(R.id.text_input_1);

        final EditText userInput2 = (EditText) cpLayout
                .findViewById(R.id.text_input_2);

        ImageButton closeButton = (ImageButton) cpLayout
                .findViewById(R.id.close_button);

        // Closing discards whatever was typed, because nothing is written to the filter unless OK
        // passes its checks.
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


                if (saveDialog != null) {
                    saveDialog.dismiss();
                    saveDialog = null;
                }
            }
        });

        TextView clearTextView = (TextView) cpLayout.findViewById(R.id.clear_button);
        // Clearing writes -1 to both bounds right away and empties the fields, but leaves the
        // dialog open.
        clearTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mFilterObj.cpMax = -1;
                mFilterObj.cpMin = -1;

                userInput1.setText("");
                userInput2.setText("");

                historyAdapter.notifyDataSetChanged();
            }
        });

        TextView sText = (TextView)cpLayout.findViewById(R.id.modal_average_iv);
        // Builds the label "≤ CP ≤" from two less-than-or-equal signs around the localized CP
        // name.
        sText.setText("" + '\u2264' + ' ' + getString(R.string.CP) + ' ' + '\u2264' );

        Button okButton = (Button) cpLayout
                .findViewById(R.id.add_button);


        // Negative values mean the bound is unset, so only values of 0 or more are shown; -1
        // leaves the field empty.
        if (mFilterObj.cpMin >= 0) {
            userInput1.setText(String.format("%d", mFilterObj.cpMin));
        }
        else {
            userInput1.setText("");
        }

        if (mFilterObj.cpMax >= 0) {
            userInput2.setText(String.format("%d", mFilterObj.cpMax));
        }
        else {
            userInput2.setText("");
        }


        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Start at -1 so an empty field stores "no bound".
                int lowCpInt = -1;
                int highCpInt = -1;

                String userText1 = userInput1.getText().toString();

                if (userText1.length() > 0) {
                    lowCpInt = GFun.stringToInt(userText1);
                    // Values below 10 show a toast and return early, which leaves the dialog open
                    // and the filter untouched.
                    if (lowCpInt < 10 ) {
                        String message = String.format(getString(R.string.must_be_at_least), getString(R.string.CP), 10);

                        Toast.makeText((FilterHistoryActivity.this), message, Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                String userText2 = userInput2.getText().toString();

                if (userText2.length() > 0) {
                    highCpInt = GFun.stringToInt(userText2);
                    // The upper field gets the same minimum of 10; a failure here also returns
                    // before anything is written.
                    if (highCpInt < 10 ) {
                        String message = String.format(getString(R.string.must_be_at_least), getString(R.string.CP), 10);

                        Toast.makeText((FilterHistoryActivity.this), message, Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                // Traced cases: 100 and 500 store min 100 and max 500. Empty and 500 give -1 and
                // 500. 100 and empty give -1 < 100, so the else branch stores min 100 and max -1.
                // 500 and 100 also take the else branch, which keeps 500 as the minimum and clears
                // the maximum.
                if (highCpInt >= lowCpInt){
                    mFilterObj.cpMin = lowCpInt;
                    mFilterObj.cpMax = highCpInt;
                }
                else {
                    mFilterObj.cpMin = lowCpInt;
                    mFilterObj.cpMax = -1;
                }

                // Redraws the list so the CP row reflects the new bounds before the dialog closes.
                historyAdapter.notifyDataSetChanged();

                // Dismissal goes through saveDialog, not the local dialog variable, so it only
                // works while saveDialog still points at this dialog.
                if (saveDialog != null) {
                    saveDialog.dismiss();
                    saveDialog = null;
                }


            }
        });


        dialog.setContentView(cpLayout);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Copies the window's current attributes so that only the width changes and the other
        // attributes keep their values.
        params.copyFrom(dialog.getWindow().getAttributes());

        params.width = modalWidth;


        dialog.show();

        // The resized attributes are applied after show(), once the dialog window is on screen.
        dialog.getWindow().setAttributes(params);

        // Replaces any earlier reference without dismissing that dialog.
        saveDialog = dialog;

    }


    /**
     * Same flow as showCPModal, using the HP layout and hpMin/hpMax. Any entered bound must be at
     * least 10 and an empty field stores -1.
     */
    public void showHPModal() {
        int modalWidth = (int) (GFun.getScreenWidth() - cpUtils.dp2px(getResources(), 30));

        LayoutInflater inflater2 = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        final RelativeLayout cpLayout = (RelativeLayout)inflater2.inflate(R.layout.filter_hp_modal, null);


        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        TextView titleTextView = (TextView)cpLayout.findViewById(R.id.title_text);
        titleTextView.setText(getString(R.string.HP));

        final FilterObject mFilterObj = DATA_M.getM().historyFilterObject;

        final EditText userInput1 = (EditText) cpLayout
                .findViewById(R.id.text_input_1);

        final EditText userInput2 = (EditText) cpLayout
                .findViewById(R.id.text_input_2);

        ImageButton closeButton = (ImageButton) cpLayout
                .findViewById(R.id.close_button);

        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


                if (saveDialog != null) {
                    saveDialog.dismiss();
                    saveDialog = null;
                }
            }
        });

        TextView clearTextView = (TextView) cpLayout.findViewById(R.id.clear_button);
        clearTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clearing resets both HP bounds at once, without pressing OK, and leaves the
                // dialog open.
                mFilterObj.hpMax = -1;
                mFilterObj.hpMin = -1;

                userInput1.setText("");
                userInput2.setText("");

                historyAdapter.notifyDataSetChanged();
            }
        });

        TextView sText = (TextView)cpLayout.findViewById(R.id.modal_average_iv);
        sText.setText("" + '\u2264' + ' ' + getString(R.string.HP) + ' ' + '\u2264' );

        Button okButton = (Button) cpLayout
                .findViewById(R.id.add_button);


        // An unset HP bound of -1 shows as an empty field rather than "-1".
        if (mFilterObj.hpMin >= 0) {
            userInput1.setText(String.format("%d", mFilterObj.hpMin));
        }
        else {
            userInput1.setText("");
        }

        if (mFilterObj.hpMax >= 0) {
            userInput2.setText(String.format("%d", mFilterObj.hpMax));
        }
        else {
            userInput2.setText("");
        }


        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The variable names are carried over from the CP dialog but hold HP values.
                int lowCpInt = -1;
                int highCpInt = -1;

                String userText1 = userInput1.getText().toString();

                if (userText1.length() > 0) {
                    lowCpInt = GFun.stringToInt(userText1);
                    // Same minimum of 10 as CP; the toast text inserts the HP label into the
                    // shared "must be at least" string.
                    if (lowCpInt < 10 ) {
                        String message = String.format(getString(R.string.must_be_at_least), getString(R.string.HP), 10);

                        Toast.makeText((FilterHistoryActivity.this), message, Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                String userText2 = userInput2.getText().toString();

                if (userText2.length() > 0) {
                    highCpInt = GFun.stringToInt(userText2);
                    if (highCpInt < 10 ) {
                        String message = String.format(getString(R.string.must_be_at_least), getString(R.string.HP), 10);

                        Toast.makeText((FilterHistoryActivity.this), message, Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                // Same outcomes as in the CP dialog: 50 and 20 store min 50 and max -1, while
                // empty and 20 store min -1 and max 20.
                if (highCpInt >= lowCpInt){
                    mFilterObj.hpMin = lowCpInt;
                    mFilterObj.hpMax = highCpInt;
                }
                else {
                    mFilterObj.hpMin = lowCpInt;
                    mFilterObj.hpMax = -1;
                }

                historyAdapter.notifyDataSetChanged();

                if (saveDialog != null) {
                    saveDialog.dismiss();
                    saveDialog = null;
                }


            }
        });


        dialog.setContentView(cpLayout);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());

        params.width = modalWidth;


        dialog.show();

        dialog.getWindow().setAttributes(params);

        // As with the other dialogs, this overwrites the tracked dialog reference.
        saveDialog = dialog;


    }

    /**
     * Opens a dialog for the IV percentage range. Unlike CP and HP, each bound accepts any whole
     * number from 0 to 100 inclusive, so 0 is a valid minimum.
     */
    public void showIVModal() {
        int modalWidth = (int) (GFun.getScreenWidth() - cpUtils.dp2px(getResources(), 30));

        LayoutInflater inflater2 = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        final RelativeLayout ivLayout = (RelativeLayout)inflater2.inflate(R.layout.filter_iv_modal, null);


        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        TextView titleTextView = (TextView)ivLayout.findViewById(R.id.title_text);
        titleTextView.setText(getString(R.string.IV));

        final FilterObject mFilterObj = DATA_M.getM().historyFilterObject;

        final EditText userInput1 = (EditText) ivLayout
                .findViewById(R.id.text_input_1);

        final EditText userInput2 = (EditText) ivLayout
                .findViewById(R.id.text_input_2);

        ImageButton closeButton = (ImageButton) ivLayout
                .findViewById(R.id.close_button);

        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


                if (saveDialog != null) {
                    saveDialog.dismiss();
                    saveDialog = null;
                }
            }
        });

        TextView clearTextView = (TextView) ivLayout.findViewById(R.id.clear_button);
        clearTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clearing sets both IV bounds back to -1 at once, without pressing OK.
                mFilterObj.ivMax = -1;
                mFilterObj.ivMin = -1;

                userInput1.setText("");
                userInput2.setText("");

                historyAdapter.notifyDataSetChanged();
            }
        });

        TextView sText = (TextView)ivLayout.findViewById(R.id.modal_average_iv);
        sText.setText("" + '\u2264' + ' ' + getString(R.string.IV) + ' ' + '\u2264' );

        Button okButton = (Button) ivLayout
                .findViewById(R.id.add_button);


        // A stored minimum of 0 is shown as "0", because the test is >= 0 rather than > 0.
        if (mFilterObj.ivMin >= 0) {
            userInput1.setText(String.format("%d", mFilterObj.ivMin));
        }
        else {
            userInput1.setText("");
        }

        if (mFilterObj.ivMax >= 0) {
            userInput2.setText(String.format("%d", mFilterObj.ivMax));
        }
        else {
            userInput2.setText("");
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int lowIVInt = -1;
                int highIVInt = -1;

                String userText1 = userInput1.getText().toString();

                if (userText1.length() > 0) {
                    lowIVInt = GFun.stringToInt(userText1);
                    // Values outside 0 to 100 show the invalid-IV toast and return, leaving the
                    // dialog open and the stored bounds unchanged.
                    if (lowIVInt < 0 || lowIVInt > 100) {
                        Toast.makeText((FilterHistoryActivity.this), getString(R.string.you_have_entered_an_invalid_iv_percentage), Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                String userText2 = userInput2.getText().toString();

                if (userText2.length() > 0) {
                    highIVInt = GFun.stringToInt(userText2);
                    if (highIVInt < 0 || highIVInt > 100) {
                        Toast.makeText((FilterHistoryActivity.this), getString(R.string.you_have_entered_an_invalid_iv_percentage), Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                // Traced cases: 80 and empty give -1 < 80, so min 80 and max -1. Empty and 90
                // store min -1 and max 90. 90 and 80 keep only the minimum of 90.
                if (highIVInt >= lowIVInt){
                    mFilterObj.ivMin = lowIVInt;
                    mFilterObj.ivMax = highIVInt;
                }
                else {
                    mFilterObj.ivMin = lowIVInt;
                    mFilterObj.ivMax = -1;
                }

                // Redraws the list so the IV row shows the new range.
                historyAdapter.notifyDataSetChanged();

                if (saveDialog != null) {
                    saveDialog.dismiss();
                    saveDialog = null;
                }


            }
        });


        dialog.setContentView(ivLayout);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());

        params.width = modalWidth;


        dialog.show();

        dialog.getWindow().setAttributes(params);

        saveDialog = dialog;

    }

    /**
     * Opens a dialog for the level range. Typed levels from 0 to 50 are rounded down to half steps
     * and stored as indexes through DATA_M rather than as levels.
     */
    public void showLevelModal() {
        int modalWidth = (int) (GFun.getScreenWidth() - cpUtils.dp2px(getResources(), 30));

        LayoutInflater inflater2 = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        final RelativeLayout levelLayout = (RelativeLayout)inflater2.inflate(R.layout.filter_level_modal, null);


        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        TextView titleTextView = (TextView)levelLayout.findViewById(R.id.title_text);
        titleTextView.setText(getString(R.string.pokemon_level));

        final FilterObject mFilterObj = DATA_M.getM().historyFilterObject;

        final EditText userInput1 = (EditText) levelLayout
                .findViewById(R.id.text_input_1);

        final EditText userInput2 = (EditText) levelLayout
                .findViewById(R.id.text_input_2);

        ImageButton closeButton = (ImageButton) levelLayout
                .findViewById(R.id.close_button);

        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


                if (saveDialog != null) {
                    saveDialog.dismiss();
                    saveDialog = null;
                }
            }
        });

        TextView clearTextView = (TextView) levelLayout.findViewById(R.id.clear_button);
        clearTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clearing resets both level indexes to -1, which the prefill below treats as
                // unset.
                mFilterObj.levelMax = -1;
                mFilterObj.levelMin = -1;

                userInput1.setText("");
                userInput2.setText("");

                historyAdapter.notifyDataSetChanged();
            }
        });

        TextView sText = (TextView)levelLayout.findViewById(R.id.modal_average_iv);
        sText.setText("" + '\u2264' + ' ' + getString(R.string.level) + ' ' + '\u2264' );

        Button okButton = (Button) levelLayout
                .findViewById(R.id.add_button);



        // Stored values are indexes, so they are converted back to level text with indexToLevel
        // for display.
        if (mFilterObj.levelMin >= 0) {
            userInput1.setText(DATA_M.getM().indexToLevel(mFilterObj.levelMin));
        }
        else {
            userInput1.setText("");
        }

        if (mFilterObj.levelMax >= 0) {
            userInput2.setText(DATA_M.getM().indexToLevel(mFilterObj.levelMax));
        }
        else {
            userInput2.setText("");
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int lowLevelInt = -1;
                double highLevelIndex = -1;

                // lowLevelInt is an int while highLevelIndex is a double, though both end up
                // holding level indexes.
                String userText1 = userInput1.getText().toString();

                //在某些国家如德国，以逗号“,”分割小数 如："1,5" 1.5; etc
                userText1 = userText1.replace(",", ".");

                // The length check runs after the comma replacement, so an input of only "," still
                // counts as non-empty and is passed to stringToDouble.
                if (userText1.length() > 0) {
                    double level = GFun.stringToDouble(userText1);
                    // The inclusive range 0 to 50 is checked before rounding, so 50.4 is rejected
                    // instead of rounding down to 50.
                    if (level < 0.0 || level > 50.0) {
                        Toast.makeText((FilterHistoryActivity.this), getString(R.string.you_have_entered_an_invalid_level), Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // Rounds down to the nearest half level. For example, 20.7 gives
                        // floor(41.401) / 2 = 20.5. The added 0.001 keeps a value like 20.4999999
                        // at 20.5 instead of dropping to 20.0.
                        level = Math.floor(level * 2 + 0.001d) / 2;
                        // Conversion uses a float cast of the rounded level; the result is stored
                        // as an int index.
                        lowLevelInt = DATA_M.getM().levelToIndexFloat((float) level);
                    }
                }

                String userText2 = userInput2.getText().toString();

                //在某些国家如德国，以逗号“,”分割小数 如："1,5" 1.5; etc
                userText2 = userText2.replace(",", ".");


                if (userText2.length() > 0) {
                    double level = GFun.stringToDouble(userText2);
                    if (level < 0.0 || level > 50.0) {
                        Toast.makeText((FilterHistoryActivity.this), getString(R.string.you_have_entered_an_invalid_level), Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        level = Math.floor(level * 2 + 0.001d) / 2;
                        // The same rounding and index conversion as the lower bound, but stored in
                        // the double variable.
                        highLevelIndex = DATA_M.getM().levelToIndexFloat((float) level);
                    }
                }

                // This compares indexes, not typed levels. If both fields are empty, -1 >= -1
                // stores -1 for both; if only the upper field is filled, the minimum stays -1.
                if (highLevelIndex >= lowLevelInt){
                    mFilterObj.levelMin = lowLevelInt;
                    // The double only ever holds -1 or an int index, so the cast back to int is
                    // exact.
                    mFilterObj.levelMax = (int)highLevelIndex;
                }
                else {
                    mFilterObj.levelMin = lowLevelInt;
                    mFilterObj.levelMax = -1;
                }

                // Redraws the list so the level row reflects the new index range.
                historyAdapter.notifyDataSetChanged();

                if (saveDialog != null) {
                    saveDialog.dismiss();
                    saveDialog = null;
                }


            }
        });


        // The rest of the setup matches the other dialogs: set the content, show the dialog, then
        // apply the reduced width.
        dialog.setContentView(levelLayout);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());

        params.width = modalWidth;


        dialog.show();

        dialog.getWindow().setAttributes(params);

        // From here on, the close and OK buttons of this level dialog dismiss through this field.
        saveDialog = dialog;

    }
}
