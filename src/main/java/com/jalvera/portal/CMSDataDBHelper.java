/*
 * Creates and migrates the SQLite database CMS.db, which has four tables: content rows, category
 * rows, device info and account rows. getInstance hands out one helper per process and keeps the
 * application context for use during migration. onCreate builds every table from the CREATE
 * strings. onUpgrade picks a path from the old and new version numbers: it adds columns with ALTER
 * TABLE, rewrites the Account column of three tables through EncryptAccountData, or drops all four
 * tables and runs onCreate again. Any schema change must touch both a CREATE string and an
 * onUpgrade branch.
 */
package com.jalvera.portal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.jalvera.portal.common.Logger;

public class CMSDataDBHelper extends SQLiteOpenHelper {

    private static final String TAG = "jalvera.portal.ContentDataDBHelper";
    /**
     * Each type suffix begins with a space, so "Name" + INT_TYPE yields "Name INTEGER" in the
     * column list.
     */
    private static final String INT_TYPE = " INTEGER";
    private static final String TEXT_TYPE = " TEXT";
    private static final String COMMA_SEP = ",";

    /**
     * Every column is followed by COMMA_SEP except FreeVisibility, because the closing parenthesis
     * comes next; a column appended at the end must add a comma to the one before it. Author and
     * FreeVisibility are also added by ALTER TABLE in onUpgrade, so upgraded databases gain them
     * too.
     */
    private static final String SQL_CREATE_CONTENTTABLE =
            "CREATE TABLE ContentData" +
                    "(" +
                    BaseColumns._ID + " INTEGER PRIMARY KEY ,"+
                    "ContentID" + TEXT_TYPE + COMMA_SEP +
                    "Account" + TEXT_TYPE + COMMA_SEP +
                    "PackageName" + TEXT_TYPE + COMMA_SEP +
                    "Title" + TEXT_TYPE + COMMA_SEP +
                    "CategoryName" + TEXT_TYPE + COMMA_SEP +
                    "Desc" + TEXT_TYPE + COMMA_SEP +
                    "Name1" + TEXT_TYPE + COMMA_SEP +
                    "Name2" + TEXT_TYPE + COMMA_SEP +
                    "LastModifiedDate" + INT_TYPE + COMMA_SEP +
                    "BinaryPublishDate" + INT_TYPE + COMMA_SEP +
                    "LastRunDate" + INT_TYPE + COMMA_SEP +
                    "ComeFrom" + TEXT_TYPE + COMMA_SEP +
                    "Subscribed" + INT_TYPE + COMMA_SEP +
                    "Version" + TEXT_TYPE + COMMA_SEP +
                    "VersionName" + TEXT_TYPE + COMMA_SEP +
                    "VersionDate" + TEXT_TYPE + COMMA_SEP +
                    "InstallSize" + TEXT_TYPE + COMMA_SEP +
                    "LocalContentPath" + TEXT_TYPE + COMMA_SEP +
                    "CloudSquareImagePath" + TEXT_TYPE + COMMA_SEP +
                    "LocalSquareImagePath" + TEXT_TYPE + COMMA_SEP +
                    "IsContentUpdated" + INT_TYPE + COMMA_SEP +
                    "GalleryCount" + INT_TYPE + COMMA_SEP +
                    "GalleryCloudPath01" + INT_TYPE + COMMA_SEP +
                    "GalleryLocalPath01" + INT_TYPE + COMMA_SEP +
                    "GalleryCloudPath02" + INT_TYPE + COMMA_SEP +
                    "GalleryLocalPath02" + INT_TYPE + COMMA_SEP +
                    "GalleryCloudPath03" + INT_TYPE + COMMA_SEP +
                    "GalleryLocalPath03" + INT_TYPE + COMMA_SEP +
                    "GalleryCloudPath04" + INT_TYPE + COMMA_SEP +
                    "GalleryLocalPath04" + INT_TYPE + COMMA_SEP +
                    "GalleryCloudPath05" + INT_TYPE + COMMA_SEP +
                    "GalleryLocalPath05" + INT_TYPE + COMMA_SEP +
                    "GalleryCloudPath06" + INT_TYPE + COMMA_SEP +
                    "GalleryLocalPath06" + INT_TYPE + COMMA_SEP +
                    "GalleryCloudPath07" + INT_TYPE + COMMA_SEP +
                    "GalleryLocalPath07" + INT_TYPE + COMMA_SEP +
                    "GalleryCloudPath08" + INT_TYPE + COMMA_SEP +
                    "GalleryLocalPath08" + INT_TYPE + COMMA_SEP +
                    "GalleryTitle01" + INT_TYPE + COMMA_SEP +
                    "GalleryTitle02" + INT_TYPE + COMMA_SEP +
                    "GalleryTitle03" + INT_TYPE + COMMA_SEP +
                    "GalleryTitle04" + INT_TYPE + COMMA_SEP +
                    "GalleryTitle05" + INT_TYPE + COMMA_SEP +
                    "GalleryTitle06" + INT_TYPE + COMMA_SEP +
                    "GalleryTitle07" + INT_TYPE + COMMA_SEP +
                    "GalleryTitle08" + INT_TYPE + COMMA_SEP +
                    "ApkDownloaded" + TEXT_TYPE + COMMA_SEP +
                    "ApkFileName" + TEXT_TYPE + COMMA_SEP +
                    "Author" + TEXT_TYPE + COMMA_SEP +
                    "FreeVisibility" + INT_TYPE +
            " )";

