package com.zalrarix.pokegenie;

import android.widget.AutoCompleteTextView;

import com.zalrarix.pokegenie.pokegenie.ScanResultObject;

import java.util.ArrayList;
import java.util.Date;

/**
 * Implemented by the host of InputStatsView (Pokefly).
 */
public interface InputStatsCallback extends OverlaySpinnerCallback {
    void InputStatsClosePressed();

    void InputStatsBackButtonPressed(ScanResultObject scanResult);

    void InputStatsSaveButtonPressed(ScanResultObject scanResult);

    void InputStatsContineButtonPressed(ScanResultObject scanResult);

    void InputSendBugReport();

    void InputStatsLegacyInfoPressed(Date date);

    void showToastWithMessage(String message);

    void overlaySearchPressed(AutoCompleteTextView textView, ArrayList<String> names, String current);
}
