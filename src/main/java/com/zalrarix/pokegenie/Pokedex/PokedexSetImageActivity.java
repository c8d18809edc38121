package com.zalrarix.pokegenie.Pokedex;

import android.os.Bundle;

import com.zalrarix.pokegenie.BaseActivity;

public class PokedexSetImageActivity extends BaseActivity {

    @Override
    protected boolean hasAds() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        throw new UnsupportedOperationException("issue 9: PokedexSetImageActivity");
    }
}
