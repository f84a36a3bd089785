/*
 * Holds one stream's itag, height and URL, fixed when it is built and read only through the
 * getters.
 */
package com.galridex.reader.spextractor.model;

/**
 * One stream found by GalridexStreamExtractor. The stand-in extractor finds none.
 */
public class SPMedia {

    private final int height;
    private final int itag;
    private final String url;

    /**
     * The arguments come in the order itag, height, url, not in the order the fields are declared.
     */
    public SPMedia(int itag, int height, String url) {
        this.itag = itag;
        this.height = height;
        this.url = url;
    }

    public int getHeight() {
        return height;
    }

    public int getItag() {
        return itag;
    }

    public String getUrl() {
        return url;
    }
}
