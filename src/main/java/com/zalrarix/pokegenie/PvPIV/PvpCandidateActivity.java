package com.zalrarix.pokegenie.PvPIV;

import android.os.Bundle;

import com.zalrarix.pokegenie.BaseActivity;

public class PvpCandidateActivity extends BaseActivity {

    @Override
    protected boolean hasAds() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        throw new UnsupportedOperationException("issue 8: PvpCandidateActivity");
    }
}
