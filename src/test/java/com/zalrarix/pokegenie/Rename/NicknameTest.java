package com.zalrarix.pokegenie.Rename;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrarix.pokegenie.MainActivity;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.ScanDetailsActivity;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.ScanResultObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.UUID;

/**
 * The nickname generator: templates chosen on its home screen and used by a stored scan's "copy
 * name", conditions, the custom template editor, the format settings, the 12-character limit.
 * The stored scan is a Mewtwo 15/15/15 at level 20 (IVs read from the appraisal): with the default
 * formats its IV is "¹⁰⁰" and its level "⑳".
 */
@RunWith(RobolectricTestRunner.class)
public class NicknameTest {

    static final int[] MEWTWO = {150, 300, 182, 214};
    ScanResultObject mewtwo;

    static ScanResultObject scan(int[] base, int a, int d, int s) {
        double m = DATA_M.getM().cpmForInd(38);
        ScanResultObject scan = new ScanResultObject();
        scan.id = UUID.randomUUID().toString();
        scan.timeOfScan = new Date();
        scan.setCP(Math.max(10, (int) Math.floor((base[1] + a) * Math.sqrt(base[2] + d) * Math.sqrt(base[3] + s) * m * m / 10)));
        scan.setHP(Math.max(10, (int) Math.floor((base[3] + s) * m)));
        scan.setPokemonNumber(base[0]);
        scan.dust = 2500;
        // the IVs read from the game's appraisal, as the scan stores them
        scan.scannedIvComb = new com.zalrarix.pokegenie.pokegenie.IVComb(a, d, s, "20.0");
        scan.updateIVStats();
        return scan;
    }

    @Before
    public void storeScan() throws Exception {
        restartDataManager(); // the stored choices as a fresh start reads them, whatever ran before
        mewtwo = scan(MEWTWO, 15, 15, 15);
        assertEquals(1, mewtwo.filteredPossibleIVs().size());
        DATA_M.getM().scanResultsDict.put(mewtwo.id, mewtwo);
        DATA_M.getM().saveScanResultToFile(mewtwo);
    }

