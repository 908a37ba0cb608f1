/*
 * Callback reporting whether a content asset of a given asset and image type finished downloading.
 */
package com.jalvera.portal;

import com.jalvera.portal.common.AssetType;
import com.jalvera.portal.common.ImageType;

public interface IAssetDownloadListener {
    void onAssetDownloadCompleted(String aContentID, AssetType aAssetType, ImageType aImgType, boolean aSuccess);
}
