/*
 * Appends timestamped lines to one text log file per day in a cmslog folder under the app's
 * external files directory, and deletes day files older than 30 days. The folder path is resolved
 * lazily on the first append and kept in a static field that deleteOldLog reads, so cleanup finds
 * the folder only after an append has run in this process. Both methods are static and
 * synchronized on the class, so appends and deletions never interleave.
 */
package com.jalvera.portal.common;

import android.content.Context;

import com.jalvera.portal.CMSController;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class ErrorLogHelper {
    private static String LOG_Folder ="";
    private static final String CMS_LOG_FOLDER="cmslog";

    public static final String DOWNLOAD_APK_FAILED = "C1001";
    public static final String INSTALL_APK_FAILED = "C1002";
    public static final String NO_DS_FAILED = "C1007";


    private static final long EXPIRE_TIME = TimeUnit.DAYS.toMillis(30);
    public synchronized static void appendErrorLog(String s) {

        // If the context or the external directory is unavailable, the path stays empty and
        // resolution is tried again on the next call.
        if (LOG_Folder.isEmpty()){
            Logger.getInstance().w("jalvera.portal.ErrorLogHelper", "appendErrorLog LOG_Folder.isEmpty" );
            Context context=CMSController.getAppContext();
            if (context!=null){

                File file=context.getExternalFilesDir(null);

                if (file!=null)
                    LOG_Folder = file.getAbsolutePath() + File.separator +CMS_LOG_FOLDER;
            }

            Logger.getInstance().d("jalvera.portal.ErrorLogHelper","appendErrorLog path: "+LOG_Folder);
        }


        File log = new File(LOG_Folder);

        // mkdir creates only the cmslog level; its parent is the directory returned by
        // getExternalFilesDir.
        if (!log.exists())
            log.mkdir();


        Date timeNow = Calendar.getInstance().getTime();

        // one log file per day, named after the date
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy");
        String formattedDate = formatter.format(timeNow);

        // Append mode, so each call adds one line without truncating the day's file;
        // try-with-resources closes all three writers, and an IOException is only printed, never
        // passed to the caller.
        try (FileWriter fw = new FileWriter(LOG_Folder +File.separator+formattedDate, true);
             BufferedWriter bw = new BufferedWriter(fw);
             PrintWriter out = new PrintWriter(bw)) {
            SimpleDateFormat sdf=new SimpleDateFormat("HH:mm:ss");
            out.println(sdf.format(timeNow.getTime()) + ": " + s);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized static void deleteOldLog() {
        File file=new File(LOG_Folder);
        File[] files = file.listFiles();

        if (files == null) {
            return;
        }

        final SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy");
        long timeNow = Calendar.getInstance().getTime().getTime();

        long date;
        for (File f : files) {
            String fileName = f.getName();
            try {
                // The name is parsed with the same pattern and default locale used when writing,
                // giving midnight of that day; names that do not parse are printed and skipped. A
                // file is deleted once more than 2,592,000,000 ms (30 days) have passed since that
                // midnight.
                date = formatter.parse(fileName).getTime();
                long differenceInDate = timeNow - date;

                if (differenceInDate > EXPIRE_TIME){
                    f.delete();
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }
}
