/*
 * Reports module download progress as a percentage, then completion with total and failed file
 * counts.
 */
package com.jalvera.portal;

public interface IModuleDownloadListener {
    void onModuleDownloadProgress(String aModuleID, int percentage);
    void onModuleDownloadComplete(String aModuleID, boolean aSuccess, int aTotalFiles, int aFailedFiles);

}
