/*
 * Reports that the assets of one content item finished downloading, with a success flag.
 */
package com.jalvera.portal;

public interface IContentAssetDownloadListener {
    void onContentAssetDownloadComplete(ContentData contentData, boolean success);
}
