package com.galridex.reader.spextractor.model;

/**
 * A subtitle track as GalridexStreamExtractor reports it. Its callers read none.
 */
public class SPSubtitles {
}
