/*
 * Loads side-loaded content: it reads a JSON text file from the side-load folder only when the
 * file is newer than the recorded load date, translates it into ContentData entries, and merges
 * them into a shared ConcurrentHashMap keyed by package name. Init must run before the task
 * executes, because doInBackground calls ReadFile, which stores the text in mResponse, and
 * parseResponse then translates that field. Images and apks are copied from the side-load folder
 * into the content asset folder under "SL_"-prefixed names, and each entry's local asset paths
 * point at those copies. A final pass clears any path whose file is missing, and onPostExecute
 * only logs the resulting map size.
 */
package com.jalvera.portal.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.jalvera.portal.ContentData;
import com.jalvera.portal.ContentFetchResponse;
import com.jalvera.portal.ContentJsonTranslateResult;
import com.jalvera.portal.ContentJsonTranslator;
import com.jalvera.portal.Utils;
import com.jalvera.portal.common.AssetType;
import com.jalvera.portal.common.ImageType;
import com.jalvera.portal.common.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

/*
 * Perform the side loading of content.
 * When side loading occurs, the content JSON message and assets are read from the side load folder
 * and merged into the content map and the content asset folder.
 */
public class FetchSideLoadContentTask extends AsyncTask<Void, Void, Void> {

    /**
     * Used as the log tag for every message from this task and returned by toString.
     */
    static final String TAG = "jalvera.portal.FetchSideLoadContentTask";

    /**
     * Only a weak reference is kept, so ReadFile and parseResponse each re-fetch the context and
     * return early when it has been collected.
     */
    private WeakReference<Context> mWeakContext;
    /**
     * Map owned by the caller and keyed by package name; parseResponse adds new entries or updates
     * existing ones in place from the background thread.
     */
    private ConcurrentHashMap<String, ContentData> mContentDataHashMap;
    /**
     * Raw JSON text returned by ReadFile; doInBackground calls parseResponse only when it is
     * non-null.
     */
    private String mResponse;

    /**
     * Must be called before the task executes, since ReadFile, parseResponse and onPostExecute
     * dereference both fields without a null check.
     */
    public void Init(Context c, ConcurrentHashMap<String, ContentData> contentDataHashMap) {
        mWeakContext = new WeakReference<>(c);
        mContentDataHashMap = contentDataHashMap;
    }

    /**
     * Returns the whole text of content_json.txt, or null when the context is gone, the file is
     * missing, it is not newer than the recorded date, or any exception occurs while opening or
     * decoding it.
     */
    String ReadFile() {
        String result = null;
        Context context = mWeakContext.get();
        if (context == null) {
            return null;
        }
        try {
            String FilePath = Utils.getFormatSideLoadFolderForAndroid13(context);
            File txtFile = new File(FilePath, "content_json.txt");
            // An equal timestamp counts as already loaded: a file modified at 500 against a
            // recorded 500 is skipped, while 501 is read.
            if (!txtFile.exists() ||
                    txtFile.lastModified() <= Utils.getSideLoadContentJSONModifiedDate(context)) {

                Logger.getInstance().d(TAG, "No Need for SideLoad Content JSON " + txtFile.getPath());
                return null;
            }
            // The modification time is recorded before the read, so it is stored even if opening
            // or decoding below fails.
            Utils.setSideLoadContentJSONDate(context, txtFile.lastModified());
            FileInputStream reader = new FileInputStream(txtFile);

            try {
                FileChannel channel = reader.getChannel();
                // The whole file is mapped read-only from offset 0 to its size and decoded with
                // the device's default charset, not a fixed encoding.
                MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
                result = Charset.defaultCharset().decode(buffer).toString();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closing the stream here also releases its channel, whether or not the decode
                // succeeded.
                reader.close();
            }

        } catch (Exception e) {
            // Failures from opening the file land here; result stays null, so doInBackground skips
            // parsing.
            e.printStackTrace();
        }
        return result;
    }

