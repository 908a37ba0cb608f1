/*
 * Reports the result of deleting a content APK at a path, with an error message.
 */
package com.jalvera.portal;

public interface IContentAPKDeleteListener {
    void onAPKDeleteCompleted(String contentID, String apkPath, boolean success, String errorMessage);
}
