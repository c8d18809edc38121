/*
 * Shows the name-generator template list and leads to its editor and settings. rows is a flat list
 * of mixed entries: two header strings, RenameBlockChain templates and a trailing add marker.
 * buildRows refills it from DATA_M.renamePreferences on every onResume. Row taps change the
 * selected template, the condition button opens a single-choice dialog, and edit or copy hands
 * data to RenameCustomActivity through DATA_M.passBy before starting it. Each preference change is
 * saved through saveRenamePref and followed by notifyDataSetChanged.
 */
package com.zalrarix.pokegenie.Rename;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.zalrarix.pokegenie.BaseActivity;
import com.zalrarix.pokegenie.MainActivity;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

/**
 * Home of the name generator: the recommended and custom templates. Tapping a template selects
 * it; its condition button assigns the condition it is used for; its edit button opens the editor
 * (a recommended template is copied into a new custom one). The last row adds a custom template.
 */
public class RenameActivity extends BaseActivity {

    /** Condition codes of RenamePreferences.currentRenameBlock, in the order offered. */
    static final int[] CONDITIONS = {0, 11, 14, 12, 15, 13, 10, 1, 2, 3, 4, 5};

    /**
     * Rows are told apart by equals on the three marker strings and by instanceof
     * RenameBlockChain. The order is: recommended header, recommended templates, custom header,
     * custom templates, add row.
     */
    private final ArrayList<Object> rows = new ArrayList<>();
    private BaseAdapter adapter;

    private static final String HEADER_RECOMMENDED = "recommended";
    private static final String HEADER_CUSTOM = "custom";
    private static final String ROW_ADD = "add";

