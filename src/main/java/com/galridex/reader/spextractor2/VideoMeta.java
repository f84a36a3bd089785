package com.galridex.reader.spextractor2;

/**
 * The video's details as GalridexExtractor reports them. Its callers read none.
 */
public class VideoMeta {
}
