/*
 * Replaces the signed-in account's rows in the CategoryData table with the entries of a shared
 * category map, on a background thread. Init supplies the map and context. doInBackground then
 * deletes the account's rows and inserts one row per category inside a single transaction. If any
 * step throws, the transaction is never marked successful, so the delete and inserts are rolled
 * back together.
 */
package com.jalvera.portal.asynctasks;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.jalvera.portal.CMSCategory;
import com.jalvera.portal.CMSDataDBHelper;
import com.jalvera.portal.common.Logger;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WriteDBCategoryDataTask extends AsyncTask<Void, Integer, Void> {

    // Constant
    private static final String TAG = "jalvera.portal.WriteDBCategoryDataTask";

    /**
     * Only read here; the caller keeps ownership and may still change it, which a
     * ConcurrentHashMap tolerates during iteration.
     */
    ConcurrentHashMap<String, CMSCategory> mCategoryHashMap;

    private WeakReference<Context> mWeakContext;


    public void Init(ConcurrentHashMap<String, CMSCategory> _categoryHashMap, Context vcontext){
        Logger.getInstance().d(TAG,"WriteDBContentDataTask Init");
        mWeakContext = new WeakReference<Context>(vcontext);
        mCategoryHashMap = _categoryHashMap;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Context context = mWeakContext.get();
        Logger.getInstance().d(TAG, " doInBackground");
        CMSDataDBHelper cmsDataDBHelper = CMSDataDBHelper.getInstance(context);
        if(cmsDataDBHelper == null)
        {
            return null;
        }

        // The transaction starts before the empty check, so that branch must end it itself before
        // closing.
        SQLiteDatabase dbWriter = cmsDataDBHelper.getWritableDatabase();
        dbWriter.beginTransaction();
        ContentValues dbValues = new ContentValues();

        // An empty map leaves existing rows in place: nothing is deleted, and the transaction ends
        // without being marked successful.
        if(mCategoryHashMap.isEmpty()){
            dbWriter.endTransaction();
            dbWriter.close();
            return null; //no data
        }

        try {
            // Rows are keyed by the encrypted account string, so only this account's categories
            // are cleared and rewritten.
            String accountName = LoginTask.getCurrentAccountEncrypted(mWeakContext.get());
            String whereClause = "Account = ?";

            dbWriter.delete("CategoryData", whereClause, new String[]{String.valueOf(accountName)});
            for (Map.Entry<String, CMSCategory> listIterator : mCategoryHashMap
                    .entrySet()) {
                CMSCategory entryDB = listIterator.getValue();
                Logger.getInstance().d(TAG, "mCategoryHashMap "+entryDB.getCategoryName());

                // The same ContentValues is reused, and each entry overwrites all three columns
                // before its insert.
                dbValues.put("Category", entryDB.getCategoryName());
                dbValues.put("ComeFrom", entryDB.getComeFrom());
                dbValues.put("Account", accountName);

                dbWriter.insert("CategoryData", null, dbValues);

                Logger.getInstance().d(TAG, "Insert DB success");
            }
            // Reached only if every delete and insert returned without throwing; otherwise
            // endTransaction in finally rolls everything back.
            dbWriter.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            try{
                dbWriter.endTransaction();
            }catch(Exception e){
                e.printStackTrace();
            }
            dbWriter.close();
        }
        return null;

    }

    @Override
    public String toString()
    {
        return TAG;
    }

}
