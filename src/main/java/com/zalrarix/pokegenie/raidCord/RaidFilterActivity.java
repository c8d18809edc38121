package com.zalrarix.pokegenie.raidCord;

import android.os.Bundle;

import com.zalrarix.pokegenie.BaseActivity;

/**
 * The raid list filter screen: edits DATA_M.raidFilterObject.
 */
public class RaidFilterActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        throw new UnsupportedOperationException("issue 12: RaidFilterObject has no filter criteria to edit yet");
    }
}
