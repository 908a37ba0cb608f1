/*
 * Deletes one asset file off the UI thread and reports the outcome to an optional listener. Init
 * must be called before execute to store the package name, file path and a weak context.
 * doInBackground removes the file, then onPostExecute passes the stored name, path and outcome to
 * the listener on the UI thread.
 */
package com.jalvera.portal.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.jalvera.portal.IContentAssetDeleteListener;
import com.jalvera.portal.common.Logger;

import java.io.File;
import java.lang.ref.WeakReference;

public class DeleteContentAssetTask extends AsyncTask<Void, Integer, Void> {

	static final String TAG =
		"jalvera.portal.DeleteContentAssetTask";
	
    private IContentAssetDeleteListener mListener;
	private String mPackageName;
	private String mFilePath;
    /**
     * Held weakly so a pending task does not keep a context alive; if the context has been
     * collected, doInBackground returns early and bSuccess stays false.
     */
    private WeakReference<Context> mWeakContext;
	private boolean bSuccess;
    
    public DeleteContentAssetTask() {
    	this.bSuccess = false;
    }

    public void Init(Context context, String packageName, String filePath) {  
    	Logger.getInstance().d(TAG, 
    		"DeleteContentAssetTask Init for "+packageName+ " "+filePath);      
    	this.mPackageName = packageName;
    	this.mFilePath = filePath;
    	this.mWeakContext = new WeakReference<Context>(context);
    }    
    
    @Override
    public String toString() {
    	return TAG+ " packagename = "+ this.mPackageName + " FilePath = "+this.mFilePath;
    }

    @Override
    protected void onPostExecute(Void result) {
        // The listener may be unset, and the last argument is always an empty string.
        if( this.mListener != null)
        	this.mListener.onAssetDeleteCompleted(this.mPackageName, this.mFilePath, this.bSuccess, "");	
    	super.onPostExecute(result);
    }
    
	@Override
	protected Void doInBackground(Void... arg0) {
    	Logger.getInstance().d(TAG, "DeleteContentAssetTask doInBackground");
    	Context context = this.mWeakContext.get();
    	if (context == null) return null;
    	
    	if ( this.mFilePath != null ) {
    		File targetFile = new File(this.mFilePath);
    		Logger.getInstance().d(TAG, "targetFile "+targetFile.getPath());
    		if ( targetFile.exists() ) {
    			targetFile.delete();
    		}
    		// Success only means a path was supplied: it is set whether or not the file existed
    		// beforehand.
    		this.bSuccess = true;
    	}
		return null;
	}

	public void setListener(IContentAssetDeleteListener listener) {
		this.mListener = listener;
	}
	

}
