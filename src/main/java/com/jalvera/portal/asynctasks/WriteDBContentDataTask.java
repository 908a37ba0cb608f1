/*
 * Writes a map of ContentData entries into the ContentData table on a background thread, updating
 * the row that has the same content id and current account, or inserting one when no row matches.
 * Init must run before execute, because doInBackground reads the weakly held context and the map
 * that Init stores. All rows from one run share a single transaction, so an exception on any entry
 * discards the whole batch. Drafts and entries for the two excluded package names are skipped.
 */
package com.jalvera.portal.asynctasks;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.jalvera.portal.CMSDataDBHelper;
import com.jalvera.portal.ContentData;
import com.jalvera.portal.common.Logger;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WriteDBContentDataTask extends AsyncTask<Void, Integer, Void> {
    private static final String TAG = "jalvera.portal.WriteDBContentDataTask";

    /**
     * Held weakly so the creating activity can be collected while the task is pending; get() then
     * returns null.
     */
    private WeakReference<Context> mWeakContext;
    /**
     * The caller's map itself, not a copy, so entries the caller adds or removes before or during
     * the loop can change what gets written.
     */
    ConcurrentHashMap<String, ContentData> mContentDataHashMap;

    public void Init( ConcurrentHashMap<String, ContentData>  contentDataHashMap, Context context) {
        Logger.getInstance().d(TAG, "WriteDBContentDataTask Init");

        /*This is needed so the activity that creates this class can be deleted and this object
        still has a context, this allow it not to just get the values, but also to do with them
        what is needed.*/
        mWeakContext = new WeakReference<>(context);
        mContentDataHashMap = contentDataHashMap;
    }

    @Override
    public String toString() {
        return "jalvera.portal.WriteDBContentDataTask";
    }


    @Override
    protected Void doInBackground(Void... params) {

        // Read once here for the helper lookup; the account lookup below calls get() again.
        final Context context = mWeakContext.get();
        Logger.getInstance().d(TAG, "WriteDBContentDataTask doInBackground");

        CMSDataDBHelper dbHelper = CMSDataDBHelper.getInstance(context);
        // Without a helper nothing is opened, so the task ends with no transaction to close.
        if(dbHelper == null)
            return null;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        // One ContentValues is reused for every entry. Each pass puts the same full set of keys,
        // so no value from the previous entry survives into the next row.
        ContentValues values = new ContentValues();

        // An empty map ends the transaction without marking it successful and closes the database,
        // so nothing is committed.
        if (mContentDataHashMap.isEmpty()) {
            db.endTransaction();
            db.close();
            return null;
        }

        try {
            int rows = 0;
            // ConcurrentHashMap iterators are weakly consistent, so concurrent changes to the map
            // do not throw here but may or may not be seen.
            Iterator<Map.Entry<String, ContentData>> it = mContentDataHashMap.entrySet().iterator();
            // Fetched once per run, so every row written in this batch carries the same Account
            // value.
            String accountEncrypted = LoginTask.getCurrentAccountEncrypted(mWeakContext.get());
            while (it.hasNext()) {
                Map.Entry<String, ContentData> entry = it.next();

                ContentData contentData = entry.getValue();
                Logger.getInstance().d(TAG, "mContentDataMap PackageName " + contentData.getPackageName());

                // Default scene, mini launcher and drafts are not stored.
                if (contentData.getPackageName().equals("com.jalvera.defaultscene") || contentData.getPackageName().equals
                        ("com.jalvera.minilauncher") || contentData.getIsDraft()) {
                    // Skipped entries are never written, and an existing row for them is left
                    // unchanged.
                    continue;
                }
                values.put("ContentID", contentData.getContentID());
                values.put("Account", accountEncrypted);
                values.put("PackageName", contentData.getPackageName());
                values.put("Title", contentData.getTitle());
                values.put("CategoryName", contentData.getContentCategoryName());
                values.put("Desc", contentData.getContentDesc());
                values.put("Name1", contentData.getContentName1());
                values.put("Name2", contentData.getContentName2());
                values.put("LastModifiedDate", contentData.getLastModifiedDate());
                values.put("BinaryPublishDate", contentData.getContentBinaryPublishDate());
                values.put("LastRunDate", contentData.getLastRunDate());
                values.put("ComeFrom", contentData.getComeFrom());
                values.put("Subscribed", contentData.getSubscribed());
                values.put("Version", contentData.getVersionCode());
                values.put("VersionName", contentData.getVersionName());
                values.put("InstallSize", contentData.getInstallSize());

                // Cloud and local square image paths.
                values.put("CloudSquareImagePath", contentData.getCloudSquareImagePath());
                values.put("LocalSquareImagePath", contentData.getLocalSquareImagePath());

                // Gallery image paths.
                values.put("GalleryCount", contentData.getGalleryCount());
                // Gallery index n maps to column suffix n+1. For example, getGalleryCloudPath(0)
                // fills GalleryCloudPath01 and index 7 fills GalleryCloudPath08, so only eight
                // slots are stored per entry.
                values.put("GalleryCloudPath01", contentData.getGalleryCloudPath(0));
                values.put("GalleryLocalPath01", contentData.getGalleryLocalPath(0));
                values.put("GalleryCloudPath02", contentData.getGalleryCloudPath(1));
                values.put("GalleryLocalPath02", contentData.getGalleryLocalPath(1));
                values.put("GalleryCloudPath03", contentData.getGalleryCloudPath(2));
                values.put("GalleryLocalPath03", contentData.getGalleryLocalPath(2));
                values.put("GalleryCloudPath04", contentData.getGalleryCloudPath(3));
                values.put("GalleryLocalPath04", contentData.getGalleryLocalPath(3));
                values.put("GalleryCloudPath05", contentData.getGalleryCloudPath(4));
                values.put("GalleryLocalPath05", contentData.getGalleryLocalPath(4));
                values.put("GalleryCloudPath06", contentData.getGalleryCloudPath(5));
                values.put("GalleryLocalPath06", contentData.getGalleryLocalPath(5));
                values.put("GalleryCloudPath07", contentData.getGalleryCloudPath(6));
                values.put("GalleryLocalPath07", contentData.getGalleryLocalPath(6));
                values.put("GalleryCloudPath08", contentData.getGalleryCloudPath(7));
                values.put("GalleryLocalPath08", contentData.getGalleryLocalPath(7));

                // Gallery titles.
                values.put("GalleryTitle01", contentData.getGalleryTitle(0));
                values.put("GalleryTitle02", contentData.getGalleryTitle(1));
                values.put("GalleryTitle03", contentData.getGalleryTitle(2));
                values.put("GalleryTitle04", contentData.getGalleryTitle(3));
                values.put("GalleryTitle05", contentData.getGalleryTitle(4));
                values.put("GalleryTitle06", contentData.getGalleryTitle(5));
                values.put("GalleryTitle07", contentData.getGalleryTitle(6));
                values.put("GalleryTitle08", contentData.getGalleryTitle(7));

                values.put("ApkDownloaded", contentData.getAPKDownloaded());
                values.put("ApkFileName", contentData.getDraftFileName());
                values.put("Author", contentData.getAuthor());
                // The boolean is stored as an integer, so true becomes 1 and false becomes 0.
                values.put("FreeVisibility", (contentData.getFreeModeVisibility() ? 1 : 0));

                // Upsert by content id and account. If content id 42 already has a row for this
                // account, update returns 1 and that row is overwritten; otherwise it returns 0
                // and the branch below inserts a new row.
                rows = db.update("ContentData",
                        values,
                        "ContentID = ? AND Account = ? ",
                        new String[]{String.valueOf(contentData.getContentID()),
                                String.valueOf(accountEncrypted)});
                Logger.getInstance().d(TAG, "values = " + values);
                if (rows <= 0) {
                    db.insert("ContentData", null, values);
                    Logger.getInstance().d(TAG, "Insert DB success");
                } else {
                    Logger.getInstance().d(TAG, "Update DB success");
                }
            }

            // Only reached when every entry was processed. This mark is what makes endTransaction
            // commit instead of roll back.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // An exception skips setTransactionSuccessful, so endTransaction rolls back every row
            // already written in this run.
            e.printStackTrace();
        } finally {
            try {
                // Wrapped in its own try so that a failure while ending the transaction still lets
                // close run.
                db.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
            db.close();
        }

        return null;
    }
}
