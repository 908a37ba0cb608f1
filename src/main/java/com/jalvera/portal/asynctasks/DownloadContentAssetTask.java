/*
 * Downloads one ContentData item's square image and gallery images in the background and reports
 * overall success to a listener on the UI thread. Init must run before execute so the weak context
 * and ContentData are set, and setListener supplies the callback that onPostExecute invokes.
 * doInBackground walks the AssetType values in declaration order and calls downloadAsset for each.
 * downloadAsset builds a local file name from the content's source, package and last-modified
 * date, and reuses that file if it already exists. Otherwise it streams the cloud file into a .tmp
 * file and renames it into place. Both methods share the ContentData, whose local paths
 * downloadAsset rewrites.
 */
package com.jalvera.portal.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.jalvera.portal.ContentData;
import com.jalvera.portal.IContentAssetDownloadListener;
import com.jalvera.portal.Utils;
import com.jalvera.portal.common.AssetType;
import com.jalvera.portal.common.ImageType;
import com.jalvera.portal.common.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadContentAssetTask extends AsyncTask<Void, Integer, Void> {

    private static final String TAG="jalvera.portal.DownloadContentAssetTask";
    /**
     * Held weakly so a queued task does not keep the Context alive; doInBackground quits without
     * downloading once it has been cleared.
     */
    private WeakReference<Context> mWeakContext;
    private ContentData mContentData;
    /**
     * Overall result handed to the listener; it stays false when the network check fails or the
     * context or ContentData is missing.
     */
    private boolean isSuccess=false;
    private IContentAssetDownloadListener mListener;


    /**
     * Must be called before execute, because toString and doInBackground read the mContentData set
     * here.
     */
    public void Init(Context context,  ContentData contentData) {
        Logger.getInstance().d(TAG,"DownloadContentAssetTask Init");

        mWeakContext = new WeakReference<>(context);
        mContentData=contentData;

    }
    public  String toString (){
        return  TAG +" " +"packagename = " + mContentData.getPackageName() + " VersionCode = " + mContentData.getVersionCode();
    }

    /**
     * Runs on the UI thread after doInBackground; with no listener set, the result is dropped.
     */
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (mListener!=null)
            mListener.onContentAssetDownloadComplete(mContentData, isSuccess);
    }

    /**
     * Returns true when nothing needs doing (no cloud path, file already present, source "SL") or
     * when the file was fetched and renamed into place, and false on a zero-length response or any
     * failure.
     */
    private boolean downloadAsset(Context context, AssetType assetType) {
        boolean success=true;
        String localAssetPath = null;
        String cloudAssetPath=null;
        String lastModifiedDate=mContentData.getLastModifiedDate();
        String packageName=mContentData.getPackageName();


        if(assetType==AssetType.ASSET_TYPE_SQUAREIMAGE){
            localAssetPath=mContentData.getLocalSquareImagePath();
            cloudAssetPath=mContentData.getCloudSquareImagePath();
        }else {
            // An AssetType value N maps to gallery slot N-1, so a value of 3 reads gallery index
            // 2.
            localAssetPath=mContentData.getGalleryLocalPath(assetType.getValue()-1);
            cloudAssetPath=mContentData.getGalleryCloudPath(assetType.getValue()-1);
        }
        Logger.getInstance().d(TAG,  assetType + " Image for " + packageName + " " + localAssetPath + " " + cloudAssetPath);

        // A missing cloud path counts as success, so one absent image does not fail the whole
        // content item.
        if(cloudAssetPath==null)
            return success;

        // Only a ".jpg" suffix selects JPG; any other URL, including ".jpeg", is treated as PNG.
        ImageType type= cloudAssetPath.endsWith(".jpg")? ImageType.IMAGE_TYPE_JPG:ImageType.IMAGE_TYPE_PNG;
        // The name embeds source, package and last-modified date. A changed date therefore yields
        // a new name and forces a fresh download, while an unchanged date hits the exists check
        // below.
        String newAssetFileName=com.jalvera.portal.Utils.getFormatContentAssetFolder(context)+ mContentData.getComeFrom()+"_" + com.jalvera.portal.Utils.getFormatedAssetFileName(assetType,packageName,lastModifiedDate,type);

        File newAssetFile = new File(newAssetFileName);
        if (newAssetFile.exists()) {
            // if file already existed, then tell the ContentData which new file to use, but no need to download
            Logger.getInstance().d(TAG, "No need to download asset for " + packageName + " for " + lastModifiedDate + " " + newAssetFileName);
            if(assetType==AssetType.ASSET_TYPE_SQUAREIMAGE)
                mContentData.setLocalSquareImagePath(newAssetFileName);
            else
                mContentData.setGalleryLocalPath(assetType.getValue()-1,newAssetFileName);
        } else {
            // if not existed, download the new one and then replace the old image
            if(mContentData.getComeFrom().equals("SL")){
                // Content from source "SL" is never downloaded here; only an already present file
                // is picked up, yet this still reports success.
                return success;
            }
            // Bytes go to a side file first so a partial download never takes the final name; a
            // .tmp left by a failed run is resumed below.
            File file = new File(newAssetFileName + ".tmp");

            HttpURLConnection connection = null;
            try {
                URL url = new URL(cloudAssetPath);
                connection = (HttpURLConnection) url.openConnection();
                // Only the connect phase is bounded; no read timeout is set.
                connection.setConnectTimeout(20 * 1000);

                // Server support resume download
                if(file.exists()){
                    // The request asks only for bytes past what is on disk, and the file is opened
                    // for append unless a plain 200 brings the whole body. For example, 4096 bytes
                    // on disk gives "bytes=4096-".
                    connection.setRequestProperty("Range", "bytes=" + file.length() + "-");
                    // getResponseCode() sends the request, with its Range header, before the file
                    // is opened, so any status other than 200 appends while a 200 truncates.
                    try(BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file, connection.getResponseCode() != HttpURLConnection.HTTP_OK))) {
                        try {
                            connection.connect();
                            long len = connection.getContentLength();
                            // A length of -1 means unknown, and the copy proceeds; a reported 0
                            // returns false, with the streams closed by try-with-resources and the
                            // connection closed in finally.
                            if (len != -1 && len <= 0)
                                return false;

                            try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream())) {
                                byte[] buff = new byte[8192];
                                int c;

                                while ((c = in.read(buff)) != -1) {
                                    out.write(buff, 0, c);
                                }
                                // Reached only after the stream was read to its end.
                                success=true;
                            } catch (Exception e) {
                                success=false;
                                e.printStackTrace();
                            }

                        } catch (Exception e) {
                            success=false;
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        success=false;
                        e.printStackTrace();
                    }
                }
                else {
                    // With no partial file on disk, the .tmp file is created fresh.
                    try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
                        try {
                            connection.connect();
                            long len = connection.getContentLength();
                            if (len != -1 && len <= 0)
                                return false;

                            try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream())) {
                                byte[] buff = new byte[8192];
                                int c;

                                while ((c = in.read(buff)) != -1) {
                                    out.write(buff, 0, c);
                                }
                                success=true;
                            } catch (Exception e) {
                                success=false;
                                e.printStackTrace();
                            }

                        } catch (Exception e) {
                            success=false;
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        success=false;
                        e.printStackTrace();
                    }
                }

                // On failure the .tmp file is left in place, so the next run requests the rest of
                // the data from its current length onward.
                if(success){
                    if (file.exists()) {
                        // Force the old file deleted for future duplicate potential
                        newAssetFile.delete();
                        if (localAssetPath != null && !localAssetPath.isEmpty()) {
                            File oldFile = new File(localAssetPath);
                            oldFile.delete();
                        }

                        // ContentData is then pointed at the new name so later readers use the
                        // fresh image.
                        file.renameTo(newAssetFile);
                        if(assetType==AssetType.ASSET_TYPE_SQUAREIMAGE)
                            mContentData.setLocalSquareImagePath(newAssetFileName);
                        else
                            mContentData.setGalleryLocalPath(assetType.getValue()-1,newAssetFileName);
                    }
                }
            }
            catch (Exception e) {
                // Catches failures outside the copy blocks, such as a malformed URL or
                // openConnection errors; any .tmp file is kept.
                success=false;
                Logger.getInstance().w(TAG, "exception raised: " + e);
                e.printStackTrace();
            }
            finally {
                if (connection != null)
                    connection.disconnect();
            }
        }
        return success;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Logger.getInstance().d(TAG, " doInBackground");
        // Any value other than 1 is treated as no usable network, and the listener then receives
        // false.
        int r=Utils.isConnectionAvailable();
        if(r!=1)
        {
            isSuccess = false;
            return null;
        }
        Context context = mWeakContext.get();
        // Returning here leaves isSuccess at its default false.
        if(mContentData==null || context==null)
            return null;
        boolean success=true;
        isSuccess=true;
        for (AssetType assetType:AssetType.values()) {
            // The loop stops at the first AssetType whose value exceeds the gallery count, so enum
            // order matters. With a count of 2, the first type of value 3 ends the loop and keeps
            // the current isSuccess.
            if(mContentData.getGalleryCount()<assetType.getValue())
                return  null;
            Logger.getInstance().d(TAG, " doInBackground " + isSuccess + " " + assetType.toString());
            success=isSuccess;
            // The non-short-circuit & still runs downloadAsset for every type after an earlier
            // failure, while any single false keeps isSuccess false.
            isSuccess = success & downloadAsset(context, assetType);
        }

        return null;
    }

    /**
     * Must be set before the task finishes for onPostExecute to report the result.
     */
    public void setListener(IContentAssetDownloadListener listener){
        mListener=listener;
    }
}
