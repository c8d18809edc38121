/*
 * Runs the screen where a rename template is built from blocks. A sticky-header grid lists the
 * available blocks, a horizontal chip list holds the template being edited, and a preview renders
 * that template against two fixed sample scan results. Tapping a grid cell or a chip opens a
 * details dialog that describes the block and shows an example; from there the user can add or
 * remove it, or open display settings or a custom-symbol dialog. The chip adapter, renameTemplate
 * and the preview chain all hold one ArrayList, so every edit calls notifyDataSetChanged and
 * updateSampleString to keep the views in step. Templates arrive through DATA_M's passBy fields
 * and are written back through renamePreferences and saveRenamePref.
 */
package com.zalrarix.pokegenie.Rename;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrarix.pokegenie.BaseActivity;
import com.zalrarix.pokegenie.HelperObjects.SortTypeObject;
import com.zalrarix.pokegenie.PvPIV.PvPCalcResult;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.circularProgress.cpUtils;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.ScanResultObject;
import com.zalrarix.pokegenie.stickygridheaders.StickyGridHeadersGridView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.Date;

/**
 * Acts as its own listener for chip taps and drags, grid cell taps and grid header taps, so the
 * adapters call straight back into the methods below.
 */
public class RenameCustomActivity extends BaseActivity implements RenameClickListener, AdapterView.OnItemClickListener, OnStartDragListener, StickyGridHeadersGridView.OnHeaderClickListener {
    /**
     * Horizontal chip list, created in initRecycleView; addBlock uses it to scroll to the newest
     * chip.
     */
    private RecyclerView recycleView;
    /**
     * Fixed sample scan results built by createSamplePokemon. The preview and the example rows of
     * the details dialog render blocks against them, so they must exist before any dialog opens.
     */
    ScanResultObject samplePokemon1 = null;
    ScanResultObject samplePokemon2 = null;
    /**
     * Preview chain whose blockChain is the very list held in renameTemplate. updateSampleString
     * swaps its scanResult between the two samples to render both preview lines.
     */
    RenameBlockChain curBlockChain = null;
    /**
     * Read from passBy in onCreate. It also decides which menu items show and which branch
     * saveButtonPressed and showRenameModal take.
     */
    RenameTemplateObject renameTemplateObject = null; // null = adding template, not editing selected template
    /**
     * When editing, this is a copy of the list held by the stored template's block chain, so chip
     * edits reach the stored template only when saving assigns it back and writes the
     * preferences to disk.
     */
    private ArrayList<RenameBlock> renameTemplate = null;
    /**
     * Adapter over the same list object as renameTemplate, so edits made elsewhere only need
     * notifyDataSetChanged.
     */
    private RenameChipAdapter chipAdapter = null;
    /**
     * Grid adapter; updateGridData replaces its data whenever a section toggle flips.
     */
    private RenameSelectAdapter gridAdapter = null;
    /**
     * Open block details dialog, or null. Every close path dismisses it and sets it back to null,
     * and onResume refreshes the dialog only while this is non-null.
     */
    private Dialog blockDialog = null;
    /**
     * Block and inflated layout of the most recent details dialog, kept so onResume can refresh
     * its labels after a settings screen returns. They are not cleared when the dialog closes;
     * blockDialog decides whether they are used.
     */
    private RenameBlock currentBlock = null;
    private RelativeLayout currentModalLayout = null;
    /**
     * Block and add/remove mode saved before the details dialog is replaced by a symbol dialog or
     * the type chart. The edit-symbol dialog reopens the details dialog from them on save or back,
     * then clears savedTypeBlock.
     */
    private RenameBlock savedTypeBlock = null;
    private boolean savedAdd = false;
    /**
     * Holds the template-name dialog and also the type chart from showTypeSymbolModal, because
     * both close buttons dismiss through this field.
     */
    private Dialog saveDialog = null;
    /**
     * Open custom-symbol dialog, or null once dismissed.
     */
    private Dialog editSymbolDialog = null;
    /**
     * Drag helper attached in initRecycleView; onStartDrag hands chip view holders to it.
     */
    private ItemTouchHelper mItemTouchHelper = null;
    /**
     * True while the sample area is collapsed; flipped at the end of each expandViewClicked.
     */
    private boolean previewCollapsed = false;
    /**
     * Set by the rotation listener while the arrow animation runs, so repeated taps are ignored
     * during that time.
     */
    private boolean isAnimating = false;
    /**
     * These flags control whether the IV and moveset grid sections list all of their blocks. They
     * are loaded from renamePreferences in onCreate, flipped by header taps, and written back in
     * onStop.
     */
    boolean ivHeaderShowAll = false;
    boolean moveHeaderShowAll = false;

    /**
     * Fills both sample scan results with fixed stats, moves and PvP results, so the preview and
     * the examples read the same on every run. For each sample, IV calculation, the stats update
     * and the max CP calculation run before its PvP result is attached. The second sample also
     * carries appraisal ratings and a one-entry appraisal list, which the first lacks.
     */
    private void createSamplePokemon() {
        // One fixed scan time is shared by both samples, so both report the same scan time.
        Date date = new Date(1542229100000L);

        samplePokemon1  = new ScanResultObject();
        samplePokemon1.setCP(532);
        samplePokemon1.setHP(59);
        samplePokemon1.setPokemonNumber((short) 1);
        samplePokemon1.dust  = 1250;
        samplePokemon1.quickMove  = "Vine Whip";
        samplePokemon1.chargeMove  = "Power Whip";
        // Level is stored as the index DATA_M gives for the level string, not as the level value
        // itself.
        samplePokemon1.setPokemonLevel = DATA_M.getM().levelToIndex("20");
        samplePokemon1.gender = 1;
        samplePokemon1.isLuckyPokemon  = true;
        samplePokemon1.timeOfScan  = date;
        samplePokemon1.calculatePossibleIVsWithoutFilter();
        samplePokemon1.updateIVStats();
        samplePokemon1.calculateMaxCP();

        // A hand-set PvP result rather than a computed one, so the PvP blocks in the preview show
        // stable ranks, costs and levels.
        PvPCalcResult pvpResult = new PvPCalcResult();
        pvpResult.prodUpper  = 9589;
        pvpResult.prodLower  = 9440;
        pvpResult.levelLower  = 70;
        pvpResult.levelUpper  = 70;
        pvpResult.pokeNum  = 3;
        pvpResult.league  = 1;
        pvpResult.status  = 1;
        pvpResult.dustCostLower  = 76500;
        pvpResult.dustCostUpper  = 76500;
        pvpResult.candyCostLower  = 275;
        pvpResult.candyCostUpper  = 275;
        pvpResult.maxCP  = 2491;

        pvpResult.shadow  = 0;
        pvpResult.rankUpper  = 0.637851037;
        pvpResult.rankLower  = 0.305494505;
        pvpResult.rankAvg  = 0.445421245;

        // Attaches the result so that PvP blocks rendered against this sample can read it.
        samplePokemon1.updatePvPResult(pvpResult);

        // Second sample: two charge moves, a different gender and appraisal ratings. Unlike the
        // first, it has no level assigned and is not marked lucky.
        samplePokemon2  = new ScanResultObject();
        samplePokemon2.setCP(843);
        samplePokemon2.setHP(75);
        samplePokemon2.setPokemonNumber( (short) 5);
        samplePokemon2.dust  = 2500;
        samplePokemon2.quickMove  = "Scratch";
        samplePokemon2.chargeMove  = "Fire Punch";
        samplePokemon2.chargeMove2  = "Flamethrower";
        samplePokemon2.gender = 2;
        samplePokemon2.appOverallL  = GFun.AppraisalOverall.AppraisalOverall_Top;
        samplePokemon2.appStatsL  = GFun.AppraisalStatsRating.AppraisalStatsRating_Top;
        samplePokemon2.timeOfScan  = date;
        // A one-element appraisal list naming attack.
        ArrayList<String> apparusalL = new ArrayList<>();
        apparusalL.add("atk");
        samplePokemon2.appraisalArrayL  = apparusalL;
        samplePokemon2.calculatePossibleIVsWithoutFilter();
        samplePokemon2.updateIVStats();
        samplePokemon2.calculateMaxCP();

        // The second PvP result uses a different league value, and its upper and lower values are
        // equal in every pair.
        PvPCalcResult pvpResult2 = new PvPCalcResult();
        pvpResult2.prodUpper  = 9391;
        pvpResult2.prodLower  = 9391;
        pvpResult2.levelLower  = 68;
        pvpResult2.levelUpper  = 68;
        pvpResult2.pokeNum  = 5;
        pvpResult2.league  = 0;
        pvpResult2.status  = 1;
        pvpResult2.dustCostLower  = 134500;
        pvpResult2.dustCostUpper  = 134500;
        pvpResult2.candyCostLower  = 128;
        pvpResult2.candyCostUpper  = 128;
        pvpResult2.maxCP  = 1496;

        pvpResult2.shadow  = 0;
        pvpResult2.rankUpper  = 0.531135531135;
        pvpResult2.rankLower  = 0.531135531135;
        pvpResult2.rankAvg  = 0.531135531135;
        samplePokemon2.updatePvPResult(pvpResult2);
    }

