package com.zalrarix.pokegenie;

import android.widget.BaseAdapter;
import android.widget.Spinner;

/**
 * Shared by the panels whose spinners cannot open their own drop-down over other apps (API 30+):
 * the host shows the adapter's items in an overlay list titled with the given text and writes the
 * pick back to the spinner.
 */
public interface OverlaySpinnerCallback {
    void overlaySpinnerPressed(BaseAdapter adapter, Spinner spinner, String title);
}
