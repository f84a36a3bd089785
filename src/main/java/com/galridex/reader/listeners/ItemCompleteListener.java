package com.galridex.reader.listeners;

/**
 * Callbacks of ItemCompleteTask, on the main thread.
 */
public interface ItemCompleteListener {

    void showProgress();

    void onCompleted(String courseId, String itemId);

    void onError(String message);

    void noInternetConnection();
}
