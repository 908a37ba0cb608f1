/*
 * Stores and checks device-local login credentials in the AccountData table, reached through the
 * CMSDataDBHelper singleton. Account names are written and looked up only in the form returned by
 * Utils.encryptAccountAES, and passwords only as md5Hash output. A login therefore matches only a
 * row saved earlier by updateLocalAccount_Sync with the same encryption and hashing. Outcomes of
 * login and update are reported through the static error code, which callers read with
 * getERROR_CODE right after the call.
 */
package com.jalvera.portal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.jalvera.portal.common.Logger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

public class LocalAccountHelper {
   private final static String TAG = "jalvera.portal.LocalAccountHelper";
   /**
    * Last outcome, shared by all callers. It is reset to ERROR_NOERROR at the start of
    * doLocalLogin_Sync and updateLocalAccount_Sync and overwritten on each failure path, so it
    * must be read before the next call to either.
    */
   private static int mERROR_CODE;
   public static final int ERROR_NOERROR = 0;
   public static final int ERROR_GENERIC = -1;
   public static final int ERROR_NOACCOUNT = -2;
   public static final int ERROR_WRONGPASSWORD = -3;
   
   /**
    * Hashes the platform-default-charset bytes of input with MD5 and returns the digest as
    * lowercase hex text. It returns an empty string if MD5 is unavailable, and a null input throws
    * NullPointerException because only NoSuchAlgorithmException is caught.
    */
   public static String md5Hash(String input)
   {	  
	  String res = "";
	  MessageDigest algorithm;
	  try {
		algorithm = MessageDigest.getInstance("MD5");
		algorithm.update(input.getBytes());	  
		
		byte messageDigest[] = algorithm.digest();
	    StringBuffer hexString = new StringBuffer();
	    for (int i=0;i<messageDigest.length;i++) {		      
	      // Masking with 0xFF turns the signed byte into 0..255 before formatting, so byte -85
	      // (0xAB) is appended as "ab" rather than "ffffffab".
	      hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
	    }
	    res = hexString.toString();
	    
	  } catch (NoSuchAlgorithmException e) {
		e.printStackTrace();
	  }
      	  	  	  
	  return res;
   }
   
   public static int getERROR_CODE(){
	   return mERROR_CODE;
   }
   
   /**
    * Returns the stored row when both the encrypted account and the password hash match, else null
    * with the error code saying why. Null or empty arguments give ERROR_GENERIC, no row for the
    * account gives ERROR_NOACCOUNT, and an existing account with no matching hash gives
    * ERROR_WRONGPASSWORD.
    */
   public static AccountData doLocalLogin_Sync(Context ctx, String account, String password) {
	   mERROR_CODE = ERROR_NOERROR;
	   
	   if((ctx == null) || (account == null) || (password == null))
	   {
		   mERROR_CODE = ERROR_GENERIC;
		   return null;
	   }
	   if(account.equals("") || password.equals(""))
	   {
		   mERROR_CODE = ERROR_GENERIC;
		   return null;
	   }
	   
	   String encryptedAccount = Utils.encryptAccountAES(ctx, account);
	   String password_hash = LocalAccountHelper.md5Hash(password);
	   
	   CMSDataDBHelper dbFetcher = CMSDataDBHelper.getInstance(ctx);
	   SQLiteDatabase db = dbFetcher.getReadableDatabase();
	    
	   String[] columns = {"_id", 
		   "Account",
		   "Password_Hash",
		   "Name",
		   "Token",
		   "RefToken",
		   "Account_ID"};
	   
	   Cursor cursorAccount = null; 
	   String whereCause_Account = "Account=?";
	   String selArgs[] = {encryptedAccount};	   
	   // The first query looks up the account alone, which is what separates ERROR_NOACCOUNT from
	   // ERROR_WRONGPASSWORD; the second query then adds the hash.
	   cursorAccount = db.query("AccountData", columns, whereCause_Account, selArgs, null, null, null);
       if (cursorAccount == null) {
    	   Logger.getInstance().d(TAG, "cursorAccount is null");    	    		    	   
    	   db.close();
    	   mERROR_CODE = ERROR_NOACCOUNT;
    	   return null;    	    	   
       }
	   if (cursorAccount.getCount() <= 0) {
    	   Logger.getInstance().d(TAG, "cursorAccount is empty");
    	   cursorAccount.close();
    	   db.close();
    	   mERROR_CODE = ERROR_NOACCOUNT;
    	   return null;
       }
       cursorAccount.close();
       
       cursorAccount = null; 
	   String whereCause = "Account=? AND Password_Hash=?";
	   String selArgs1[] = {encryptedAccount, password_hash};	   
	       
   	   cursorAccount = db.query("AccountData", columns, whereCause, selArgs1, null, null, null);  	    	    	    	    	   
       if (cursorAccount == null) {
    	   Logger.getInstance().d(TAG, "cursor is null");    	    		    	   
    	   db.close();
    	   mERROR_CODE = ERROR_WRONGPASSWORD;
    	   return null;    	    	   
       }
       
       if (cursorAccount.getCount() <= 0) {
    	   Logger.getInstance().d(TAG, "cursor is empty");
    	   cursorAccount.close();
    	   db.close();
    	   mERROR_CODE = ERROR_WRONGPASSWORD;
    	   return null;
       }
       
       AccountData data = null;
       try
       {
    	   cursorAccount.moveToFirst();
    	   int index_Account = cursorAccount.getColumnIndex("Account");
    	   int index_PasswordHash = cursorAccount.getColumnIndex("Password_Hash");
    	   int index_Name = cursorAccount.getColumnIndex("Name");
    	   int index_Token = cursorAccount.getColumnIndex("Token");
    	   int index_RefToken = cursorAccount.getColumnIndex("RefToken");
    	   int index_Account_ID = cursorAccount.getColumnIndex("Account_ID");
    	   
    	   // If several rows match, each pass overwrites data, so the last row read is returned.
    	   // An exception while reading leaves data null or partly filled and is only printed.
    	   do
    	   {
    		   data = new AccountData();    		   
    		   data.setAccount(cursorAccount.getString(index_Account));
    		   data.setPasswordHash(cursorAccount.getString(index_PasswordHash));
    		   data.setName(cursorAccount.getString(index_Name));
    		   data.setToken(cursorAccount.getString(index_Token));
    		   data.setRefreshToken(cursorAccount.getString(index_RefToken));    		   
    		   data.setAccountID(cursorAccount.getString(index_Account_ID));
    	   }while(cursorAccount.moveToNext());
       }
       catch(Exception e)
       {
    	   e.printStackTrace();
       }
       finally 
       {
    	   cursorAccount.close();
    	   db.close();
       }
              
       return data;
   }
   
