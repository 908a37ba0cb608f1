package com.jalvera.portal.streaming;

import com.jalvera.portal.StreamingFlopMode;

/**
 * Outcomes of the streaming calls, and the picks made on the streaming overlay. StreamingProvider
 * reports onSuccess and onFail with the device IP, on the client's worker threads or the UI
 * thread; the overlay reports the other calls on the UI thread.
 */
public interface StreamingCallback {
    void onSuccess(String ip);

    void onFail(String ip);

    void onViewModeChanged(boolean fullScreen);

    void onFlopModeChanged(StreamingFlopMode mode);

    /**
     * The index is the picked row of the quality list.
     */
    void onSDSupportSelectedChanged(int index);

    /**
     * The value is the picked device's ID.
     */
    void onStreamingSelectedChanged(String deviceId);

    void onErrorHintDone();
}
