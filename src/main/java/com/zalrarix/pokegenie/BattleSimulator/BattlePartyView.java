/*
 * Shows up to six team members in fixed slots, inflated from a layout that subclasses can swap
 * through layoutId. updateWithPokemonList walks the slot ids in order. It hides slots that have no
 * attacker and fills each visible one with the image, CP, shadow label, HP bar, EX label and a
 * 1-based team number shifted by indexOffset. Images come from the static loadPokemonImage, which
 * the attacker card also calls. It serves a memory-cache hit at once; otherwise it loads on a
 * background thread and posts the rounded drawable to the main thread, where the view's tag keeps
 * a reused view from getting a stale image.
 */
package com.zalrarix.pokegenie.BattleSimulator;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.zalrarix.pokegenie.BattleSimulator.Data.BattlePokemonObject;
import com.zalrarix.pokegenie.BattleSimulator.Data.IntRange;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.circularProgress.cpUtils;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;

import java.util.ArrayList;

/**
 * A party of up to six attackers: image and CP per slot, optionally the HP left after the battle
 * and the EX marker. The slots are the clickable children pokemon1..pokemon6.
 */
public class BattlePartyView extends LinearLayout {
    /**
     * team.get(i) goes into SLOT_IDS[i], so this order fixes which entry each slot shows, and a
     * team longer than six only shows its first six.
     */
    static final int[] SLOT_IDS = {R.id.pokemon1, R.id.pokemon2, R.id.pokemon3, R.id.pokemon4, R.id.pokemon5, R.id.pokemon6};

    public BattlePartyView(Context context) {
        super(context);
        init(context);
    }

    public BattlePartyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BattlePartyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * init calls this during the superclass constructor, so an override runs before the subclass's
     * own fields are set and must not read them.
     */
    protected int layoutId() {
        return R.layout.battle_party_view;
    }

    void init(Context context) {
        setOrientation(VERTICAL);
        // Attaching to this view makes the inflated slots its children, so the findViewById calls
        // below find them.
        LayoutInflater.from(context).inflate(layoutId(), this, true);
    }

    /**
     * Plain listing: no EX label, CP in every slot, no HP bars, and numbering that starts at 1.
     */
    public void updateWithPokemonList(ArrayList<BattlePokemonObject> team) {
        updateWithPokemonList(team, false, false, null, 0);
    }

    /**
     * hpRemaining holds the HP left per slot (as ranges over the simulations); a slot whose
     * attacker never had to fight (full HP in every run) gets the EX marker when showEX is set.
     * singleAttackerMode: the whole party is one attacker, so only its first slot shows the CP.
     * indexOffset is the team index of the first slot (0, 6 or 12).
     */
    public void updateWithPokemonList(ArrayList<BattlePokemonObject> team, boolean showEX, boolean singleAttackerMode, ArrayList<IntRange> hpRemaining, int indexOffset) {
        for (int i = 0; i < SLOT_IDS.length; i++) {
            View slot = findViewById(SLOT_IDS[i]);
            // A layout that lacks one of the slot ids just skips that slot, so a layout with fewer
            // slots still works.
            if (slot == null) {
                continue;
            }
            // A null team, a short team or a null entry hides the slot. INVISIBLE keeps its space,
            // so the remaining slots stay in place, and it is made non-clickable.
            if (team == null || i >= team.size() || team.get(i) == null) {
                slot.setVisibility(View.INVISIBLE);
                slot.setClickable(false);
                continue;
            }
            slot.setVisibility(View.VISIBLE);
            slot.setClickable(true);

            BattlePokemonObject pokemon = team.get(i);
            ImageView image = slot.findViewById(R.id.slot_image);
            if (image != null) {
                loadPokemonImage(image, pokemon);
            }

            TextView cpText = slot.findViewById(R.id.slot_cp);
            if (cpText != null) {
                // Slots after the first get empty CP text rather than being hidden.
                if (singleAttackerMode && i > 0) {
                    cpText.setText("");
                }
                else {
                    cpText.setText(String.format("%s %d", getContext().getString(R.string.CP), pokemon.cp()));
                }
            }

            TextView shadowText = slot.findViewById(R.id.slot_shadow);
            if (shadowText != null) {
                shadowText.setVisibility(pokemon.shadow == 1 ? View.VISIBLE : View.GONE);
            }

            ProgressViewWithRange hpBar = slot.findViewById(R.id.slot_hp_bar);
            TextView exText = slot.findViewById(R.id.slot_ex);
            // hpRemaining is read index-aligned with the slots; when the list is null or shorter,
            // the extra slots get no HP bar and no EX label.
            IntRange hp = (hpRemaining != null && i < hpRemaining.size()) ? hpRemaining.get(i) : null;
            // Full HP is baseHp when positive, else hp. With maxHp 150 and a range with lower 75
            // and upper 150, the bar's bounds become 0.5 and 1.0.
            int maxHp = pokemon.baseHp > 0 ? pokemon.baseHp : pokemon.hp;
            if (hpBar != null) {
                // maxHp must be positive here because it is the divisor on the next line.
                if (hp != null && maxHp > 0) {
                    hpBar.setVisibility(View.VISIBLE);
                    hpBar.setProgress(hp.avg / maxHp, hp.lower / (double)maxHp, hp.upper / (double)maxHp);
                }
                else {
                    hpBar.setVisibility(View.GONE);
                }
            }
            if (exText != null) {
                // EX only when even the lowest HP left over all runs reaches full HP, meaning the
                // attacker lost nothing in any run. For example, lower 150 with maxHp 150
                // qualifies, but lower 149 does not.
                boolean notNeeded = hp != null && maxHp > 0 && hp.lower >= maxHp;
                exText.setVisibility(showEX && notNeeded ? View.VISIBLE : View.GONE);
            }

            TextView indexText = slot.findViewById(R.id.slot_index);
            if (indexText != null) {
                // Team number: for example, indexOffset 6 and i 0 give "7".
                indexText.setText(String.format("%d", indexOffset + i + 1));
            }
        }
    }

