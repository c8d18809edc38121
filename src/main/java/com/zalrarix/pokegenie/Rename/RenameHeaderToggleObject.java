package com.zalrarix.pokegenie.Rename;

/**
 * A section header of the block grid: its shown title, a reference name, and the number of
 * blocks in the section. A section with hasToggle shows a "show all / show less" label.
 */
public class RenameHeaderToggleObject {
    public String title;
    public String refName;
    public boolean hasToggle = false;
    public int totalCount = 0;

    public RenameHeaderToggleObject(String title) {
        this.title = title;
        this.refName = title;
    }
}