    /**
     * Maps a block's type to its help text by checking each type in turn; the first match returns.
     * Several texts are format strings filled at call time with the user's current custom symbols
     * from renamePreferences, so the dialog reflects symbol edits made earlier in the session.
     */
    private String descriptionForBlock(RenameBlock block) {
        if (block.type == RenameBlock.RenameBlockType.NAME  ) {
            return getString(R.string.block_description_name_full);
        }

        if (block.type == RenameBlock.RenameBlockType.NAME_2  ) {
            return String.format(getString(R.string.block_description_name_part), "2");
        }

        if (block.type == RenameBlock.RenameBlockType.NAME_3  ) {
            return String.format(getString(R.string.block_description_name_part), "3");
        }

        if (block.type == RenameBlock.RenameBlockType.NAME_5  ) {
            return String.format(getString(R.string.block_description_name_part), "5");
        }

        if (block.type == RenameBlock.RenameBlockType.NAME_FILL  ) {
            return getString(R.string.block_description_name_fill);
        }

        if (block.type == RenameBlock.RenameBlockType.POKE_NUM  ) {
            return getString(R.string.block_description_poke_num);
        }

        if (block.type == RenameBlock.RenameBlockType.GENDER  ) {
            return getString(R.string.block_description_gender);
        }

        if (block.type == RenameBlock.RenameBlockType.TYPE  ) {
            return getString(R.string.block_description_type);
        }

        if (block.type == RenameBlock.RenameBlockType.POKE_LEVEL  ) {
            return getString(R.string.block_description_level);
        }

        if (block.type == RenameBlock.RenameBlockType.IV_AVG  ) {
            return getString(R.string.block_description_iv_avg);
        }

        if (block.type == RenameBlock.RenameBlockType.IV_COMB  ) {
            return getString(R.string.block_description_iv_comb);
        }

        if (block.type == RenameBlock.RenameBlockType.IV_RANGE  ) {
            return getString(R.string.block_description_iv_range);
        }

        // The unknown-IV symbol is put into the text so it shows what is printed when that stat is
        // not known.
        if (block.type == RenameBlock.RenameBlockType.IV_ATK  ) {
            return String.format(getString(R.string.block_description_iv_atk), RenameBlock.ivCombUnknownSymbol());
        }

        if (block.type == RenameBlock.RenameBlockType.IV_DEF  ) {
            return String.format(getString(R.string.block_description_iv_def), RenameBlock.ivCombUnknownSymbol());
        }

        if (block.type == RenameBlock.RenameBlockType.IV_STA  ) {
            return String.format(getString(R.string.block_description_iv_sta), RenameBlock.ivCombUnknownSymbol());
        }

        if (block.type == RenameBlock.RenameBlockType.IV_COMB_AVG  ) {
            return getString(R.string.block_description_comb_avg);
        }

        if (block.type == RenameBlock.RenameBlockType.IV_COMB_RANGE  ) {
            return getString(R.string.block_description_comb_range);
        }

        if (block.type == RenameBlock.RenameBlockType.IV_MIN  ) {
            return getString(R.string.block_description_iv_min);
        }

        if (block.type == RenameBlock.RenameBlockType.IV_MAX  ) {
            return getString(R.string.block_description_iv_max);
        }

        if (block.type == RenameBlock.RenameBlockType.QUICK_CHARGE_TYPE  ) {
            return getString(R.string.block_description_move_type);
        }

        if (block.type == RenameBlock.RenameBlockType.MOVESET  ) {
            return getString(R.string.block_description_moveset);
        }

        if (block.type == RenameBlock.RenameBlockType.MOVE_RATING_OFF  ) {
            return getString(R.string.block_description_move_attack_rating);
        }

        if (block.type == RenameBlock.RenameBlockType.MOVE_RATING_OFF2  ) {
            return getString(R.string.block_description_move_attack_rating2);
        }

        if (block.type == RenameBlock.RenameBlockType.MOVE_RATING_DEF  ) {
            return getString(R.string.block_description_move_defense_rating);
        }

        if (block.type == RenameBlock.RenameBlockType.QUICK_MOVE  ) {
            return getString(R.string.block_description_quick_move);
        }

        if (block.type == RenameBlock.RenameBlockType.CHARGE_MOVE  ) {
            return getString(R.string.block_description_charge_move);
        }

        if (block.type == RenameBlock.RenameBlockType.QUICK_TYPE  ) {
            return getString(R.string.block_description_quick_type);
        }

        if (block.type == RenameBlock.RenameBlockType.CHARGE_TYPE  ) {
            return getString(R.string.block_description_charge_type);
        }

        if (block.type == RenameBlock.RenameBlockType.MOVE_PERCENT_OFF  ) {
            return getString(R.string.block_description_move_attack_percent);
        }

        if (block.type == RenameBlock.RenameBlockType.MOVE_PERCENT_OFF2  ) {
            return getString(R.string.block_description_move_attack_percent2);
        }

        if (block.type == RenameBlock.RenameBlockType.MOVE_PERCENT_DEF  ) {
            return getString(R.string.block_description_move_defense_percent);
        }

        // A fixed separator shows its own text in the description, while the custom separator has
        // no text yet.
        if (block.type == RenameBlock.RenameBlockType.PLAIN_TEXT  ) {
            return String.format(getString(R.string.block_description_separator), block.plainText);
        }

        if (block.type == RenameBlock.RenameBlockType.CUSTOM_PLAIN_TEXT  ) {
            return getString(R.string.block_description_separator_custom);
        }

        if (block.type == RenameBlock.RenameBlockType.LUCKY  ) {
            return String.format(getString(R.string.block_description_lucky), DATA_M.getM().renamePreferences.customLucky);
        }

        if (block.type == RenameBlock.RenameBlockType.SHADOW  ) {
            return String.format(getString(R.string.block_description_shadow), DATA_M.getM().renamePreferences.customShadow);
        }

        if (block.type == RenameBlock.RenameBlockType.PURIFIED  ) {
            return String.format(getString(R.string.block_description_purified), DATA_M.getM().renamePreferences.customPurified);
        }

        if (block.type == RenameBlock.RenameBlockType.LEGACY  ) {
            return String.format(getString(R.string.block_description_legacy), DATA_M.getM().renamePreferences.customLegacy);
        }

        if (block.type == RenameBlock.RenameBlockType.SUB_MOVE  ) {
            return String.format(getString(R.string.block_description_suboptimal_move), DATA_M.getM().renamePreferences.customSubmove);
        }

        if (block.type == RenameBlock.RenameBlockType.MULTI_COMB  ) {
            return String.format(getString(R.string.block_description_multi_iv), DATA_M.getM().renamePreferences.customMultiIV);
        }

        if (block.type == RenameBlock.RenameBlockType.FAVORITE  ) {
            return getString(R.string.block_description_favorite);
        }

        if (block.type == RenameBlock.RenameBlockType.CP_PERFECTION  ) {
            return getString(R.string.block_description_cp_perfection);
        }

        if (block.type == RenameBlock.RenameBlockType.MAX_CP  ) {
            return getString(R.string.block_description_max_cp);
        }

        if (block.type == RenameBlock.RenameBlockType.MAX_HP  ) {
            return getString(R.string.block_description_max_hp);
        }

        if (block.type == RenameBlock.RenameBlockType.EVO_CP  ) {
            return getString(R.string.block_description_evo_cp);
        }

        if (block.type == RenameBlock.RenameBlockType.EVO_HP  ) {
            return getString(R.string.block_description_evo_hp);
        }

        if (block.type == RenameBlock.RenameBlockType.HP  ) {
            return getString(R.string.block_description_hp);
        }

        if (block.type == RenameBlock.RenameBlockType.MOVE_BAR1  ) {
            return getString(R.string.block_description_bar1);
        }

        if (block.type == RenameBlock.RenameBlockType.MOVE_BAR2  ) {
            return getString(R.string.block_description_bar2);
        }

        if (block.type == RenameBlock.RenameBlockType.CHARGE_MOVE2  ) {
            return getString(R.string.block_description_charge_move2);
        }

        if (block.type == RenameBlock.RenameBlockType.CHARGE_TYPE2  ) {
            return getString(R.string.block_description_charge_type2);
        }

        if (block.type == RenameBlock.RenameBlockType.POKE_NUM_3_DIGIT  ) {
            return getString(R.string.poke_num_3_description);
        }


        // Every PvP branch ends with the shared PvP note in parentheses after a blank line.
        // updateRenameDetailsModal searches for that exact suffix to grey it and shrink it, so its
        // format must stay identical to the one built there. The league text takes three custom
        // league symbols.
        if (block.type == RenameBlock.RenameBlockType.PIV_LEAGUE  ) {
            return String.format("%s\n\n(%s)", String.format(getString(R.string.block_league_description), DATA_M.getM().renamePreferences.customGreatLeague, DATA_M.getM().renamePreferences.customUltraLeague, DATA_M.getM().renamePreferences.customLittleLeague), getString(R.string.block_pvp_iv_description));
        }

        if (block.type == RenameBlock.RenameBlockType.PIV_STAGE  ) {
            return String.format("%s\n\n(%s)", getString(R.string.block_stage_description), getString(R.string.block_pvp_iv_description));
        }

        if (block.type == RenameBlock.RenameBlockType.PIV_RANK_P  ) {
            return String.format("%s\n\n(%s)", getString(R.string.block_rank_p_description), getString(R.string.block_pvp_iv_description));
        }

        if (block.type == RenameBlock.RenameBlockType.PIV_RANK_P1  ) {
            return String.format("%s\n\n(%s)", getString(R.string.block_rank_p1_description), getString(R.string.block_pvp_iv_description));
        }

        if (block.type == RenameBlock.RenameBlockType.PIV_RANK_P2  ) {
            return String.format("%s\n\n(%s)", getString(R.string.block_rank_p2_description), getString(R.string.block_pvp_iv_description));
        }

        if (block.type == RenameBlock.RenameBlockType.PIV_RANK_N  ) {
            return String.format("%s\n\n(%s)", getString(R.string.block_rank_n_description), getString(R.string.block_pvp_iv_description));
        }

        if (block.type == RenameBlock.RenameBlockType.PIV_STATP_P1  ) {
            return String.format("%s\n\n(%s)", getString(R.string.block_stat_p1_description), getString(R.string.block_pvp_iv_description));
        }

        if (block.type == RenameBlock.RenameBlockType.PIV_STATP_P2  ) {
            return String.format("%s\n\n(%s)", getString(R.string.block_stat_p2_description), getString(R.string.block_pvp_iv_description));
        }

        if (block.type == RenameBlock.RenameBlockType.PIV_DUST  ) {
            return String.format("%s\n\n(%s)", getString(R.string.block_pvp_dust_description), getString(R.string.block_pvp_iv_description));
        }

        if (block.type == RenameBlock.RenameBlockType.PIV_CANDY  ) {
            return String.format("%s\n\n(%s)", getString(R.string.block_pvp_candy_description), getString(R.string.block_pvp_iv_description));
        }

        if (block.type == RenameBlock.RenameBlockType.PIV_CANDY_XL  ) {
            return String.format("%s\n\n(%s)", getString(R.string.block_pvp_candy_xl_description), getString(R.string.block_pvp_iv_description));
        }

        if (block.type == RenameBlock.RenameBlockType.PIV_SHADOW  ) {
            return String.format("%s\n\n(%s)", String.format(getString(R.string.block_pvp_shadow_description), DATA_M.getM().renamePreferences.customShadow, DATA_M.getM().renamePreferences.customPurified), getString(R.string.block_pvp_iv_description));
        }

        if (block.type == RenameBlock.RenameBlockType.PIV_NAME_F  ) {
            return String.format("%s\n\n(%s)", getString(R.string.block_pvp_name_description), getString(R.string.block_pvp_iv_description));
        }

        // A type without a branch above gets an empty description.
        return "";
    }

