/*
 * Frees space in the content asset folder: it clears the temp side-load folder when the flag is
 * set, then, only if free internal memory is at most 1000 MB, starts a separate thread that
 * deletes apks and images no longer backed by the shared content map. Init must run before
 * execution to supply the context, the flag and the map, which this task only reads. Package
 * names, versions and dates are parsed from underscore-separated file names and matched against
 * the map entries. doInBackground returns as soon as the thread starts, so onPostExecute can fire
 * before the scan finishes.
 */
package com.jalvera.portal.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.jalvera.portal.ContentData;
import com.jalvera.portal.Utils;
import com.jalvera.portal.common.AssetType;
import com.jalvera.portal.common.Logger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;

/*
 * Perform house keeping on the content asset folder when free space is low.
 * Stale apks are removed when -
 * the package is not in the content data and the apk is not side loaded,
 * the content was last run before the TTL due date,
 * or a bigger version code is known for the package or client module.
 * Stale image assets are removed when the package is not in the content data
 * or the date in the file name differs from the content's last modified date.
 */

public class HouseCleaningTask extends AsyncTask<Void, Integer, Void> {

    /**
     * Used as the log tag and returned by toString.
     */
    static final String TAG = "jalvera.portal.HouseCleaningTask";
    private WeakReference<Context> mWeakContext;
    /**
     * Defaults to true but is always overwritten by Init.
     */
    private boolean mCleanSideloadTemp = true;
    /**
     * Read-only here; looked up with package names parsed from asset file names.
     */
    private ConcurrentHashMap<String, ContentData> mContentDataHashMap;


