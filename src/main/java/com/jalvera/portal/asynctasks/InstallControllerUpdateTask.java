/*
 * Downloads the controller module APK in a background thread, then installs it on the UI thread.
 * doInBackground builds the file name from the update version code and skips the network if that
 * file already exists. Otherwise it streams the update URL into a ".tmp" file, resuming with an
 * HTTP Range header when a partial file is present, and renames the temp file on success.
 * onPostExecute then tries a silent install, falls back to the system package installer intent,
 * and reports the result to the listener. Init must be called before execute, because
 * doInBackground reads the context reference it sets.
 */
package com.jalvera.portal.asynctasks;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.jalvera.portal.IModuleDownloadListener;
import com.jalvera.portal.Utils;
import com.jalvera.portal.common.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 *  <p>
 *  Class to download and install the controller module update in a background thread
 *  </p>
 */
public class InstallControllerUpdateTask extends AsyncTask<Void, Integer, Void> {
    private static final String TAG = "jalvera.portal.InstallControllerUpdateTask";
    private WeakReference<Context> mWeakContext;
    /**
     * Written by doInBackground and read by onPostExecute, so it carries the download outcome
     * across threads.
     */
    private boolean bDownloadComplete = false;
    /**
     * Computed in doInBackground and reused by installAPK, so the installer opens the same file
     * that was downloaded.
     */
    private String mStrControllerAPKFileName;
    private IModuleDownloadListener mListener;
    /**
     * Only assigned here, so the silent install is always attempted before any installer intent.
     */
    private boolean bSilentInstallTrial = true;
    /**
     * Set to 1 when storage is too small and to 0 on success. It keeps its default of 0 for other
     * failures, such as no connection or an exception.
     */
    private int mReason = 0;
    private int mRetryCount = 0;
    /**
     * Static and volatile, so setInstallCancelled from any thread stops the read loop of every
     * running instance; onPostExecute clears it again.
     */
    public static volatile boolean bCancelled = false;

    /**
     * Keeps only a weak reference, so a finished Activity can still be collected; doInBackground
     * and installAPK will then get null from it.
     */
    public void Init(Context context, int retryCount){
        Logger.getInstance().d(TAG,"CheckModuleUpdateTask Init");
        mWeakContext = new WeakReference<Context>(context);
        mRetryCount = retryCount;
    }

    @Override
    public String toString() {
        String Result;
        Result = TAG + " retryCount = " + mRetryCount;
        return Result;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // values[0] is a percentage from 0 to 100, published in steps of at least 5 and once more
        // as 100 at the end.
        Logger.getInstance().d(TAG,"onProgressUpdate " + values[0]);
        super.onProgressUpdate(values);
        if(mListener != null)
            mListener.onModuleDownloadProgress("com.jalvera.ccs", values[0]);    // Notify listener for progress changed
    }


