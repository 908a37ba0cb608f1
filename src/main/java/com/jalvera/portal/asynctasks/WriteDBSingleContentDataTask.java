/*
 * Stores one ContentData record in the ContentData table on a background thread, updating the row
 * with the same content id and current account, or inserting one when the update changes no row.
 * Init must run before execute or toString, because both read the record that Init stores. A
 * collected context, a null record, a draft or either excluded package name ends the task before
 * the database is opened. The write runs in its own transaction, which is rolled back if any step
 * throws.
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

public class WriteDBSingleContentDataTask extends AsyncTask<Void, Integer, Void> {

    private static final String TAG = "jalvera.portal.WriteDBSingleContentDataTask";

    /**
     * Held weakly so the creating activity can be collected. get() then returns null, and
     * doInBackground exits early.
     */
    private WeakReference<Context> mWeakContext;
    /**
     * Read by doInBackground and by toString, which calls getPackageName on it, so it must be set
     * first.
     */
    private ContentData mContentData;

    public void Init(ContentData contentData, Context context) {

        /*This is needed so the activity that creates this class can be deleted and this object
        still has a context, this allow it not to just get the values, but also to do with them
        what is needed.*/
        mWeakContext = new WeakReference<>(context);
        mContentData = contentData;
    }

    @Override
    public String toString() {
        // Adds the package name so that log lines can tell apart several pending tasks of this
        // type.
        return "jalvera.portal.WriteDBSingleContentDataTask " + mContentData.getPackageName();
    }


    @Override
    protected Void doInBackground(Void... params) {

        final Context context = mWeakContext.get();
        Logger.getInstance().d(TAG, "doInBackground");

        // Checked before anything else so that a collected context or a missing record never opens
        // the database.
        if (context == null || mContentData == null) {
            return null;
        }

        // Default scene, mini launcher and drafts are not stored.
        if (mContentData.getPackageName().equals("com.jalvera.defaultscene") || mContentData.getPackageName().equals
                ("com.jalvera.minilauncher") || mContentData.getIsDraft()) {
            return null;
        }

        CMSDataDBHelper dbHelper = CMSDataDBHelper.getInstance(context);
        if(dbHelper == null)
            return null;

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // The transaction is begun before the try, so the finally block can always end it.
        db.beginTransaction();
        ContentValues values = new ContentValues();
        // A second get() on the weak reference, which was already checked non-null above.
        String accountEncrypted = LoginTask.getCurrentAccountEncrypted(mWeakContext.get());

        try {

            int rows = 0;

            Logger.getInstance().d(TAG, "mContentDataMap PackageName " +
                    mContentData.getPackageName());

            // Same column set and key names as the batch writer, so rows from either task share
            // one layout.
            values.put("ContentID", mContentData.getContentID());
            values.put("Account", accountEncrypted);
            values.put("PackageName", mContentData.getPackageName());
            values.put("Title", mContentData.getTitle());
            values.put("CategoryName", mContentData.getContentCategoryName());
            values.put("Desc", mContentData.getContentDesc());
            values.put("Name1", mContentData.getContentName1());
            values.put("Name2", mContentData.getContentName2());
            values.put("LastModifiedDate", mContentData.getLastModifiedDate());
            values.put("BinaryPublishDate", mContentData.getContentBinaryPublishDate());
            values.put("LastRunDate", mContentData.getLastRunDate());
            values.put("ComeFrom", mContentData.getComeFrom());
            values.put("Subscribed", mContentData.getSubscribed());
            values.put("Version", mContentData.getVersionCode());
            values.put("VersionName", mContentData.getVersionName());
            values.put("InstallSize", mContentData.getInstallSize());

            // Cloud and local square image paths.
            values.put("CloudSquareImagePath", mContentData.getCloudSquareImagePath());
            values.put("LocalSquareImagePath", mContentData.getLocalSquareImagePath());

            // Gallery image paths.
            values.put("GalleryCount", mContentData.getGalleryCount());
            // Gallery index n fills the column with suffix n+1. For example, index 0 fills
            // GalleryCloudPath01 and index 7 fills GalleryCloudPath08.
            values.put("GalleryCloudPath01", mContentData.getGalleryCloudPath(0));
            values.put("GalleryLocalPath01", mContentData.getGalleryLocalPath(0));
            values.put("GalleryCloudPath02", mContentData.getGalleryCloudPath(1));
            values.put("GalleryLocalPath02", mContentData.getGalleryLocalPath(1));
            values.put("GalleryCloudPath03", mContentData.getGalleryCloudPath(2));
            values.put("GalleryLocalPath03", mContentData.getGalleryLocalPath(2));
            values.put("GalleryCloudPath04", mContentData.getGalleryCloudPath(3));
            values.put("GalleryLocalPath04", mContentData.getGalleryLocalPath(3));
            values.put("GalleryCloudPath05", mContentData.getGalleryCloudPath(4));
            values.put("GalleryLocalPath05", mContentData.getGalleryLocalPath(4));
            values.put("GalleryCloudPath06", mContentData.getGalleryCloudPath(5));
            values.put("GalleryLocalPath06", mContentData.getGalleryLocalPath(5));
            values.put("GalleryCloudPath07", mContentData.getGalleryCloudPath(6));
            values.put("GalleryLocalPath07", mContentData.getGalleryLocalPath(6));
            values.put("GalleryCloudPath08", mContentData.getGalleryCloudPath(7));
            values.put("GalleryLocalPath08", mContentData.getGalleryLocalPath(7));

            // Gallery titles.
            values.put("GalleryTitle01", mContentData.getGalleryTitle(0));
            values.put("GalleryTitle02", mContentData.getGalleryTitle(1));
            values.put("GalleryTitle03", mContentData.getGalleryTitle(2));
            values.put("GalleryTitle04", mContentData.getGalleryTitle(3));
            values.put("GalleryTitle05", mContentData.getGalleryTitle(4));
            values.put("GalleryTitle06", mContentData.getGalleryTitle(5));
            values.put("GalleryTitle07", mContentData.getGalleryTitle(6));
            values.put("GalleryTitle08", mContentData.getGalleryTitle(7));

            values.put("ApkDownloaded", mContentData.getAPKDownloaded());
            values.put("ApkFileName", mContentData.getDraftFileName());
            values.put("Author", mContentData.getAuthor());
            // The boolean is stored as 1 for true and 0 for false.
            values.put("FreeVisibility", (mContentData.getFreeModeVisibility() ? 1 : 0));

            // The row is matched on both content id and account, so the same content saved under
            // another account gets a separate row.
            rows = db.update("ContentData",
                    values,
                    "ContentID = ? AND Account = ? ",
                    new String[]{String.valueOf(mContentData.getContentID()),
                            String.valueOf(accountEncrypted)});
            Logger.getInstance().d(TAG, "values = " + values);
            // update returns the count of changed rows. A count of 0 means no row matched, so the
            // record is inserted instead.
            if (rows <= 0) {
                db.insert("ContentData", null, values);
                Logger.getInstance().d(TAG, "Insert DB success");
            } else {
                Logger.getInstance().d(TAG, "Update DB success");
            }

            // Without this mark, endTransaction in the finally block rolls the write back.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // An exception lands here before setTransactionSuccessful, so the update or insert is
            // undone.
            e.printStackTrace();
        } finally {
            try {
                // Caught separately so that close still runs if ending the transaction throws.
                db.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
            db.close();
        }

        return null;
    }
}
