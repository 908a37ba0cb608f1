/*
 * Loads the signed-in account's content records from the local SQLite table into a caller-supplied
 * map, off the main thread. A caller creates the task, calls Init with a Context and the target
 * ConcurrentHashMap, then executes it. doInBackground turns each matching row into a ContentData
 * keyed by package name, and onPostExecute only logs the resulting map size. Both the context and
 * the map are held through weak references, so if either has been collected before the work starts
 * the task returns without opening the database. Gallery and square-image local paths are checked
 * against the file system while rows are read.
 */
package com.jalvera.portal.asynctasks;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.jalvera.portal.CMSDataDBHelper;
import com.jalvera.portal.ContentData;
import com.jalvera.portal.common.Consts;
import com.jalvera.portal.common.Logger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The result type is Void because all output goes into the map handed to Init rather than being
 * returned.
 */
public class ReadDBContentDataTask extends AsyncTask<Void, Integer, Void> {

    /**
     * Receives one entry per row. The map is never cleared first, so entries already present stay,
     * and a row whose package name matches an existing key replaces that entry.
     */
    private WeakReference<ConcurrentHashMap<String, ContentData>> mWeakContentDataMap;
    /**
     * Held weakly so the task does not keep its Context alive. It is also used to fetch the
     * encrypted account value for the query filter.
     */
    private WeakReference<Context> mWeakContext;
    /**
     * Log tag for every message here, and the value returned by toString.
     */
    private static final String TAG = "jalvera.portal.ReadDBContentDataTask";

    /**
     * Takes no arguments. Init must be called before execute, because doInBackground dereferences
     * both weak-reference fields and they stay null until Init runs.
     */
    public ReadDBContentDataTask() {

    }

    /**
     * Only stores the two references; calling it again before execution replaces them. Nothing is
     * validated here, so a null context or map only shows up later as the early return in
     * doInBackground.
     */
    public void Init(Context context, ConcurrentHashMap<String, ContentData> targetTable) {
        mWeakContentDataMap = new WeakReference<ConcurrentHashMap<String, ContentData>>(targetTable);
        mWeakContext = new WeakReference<Context>(context);
    }

