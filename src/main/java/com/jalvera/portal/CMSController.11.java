package com.jalvera.portal;

import android.content.Context;
import com.jalvera.portal.asynctasks.WriteDBCategoryDataTask;
import com.jalvera.portal.common.AssetType;
import com.jalvera.portal.common.Consts;
import com.jalvera.portal.common.ControllerTaskType;
import com.jalvera.portal.common.EventType;
import com.jalvera.portal.common.FetchType;
import com.jalvera.portal.common.ImageType;
import com.jalvera.portal.common.Logger;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the content and category maps and applies sideload edits to them. Every outcome is
 * reported through the shared listener as an event type plus a message or converted error code.
 */
public class CMSController {
	private Context mContext;
	private String TAG = "jalvera.portal.CMSController";

    /**
     * This is static, so every instance reports to the same listener.
     */
    private static CMSManagerListener mListener;

    /**
     * The setters look content up by content ID.
     */
    private ConcurrentHashMap<String, ContentData> mContentDataMap;

    /**
     * all categories, key is the category name
     */
    private ConcurrentHashMap<String, CMSCategory> mCMSCategoryMap;

    private CopyOnWriteArrayList<CMSCategory> mCMSCategoryList;

    private IContentFetchListener mContentFetchListener;


    public String getAPKFileName(String strContentID) {
        Logger.getInstance().d(TAG, "getAPKFileName " + strContentID);
        String strReturn = null;
        // Returns null whenever isCMSNotValid reports the ID as not valid.
        if (!isCMSNotValid(strContentID)) {
            ContentData findContent = mContentDataMap.get(strContentID);
            String strTmp = findContent.getDraftFileName();
            strReturn = strTmp;
        }
        Logger.getInstance().d(TAG, "getAPKFileName file name: " + strReturn);

        return strReturn;

    }