    static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        T a = Robolectric.buildActivity(expected, next).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    static void restartDataManager() throws Exception {
        Field instance = DATA_M.class.getDeclaredField("sharedInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        DATA_M.getM().setup(RuntimeEnvironment.getApplication());
    }

    static RenameActivity openGenerator() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.tools_name_gen).performClick();
        return follow(main, RenameActivity.class);
    }

    /** The name the scan's details copy to the clipboard. */
    String copiedName() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ScanDetailsActivity.class);
        i.putExtra("ScanResultId", mewtwo.id);
        ScanDetailsActivity details = Robolectric.buildActivity(ScanDetailsActivity.class, i).setup().get();
        ShadowLooper.idleMainLooper();
        shadowOf(details).clickMenuItem(R.id.action_copy);
        ClipboardManager clipboard = (ClipboardManager) details.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    static int rowOfTemplate(ListView list, int id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof RenameBlockChain && ((RenameBlockChain) row).id == id) return i;
        }
        throw new AssertionError("no template " + id);
    }

    /**
     * Choosing "Name - IV % - Level" on the generator's home makes "copy name" give
     * "Mewtwo¹⁰⁰⑳"; giving "Name - IV combination - IV % - Level" the perfect-IV condition makes the
     * perfect Mewtwo use it, its name cut so the whole stays at 12 characters; both choices
     * survive a restart.
     */
    @Test
    public void chosenTemplateAndConditionNameTheScanAndSurviveRestart() throws Exception {
        RenameActivity home = openGenerator();
        ListView list = home.findViewById(R.id.rename_listView);
        int row = rowOfTemplate(list, 2);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        assertEquals("Mewtwo\u00b9\u2070\u2070\u2473", copiedName());

        row = rowOfTemplate(list, 3);
        list.getAdapter().getView(row, null, list).findViewById(R.id.template_condition).performClick();
        androidx.appcompat.app.AlertDialog conditions = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = conditions.getListView();
        for (int i = 0; i < choices.getAdapter().getCount(); i++) {
            if (choices.getAdapter().getItem(i).toString().equals(home.getString(R.string.rename_condition_perfect))) {
                shadowOf(choices).performItemClick(i);
            }
        }
        assertEquals("Mewtw\u24ef\u24ef\u24ef\u00b9\u2070\u2070\u2473", copiedName());

        restartDataManager();
        RenamePreferences prefs = DATA_M.getM().renamePreferences;
        assertEquals(2, prefs.selectedTemplateId);
        assertEquals(11, prefs.recommendedTemplate.get(2).usageCondition);
    }

    /**
     * "Add" on the generator's home opens the editor; tapping the first Name block (name
     * fill) and adding it puts a chip in the template and the preview, and saving names the new template, selects it
     * and stores it.
     */
    @Test
    public void customTemplateIsBuiltPreviewedAndSaved() {
        RenameActivity home = openGenerator();
        ListView list = home.findViewById(R.id.rename_listView);
        int add = list.getAdapter().getCount() - 1;
        list.performItemClick(list.getAdapter().getView(add, null, list), add, add);
        RenameCustomActivity editor = follow(home, RenameCustomActivity.class);
        GridView grid = editor.findViewById(R.id.rc_gridview);
        RecyclerView chips = editor.findViewById(R.id.rc_recycleView);
        assertEquals(0, chips.getAdapter().getItemCount());

        grid.performItemClick(null, grid.getNumColumns(), 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.add_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, chips.getAdapter().getItemCount());
        String preview = ((TextView) editor.findViewById(R.id.rename_sample_template1)).getText().toString();
        assertTrue(preview, preview.length() > 0 && preview.length() <= 12);

        editor.findViewById(R.id.save_button).performClick();
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        ((TextView) nameDialog.findViewById(R.id.text_input)).setText("Mine");
        nameDialog.findViewById(R.id.add_button).performClick();
        assertTrue(editor.isFinishing());
        RenamePreferences prefs = DATA_M.getM().renamePreferences;
        RenameBlockChain saved = prefs.customTemplates.get(prefs.customTemplates.size() - 1);
        assertEquals("Mine", saved.name);
        assertEquals(saved.id, prefs.selectedTemplateId);
        assertEquals(RenameBlock.RenameBlockType.NAME_FILL, saved.blockChain.get(0).type);
        assertEquals("Mewtwo", copiedName());
    }

    /**
     * Editing a saved template, clearing its blocks and leaving with Back keeps the template as
     * saved, also after a restart.
     */
    @Test
    public void clearedEditLeftWithBackKeepsSavedTemplate() throws Exception {
        RenamePreferences prefs = DATA_M.getM().renamePreferences;
        RenameBlockChain mine = new RenameBlockChain();
        mine.id = prefs.curId++;
        mine.name = "Mine";
        mine.blockChain.add(block(RenameBlock.RenameBlockType.NAME_FILL));
        prefs.customTemplates.add(mine);
        DATA_M.getM().saveRenamePref();

        RenameActivity home = openGenerator();
        ListView list = home.findViewById(R.id.rename_listView);
        list.getAdapter().getView(rowOfTemplate(list, mine.id), null, list).findViewById(R.id.template_edit).performClick();
        ActivityController<RenameCustomActivity> c = Robolectric.buildActivity(RenameCustomActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        shadowOf(c.get()).clickMenuItem(R.id.clear_all);
        assertEquals(0, ((RecyclerView) c.get().findViewById(R.id.rc_recycleView)).getAdapter().getItemCount());
        c.get().onBackPressed();
        c.pause().stop().destroy();
        assertEquals(1, mine.blockChain.size());

        restartDataManager();
        prefs = DATA_M.getM().renamePreferences;
        RenameBlockChain stored = prefs.customTemplates.get(prefs.customTemplates.size() - 1);
        assertEquals("Mine", stored.name);
        assertEquals(1, stored.blockChain.size());
    }

    /**
     * The generator's settings open the "IV Format" page; choosing the percent format
     * changes the copied name to "Mewtwo100%⑳".
     */
    @Test
    public void ivFormatSettingChangesTheName() {
        DATA_M.getM().renamePreferences.selectedTemplateId = 2;
        RenameActivity home = openGenerator();
        shadowOf(home).clickMenuItem(R.id.action_settings);
        RenameSettingsActivity settings = follow(home, RenameSettingsActivity.class);
        ListView rows = settings.findViewById(R.id.rename_settings_listView);
        int ivFormat = -1;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if ("IV Format".equals(((RenameSettingsCellObject) rows.getAdapter().getItem(i)).title)) ivFormat = i;
        }
        rows.performItemClick(rows.getAdapter().getView(ivFormat, null, rows), ivFormat, ivFormat);
        RenameSettingsDetailsActivity page = follow(settings, RenameSettingsDetailsActivity.class);
        ListView options = page.findViewById(R.id.rename_details_listView);
        options.performItemClick(options.getAdapter().getView(2, null, options), 2, 2);
        assertEquals("Mewtwo100%\u2473", copiedName());
    }

    static String name(ScanResultObject scan, RenameBlock... blocks) {
        RenameBlockChain chain = new RenameBlockChain();
        for (RenameBlock b : blocks) chain.blockChain.add(b);
        chain.scanResult = scan;
        return chain.contructRenameString();
    }

    static RenameBlock block(RenameBlock.RenameBlockType type) {
        return new RenameBlock(type);
    }

    static RenameBlock text(String s) {
        RenameBlock b = new RenameBlock(RenameBlock.RenameBlockType.CUSTOM_PLAIN_TEXT);
        b.plainText = s;
        return b;
    }

    /**
     * Name-fill blocks take what the other blocks leave of 12 characters: a short name stays
     * whole, a long one is cut (Jigglypuff by its shortened spelling), two fill blocks share the
     * rest, and fixed blocks longer than 12 leave no name and are cut at 12.
     */
    @Test
    public void nameFillBlocksKeepTheNameWithin12Characters() {
        RenameBlock.RenameBlockType fill = RenameBlock.RenameBlockType.NAME_FILL;
        assertEquals("Mewtwo\u00b9\u2070\u2070", name(mewtwo, block(fill), block(RenameBlock.RenameBlockType.IV_AVG)));
        assertEquals("Mewtwo/Mewtw", name(mewtwo, block(fill), text("/"), block(fill)));
        assertEquals("abcdefghijxy", name(mewtwo, text("abcdefghij"), block(fill), text("xyz")));

        ScanResultObject crabominable = scan(new int[]{740, 231, 138, 219}, 15, 15, 15);
        assertEquals("Crabomi12345", name(crabominable, block(fill), text("12345")));
        ScanResultObject jigglypuff = scan(new int[]{39, 80, 41, 251}, 15, 15, 15);
        assertEquals("Jiglypu12345", name(jigglypuff, block(fill), text("12345")));
        assertEquals("Jigglypuff", name(jigglypuff, block(fill)));
    }
}