    /**
     * Toggles the sample area between collapsed and expanded and spins the arrow to match. Taps
     * that arrive while isAnimating is set are dropped, so the arrow and the area stay in step.
     */
    private void expandViewClicked() {
        if (isAnimating) {
            return;
        }

        LinearLayout backgroundSample = findViewById(R.id.rename_sample_background);
        if (! previewCollapsed) {
            GFun.collapse(backgroundSample);
        } else {
            GFun.expand(backgroundSample);
        }

        // Collapsing turns the arrow from 0 to 180 degrees and expanding turns it back; both turn
        // about the arrow's centre.
        int fromDegree = 0;
        int toDegree = 0;
        if (! previewCollapsed) {
            fromDegree = 0;
            toDegree = 180;
        } else {
            fromDegree = 180;
            toDegree = 0;
        }

        RotateAnimation rotateAnimation = new RotateAnimation(fromDegree, toDegree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(250);
        // fillAfter keeps the arrow at its end angle once the 250 ms animation ends; without it
        // the arrow would snap back to 0.
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        ImageView imageView = findViewById(R.id.rename_expand);
        rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                isAnimating  = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isAnimating  = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        imageView.startAnimation(rotateAnimation);

        // Flipped only after the animations start, so the branches above read the state from
        // before this tap.
        previewCollapsed  = ! previewCollapsed;
    }

    /**
     * Builds the samples, fills the two caption labels, then renders the preview. The multiple-IV
     * caption goes on the view ending in 2 and the single-IV caption on the one ending in 1, which
     * matches how updateSampleString pairs samples with labels.
     */
    private void initSampleView() {
        createSamplePokemon();

        TextView sample1 = findViewById(R.id.rename_sample2);
        sample1.setText(getString(R.string.multiple_iv));

       TextView sample2 = findViewById(R.id.rename_sample1);
       sample2.setText(getString(R.string.single_iv));

        // Draws nothing unless curBlockChain is already set, which is why onCreate calls this only
        // after assigning it.
        updateSampleString();
    }

    /**
     * Starts the given activity through the passed activity after logging the call. A null intent
     * is ignored instead of being started.
     */
    public static void safedk_RenameCustomActivity_startActivity_f1d895b676fc74b6bb229c35f50fb323(RenameCustomActivity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/zalrarix/pokegenie/Rename/RenameCustomActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    /**
     * When editing, stores the chip list as the template's chain, writes the preferences and
     * closes. When adding, nothing is stored yet: the name dialog asks for a name, and its button
     * does the storing.
     */
    private void saveButtonPressed() {
        if (renameTemplateObject != null) {
            renameTemplateObject.blockChain.blockChain = renameTemplate;
            DATA_M.getM().saveRenamePref();
            finish();
        } else {
            showRenameModal(true);
        }
    }

    /**
     * Rebuilds the grid from scratch as seven sections in a fixed order: name, attributes, IV, PvP
     * IV, moveset, separators and other. Each section adds a header, then a fresh RenameBlock per
     * type, and records how many blocks follow so the sticky grid can pair headers with cells. The
     * flat block list and the header list must therefore stay in the same order. The IV and
     * moveset lists depend on the show-all flags, which are also passed to the adapter.
     */
    private void updateGridData() {
        ArrayList<RenameBlock> overallDataArray = new ArrayList<>();
        ArrayList<RenameHeaderToggleObject> headerArray = new ArrayList<>();
        int count = 0;

        {
            RenameHeaderToggleObject nameSection = new RenameHeaderToggleObject(getString(R.string.block_title_name));
            headerArray.add(nameSection);

            count = 0;
            for (RenameBlock.RenameBlockType nameBlock : RenameBlock.allNameBlock()) {
                RenameBlock block = new RenameBlock(nameBlock);
                overallDataArray.add(block);
                count = count + 1;
            }

            nameSection.totalCount = count;
        }

        {
            RenameHeaderToggleObject attributesSection = new RenameHeaderToggleObject(getString(R.string.block_title_attributes));
            headerArray.add(attributesSection);

            count = 0;
            for (RenameBlock.RenameBlockType attributesBlock : RenameBlock.allAttributesBlock()) {
                RenameBlock block = new RenameBlock(attributesBlock);
                overallDataArray.add(block);

                count = count + 1;
            }
            attributesSection.totalCount = count;
        }

        {
            // The IV header carries a toggle and a refName. Its index in the header list, 2,
            // matches the id onHeaderClick treats as the IV toggle.
            RenameHeaderToggleObject ivSection = new RenameHeaderToggleObject("IV");
            ivSection.refName  = "IV";
            ivSection.hasToggle = true;
            headerArray.add(ivSection);

            count = 0;
            for (RenameBlock.RenameBlockType ivBlock : RenameBlock.allIVBlock(ivHeaderShowAll)) {
                RenameBlock block = new RenameBlock(ivBlock);
                overallDataArray.add(block);

                count = count + 1;
            }
            ivSection.totalCount = count;
        }

        {
            // The PvP header has no toggle, and its block list does not depend on any flag.
            RenameHeaderToggleObject pvpIVSection = new RenameHeaderToggleObject("PvP IV");
            pvpIVSection.refName  = "PvP IV";
            pvpIVSection.hasToggle = false;
            headerArray.add(pvpIVSection);

            count = 0;
            for (RenameBlock.RenameBlockType pvpIVBlock : RenameBlock.allPvPIvBlock()) {
                RenameBlock block = new RenameBlock(pvpIVBlock);
                overallDataArray.add(block);
                count = count + 1;
            }

            pvpIVSection.totalCount = count;
        }

        {
            // The moveset header sits at index 4, the other id onHeaderClick toggles.
            RenameHeaderToggleObject moveSection = new RenameHeaderToggleObject(getString(R.string.block_title_moveset));
            moveSection.refName  = "Move";
            moveSection.hasToggle = true;
            headerArray.add(moveSection);

            count = 0;
            for (RenameBlock.RenameBlockType movesetBlock : RenameBlock.allMovesetBlock(moveHeaderShowAll)) {
                RenameBlock block = new RenameBlock(movesetBlock);
                overallDataArray.add(block);
                count = count + 1;
            }

            moveSection.totalCount = count;
        }

        {
            RenameHeaderToggleObject separatorSection = new RenameHeaderToggleObject(getString(R.string.block_title_separator));
            headerArray.add(separatorSection);

            count = 0;
            // A string that GFun.isEmptyString accepts becomes a CUSTOM_PLAIN_TEXT cell, whose
            // details dialog asks for text. Any other string becomes a PLAIN_TEXT cell carrying
            // that string.
            for (String seperataorString : RenameBlock.allSeperatorString()) {
                RenameBlock.RenameBlockType blockType = null;
                if (GFun.isEmptyString(seperataorString)) {
                    blockType = RenameBlock.RenameBlockType.CUSTOM_PLAIN_TEXT;
                } else {
                    blockType = RenameBlock.RenameBlockType.PLAIN_TEXT;
                }

                RenameBlock block = new RenameBlock(blockType);
                block.plainText  = seperataorString;
                overallDataArray.add(block);
                count = count + 1;
            }

            separatorSection.totalCount = count;
        }

        {
            RenameHeaderToggleObject otherItemsSection = new RenameHeaderToggleObject(getString(R.string.block_title_other));
            headerArray.add(otherItemsSection);

            count = 0;
            for (RenameBlock.RenameBlockType otherBlock : RenameBlock.allOtherBlock()) {
                RenameBlock block = new RenameBlock(otherBlock);
                overallDataArray.add(block);
                count = count + 1;
            }

            otherItemsSection.totalCount = count;
        }
        // Passes both lists and both toggle states together. Callers still call
        // notifyDataSetChanged when the grid is already showing.
        gridAdapter.updateData(overallDataArray, headerArray, ivHeaderShowAll, moveHeaderShowAll);
    }

    /**
     * Renders the template twice with the same chain, setting scanResult before each render
     * because the chain reads the sample from that field. Label template2 gets the first sample
     * and template1 the second. Does nothing until curBlockChain exists.
     */
    private void updateSampleString() {
        if (curBlockChain != null) {
            TextView template2Label = findViewById(R.id.rename_sample_template2);
            curBlockChain.scanResult  = samplePokemon1;
            template2Label.setText(curBlockChain.contructRenameString());

            TextView template1Label = findViewById(R.id.rename_sample_template1);
            curBlockChain.scanResult  = samplePokemon2;
            template1Label.setText(curBlockChain.contructRenameString());
        }
    }

    /**
     * Logs the block type to Firebase Analytics, appends the block to the shared list, scrolls the
     * chips to the new last item and refreshes the preview. The block is added as it is, so adding
     * one grid cell twice puts the same instance in the list twice.
     */
    public void addBlock(RenameBlock block) {
        String name = block.nameAnalytics();
        Bundle params = new Bundle();
        params.putString("Type", GFun.processAnaltyicsString(name));
        FirebaseAnalytics.getInstance(this).logEvent("Add_Rename_Block", params);

        renameTemplate.add(block);
        chipAdapter.notifyDataSetChanged();
        recycleView.scrollToPosition(renameTemplate.size() - 1);
        updateSampleString();
    }

    /**
     * Routes the details dialog's adjust button. IV, IV stat, type and level blocks open the
     * settings details screen with a screenType number. Favourites open the general settings
     * scrolled to the bottom, and the six symbol blocks open the edit-symbol dialog. The
     * settings-screen paths leave the details dialog open so onResume can refresh it; the symbol
     * paths close it after saving the block and mode for reopening.
     */
    void adjustDisplayPressed(RenameBlock block, boolean canAdd) {
        int adjustType = -1; // screen type for RenameSettingsDetailsActivity, -1 = none
        if (block.type == RenameBlock.RenameBlockType.IV_AVG || block.type == RenameBlock.RenameBlockType.IV_MIN || block.type == RenameBlock.RenameBlockType.IV_MAX || block.type == RenameBlock.RenameBlockType.IV_RANGE) {
            adjustType = 1;
        } else if (block.type == RenameBlock.RenameBlockType.IV_COMB || block.type == RenameBlock.RenameBlockType.IV_ATK || block.type == RenameBlock.RenameBlockType.IV_DEF || block.type == RenameBlock.RenameBlockType.IV_STA) {
            adjustType = 3;
        } else if (block.type == RenameBlock.RenameBlockType.QUICK_TYPE || block.type == RenameBlock.RenameBlockType.CHARGE_TYPE || block.type == RenameBlock.RenameBlockType.CHARGE_TYPE2 || block.type == RenameBlock.RenameBlockType.QUICK_CHARGE_TYPE || block.type == RenameBlock.RenameBlockType.TYPE) {
            adjustType = 5;
        } else if (block.type == RenameBlock.RenameBlockType.POKE_LEVEL) {
            adjustType = 4;
        }

        // Only the type groups above set a screen type; every other block skips this launch.
        if (adjustType != -1) {
            Intent intent = new Intent(this, RenameSettingsDetailsActivity.class);
            intent.putExtra("screenType", adjustType);
            safedk_RenameCustomActivity_startActivity_f1d895b676fc74b6bb229c35f50fb323(this, intent);
        }

        if (block.type == RenameBlock.RenameBlockType.FAVORITE) {
            Intent intent = new Intent(this, RenameSettingsActivity.class);
            intent.putExtra("scrollToBottom", true);
            safedk_RenameCustomActivity_startActivity_f1d895b676fc74b6bb229c35f50fb323(this, intent);
        } else if (block.type == RenameBlock.RenameBlockType.LUCKY   ) {
            // Saved before the symbol dialog is shown, so its back and save buttons can reopen
            // this details dialog in the same add or remove mode.
            savedTypeBlock  = block;
            savedAdd  = canAdd;
            showEditSymbolModal(RenameBlock.RenameBlockType.LUCKY);
            if (blockDialog != null) {
                blockDialog.dismiss();
                blockDialog = null;
            }
        } else if (block.type == RenameBlock.RenameBlockType.LEGACY   ) {
            savedTypeBlock  = block;
            savedAdd  = canAdd;
            showEditSymbolModal(RenameBlock.RenameBlockType.LEGACY);
            if (blockDialog != null) {
                blockDialog.dismiss();
                blockDialog = null;
            }
        } else if (block.type == RenameBlock.RenameBlockType.MULTI_COMB  ) {
            savedTypeBlock  = block;
            savedAdd  = canAdd;
            showEditSymbolModal(RenameBlock.RenameBlockType.MULTI_COMB);
            if (blockDialog != null) {
                blockDialog.dismiss();
                blockDialog = null;
            }
        } else if (block.type == RenameBlock.RenameBlockType.SUB_MOVE  ) {
            savedTypeBlock  = block;
            savedAdd  = canAdd;
            showEditSymbolModal(RenameBlock.RenameBlockType.SUB_MOVE);
            if (blockDialog != null) {
                blockDialog.dismiss();
                blockDialog = null;
            }
        } else if (block.type == RenameBlock.RenameBlockType.PURIFIED || block.type == RenameBlock.RenameBlockType.SHADOW  ) {
            savedTypeBlock  = block;
            savedAdd  = canAdd;
            showEditSymbolModal(block.type);
            if (blockDialog != null) {
                blockDialog.dismiss();
                blockDialog = null;
            }
        }
    }

    /**
     * Opens the settings details screen with screenType 2, the order screen that the details
     * dialog offers only for IV_COMB. The block argument is not read.
     */
    void adjustOrderPressed(RenameBlock block) {
        Intent intent = new Intent(this, RenameSettingsDetailsActivity.class);
        intent.putExtra("screenType", 2);
        safedk_RenameCustomActivity_startActivity_f1d895b676fc74b6bb229c35f50fb323(this, intent);
    }

    @Override
    protected boolean hasAds() {
        return true;
    }

    /**
     * Sets up the sticky grid with this activity as header and item listener, building the grid
     * data before the adapter is attached. The show-all flags must be loaded first, because
     * updateGridData reads them.
     */
    public void initGridView() {
        StickyGridHeadersGridView gridView = findViewById(R.id.rc_gridview);
        gridView.setHeadersIgnorePadding(true);
        gridView.setOnHeaderClickListener(this);

        //set adapter
        gridAdapter = new RenameSelectAdapter(this);
        updateGridData();

        gridView.setAdapter(gridAdapter);

        gridView.setOnItemClickListener(this);
    }

    /**
     * Creates the chip list and picks its backing list. That list becomes renameTemplate and is
     * handed to the chip adapter, so both refer to the same object.
     */
    public void initRecycleView() {
        recycleView = findViewById(R.id.rc_recycleView);
        recycleView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        ArrayList<RenameBlock> itemList = null;
        // The source of the chip list, in order of preference: a copy of the edited template's
        // list, the handed-over default template, or a new empty list.
        if (renameTemplateObject != null) {
            // Copying keeps chip edits out of the stored template until saving assigns the list
            // back.
            itemList  = new ArrayList<>(renameTemplateObject.blockChain.blockChain);
        } else {
            if (DATA_M.getM().passBy.defaultTemplate != null) {
                // A handed-over default list is used directly, not copied, so chip edits change
                // that list too.
                itemList  = DATA_M.getM().passBy.defaultTemplate;
            } else {
                itemList  = new ArrayList<>();
            }
        }

        // Cleared so that a later opening of this screen does not reuse the same default list.
        DATA_M.getM().passBy.defaultTemplate  = null;
        renameTemplate  = itemList;

        chipAdapter = new RenameChipAdapter(this, itemList, this, this);

        // Dragging runs through this callback over the chip adapter. onStartDrag starts a drag,
        // and onDragFinished refreshes the preview afterwards.
        ItemTouchHelper.Callback callback = new EditItemTouchHelperCallback(chipAdapter);
        //用于RecyclerView的滑动与拖拽操作
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(recycleView);

        recycleView.setAdapter(chipAdapter);

    }

    /**
     * A chip tap opens the details dialog in remove mode for the block at that position.
     */
    @Override
    public void onBackgroundClicked(int position) {
        RenameBlock block = renameTemplate.get(position);
        showRenameDetailsModal(block, false);
    }

    /**
     * Removes by position, so a block present twice loses only the tapped chip, unlike
     * removeBlock.
     */
    @Override
    public void onCloseClicked(int position) {
        renameTemplate.remove(position);
        chipAdapter.notifyDataSetChanged();
        updateSampleString();
    }

    /**
     * Order matters here. The template object is taken from passBy before the chip list is built,
     * and the show-all flags are read before the grid is built. curBlockChain is pointed at
     * renameTemplate before initSampleView renders the preview.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rename_custom);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The instruction dialog shows only while the stored flag is 0. The flag is set to 1 with
        // commit, which writes synchronously, before the dialog opens.
        SharedPreferences settings = getApplicationContext().getSharedPreferences("Poke_Genie_pref", 0);
        if (settings.getInt("name_gen_custom_modal_shown", 0) == 0) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("name_gen_custom_modal_shown", 1);
            // Commit the edits!
            editor.commit();
            showNameGeneratorInstructionModal(2);
        }

        // Consumed and cleared from passBy so the next opening of this screen does not pick up the
        // same template again.
        renameTemplateObject = DATA_M.getM().passBy.renameTemplate;
        DATA_M.getM().passBy.renameTemplate  = null;
        String title = null;
        String isNew = null;
        // The title and the analytics New flag depend on whether a template is being edited (N) or
        // added (Y).
        if (renameTemplateObject != null) {
            title  = renameTemplateObject.name;
            isNew  = "N";
        } else {
            title = getString(R.string.add_custom_template);
            isNew  = "Y";
        }

        setTitle(title);

        Bundle baParams = new Bundle();
        baParams.putString("New", GFun.processAnaltyicsString(isNew));
        FirebaseAnalytics.getInstance(this).logEvent("Rename_Settings_Detail", baParams);

        // Tapping the preview header collapses or expands the sample area.
        LinearLayout backgroundSample = findViewById(R.id.preview_background);
        backgroundSample.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandViewClicked();
            }
        });


        ivHeaderShowAll  = DATA_M.getM().renamePreferences.ivSectionShowAll;
        moveHeaderShowAll  = DATA_M.getM().renamePreferences.moveSectionShowAll;


        initRecycleView();
        initGridView();

        // Shares the list with the chip adapter, so the preview renders whatever the chips hold.
        curBlockChain  = new RenameBlockChain();
        curBlockChain.blockChain  = renameTemplate;

        initSampleView();

        TextView saveButton = findViewById(R.id.save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveButtonPressed();
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.rename_block_menu_layout, menu);
        // When adding a template, delete and rename are hidden because there is no stored template
        // to act on.
        if (renameTemplateObject == null) {
            MenuItem delete = menu.findItem(R.id.action_delete);
            MenuItem rename = menu.findItem(R.id.action_rename);
            delete.setVisible(false);
            rename.setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDragFinished() {
        // Drags reorder the shared list, so only the preview needs refreshing.
        updateSampleString();
    }

    @Override
    public void onHeaderClick(AdapterView<?> parent, View view, long id) {
        // Only headers with ids 2 and 4 react; those are the IV and moveset sections in
        // updateGridData's header order. Each flips its show-all flag, rebuilds the grid data and
        // notifies the adapter. Taps on other headers do nothing.
        if (id == 2 || id == 4) {
            if (id == 2) {
                ivHeaderShowAll  = ! ivHeaderShowAll;
            } else if (id == 4) {
                moveHeaderShowAll  = ! moveHeaderShowAll;
            }

            updateGridData();
            gridAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // A grid tap opens the details dialog in add mode for that cell's block.
        RenameBlock block = gridAdapter.getItem(i);
        showRenameDetailsModal(block, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Clears the template's list in place. When editing, the stored template is emptied only
        // if this is saved.
        if (id == R.id.clear_all) {
            renameTemplate.clear();
            chipAdapter.notifyDataSetChanged();
            updateSampleString();
        } else if (id == R.id.action_delete) {
            // Delete removes the stored chain from customTemplates and saves. If it was the
            // selected template, the selection first falls back to id 1, so the saved selection
            // does not point at the removed id.
            if (renameTemplateObject != null) {
                if (renameTemplateObject.blockChain.id == DATA_M.getM().renamePreferences.selectedTemplateId) {
                    DATA_M.getM().renamePreferences.selectedTemplateId = 1;
                }
                DATA_M.getM().renamePreferences.customTemplates.remove(renameTemplateObject.blockChain);
                DATA_M.getM().saveRenamePref();
                finish();
            }
        } else if (id == R.id.action_rename) {
            // Rename keeps this screen open; its dialog updates both names and the title.
            showRenameModal(false);
        } else if (id == R.id.instructions) {
            showNameGeneratorInstructionModal(2);
        } else if (id == android.R.id.home) {
            // Back leaves without storing the chips. When editing, the copied chip list is
            // discarded.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * If a details dialog is still open on return from a settings screen, its labels are rebuilt
     * against the current preferences. The preview is redrawn too, since display formats may have
     * changed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (blockDialog != null) {
            if ( (currentBlock != null) && (currentModalLayout != null) ) {
                updateRenameDetailsModal(currentBlock, currentModalLayout, savedAdd);
            }
        }
        updateSampleString();
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        mItemTouchHelper.startDrag(viewHolder);
    }

    /**
     * Writes both show-all flags back and saves all rename preferences each time the screen stops,
     * before calling the base class's onStop.
     */
    @Override
    protected void onStop() {
        DATA_M.getM().renamePreferences.ivSectionShowAll  = ivHeaderShowAll;
        DATA_M.getM().renamePreferences.moveSectionShowAll  = moveHeaderShowAll;
        DATA_M.getM().saveRenamePref();
        super.onStop();
    }

    /**
     * Removes the first element that equals the block. The details dialog's remove button uses
     * this.
     */
    public void removeBlock(RenameBlock block) {
        renameTemplate.remove(block);
        chipAdapter.notifyDataSetChanged();
        updateSampleString();
    }

    /**
     * Builds the dialog for editing one custom symbol; the title, default symbol, starting text
     * and save action all depend on the type. Saving writes the matching preference field,
     * persists the preferences, redraws the preview, closes this dialog and reopens the saved
     * details dialog. Back does only the last two steps, without saving. A type outside the six
     * handled here leaves the add button without a listener.
     */
    public void showEditSymbolModal(RenameBlock.RenameBlockType type) {
        // Dialog width is the screen width minus 30 dp converted to pixels.
        int modalWidth = (int)(GFun.getScreenWidth() - cpUtils.dp2px(this.getResources(), 30));

        LayoutInflater inflater = (LayoutInflater) getSystemService("layout_inflater");

        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.rename_edit_symbol_modal, null);

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        TextView titleLabel = layout.findViewById(R.id.title_text);
        ImageView favoriteButton = layout.findViewById(R.id.rename_star);
        if (type == RenameBlock.RenameBlockType.LUCKY) {
            titleLabel.setText(getString(R.string.block_lucky));
        } else if (type == RenameBlock.RenameBlockType.LEGACY) {
            titleLabel.setText(getString(R.string.block_legacy));
        } else if (type == RenameBlock.RenameBlockType.MULTI_COMB) {
            titleLabel.setText(getString(R.string.multiple_iv));
        } else if (type == RenameBlock.RenameBlockType.SUB_MOVE) {
            titleLabel.setText(getString(R.string.block_sub_move));
        } else if (type == RenameBlock.RenameBlockType.SHADOW) {
            titleLabel.setText(getString(R.string.Shadow));
        } else if (type == RenameBlock.RenameBlockType.PURIFIED) {
            titleLabel.setText(getString(R.string.Purified));
        }
        // The favourite star in this shared layout is hidden in this dialog.
        favoriteButton.setVisibility(View.GONE);

        ImageButton closeButton = layout.findViewById(R.id.close_button);
        // The close icon becomes a back arrow because closing returns to the details dialog when
        // one was saved.
        closeButton.setImageResource(R.drawable.ic_arrow_back_black_24dp);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reopens the details dialog first, then clears savedTypeBlock so a later dialog
                // does not reopen it again.
                if (savedTypeBlock != null) {
                    showRenameDetailsModal(savedTypeBlock, savedAdd);
                    savedTypeBlock  = null;
                }

                if (editSymbolDialog != null) {
                    editSymbolDialog.dismiss();
                    editSymbolDialog = null;
                }
            }
        });

        String defaultStringBlock = "";
        Button addButton = layout.findViewById(R.id.add_button);
        final EditText inputField = layout.findViewById(R.id.text_input);
        // Select-all on focus lets typing replace the whole current symbol at once.
        inputField.setSelectAllOnFocus(true);
        String curString = "";
            // Each branch pairs a default symbol with the preference field it edits. The listener
            // writes the raw input with no check on its content.
            if (type == RenameBlock.RenameBlockType.LUCKY) {
                defaultStringBlock = "Ⓛ";
                curString = DATA_M.getM().renamePreferences.customLucky;
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The preference is written and saved before updateSampleString runs, so
                        // the preview uses the new symbol.
                        DATA_M.getM().renamePreferences.customLucky  = inputField.getText().toString();
                        DATA_M.getM().saveRenamePref();

                        updateSampleString();

                        if (editSymbolDialog != null) {
                            editSymbolDialog.dismiss();
                            editSymbolDialog = null;
                        }

                        if (savedTypeBlock != null) {
                            showRenameDetailsModal(savedTypeBlock, savedAdd);
                            savedTypeBlock  = null;
                        }
                    }
                });
            } else if (type == RenameBlock.RenameBlockType.LEGACY) {
                defaultStringBlock = "\u3229";
                curString  = DATA_M.getM().renamePreferences.customLegacy;
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DATA_M.getM().renamePreferences.customLegacy  = inputField.getText().toString();
                        DATA_M.getM().saveRenamePref();

                        updateSampleString();

                        if (editSymbolDialog != null) {
                            editSymbolDialog.dismiss();
                            editSymbolDialog = null;
                        }

                        if (savedTypeBlock != null) {
                            showRenameDetailsModal(savedTypeBlock, savedAdd);
                            savedTypeBlock  = null;
                        }
                    }
                });
            } else if (type == RenameBlock.RenameBlockType.MULTI_COMB) {
                defaultStringBlock  = "*";
                curString  = DATA_M.getM().renamePreferences.customMultiIV;
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DATA_M.getM().renamePreferences.customMultiIV  = inputField.getText().toString();
                        DATA_M.getM().saveRenamePref();

                        updateSampleString();

                        if (editSymbolDialog != null) {
                            editSymbolDialog.dismiss();
                            editSymbolDialog = null;
                        }

                        if (savedTypeBlock != null) {
                            showRenameDetailsModal(savedTypeBlock, savedAdd);
                            savedTypeBlock  = null;
                        }
                    }
                });
            } else if (type == RenameBlock.RenameBlockType.SUB_MOVE) {
                defaultStringBlock  = "-";
                curString = DATA_M.getM().renamePreferences.customSubmove;
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DATA_M.getM().renamePreferences.customSubmove  = inputField.getText().toString();
                        DATA_M.getM().saveRenamePref();

                        updateSampleString();

                        if (editSymbolDialog != null) {
                            editSymbolDialog.dismiss();
                            editSymbolDialog = null;
                        }

                        if (savedTypeBlock != null) {
                            showRenameDetailsModal(savedTypeBlock, savedAdd);
                            savedTypeBlock  = null;
                        }
                    }
                });
            } else if (type == RenameBlock.RenameBlockType.SHADOW) {
                defaultStringBlock  = "●";
                curString = DATA_M.getM().renamePreferences.customShadow;
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DATA_M.getM().renamePreferences.customShadow  = inputField.getText().toString();
                        DATA_M.getM().saveRenamePref();

                        updateSampleString();

                        if (editSymbolDialog != null) {
                            editSymbolDialog.dismiss();
                            editSymbolDialog = null;
                        }

                        if (savedTypeBlock != null) {
                            showRenameDetailsModal(savedTypeBlock, savedAdd);
                            savedTypeBlock  = null;
                        }
                    }
                });
            } else if (type == RenameBlock.RenameBlockType.PURIFIED) {
                defaultStringBlock  = "○";
                curString  = DATA_M.getM().renamePreferences.customPurified;
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DATA_M.getM().renamePreferences.customPurified  = inputField.getText().toString();
                        DATA_M.getM().saveRenamePref();

                        updateSampleString();

                        if (editSymbolDialog != null) {
                            editSymbolDialog.dismiss();
                            editSymbolDialog = null;
                        }

                        if (savedTypeBlock != null) {
                            showRenameDetailsModal(savedTypeBlock, savedAdd);
                            savedTypeBlock  = null;
                        }
                    }
                });
            }

        // The field starts with the current symbol; the default fills it only when the revert
        // button is pressed.
        inputField.setText(curString);

        Button defaultButton = layout.findViewById(R.id.rename_revert);
        // The revert label shows the default symbol after the localized text and colours it dark.
        // indexOf returns the symbol's first occurrence in the label.
        String titleString = String.format("%s: %s", getString(R.string.Revert_to_Default), defaultStringBlock);
        Spannable spanText = new SpannableString(titleString);
        int defaultIndex = titleString.indexOf(defaultStringBlock);
        spanText.setSpan( new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), defaultIndex,defaultIndex + defaultStringBlock.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        defaultButton.setText(spanText, TextView.BufferType.SPANNABLE);
        // Copied to a final local so the click listener can capture it.
        final String defaultSymbol = defaultStringBlock;
        defaultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputField.setText(defaultSymbol);
            }
        });

        dialog.setContentView(layout);

        // Width is applied after show() on a copy of the window's attributes, so the other
        // attributes stay as they were.
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        wmlp.copyFrom(dialog.getWindow().getAttributes());

        wmlp.width  = modalWidth;

        dialog.show();
        dialog.getWindow().setAttributes(wmlp);

        // Stored so the save and back listeners, which run later, can dismiss this dialog.
        editSymbolDialog = dialog;

        // this is an important snippet to show soft keyboard on show
        if (inputField.requestFocus()) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

    }

    /**
     * Opens the details dialog for one block. When canAdd is true the dialog came from the grid
     * and offers Add; when it is false it came from a chip and offers Remove. The dialog is kept
     * in blockDialog, and its block and layout in currentBlock and currentModalLayout, which
     * onResume and the adjust paths rely on.
     */
    public void showRenameDetailsModal(RenameBlock block, boolean canAdd) {
        int modalWidth = (int)(GFun.getScreenWidth() - cpUtils.dp2px(this.getResources(), 20));

        LayoutInflater inflater = (LayoutInflater) getSystemService("layout_inflater");

        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.rename_block_details, null);

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        ImageButton closeButton = layout.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (blockDialog != null) {
                    blockDialog.dismiss();
                    blockDialog = null;
                }
            }
        });

        TextView titleLabel = layout.findViewById(R.id.title_text);

        Button button = layout.findViewById(R.id.add_button);
        Button removeButton = layout.findViewById(R.id.remove_button);
        final EditText inputField = layout.findViewById(R.id.text_input);
        Button adjustDisplayButton = layout.findViewById(R.id.adjust_format);
        TextView adjustDisplayLabel = layout.findViewById(R.id.adjust_display_text);
        Button adjustOrderButton = layout.findViewById(R.id.adjust_order);
        TextView adjustOrderLabel = layout.findViewById(R.id.adjust_order_text);
        View divider = layout.findViewById(R.id.divider);
        View padding = layout.findViewById(R.id.padding);

        // Types with display settings or custom symbols show only the adjust-format row, and
        // IV_COMB also shows the order row. Every other type hides both rows and the divider and
        // shows padding instead.
        if ( (block.type == RenameBlock.RenameBlockType.IV_AVG) || (block.type == RenameBlock.RenameBlockType.IV_MIN) || (block.type == RenameBlock.RenameBlockType.IV_MAX) || (block.type == RenameBlock.RenameBlockType.IV_RANGE) || (block.type == RenameBlock.RenameBlockType.IV_ATK) || (block.type == RenameBlock.RenameBlockType.IV_DEF) || (block.type == RenameBlock.RenameBlockType.IV_STA) || (block.type == RenameBlock.RenameBlockType.QUICK_TYPE) || (block.type == RenameBlock.RenameBlockType.CHARGE_TYPE) || (block.type == RenameBlock.RenameBlockType.CHARGE_TYPE2) || (block.type == RenameBlock.RenameBlockType.QUICK_CHARGE_TYPE) || (block.type == RenameBlock.RenameBlockType.TYPE) || (block.type == RenameBlock.RenameBlockType.POKE_LEVEL) || (block.type == RenameBlock.RenameBlockType.FAVORITE) || (block.type == RenameBlock.RenameBlockType.LUCKY) || (block.type == RenameBlock.RenameBlockType.LEGACY) || (block.type == RenameBlock.RenameBlockType.MULTI_COMB) || (block.type == RenameBlock.RenameBlockType.SUB_MOVE) || (block.type == RenameBlock.RenameBlockType.SHADOW) || (block.type == RenameBlock.RenameBlockType.PURIFIED)) {
            adjustDisplayButton.setVisibility(View.VISIBLE);
            adjustDisplayLabel.setVisibility(View.VISIBLE);
            adjustOrderButton.setVisibility(View.GONE);
            adjustOrderLabel.setVisibility(View.GONE);
        } else if (block.type == RenameBlock.RenameBlockType.IV_COMB  ) {
            adjustDisplayButton.setVisibility(View.VISIBLE);
            adjustDisplayLabel.setVisibility(View.VISIBLE);
            adjustOrderButton.setVisibility(View.VISIBLE);
            adjustOrderLabel.setVisibility(View.VISIBLE);
        } else {
            adjustDisplayButton.setVisibility(View.GONE);
            adjustOrderButton.setVisibility(View.GONE);
            adjustDisplayLabel.setVisibility(View.GONE);
            adjustOrderLabel.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
            padding.setVisibility(View.VISIBLE);
        }

        // The description, examples and current-format labels are filled by the same method
        // onResume calls, so the two stay consistent.
        updateRenameDetailsModal(block, layout, canAdd);

        // The listeners capture block and canAdd, so each dialog acts on the block it was opened
        // for.
        adjustDisplayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adjustDisplayPressed(block, canAdd);
            }
        });

        adjustOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adjustOrderPressed(block);
            }
        });

        if (canAdd) {
            // Only the custom separator shows the text field, and only in add mode.
            if (block.type == RenameBlock.RenameBlockType.CUSTOM_PLAIN_TEXT) {
                inputField.setVisibility(View.VISIBLE);
            }

            button.setVisibility(View.VISIBLE);
            removeButton.setVisibility(View.GONE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (block.type == RenameBlock.RenameBlockType.CUSTOM_PLAIN_TEXT) {
                        // The custom cell serves as a template: a new PLAIN_TEXT block holding the
                        // typed text is added instead, so the grid cell can be reused.
                        RenameBlock plainTextBlock = new RenameBlock(RenameBlock.RenameBlockType.PLAIN_TEXT);
                        plainTextBlock.plainText  = inputField.getText().toString();
                        addBlock(plainTextBlock);
                    } else {
                        addBlock(block);
                    }

                    if (blockDialog != null) {
                        blockDialog.dismiss();
                        blockDialog = null;
                    }
                }
            });
        } else {
            button.setVisibility(View.GONE);
            removeButton.setVisibility(View.VISIBLE);
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    removeBlock(block);
                    if (blockDialog != null) {
                        blockDialog.dismiss();
                        blockDialog = null;
                    }
                }
            });
        }

        // The three-digit number block uses its own title string instead of block.name.
        if (block.type == RenameBlock.RenameBlockType.POKE_NUM_3_DIGIT) {
            titleLabel.setText(getString(R.string.poke_num_3_digit));
        } else {
            titleLabel.setText(block.name(this));
        }

        dialog.setContentView(layout);

        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        wmlp.copyFrom(dialog.getWindow().getAttributes());

        wmlp.width  = modalWidth;

        dialog.show();
        dialog.getWindow().setAttributes(wmlp);
        blockDialog = dialog;

        currentBlock  = block;
        currentModalLayout  = layout;

        // The keyboard is forced up only for the custom separator, the one case where the text
        // field is visible.
        if (block.type == RenameBlock.RenameBlockType.CUSTOM_PLAIN_TEXT) {
            // this is an important snippet to show soft keyboard on show
            if (inputField.requestFocus()) {
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        }

    }

    /**
     * Shows the template-name dialog. With showNew it proposes a numbered name, stores a new chain
     * around the current chip list, selects that chain and closes the screen. Without showNew it
     * renames the edited template and stays on this screen. Input that GFun.isValidString rejects
     * leaves the dialog open with nothing saved.
     */
    public void showRenameModal(boolean showNew) {
        int modalWidth = (int)(GFun.getScreenWidth() - cpUtils.dp2px(this.getResources(), 30));

        LayoutInflater inflater = (LayoutInflater) getSystemService("layout_inflater");

        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.rename_template_name, null);

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        ImageButton closeButton = layout.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (saveDialog != null) {
                    saveDialog.dismiss();
                    saveDialog = null;
                }
            }
        });

        TextView titleLabel = layout.findViewById(R.id.title_text);

        Button button = layout.findViewById(R.id.add_button);
        final EditText inputField = layout.findViewById(R.id.text_input);
        inputField.setSelectAllOnFocus(true);
        String curName = null;
        if (showNew) {
            // The suggested number is curId minus 100, and at least 1. For example, curId 103
            // suggests 3, and 100 or less suggests 1.
            int templateNum = Math.max(DATA_M.getM().renamePreferences.curId - 100, 1);
            curName  = String.format("%s %d", getString(R.string.custom_template), templateNum);
        } else {
            curName  = renameTemplateObject.name;
        }

        inputField.setText(curName);

        if (showNew) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String inputString = inputField.getText().toString();
                    if (GFun.isValidString(inputString)) {
                        RenameBlockChain newChain = new RenameBlockChain();
                        // The chip list itself is stored, not a copy. curId becomes the new id and
                        // is then incremented, so the next template gets a fresh id.
                        newChain.blockChain  = renameTemplate;
                        newChain.id  = DATA_M.getM().renamePreferences.curId;
                        DATA_M.getM().renamePreferences.curId  = DATA_M.getM().renamePreferences.curId + 1;
                        newChain.name  = inputString;
                        DATA_M.getM().renamePreferences.customTemplates.add(newChain);

                        // The new template becomes the selected one before the preferences are
                        // saved.
                        DATA_M.getM().renamePreferences.selectedTemplateId  = newChain.id;
                        DATA_M.getM().saveRenamePref();

                        if (saveDialog != null) {
                            saveDialog.dismiss();
                            saveDialog = null;
                        }

                        finish();
                    }
                }
            });
        } else {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String inputString = inputField.getText().toString();
                    if (GFun.isValidString(inputString)) {
                        // Both the stored chain and the passed template object get the name, so
                        // the title and later saves agree.
                        renameTemplateObject.blockChain.name  = inputString;
                        renameTemplateObject.name  = inputString;
                        DATA_M.getM().saveRenamePref();

                        if (saveDialog != null) {
                            saveDialog.dismiss();
                            saveDialog = null;
                        }

                        setTitle(inputString);
                    }
                }
            });
        }

        dialog.setContentView(layout);

        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        wmlp.copyFrom(dialog.getWindow().getAttributes());

        wmlp.width  = modalWidth;

        dialog.show();
        dialog.getWindow().setAttributes(wmlp);
        // Kept in saveDialog so the close and save buttons can dismiss it.
        saveDialog = dialog;

        // this is an important snippet to show soft keyboard on show
        if (inputField.requestFocus()) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

    }

    /**
     * Shows a chart of the types and their symbols in the current type display style, with one
     * inflated row for each entry of GFun.sortedTypesArray. Styles 0 to 3 use RenameBlock's
     * built-in symbol sets and style 4 uses the user's custom symbols. Any other value leaves each
     * symbol blank.
     */
    public void showTypeSymbolModal() {
        GFun.getScreenWidth();
        cpUtils.dp2px(this.getResources(), 30);

        LayoutInflater inflater = (LayoutInflater) getSystemService("layout_inflater");

        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.rename_type_chart_modal, null);

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        int typeDisplayStyle = DATA_M.getM().renamePreferences.typeDisplayStyle;
        LinearLayout contentView = layout.findViewById(R.id.content_background);
        for (SortTypeObject obj : GFun.sortedTypesArray()) {
            String symbol = "";
            if (typeDisplayStyle == 0) {
                symbol = RenameBlock.japSymbolForType(obj.type);
            } else if (typeDisplayStyle == 1) {
                symbol = RenameBlock.zhtwSymbolForType(obj.type);
            } else if (typeDisplayStyle == 2) {
                symbol = RenameBlock.chineseSymbolForType(obj.type);
            } else if (typeDisplayStyle == 3) {
                symbol = RenameBlock.symbolicSymbolForType(obj.type);
            } else if (typeDisplayStyle == 4) {
                symbol = DATA_M.getM().renamePreferences.customSymbolForType(obj.type);
            }

            RelativeLayout subLayout = (RelativeLayout) inflater.inflate(R.layout.rename_type_chart_moda_elementl, null);
            TextView typeLabel = subLayout.findViewById(R.id.type_text);
            TextView typeSymbolLabel = subLayout.findViewById(R.id.type_text_symbol);

            typeLabel.setText(String.format("%s:", obj.localizedType));
            typeSymbolLabel.setText(symbol);
            contentView.addView(subLayout);
        }

        // The chart is stored in saveDialog, so its close button dismisses it through that field.
        // Closing it does not reopen the saved details dialog.
        ImageButton closeButton = layout.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (saveDialog != null) {
                    saveDialog.dismiss();
                    saveDialog = null;
                }
            }
        });

        // Unlike the other dialogs, no width is set here, so the window keeps its default size.
        dialog.setContentView(layout);
        dialog.show();
        saveDialog = dialog;

    }

    /**
     * Fills the parts of a details layout that depend on current data: the description, the
     * example area, and the current-format and order labels. It runs when the dialog opens and
     * again from onResume, so each branch sets text and visibility for its own type. The add flag
     * is only saved for the type-chart buttons.
     */
    void updateRenameDetailsModal(RenameBlock block, RelativeLayout layout, boolean add) {
        TextView descriptionLabel = layout.findViewById(R.id.description_text);
        String descriptionString = descriptionForBlock(block);
        Spannable descriptionSpanText = new SpannableString(descriptionString);
        // For PvP types the shared note in parentheses is located in the description, then greyed
        // and shrunk to 0.833 of the size. The index check skips styling when the note is not
        // found or when it starts the text.
        if (RenameBlock.isPvPBlock(block.type)) {
            String pvpString = String.format("(%s)", getString(R.string.block_pvp_iv_description));
            int index = descriptionString.indexOf(pvpString);
            int endIndex = index + pvpString.length();
            if (index > 0) {
                descriptionSpanText.setSpan( new ForegroundColorSpan(GFun.getColorC(R.color.md_grey_500, this)), index,endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                descriptionSpanText.setSpan( new RelativeSizeSpan(0.833f), index,endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        descriptionLabel.setText(descriptionSpanText, TextView.BufferType.SPANNABLE);

        TextView header1Label = layout.findViewById(R.id.example1);
        TextView example1Label = layout.findViewById(R.id.example3);
        LinearLayout backgroundView = layout.findViewById(R.id.example_background);
        // The example area is hidden for the combined IV average and range, both separators, and
        // any type isPvPBlock accepts.
        if ( (block.type == RenameBlock.RenameBlockType.IV_COMB_AVG) || (block.type == RenameBlock.RenameBlockType.IV_COMB_RANGE) || (block.type == RenameBlock.RenameBlockType.PLAIN_TEXT) || (block.type == RenameBlock.RenameBlockType.CUSTOM_PLAIN_TEXT) || RenameBlock.isPvPBlock(block.type)) {
            backgroundView.setVisibility(View.GONE);
        } else if (block.type == RenameBlock.RenameBlockType.NAME_FILL) {
            LinearLayout sampleLayout = layout.findViewById(R.id.example_layout);
            sampleLayout.setVisibility(View.GONE);

            TextView example1 = layout.findViewById(R.id.example4);
            TextView example2 = layout.findViewById(R.id.example5);

            example1.setVisibility(View.VISIBLE);
            example2.setVisibility(View.VISIBLE);

            example1.setTextColor(GFun.getColorC(R.color.md_grey_500, this));
            example2.setTextColor(GFun.getColorC(R.color.md_grey_500, this));

            // superscript "82" after the name
            String labelString1 = "Charmeleon" + "\u2078\u00B2";
            Spannable spanText1 = new SpannableString(labelString1);
            // The span covers only the name part, from index 0 to the name's length.
            int index = labelString1.indexOf("Charmeleon");
            spanText1.setSpan( new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), index, index + "Charmeleon".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanText1.setSpan( new StyleSpan(Typeface.BOLD), index, index + "Charmeleon".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            example1.setText(spanText1, TextView.BufferType.SPANNABLE);

            String labelString2 = "Charmel" + "\u2078\u00B2\u24EF\u24ED\u277E";
            Spannable spanText2 = new SpannableString(labelString2);
            int index2 = labelString2.indexOf("Charmel");
            spanText2.setSpan( new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), index2,index2 + "Charmel".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanText2.setSpan( new StyleSpan(Typeface.BOLD), index2,index2 + "Charmel".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            example2.setText(spanText2, TextView.BufferType.SPANNABLE);

        } else if ( (block.type == RenameBlock.RenameBlockType.NAME) || (block.type == RenameBlock.RenameBlockType.NAME_2) || (block.type == RenameBlock.RenameBlockType.NAME_3) || (block.type == RenameBlock.RenameBlockType.NAME_5) || (block.type == RenameBlock.RenameBlockType.POKE_NUM) || (block.type == RenameBlock.RenameBlockType.POKE_NUM_3_DIGIT)) {
            header1Label.setText(samplePokemon1.localizedName());
            example1Label.setText(block.blockString(samplePokemon1));
        } else if (block.type == RenameBlock.RenameBlockType.TYPE) {
            header1Label.setText(samplePokemon1.localizedName());
            example1Label.setText(block.blockString(samplePokemon1));
            Button symbolButton = layout.findViewById(R.id.view_type_symbols);
            symbolButton.setVisibility(View.VISIBLE);
            symbolButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    savedTypeBlock  = block;
                    savedAdd  = add;
                    showTypeSymbolModal();
                    if (blockDialog != null) {
                        blockDialog.dismiss();
                        blockDialog = null;
                    }
                }
            });
        } else if (block.type == RenameBlock.RenameBlockType.GENDER) {
            // Gender shows a fixed line with both symbols bolded. Each symbol is one char, hence
            // the +1 span ends, and the second search starts after the first symbol.
            LinearLayout sampleLayout = layout.findViewById(R.id.example_layout);
            sampleLayout.setVisibility(View.GONE);

            TextView example1 = layout.findViewById(R.id.example4);
            example1.setVisibility(View.VISIBLE);

            String labelString1 = String.format("%s: %s, %s: %s", getString(R.string.Male), "♂", getString(R.string.Female), "♀");
            Spannable spanText1 = new SpannableString(labelString1);
            int index = labelString1.indexOf("♂");
            spanText1.setSpan( new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), index,index + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanText1.setSpan( new StyleSpan(Typeface.BOLD), index,index +1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            int index2 = labelString1.indexOf("♀",index + 1);
            spanText1.setSpan( new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), index2,index2 + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanText1.setSpan( new StyleSpan(Typeface.BOLD), index2,index2 +1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            example1.setText(spanText1, TextView.BufferType.SPANNABLE);

        } else if ( (block.type == RenameBlock.RenameBlockType.POKE_LEVEL) || (block.type == RenameBlock.RenameBlockType.IV_COMB)  || (block.type == RenameBlock.RenameBlockType.IV_RANGE) || (block.type == RenameBlock.RenameBlockType.IV_MIN) || (block.type == RenameBlock.RenameBlockType.IV_MAX) ) {
            LinearLayout sampleLayout = layout.findViewById(R.id.example_layout);
            sampleLayout.setVisibility(View.GONE);

            TextView example1 = layout.findViewById(R.id.example4);
            example1.setVisibility(View.VISIBLE);
            example1.setTypeface(null, Typeface.BOLD);
            example1.setTextColor(GFun.getColorC(R.color.dark_black, this));

            if ( (block.type == RenameBlock.RenameBlockType.IV_RANGE) || (block.type == RenameBlock.RenameBlockType.IV_MIN) || (block.type == RenameBlock.RenameBlockType.IV_MAX) ) {
                example1.setText(block.blockString(samplePokemon1));
            } else {
                example1.setText(block.blockString(samplePokemon2));
            }

        } else if ( (block.type == RenameBlock.RenameBlockType.IV_AVG) || (block.type == RenameBlock.RenameBlockType.IV_ATK) || (block.type == RenameBlock.RenameBlockType.IV_DEF) || (block.type == RenameBlock.RenameBlockType.IV_STA) ) {
            if (block.type == RenameBlock.RenameBlockType.IV_AVG) {
                // IV average shows a fixed header text beside the second sample's output.
                header1Label.setText("37/45");
                example1Label.setText(block.blockString(samplePokemon2));
            } else {
                LinearLayout sampleLayout = layout.findViewById(R.id.example_layout);
                sampleLayout.setVisibility(View.GONE);

                TextView example1 = layout.findViewById(R.id.example4);
                example1.setVisibility(View.VISIBLE);

                // IV_ATK, IV_DEF and IV_STA show the second sample's output as the known case and
                // the unknown symbol as the unknown case, both bold.
                String knownString = block.blockString(samplePokemon2);
                String unknownString = RenameBlock.ivCombUnknownSymbol();
                String labelString1 = String.format("%s: %s, %s: %s", getString(R.string.Known), knownString, getString(R.string.Unknown), unknownString);
                Spannable spanText1 = new SpannableString(labelString1);
                int index = labelString1.indexOf(knownString);
                spanText1.setSpan( new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), index,index + knownString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanText1.setSpan( new StyleSpan(Typeface.BOLD), index,index +knownString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // The search resumes after the known text, so the unknown symbol is found in its
                // own slot even if the same text appears earlier.
                int index2 = labelString1.indexOf(unknownString,index + knownString.length());
                spanText1.setSpan( new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), index2,index2 + unknownString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanText1.setSpan( new StyleSpan(Typeface.BOLD), index2,index2 + unknownString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                example1.setText(spanText1, TextView.BufferType.SPANNABLE);
            }

        }

        Button adjustFormatButton = layout.findViewById(R.id.adjust_format);
        TextView adjustFormatLabel = layout.findViewById(R.id.adjust_display_text);
        TextView adjustOrderLabel = layout.findViewById(R.id.adjust_order_text);

        // Picks the current-format text by type group; symbol and favourite types then override
        // both the prefix and the text. For types matched by neither, curString stays null and the
        // label keeps the text the layout defines.
        String prefix = getString(R.string.current_display_format);
        String curString = null;
        RenamePreferences prefs = DATA_M.getM().renamePreferences;
        if ( (block.type == RenameBlock.RenameBlockType.IV_AVG) || (block.type == RenameBlock.RenameBlockType.IV_MIN) || (block.type == RenameBlock.RenameBlockType.IV_MAX) || (block.type == RenameBlock.RenameBlockType.IV_RANGE) ) {
            curString = prefs.selectedIvFormatObject().titleString;
        } else if ( (block.type == RenameBlock.RenameBlockType.IV_COMB) || (block.type == RenameBlock.RenameBlockType.IV_ATK) || (block.type == RenameBlock.RenameBlockType.IV_DEF) || (block.type == RenameBlock.RenameBlockType.IV_STA) ) {
            curString = prefs.selectedIvStatsDisplayStyleObject().titleString;
        } else if ( (block.type == RenameBlock.RenameBlockType.QUICK_TYPE) || (block.type == RenameBlock.RenameBlockType.CHARGE_TYPE) || (block.type == RenameBlock.RenameBlockType.CHARGE_TYPE2) || (block.type == RenameBlock.RenameBlockType.QUICK_CHARGE_TYPE) || (block.type == RenameBlock.RenameBlockType.TYPE)) {
            curString = prefs.selectedtypeDisplayStyleTitle();
        } else if (block.type == RenameBlock.RenameBlockType.POKE_LEVEL) {
            curString = prefs.selectedlevelDisplayStyleObject().titleString;
        }

        if (block.type == RenameBlock.RenameBlockType.FAVORITE) {
            prefix = getString(R.string.custom_symbols);
            // Favourites show all five favourite strings joined without separators.
            curString = String.format("%s%s%s%s%s", prefs.fav1String, prefs.fav2String, prefs.fav3String, prefs.fav4String, prefs.fav5String);
        } else if (block.type == RenameBlock.RenameBlockType.LUCKY) {
            prefix = getString(R.string.custom_symbol);
            curString = prefs.customLucky;
        } else if (block.type == RenameBlock.RenameBlockType.LEGACY) {
            prefix = getString(R.string.custom_symbol);
            curString = prefs.customLegacy;
        } else if (block.type == RenameBlock.RenameBlockType.MULTI_COMB) {
            prefix = getString(R.string.custom_symbol);
            curString = prefs.customMultiIV;
        } else if (block.type == RenameBlock.RenameBlockType.SUB_MOVE) {
            prefix = getString(R.string.custom_symbol);
            curString = prefs.customSubmove;
        } else if (block.type == RenameBlock.RenameBlockType.SHADOW) {
            prefix = getString(R.string.custom_symbol);
            curString = prefs.customShadow;
        } else if (block.type == RenameBlock.RenameBlockType.PURIFIED) {
            prefix = getString(R.string.custom_symbol);
            curString = prefs.customPurified;
        }

        if (curString != null) {
            String titleString = String.format("%s: %s", prefix, curString);
            Spannable spanText = new SpannableString(titleString);
            // The value is found with indexOf, which returns its first occurrence in the label,
            // and is made dark and bold.
            int startIndex = titleString.indexOf(curString);
            spanText.setSpan( new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), startIndex,startIndex + curString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanText.setSpan( new StyleSpan(Typeface.BOLD), startIndex,startIndex + curString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            adjustFormatLabel.setText(spanText, TextView.BufferType.SPANNABLE);
        }

        // Only IV_COMB has an order setting, so only its order label is filled.
        if (block.type == RenameBlock.RenameBlockType.IV_COMB) {
            curString = DATA_M.getM().renamePreferences.selectedIvStatsOrderObject().titleString;
            String titleString = String.format("%s: %s", getString(R.string.current_display_order), curString);
            Spannable spanText = new SpannableString(titleString);
            int startIndex = titleString.indexOf(curString);
            spanText.setSpan( new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), startIndex,startIndex + curString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanText.setSpan( new StyleSpan(Typeface.BOLD), startIndex,startIndex + curString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            adjustOrderLabel.setText(spanText, TextView.BufferType.SPANNABLE);
        }

        // Move types put the second sample's localized moves in the header. QUICK_MOVE shows the
        // quick move alone and each charge-move block shows its own move. The moveset shows
        // quick/charge1,charge2, the OFF2 variants pair the quick move with the second charge
        // move, and the rest pair it with the first. The example is the block's output for that
        // sample.
        if ( (block.type == RenameBlock.RenameBlockType.MOVESET) || (block.type == RenameBlock.RenameBlockType.MOVE_RATING_OFF) || (block.type == RenameBlock.RenameBlockType.MOVE_RATING_OFF2) || (block.type == RenameBlock.RenameBlockType.MOVE_RATING_DEF) || (block.type == RenameBlock.RenameBlockType.QUICK_MOVE) || (block.type == RenameBlock.RenameBlockType.CHARGE_MOVE) || (block.type == RenameBlock.RenameBlockType.CHARGE_MOVE2) || (block.type == RenameBlock.RenameBlockType.MOVE_PERCENT_OFF) || (block.type == RenameBlock.RenameBlockType.MOVE_PERCENT_OFF2) || (block.type == RenameBlock.RenameBlockType.MOVE_PERCENT_DEF)) {
            String quickString = DATA_M.getM().localizedMove(samplePokemon2.quickMove);
            String chargeString1 = DATA_M.getM().localizedMove(samplePokemon2.chargeMove);
            String chargeString2 = DATA_M.getM().localizedMove(samplePokemon2.chargeMove2);

            if (block.type != RenameBlock.RenameBlockType.QUICK_MOVE) {
                if (block.type == RenameBlock.RenameBlockType.CHARGE_MOVE) {
                    quickString  = chargeString1;
                } else if (block.type == RenameBlock.RenameBlockType.CHARGE_MOVE2) {
                    quickString  = chargeString2;
                } else if (block.type == RenameBlock.RenameBlockType.MOVESET) {
                    quickString  = String.format("%s/%s,%s", quickString, chargeString1, chargeString2);
                } else if ( (block.type == RenameBlock.RenameBlockType.MOVE_RATING_OFF2) || (block.type == RenameBlock.RenameBlockType.MOVE_PERCENT_OFF2) ) {
                    quickString  = String.format("%s/%s", quickString, chargeString2);
                } else {
                    quickString  = String.format("%s/%s", quickString, chargeString1);
                }
            }
            header1Label.setText(quickString);
            example1Label.setText(block.blockString(samplePokemon2));

        } else if ( (block.type == RenameBlock.RenameBlockType.QUICK_CHARGE_TYPE) || (block.type == RenameBlock.RenameBlockType.QUICK_TYPE) || (block.type == RenameBlock.RenameBlockType.CHARGE_TYPE) || (block.type == RenameBlock.RenameBlockType.CHARGE_TYPE2)) {
            String quickString = DATA_M.getM().localizedMove(samplePokemon2.quickMove);
            String chargeString1 = DATA_M.getM().localizedMove(samplePokemon2.chargeMove);
            String chargeString2 = DATA_M.getM().localizedMove(samplePokemon2.chargeMove2);

            if (block.type != RenameBlock.RenameBlockType.QUICK_TYPE) {
                if (block.type == RenameBlock.RenameBlockType.CHARGE_TYPE) {
                    quickString  = chargeString1;
                } else if (block.type == RenameBlock.RenameBlockType.CHARGE_TYPE2) {
                    quickString  = chargeString2;
                } else {
                    quickString  = String.format("%s/%s,%s", quickString, chargeString1, chargeString2);
                }
            }

            header1Label.setText(quickString);
            example1Label.setText(block.blockString(samplePokemon2));

            Button symbolButton = layout.findViewById(R.id.view_type_symbols);
            symbolButton.setVisibility(View.VISIBLE);
            symbolButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    savedTypeBlock  = block;
                    savedAdd  = add;
                    showTypeSymbolModal();
                    if (blockDialog != null) {
                        blockDialog.dismiss();
                        blockDialog = null;
                    }
                }
            });
        } else if ( (block.type == RenameBlock.RenameBlockType.MOVE_BAR1) || (block.type == RenameBlock.RenameBlockType.MOVE_BAR2) ) {
            String quickString = DATA_M.getM().localizedMove(samplePokemon2.chargeMove);
            String chargeString1 = DATA_M.getM().localizedMove(samplePokemon2.chargeMove2);

            if (block.type == RenameBlock.RenameBlockType.MOVE_BAR1) {
                quickString  = quickString;
            } else if (block.type == RenameBlock.RenameBlockType.MOVE_BAR2) {
                quickString  = chargeString1;
            } else {
                quickString  = "";
            }

            header1Label.setText(quickString);
            example1Label.setText(block.blockString(samplePokemon2));

        } else if ( (block.type == RenameBlock.RenameBlockType.LUCKY) || (block.type == RenameBlock.RenameBlockType.LEGACY) || (block.type == RenameBlock.RenameBlockType.SUB_MOVE) || (block.type == RenameBlock.RenameBlockType.MULTI_COMB) || (block.type == RenameBlock.RenameBlockType.FAVORITE) || (block.type == RenameBlock.RenameBlockType.SHADOW) || (block.type == RenameBlock.RenameBlockType.PURIFIED)) {
            backgroundView.setVisibility(View.GONE);
            Button adjustButton = layout.findViewById(R.id.adjust_format);
            adjustButton.setText(getString(R.string.edit_custom_symbol));
        } else if ( (block.type == RenameBlock.RenameBlockType.CP_PERFECTION) || (block.type == RenameBlock.RenameBlockType.MAX_HP) || (block.type == RenameBlock.RenameBlockType.MAX_CP) || (block.type == RenameBlock.RenameBlockType.EVO_CP) || (block.type == RenameBlock.RenameBlockType.EVO_HP) || (block.type == RenameBlock.RenameBlockType.HP) ) {
            backgroundView.setVisibility(View.GONE);
        }
    }
}
