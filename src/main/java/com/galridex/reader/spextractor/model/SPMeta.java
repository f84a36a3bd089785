package com.galridex.reader.spextractor.model;

/**
 * The video's details as GalridexStreamExtractor reports them. Its callers read none.
 */
public class SPMeta {
}
