package com.jalvera.portal;
import android.content.Context;
import com.jalvera.portal.asynctasks.DeleteDBSingleContentDataTask;
import com.jalvera.portal.asynctasks.WriteDBSingleContentDataTask;
import com.jalvera.portal.common.AssetType;
import com.jalvera.portal.common.Consts;
import com.jalvera.portal.common.ContentStatusType;
import com.jalvera.portal.common.ControllerTaskType;
import com.jalvera.portal.common.EventType;
import com.jalvera.portal.common.ImageType;
import com.jalvera.portal.common.Logger;
import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps content records and the devices they are pushed to. Each sideload operation checks the
 * draft on the caller's thread, then does its file and map work on a new thread of its own, and
 * reports the outcome through the static listener.
 */
public class CMSController {

    private Context mContext;

    private ConcurrentHashMap<String, DeviceData> mDeviceMap;
    private CopyOnWriteArrayList<ContentData> mContentList;
    /**
     * Drafts are keyed by their draft content ID. Published content is keyed by package name, and
     * publishing moves the record from the first key to the second.
     */
    private ConcurrentHashMap<String, ContentData> mContentDataMap;
    /**
     * Static, so all instances share whichever listener was set last.
     */
    private static CMSManagerListener mListener;
    /**
     * Holds the draft being edited. Both publishing and dropping clear it.
     */
    private String mStrDraftContentID;

    private String TAG = "jalvera.portal.CMSController";

