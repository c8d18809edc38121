package com.zalrarix.pokegenie;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.zalrarix.pokegenie.pokegenie.DATA_M;

/**
 * Shows the picture of a species and form: the picture the user chose for the Pokedex when there
 * is one (DATA_M.getPokedexImage), otherwise the placeholder.
 */
public class PokemonImageView extends AppCompatImageView {

    private int pokeNum = 0;
    private String form = null;

    public PokemonImageView(Context context) {
        super(context);
        init();
    }

    public PokemonImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PokemonImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setScaleType(ScaleType.FIT_CENTER);
    }

    public void updateWithPokemon(int pokeNum, String form) {
        this.pokeNum = pokeNum;
        this.form = form;
        refreshImage();
    }

    /**
     * Like updateWithPokemon, with the stored picture read on a background thread. A later call
     * wins over an earlier one still loading.
     */
    public void updateWithPokemonAsync(final int pokeNum, final String form) {
        this.pokeNum = pokeNum;
        this.form = form;
        setImageResource(R.drawable.placeholder_poke);
        if (pokeNum <= 0) {
            return;
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap loaded = null;
                if (DATA_M.getM().hasPokedexImage(pokeNum, form)) {
                    loaded = DATA_M.getM().getPokedexImage(pokeNum, form, false);
                }
                final Bitmap bitmap = loaded;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        boolean same = PokemonImageView.this.pokeNum == pokeNum
                                && (form == null ? PokemonImageView.this.form == null : form.equals(PokemonImageView.this.form));
                        if (same && bitmap != null) {
                            setImageBitmap(bitmap);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Loads the picture again, e.g. after a new one was chosen.
     */
    public void refreshImage() {
        Bitmap bitmap = null;
        if (pokeNum > 0 && DATA_M.getM().hasPokedexImage(pokeNum, form)) {
            bitmap = DATA_M.getM().getPokedexImage(pokeNum, form, false);
        }
        if (bitmap != null) {
            setImageBitmap(bitmap);
        } else {
            setImageResource(R.drawable.placeholder_poke);
        }
    }
}
