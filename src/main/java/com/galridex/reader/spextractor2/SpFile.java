package com.galridex.reader.spextractor2;

/**
 * One stream found by GalridexExtractor. The stand-in extractor finds none.
 */
public class SpFile {

    private final String url;

    public SpFile(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
