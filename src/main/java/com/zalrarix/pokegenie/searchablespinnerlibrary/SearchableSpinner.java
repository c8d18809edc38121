/*
 * Replaces the spinner's own popup. A touch release or click copies the adapter's items as text
 * and opens a dialog with a search box above a list, and each edit refilters that list. Tapping a
 * row maps its filtered position back to the adapter position and selects it. The refilter step
 * keeps shownItems and shownPositions in step, which lets the row handler index one with the
 * other.
 */
package com.zalrarix.pokegenie.searchablespinnerlibrary;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SpinnerAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A spinner whose choices open in a dialog with a search field: typing filters the items by their
 * text; picking one selects it. defaultIndex is the item the owner treats as the current choice.
 */
public class SearchableSpinner extends AppCompatSpinner {
    public int defaultIndex = 0;

    /**
     * When null, the dialog has no title.
     */
    private String title;
    /**
     * When null, the button uses the platform's OK text.
     */
    private String positiveButton;

    public SearchableSpinner(Context context) {
        super(context);
    }

    public SearchableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchableSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPositiveButton(String text) {
        this.positiveButton = text;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a release on an enabled spinner opens the dialog. Every other event is consumed by
        // returning true, so the base spinner never opens its own popup from touch.
        if (event.getAction() == MotionEvent.ACTION_UP && isEnabled()) {
            return performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        SpinnerAdapter adapter = getAdapter();
        // With no adapter or no items there is nothing to search, so the stock click behaviour
        // runs instead.
        if (adapter == null || adapter.getCount() == 0) {
            return super.performClick();
        }
        showSearchDialog(adapter);
        return true;
    }

    private void showSearchDialog(SpinnerAdapter adapter) {
        Context context = getContext();
        final ArrayList<CharSequence> allItems = new ArrayList<>();
        // The items are snapshotted once each time the dialog opens, so adapter changes made while
        // it is showing are not reflected.
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Non-text items go through String.valueOf, so an Integer item 7 is shown as "7" and
            // matched as "7".
            allItems.add(item instanceof CharSequence ? (CharSequence) item : String.valueOf(item));
        }
        final ArrayList<Integer> shownPositions = new ArrayList<>();
        final ArrayList<CharSequence> shownItems = new ArrayList<>();
        // Wraps shownItems directly, so refilling that list and calling notifyDataSetChanged
        // updates the visible rows.
        final ArrayAdapter<CharSequence> listAdapter = new ArrayAdapter<>(context,
                android.R.layout.simple_list_item_1, shownItems);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        final EditText search = new EditText(context);
        search.setSingleLine(true);
        search.setHint(android.R.string.search_go);
        content.addView(search, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        ListView listView = new ListView(context);
        listView.setAdapter(listAdapter);
        content.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        final Runnable refilter = new Runnable() {
            @Override
            public void run() {
                // The query and each item are lowercased with the same locale, so matching is a
                // case-insensitive substring test. For example, " pi " matches "Pikachu".
                String query = search.getText().toString().trim().toLowerCase(Locale.getDefault());
                shownItems.clear();
                shownPositions.clear();
                for (int i = 0; i < allItems.size(); i++) {
                    if (query.isEmpty() || allItems.get(i).toString().toLowerCase(Locale.getDefault()).contains(query)) {
                        shownItems.add(allItems.get(i));
                        shownPositions.add(i);
                    }
                }
                listAdapter.notifyDataSetChanged();
            }
        };
        // Runs once before the dialog is shown, so the list starts with every item.
        refilter.run();
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                refilter.run();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(content);
        if (title != null) {
            builder.setTitle(title);
        }
        // The button only dismisses the dialog and leaves the selection unchanged.
        builder.setPositiveButton(positiveButton != null ? positiveButton : context.getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        final AlertDialog dialog = builder.create();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
                // With items Ant, Bee, Bear and the query "be", the shown rows are Bee and Bear.
                // Tapping row 1 (Bear) therefore selects adapter position 2.
                int original = shownPositions.get(position);
                setSelection(original);
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