   /**
    * Inserts or updates the AccountData row keyed by the encrypted account, inside one
    * transaction. The passwordHash argument is run through md5Hash before storage, as
    * doLocalLogin_Sync does with the password it receives, so both sides must pass the same raw
    * value.
    */
   public static void updateLocalAccount_Sync(Context ctx, String account, String passwordHash, 
		   									  String name, String token, String refreshToken, 
		   									  String accountID) {	   
	   mERROR_CODE = ERROR_NOERROR;
	   String encryptedAccount = Utils.encryptAccountAES(ctx, account);
	   
	   CMSDataDBHelper dbFetcher = CMSDataDBHelper.getInstance(ctx);
	   if(dbFetcher == null)
		   return;
	   SQLiteDatabase db = dbFetcher.getWritableDatabase();
	   db.beginTransaction();
	   try{
		   ContentValues values = new ContentValues();	  
	  		    
	       long currentTime = new Date().getTime();
	       String password_hash = LocalAccountHelper.md5Hash(passwordHash);
	       values.put("Account", encryptedAccount);
	       values.put("Password_Hash", password_hash);
	       values.put("Name", name);
	       values.put("Token", token);          
	       values.put("RefToken", refreshToken);
	       // getLoginAccountList_Sync sorts by this epoch-millisecond value.
	       values.put("LastLoginTime", currentTime);
	       values.put("Account_ID", accountID);
	               	              
	       // Update runs first and insert only when no row matched, so repeated saves for one
	       // account keep a single row.
	       int updatedRows = db.update("AccountData", values, 
	    		   "Account = ?", new String[]{encryptedAccount});
	       if(updatedRows <= 0)
	       {
		       // A failed insert becomes an exception so the catch sets ERROR_GENERIC and
		       // setTransactionSuccessful is skipped, rolling the transaction back.
		       if(db.insert("AccountData", null, values) == -1)
		    	   throw new SQLException("Insert DB failed");
		       Logger.getInstance().d(TAG, "Insert DB success");
	       }
	       else
	       {
	    	   Logger.getInstance().d(TAG, "Update DB success");
	       }
	       db.setTransactionSuccessful();	 	       
	   }catch(Exception e)
	   {
		   mERROR_CODE = ERROR_GENERIC;
		   e.printStackTrace();
	   }
	   finally {
			try {
				db.endTransaction();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			db.close();
	  } 
   }
   
   /**
    * Returns the decrypted account names of up to five accounts, most recent LastLoginTime first.
    * It returns null when ctx is null or no rows exist.
    */
   public static String[] getLoginAccountList_Sync(Context ctx) {
	   String[] results = null;
	   if(ctx == null)
		   return results;
	   
	   CMSDataDBHelper dbFetcher = CMSDataDBHelper.getInstance(ctx);
	   SQLiteDatabase db = dbFetcher.getReadableDatabase();
	   
	   String[] columns = {"_id", "Account"};
	   Cursor cursor = null;    
	   // The limit is appended to the ORDER BY text, giving "ORDER BY LastLoginTime DESC limit 5".
	   cursor = db.query("AccountData", columns, null, null, null, null,
	    		"LastLoginTime DESC limit 5");
	    
       if (cursor == null) {
    	   Logger.getInstance().d(TAG, "cursor is null");    	    		    
    	   db.close();
    	   return null;    	    	   
       }
	     
       if (cursor.getCount() <= 0) {
    	   Logger.getInstance().d(TAG, "cursor is empty");
	       cursor.close();
	       db.close();
	       return null;
       }
       
       try {
		   results = new String[cursor.getCount()];
		   cursor.moveToFirst();
		   int index = 0;
		   int index_Account = cursor.getColumnIndex("Account");	    
		   do
		   {
			   // If decryption or reading throws partway, the array is still returned with the
			   // remaining slots null.
			   results[index++] = Utils.decryptAccountAES(ctx, cursor.getString(index_Account));
		   }while(cursor.moveToNext());
     } catch(Exception e) {
			e.printStackTrace();
	 } finally {
	       cursor.close();
	       db.close();
	 }
       
	   return results;
   }

}