    /**
     * Creates a sideload category (old name "") or renames one. Errors: -2004 for a null argument,
     * -2001 for identical names, -2002 for "Others" or a non-sideload old name, and -2003 when the
     * new name exists.
     */
    public void updateLocalCategory(String strOldCategory, String strNewCategory) {
        Logger.getInstance().d(TAG, "updateLocalCategory " + strOldCategory + ", " + strNewCategory);

        if (strOldCategory == null || strNewCategory == null) {

            mListener.OnContentUpdated(
                    "",
                    EventType.EVENT_TYPE_ERROR.getValue(),
                    Utils.convertErrorCode(-2004));
            return;
        }

        if (strOldCategory.equals(strNewCategory)) {
            Logger.getInstance().d(TAG, "updateLocalCategory duplicated category " + strOldCategory + ", " + strNewCategory);
            mListener.OnContentUpdated(
                    "",
                    EventType.EVENT_TYPE_ERROR.getValue(),
                    Utils.convertErrorCode(-2001));
            return;
        }

        if (strOldCategory.equals("Others")) {
            Logger.getInstance().d(TAG, "updateLocalCategory failed category " + strOldCategory);
            mListener.OnContentUpdated(
                    "",
                    EventType.EVENT_TYPE_ERROR.getValue(),
                    Utils.convertErrorCode(-2002));
            return;
        }
        CMSCategory oldCate = mCMSCategoryMap.get(strOldCategory);
        CMSCategory newCate = mCMSCategoryMap.get(strNewCategory);

        // A new name that already exists is rejected before both the create and the replace
        // branches, so an existing category is never overwritten.
        if (newCate != null) {
            Logger.getInstance().d(TAG, "updateLocalCategory duplicated category " + strNewCategory);
            mListener.OnContentUpdated(
                    "",
                    EventType.EVENT_TYPE_ERROR.getValue(),
                    Utils.convertErrorCode(-2003));
        }
        else if (strOldCategory.equals("") && !strNewCategory.equals("")) { // Create new Category
            CMSCategory createCategory = new CMSCategory();
            // SL for sideload
            createCategory.setCategoryName(strNewCategory);
            createCategory.setComeFrom("SL");
            mCMSCategoryMap.put(strNewCategory, createCategory);
            // The list is rebuilt as a fresh copy of the map values after each create. Its order
            // follows the map's iteration order, not insertion order.
            mCMSCategoryList = new CopyOnWriteArrayList<>(mCMSCategoryMap.values());
            // Update database
            WriteDBCategoryDataTask writeDBCategoryDataTask = new WriteDBCategoryDataTask();
            // The task gets the live map, not a copy, and runs later through the priority queue.
            writeDBCategoryDataTask.Init(mCMSCategoryMap, mContext);
            PriorityControllerTask priorityControllerTask = new PriorityControllerTask(
                    ControllerTaskType.CONTROLLER_TASK_TYPE_UPDATEDATABASE, writeDBCategoryDataTask);
            addPriorityTaskQueue(priorityControllerTask);

            mListener.OnContentUpdated(
                    "",
                    EventType.EVENT_TYPE_CATEGORYLIST_UPDATE.getValue(),
                    "Category List Update");
        } else { // Replace Category
            // An empty new name means the old category's content falls back to "Others".
            if (strNewCategory.equals("")) {
                strNewCategory = "Others";
            }
            // Only categories created here ("SL") can be renamed. An unknown old name gets the
            // same -2002 as "Others".
            if (oldCate != null && oldCate.getComeFrom().equals("SL")) {
                // find proper content and change category name
                final String finalNewCategoryInternal = strNewCategory;
                // The replace runs on a new thread, so this method returns before the map is
                // updated. The result is reported through mContentFetchListener as a sideload
                // fetch, not through mListener.
                Thread threadUpdateLocalCategory = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        Logger.getInstance().d(TAG, "threadUpdateLocalCategory replace  category " + strOldCategory + ", " + finalNewCategoryInternal);
                        mCMSCategoryMap.remove(strOldCategory);
                        // "Others" is never stored as a map entry. Moving content to "Others" only
                        // retags it and adds no category.
                        if (!finalNewCategoryInternal.equals("Others")) {
                            CMSCategory createCategory = new CMSCategory();
                            createCategory.setComeFrom("SL");
                            createCategory.setCategoryName(finalNewCategoryInternal);
                            mCMSCategoryMap.put(finalNewCategoryInternal, createCategory);
                        }
                        // Iterating a ConcurrentHashMap while changing entries is allowed. Its
                        // iterator is weakly consistent, so it never throws
                        // ConcurrentModificationException, but it may or may not see puts made
                        // during the loop.
                        Iterator<Map.Entry<String, ContentData>> iterator = mContentDataMap.entrySet().iterator();

                        while (iterator.hasNext()) {
                            Map.Entry<String, ContentData> entry = iterator.next();
                            ContentData tmpContentData = entry.getValue();

                            if (tmpContentData != null
                                    && tmpContentData.getContentCategoryName() != null
                                    && tmpContentData.getContentCategoryName().equals(strOldCategory)) {
                                tmpContentData.setContentCategoryName(finalNewCategoryInternal);
                                Logger.getInstance().d(TAG, "threadUpdateLocalCategory PackageName = " + tmpContentData.getPackageName() +
                                        " ContentID " + tmpContentData.getContentID() + ", Draft = " + tmpContentData.getIsDraft());
                                mContentDataMap.put(tmpContentData.getPackageName(), tmpContentData);
                            }
                        }

                        mContentFetchListener.onContentFetchComplete(FetchType.FETCH_TYPE_SIDELOAD);

                    }
                });
                threadUpdateLocalCategory.start();
            } else {
                Logger.getInstance().d(TAG, "updateLocalCategory old category is not sideload");
                mListener.OnContentUpdated(
                        "",
                        EventType.EVENT_TYPE_ERROR.getValue(),
                        Utils.convertErrorCode(-2002));
            }
        }

    }

    /**
     * The draft must pass isValidDraft and be present in the map, and strNewCategory must be
     * non-null. Otherwise the error is -2000.
     */
    public void setSideLoadContentCategory(String strDraftContentID, String strNewCategory) {
        Logger.getInstance().d(TAG, "setSideLoadContentCategory " + strDraftContentID + ", " + strNewCategory);
        if (isValidDraft(strDraftContentID)) {

            ContentData findContent = mContentDataMap.get(strDraftContentID);

            if (findContent != null && strNewCategory != null && mCMSCategoryMap != null
                    && mCMSCategoryMap.get(strNewCategory) != null) {
                findContent.setContentCategoryName(strNewCategory);
                mContentDataMap.put(strDraftContentID, findContent);
                // On success the listener is keyed by package name. On failure it is keyed by the
                // draft content ID.
                mListener.OnContentUpdated(
                        findContent.getPackageName(),
                        EventType.EVENT_TYPE_CONTENT_UPDATE.getValue(),
                        "Content Data Update");

                // This runs after the listener call, so the listener fires before the JSON file is
                // rewritten.
                createContentJSONFile();

            }
            else {
                Logger.getInstance().d(TAG, "setSideLoadContentCategory failed " + strDraftContentID + ", " + strNewCategory);
                mListener.OnContentUpdated(
                        strDraftContentID,
                        EventType.EVENT_TYPE_ERROR.getValue(),
                        Utils.convertErrorCode(-2000));
            }

        }
        else {
            Logger.getInstance().d(TAG, "setSideLoadContentCategory no such draft content " + strDraftContentID);
            mListener.OnContentUpdated(
                    strDraftContentID,
                    EventType.EVENT_TYPE_ERROR.getValue(),
                    Utils.convertErrorCode(-2000));
        }

    }

    /**
     * Titles must be unique across all content. A clash reports -2007 and changes nothing.
     */
    public void setSideLoadContentTitle(String strDraftContentID, String strNewTitle) {
        Logger.getInstance().d(TAG, "setSideLoadContentTitle " + strDraftContentID + ", " + strNewTitle);
        if (isValidDraft(strDraftContentID)) {

            ContentData findContent = mContentDataMap.get(strDraftContentID);
            ContentData tmpContentData = null;
            if (findContent != null && strNewTitle != null) {
                // Check if the Title exists
                Iterator<Map.Entry<String, ContentData>> iterator = mContentDataMap.entrySet().iterator();
                // This collects the titles of every content, including this draft's own. Setting a
                // draft's title to its current value is therefore reported as duplicate (-2007).
                Set<String> uniqueTitles = new HashSet<String>();
                while (iterator.hasNext()) {
                    Map.Entry<String, ContentData> entry = iterator.next();
                    tmpContentData = entry.getValue();
                    // ConcurrentHashMap never holds null values, so tmpContentData is non-null
                    // here. A null title may still be added, but it cannot match the non-null
                    // strNewTitle.
                    uniqueTitles.add(tmpContentData.getTitle());
                }

                if (!uniqueTitles.isEmpty() && uniqueTitles.contains(strNewTitle)) {
                    Logger.getInstance().d(TAG, "setSideLoadContentTitle " + strDraftContentID + ", " + strNewTitle + " Title Duplicated");
                    mListener.OnContentUpdated(
                            strDraftContentID,
                            EventType.EVENT_TYPE_ERROR.getValue(),
                            Utils.convertErrorCode(-2007));
                }
                else { // Set the new title
                    findContent.setTitle(strNewTitle);
                    mContentDataMap.put(strDraftContentID, findContent);
                    mListener.OnContentUpdated(
                            findContent.getPackageName(),
                            EventType.EVENT_TYPE_CONTENT_UPDATE.getValue(),
                            "Content Data Update");

                    createContentJSONFile();
                }
            }
            else {
                Logger.getInstance().d(TAG, "setSideLoadContentTitle failed " + strDraftContentID + ", " + strNewTitle);
                mListener.OnContentUpdated(
                        strDraftContentID,
                        EventType.EVENT_TYPE_ERROR.getValue(),
                        Utils.convertErrorCode(-2000));
            }
        }
        else {
            Logger.getInstance().d(TAG, "setSideLoadContentTitle no such draft content " + strDraftContentID);
            mListener.OnContentUpdated(
                    strDraftContentID,
                    EventType.EVENT_TYPE_ERROR.getValue(),
                    Utils.convertErrorCode(-2000));
        }

    }

    /**
     * Moves the image into the temp asset folder and records the new path. An unsupported suffix
     * reports -2006 and a failed move reports -2005.
     */
    public void setSideLoadContentSquare(String strDraftContentID, String strSquarePath) {
        Logger.getInstance().d(TAG, "setSideLoadContentSquare " + strDraftContentID + ", " + strSquarePath);
        if (isValidDraft(strDraftContentID)) {

            // All work, including every listener callback for this request, happens on a new
            // thread. The caller only learns the outcome through mListener.
            Thread threadSetSideLoadContent = new Thread(new Runnable() {

                @Override
                public void run() {

                    ContentData findContent = mContentDataMap.get(strDraftContentID);
                    if (findContent != null) {
                        ImageType imageType = null;
                        // The suffix check is case-sensitive: "a.JPG" is rejected with -2006. Only
                        // ".jpg" and ".png" are accepted.
                        if (strSquarePath.endsWith(".jpg")) {
                            imageType = ImageType.IMAGE_TYPE_JPG;
                        }
                        else if (strSquarePath.endsWith(".png")) {
                            imageType = ImageType.IMAGE_TYPE_PNG;
                        }
                        else { // unsupported image format
                            mListener.OnContentUpdated(
                                    strDraftContentID,
                                    EventType.EVENT_TYPE_ERROR.getValue(),
                                    Utils.convertErrorCode(-2006));
                            return;
                        }

                        // The date part is passed as "", so repeated updates for one package map
                        // to the same temp file name.
                        String strNewSquarePath =
                                Utils.getFormatTempContentAssetFolder(mContext)
                                        + findContent.getComeFrom()
                                        + "_"
                                        + Utils.getFormatedAssetFileName(AssetType.ASSET_TYPE_SQUAREIMAGE,
                                        findContent.getPackageName(), "", imageType);


                        boolean blSuccess = Utils.moveFile(strSquarePath, strNewSquarePath);
                        if (blSuccess) {
                            findContent.setLocalSquareImagePath(strNewSquarePath);
                            mContentDataMap.put(strDraftContentID, findContent);
                            mListener.OnContentUpdated(
                                    findContent.getPackageName(),
                                    EventType.EVENT_TYPE_CONTENT_UPDATE.getValue(),
                                    "Content Data Update");
                        }
                        else {
                            Logger.getInstance().d(TAG, "setSideLoadContentSquare move file failed");
                            mListener.OnContentUpdated(
                                    strDraftContentID,
                                    EventType.EVENT_TYPE_ERROR.getValue(),
                                    Utils.convertErrorCode(-2005));
                        }

                    }
                    else {
                        Logger.getInstance().d(TAG, "setSideLoadContentSquare failed " + strDraftContentID + ", " + strSquarePath);
                        mListener.OnContentUpdated(
                                strDraftContentID,
                                EventType.EVENT_TYPE_ERROR.getValue(),
                                Utils.convertErrorCode(-2000));
                    }
                }
            });
            threadSetSideLoadContent.start();
        }
        else {
            Logger.getInstance().d(TAG, "setSideLoadContentSquare no such draft content " + strDraftContentID);
            mListener.OnContentUpdated(
                    strDraftContentID,
                    EventType.EVENT_TYPE_ERROR.getValue(),
                    Utils.convertErrorCode(-2000));
        }

    }

    /**
     * A null description is rejected with -2000 rather than clearing the field.
     */
    public void setSideLoadContentDesc(String strDraftContentID, String strDescription) {
        Logger.getInstance().d(TAG, "setSideLoadContentDesc " + strDraftContentID + ", " + strDescription);

        if (isValidDraft(strDraftContentID)) {

            ContentData findContent = mContentDataMap.get(strDraftContentID);
            if (findContent != null && strDescription != null) {
                findContent.setContentDesc(strDescription);
                mContentDataMap.put(strDraftContentID, findContent);
                mListener.OnContentUpdated(
                        findContent.getPackageName(),
                        EventType.EVENT_TYPE_CONTENT_UPDATE.getValue(),
                        "Content Data Update");

                createContentJSONFile();

            }
            else {
                Logger.getInstance().d(TAG, "setSideLoadContentDesc failed " + strDraftContentID + ", " + strDescription);
                mListener.OnContentUpdated(
                        strDraftContentID,
                        EventType.EVENT_TYPE_ERROR.getValue(),
                        Utils.convertErrorCode(-2000));
            }

        }
        else {
            Logger.getInstance().d(TAG, "setSideLoadContentDesc no such draft content " + strDraftContentID);
            mListener.OnContentUpdated(
                    strDraftContentID,
                    EventType.EVENT_TYPE_ERROR.getValue(),
                    Utils.convertErrorCode(-2000));
        }

    }


    /**
     * The second argument is stored as name1. A null value is rejected with -2000.
     */
    public void setSideLoadContentName1(String strDraftContentID, String strDescription) {
        Logger.getInstance().d(TAG, "setSideLoadContentName1 " + strDraftContentID + ", " + strDescription);
        if (isValidDraft(strDraftContentID)) {

            ContentData findContent = mContentDataMap.get(strDraftContentID);
            if (findContent != null && strDescription != null) {
                findContent.setContentName1(strDescription);
                mContentDataMap.put(strDraftContentID, findContent);
                mListener.OnContentUpdated(
                        findContent.getPackageName(),
                        EventType.EVENT_TYPE_CONTENT_UPDATE.getValue(),
                        "Content Data Update");
            }
            else {
                Logger.getInstance().d(TAG, "setSideLoadContentName1 failed " + strDraftContentID + ", " + strDescription);
                mListener.OnContentUpdated(
                        strDraftContentID,
                        EventType.EVENT_TYPE_ERROR.getValue(),
                        Utils.convertErrorCode(-2000));
            }

        }
        else {
            Logger.getInstance().d(TAG, "setSideLoadContentName1 no such draft content " + strDraftContentID);
            mListener.OnContentUpdated(
                    strDraftContentID,
                    EventType.EVENT_TYPE_ERROR.getValue(),
                    Utils.convertErrorCode(-2000));
        }

    }

    /**
     * Moves srcPath into the content asset folder and returns the new path, or null.
     */
    private String fileAsset(Context context, ContentData contentData, String srcPath, AssetType assetType) {
        Logger.getInstance().d(TAG, "moveAsset " + srcPath);
        if (srcPath == null) {
            return null;
        }
        // The default gallery path is returned as is and never moved.
        if (srcPath.equals(Consts.SIDELOAD_GALLERY_DefaultPath)) {
            return srcPath;
        }
        String assetLastModifiedDate = contentData.getLastModifiedDate();
        String strPackageName = contentData.getPackageName();
        String assetLocalPath = null;

        if (assetType == AssetType.ASSET_TYPE_SQUAREIMAGE) {
            assetLocalPath = contentData.getLocalSquareImagePath();
        } else {
            // Gallery slots are zero-based while the asset type values are not. For example, a
            // type value of 3 reads slot 2.
            assetLocalPath = contentData.getGalleryLocalPath(assetType.getValue() - 1);
        }

        Logger.getInstance().d(TAG, assetType + " Image for " + strPackageName + " " + assetLocalPath);

        if (srcPath == null) {
            return null;
        }

        ImageType decodedImageType;
        // Any suffix other than ".jpg" is treated as PNG. This differs from
        // setSideLoadContentSquare, which rejects unknown suffixes.
        if (srcPath.endsWith(".jpg")) {
            decodedImageType = ImageType.IMAGE_TYPE_JPG;
        }
        else {
            decodedImageType = ImageType.IMAGE_TYPE_PNG;
        }
        String dstPath = null;
        // Add last modified date into file name
        dstPath = Utils.getFormatContentAssetFolder(context) + contentData.getComeFrom() + "_" +
                Utils.getFormatedAssetFileName(
                        assetType,
                        strPackageName,
                        assetLastModifiedDate,
                        decodedImageType);

        boolean blSuccess = Utils.moveFile(srcPath, dstPath);
        if (blSuccess) {
            Logger.getInstance().d(TAG, "moveAsset success " + srcPath + ", " + dstPath);
            return dstPath;
        }

        // A failed move returns null, the same as a null srcPath, so callers cannot tell the two
        // apart.
        return null;
    }


}
