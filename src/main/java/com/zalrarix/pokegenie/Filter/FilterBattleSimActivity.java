package com.zalrarix.pokegenie.Filter;

import android.os.Bundle;

import com.zalrarix.pokegenie.BaseActivity;

public class FilterBattleSimActivity extends BaseActivity {

    @Override
    protected boolean hasAds() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        throw new UnsupportedOperationException("issue 10: FilterBattleSimActivity");
    }
}
