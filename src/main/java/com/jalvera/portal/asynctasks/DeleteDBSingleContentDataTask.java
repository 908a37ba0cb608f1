/*
 * Deletes one content's row from the local ContentData table for the current account, on a
 * background thread. Init stores the content and a weak context. doInBackground skips two built-in
 * package names and otherwise deletes the row inside a transaction. No result is reported back to
 * the caller.
 */
package com.jalvera.portal.asynctasks;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.jalvera.portal.CMSDataDBHelper;
import com.jalvera.portal.ContentData;
import com.jalvera.portal.common.Logger;

import java.lang.ref.WeakReference;

public class DeleteDBSingleContentDataTask  extends AsyncTask<Void, Integer, Void> {

	private static final String TAG = "jalvera.portal.DeleteDBSingleContentDataTask";
    private ContentData mContentData;
    private WeakReference<Context> mWeakContext;
    
    public DeleteDBSingleContentDataTask() {
    }

    public void Init(ContentData contentData, Context context) {        
    	mWeakContext = new WeakReference<Context>(context);
    	this.mContentData = contentData;    	
    }    
    
    @Override
    public String toString() {
    	return TAG+ " "+ this.mContentData.getPackageName();
    } 
    
    @Override
    protected Void doInBackground(Void... params) {
    	Context context = mWeakContext.get();
    	Logger.getInstance().d(TAG, "doInBackground");
    	if (context == null) return null;	
    	
    	// The default scene and mini launcher packages are never removed from the database.
    	if (this.mContentData != null && !this.mContentData.getPackageName().equals("com.jalvera.defaultscene")  // default scene
    			&& !this.mContentData.getPackageName().equals("com.jalvera.minilauncher")
    		) { // minilauncher
    		CMSDataDBHelper dbHelper = CMSDataDBHelper.getInstance(context);
    		if (dbHelper == null) return null;
    		
        	SQLiteDatabase db = dbHelper.getWritableDatabase();  
            db.beginTransaction();  
            try {  
            	Logger.getInstance().d(TAG, "PackageName "+this.mContentData.getPackageName());
            	String tableName = "ContentData";
            	// Rows must match both ContentID and the encrypted current account, so the same
            	// content saved under another account is left in place.
            	String selection = "ContentID =? AND Account =?";
            	Logger.getInstance().d(TAG, "selection = "+selection);
            	int intDeleted = db.delete(tableName, selection, new String[]{this.mContentData.getContentID(),
            			LoginTask.getCurrentAccountEncrypted(mWeakContext.get())
            	}); 
                if (intDeleted > 0) {
                    Logger.getInstance().d(TAG, 
                    		"Delete DB Success");
                }   
                // The transaction is marked successful only if delete did not throw; otherwise
                // endTransaction rolls the deletion back.
                db.setTransactionSuccessful();  
            } catch (Exception e) {  
            	e.printStackTrace();
            } finally {  
                try {
                	// endTransaction either commits or rolls back depending on the flag above; its
                	// own failure is caught so that close still runs.
                	db.endTransaction();  
                } catch (Exception e ) {
                	e.printStackTrace();
                }
                db.close();  
            }  
    	}    	
    	
    	return null;  
    }
}
