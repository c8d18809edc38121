package com.zalrarix.pokegenie.Rename;

import android.content.Context;

import com.zalrarix.pokegenie.R;

/**
 * One row of the name generator settings. title is the fixed English key the settings screen
 * matches; type 1 is a section header, 2 a setting, 3 a favourite symbol (favorite 1-5).
 */
public class RenameSettingsCellObject {
    public String title;
    public int type;
    public boolean showModalOnTap = false;
    public int favorite = 0;

    public RenameSettingsCellObject(String title, int type) {
        this.title = title;
        this.type = type;
    }

    public RenameSettingsCellObject(String title, int type, boolean showModalOnTap) {
        this.title = title;
        this.type = type;
        this.showModalOnTap = showModalOnTap;
    }

    public String localizedTitle(Context context) {
        if (type == 3) {
            return String.format("%s %d", context.getString(R.string.rename_settings_favorite), favorite);
        }
        int resId = RenameSettingsAdapter.titleResource(title);
        if (resId != 0) {
            return context.getString(resId);
        }
        return title;
    }
}