    private static final String SQL_CREATE_CATEGORYINFOTABLE =
            "CREATE TABLE CategoryData" +
                    "(" +
                    BaseColumns._ID + " INTEGER PRIMARY KEY ,"+
                    "Account" + TEXT_TYPE + COMMA_SEP +
                    "Category" + TEXT_TYPE + COMMA_SEP +
                    "ComeFrom" + TEXT_TYPE +
            " )";

    private static final String SQL_CREATE_DEVICEINFOTABLE =
            "CREATE TABLE DeviceInfo" +
                    "(" +
                    BaseColumns._ID + " INTEGER PRIMARY KEY ,"+
                    "DeviceName" + TEXT_TYPE + COMMA_SEP +
                    "DeviceID" + TEXT_TYPE +
            " )";

    private static final String SQL_CREATE_ACCOUNTINFOTABLE =
            "CREATE TABLE AccountData" +
                    "(" +
                    BaseColumns._ID + " INTEGER PRIMARY KEY ,"+
                    "Account" + TEXT_TYPE + COMMA_SEP +
                    "Password_Hash" + TEXT_TYPE + COMMA_SEP +
                    "Name" + TEXT_TYPE + COMMA_SEP +
                    "Token" + TEXT_TYPE + COMMA_SEP +
                    "RefToken" + TEXT_TYPE + COMMA_SEP +
                    "Account_ID" + TEXT_TYPE + COMMA_SEP +
                    "LastLoginTime" + INT_TYPE +
                    " )";

    /**
     * Both fallback branches of onUpgrade run these four statements together. IF EXISTS keeps them
     * from failing when a table is absent.
     */
    private static final String SQL_DELETE_CONTENTTABLE =
            "Drop TABLE IF EXISTS ContentData";

    private static final String SQL_DELETE_CATEGORYINFOTABLE =
            "Drop TABLE IF EXISTS CategoryData";

    private static final String SQL_DELETE_DEVICEINFOTABLE =
            "Drop TABLE IF EXISTS DeviceInfo";

    private static final String SQL_DELETE_ACCOUNTINFOTABLE =
            "Drop TABLE IF EXISTS AccountData";

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version as
     * oldVersion and this value as newVersion. A pair with no branch there drops and recreates
     * every table, which loses stored rows.
     */
    public static final int DATABASE_VERSION = 7;
    public static final String DATABASE_NAME = "CMS.db";

    /**
     * volatile makes the instance written inside the synchronized block visible to threads that
     * read it in the unlocked first check of getInstance.
     */
    private volatile static CMSDataDBHelper mInstance = null;
    /**
     * Application context captured at construction; EncryptAccountData passes it to
     * Utils.encryptAccountAES.
     */
    private Context mContext;