    @Override
    protected Void doInBackground(Void... params) {

        Logger.getInstance().d(TAG, "doInBackground");

        // Either referent may have been collected between Init and this background run. In that
        // case nothing is queried and the map is left exactly as it was.
        if (mWeakContext.get() == null || mWeakContentDataMap.get() == null) {
            return null;
        }

        // Gets the shared helper for this context and opens a readable connection, which every
        // later exit path closes.
        CMSDataDBHelper helper = CMSDataDBHelper.getInstance(mWeakContext.get());
        // The query selects every listed column and binds the Account filter to the current
        // account in encrypted form, so stored rows must hold the account in that same form to
        // match. No ordering is requested, so rows arrive in whatever order SQLite returns them.
        SQLiteDatabase db = helper.getReadableDatabase();

        // Only rows that belong to the currently logged-in account
        Cursor result = db.query("ContentData",
                new String[]{"_id",
                        "ContentID",
                        "PackageName",
                        "Title",
                        "CategoryName",
                        "Desc",
                        "Name1",
                        "Name2",
                        "LastModifiedDate",
                        "BinaryPublishDate",
                        "LastRunDate",
                        "ComeFrom",
                        "Subscribed",
                        "Version",
                        "VersionName",
                        "VersionDate",
                        "InstallSize",
                        "LocalContentPath",
                        "CloudSquareImagePath",
                        "LocalSquareImagePath",
                        "IsContentUpdated",

                        "GalleryCount",
                        "GalleryCloudPath01",
                        "GalleryLocalPath01",
                        "GalleryCloudPath02",
                        "GalleryLocalPath02",
                        "GalleryCloudPath03",
                        "GalleryLocalPath03",
                        "GalleryCloudPath04",
                        "GalleryLocalPath04",
                        "GalleryCloudPath05",
                        "GalleryLocalPath05",
                        "GalleryCloudPath06",
                        "GalleryLocalPath06",
                        "GalleryCloudPath07",
                        "GalleryLocalPath07",
                        "GalleryCloudPath08",
                        "GalleryLocalPath08",
                        "GalleryTitle01",
                        "GalleryTitle02",
                        "GalleryTitle03",
                        "GalleryTitle04",
                        "GalleryTitle05",
                        "GalleryTitle06",
                        "GalleryTitle07",
                        "GalleryTitle08",
                        "ApkDownloaded",
                        "ApkFileName",
                        "Author",
                        "FreeVisibility",
                },

                "Account = ?", new String[]{String.valueOf(LoginTask.getCurrentAccountEncrypted(mWeakContext.get()))}, null, null, null
        );

        // With no cursor there is nothing to close but the connection.
        if (result == null) {
            Logger.getInstance().d(TAG, "cursor is null");
            db.close();
            return null;
        }

        // With zero rows the loop must not start, since moveToFirst would fail and every getter
        // would be out of range. Cursor and connection are closed here because the finally block
        // below is not reached on this path.
        if (result.getCount() <= 0) {
            Logger.getInstance().d(TAG, "cursor is empty");
            result.close();
            db.close();
            return null;
        }

        try {
            Logger.getInstance().d(TAG, "cursor count = " + result.getCount());
            // The count is positive here, so this lands on the first row and the do-while reads it
            // before the first moveToNext.
            result.moveToFirst();

            // Column indexes are looked up once, outside the loop, and reused for every row. Each
            // name matches one requested in the query projection.
            final int nIndex_of_ContentID = result.getColumnIndex("ContentID");
            final int nIndexOfPackageName = result.getColumnIndex("PackageName");
            final int nIndexOfTitle = result.getColumnIndex("Title");
            final int nIndexOfCategoryName = result.getColumnIndex("CategoryName");
            final int nIndexOfDesc = result.getColumnIndex("Desc");
            final int nIndexOfName1 = result.getColumnIndex("Name1");
            final int nIndexOfName2 = result.getColumnIndex("Name2");
            final int nIndexOfLastModifiedDate = result.getColumnIndex("LastModifiedDate");
            final int nIndexOfBinaryPublishDate = result.getColumnIndex("BinaryPublishDate");
            final int nIndexOfLastRunDate = result.getColumnIndex("LastRunDate");
            final int nIndexOfComeFrom = result.getColumnIndex("ComeFrom");
            final int nIndexOfSubscribed = result.getColumnIndex("Subscribed");
            final int nIndexOfVersion = result.getColumnIndex("Version");
            final int nIndexOfVersionName = result.getColumnIndex("VersionName");
            final int nIndexOfVersionDate = result.getColumnIndex("VersionDate");
            final int nIndexOfInstallSize = result.getColumnIndex("InstallSize");

            final int nIndexOfCloudSquareImagePath = result.getColumnIndex("CloudSquareImagePath");
            final int nIndexOfLocalSquareImagePath = result.getColumnIndex("LocalSquareImagePath");

            final int nIndexOfIsContentUpdated = result.getColumnIndex("IsContentUpdated");

            final int nIndexOfGalleryCount = result.getColumnIndex(("GalleryCount"));

            final int nIndexOfGalleryCloudPath01 = result.getColumnIndex(("GalleryCloudPath01"));
            final int nIndexOfGalleryLocalPath01 = result.getColumnIndex(("GalleryLocalPath01"));
            final int nIndexOfGalleryCloudPath02 = result.getColumnIndex(("GalleryCloudPath02"));
            final int nIndexOfGalleryLocalPath02 = result.getColumnIndex(("GalleryLocalPath02"));
            final int nIndexOfGalleryCloudPath03 = result.getColumnIndex(("GalleryCloudPath03"));
            final int nIndexOfGalleryLocalPath03 = result.getColumnIndex(("GalleryLocalPath03"));
            final int nIndexOfGalleryCloudPath04 = result.getColumnIndex(("GalleryCloudPath04"));
            final int nIndexOfGalleryLocalPath04 = result.getColumnIndex(("GalleryLocalPath04"));
            final int nIndexOfGalleryCloudPath05 = result.getColumnIndex(("GalleryCloudPath05"));
            final int nIndexOfGalleryLocalPath05 = result.getColumnIndex(("GalleryLocalPath05"));
            final int nIndexOfGalleryCloudPath06 = result.getColumnIndex(("GalleryCloudPath06"));
            final int nIndexOfGalleryLocalPath06 = result.getColumnIndex(("GalleryLocalPath06"));
            final int nIndexOfGalleryCloudPath07 = result.getColumnIndex(("GalleryCloudPath07"));
            final int nIndexOfGalleryLocalPath07 = result.getColumnIndex(("GalleryLocalPath07"));
            final int nIndexOfGalleryCloudPath08 = result.getColumnIndex(("GalleryCloudPath08"));
            final int nIndexOfGalleryLocalPath08 = result.getColumnIndex(("GalleryLocalPath08"));

            final int nIndexOfGalleryTitle01 = result.getColumnIndex(("GalleryTitle01"));
            final int nIndexOfGalleryTitle02 = result.getColumnIndex(("GalleryTitle02"));
            final int nIndexOfGalleryTitle03 = result.getColumnIndex(("GalleryTitle03"));
            final int nIndexOfGalleryTitle04 = result.getColumnIndex(("GalleryTitle04"));
            final int nIndexOfGalleryTitle05 = result.getColumnIndex(("GalleryTitle05"));
            final int nIndexOfGalleryTitle06 = result.getColumnIndex(("GalleryTitle06"));
            final int nIndexOfGalleryTitle07 = result.getColumnIndex(("GalleryTitle07"));
            final int nIndexOfGalleryTitle08 = result.getColumnIndex(("GalleryTitle08"));

            final int nIndexOfApkDownloaded = result.getColumnIndex("ApkDownloaded");
            final int nIndexOfApkFileName = result.getColumnIndex("ApkFileName");
            final int nIndexOfAuthor = result.getColumnIndex("Author");
            final int nIndexOfFreeVisibility = result.getColumnIndex("FreeVisibility");

            Logger.getInstance().d(TAG, "nIndexOfComeFrom = " + nIndexOfComeFrom);

            // Each pass builds a fresh ContentData from the current row. The loop ends when
            // moveToNext returns false after the last row.
            do {
                final ContentData data = new ContentData();

                data.setContentID(result.getString(nIndex_of_ContentID));
                data.setPackageName(result.getString(nIndexOfPackageName));
                data.setTitle(result.getString(nIndexOfTitle));
                data.setContentCategoryName(result.getString(nIndexOfCategoryName));
                data.setContentDesc(result.getString(nIndexOfDesc));
                data.setContentName1(result.getString(nIndexOfName1));
                data.setContentName2(result.getString(nIndexOfName2));

                // These two dates are read as integers and stored as their decimal string, so a
                // stored 1500 becomes "1500". LastRunDate below keeps the long value instead.
                data.setLastModifiedDate(String.valueOf(result.getLong(nIndexOfLastModifiedDate)));
                data.setContentBinaryPublishDate(String.valueOf(result.getLong(nIndexOfBinaryPublishDate)));

                data.setLastRunDate(result.getLong(nIndexOfLastRunDate));
                data.setComeFrom(result.getString(nIndexOfComeFrom));
                data.setSubscribed(result.getInt(nIndexOfSubscribed));
                data.setVersionCode(result.getString(nIndexOfVersion));
                data.setVersionName(result.getString(nIndexOfVersionName));
                data.setInstallSize(result.getString(nIndexOfInstallSize));
                data.setGalleryCount(result.getInt(nIndexOfGalleryCount));

                // Gallery columns are numbered 01 to 08 but the setters take zero-based slots, so
                // GalleryTitle01 goes to slot 0 and GalleryTitle08 to slot 7. The same mapping
                // applies to the cloud and local paths.
                data.setGalleryTitle(0, result.getString(nIndexOfGalleryTitle01));
                data.setGalleryTitle(1, result.getString(nIndexOfGalleryTitle02));
                data.setGalleryTitle(2, result.getString(nIndexOfGalleryTitle03));
                data.setGalleryTitle(3, result.getString(nIndexOfGalleryTitle04));
                data.setGalleryTitle(4, result.getString(nIndexOfGalleryTitle05));
                data.setGalleryTitle(5, result.getString(nIndexOfGalleryTitle06));
                data.setGalleryTitle(6, result.getString(nIndexOfGalleryTitle07));
                data.setGalleryTitle(7, result.getString(nIndexOfGalleryTitle08));

                data.setGalleryCloudPath(0, result.getString(nIndexOfGalleryCloudPath01));
                data.setGalleryCloudPath(1, result.getString(nIndexOfGalleryCloudPath02));
                data.setGalleryCloudPath(2, result.getString(nIndexOfGalleryCloudPath03));
                data.setGalleryCloudPath(3, result.getString(nIndexOfGalleryCloudPath04));
                data.setGalleryCloudPath(4, result.getString(nIndexOfGalleryCloudPath05));
                data.setGalleryCloudPath(5, result.getString(nIndexOfGalleryCloudPath06));
                data.setGalleryCloudPath(6, result.getString(nIndexOfGalleryCloudPath07));
                data.setGalleryCloudPath(7, result.getString(nIndexOfGalleryCloudPath08));

                // Only the value 1 counts as downloaded; 0, 2 or any other integer gives false.
                data.setAPKDownloaded(result.getInt(nIndexOfApkDownloaded) == 1);
                // The ApkFileName column fills the draft file name field.
                data.setDraftFileName(result.getString(nIndexOfApkFileName));

                // Missing local gallery files fall back to the default sideload image
                if (result.getString(nIndexOfGalleryLocalPath01) != null) {

                    // A null column skips the setter entirely, leaving slot 0 at whatever
                    // ContentData holds by default. For example, a row whose GalleryLocalPath01
                    // names a deleted file yields the fallback in slot 0, while a row with that
                    // column empty leaves slot 0 untouched.
                    File local = new File(result.getString(nIndexOfGalleryLocalPath01));
                    if (local.exists()) {
                        data.setGalleryLocalPath(0, result.getString(nIndexOfGalleryLocalPath01));
                    } else {
                        data.setGalleryLocalPath(0, Consts.SIDELOAD_GALLERY_DefaultPath);
                    }

                }

                // Slots 1 to 7 follow the same three-way rule as slot 0. A null column leaves the
                // slot untouched, an existing file keeps the stored path, and a missing file gets
                // the fallback.
                if (result.getString(nIndexOfGalleryLocalPath02) != null) {
                    File local = new File(result.getString(nIndexOfGalleryLocalPath02));
                    if (local.exists()) {
                        data.setGalleryLocalPath(1, result.getString(nIndexOfGalleryLocalPath02));
                    } else {
                        data.setGalleryLocalPath(1, Consts.SIDELOAD_GALLERY_DefaultPath);
                    }
                }
                if (result.getString(nIndexOfGalleryLocalPath03) != null) {
                    File local = new File(result.getString(nIndexOfGalleryLocalPath03));
                    if (local.exists()) {
                        data.setGalleryLocalPath(2, result.getString(nIndexOfGalleryLocalPath03));
                    } else {
                        data.setGalleryLocalPath(2, Consts.SIDELOAD_GALLERY_DefaultPath);
                    }
                }
                if (result.getString(nIndexOfGalleryLocalPath04) != null) {
                    File local = new File(result.getString(nIndexOfGalleryLocalPath04));
                    if (local.exists()) {
                        data.setGalleryLocalPath(3, result.getString(nIndexOfGalleryLocalPath04));
                    } else {
                        data.setGalleryLocalPath(3, Consts.SIDELOAD_GALLERY_DefaultPath);
                    }
                }

                if (result.getString(nIndexOfGalleryLocalPath05) != null) {
                    File local = new File(result.getString(nIndexOfGalleryLocalPath05));
                    if (local.exists()) {
                        data.setGalleryLocalPath(4, result.getString(nIndexOfGalleryLocalPath05));
                    } else {
                        data.setGalleryLocalPath(4, Consts.SIDELOAD_GALLERY_DefaultPath);
                    }
                }

                if (result.getString(nIndexOfGalleryLocalPath06) != null) {
                    File local = new File(result.getString(nIndexOfGalleryLocalPath06));
                    if (local.exists()) {
                        data.setGalleryLocalPath(5, result.getString(nIndexOfGalleryLocalPath06));
                    } else {
                        data.setGalleryLocalPath(5, Consts.SIDELOAD_GALLERY_DefaultPath);
                    }
                }

                if (result.getString(nIndexOfGalleryLocalPath07) != null) {
                    File local = new File(result.getString(nIndexOfGalleryLocalPath07));
                    if (local.exists()) {
                        data.setGalleryLocalPath(6, result.getString(nIndexOfGalleryLocalPath07));
                    } else {
                        data.setGalleryLocalPath(6, Consts.SIDELOAD_GALLERY_DefaultPath);
                    }
                }

                if (result.getString(nIndexOfGalleryLocalPath08) != null) {
                    File local = new File(result.getString(nIndexOfGalleryLocalPath08));
                    if (local.exists()) {
                        data.setGalleryLocalPath(7, result.getString(nIndexOfGalleryLocalPath08));
                    } else {
                        data.setGalleryLocalPath(7, Consts.SIDELOAD_GALLERY_DefaultPath);
                    }
                }

                data.setCloudSquareImagePath(result.getString(nIndexOfCloudSquareImagePath));

                // Unlike the gallery, a missing square image becomes null rather than a default
                // path, and a null column leaves the field untouched. The cloud path set just
                // above is stored without any check.
                if (result.getString(nIndexOfLocalSquareImagePath) != null) {
                    File local = new File(result.getString(nIndexOfLocalSquareImagePath));
                    if (local.exists()) {
                        data.setLocalSquareImagePath(result.getString(nIndexOfLocalSquareImagePath));
                    } else {
                        data.setLocalSquareImagePath(null);
                    }
                }

                // IsContentUpdated and FreeVisibility are passed through as raw integers with no
                // range check.
                data.setIsContentUpdated(result.getInt(nIndexOfIsContentUpdated));

                data.setAuthor(result.getString(nIndexOfAuthor));
                data.setFreeModeVisibility(result.getInt(nIndexOfFreeVisibility));

                // The map is fetched from the weak reference on every row. A later row with the
                // same package name overwrites an earlier one. Because ConcurrentHashMap rejects
                // null keys and values, a row with a null PackageName throws, and the catch below
                // ends the loop.
                mWeakContentDataMap.get().put(data.getPackageName(), data);

            } while (result.moveToNext());

        } catch (Exception e) {
            // Any failure mid-read is only printed. Entries already put stay in the map, and the
            // task still finishes normally, so onPostExecute runs.
            e.printStackTrace();
        } finally {
            // Runs after both success and failure, once the early returns are past. This closes
            // the cursor and connection exactly once on this path.
            result.close();
            db.close();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs on the main thread after doInBackground. The map may have been collected by now,
        // hence the null check. The logged size counts every entry, including any that were
        // present before this task ran.
        Logger.getInstance().d(TAG, "onPoseExecute");
        final ConcurrentHashMap<String, ContentData> map = mWeakContentDataMap.get();
        if (map != null) {
            Logger.getInstance().d(TAG, "FETCH_TYPE_DB content size = " + map.size());
        }

        super.onPostExecute(result);
    }

    @Override
    public String toString() {
        // Returning the tag gives the task a readable name wherever it is printed.
        return TAG;
    }

}
