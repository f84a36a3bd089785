package com.galridex.reader.spextractor;

import android.os.Handler;
import android.os.Looper;

import com.galridex.reader.spextractor.model.SPMedia;
import com.galridex.reader.spextractor.model.SPMeta;
import com.galridex.reader.spextractor.model.SPSubtitles;

import java.util.List;

/**
 * Stand-in for the YouTube stream extractor: reading streams off the video host can't be done
 * here, so Extract always reports, on the main thread, that extraction failed, and the caller's
 * own fallback (the web player) runs.
 */
public class GalridexStreamExtractor {

    public interface ExtractorListner {
        void onExtractionGoesWrong(ExtractorException e);

        void onExtractionDone(List<SPMedia> adativeAudioStreams, List<SPMedia> adativeVideoStreams,
                              List<SPSubtitles> subtitles, SPMeta spMeta);
    }

    private final ExtractorListner mListener;

    public GalridexStreamExtractor(ExtractorListner listener) {
        mListener = listener;
    }

    public GalridexStreamExtractor useDefaultLogin() {
        return this;
    }

    public void Extract(String videoId) {
        new Handler(Looper.getMainLooper()).post(() -> mListener.onExtractionGoesWrong(
                new ExtractorException("Streams of video " + videoId + " can't be read here")));
    }
}