    private CMSDataDBHelper(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * Double-checked locking: the outer null test skips the class lock once the instance exists,
     * and the inner test stops two threads that both passed the outer one from each building a
     * helper. Only the first caller's context is used. Later arguments are ignored.
     */
    public static CMSDataDBHelper getInstance(Context context){
        if(mInstance == null) {
            synchronized (CMSDataDBHelper.class){
                if(mInstance == null){
                    Logger.getInstance().d(TAG, "getInstance init");
                    mInstance = new CMSDataDBHelper(context.getApplicationContext());
                }
            }
        }
        return mInstance;
    }

    /**
     * Runs when CMS.db does not yet exist. onUpgrade also calls it after dropping the tables, so
     * it must create every table the fallback drops.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(SQL_CREATE_CONTENTTABLE);
        sqLiteDatabase.execSQL(SQL_CREATE_CATEGORYINFOTABLE);
        sqLiteDatabase.execSQL(SQL_CREATE_DEVICEINFOTABLE);
        sqLiteDatabase.execSQL(SQL_CREATE_ACCOUNTINFOTABLE);
    }

    /**
     * Replaces the stored Account values in ContentData, CategoryData and AccountData with the
     * result of Utils.encryptAccountAES. Each table gets its own query, loop and close. An
     * exception inside one table's loop is printed and that cursor is closed, and the next table
     * is still processed, so one table can end up rewritten and another not.
     */
    public void EncryptAccountData(SQLiteDatabase db) {

        String strContentID = "";
        String strAccount = "";
        String strEncrpttedAccount = "";

        String strID = "";

        // Content Data
        String [] projectionC = {
                "ContentID",
                "Account"
        };
        Cursor cursorContent = db.query(
                "ContentData",
                projectionC,
                null,
                null,
                null,
                null,
                null
        );

        if(cursorContent == null){
            Logger.getInstance().d(TAG, "cursorContent is null");
        }else{
            try {
                Logger.getInstance().d(TAG, "cursorContent count = " + cursorContent.getCount());
                cursorContent.moveToFirst();

                // Column indexes are looked up once before the loop, since the projection fixes
                // the columns for every row.
                int colIdx_ContentID = cursorContent.getColumnIndex("ContentID");
                int colIdx_Account = cursorContent.getColumnIndex("Account");

                // The do-while handles the row positioned by moveToFirst before testing
                // moveToNext, then each following row.
                do {
                    strContentID = cursorContent.getString(colIdx_ContentID);
                    strAccount = cursorContent.getString(colIdx_Account);

                    strEncrpttedAccount = Utils.encryptAccountAES(mContext, strAccount);

                    ContentValues values = new ContentValues();
                    values.put("ContentID", strContentID);
                    values.put("Account", strEncrpttedAccount);
                    // Rows are matched on ContentID together with the still-plaintext Account,
                    // because this projection does not read _ID. Every row sharing that pair is
                    // rewritten by the first update. A later iteration for the same pair then
                    // matches nothing once that Account has changed.
                    String strSelection = "ContentID = ? AND Account = ? ";
                    db.update(
                            "ContentData",
                            values,
                            strSelection,
                            new String[]{String.valueOf(strContentID), String.valueOf(strAccount)});
                } while (cursorContent.moveToNext());

            }catch(Exception e){
                // Printing the trace and falling through lets the category and account passes
                // below still run.
                e.printStackTrace();
            }finally{
                cursorContent.close();
            }
        }

        // Gategory Data
        String[] projectionG = {
                BaseColumns._ID,
                "Account"
        };

        Cursor cursorCategory = db.query(
                "CategoryData",
                projectionG,
                null,
                null,
                null,
                null,
                null
        );

        if(cursorCategory == null){
            Logger.getInstance().d(TAG, "cursorCategory is null");
        }else{
            try {
                Logger.getInstance().d(TAG, "cursorCategory count = " + cursorCategory.getCount());
                cursorCategory.moveToFirst();

                int colIdx_ID = cursorCategory.getColumnIndex(BaseColumns._ID);
                int colIdx_Account = cursorCategory.getColumnIndex("Account");

                do {
                    strID= cursorCategory.getString(colIdx_ID);
                    strAccount = cursorCategory.getString(colIdx_Account);

                    strEncrpttedAccount = Utils.encryptAccountAES(mContext, strAccount);

                    ContentValues values = new ContentValues();
                    values.put("Account", strEncrpttedAccount);
                    // CategoryData and AccountData rows are matched by _ID, read as a string
                    // because update takes string selection arguments. Each update therefore
                    // touches only the row just read.
                    String strSelection = BaseColumns._ID + " = ? ";
                    db.update(
                            "CategoryData",
                            values,
                            strSelection,
                            new String[]{strID});
                } while (cursorCategory.moveToNext());

            }catch(Exception e){
                e.printStackTrace();
            }finally{
                cursorCategory.close();
            }
        }

        // Account Data
        String[] projectionA = {
                BaseColumns._ID,
                "Account"
        };

        Cursor cursorAccount = db.query(
                "AccountData",
                projectionA,
                null,
                null,
                null,
                null,
                null
        );

        if(cursorAccount == null){
            Logger.getInstance().d(TAG, "cursorAccount is null");
        }else{
            try {
                Logger.getInstance().d(TAG, "cursorAccount count = " + cursorAccount.getCount());
                cursorAccount.moveToFirst();

                int colIdx_ID = cursorAccount.getColumnIndex(BaseColumns._ID);
                int colIdx_Account = cursorAccount.getColumnIndex("Account");

                do {
                    strID= cursorAccount.getString(colIdx_ID);
                    strAccount = cursorAccount.getString(colIdx_Account);

                    strEncrpttedAccount = Utils.encryptAccountAES(mContext, strAccount);

                    ContentValues values = new ContentValues();
                    values.put("Account", strEncrpttedAccount);
                    String strSelection = BaseColumns._ID + " = ? ";
                    db.update(
                            "AccountData",
                            values,
                            strSelection,
                            new String[]{strID});
                } while (cursorAccount.moveToNext());

            }catch(Exception e){
                e.printStackTrace();
            }finally{
                cursorAccount.close();
            }
        }
    }

    /**
     * Picks a migration by the exact (oldVersion, newVersion) pair rather than stepping through
     * each version. SQLiteOpenHelper passes DATABASE_VERSION, 7, as newVersion, so the branch for
     * 7 is the one reached. A database at version 6 gains FreeVisibility. One at 5 has its
     * accounts rewritten and then gains FreeVisibility. One at 4, for example, has all tables
     * dropped and recreated empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(newVersion == 5) {
            if (oldVersion == 4) {
                // ADD COLUMN with a default fills existing rows with an empty string, so they keep
                // their data while gaining Author.
                String ALTER = "alter table ContentData" +
                        " add column Author text default ''";
                db.execSQL(ALTER);
            }
            if (oldVersion == 3) {
                String ALTER = "alter table ContentData" +
                        " add column Author text default ''";
                db.execSQL(ALTER);
            }
        }else  if(newVersion == 7){
            if(oldVersion == 6) {
                String ALTER = "alter table ContentData" +
                        " add column FreeVisibility INTEGER default 0";
                db.execSQL(ALTER);
            }else if(oldVersion == 5) {// add encrypt of account info.
                EncryptAccountData(db);
                String ALTER = "alter table ContentData" +
                        " add column FreeVisibility INTEGER default 0";
                db.execSQL(ALTER);
            }else{
                // Dropping and recreating empties every table, including the account and device
                // rows.
                db.execSQL(SQL_DELETE_CONTENTTABLE);
                db.execSQL(SQL_DELETE_DEVICEINFOTABLE);
                db.execSQL(SQL_DELETE_ACCOUNTINFOTABLE);
                db.execSQL(SQL_DELETE_CATEGORYINFOTABLE);
                onCreate(db);
            }
        }else if(oldVersion == 5 && newVersion == 6){ // add encrypt of account info.
            EncryptAccountData(db);
        }else if(oldVersion == 4 && newVersion == 6){ // add encrypt of account info.
            // Adds Author first and then rewrites accounts, which covers what the 4-to-5 and
            // 5-to-6 paths do separately.
            String ALTER = "alter table ContentData" +
                    " add column Author text default ''";
            db.execSQL(ALTER);
            EncryptAccountData(db);
        }else{
            // Any pair not listed, such as 3 to 6, rebuilds all tables empty through onCreate.
            db.execSQL(SQL_DELETE_CONTENTTABLE);
            db.execSQL(SQL_DELETE_DEVICEINFOTABLE);
            db.execSQL(SQL_DELETE_ACCOUNTINFOTABLE);
            db.execSQL(SQL_DELETE_CATEGORYINFOTABLE);
            onCreate(db);
        }
    }
}
