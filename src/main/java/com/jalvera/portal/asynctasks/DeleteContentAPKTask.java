/*
 * Deletes a stored content APK on a background thread and reports the outcome to a listener. Init
 * must supply the context, origin, package and version before execute; doInBackground builds the
 * file path from them, and onPostExecute passes the package, version and success flag back.
 */
package com.jalvera.portal.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.jalvera.portal.IContentAPKDeleteListener;
import com.jalvera.portal.Utils;
import com.jalvera.portal.common.Logger;

import java.io.File;
import java.lang.ref.WeakReference;

public class DeleteContentAPKTask extends AsyncTask<Void, Integer, Void> {
	static final String TAG = "jalvera.portal.DeleteContentAPKTask";
	private String mPackageName;
	private String mVersionCode;
	private String mComeFrom;
	private WeakReference<Context> mWeakContext;
	private boolean bSuccess = false;
	private IContentAPKDeleteListener mListener;

	

	public void Init(Context context,String fromWhere,String packageName, String versionCode) {
		Logger.getInstance().d(TAG, "DeleteContentAPKTask Init for " + packageName + " " + versionCode );
		
		mPackageName = packageName;
		mVersionCode = versionCode;
		mWeakContext = new WeakReference<Context>(context);
		mComeFrom = fromWhere;

	}

	@Override
	public String toString() {
		return TAG + " packagename = " + mPackageName +" versioncode = " + mVersionCode;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (mListener != null)
			mListener.onAPKDeleteCompleted(mPackageName,mVersionCode,bSuccess,"");
		super.onPostExecute(result);
	}

	@Override
	protected Void doInBackground(Void... params) {
		Logger.getInstance().d(TAG, "DeleteContentAPKTask doInBackground");
		Context context = mWeakContext.get();
		// If the context has already been collected, nothing is deleted and bSuccess stays false.
		if (context == null)
			return null;
		
		// The path is the content asset folder, then the origin, an underscore and the formatted
		// APK name, so the same package from two origins maps to two files.
		File targetFile = new File(Utils
				.getFormatContentAssetFolder(context) + mComeFrom + "_" + Utils.getFormatedAPKFileName(mPackageName, mVersionCode));
		Logger.getInstance().d(TAG,
				"targetFile " + targetFile.getPath());
		
		if (targetFile.exists()) {
			targetFile.delete();
		}
		
		// Success is reported whenever the context was available, whether or not the file existed
		// or delete returned true.
		bSuccess = true;
		
		return null;
	}
	public void setListener(IContentAPKDeleteListener listener){
		mListener = listener;
	}
	
	
}