    /**
     * Must be called before execute, since doInBackground dereferences the map and the weak
     * context without a null check.
     */
    public void Init(Context c, boolean cleanSideloadTemp, ConcurrentHashMap<String, ContentData> contentDataHashMap) {
        Logger.getInstance().d(TAG, "Init");
        mContentDataHashMap = contentDataHashMap;
        mWeakContext = new WeakReference<>(c);
        mCleanSideloadTemp = cleanSideloadTemp;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Runs when doInBackground returns, which happens right after the cleanup thread starts,
        // not after it finishes.
        super.onPostExecute(aVoid);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Logger.getInstance().d(TAG, " doInBackground " + mContentDataHashMap.size());
        {
            // Held in a final local so the spawned Runnable keeps a strong reference to it for the
            // whole scan.
            final Context context = mWeakContext.get();
            if (context == null) {
                return null;
            }

            // The temp asset folder is cleared on every run with no draft open, before the
            // free-space check can return.
            if (mCleanSideloadTemp)
                Utils.deleteFolder(Utils.getFormatTempContentAssetFolder(mWeakContext.get()));

            // Compared against a limit in MBs: 1001 skips cleaning, while exactly 1000 proceeds.
            int leftMemory = Utils.getAvailableInternalMemorySize();
            final int MIN_MEMORY_SIZE_FOR_CLEAN = 1000; // MBs
            if (leftMemory > MIN_MEMORY_SIZE_FOR_CLEAN) {
                Logger.getInstance().d(TAG, "space is enough, skip house cleaning " + leftMemory + " MBs");
                return null;
            }

            // Content whose last run date is strictly earlier than this cutoff has its apk removed
            // below.
            final long due = Utils.getTTLDueDate(context);

            Logger.getInstance().d(TAG, "due  " + due);
            // Matches both the "SL_" file-name prefix and the "SL" origin that
            // FetchSideLoadContentTask writes into ContentData.
            final String strPortalSideloadStart = "SL";

            // The scan runs on its own thread, which doInBackground neither waits for nor cancels.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String strInstalledFolder = Utils.getFormatContentAssetFolder(context);
                        File dirFile = new File(strInstalledFolder);
                        if (dirFile.exists() && dirFile.isDirectory()) {

                            String filelist[] = dirFile.list();
                            for (String fileName : filelist) {
                                Logger.getInstance().d(TAG, "fileName " + fileName);
                                // Partly downloaded ".apk.tmp" files go through the same rules as
                                // finished apks.
                                if (fileName.endsWith(".apk") || fileName.endsWith(".apk.tmp")) {
                                    String strPackageName = null;
                                    int nStartIndex = 0;
                                    // The package sits between the first and second underscore: in
                                    // "SL_com.x.y_5.apk" the underscores at 2 and 10 give
                                    // "com.x.y". After this block the variable holds the second
                                    // underscore's index, which the client-module code below uses.
                                    int nIndexFirstUnderLine = fileName.indexOf("_");
                                    Logger.getInstance().d(TAG, "nIndexFirstUnderLine = " + nIndexFirstUnderLine);
                                    if (nIndexFirstUnderLine > 0) {
                                        nStartIndex = nIndexFirstUnderLine + 1;
                                        nIndexFirstUnderLine = fileName.indexOf("_", nStartIndex);
                                        Logger.getInstance().d(TAG, "nIndexFirstUnderLine = " + nIndexFirstUnderLine);
                                        if (nIndexFirstUnderLine > 0) {
                                            strPackageName = fileName.substring(nStartIndex, nIndexFirstUnderLine);
                                        }
                                    } else {
                                        // A name that has no underscore, or starts with one, gets
                                        // no package name and is left untouched by the apk rules.
                                        nIndexFirstUnderLine = 0;
                                    }

                                    Logger.getInstance().d(TAG, "strPackageName " + strPackageName);
                                    if (strPackageName != null && !strPackageName.isEmpty()) {
                                        ContentData contentData = mContentDataHashMap.get(strPackageName);
                                        if (contentData == null) { // not found in content_data
                                            // Unknown packages lose their apk unless it carries
                                            // the "SL" prefix, so side-loaded apks of unlisted
                                            // packages are kept.
                                            if (!fileName.startsWith(strPortalSideloadStart)) { // non-side-loaded apk
                                                Logger.getInstance().d(TAG, "try delete packagename non-existing apk " + fileName);
                                                Utils.forceDeleteFile(Utils.getFormatContentAssetFolder(context) + fileName);
                                            }
                                        } else {

                                            // The last-run expiry never applies to the two
                                            // client-module packages or to content whose origin is
                                            // "SL".
                                            if (!strPackageName.equals("com.jalvera.minilauncher")
                                                    && !strPackageName.equals("com.jalvera.defaultscene")
                                                    && !contentData.getComeFrom().equals(strPortalSideloadStart)
                                                    ) {

                                                long lastRunDate = contentData.getLastRunDate();
                                                Logger.getInstance().d(TAG, "content " + contentData.getPackageName()
                                                        + " last run: " + contentData.getLastRunDate()
                                                        + " over due " + (lastRunDate < due));
                                                if (lastRunDate < due) {
                                                    Logger.getInstance().d(TAG, "try delete last-run date out-date apk " + fileName);
                                                    Utils.forceDeleteFile(Utils.getFormatContentAssetFolder(context) + fileName);
                                                }
                                            }

                                            // The version check runs even when the expiry above
                                            // has already deleted this file.
                                            try {
                                                int nLastVersion = 0;
                                                // A client module's newest version is looked up per
                                                // package and model. The model lies between the
                                                // second and last underscore:
                                                // "X_com.jalvera.minilauncher_m1_5.apk" gives
                                                // "m1".
                                                if (strPackageName.equals("com.jalvera.minilauncher")
                                                        || strPackageName.equals("com.jalvera.defaultscene")) { // look up the version of the client module

                                                    // When the last underscore is also the second one,
                                                    // there is no model part, so the file is deleted and
                                                    // nLastVersion stays 0, which blocks any second
                                                    // delete below.
                                                    int nIndexLastUnderLine = fileName.lastIndexOf("_");
                                                    Logger.getInstance().d(TAG, "nIndexLastUnderline = " + nIndexLastUnderLine);
                                                    if ((nIndexLastUnderLine > 0) && (nIndexFirstUnderLine != nIndexLastUnderLine)) {
                                                        String strModelName = fileName.substring(nIndexFirstUnderLine + 1, nIndexLastUnderLine);
                                                        Logger.getInstance().d(TAG, "strModelName " + strModelName);
                                                        // The downloaded version code is narrowed to int
                                                        // before the comparison.
                                                        nLastVersion = (int) Utils.getClientModuleDownloadedVersionCode(context, strPackageName, strModelName);
                                                    } else {
                                                        Utils.forceDeleteFile(Utils.getFormatContentAssetFolder(context) + fileName);
                                                    }
                                                } else {
                                                    // The version code must parse as int. A bad
                                                    // number skips the version check for this file
                                                    // only, and the scan goes on with the remaining
                                                    // files.
                                                    nLastVersion = Integer.parseInt(contentData.getVersionCode());
                                                }

                                                // The version is the text between the last
                                                // underscore and ".apk", which also works for
                                                // ".apk.tmp": "SL_com.x_5.apk.tmp" gives "5".
                                                String strVersionNoExtension = fileName.substring(fileName.lastIndexOf("_") + 1, fileName.lastIndexOf(".apk"));
                                                Logger.getInstance().d(TAG, "version " + strVersionNoExtension);
                                                // Only a strictly larger known version deletes:
                                                // known 6 removes a version-5 file, while equal
                                                // versions are kept.
                                                if (nLastVersion > Integer.parseInt(strVersionNoExtension)) {
                                                    Logger.getInstance().d(TAG, "try delete small version apk " + fileName);
                                                    Utils.forceDeleteFile(Utils.getFormatContentAssetFolder(context) + fileName);
                                                }
                                            } catch (NumberFormatException e) {
                                                // A non-numeric version code only skips this file's
                                                // version check.
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }

                                // Image assets are matched by the square or gallery marker from
                                // AssetType plus a .jpg or .png extension.
                                if (    (fileName.contains(AssetType.getSquare())
                                        || fileName.contains(AssetType.getGallery())
                                )
                                        && (fileName.endsWith(".jpg") || fileName.endsWith(".png"))
                                        ) {
                                    // The package sits between the second and the last underscore
                                    // and the date after the last one: "a_b_com.x_123.jpg" gives
                                    // package "com.x" and date "123".
                                    int nBeginIndex = fileName.indexOf("_", fileName.indexOf("_") + 1);
                                    int nEndIndex = fileName.lastIndexOf("_");
                                    // Names with fewer than two underscores fail this check and
                                    // are skipped.
                                    if (nBeginIndex >= 0 && nEndIndex >= 0) {
                                        String strPackageName = fileName.substring(nBeginIndex + 1, nEndIndex);
                                        //delete non-existing packagename asset
                                        ContentData contentData = mContentDataHashMap.get(strPackageName);
                                        if (contentData == null) {
                                            Logger.getInstance().d(TAG, "try delete packagename non-existing asset " + fileName);
                                            Utils.forceDeleteFile(Utils.getFormatContentAssetFolder(context) + fileName);
                                        } else {
                                            // Dates are compared as strings, so the date in the
                                            // file name must be written exactly as String.valueOf
                                            // prints the stored value.
                                            String strLastModifiedDate = String.valueOf(contentData.getLastModifiedDate());
                                            Logger.getInstance().d(TAG, "last modifieddate = " + strLastModifiedDate);
                                            String strDate = fileName.substring(fileName.lastIndexOf("_") + 1, fileName.lastIndexOf("."));
                                            Logger.getInstance().d(TAG, "strDate = " + strDate);
                                            // Any mismatch deletes the image, whether the file's
                                            // date is older or newer than the entry's.
                                            if (!strDate.equals(strLastModifiedDate)) {
                                                Logger.getInstance().d(TAG, "try delete last modified date inconsistent asset " + fileName);
                                                Utils.forceDeleteFile(Utils.getFormatContentAssetFolder(context) + fileName);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
        // Returns before the cleanup thread has finished, so callers cannot tell from completion
        // that files were removed.
        return null;
    }

    @Override
    public String toString() {
        // Returns the log tag, so the task prints by its tag name.
        return TAG;
    }
}
