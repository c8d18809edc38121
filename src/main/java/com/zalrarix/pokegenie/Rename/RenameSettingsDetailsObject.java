package com.zalrarix.pokegenie.Rename;

/**
 * One option of a name generator format page: its title and an example of its output.
 * hideDetails hides the example.
 */
public class RenameSettingsDetailsObject {
    public String titleString;
    public String detailsString;
    public boolean hideDetails = false;

    public RenameSettingsDetailsObject(String title, String details) {
        titleString = title;
        detailsString = details;
    }
}