    /**
     * The scan's image when the attacker comes from a scan, then its saved image id, then the
     * Pokedex image; cached in DATA_M's memory cache.
     */
    public static void loadPokemonImage(final ImageView imageView, final BattlePokemonObject poke) {
        final Resources resources = imageView.getResources();
        // Corner radius in view pixels; it is rescaled to bitmap pixels once the bitmap size is
        // known.
        final int cornerRadius = (int) cpUtils.dp2px(resources, 5);

        // The key follows the same order as the load below: scan image, then saved image id, then
        // Pokedex image. A null key skips the cache but still starts a load.
        final String memCacheKey;
        if (poke.linkedScan != null) {
            memCacheKey = poke.linkedScan.effectiveLocalImageId();
        }
        else if (poke.effectiveImageId != null) {
            memCacheKey = poke.effectiveImageId;
        }
        else {
            memCacheKey = DATA_M.getM().pokedexImageId(poke.pokemonNum, poke.form);
        }

        if (poke.linkedScan != null) {
            // Drawn at 0.4 alpha when doesNotHaveMegaImage reports true, otherwise opaque.
            imageView.setAlpha(poke.linkedScan.doesNotHaveMegaImage() ? 0.4f : 1.0f);
        }
        else {
            imageView.setAlpha(poke.doesNotHaveMegaImage ? 0.4f : 1.0f);
        }

        // The tag is set before any async work; the posted callback compares against it to see
        // whether the view still wants this image.
        imageView.setTag(memCacheKey);
        RoundedBitmapDrawable cached = null;
        if (memCacheKey != null) {
            cached = DATA_M.getM().getBitmapFromMemCache(memCacheKey);
        }
        if (cached != null) {
            imageView.setImageDrawable(cached);
            return;
        }
        // Cleared so that a reused view does not keep showing the previous attacker while this one
        // loads.
        imageView.setImageDrawable(null);

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bmpImage = null;
                // Runs off the main thread. If the scan or saved image cannot be loaded, it falls
                // back to the Pokedex image, which is then cached under the key chosen above.
                if (poke.linkedScan != null) {
                    bmpImage = DATA_M.getM().loadImage(poke.linkedScan.effectiveLocalImageId(), true);
                }
                else if (poke.effectiveImageId != null) {
                    bmpImage = DATA_M.getM().loadImage(poke.effectiveImageId, true);
                }
                if (bmpImage == null) {
                    bmpImage = DATA_M.getM().getPokedexImage(poke.pokemonNum, poke.form, false);
                }
                if (bmpImage == null) {
                    // Nothing could be loaded: the view stays empty and nothing is cached.
                    return;
                }

                bmpImage = GFun.cropImgeToSquare(bmpImage);
                final RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(resources, bmpImage);
                float viewSize = cpUtils.dp2px(resources, 60);
                // Scales the radius from the 60dp view to the bitmap's width. For example, at 3x
                // density 5dp is 15px and 60dp is 180px, so a 240px bitmap gets 15*240/180 = 20px.
                drawable.setCornerRadius(cornerRadius * bmpImage.getWidth() / viewSize);

                // The view and the cache are only touched on the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // the view may show another Pokemon by now
                        Object tag = imageView.getTag();
                        // The identity test covers a null key on both sides. The cache is filled
                        // even when the view has moved on, so the load still pays off next time.
                        if (tag == memCacheKey || (tag != null && tag.equals(memCacheKey))) {
                            imageView.setImageDrawable(drawable);
                        }
                        if (memCacheKey != null) {
                            DATA_M.getM().addBitmapToMemoryCache(memCacheKey, drawable);
                        }
                    }
                });
            }
        });
    }
}
