package com.zalrarix.pokegenie.Reference;

import android.os.Bundle;

import com.zalrarix.pokegenie.BaseActivity;

public class TypeEffectivenessActivity extends BaseActivity {

    @Override
    protected boolean hasAds() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        throw new UnsupportedOperationException("issue 9: TypeEffectivenessActivity");
    }
}
