package com.zalrarix.pokegenie.Rename;

/**
 * Taps on a chip of the template's block list: the chip itself, or its close mark.
 */
public interface RenameClickListener {
    void onBackgroundClicked(int position);

    void onCloseClicked(int position);
}
