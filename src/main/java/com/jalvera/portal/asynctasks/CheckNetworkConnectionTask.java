/*
 * Checks internet reachability off the UI thread and hands the result to a listener on the UI
 * thread.
 */
package com.jalvera.portal.asynctasks;

import android.os.AsyncTask;

import com.jalvera.portal.INetworkConnectionCheckListener;
import com.jalvera.portal.Utils;
import com.jalvera.portal.common.Logger;

public class CheckNetworkConnectionTask extends AsyncTask<Void, Void, Void>  {
	
	private static final String TAG = "jalvera.portal.CheckNetworkConnectionTask";
	private INetworkConnectionCheckListener mListener;
	private boolean bIsNetworkConnected = false;
	
	@Override
	protected Void doInBackground(Void... params) {
		Logger.getInstance().d(TAG, "doInBackground");
		// Kept in a field because doInBackground returns nothing; onPostExecute reads it after the
		// background step finishes.
		bIsNetworkConnected = Utils.isInternetAvailable(4000);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// With no listener set, the result is dropped.
		if (mListener != null) {
			mListener.OnNetworkConnectionCheck(bIsNetworkConnected);
		}
		super.onPostExecute(result);
	}
	
	public void Init() {
		
	}
	
	public void setListener(INetworkConnectionCheckListener listener){
		mListener = listener;
	}
	
	public String toString(){
		return TAG;
	}
}
