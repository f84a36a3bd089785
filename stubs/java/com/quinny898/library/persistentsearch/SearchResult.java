package com.quinny898.library.persistentsearch;

import android.graphics.drawable.Drawable;

/**
 * Stand-in for the persistent-search library's SearchResult (not served here): one suggestion
 * of a SearchBox, a title with an icon.
 */
public class SearchResult {

    public String title;
    public Drawable icon;

    public SearchResult(String title, Drawable icon) {
        this.title = title;
        this.icon = icon;
    }
}
