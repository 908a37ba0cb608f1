/*
 * Callbacks for one content APK download, keyed by content ID. They cover errors given as event
 * types or backend messages, the parsed media map, progress, and the final path, size, hash and
 * success.
 */
package com.jalvera.portal;

import com.jalvera.portal.common.EventType;

import java.util.HashMap;

public interface IContentAPKDownloadListener {

    void onError(String aContentID, EventType aEventType);
    void onBEError(String aContentID, String aErrorMessage);

    void onWTCMediaMapParsed(String aContentID, HashMap<String, ContentWTCMediaData> aMap);
    void onAPKDownloadProgress(String aContentID, int aProgress);
    void onAPKDownloadCompleted(String aContentID, String aApkPath, long aFileSize, String aHashSum, boolean aSuccess, String aErrorMessage);
}
