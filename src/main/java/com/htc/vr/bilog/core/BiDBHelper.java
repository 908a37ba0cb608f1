/*
 * Keeps two kinds of log records in a local SQLite database: BI log rows tagged with an
 * environment string in one table, and event rows without an environment in a second table. A
 * single shared instance opens a writable connection in its constructor, and each time a writable
 * connection opens, both tables are probed and rebuilt if a query against their expected columns
 * fails, then an insert trigger per table is recreated that removes the oldest rows once a row cap
 * is passed. Callers build rows with the static ContentValues helpers, write them, read batches
 * back as LogEntry objects in timestamp order and delete those entries by row id afterwards. Most
 * methods catch SQLiteException, log it and return an empty list, false or zero instead of
 * throwing.
 */
package com.htc.vr.bilog.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.htc.vr.bilog.DebugLog;
import com.htc.vr.bilog.utils.DebugFlags;
import com.htc.vr.bilog.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * BiDBHelper store BiLog in local database. It also contains
 * an internal queue structure which limit the max number of records,
 * which can be controlled by DebugFlags class.<br>
 */
class BiDBHelper extends SQLiteOpenHelper {

    private static final String TAG = "[VrBi 272][DB]";

    // Database name without version info
    static final String DATABASE_NAME = "VrBiLog";

    /**
     * One helper per process, created lazily by getInstance and shared by all callers.
     */
    private static BiDBHelper sInstance = null;
    /**
     * Writable connection opened in the constructor; ensureDatabase reopens it only when it is
     * still null.
     */
    private SQLiteDatabase mDb = null;