    @Override
    protected boolean hasAds() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rename);
        setTitle(R.string.rename_intro_title);

        FirebaseAnalytics.getInstance(this).logEvent("Rename_Screen", null);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The intro runs once: the flag is set and saved before the modal shows, and badge 2 on
        // MainActivity is cleared when that instance exists.
        if (!DATA_M.getM().renameIntroShown) {
            DATA_M.getM().renameIntroShown = true;
            DATA_M.getM().saveRenameIntroShown();
            MainActivity mainActivity = MainActivity.getSharedInstance();
            if (mainActivity != null) {
                mainActivity.clearBadge(2);
            }
            showNameGeneratorIntroModal();
        }

        ListView listView = findViewById(R.id.rename_listView);
        if (DATA_M.getM().disableAds) {
            listView.setPadding(0, 0, 0, 0);
        }
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return rows.size();
            }

            @Override
            public Object getItem(int position) {
                return rows.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public int getViewTypeCount() {
                return 2;
            }

            @Override
            public int getItemViewType(int position) {
                // Headers use view type 0 and every other row type 1, so a recycled header view is
                // never reused for a template or add row.
                return isHeader(rows.get(position)) ? 0 : 1;
            }

            @Override
            public boolean isEnabled(int position) {
                // Headers are disabled, so onItemClick only ever sees template rows and the add
                // row.
                return !isHeader(rows.get(position));
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return rowView(position, convertView, parent);
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object row = rows.get(position);
                if (ROW_ADD.equals(row)) {
                    addTemplate(null);
                } else if (row instanceof RenameBlockChain) {
                    // Selection is stored by id; rowView draws the check mark on the row whose id
                    // matches.
                    DATA_M.getM().renamePreferences.selectedTemplateId = ((RenameBlockChain) row).id;
                    DATA_M.getM().saveRenamePref();
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    private static boolean isHeader(Object row) {
        return HEADER_RECOMMENDED.equals(row) || HEADER_CUSTOM.equals(row);
    }

    private void buildRows() {
        rows.clear();
        RenamePreferences prefs = DATA_M.getM().renamePreferences;
        rows.add(HEADER_RECOMMENDED);
        // The recommended list may be null, which leaves that section with only its header;
        // customTemplates is added without such a check.
        if (prefs.recommendedTemplate != null) {
            rows.addAll(prefs.recommendedTemplate);
        }
        rows.add(HEADER_CUSTOM);
        rows.addAll(prefs.customTemplates);
        rows.add(ROW_ADD);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every resume rather than once in onCreate, so the list shows the preferences
        // as they are on returning from the editor or settings screens.
        buildRows();
        adapter.notifyDataSetChanged();
    }

    private View rowView(int position, View convertView, ViewGroup parent) {
        Object row = rows.get(position);
        LayoutInflater inflater = LayoutInflater.from(this);
        if (isHeader(row)) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.tools_header_cell, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.tools_header_text)).setText(HEADER_RECOMMENDED.equals(row) ? R.string.rename_recommended : R.string.custom_template);
            return convertView;
        }
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.rename_template_cell, parent, false);
        }
        TextView name = convertView.findViewById(R.id.template_name);
        TextView blocks = convertView.findViewById(R.id.template_blocks);
        TextView check = convertView.findViewById(R.id.template_check);
        TextView condition = convertView.findViewById(R.id.template_condition);
        TextView edit = convertView.findViewById(R.id.template_edit);

        // The add row shares the template layout, so it hides the blocks, condition and edit views
        // that a recycled template row may have left visible. Template rows set them back to
        // VISIBLE.
        if (ROW_ADD.equals(row)) {
            name.setText(R.string.add_custom_template);
            blocks.setVisibility(View.GONE);
            check.setText("");
            condition.setVisibility(View.GONE);
            edit.setVisibility(View.GONE);
            return convertView;
        }

        final RenameBlockChain chain = (RenameBlockChain) row;
        name.setText(chain.name);
        StringBuilder builder = new StringBuilder();
        // Block names are joined with a middle dot; three blocks named A, B and C give "A · B ·
        // C".
        for (RenameBlock block : chain.blockChain) {
            if (builder.length() > 0) {
                builder.append(" \u00b7 ");
            }
            builder.append(block.name(this));
        }
        blocks.setVisibility(View.VISIBLE);
        blocks.setText(builder.toString());
        check.setText(chain.id == DATA_M.getM().renamePreferences.selectedTemplateId ? "\u2713" : "");

        condition.setVisibility(View.VISIBLE);
        condition.setText(conditionTitle(chain.usageCondition));
        condition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseCondition(chain);
            }
        });

        edit.setVisibility(View.VISIBLE);
        // A template counts as custom only when it is in customTemplates. Any other row, such as a
        // recommended one, offers copy instead of edit.
        final boolean custom = DATA_M.getM().renamePreferences.customTemplates.contains(chain);
        edit.setText(custom ? R.string.rename_edit : R.string.rename_copy);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (custom) {
                    // Editing passes the chain wrapped in a RenameTemplateObject; addTemplate
                    // instead clears renameTemplate and sets defaultTemplate.
                    DATA_M.getM().passBy.renameTemplate = new RenameTemplateObject(chain);
                    startActivity(new Intent(RenameActivity.this, RenameCustomActivity.class));
                } else {
                    addTemplate(chain);
                }
            }
        });
        return convertView;
    }

    /**
     * Opens the editor for a new template, starting from a copy of source's blocks when given.
     */
    private void addTemplate(RenameBlockChain source) {
        ArrayList<RenameBlock> copy = new ArrayList<>();
        if (source != null) {
            for (RenameBlock block : source.blockChain) {
                // Each block is rebuilt from its type, plainText and nameFillLength, so the new
                // template gets its own block objects rather than sharing the source's.
                RenameBlock b = new RenameBlock(block.type);
                b.plainText = block.plainText;
                b.nameFillLength = block.nameFillLength;
                copy.add(b);
            }
        }
        DATA_M.getM().passBy.renameTemplate = null;
        DATA_M.getM().passBy.defaultTemplate = copy;
        startActivity(new Intent(this, RenameCustomActivity.class));
    }

    String conditionTitle(int condition) {
        switch (condition) {
            case 0: return getString(R.string.rename_condition_none);
            case 10: return getString(R.string.rename_condition_fully_evolved);
            case 11: return getString(R.string.rename_condition_perfect);
            case 12: return getString(R.string.rename_condition_high_iv);
            case 13: return getString(R.string.rename_condition_trade);
            case 14: return getString(R.string.rename_condition_second_move);
            case 15: return getString(R.string.rename_condition_pvp);
        }
        // Codes 1 to 5 show the Favorite label followed by the number; for example, 3 gives that
        // label then " 3". Any other code not handled above yields an empty string.
        if (condition >= 1 && condition <= 5) {
            return String.format("%s %d", getString(R.string.Favorite), condition);
        }
        return "";
    }

    /**
     * A condition belongs to one template at a time: choosing it clears it from any other.
     */
    private void chooseCondition(final RenameBlockChain chain) {
        String[] titles = new String[CONDITIONS.length];
        // Stays 0, the first entry (code 0), when the chain's condition is not in CONDITIONS.
        int checked = 0;
        for (int i = 0; i < CONDITIONS.length; i++) {
            titles[i] = conditionTitle(CONDITIONS[i]);
            if (CONDITIONS[i] == chain.usageCondition) {
                checked = i;
            }
        }
        AlertDialog.Builder builder;
        // The app's dialog theme is applied only from API level 21.
        if (Build.VERSION.SDK_INT >= 21) {
            builder = new AlertDialog.Builder(this, R.style.poke_genie_dialog_theme);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle(R.string.rename_condition_title);
        builder.setSingleChoiceItems(titles, checked, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int condition = CONDITIONS[which];
                RenamePreferences prefs = DATA_M.getM().renamePreferences;
                // Clearing before assigning leaves the chosen template holding the condition, even
                // if clearCondition also cleared it from this chain.
                prefs.clearCondition(condition);
                chain.usageCondition = condition;
                DATA_M.getM().saveRenamePref();
                adapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.Cancel, null);
        builder.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.rename_home_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Settings opens RenameSettingsActivity, and the instructions item opens the instruction
        // modal with argument 0.
        if (id == R.id.action_settings) {
            startActivity(new Intent(this, RenameSettingsActivity.class));
            return true;
        } else if (id == R.id.instructions) {
            showNameGeneratorInstructionModal(0);
            return true;
        } else if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
