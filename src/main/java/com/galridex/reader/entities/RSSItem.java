/*
 * Holds one blog post as an immutable value: id, title, description, publish date and a cover
 * image's size, all set in the constructor and read through getters.
 */
package com.galridex.reader.entities;

/**
 * One post of the organisation's blog.
 */
public class RSSItem {

    /**
     * The publish date is kept as the string passed in, and it is not parsed.
     */
    private final String id, title, description, pubdate;
    /**
     * Tells whether the post has a cover image; imgWidth and imgHeight give that image's size.
     */
    private final boolean cover;
    private final int imgWidth, imgHeight;

    /**
     * The arguments are stored in order with no checks, so null strings and zero dimensions pass
     * through unchanged.
     */
    public RSSItem(String id, String title, String description, String pubdate, boolean cover, int imgWidth, int imgHeight) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.pubdate = pubdate;
        this.cover = cover;
        this.imgWidth = imgWidth;
        this.imgHeight = imgHeight;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPubdate() {
        return pubdate;
    }

    public boolean isCover() {
        return cover;
    }

    public int getImgWidth() {
        return imgWidth;
    }

    public int getImgHeight() {
        return imgHeight;
    }
}
