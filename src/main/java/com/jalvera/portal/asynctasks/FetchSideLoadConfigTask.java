/*
 * Reads a JSON configuration text file from the side-load folder on a background thread,
 * translates it, and stores each config value through Utils setters. Init must run first to supply
 * the context. doInBackground reads the file into mResponse and calls parseResponse only when text
 * was read.
 */
package com.jalvera.portal.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.jalvera.portal.ConfigJsonTranslateResult;
import com.jalvera.portal.ConfigJsonTranslator;
import com.jalvera.portal.ContentFetchResponse;
import com.jalvera.portal.Utils;
import com.jalvera.portal.common.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

public class FetchSideLoadConfigTask extends AsyncTask<Void, Void, Void> {
    static final String TAG = "jalvera.portal.FetchSideLoadConfigTask";
    /**
     * Set to the file's modification time when the file exists.
     */
    private long lFileDate;
    private WeakReference<Context> mWeakContext;
    private String mResponse;

    public void Init(Context context) {
        Logger.getInstance().d(TAG, "Init");
        mWeakContext = new WeakReference<>(context);
    }

    /**
     * Returns null when the context is gone or on any I/O failure; a missing file makes
     * FileInputStream throw, which is caught, so null is returned.
     */
    String ReadFile() {
        Context context = mWeakContext.get();
        if (context == null)
            return null;

        FileInputStream fis;
        String text = null;
        try {
            File file = new File(Utils.getFormatSideLoadFolderForAndroid13(context), "config_json.txt");
            if (file.exists()) {
                lFileDate = file.lastModified();
            }
            fis = new FileInputStream(file);
            try {
                // Map the whole file and decode it into a string.
                FileChannel fc = fis.getChannel();
                MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
                // Decodes with the platform default charset, so the file must be written in that
                // encoding.
                text = Charset.defaultCharset().decode(bb).toString();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The stream is closed even when mapping or decoding fails, in which case text
                // stays null.
                fis.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return text;
    }

    private void parseResponse(ContentFetchResponse response){
        Context context = mWeakContext.get();
        if (context == null)
            return;

        if (mResponse == null)
            return;

        ConfigJsonTranslator translator = new ConfigJsonTranslator();
        ConfigJsonTranslateResult result = translator.translate(mResponse);

        // The error is recorded on the response, but the values below are still written regardless
        // of that error.
        response.setError(result.getError());

        Utils.setConfigStorage(context, result.getStorage());
        Utils.setConfigDeleteTTL(context, result.getDeleteTTL());
        Utils.setConfigConnectionTimeout(context, result.getConnectionTimeout());
        Utils.setConfigStartStreamingBubble(context, result.getStartStreamingBubble());
        Utils.setConfigStopStreaminbBubble(context, result.getStopStreamingBubble());
        Utils.setConfigMaxIdleUsedTime(context, result.getMaxIdleUsedTime());
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Logger.getInstance().d(TAG, "doInBackground");
        ContentFetchResponse response = new ContentFetchResponse();
        // 1. read file
        mResponse = ReadFile();
        if (mResponse != null) {
            // 2. translate
            parseResponse(response);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Nothing is reported on completion; the results are only visible through the stored
        // config values.
        super.onPostExecute(aVoid);
	}

    @Override
    public String toString() {
        return TAG;
    }
}
