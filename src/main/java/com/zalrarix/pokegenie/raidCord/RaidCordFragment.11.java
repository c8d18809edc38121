package com.zalrarix.pokegenie.raidCord;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import com.zalrarix.pokegenie.BaseFragment;
import com.zalrarix.pokegenie.BattleSimulator.BattlePartyView;
import com.zalrarix.pokegenie.BattleSimulator.BattleSimulatorManager;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattlePokemonObject;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.circularProgress.cpUtils;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.util.ArrayList;

public class RaidCordFragment extends BaseFragment
        implements
        RaidAdapterCallback,
        RaidServerAdapterCallback,
        RaidLobbyCallback,
        RaidQueueCallback {

    RaidCordRaidSection raidSection = null;

    /**
     * Raid id to scroll to on the next filtered update; cleared after that update.
     */
    String startRaid = null;

    /**
     * Unfiltered raid list; raidSection.dataArray holds the subset that matches the current
     * filter.
     */
    private ArrayList<ServerRaid> fullDataArray;

    protected Dialog dcDialog = null;

    protected View dcLayout = null;

    /**
     * Fills the damage contribution dialog from one estimate result. The no-move cells are filled
     * later by an asynchronous callback.
     */
    void updateDmgModal(ServerRaid r, final RaidEstimateResultObj result) {
        // Does nothing unless both the dialog and its layout are set.
        if (dcDialog == null || dcLayout == null) return;
        View v = dcLayout;

        // damageDealt is a fraction of the boss, and damageDealtRequired is a whole percent. For
        // example, 0.153 becomes 15.3, which passes a requirement of 15 and fails one of 16.
        double damagePercent = result.damageDealt * 100.0;
        boolean bMeetReq = damagePercent >= r.damageDealtRequired ? true : false;

        // A pass or fail event is logged on every call, so re-rendering the same result logs it
        // again.
        if(!bMeetReq){
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
            Bundle bundle = null;
            mFirebaseAnalytics.logEvent("dmg_contri_fail", bundle);
        }else{
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
            Bundle bundle = null;
            mFirebaseAnalytics.logEvent("dmg_contri_pass", bundle);
        }

        String raidKey = r.getRaidId();
        DATA_M dm = DATA_M.getM();

        TextView titleTv = v.findViewById(R.id.title_text);
        titleTv.setText(getString(R.string.my_damage_contribution));

        Button copyBtn = v.findViewById(R.id.copy_to_clipboard);
        copyBtn.setVisibility(View.VISIBLE);

        TextView desc9 = (TextView) v.findViewById(R.id.dc_text_9);
        TextView desc1 = (TextView) v.findViewById(R.id.dc_text_1);
        TextView desc2 = (TextView) v.findViewById(R.id.dc_text_2);
        TextView desc3 = (TextView) v.findViewById(R.id.dc_text_3);
        TextView desc4 = (TextView) v.findViewById(R.id.dc_text_4);
        TextView desc5 = (TextView) v.findViewById(R.id.dc_text_5);
        TextView desc6 = (TextView) v.findViewById(R.id.dc_text_6);
        TextView desc7 = (TextView) v.findViewById(R.id.dc_text_7);
        TextView desc8 = (TextView) v.findViewById(R.id.dc_text_8);

        TextView desc8Extra = (TextView) v.findViewById(R.id.dc_text_8_2);
        // The same dcLayout is reused on every call, so every text view is made visible again
        // before the branches below hide their own subsets. Without this, a view hidden by an
        // earlier result would stay hidden.
        desc1.setVisibility(View.VISIBLE);
        desc2.setVisibility(View.VISIBLE);
        desc3.setVisibility(View.VISIBLE);
        desc4.setVisibility(View.VISIBLE);
        desc5.setVisibility(View.VISIBLE);
        desc6.setVisibility(View.VISIBLE);
        desc7.setVisibility(View.VISIBLE);
        desc8.setVisibility(View.VISIBLE);
        desc8Extra.setVisibility(View.VISIBLE);
        // setup ui for import and export
        {

            String tmpText = getString(R.string.dc_import_1);
            Spannable wordtoSpan = new SpannableString(tmpText);
            String curLang = GFun.CURRENT_LOCAL(getContext());

            if(curLang == null) curLang = "";
            // The word next to "IV" differs in spacing per language, so the token searched for
            // changes with it. If the token is not in the string, indexOf gives -1 and no span is
            // added.
            String boldText = " IV ";
            if(curLang.equals("fre")){
                boldText = "IV ";
            }else if(curLang.equals("jap") || curLang.equals("kor") || curLang.equals("ch-s") || curLang.equals("ch-t") ){
                boldText = "IV";
            }

            int start = tmpText.indexOf(boldText);
            int end = start + boldText.length();
            if(start>=0) {
                wordtoSpan.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, getContext())), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                wordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // The moveset phrase is matched per language, with or without surrounding spaces, or
            // as a fixed literal. A mismatch only leaves the text unbolded.
            String boldText2 = String.format(" %s ", getString(R.string.block_moveset));
            if(curLang.equals("ger")){
                boldText2 = String.format(" %s", getString(R.string.block_moveset));
            }else if(curLang.equals("fre")){
                boldText2 = String.format(" %s", getString(R.string.block_moveset));
            }else if(curLang.equals("it")){
                boldText2 = String.format(" %s", getString(R.string.block_moveset));
            }else if(curLang.equals("por_br")){
                boldText2 = " Ataques";
            }else if(curLang.equals("spa")){
                boldText2 = " conjunto de movimientos";
            }else if(curLang.equals("jap") || curLang.equals("kor")){
                boldText2 = getString(R.string.block_moveset);
            }else if(curLang.equals("ch-s") || curLang.equals("ch-t") ){
                boldText2 = "技能";
            }
            start = tmpText.indexOf(boldText2);
            end = start + boldText2.length();

            if(start>=0) {
                wordtoSpan.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, getContext())), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                wordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            desc8.setText(wordtoSpan, TextView.BufferType.SPANNABLE);

            tmpText = getString(R.string.general_couner_search_string_tip);
            wordtoSpan = new SpannableString(tmpText);

            String boldText3 = getString(R.string.general_couner_search_string_tip_bold_1);
            start = tmpText.indexOf(boldText3);
            end = start + boldText3.length();
            if(start>=0) {
                wordtoSpan.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, getContext())), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                wordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            boldText3 = getString(R.string.general_couner_search_string_tip_bold_2);
            start = tmpText.indexOf(boldText3);
            end = start + boldText3.length();
            if(start>=0) {
                wordtoSpan.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, getContext())), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                wordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            desc4.setText(wordtoSpan, TextView.BufferType.SPANNABLE);

            Button dcInstructions = (Button) v.findViewById(R.id.dc_instructions);

            dcInstructions.setVisibility(View.VISIBLE);

        }

        // setup text
        {
            // The mega message takes precedence. Otherwise a positive requirement adds the t5_1
            // sentence before t5_2.
            if( dm.isMegaForm(r.form)) {
                desc1.setText(getString(R.string.dc_message_mega));
            }else if( r.damageDealtRequired > 0) {
                String desc = String.format("%s %s", getString(R.string.dc_message_t5_1),
                        getString(R.string.dc_message_t5_2));
                desc1.setText(desc);
            }else {
                desc1.setText(getString(R.string.dc_message_t5_2));
            }
        }

        // party
        View partyView = (View) v.findViewById(R.id.battle_party);
        partyView.setVisibility(View.VISIBLE);

        View resultHorzView  = (View) v.findViewById(R.id.result_horz);
        resultHorzView.setVisibility(View.VISIBLE);

        View divider1 = v.findViewById(R.id.divider_1);
        divider1.setVisibility(View.VISIBLE);

        View bphTile = v.findViewById(R.id.battle_prediction_header);
        bphTile.setVisibility(View.VISIBLE);

        // The top divider is hidden by default and is shown only in the short-team branch below.
        View dividerTop = v.findViewById(R.id.divider_top);
        dividerTop.setVisibility(View.GONE);

        View divider2 = v.findViewById(R.id.divider_2);
        divider2.setVisibility(View.VISIBLE);

        // if not 6 team, dont show anything
        if( result.teamArray.size() < 6 ) {
            divider1.setVisibility(View.GONE);
            copyBtn.setVisibility(View.GONE);

            bphTile.setVisibility(View.GONE);
            resultHorzView.setVisibility(View.GONE);
            partyView.setVisibility(View.GONE);

            desc5.setVisibility(View.GONE);
            desc6.setVisibility(View.GONE);
            desc7.setVisibility(View.GONE);

            dividerTop.setVisibility(View.VISIBLE);

          // if successful, show only team
        }else if ( bMeetReq ) {
            desc1.setVisibility(View.GONE);
            desc2.setVisibility(View.GONE);
            desc3.setVisibility(View.GONE);
            desc4.setVisibility(View.GONE);
            desc5.setVisibility(View.GONE);
            desc6.setVisibility(View.GONE);
            desc7.setVisibility(View.GONE);
            desc8.setVisibility(View.GONE);
            desc8Extra.setVisibility(View.GONE);
            desc9.setVisibility(View.GONE);

            Button dcInstructions = (Button) v.findViewById(R.id.dc_instructions);
            dcInstructions.setVisibility(View.GONE);

            copyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The search string is built at click time from this result's team. An empty
                    // string copies nothing and shows no toast.
                    String copiedString = DATA_M.getM().generateRaidTeamSearchStringScan(result.teamArray, true);
                    if(!GFun.isEmptyString(copiedString)){
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                        Bundle bundle = null;
                        mFirebaseAnalytics.logEvent("dmg_contri_team_copy", bundle);

                        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("team search string", copiedString);
                        clipboard.setPrimaryClip(clip);

                        Toast.makeText(getContext(), getString(R.string.team_copy_text), Toast.LENGTH_SHORT).show();
                    }


                }
            });
          // if not success, show all
        }else {
            divider1.setVisibility(View.GONE);
            divider2.setVisibility(View.GONE);

            copyBtn.setVisibility(View.GONE);
            desc9.setVisibility(View.GONE);
        }

        // damage required
        new BattlePokemonObject().initWithRaidBossNum(r.pokeNum,r.form, r.teir);

        TextView dmgRequired = (TextView) v.findViewById(R.id.damage_required);

        // set it text
        {
            // damageDealtRequired is printed with %d, so it must stay an integral type. For
            // example, 15 becomes "15%", which is the part emphasised.
            String str = String.format("%d%%", r.damageDealtRequired);
            String tmpText = String.format("%s: %s", getString(R.string.damage_contribution_required), str);
            Spannable wordtoSpan = new SpannableString(tmpText);
            int start = tmpText.indexOf(str);
            int end = start + str.length();

            if(start>=0) {
                wordtoSpan.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, getContext())), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                wordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                wordtoSpan.setSpan(new RelativeSizeSpan(1.07f), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            dmgRequired.setText(wordtoSpan, TextView.BufferType.SPANNABLE);
        }

        // check if get 6 team
        if( result.teamArray.size() >= 6) {
            BattlePartyView battleParty = (BattlePartyView) v.findViewById(R.id.battle_party);
            battleParty.updateWithPokemonList(result.teamArray);

            setButtonClickForParty(battleParty, result.teamArray);

            {

                // damage dealt
                {
                    String DamageDealtStr = getString(R.string.damage_contribution);
                    double perc = damagePercent;
                    // Truncate to one decimal instead of rounding, so a value just under the
                    // requirement never shows as meeting it. For example, 14.96 shows as "14.9%",
                    // not "15.0%". Anything at or above 100 is shown as a flat "100%".
                    perc = Math.floor(perc*10) /10;
                    String str = String.format( "%.1f%%", perc);
                    if(damagePercent >= 100) {
                        str = "100%";
                    }
                    String tmpText = String.format("%s %s", DamageDealtStr, str);
                    Spannable wordtoSpan = new SpannableString(tmpText);
                    int start = tmpText.indexOf(str, 0);
                    int end = start + str.length();
                    int tmpC = GFun.getColorC(bMeetReq ? R.color.md_green_600 : R.color.md_red_600, getContext());
                    wordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    wordtoSpan.setSpan(new ForegroundColorSpan(tmpC), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    wordtoSpan.setSpan(new RelativeSizeSpan(1.07f), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    TextView deathes = (TextView) v.findViewById(R.id.damage_dealt_text);

                    deathes.setText(wordtoSpan, TextView.BufferType.SPANNABLE);
                }

                // death num
                {
                    String desc = String.format("%d", result.deathes);

                    Spannable wordtoSpan = new SpannableString(desc);

                    wordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, desc.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    wordtoSpan.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, getContext())), 0, desc.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    TextView deathes = (TextView) v.findViewById(R.id.death_text);
                    deathes.setText(wordtoSpan, TextView.BufferType.SPANNABLE);
                }
            }
        }


        ProgressBar progress = (ProgressBar) v.findViewById(R.id.ctrlActivityIndicator);

        View header = v.findViewById(R.id.no_move_header);
        View nmSection = v.findViewById(R.id.nm_section);

        // SHOW NO MOVE CELL
        {
            // if cached, no progress
            if( DATA_M.getM().battleM.hasCachedNoMoveForId(raidKey) ) {
                progress.setVisibility(View.INVISIBLE);
            }else{
              progress.setVisibility(View.VISIBLE);
            }
            header.setVisibility(View.GONE);
            nmSection.setVisibility(View.GONE);

            DATA_M.getM().battleM.searchForTopNoMovesetPoke(result.leastDPS, r, new BattleSimulatorManager.SimNoMoveHandler() {
                @Override
                public void finished(RaidNoMoveObj nmo) {
                    // The top divider, shown for short teams, is hidden again once results arrive.
                    if( nmo.topPokeNoMove.size() > 0 ) {
                        progress.setVisibility(View.GONE);
                        View dividerTop = v.findViewById(R.id.divider_top);
                        dividerTop.setVisibility(View.GONE);

                        {
                            View nmCell1 = v.findViewById(R.id.nm_cell_1);
                            ImageView nmPicCell1 = v.findViewById(R.id.nm_poke_image_1);
                            ImageView nmShadowCell1 = v.findViewById(R.id.nm_icon_shadow_1);
                            TextView nmNameCell1 = v.findViewById(R.id.nm_name_text_1);
                            {
                                View nmCell2 = v.findViewById(R.id.nm_cell_2);
                                ImageView nmPicCell2 = v.findViewById(R.id.nm_poke_image_2);
                                ImageView nmShadowCell2 = v.findViewById(R.id.nm_icon_shadow_2);
                                TextView nmNameCell2 = v.findViewById(R.id.nm_name_text_2);
                                {
                                    View nmCell3 = v.findViewById(R.id.nm_cell_3);
                                    ImageView nmPicCell3 = v.findViewById(R.id.nm_poke_image_3);
                                    ImageView nmShadowCell3 = v.findViewById(R.id.nm_icon_shadow_3);
                                    TextView nmNameCell3 = v.findViewById(R.id.nm_name_text_3);
                                    // only found 1
                                    if( nmo.topPokeNoMove.size() == 1) {
                                        updateNoMoveCell(nmo.topPokeNoMove.get(0), nmPicCell2, nmShadowCell2, nmNameCell2, nmCell2);
                                        nmCell1.setVisibility(View.INVISIBLE);
                                        nmCell2.setVisibility(View.VISIBLE);
                                        nmCell3.setVisibility(View.INVISIBLE);

                                        // only found 2
                                    }else if( nmo.topPokeNoMove.size() == 2) {
                                        updateNoMoveCell(nmo.topPokeNoMove.get(0), nmPicCell1, nmShadowCell1, nmNameCell1, nmCell1);
                                        updateNoMoveCell(nmo.topPokeNoMove.get(1), nmPicCell2, nmShadowCell2, nmNameCell2, nmCell2);
                                        nmCell1.setVisibility(View.VISIBLE);
                                        nmCell2.setVisibility(View.VISIBLE);
                                        nmCell3.setVisibility(View.INVISIBLE);
                                    }

                                }

                                // More than two results: only the first three are shown, one per
                                // cell.
                                if( nmo.topPokeNoMove.size() > 2) {
                                    View nmCell3 = v.findViewById(R.id.nm_cell_3);
                                    ImageView nmPicCell3 = v.findViewById(R.id.nm_poke_image_3);
                                    ImageView nmShadowCell3 = v.findViewById(R.id.nm_icon_shadow_3);
                                    TextView nmNameCell3 = v.findViewById(R.id.nm_name_text_3);
                                    updateNoMoveCell(nmo.topPokeNoMove.get(0), nmPicCell1, nmShadowCell1, nmNameCell1, nmCell1);
                                    updateNoMoveCell(nmo.topPokeNoMove.get(1), nmPicCell2, nmShadowCell2, nmNameCell2, nmCell2);
                                    updateNoMoveCell(nmo.topPokeNoMove.get(2), nmPicCell3, nmShadowCell3, nmNameCell3, nmCell3);
                                    nmCell1.setVisibility(View.VISIBLE);
                                    nmCell2.setVisibility(View.VISIBLE);
                                    nmCell3.setVisibility(View.VISIBLE);
                                }
                            }

                        }

                        header.setVisibility(View.VISIBLE);
                        nmSection.setVisibility(View.VISIBLE);
                    }else {
                        progress.setVisibility(View.INVISIBLE);
                    }
                }
            });

        }

    }

    /**
     * Rebuilds the filtered list from the full list, optionally re-sorting first, then applies any
     * pending startRaid scroll.
     */
    public void updateFilteredData( boolean skipSort ) {
        if( this.raidSection == null) return;
        if( this.raidSection.dataArray == null) return;
        // Nothing happens until the section, its list and the full data all exist.
        if( this.fullDataArray == null ) return;

        // update sort if not skipping
        if( !skipSort )
        {
            updateSort();
        }

        // The filtered list is cleared and refilled in place from the full list on every call,
        // keeping the list object the adapter holds.
        this.raidSection.dataArray.clear();
        ServerRaid r = null;
        for( int i = 0 ; i < this.fullDataArray.size(); i++ ) {
            r = this.fullDataArray.get(i);
            if( DATA_M.getM().raidFilterObject.matchFilter(r)) {
                this.raidSection.dataArray.add(r);
            }
        }

        // Runs before notifyDataSetChanged, so the adapter count it reads here is from before the
        // refill.
        updateNoContentView();

        this.raidSection.raidServerAdapter.notifyDataSetChanged();


        // startRaid is a one-shot scroll target, cleared after this pass whether or not it was
        // found. rindex counts positions in fullDataArray, and the list scrolls only when it is 2
        // or more.
        if( this.raidSection != null && this.raidSection.listView != null){
            if( startRaid != null ) {
                int rindex = -1;

                {
                    int index = 0;
                    ServerRaid raid = null;
                    for( int j = 0; j < fullDataArray.size(); j++ ) {
                        raid = fullDataArray.get(j);
                        if( raid.getRaidId().equals(startRaid) ) {
                            rindex = index;
                            break;
                        }
                        index++;
                    }


                    if(rindex >= 2) {
                        this.raidSection.listView.setSelection(rindex);
                    }
                }
            }

            startRaid = null;
        }

    }

    void updateHostRewards() {}

    void updateNoContentView() {

        if( this.raidSection != null ) {
            View v = this.raidSection.getView();
            if(v != null) {
                LinearLayout noRaidResults = (LinearLayout) v.findViewById(R.id.filter_no_results);
                boolean bShowNoResults = false;

                // The "no results" view shows only when the adapter is empty and a filter is
                // active; an empty list with no filter shows nothing.
                if( this.raidSection.raidServerAdapter != null &&  this.raidSection.raidServerAdapter.getCount() == 0 && DATA_M.getM().raidFilterObject.hasFilter()) {
                    noRaidResults.setVisibility(View.VISIBLE);
                    bShowNoResults = true;
                }

                if( !bShowNoResults ) {
                    noRaidResults.setVisibility(View.GONE);
                }

            }
        }
    }

    /**
     * Binds one no-move result to a cell. Tapping the cell opens that pokemon's details.
     */
    void updateNoMoveCell(final BattlePokemonObject pokemon, ImageView imgView, ImageView shadowView, TextView nameText, View cell) {
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // goto detail page
                gotoScanDetails(pokemon);
            }
        });

        // The shadow marker shows only when shadow is exactly 1.
        if( pokemon.shadow == 1) {
            shadowView.setVisibility(View.VISIBLE);
        }else {
            shadowView.setVisibility(View.GONE);
        }

        // name
        {
            String text = pokemon.pokemonName();
            Spannable wordtoSpan = new SpannableString(text);

            // A string's indexOf itself is 0, so the span covers the whole name.
            int start = text.indexOf(text);
            int end = start + text.length();
            wordtoSpan.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, getContext())), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            wordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            nameText.setText(wordtoSpan, TextView.BufferType.SPANNABLE);
        }

        // set image
        final int radi = (int) (cpUtils.dp2px(getContext().getResources(),5));


        // The cache key prefers the linked scan's image, then the effective image id, then the
        // pokedex image. If it is null, the cache is neither read nor written.
        final String memCacheKeyFinal;
        if( pokemon.linkedScan != null ) {
            memCacheKeyFinal = pokemon.linkedScan.effectiveLocalImageId();
        }else if( pokemon.effectiveImageId != null ) {
            memCacheKeyFinal = pokemon.effectiveImageId;
        }else {
            memCacheKeyFinal = DATA_M.getM().pokedexImageId(pokemon.pokemonNum, pokemon.form);
        }

        imgView.setBackground(GFun.getBackgroundDrawable(radi, GFun.getColorC(R.color.md_grey_100, getContext()), GFun.getColorC(R.color.md_grey_300, getContext()), ((int) cpUtils.dp2px(getContext().getResources(), 1))));

        RoundedBitmapDrawable roundedBitmapDrawable = null;
        if( memCacheKeyFinal !=  null)
        roundedBitmapDrawable = DATA_M.getM().getBitmapFromMemCache(memCacheKeyFinal);
        // Images lacking a mega variant are dimmed to 0.4 alpha, whether the flag comes from the
        // linked scan or from the pokemon itself.
        float unDispAlpha = 1.0f;
        if(pokemon.linkedScan != null) {

            if( pokemon.linkedScan.doesNotHaveMegaImage() ) {
                unDispAlpha = 0.4f;
            }

        // mega
        }else if( pokemon.doesNotHaveMegaImage ) {
            unDispAlpha = 0.4f;
        }

        imgView.setAlpha(unDispAlpha);

        if(roundedBitmapDrawable != null) {
            imgView.setImageDrawable(roundedBitmapDrawable);
        } else {

            // Cache miss: the bitmap is loaded off the main thread. If the scan or effective image
            // loads as null, the pokedex image is the fallback.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                Bitmap bmp = null;

                if( pokemon.linkedScan != null ) {
                    bmp = DATA_M.getM().loadImage(pokemon.linkedScan.effectiveLocalImageId(), true);
                }else if( pokemon.effectiveImageId != null  ) {
                    bmp = DATA_M.getM().loadImage(pokemon.effectiveImageId, true);
                }

                if( bmp == null ) {
                    bmp = DATA_M.getM().getPokedexImage(pokemon.pokemonNum, pokemon.form, false);
                }

                if(bmp != null){
                    Bitmap finalBmp = bmp;
                    Bitmap target = GFun.cropImgeToSquare(finalBmp);
                    final RoundedBitmapDrawable dr =
                            RoundedBitmapDrawableFactory.create(getContext().getResources(), target);
                    // scale the corner radius from a 60dp image to the bitmap's width
                    float tw = cpUtils.dp2px(getContext().getResources(), 60);

                    // radi is 5dp in screen pixels, but the bitmap is drawn scaled to 60dp, so the
                    // radius is rescaled to the bitmap's own width. At density 3: radi=15, tw=180,
                    // width 360, so the radius is 15*360/180 = 30 px.
                    dr.setCornerRadius(radi * target.getWidth() / tw);

                    // Views may only be touched on the main thread, so the result is posted to the
                    // main looper.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
// USE THIS METHOD TO SET DATA ON THE LAYOUT
                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            Log.d("UI thread", "I am the UI thread");
                            imgView.setImageDrawable(dr);

                            // add cache
                            if( memCacheKeyFinal != null)
                            DATA_M.getM().addBitmapToMemoryCache(memCacheKeyFinal, dr);
                        }
                    });
                }else{
                    Handler mainHandler = new Handler(Looper.getMainLooper());
// USE THIS METHOD TO SET DATA ON THE LAYOUT
                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            Log.d("UI thread", "I am the UI thread");
                            // The placeholder is not cached, so the next bind tries loading again.
                            imgView.setImageResource(R.drawable.placeholder_poke);
                        }
                    });
                }

                }
            });
        }

    }

}