    /**
     * Synchronized so two threads racing on the first call cannot create two helpers; the context
     * matters only on that first call and is ignored afterwards.
     */
    static synchronized BiDBHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BiDBHelper(context);
        }
        return sInstance;
    }

    /**
     * Builds a bi_logs row; the environment value is what hasBiLog, getBiLogCount and
     * queryBiLogContent filter on, and the row id is left for SQLite to assign.
     */
    static ContentValues toBiLogValues(long timestamp, String environment, String content) {
        ContentValues values = new ContentValues();
        values.put(BiDBHelper.COLUMN_TIMESTAMP, timestamp);
        values.put(BiDBHelper.COLUMN_ENVIRONMENT, environment);
        values.put(BiDBHelper.COLUMN_CONTENT, content);
        return values;
    }

    /**
     * The event table has no environment column, so only timestamp and content are set.
     */
    static ContentValues toTwitterEventValues(long timestamp, String content) {
        ContentValues values = new ContentValues();
        values.put(BiDBHelper.COLUMN_TIMESTAMP, timestamp);
        values.put(BiDBHelper.COLUMN_CONTENT, content);
        return values;
    }

    /**
     * Changing this makes SQLiteOpenHelper call onUpgrade or onDowngrade, which only create
     * missing tables and do not alter existing columns.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String TABLE_TRANS = "bi_logs";
    private static final String TABLE_TWITTER = "twitter_event";
    private static final String COLUMN_ROWID = "_ID";
    private static final String COLUMN_TIMESTAMP = "timestamp";
    private static final String COLUMN_ENVIRONMENT = "environment";
    private static final String COLUMN_CONTENT = "content";
    /**
     * Row caps for the overflow triggers: 50, 20 and 50 in short-schedule debug mode, otherwise
     * 5000, 1000 and 1000; which of the first two applies is chosen by mIsHugeLogApp.
     */
    private static final int MAX_RECORDS_NORMAL_LOG = DebugFlags.LOCAL_DEBUG_SHORT_SCHEDULE ? 50 : 5000;
    private static final int MAX_RECORDS_HUGE_LOG = DebugFlags.LOCAL_DEBUG_SHORT_SCHEDULE ? 20 : 1000;
    private static final int MAX_RECORDS_TWITTER = DebugFlags.LOCAL_DEBUG_SHORT_SCHEDULE ? 50 : 1000;

    /**
     * An INTEGER PRIMARY KEY column aliases SQLite's rowid, so the row id is unique and assigned
     * on insert, while timestamp has no uniqueness rule.
     */
    private static final String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_TRANS + "("
                    + COLUMN_ROWID + " INTEGER PRIMARY KEY,"
                    + COLUMN_TIMESTAMP + " INT,"
                    + COLUMN_ENVIRONMENT + " TEXT,"
                    + COLUMN_CONTENT + " TEXT" + ")";

    /**
     * The %d placeholder is filled with the cap in ensureTriggers. After each insert, if the count
     * exceeds the cap, every row sharing the minimum timestamp is deleted; with cap 5000 the
     * 5001st insert gives 5001 > 5000 and removes the oldest timestamp's rows, which can be more
     * than one row.
     */
    private static final String CREATE_DELETE_TRIGGER =
            "CREATE TRIGGER IF NOT EXISTS DeleteOneRecordOnOverflow AFTER INSERT ON "
                    + TABLE_TRANS
                    + " FOR EACH ROW WHEN (SELECT COUNT(*) FROM " + TABLE_TRANS
                    + " ) > %d "
                    + " BEGIN DELETE FROM " + TABLE_TRANS
                    + " WHERE " + COLUMN_TIMESTAMP + " = (SELECT MIN(" + COLUMN_TIMESTAMP + ") FROM " + TABLE_TRANS + ");"
                    + " END;";

    private static final String DROP_DELETE_TRIGGER =
            "DROP TRIGGER IF EXISTS DeleteOneRecordOnOverflow";

    private static final String CREATE_TABLE_TWITTER =
            "CREATE TABLE IF NOT EXISTS " + TABLE_TWITTER + "("
                    + COLUMN_ROWID + " INTEGER PRIMARY KEY,"
                    + COLUMN_TIMESTAMP + " INT,"
                    + COLUMN_CONTENT + " TEXT" + ")";

    /**
     * Unlike the bi_logs trigger, the cap here is concatenated when the class loads, since it does
     * not depend on the app type.
     */
    private static final String CREATE_DELETE_TRIGGER_TWITTER =
            "CREATE TRIGGER IF NOT EXISTS DeleteOneRecordOnOverflow_twitter AFTER INSERT ON "
                    + TABLE_TWITTER
                    + " FOR EACH ROW WHEN (SELECT COUNT(*) FROM " + TABLE_TWITTER
                    + " ) > " + MAX_RECORDS_TWITTER
                    + " BEGIN DELETE FROM " + TABLE_TWITTER
                    + " WHERE " + COLUMN_TIMESTAMP + " = (SELECT MIN(" + COLUMN_TIMESTAMP + ") FROM " + TABLE_TWITTER + ");"
                    + " END;";

    private static final String DROP_DELETE_TRIGGER_TWITTER =
            "DROP TRIGGER IF EXISTS DeleteOneRecordOnOverflow_twitter";

    private final boolean mIsHugeLogApp;

    private BiDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Must be set before getWritableDatabase below, because opening runs onOpen, and
        // ensureTriggers reads this flag to pick the cap.
        mIsHugeLogApp = Utils.isHugeLogApp(context);
        // Opening here runs onCreate or onUpgrade/onDowngrade as needed and then onOpen; an
        // exception from this call is not caught and propagates out of getInstance.
        mDb = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        DebugLog.i(TAG, "onCreate v" + DATABASE_VERSION);
        ensureAllTables(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        DebugLog.i(TAG, "onOpen v" + DATABASE_VERSION);
        // A read-only connection cannot run DDL, so repair and trigger setup are skipped in that
        // case.
        if (!db.isReadOnly()) {
            // Tables are repaired before triggers are created, since fixBadTables drops a table's
            // trigger when it rebuilds that table.
            fixBadTables(db);
            ensureTriggers(db);
        }
    }

    /**
     * IF NOT EXISTS makes this harmless to repeat, which is why onCreate, onUpgrade and
     * onDowngrade all share it.
     */
    private void ensureAllTables(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
        db.execSQL(CREATE_TABLE_TWITTER);
    }

    private void ensureTriggers(SQLiteDatabase db) {
        // Delete/Create trigger
        db.execSQL(DROP_DELETE_TRIGGER);
        db.execSQL(String.format(CREATE_DELETE_TRIGGER,
                (mIsHugeLogApp ? MAX_RECORDS_HUGE_LOG : MAX_RECORDS_NORMAL_LOG)));
        db.execSQL(DROP_DELETE_TRIGGER_TWITTER);
        db.execSQL(CREATE_DELETE_TRIGGER_TWITTER);
    }

    /**
     * Selecting every expected column with LIMIT 1 throws SQLiteException when the table or one of
     * its columns is missing; a table that fails is dropped and recreated empty, so its stored
     * rows are lost.
     */
    private void fixBadTables(SQLiteDatabase db) {
        boolean fixNeeded = false;
        Cursor test = null;
        try {
            test = db.query(TABLE_TRANS,
                    new String[] {
                            COLUMN_ROWID,
                            COLUMN_TIMESTAMP,
                            COLUMN_ENVIRONMENT,
                            COLUMN_CONTENT,
                    }, null, null, null, null, null,
                    String.valueOf(1));
        } catch (SQLiteException ex) {
            DebugLog.e(TAG, "Detected corrupted table " + TABLE_TRANS);
            fixNeeded = true;
        } finally {
            // The probe cursor is closed whether the query succeeded or threw.
            closeQuietly(test);
        }

        if (fixNeeded) {
            db.execSQL(DROP_DELETE_TRIGGER);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRANS);
            db.execSQL(CREATE_TABLE);
        }

        // Reset before probing the second table so the first table's result does not carry over.
        fixNeeded = false;
        test = null;
        try {
            test = db.query(TABLE_TWITTER,
                    new String[] {
                            COLUMN_ROWID,
                            COLUMN_TIMESTAMP,
                            COLUMN_CONTENT,
                    }, null, null, null, null, null,
                    String.valueOf(1));
        } catch (SQLiteException ex) {
            DebugLog.e(TAG, "Detected corrupted table " + TABLE_TWITTER);
            fixNeeded = true;
        } finally {
            closeQuietly(test);
        }

        if (fixNeeded) {
            db.execSQL(DROP_DELETE_TRIGGER_TWITTER);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_TWITTER);
            db.execSQL(CREATE_TABLE_TWITTER);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DebugLog.i(TAG, "onUpgrade v" + oldVersion + "->v" + newVersion);
        // No data migration is done; existing tables are kept, and onOpen afterwards rebuilds any
        // table whose columns do not match.
        ensureAllTables(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DebugLog.i(TAG, "onDowngrade v" + oldVersion + "->v" + newVersion);
        // Overriding this avoids SQLiteOpenHelper's default, which throws on a version downgrade.
        ensureAllTables(db);
    }

    /**
     * Synchronized so concurrent callers open at most one connection; returns false after logging
     * if opening fails, and callers then return their empty default.
     */
    private synchronized boolean ensureDatabase() {
        if (mDb == null) {
            try {
                mDb = getWritableDatabase();
            } catch (Exception e) {
                DebugLog.w(TAG, "Unable to open writable database", e);
                return false;
            }
        }
        return true;
    }

    /**
     * Write new BiLog record.
     */
    void writeBiLog(ContentValues values) {
        // Create row
        if (! ensureDatabase()) {
            return;
        }

        try {
            // SQLiteDatabase.insert reports a failed insert by returning -1 rather than throwing;
            // after a successful insert the overflow trigger may prune the oldest rows.
            long id = mDb.insert(TABLE_TRANS, null, values);
            DebugLog.localDebug(TAG, "Added BiLog " + id);
        } catch (SQLiteException e) {
            DebugLog.e(TAG, "Unable to create new record", e);
        }
    }

    /**
     * Write new TwitterEvent record.
     */
    void writeTwitterLog(ContentValues values) {
        // Create row
        if (! ensureDatabase()) {
            return;
        }

        try {
            long id = mDb.insert(TABLE_TWITTER, null, values);
            DebugLog.localDebug(TAG, "Added TwitterEvent " + id);
        } catch (SQLiteException e) {
            DebugLog.e(TAG, "Unable to create new record", e);
        }
    }

    /**
     * Check whether any BiLog is already stored.
     */
    boolean hasAnyBiLog() {
        if (! ensureDatabase()) {
            return false;
        }
        Cursor c = null;
        try {
            // LIMIT 1 reduces this to an existence check: moveToNext is true exactly when one row
            // came back.
            c = mDb.query(TABLE_TRANS,
                    new String[] {
                            COLUMN_ROWID
                    }, null, null, null, null, null,
                    String.valueOf(1));
            if (c == null) {
                return false;
            }
            return c.moveToNext();
        } catch (SQLiteException ex) {
            DebugLog.e(TAG, "Unable to query records", ex);
            return false;
        } finally {
            closeQuietly(c);
        }
    }

    /**
     * Check whether specific environment already has records.
     */
    boolean hasBiLog(String appId) {
        if (! ensureDatabase()) {
            return false;
        }
        Cursor c = null;
        try {
            // The environment is passed as a bound argument, so its text is never spliced into the
            // SQL.
            c = mDb.query(TABLE_TRANS,
                    new String[] {
                            COLUMN_ROWID
                    }, COLUMN_ENVIRONMENT + "=?", new String[] {appId}, null, null, null,
                    String.valueOf(1));
            if (c == null) {
                return false;
            }
            return c.moveToNext();
        } catch (SQLiteException ex) {
            DebugLog.e(TAG, "Unable to query records", ex);
            return false;
        } finally {
            closeQuietly(c);
        }
    }

    /**
     * Query the unique environment list.
     */
    List<String> queryBiLogEnvironmentList() {
        // Collects each distinct environment once; null or empty environment values are skipped,
        // and an empty list is returned on any failure.
        List<String> resultList = new ArrayList<>();
        if (! ensureDatabase()) {
            return resultList;
        }
        Cursor c = null;
        try {
            // The leading true requests SELECT DISTINCT on the environment column.
            c = mDb.query(true, TABLE_TRANS, new String[] { COLUMN_ENVIRONMENT }, null, null,
                    null, null, null, null);
            if (c != null) {
                while (c.moveToNext()) {
                    String env = c.getString(0);
                    if (!TextUtils.isEmpty(env)) {
                        resultList.add(env);
                    }
                }
            }
        } catch (SQLiteException ex) {
            DebugLog.e(TAG, "Unable to query env list", ex);
        } finally {
            closeQuietly(c);
        }
        return resultList;
    }

    /**
     * Query BiLog records of the given environment, ordered by timestamp.
     */
    List<LogEntry> queryBiLogContent(String appId, int count, boolean obsoleteFirst) {
        // obsoleteFirst true reads oldest rows first (ASC), false reads newest first (DESC).
        String order = COLUMN_TIMESTAMP + (obsoleteFirst ? " ASC" : " DESC");
        List<LogEntry> resultList = new ArrayList<>();
        Cursor c = null;
        try {
            // count becomes the LIMIT clause, so count 100 returns at most 100 rows of that
            // environment.
            c = mDb.query(TABLE_TRANS, new String[] {
                    COLUMN_ROWID,
                    COLUMN_CONTENT,
            }, COLUMN_ENVIRONMENT + "=?", new String[] { appId }, null, null, order,
                    Integer.toString(count));
            if (c != null) {
                while (c.moveToNext()) {
                    LogEntry entry = new LogEntry();
                    entry.rowId = c.getLong(0);
                    entry.content = c.getString(1);
                    resultList.add(entry);
                }
                if (DebugFlags.LOCAL_DEBUG) {
                    StringBuilder sb = new StringBuilder(200);
                    sb.append("BiLog queried: ");
                    for (LogEntry entry : resultList) {
                        // Only the last three digits of each id are logged to keep the line short,
                        // e.g. row 12345 appears as 345.
                        sb.append(entry.rowId % 1000).append(",");
                    }
                    DebugLog.localDebug(TAG, sb.toString());
                }
            }
        } catch (SQLiteException ex) {
            DebugLog.e(TAG, "Unable to query records", ex);
        } finally {
            closeQuietly(c);
        }
        return resultList;
    }

    /**
     * Get the BiLog record count.
     */
    int getBiLogCount(String appId) {
        if (! ensureDatabase()) {
            return 0;
        }
        Cursor c = null;
        try{
            // COUNT(*) always yields exactly one row, so moving to the first row and reading
            // column 0 gives the count.
            c = mDb.rawQuery("SELECT COUNT(*) FROM " + TABLE_TRANS + " WHERE " + COLUMN_ENVIRONMENT + "=?", new String[] {appId});
            if (c == null) {
                return 0;
            } else {
                c.moveToFirst();
                int count = c.getInt (0);
                DebugLog.localDebug(TAG, "BiLog Count = " + count);
                return count;
            }
        }catch(SQLiteException ex){
            DebugLog.e(TAG, "Unable to query record count", ex);
            return 0;
        }
        finally {
            closeQuietly(c);
        }
    }

    /**
     * Delete a BiLog record.
     */
    void deleteBiLog(LogEntry entry) {
        try {
            if (DebugFlags.LOCAL_DEBUG) {
                DebugLog.localDebug(TAG, "BiLog deleted: " + entry.rowId % 1000);
            }
            // The row id is a long, so it is written straight into the WHERE clause without
            // quoting.
            mDb.delete(TABLE_TRANS, COLUMN_ROWID + "=" + entry.rowId, null);
        } catch (SQLiteException ex) {
            DebugLog.e(TAG, "Unable to delete record", ex);
        }
    }

    /**
     * Delete the given BiLog records.
     */
    void deleteBiLogs(List<LogEntry> entryList) {
        // Returning early on an empty list also avoids building "IN ()", which is not valid SQL.
        if (entryList == null || entryList.size() == 0) {
            return;
        }

        if (DebugFlags.LOCAL_DEBUG) {
            StringBuilder sb = new StringBuilder(200);
            sb.append("BiLog deleted: ");
            for (LogEntry logEntry : entryList) {
                sb.append(logEntry.rowId % 1000).append(",");
            }
            DebugLog.localDebug(TAG, sb.toString());
        }

        // Joins the ids with commas so one DELETE removes them all, e.g. ids 3, 7 and 9 give "_ID
        // IN (3,7,9)".
        StringBuilder idList = new StringBuilder();
        for (LogEntry logEntry : entryList) {
            if (idList.length() > 0) {
                idList.append(",");
            }
            idList.append(logEntry.rowId);
        }

        try {
            mDb.delete(TABLE_TRANS, COLUMN_ROWID + " IN (" + idList + ")", null);
        } catch (SQLiteException ex) {
            DebugLog.e(TAG, "Unable to delete records", ex);
        }
    }

    /**
     * Purge all the BiLog records.
     */
    void purgeAllBiLog() {
        // A null WHERE clause deletes every row; the table and its trigger stay in place.
        if (! ensureDatabase()) {
            return;
        }
        try {
            // delete all rows in a table
            mDb.delete(TABLE_TRANS, null, null);
        } catch (SQLiteException ex) {
            DebugLog.e(TAG, "Unable to delete records", ex);
        }
    }

    /**
     * Check whether any Twitter events is already stored.
     */
    boolean hasTwitterEvents() {
        if (! ensureDatabase()) {
            return false;
        }
        Cursor c = null;
        try {
            // Same LIMIT 1 existence check as hasAnyBiLog, against the event table.
            c = mDb.query(TABLE_TWITTER,
                    new String[] {
                            COLUMN_ROWID
                    }, null, null, null, null, null,
                    String.valueOf(1));
            if (c == null) {
                return false;
            }

            return c.moveToNext();
        } catch (SQLiteException ex) {
            DebugLog.e(TAG, "Unable to query records", ex);
            return false;
        } finally {
            closeQuietly(c);
        }
    }

    /**
     * Query oldest Twitter records in the queue.
     */
    List<LogEntry> queryTwitterEventContent(int count) {
        List<LogEntry> resultList = new ArrayList<>();
        if (! ensureDatabase()) {
            return resultList;
        }

        Cursor c = null;
        try {
            // Always oldest first, and count is the LIMIT, so a batch read is the front of the
            // queue.
            c = mDb.query(TABLE_TWITTER, new String[] {
                    COLUMN_ROWID,
                    COLUMN_CONTENT,
            }, null, null, null, null, COLUMN_TIMESTAMP + " ASC",
                    Integer.toString(count));
            if (c != null) {
                while (c.moveToNext()) {
                    LogEntry entry = new LogEntry();
                    entry.rowId = c.getLong(0);
                    entry.content = c.getString(1);
                    resultList.add(entry);
                }
                if (DebugFlags.LOCAL_DEBUG) {
                    StringBuilder sb = new StringBuilder(200);
                    sb.append("Twitter queried: ");
                    for (LogEntry entry : resultList) {
                        sb.append(entry.rowId % 1000).append(",");
                    }
                    DebugLog.localDebug(TAG, sb.toString());
                }
            }
        } catch (SQLiteException ex) {
            DebugLog.e(TAG, "Unable to query records", ex);
        } finally {
            closeQuietly(c);
        }
        return resultList;
    }

    /**
     * Deletes a batch of event rows by row id in one statement, the same way deleteBiLogs does for
     * bi_logs.
     */
    void deleteTwitterEvents(List<LogEntry> entryList) {
        if (entryList == null || entryList.size() == 0) {
            return;
        }

        if (DebugFlags.LOCAL_DEBUG) {
            StringBuilder sb = new StringBuilder(200);
            sb.append("Twitter deleted: ");
            for (LogEntry logEntry : entryList) {
                sb.append(logEntry.rowId % 1000).append(",");
            }
            DebugLog.localDebug(TAG, sb.toString());
        }

        StringBuilder idList = new StringBuilder();
        for (LogEntry logEntry : entryList) {
            if (idList.length() > 0) {
                idList.append(",");
            }
            idList.append(logEntry.rowId);
        }

        try {
            mDb.delete(TABLE_TWITTER, COLUMN_ROWID + " IN (" + idList + ")", null);
        } catch (SQLiteException ex) {
            DebugLog.e(TAG, "Unable to delete records", ex);
        }
    }

    /**
     * Removes every event row while keeping the table and its overflow trigger.
     */
    void purgeAllTwitterEvents() {
        if (! ensureDatabase()) {
            return;
        }
        try {
            // delete all rows in a table
            mDb.delete(TABLE_TWITTER, null, null);
        } catch (SQLiteException ex) {
            DebugLog.e(TAG, "Unable to delete records", ex);
        }
    }

    /**
     * Tolerates null and already closed cursors; an error while closing is logged and not
     * rethrown.
     */
    private static void closeQuietly(Cursor c) {
        if (c != null && !c.isClosed()) {
            try {
                c.close();
            } catch (Exception e) {
                DebugLog.w(TAG, "Unable to close cursor", e);
            }
        }
    }

    // internal data structure
    public static class LogEntry {
        /**
         * Row id returned by a query, used later to delete exactly this record; content holds the
         * stored text.
         */
        long rowId;
        String content;
    }
}
