/*
 * Downloads a client module APK for one package and model into the content asset folder as a file
 * prefixed "CL_", resuming from a ".tmp" partial file when one exists. Init must run first: it
 * resolves the version code and download link through Utils, and clone reuses it to build a fresh
 * task with the same inputs and listener, since an AsyncTask instance executes only once.
 * doInBackground returns early when the final file already exists or no connection is reported;
 * otherwise parseResponse streams the body into the temp file and renames it. Progress and the
 * outcome, held in bSuccess and mFileSize, reach the listener through onProgressUpdate and
 * onPostExecute.
 */
package com.jalvera.portal.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.jalvera.portal.IContentAPKDownloadListener;
import com.jalvera.portal.Utils;
import com.jalvera.portal.common.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class DownloadClientModuleAPKTask extends AsyncTask<Void, Integer, Void> {


    private IContentAPKDownloadListener mListener;

    static final String TAG = "jalvera.portal.DownloadClientModuleAPKTask";

	/**
	 * Held weakly so the running task does not keep the context alive; get() may return null once
	 * it has been collected.
	 */
	private WeakReference<Context> mWeakContext;
	private String mDownloadLink;
	private String mVersionCode;
	private long mFileSize = 0L;

	private int mFailedTime = 0;
	private String mPackageName;
	private HashMap<String, String> mParameters;

	private String mModelName;

	/**
	 * Written on the background thread and read in onPostExecute to choose between the success and
	 * failure callbacks.
	 */
	private boolean bSuccess = false;

	/**
	 * Must be called before execute, because doInBackground relies on the package name, version
	 * code and link resolved here.
	 */
	public void Init(Context context, String packagename, int FailedTime, String modelName) {
		Logger.getInstance().d(TAG, "Init for failed time = " + FailedTime);
		mWeakContext = new WeakReference<Context>(context);
		mFailedTime = FailedTime;
		mModelName = modelName;

		mPackageName = packagename;

		mVersionCode = String.valueOf(Utils.getClientModuleUpdateVersionCode(context, mPackageName, mModelName));

		mDownloadLink = Utils.getClientModuleUpdateURL(context, mPackageName, mModelName);
	}

	@Override
	public String toString() {
		return TAG + " packagename = " + mPackageName + " VersionCode = " + mVersionCode + " DownloadLink = "
				+ mDownloadLink + " FailedTime = " + mFailedTime + " ModelName = " + mModelName;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// Forwards the first value, a percent from 0 to 100, on the UI thread.
		if (null != mListener)
			mListener.onAPKDownloadProgress(mPackageName, values[0]);
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(Void result) {
		if (null != mListener) {
			if (bSuccess) {
				mListener.onAPKDownloadCompleted(mPackageName, "CL", mFileSize,
						mVersionCode, bSuccess, mModelName);
			} else {
				// On failure the failed-time count is reported in place of the file size
				mListener.onAPKDownloadCompleted(mPackageName, "CL",
						mFailedTime, mVersionCode, bSuccess, "Download Failed");
			}
		}

		super.onPostExecute(result);
	}

	/**
	 * Re-runs Init with the stored package, failed time and model, so version code and link are
	 * looked up again, then copies the listener.
	 */
	public DownloadClientModuleAPKTask clone(Context context) {
		Logger.getInstance().d(TAG, "clone");

		DownloadClientModuleAPKTask task = new DownloadClientModuleAPKTask();
		task.Init(context, mPackageName, mFailedTime, mModelName);
		task.setListener(mListener);
		return task;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		Logger.getInstance().d(TAG, "onCancelled");		
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		Logger.getInstance().d(TAG, "doInBackground");
		String targetFolder;

		targetFolder = Utils.getFormatContentAssetFolder(mWeakContext.get());

		String targetFileName = targetFolder
				+ "CL_"
				+ Utils.getFormatedAPKFileName(mPackageName, mVersionCode, mModelName);

		Logger.getInstance().d(TAG, " targetFileName " + targetFileName);

		File targetFile = new File(targetFileName);

		// A complete file already on disk counts as success without any network access.
		if (targetFile.exists()) {
			mFileSize = targetFile.length();
			Logger.getInstance().d(TAG, targetFileName + " is exist, do nothing");
			bSuccess = true;
			return null;
		}

		// Any connection state other than 1 ends the task as a failure.
		if (Utils.isConnectionAvailable() != 1) {
			bSuccess = false;
			return null;
		}

		parseResponse();

		return null;
	}

	private void parseResponse() {
		boolean bDownloadSuccess = false;

		// The do-while(false) lets each failure path leave with break; bSuccess stays false unless
		// a path sets it.
		do {
			if (mDownloadLink == null) {
				bSuccess = false;
				break;
			}

			Logger.getInstance().d(TAG, "get downloadLink " + mDownloadLink);

			String targetFolder = Utils.getFormatContentAssetFolder(mWeakContext.get());
			String targetFileName = targetFolder
					+ "CL_"
					+ Utils.getFormatedAPKFileName(mPackageName, mVersionCode, mModelName);
			File targetFile = new File(targetFileName);

			if (targetFile.exists()) {
				mFileSize = targetFile.length();
				Logger.getInstance().d(TAG, targetFileName + " is exist, do nothing");
				bSuccess = true;
				break;
			}

			String targetFileNameEx = targetFileName + ".tmp";
			try {
				URL url = new URL(mDownloadLink);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(1000 * 20); // ms
				connection.setReadTimeout(1000 * 20); // ms

				File targetFileTmp = new File(targetFileNameEx);

				BufferedOutputStream out;

				if (targetFileTmp.exists()) {
					// Resume a partial download: request only the bytes after the temp file's end
					Logger.getInstance().d(TAG, "temp target file existing = " + targetFileNameEx);
					Logger.getInstance().d(TAG, "Range = " + targetFileTmp.length());

					connection.setRequestProperty("Range", "bytes=" + targetFileTmp.length() + "-");
					try {
						// Appends only when the server answers with something other than 200, such
						// as 206 Partial Content; a 200 means the whole body is coming, so the
						// temp file is truncated and rewritten.
						out = new BufferedOutputStream(new FileOutputStream(targetFileTmp, connection.getResponseCode() != HttpURLConnection.HTTP_OK));
					} catch (Exception e) {
						e.printStackTrace();
						break;
					}
				} else {
					try {
						out = new BufferedOutputStream(new FileOutputStream(targetFileTmp));
					} catch (Exception e) {
						e.printStackTrace();
						break;
					}
				}

				try (BufferedOutputStream bufferedOutputStream = out) {
					connection.connect();
					final long responseLength = connection.getContentLength();
					// Total size including the part already in the temp file
					final long contentLength = responseLength + targetFileTmp.length();
					Logger.getInstance().d(TAG,
							"contentLength = " + responseLength);
					// Skips only a known length of zero or below; -1, an unknown length, still
					// downloads. A skipped body leaves bDownloadSuccess false, so the method
					// breaks.
					boolean shouldSkip = (responseLength != -1L
							&& responseLength <= 0L);
					int updateCount = 0;
					if (!shouldSkip) {
						// Integer division gives whole megabytes (10,000,000 bytes gives 9), and
						// the download aborts only when that figure exceeds both the available
						// internal memory size and the minimum client storage space.
						if ((contentLength / (1024 * 1024) > Utils.getAvailableInternalMemorySize())
								&& (contentLength
										/ (1024 * 1024)) > Utils.getMinimunClientStorageSpace(mWeakContext.get())) {
							Logger.getInstance().d(TAG, "no space for download apk for " + mPackageName);
							bSuccess = false;
							connection.disconnect();
							break;
						}

						try (BufferedInputStream bufferedInputStream = new BufferedInputStream(
								connection.getInputStream())) {
							int lastUpdated = 0;
							final byte[] dataArray = new byte[8192];
							int count = 0;
							// Stops at end of stream or on cancellation; a cancelled read still
							// sets bDownloadSuccess, so the rename step checks isCancelled again
							// and keeps the temp file for a later resume.
							while (((count = bufferedInputStream.read(dataArray)) != -1) && !isCancelled()) {
								bufferedOutputStream.write(dataArray, 0, count);
								// Percent measured from the temp file on disk; 3,000,000 of
								// 10,000,000 bytes gives 30.
								updateCount = (int) ((float) targetFileTmp.length() / contentLength * 100);

								// Report progress in steps of at least 5 percent
								if (updateCount >= (lastUpdated + 5)) {
									lastUpdated = updateCount;
									publishProgress(lastUpdated);
								}
							}
							bDownloadSuccess = true;
							publishProgress(100);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// By here try-with-resources has closed the output, flushing buffered bytes before
				// the temp length is read.
				if (!bDownloadSuccess) {
					break;
				}

				// Removes any existing target so the rename can take its place, recording the temp
				// length as the reported size.
				if (targetFileTmp.exists() && !isCancelled()) {
					bSuccess = true;
					targetFile.delete();
					mFileSize = targetFileTmp.length();
					targetFileTmp.renameTo(targetFile);
				}

			} catch (Exception e) {
				Logger.getInstance().e(TAG, "exception raised: " + e);
				e.printStackTrace();
			}
		} while (false);
	}

    public void setListener(IContentAPKDownloadListener listener) {
		this.mListener = listener;
	}

}