    /**
     * Turns the draft into published content under its original package name. Any failure is
     * reported as error -2000 against the draft ID. Success is reported against the package name.
     */
    public void publishSideLoadContent(String strDraftContentID) {
        Logger.getInstance().d(TAG, "publishSideLoadContent" + " " + strDraftContentID);

        if (!isValidDraft(strDraftContentID)) {
            Logger.getInstance().d(TAG, "setSideLoadContentPublish no such draft content" + " " + strDraftContentID);
            mListener.OnContentUpdated(strDraftContentID, EventType.EVENT_TYPE_ERROR.getValue(), Utils.convertErrorCode(-2000));
            return;
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Looked up again here because the draft can be removed between the check above
                // and the start of this thread.
                ContentData data = mContentDataMap.get(strDraftContentID);
                if (data == null || data.getDraftOriPackageName() == null) {
                    Logger.getInstance().d(TAG, "publishSideLoadContent failed" + " " + strDraftContentID);
                    mListener.OnContentUpdated(strDraftContentID, EventType.EVENT_TYPE_ERROR.getValue(), Utils.convertErrorCode(-2000));
                    return;
                }
                data.setPackageName(data.getDraftOriPackageName());
                data.setIsDraft(false);
                data.setSubscribed(1);

                // Gallery asset type n maps to slot n - 1, and only types with n up to the gallery
                // count are moved. For example, with a count of 2, types 1 and 2 move slots 0 and
                // 1.
                for (AssetType type : AssetType.values()) {
                    if (type == AssetType.ASSET_TYPE_SQUAREIMAGE) {
                        if (data.getLocalSquareImagePath() != null) {
                            String strPath = fileAsset(mContext, data, data.getLocalSquareImagePath(), type);
                            if (strPath == null) {
                                Logger.getInstance().d(TAG, "publishSideLoadContent failed move square" + " " + data.getPackageName());
                                mListener.OnContentUpdated(strDraftContentID, EventType.EVENT_TYPE_ERROR.getValue(), Utils.convertErrorCode(-2000));
                                return;
                            }
                            data.setLocalSquareImagePath(strPath);
                        }
                    }
                    else {
                        if ((data.getGalleryLocalPath(type.getValue() - 1) != null) && (type.getValue() <= data.getGalleryCount())) {
                            String strPath = fileAsset(mContext, data, data.getGalleryLocalPath(type.getValue() - 1), type);
                            if (strPath == null) {
                                Logger.getInstance().d(TAG, "publishSideLoadContent failed move gallery" + " " + data.getPackageName() + " " + type.getValue());
                                mListener.OnContentUpdated(strDraftContentID, EventType.EVENT_TYPE_ERROR.getValue(), Utils.convertErrorCode(-2000));
                                return;
                            }
                            data.setGalleryLocalPath(type.getValue() - 1, strPath);
                        }
                    }
                }

                // The temporary APK is named after the content ID. The published copy is named
                // after the package name.
                String strSrcApk = Utils.getFormatTempContentAssetFolder(mContext) + data.getComeFrom() + "_" + Utils.getFormatedAPKFileName(data.getContentID(), data.getVersionCode());
                String strDstApk = Utils.getFormatContentAssetFolder(mContext) + data.getComeFrom() + "_" + Utils.getFormatedAPKFileName(data.getPackageName(), data.getVersionCode());
                Utils.moveFile(strSrcApk, strDstApk);

                // The move's result is not checked. The destination file's existence decides
                // success instead.
                File fileApk = new File(strDstApk);
                if (!fileApk.exists()) {
                    Logger.getInstance().d(TAG, "setSideLoadContentPublish failed for dst apk is not existing" + " " + data.getPackageName());
                    mListener.OnContentUpdated(strDraftContentID, EventType.EVENT_TYPE_ERROR.getValue(), Utils.convertErrorCode(-2000));
                    return;
                }

                // Looked up after the package name was set above, so this finds any earlier
                // published content with the same package.
                ContentData oldContentData = mContentDataMap.get(data.getPackageName());
                if (oldContentData != null) {
                    String strOldAPK = Utils.getFormatContentAssetFolder(mContext) + oldContentData.getComeFrom() + "_" + Utils.getFormatedAPKFileName(oldContentData.getPackageName(), oldContentData.getVersionCode());
                    // When old and new share a version and origin the paths are equal. Deleting
                    // here would then remove the APK just moved in.
                    if (!strDstApk.equals(strOldAPK)) {
                        Utils.forceDeleteFile(strOldAPK);
                    }
                    Utils.forceDeleteFile(oldContentData.getLocalSquareImagePath());
                    int nOldGalleryNum = oldContentData.getGalleryCount();
                    for(int i = 0; i < nOldGalleryNum; i++){
                        String strOriginalPath = oldContentData.getGalleryLocalPath(i);
                        // The default gallery path is shared by entries and is never deleted.
                        if((strOriginalPath != null) && (!strOriginalPath.equals(Consts.SIDELOAD_GALLERY_DefaultPath))) {
                            Utils.forceDeleteFile(strOriginalPath);
                        }
                    }
                    // The old record's database delete is queued before the new record's write
                    // below.
                    DeleteDBSingleContentDataTask deleteDBSingleContentDataTask = new DeleteDBSingleContentDataTask();
                    deleteDBSingleContentDataTask.Init(oldContentData, mContext);
                    PriorityControllerTask priorityControllerTask = new PriorityControllerTask(ControllerTaskType.CONTROLLER_TASK_TYPE_DELETEDATABASE_SINGLE, deleteDBSingleContentDataTask);
                    addPriorityTaskQueue(priorityControllerTask);

                    // Connected devices restart download progress at 0 only when the version
                    // differs.
                    if (!oldContentData.getVersionCode().equals(data.getVersionCode())) {
                        Logger.getInstance().d(TAG, "Sideload Content Version Change, trigger all connected device reset the updated content download progress");
                        Iterator it = mDeviceMap.entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry pair = (Map.Entry) it.next();
                            DeviceData deviceData = (DeviceData) pair.getValue();
                            if((deviceData != null) && deviceData.isConnected()){
                                setDeviceDownloadProgress(deviceData.getID(), data.getPackageName(), 0);
                            }
                        }
                    }
                }

                data.setLastRunDate(new Date().getTime());

                // Both keys are removed before the record is stored under its package name, so
                // neither the draft nor the old entry stays in the map.
                mContentDataMap.remove(strDraftContentID);
                mContentDataMap.remove(data.getPackageName());
                data.setAPKDownloaded(true);
                mContentDataMap.put(data.getPackageName(), data);
                mStrDraftContentID = null;

                // Replaced rather than changed in place. Readers holding the previous list keep a
                // snapshot without this change.
                mContentList = new CopyOnWriteArrayList<>(mContentDataMap.values());

                WriteDBSingleContentDataTask writeDBSingleContentDataTask = new WriteDBSingleContentDataTask();
                writeDBSingleContentDataTask.Init(data, mContext);
                PriorityControllerTask priorityControllerTask = new PriorityControllerTask(ControllerTaskType.CONTROLLER_TASK_TYPE_UPDATEDATABASE_SINGLE, writeDBSingleContentDataTask);
                addPriorityTaskQueue(priorityControllerTask);

                Logger.getInstance().d(TAG, "setSideLoadContentPublish success" + " " + data.getPackageName());

                mListener.OnContentUpdated(data.getPackageName(), EventType.EVENT_TYPE_CONTENT_UPDATE.getValue(), "Content Data Publish");

                createContentJSONFile();

                // Only the square image path is sent to the devices here.
                HashMap<String, String> fewAssetsNeeded = new HashMap<>();
                fewAssetsNeeded.put(data.getPackageName(), data.getLocalSquareImagePath());
                Logger.getInstance().d(TAG, "publishSideLoadContent get squarepath " + data.getLocalSquareImagePath());
                notifyFewContentAssetsAllHMD(fewAssetsNeeded);
                setContentStatus(data.getPackageName(), ContentStatusType.READY);
                startDownloadContent(ControllerTaskType.CONTROLLER_TASK_TYPE_DOWNLOADAPK, data.getComeFrom(), data.getContentID(), data.getPackageName(), data.getVersionCode(), Consts.DownloadFirstTime, mContentAPKDownloadListener);
            }
        });
        thread.start();
    }

    /**
     * Deletes the draft's copied assets and temporary APK, then removes the draft record.
     */
    public void dropDraftSideLoadContent(String strDraftContentID) {
        Logger.getInstance().d(TAG, "dropDraftSideLoadContent" + " " + strDraftContentID);

        if (!isValidDraft(strDraftContentID)) {
            Logger.getInstance().d(TAG, "dropDraftSideLoadContent no such draft content" + " " + strDraftContentID);
            mListener.OnContentUpdated(strDraftContentID, EventType.EVENT_TYPE_ERROR.getValue(), Utils.convertErrorCode(-2000));
            return;
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ContentData data = mContentDataMap.get(strDraftContentID);
                if (data == null) {
                    Logger.getInstance().d(TAG, "dropDraftSideLoadContent no such draft content" + " " + strDraftContentID);
                    mListener.OnContentUpdated(strDraftContentID, EventType.EVENT_TYPE_ERROR.getValue(), Utils.convertErrorCode(-2000));
                    return;
                }

                for (AssetType type : AssetType.values()) {
                    String strPath = null;
                    if (type == AssetType.ASSET_TYPE_SQUAREIMAGE) {
                        strPath = data.getLocalSquareImagePath();
                    }
                    else {
                        strPath = data.getGalleryLocalPath(type.getValue() - 1);
                    }
                    // Paths that are null, empty, contain "cms/", or equal the shared default path
                    // are left in place.
                    if ((strPath != null) && !strPath.isEmpty() && !strPath.contains("cms/") && !strPath.equals(Consts.SIDELOAD_GALLERY_DefaultPath)){
                        Utils.forceDeleteFile(strPath);
                    }
                }

                // Same temporary name that publishing would move from, built from the content ID.
                String strSrcApk = Utils.getFormatTempContentAssetFolder(mContext) + data.getComeFrom() + "_" + Utils.getFormatedAPKFileName(data.getContentID(), data.getVersionCode());
                Utils.forceDeleteFile(strSrcApk);

                mStrDraftContentID = null;
                mContentDataMap.remove(strDraftContentID);
                // Rebuilt as a new snapshot of the map's values.
                mContentList = new CopyOnWriteArrayList<>(mContentDataMap.values());

                Logger.getInstance().d(TAG, "dropDraftSideLoadContent success" + " " + data.getPackageName());
                mListener.OnContentUpdated(data.getPackageName(), EventType.EVENT_TYPE_CONTENT_UPDATE.getValue(), "Content Data Update");
            }
        });
        thread.start();
    }

    /**
     * Sets, adds or removes the gallery entry at idxOfGallery on a draft. Image files are moved
     * into the temporary asset folder. The original path stops being valid.
     */
    public void setSideLoadContentGallery(String strDraftContentID, int idxOfGallery, String strGalleryFilePath, String strGalleryTitle) {
        Logger.getInstance().d(TAG, "setSideLoadContentGallery" + " " + strDraftContentID + ", " + idxOfGallery + ", " + strGalleryFilePath + ", " + strGalleryTitle);

        if (!isValidDraft(strDraftContentID)) {
            Logger.getInstance().d(TAG, "setSideLoadContentGallery failed 3" + " " + strDraftContentID + ", " + idxOfGallery + ", " + strGalleryFilePath + ", " + strGalleryTitle);
            mListener.OnContentUpdated(strDraftContentID, EventType.EVENT_TYPE_ERROR.getValue(), Utils.convertErrorCode(-2000));
            return;
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ContentData data = mContentDataMap.get(strDraftContentID);
                File fileGalleryImage = new File(strGalleryFilePath);
                if (data == null) {
                    Logger.getInstance().d(TAG, "setSideLoadContentGallery failed 2" + " " + strDraftContentID + ", " + idxOfGallery + ", " + strGalleryFilePath + ", " + strGalleryTitle);
                    mListener.OnContentUpdated(strDraftContentID, EventType.EVENT_TYPE_ERROR.getValue(), Utils.convertErrorCode(-2000));
                    return;
                }

                boolean ret;
                int nGalleryNum = data.getGalleryCount();
                int idx = idxOfGallery;
                // An empty path removes the gallery entry and shifts the following entries down
                if (nGalleryNum > 0 && (strGalleryFilePath == null || strGalleryFilePath.equals(""))) {
                    // An idx equal to the count is accepted. The loop then does nothing and
                    // lowering the count drops the last entry.
                    if (idx <= nGalleryNum) {
                        // Each later slot is moved one down. For example, with a count of 3 and
                        // idx 1, slot 2 moves to slot 1 and the count becomes 2.
                        for (int i = idx; i < nGalleryNum-1; i++) {
                            String strOriginalPath = data.getGalleryLocalPath(i+1);
                            Logger.getInstance().d(TAG, "setSideLoadContentGallery move" + " " + strOriginalPath + " to " + i);
                            if (strOriginalPath == null) {
                                Logger.getInstance().d(TAG, "setSideLoadContentGallery move file failed" + " " + i);
                                mListener.OnContentUpdated(strDraftContentID, EventType.EVENT_TYPE_ERROR.getValue(), Utils.convertErrorCode(-2000));
                                return;
                            }
                            // The shared default path is copied as is, with no file moved.
                            if(strOriginalPath.equals(Consts.SIDELOAD_GALLERY_DefaultPath)){
                                data.setGalleryLocalPath(i, Consts.SIDELOAD_GALLERY_DefaultPath);
                            }
                            else {
                                ImageType imageType;
                                String strName = data.getGalleryLocalPath(i+1);
                                // Only a lowercase ".jpg" suffix counts as JPG. Every other name
                                // is treated as PNG.
                                if(strName.endsWith(".jpg")){
                                    imageType = ImageType.IMAGE_TYPE_JPG;
                                }
                                else{
                                    imageType = ImageType.IMAGE_TYPE_PNG;
                                }
                                AssetType assetType = AssetType.ASSET_TYPE_GALLERYIMAGE00;
                                // The file is renamed for its new slot i, using the asset type
                                // whose value is i + 1. GALLERYIMAGE00 is used when none matches.
                                for (AssetType type :AssetType.values()){
                                    if(type.getValue() == (i+1)){
                                        assetType = type;
                                    }
                                }
                                // The name is built from the draft ID and its last-modified date,
                                // so the slot's asset type keeps names apart.
                                String strDstPath = Utils.getFormatTempContentAssetFolder(mContext) + data.getComeFrom() + "_" + Utils.getFormatedAssetFileName(assetType, strDraftContentID, String.valueOf(data.getLastModifiedDate()), imageType);
                                ret = Utils.moveFile(data.getGalleryLocalPath(i+1), strDstPath);
                                if (!ret) {
                                    Logger.getInstance().d(TAG, "setSideLoadContentGallery move file failed" + " " + i);
                                    mListener.OnContentUpdated(strDraftContentID, EventType.EVENT_TYPE_ERROR.getValue(), Utils.convertErrorCode(-2000));
                                    return;
                                }

                                data.setGalleryLocalPath(i, strDstPath);
                            }
                            // Titles shift together with the paths.
                            data.setGalleryTitle(i, data.getGalleryTitle(i+1));
                        }

                        data.setGalleryCount(nGalleryNum - 1);
                        mContentDataMap.put(strDraftContentID, data);

                        mListener.OnContentUpdated(data.getPackageName(), EventType.EVENT_TYPE_CONTENT_UPDATE.getValue(), "Content Data Update");
                    }
                    else {
                        Logger.getInstance().d(TAG, "setSideLoadContentGallery failed" + " " + strDraftContentID + ", " + idxOfGallery + ", " + strGalleryFilePath + ", " + strGalleryTitle);
                        mListener.OnContentUpdated(strDraftContentID, EventType.EVENT_TYPE_ERROR.getValue(), Utils.convertErrorCode(-2000));
                        return;
                    }
                }
                else {
                    // The shared default path needs no file on disk. Any other path must already
                    // exist.
                    if (!fileGalleryImage.exists() && !strGalleryFilePath.equals(Consts.SIDELOAD_GALLERY_DefaultPath)) {
                        Logger.getInstance().d(TAG, "setSideLoadContentGallery failed" + " " + strDraftContentID + ", " + idxOfGallery + ", " + strGalleryFilePath + ", " + strGalleryTitle);
                        mListener.OnContentUpdated(strDraftContentID, EventType.EVENT_TYPE_ERROR.getValue(), Utils.convertErrorCode(-2000));
                        return;
                    }

                    // Any idx at or beyond the count appends at the end. For example, with a count
                    // of 2 and idx 5, the entry goes to slot 2 and the count becomes 3. Smaller
                    // values of idx replace that slot.
                    if (nGalleryNum-idx <= 0) { //add
                        idx = nGalleryNum;
                        data.setGalleryCount(nGalleryNum + 1);
                    }

                    Logger.getInstance().d(TAG, "setSideLoadContentGallery" + " " + nGalleryNum + ", " + idx);
                    data.setGalleryTitle(idx, strGalleryTitle);
                    if(strGalleryFilePath.equals(Consts.SIDELOAD_GALLERY_DefaultPath)){
                        data.setGalleryLocalPath(idx, strGalleryFilePath);
                    }
                    else {
                        ImageType imageType;
                        if (strGalleryFilePath.endsWith(".jpg")) {
                            imageType = ImageType.IMAGE_TYPE_JPG;
                        } else {
                            imageType = ImageType.IMAGE_TYPE_PNG;
                        }
                        AssetType assetType = AssetType.ASSET_TYPE_GALLERYIMAGE00;
                        // The asset type is the one whose value is idx + 1, with GALLERYIMAGE00 as
                        // the fallback.
                        for (AssetType type : AssetType.values()) {
                            if (type.getValue() == (idx + 1)) {
                                assetType = type;
                            }
                        }
                        String strDstPath = Utils.getFormatTempContentAssetFolder(mContext) + data.getComeFrom() + "_" + Utils.getFormatedAssetFileName(assetType, strDraftContentID, String.valueOf(data.getLastModifiedDate()), imageType);
                        // A failed move returns before the path is stored. When appending, the
                        // count was already raised above.
                        ret = Utils.moveFile(strGalleryFilePath, strDstPath);
                        if (!ret) {
                            Logger.getInstance().d(TAG, "setSideLoadContentGallery move file failed" + " " + strDstPath);
                            mListener.OnContentUpdated(strDraftContentID, EventType.EVENT_TYPE_ERROR.getValue(), Utils.convertErrorCode(-2000));
                            return;
                        }
                        data.setGalleryLocalPath(idx, strDstPath);
                    }
                    mContentDataMap.put(strDraftContentID, data);
                    mListener.OnContentUpdated(data.getPackageName(), EventType.EVENT_TYPE_CONTENT_UPDATE.getValue(), "Content Data Update");

                    Logger.getInstance().d(TAG, "setSideLoadContentGallery success" + " " + data.getPackageName());
                }
            }
        });
        thread.start();
    }

}