    /**
     * True for null, or for a name that is neither "." nor ".." and has no path separator:
     * "com.a.b" passes, while "a/b" and "../x" fail because File.getName() returns only their last
     * segment, which differs from the input.
     */
    private static boolean isFileNameComponent(String name) {
        return name == null
                || (!name.equals(".") && !name.equals("..") && name.equals(new File(name).getName()));
    }

    /**
     * Translates mResponse, copies the translator's error into the given response, and merges each
     * translated entry into the map, copying its assets and apk along the way.
     */
    private void parseResponse(ContentFetchResponse resonpse) {
        Context context = mWeakContext.get();
        if (context == null) {
            return;
        }

        String packageName;
        ContentJsonTranslator translator = new ContentJsonTranslator();
        // Reads mResponse rather than a parameter, so ReadFile must have run first.
        ContentJsonTranslateResult translateResult = translator.translate(mResponse);
        resonpse.setError(translateResult.getError());

        Logger.getInstance().i(TAG, "ContentDatas count: " + translateResult.getContentsCount());
        if (translateResult.getContentsCount() > 0) {
            // One timestamp is taken for the whole batch, so every entry merged in this call gets
            // the same last run date.
            Date now = new Date();
            ArrayList<ContentData> contentDatas = translateResult.getContentDatas();
            // The source folder is resolved once; every copy below reads from it.
            String sideLoadFolder = Utils.getFormatSideLoadFolderForAndroid13(context);
            for (int i = 0; i < contentDatas.size(); i++) {
                ContentData contentData = contentDatas.get(i);
                packageName = contentData.getPackageName();
                Logger.getInstance().d(TAG, i + "th ContentData ContentID = " + packageName);
                // All three values end up inside copied file names, so an entry is skipped when
                // any of them could name something other than a single entry in the folder.
                if (!isFileNameComponent(packageName)
                        || !isFileNameComponent(contentData.getVersionCode())
                        || !isFileNameComponent(String.valueOf(contentData.getLastModifiedDate()))) {
                    Logger.getInstance().d(TAG, "Skip side load content with invalid file name part " + packageName);
                    continue;
                }
                // The "SL" origin matters elsewhere: HouseCleaningTask never applies its last-run
                // expiry to entries whose origin is "SL".
                contentData.setSubscribed(1);
                contentData.setLastRunDate(now.getTime());
                contentData.setComeFrom("SL");

                // side loading has only one content json, so the draft file name is the package name
                contentData.setDraftFileName(contentData.getPackageName());

                // An existing entry is updated in place and kept as the map's object; otherwise
                // the translated entry itself is stored.
                ContentData existingContentData = mContentDataHashMap.get(packageName);
                if(existingContentData != null) {
                    // Saved before the update below overwrites it, so the apk comparison further
                    // down still sees the old version code.
                    String existingVersionCode = existingContentData.getVersionCode();
                    // Only strictly newer side-load data replaces metadata and assets: existing
                    // 100 against side-loaded 200 updates, while 200 against 200 leaves the entry
                    // unchanged.
                    if (Long.valueOf(existingContentData.getLastModifiedDate()) < Long.valueOf(contentData.getLastModifiedDate())) { //update
                        existingContentData.setTitle(contentData.getTitle());
                        existingContentData.setContentDesc(contentData.getContentDesc());
                        existingContentData.setVersionName(contentData.getVersionName());
                        existingContentData.setVersionCode(contentData.getVersionCode());
                        existingContentData.setContentName1(contentData.getContentName1());
                        existingContentData.setContentName2(contentData.getContentName2());
                        existingContentData.setContentCategoryName(contentData.getContentCategoryName());
                        existingContentData.setLastModifiedDate(contentData.getLastModifiedDate());
                        existingContentData.setContentBinaryPublishDate(contentData.getContentBinaryPublishDate());
                        existingContentData.setSubscribed(1);
                        existingContentData.setLastRunDate(now.getTime());
                        existingContentData.setComeFrom("SL");
                        existingContentData.setGalleryCount(contentData.getGalleryCount());

                        // Cloud and local paths are first taken from the side-loaded data; the
                        // square image has its own fields, and every other type uses gallery slot
                        // getValue() - 1, so a type whose value is 2 fills slot 1.
                        for (AssetType assetType : AssetType.values()) {
                            if (assetType == AssetType.ASSET_TYPE_SQUAREIMAGE) {
                                existingContentData.setCloudSquareImagePath(contentData.getCloudSquareImagePath());
                                existingContentData.setLocalSquareImagePath(contentData.getLocalSquareImagePath());
                            } else {
                                existingContentData.setGalleryLocalPath(assetType.getValue() - 1, contentData.getGalleryLocalPath(assetType.getValue() - 1));
                                existingContentData.setGalleryCloudPath(assetType.getValue() - 1, contentData.getGalleryCloudPath((assetType.getValue() - 1)));
                            }
                        }


                        // copy assets, named with the modified date
                        for (AssetType assetType : AssetType.values()) {
                            // Each asset is copied from its undated source name to an "SL_" name
                            // that embeds the last modified date, trying JPG first and then PNG.
                            if (assetType == AssetType.ASSET_TYPE_SQUAREIMAGE) {
                                if (Utils.copyFile(
                                        sideLoadFolder,
                                        Utils.getFormatedAssetFileName(assetType, contentData.getPackageName(), null, ImageType.IMAGE_TYPE_JPG),
                                        Utils.getFormatContentAssetFolder(context),
                                        "SL_" + Utils.getFormatedAssetFileName(assetType, contentData.getPackageName(), String.valueOf(contentData.getLastModifiedDate()), ImageType.IMAGE_TYPE_JPG)
                                )) {
                                    existingContentData.setLocalSquareImagePath(
                                            Utils.getFormatContentAssetFolder(context) +
                                                    "SL_" +
                                                    Utils.getFormatedAssetFileName(assetType, contentData.getPackageName(), String.valueOf(contentData.getLastModifiedDate()), ImageType.IMAGE_TYPE_JPG)
                                    );
                                } else { // try PNG
                                    // The copy result is ignored and the PNG path is set anyway;
                                    // the existence pass at the end of the loop clears the path if
                                    // this copy produced no file.
                                    Utils.copyFile(
                                            sideLoadFolder,
                                            Utils.getFormatedAssetFileName(assetType, contentData.getPackageName(), null, ImageType.IMAGE_TYPE_PNG),
                                            Utils.getFormatContentAssetFolder(context),
                                            "SL_" + Utils.getFormatedAssetFileName(assetType, contentData.getPackageName(), String.valueOf(contentData.getLastModifiedDate()), ImageType.IMAGE_TYPE_PNG)
                                    );
                                    existingContentData.setLocalSquareImagePath(
                                            Utils.getFormatContentAssetFolder(context) +
                                                    "SL_" +
                                                    Utils.getFormatedAssetFileName(assetType, contentData.getPackageName(), String.valueOf(contentData.getLastModifiedDate()), ImageType.IMAGE_TYPE_PNG)
                                    );
                                }
                            } else {
                                if (Utils.copyFile(
                                        sideLoadFolder,
                                        Utils.getFormatedAssetFileName(assetType, contentData.getPackageName(), null, ImageType.IMAGE_TYPE_JPG),
                                        Utils.getFormatContentAssetFolder(context),
                                        "SL_" + Utils.getFormatedAssetFileName(assetType, contentData.getPackageName(), String.valueOf(contentData.getLastModifiedDate()), ImageType.IMAGE_TYPE_JPG)
                                )) {
                                    existingContentData.setGalleryLocalPath(assetType.getValue() - 1,
                                            Utils.getFormatContentAssetFolder(context) +
                                                    "SL_" +
                                                    Utils.getFormatedAssetFileName(assetType, contentData.getPackageName(), String.valueOf(contentData.getLastModifiedDate()), ImageType.IMAGE_TYPE_JPG)
                                    );
                                } else { // try PNG
                                    Utils.copyFile(
                                            sideLoadFolder,
                                            Utils.getFormatedAssetFileName(assetType, contentData.getPackageName(), null, ImageType.IMAGE_TYPE_PNG),
                                            Utils.getFormatContentAssetFolder(context),
                                            "SL_" + Utils.getFormatedAssetFileName(assetType, contentData.getPackageName(), String.valueOf(contentData.getLastModifiedDate()), ImageType.IMAGE_TYPE_PNG)
                                    );
                                    existingContentData.setGalleryLocalPath(assetType.getValue() - 1,
                                            Utils.getFormatContentAssetFolder(context) +
                                                    "SL_" +
                                                    Utils.getFormatedAssetFileName(assetType, contentData.getPackageName(), String.valueOf(contentData.getLastModifiedDate()), ImageType.IMAGE_TYPE_PNG)
                                    );
                                }
                            }
                        }
                    }

                    // Compares the version code from before the metadata update above. Both codes
                    // must parse as int, and a NumberFormatException is not caught in this method.
                    if(Integer.parseInt(existingVersionCode) < Integer.parseInt(contentData.getVersionCode())) { //copy new apk
                        // This runs whether or not the metadata was updated, and copies only when
                        // the side-loaded version code is higher: old "3" and new "5" copy
                        // pkg_5.apk to SL_pkg_5.apk.
                        Utils.copyFile(
                                sideLoadFolder,
                                contentData.getPackageName() + "_" + contentData.getVersionCode() + ".apk",
                                Utils.getFormatContentAssetFolder(context),
                                "SL_" + contentData.getPackageName() + "_" + contentData.getVersionCode() + ".apk"
                        );
                    }

                    // From here on the map's existing object is checked and re-put, so references
                    // to it held elsewhere see the update.
                    contentData = existingContentData;
                } else  {
                    // copy assets, named with the modified date
                    for (AssetType assetType : AssetType.values()) {
                        // For a package not yet in the map, the same JPG-then-PNG copy runs, with
                        // the paths written into the new entry.
                        if (assetType == AssetType.ASSET_TYPE_SQUAREIMAGE) {
                            if (Utils.copyFile(
                                    sideLoadFolder,
                                    Utils.getFormatedAssetFileName(assetType, contentData.getPackageName(), null, ImageType.IMAGE_TYPE_JPG),
                                    Utils.getFormatContentAssetFolder(context),
                                    "SL_" + Utils.getFormatedAssetFileName(assetType, contentData.getPackageName(), String.valueOf(contentData.getLastModifiedDate()), ImageType.IMAGE_TYPE_JPG)
                            )) {
                                contentData.setLocalSquareImagePath(
                                        Utils.getFormatContentAssetFolder(context) +
                                                "SL_" +
                                                Utils.getFormatedAssetFileName(assetType, contentData.getPackageName(), String.valueOf(contentData.getLastModifiedDate()), ImageType.IMAGE_TYPE_JPG)
                                );
                            } else { // try PNG
                                Utils.copyFile(
                                        sideLoadFolder,
                                        Utils.getFormatedAssetFileName(assetType, contentData.getPackageName(), null, ImageType.IMAGE_TYPE_PNG),
                                        Utils.getFormatContentAssetFolder(context),
                                        "SL_" + Utils.getFormatedAssetFileName(assetType, contentData.getPackageName(), String.valueOf(contentData.getLastModifiedDate()), ImageType.IMAGE_TYPE_PNG)
                                );
                                contentData.setLocalSquareImagePath(
                                        Utils.getFormatContentAssetFolder(context) +
                                                "SL_" +
                                                Utils.getFormatedAssetFileName(assetType, contentData.getPackageName(), String.valueOf(contentData.getLastModifiedDate()), ImageType.IMAGE_TYPE_PNG)
                                );
                            }
                        } else {
                            if (Utils.copyFile(
                                    sideLoadFolder,
                                    Utils.getFormatedAssetFileName(assetType, contentData.getPackageName(), null, ImageType.IMAGE_TYPE_JPG),
                                    Utils.getFormatContentAssetFolder(context),
                                    "SL_" + Utils.getFormatedAssetFileName(assetType, contentData.getPackageName(), String.valueOf(contentData.getLastModifiedDate()), ImageType.IMAGE_TYPE_JPG)
                            )) {
                                contentData.setGalleryLocalPath(assetType.getValue() - 1,
                                        Utils.getFormatContentAssetFolder(context) +
                                                "SL_" +
                                                Utils.getFormatedAssetFileName(assetType, contentData.getPackageName(), String.valueOf(contentData.getLastModifiedDate()), ImageType.IMAGE_TYPE_JPG)
                                );
                            } else { // try PNG
                                Utils.copyFile(
                                        sideLoadFolder,
                                        Utils.getFormatedAssetFileName(assetType, contentData.getPackageName(), null, ImageType.IMAGE_TYPE_PNG),
                                        Utils.getFormatContentAssetFolder(context),
                                        "SL_" + Utils.getFormatedAssetFileName(assetType, contentData.getPackageName(), String.valueOf(contentData.getLastModifiedDate()), ImageType.IMAGE_TYPE_PNG)
                                );
                                contentData.setGalleryLocalPath(assetType.getValue() - 1,
                                        Utils.getFormatContentAssetFolder(context) +
                                                "SL_" +
                                                Utils.getFormatedAssetFileName(assetType, contentData.getPackageName(), String.valueOf(contentData.getLastModifiedDate()), ImageType.IMAGE_TYPE_PNG)
                                );
                            }
                        }
                    }
                    // A new package always gets its apk copied, named from the package and its
                    // version code, with no version comparison.
                    Utils.copyFile(
                            sideLoadFolder,
                            contentData.getPackageName() + "_" + contentData.getVersionCode() + ".apk",
                            Utils.getFormatContentAssetFolder(context),
                            "SL_" + contentData.getPackageName() + "_" + contentData.getVersionCode() + ".apk"
                    );
                }

                // Clears every local path that is null or points at a missing file, so failed
                // copies or absent sources never leave a stale path in the map.
                for (AssetType assetType : AssetType.values()) {
                    if (assetType == AssetType.ASSET_TYPE_SQUAREIMAGE) {
                        if (contentData.getLocalSquareImagePath() != null) {
                            File assetFile = new File(contentData.getLocalSquareImagePath());
                            if (!assetFile.exists()) {
                                contentData.setLocalSquareImagePath(null);
                            }
                        } else {
                            contentData.setLocalSquareImagePath(null);
                        }
                    } else {
                        Logger.getInstance().d(TAG, packageName + " " + assetType.getValue() + " " + contentData.getGalleryLocalPath(assetType.getValue() - 1));
                        if (contentData.getGalleryLocalPath(assetType.getValue() - 1) != null) {
                            File assetFile = new File(contentData.getGalleryLocalPath(assetType.getValue() - 1));
                            if (!assetFile.exists()) {
                                contentData.setGalleryLocalPath(assetType.getValue() - 1, null);
                            }
                        } else {
                            contentData.setGalleryLocalPath(assetType.getValue() - 1, null);
                        }
                    }
                }

                // Re-putting an updated existing entry stores the same object under the same key.
                mContentDataHashMap.put(packageName, contentData);
            }
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        ContentFetchResponse response = new ContentFetchResponse();
        mResponse = ReadFile();
        if (mResponse != null) {
            parseResponse(response);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Runs on the main thread after doInBackground; it only logs how many entries the shared
        // map now holds.
        Logger.getInstance().d(TAG, "FETCH_TYPE_SL content size = " + mContentDataHashMap.size());
        super.onPostExecute(aVoid);
    }

    @Override
    public String toString(){
        // Returns the log tag, so the task prints by its tag name.
        return TAG;
    }
}
