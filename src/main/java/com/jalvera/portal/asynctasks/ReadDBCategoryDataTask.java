/*
 * Loads the category rows for the current account from the CategoryData SQLite table into a
 * caller-owned concurrent map keyed by category name, on a background thread. Init must run before
 * execute. Both the Context and the map are held weakly, so the task does nothing if either has
 * been collected. Existing map entries are not cleared, and each row overwrites any entry with the
 * same name.
 */
package com.jalvera.portal.asynctasks;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.jalvera.portal.CMSCategory;
import com.jalvera.portal.CMSDataDBHelper;
import com.jalvera.portal.common.Logger;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;

public class ReadDBCategoryDataTask extends AsyncTask<Void, Integer, Void> {
    private static final String TAG = "jalvera.portal.ReadDBCategoryDataTask";
    /**
     * The task fills the caller's map in place; it returns no result of its own.
     */
    private WeakReference<ConcurrentHashMap<String, CMSCategory>> mWeakCategoryDataMap;
    private WeakReference<Context> mWeakContext;

    public void Init(Context context, ConcurrentHashMap<String, CMSCategory> CategoryDataMap) {
        mWeakCategoryDataMap = new WeakReference<>(CategoryDataMap);
        mWeakContext = new WeakReference<>(context);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Logger.getInstance().d(TAG, "doInBackground");

        if ((mWeakContext.get() == null) || (mWeakCategoryDataMap.get() == null))
            return null;

        CMSDataDBHelper dbHelper = CMSDataDBHelper.getInstance(mWeakContext.get());
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String whereClause = "Account = ?";
        Cursor cursor = db.query(
                "CategoryData",
                new String[]{"_id", "Category", "ComeFrom"},
                whereClause,
                new String[]{String.valueOf(LoginTask.getCurrentAccountEncrypted(mWeakContext.get()))},
                null,
                null,
                null);

        // Each early exit closes whatever it has opened so far.
        if (cursor == null) {
            Logger.getInstance().d(TAG, "cursor is null");
            db.close();
            return null;
        }

        int count = cursor.getCount();
        // When there are no rows, the map is left unchanged.
        if (count <= 0) {
            Logger.getInstance().d(TAG, "cursor is empty");
            cursor.close();
            db.close();
            return null;
        }


        try {
            Logger.getInstance().d(TAG, "cursor count = " + cursor.getCount());
            cursor.moveToFirst();
            int nColumnIndex_CategoryName = cursor.getColumnIndex("Category");
            int nColumnIndex_ComeFrom = cursor.getColumnIndex("ComeFrom");

            // A do-while loop is valid here because count is above 0, so moveToFirst lands on a
            // row.
            do {
                CMSCategory cmsCategoryData = new CMSCategory();
                cmsCategoryData.setCategoryName(cursor.getString(nColumnIndex_CategoryName));
                cmsCategoryData.setComeFrom(cursor.getString(nColumnIndex_ComeFrom));
                // With duplicate category names, the last row read wins. ConcurrentHashMap rejects
                // a null key, so such a row throws, ending the loop with earlier rows kept.
                mWeakCategoryDataMap.get().put(cmsCategoryData.getCategoryName(), cmsCategoryData);
            } while (cursor.moveToNext());

        } catch (Exception ex) {
            // The finally block closes the cursor and database whether or not the loop threw.
            ex.printStackTrace();
        } finally {
            cursor.close();
            db.close();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        Logger.getInstance().d(TAG, "onPoseExecute");
        super.onPostExecute(aVoid);
    }

    @Override
    public String toString() {
        return TAG;
    }
}
