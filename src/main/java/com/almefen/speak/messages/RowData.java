/*
 * A mutable holder for a title, a subtitle and a selected flag, which MyAdapter reads when it
 * binds a row and writes when the row is ticked.
 */
package com.almefen.speak.messages;

/**
 * One row of the app list in customappdue.
 */
public class RowData {

    private String title;
    private String subtitle;
    /**
     * False until setSelected is called.
     */
    private boolean selected;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
