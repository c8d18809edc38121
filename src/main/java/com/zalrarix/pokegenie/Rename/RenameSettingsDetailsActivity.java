package com.zalrarix.pokegenie.Rename;

import android.os.Bundle;

import com.zalrarix.pokegenie.BaseActivity;

public class RenameSettingsDetailsActivity extends BaseActivity {

    @Override
    protected boolean hasAds() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        throw new UnsupportedOperationException("issue 11: RenameSettingsDetailsActivity");
    }
}
