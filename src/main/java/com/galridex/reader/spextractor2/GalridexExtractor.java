package com.galridex.reader.spextractor2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

/**
 * Stand-in for the second YouTube stream extractor: reading streams off the video host can't be
 * done here, so extract always completes, on the main thread, with no streams (null), and the
 * caller's own fallback (the web player) runs.
 */
public abstract class GalridexExtractor {

    public GalridexExtractor(Context context) {
    }

    public abstract void onExtractionComplete(SparseArray<SpFile> videoStreams, VideoMeta videoMeta);

    public void extract(String youtubeUrl, boolean parseDashManifest, boolean includeWebM) {
        new Handler(Looper.getMainLooper()).post(() -> onExtractionComplete(null, null));
    }
}
