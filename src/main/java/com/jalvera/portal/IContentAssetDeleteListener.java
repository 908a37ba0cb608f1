/*
 * Reports the result of deleting one asset of a content item, with an error message.
 */
package com.jalvera.portal;

public interface IContentAssetDeleteListener {
    void onAssetDeleteCompleted(String contentID, String assetID, boolean success, String errorMessage);
}