    private void installAPK(String moduleName)
    {
        Logger.getInstance().d(TAG,"installAPK get " + moduleName);
        // A null or empty name does nothing: no install is attempted and no intent is started.
        if (moduleName != null && !moduleName.isEmpty()) {
            Context context = mWeakContext.get();

            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            File apkFile = new File(Utils.getFormatContentAssetFolder(context) + moduleName);
            Logger.getInstance().d(TAG,"installAPK get path " + Utils.getFormatContentAssetFolder(context) + moduleName);
            if (!apkFile.exists()) {
                Logger.getInstance().d(TAG,"installAPK get " + moduleName + " not exist");
                return;
            }
            boolean installSuccess = false;
            // Two silent attempts are made: first on the downloaded file, then on a copy in the
            // side-load folder. Either success returns before any intent is built.
            if (bSilentInstallTrial) {
                installSuccess = Utils.silentInstall(apkFile.getPath(), "com.jalvera.ccs");
                if (!installSuccess) {
                    // Retry the silent install from a copy in the side-load folder
                    Log.d("silentInstall", apkFile.getPath() + " install failed");
                    File copiedAPKFile = new File(Utils.getFormatSideLoadFolder() + moduleName);
                    if (apkFile.exists()) {
                        // Copy errors are only printed, so the second silent install still runs on
                        // whatever copy exists.
                        try (InputStream in = new FileInputStream(apkFile); OutputStream out = new FileOutputStream(copiedAPKFile)) {
                            byte[] buf = new byte[1024];
                            int len;
                            while ((len = in.read(buf)) > 0) {
                                out.write(buf, 0, len);
                            }
                            out.flush();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    installSuccess = Utils.silentInstall(copiedAPKFile.getPath(), "com.jalvera.ccs");
                }
                if(installSuccess){
                    Log.d("silentInstall", "success and return ");
                    return;
                }
            }

            Logger.getInstance().d(TAG,"build version = " + Build.VERSION.SDK_INT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri contentUri =   FileProvider.getUriForFile(context,context.getPackageName()+".fileProvider", apkFile);
                Logger.getInstance().d(TAG,"contentUri =" + contentUri);
                installIntent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            } else {
                // Below N, the APK is copied to the side-load folder and passed as a file URI. If
                // the copy fails, the install is abandoned.
                File copiedAPKFile = new File(Utils.getFormatSideLoadFolder() + moduleName);
                if (apkFile.exists()) {
                    try (InputStream in = new FileInputStream(apkFile); OutputStream out = new FileOutputStream(copiedAPKFile)) {

                        // Transfer bytes from in to out
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                        out.flush();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                }
                installIntent.setDataAndType(Uri.fromFile(copiedAPKFile), "application/vnd.android.package-archive");
                installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(installIntent);
        }
    }

    /**
     * Cancel current task.
     */
    public static void setInstallCancelled() {
        bCancelled = true;
    }

    @Override
    protected void onPostExecute(Void result) {
        Logger.getInstance().d(TAG,"onPostExecute");
        super.onPostExecute(result);
        // Install only when the file is fully present and the task was not cancelled while
        // downloading.
        if(bDownloadComplete && !bCancelled){
            installAPK(mStrControllerAPKFileName);
        }
        // A cancelled task does not notify the listener at all, not even with a failure.
        if(mListener !=null&& !bCancelled)
        mListener.onModuleDownloadComplete("com.jalvera.ccs", bDownloadComplete, mRetryCount, mReason);

        // Clears the shared flag so the next task is not cancelled at once; a cancel arriving
        // after this point is lost.
        bCancelled = false;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Logger.getInstance().d(TAG,"InstallControllerUpdateTask doInBackground");
        String strModuleZIPURL = Utils.getControllerUpdateURL(mWeakContext.get());
        mStrControllerAPKFileName = "CL_" + Utils.getFormatedAPKFileName("com.jalvera.ccs" ,String.valueOf(Utils.getControllerUpdateVersionCode(mWeakContext.get())));
        String strPath = Utils.getFormatContentAssetFolder(mWeakContext.get()) + mStrControllerAPKFileName;
        Logger.getInstance().d(TAG,"InstallControllerUpdateTask doInBackground download " + strModuleZIPURL + " to " + strPath);

        File apkFile = new File(strPath);

        // An existing final file counts as a completed download, so a retry after a failed install
        // goes straight back to installing.
        if (apkFile.exists()) {
            Logger.getInstance().d(TAG,"InstallControllerUpdateTask doInBackground "+strPath +" is existing");
            bDownloadComplete = true;
            mReason = 0;
            return null;
        }

        // Anything other than 1 returns with bDownloadComplete false and mReason 0.
        if (Utils.isConnectionAvailable() != 1){
            return null;
        }

        // Data goes to the temp file first, so a partial download never sits at the final path
        // that the existence check above trusts.
        File tmpApkFile = new File(strPath + ".tmp");

        try {
            URL url = new URL(strModuleZIPURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(20 * 1000);
            connection.setReadTimeout(20 * 1000);
            // Check if the file is partially downloaded
            if(tmpApkFile.exists()){
                // Try to resume last download
                connection.setRequestProperty("Range", "bytes=" + tmpApkFile.length() + "-");
                // getResponseCode sends the request. A 200 means the server ignored the Range and
                // resent the whole file, so the stream overwrites; any other code (for example 206
                // Partial Content) appends.
                try( BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(tmpApkFile,connection.getResponseCode() != HttpURLConnection.HTTP_OK));){
                    connection.connect();
                    long contentLength = connection.getContentLength();
                    // contentLength covers only the remaining bytes, so the total adds the bytes
                    // already on disk. For example, 3,000,000 on disk plus 5,000,000 remaining
                    // gives 8,000,000.
                    long file_size = contentLength + tmpApkFile.length();

                    Logger.getInstance().d(TAG,"contentLength = " + contentLength);
                    // -1 means the length is unknown and the download still proceeds; 0 means
                    // nothing is left, and the download is skipped without being marked complete.
                    if(contentLength == -1 || contentLength>0){
                        // Integer division gives whole megabytes, so 8,000,000 bytes counts as 7
                        // when compared with the available memory value.
                        if(file_size/(1024 * 1024) > Utils.getAvailableInternalMemorySize()){
                            Logger.getInstance().d(TAG,"no space for download apk for controller Module");
                            bDownloadComplete = false;
                            mReason = 1;
                            connection.disconnect();
                            return null;
                        }

                        BufferedInputStream bin = null;
                        try{
                            Integer progress = 0;
                            bin = new BufferedInputStream(connection.getInputStream());
                            byte[] bytesIn = new byte[1024 * 8]; //every time a max of 8 KB is read
                            int read;
                            while (!bCancelled && (read = bin.read(bytesIn)) != -1) {
                                bout.write(bytesIn, 0, read);
                                // Calculate progress
                                int percetageProgress = (int)((float)tmpApkFile.length()/file_size*100);
                                if(percetageProgress >= progress+5){
                                    progress = percetageProgress;
                                    publishProgress(progress);
                                }
                            }

                            // A cancel returns before marking completion, leaving the temp file in
                            // place so a later task can resume it.
                            if (bCancelled)
                                return null;
                            Logger.getInstance().d(TAG,"file length = " + tmpApkFile.length());
                            publishProgress(100); // completion
                            bDownloadComplete = true;
                            mReason = 0;

                        }catch (Exception e){
                            // Read errors are only printed; bDownloadComplete stays false and the
                            // temp file is kept for resuming.
                            e.printStackTrace();
                        }finally {
                            if(bin != null)
                                bin.close();
                        }
                    }
                }catch(Exception e2) {
                    e2.printStackTrace();
                }
            }else{
                // Full download
                connection.connect();
                long contentLength = connection.getContentLength();
                long file_size = contentLength;

                Logger.getInstance().d(TAG,"contentLength = " + contentLength);
                // With an unknown length, -1 divided by 1,048,576 is 0 in long division, so the
                // space check never blocks that case.
                if((contentLength == -1 || contentLength>0) && (contentLength/(1024 * 1024) > Utils.getAvailableInternalMemorySize())){
                    Logger.getInstance().d(TAG,"no space for download apk for controller Module");
                    bDownloadComplete = false;
                    mReason = 1;
                    connection.disconnect();
                    return null;
                }

                // Opening without append truncates any stale temp content.
                try(BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(tmpApkFile))){
                    if(contentLength == -1 || contentLength>0){
                        BufferedInputStream bin = null;
                        try{
                            Integer progress = 0;
                            bin = new BufferedInputStream(connection.getInputStream());
                            byte[] bytesIn = new byte[1024 * 8]; //every time a max of 8 KB is read
                            int read;

                            while (!bCancelled && (read = bin.read(bytesIn)) != -1) {
                                bout.write(bytesIn, 0, read);
                                // Calculate progress
                                int percetageProgress = (int)((float)tmpApkFile.length()/file_size*100);
                                if(percetageProgress >= progress+5){
                                    progress = percetageProgress;
                                    publishProgress(progress);
                                }
                            }

                            if (bCancelled)
                                return null;
                            Logger.getInstance().d(TAG,"file length = " + tmpApkFile.length());
                            bDownloadComplete = true;
                            mReason = 0;
                            publishProgress(100); // completion

                        }catch (Exception e){
                            e.printStackTrace();
                        }finally {
                            if(bin!=null)
                                bin.close();
                        }
                    }
                }catch(Exception e2) {
                    e2.printStackTrace();
                }
            }
        }catch (Exception e){
            // Bad URLs or connection failures end here without renaming, so bDownloadComplete
            // stays false.
            Logger.getInstance().e(TAG,"exception raised: "+e);
            e.printStackTrace();
            return null;
        }

        try {
            if (bDownloadComplete) {
                // Reached only for a fresh download, since an existing final file returned early.
                // The stale file is deleted first so the rename can take its path; neither result
                // is checked.
                if (tmpApkFile.exists()) {
                    apkFile.delete();
                    tmpApkFile.renameTo(apkFile);
                }

            }
        }catch (Exception e){
            Logger.getInstance().e(TAG,"exception raised: "+e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Should be set before execute, since progress and completion callbacks read it on the UI
     * thread.
     */
    public void setListener(IModuleDownloadListener listener) {
        mListener = listener;
    }
}
