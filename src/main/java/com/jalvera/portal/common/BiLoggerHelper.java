/*
 * Builds and sends analytics events through the BiLogger library, each event a set of string
 * fields keyed a0, a1 and so on. GetInstance creates one shared instance, whose constructor
 * initialises BiLogger with a context and, outside production, switches it to the stage
 * environment. init stores brand, country and organisation name in static fields that every Send
 * method except SendUserBI copies into a0, a1 and a22. Those fields hold null until init runs, so
 * init should come first. Each Send method opens a log with a category and app id, adds its
 * fields, sends, and then flushes.
 */
package com.jalvera.portal.common;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.htc.vr.bilog.BiLogger;
import com.htc.vr.bilog.DataConflictException;
import com.jalvera.portal.UserBIData;
import com.jalvera.portal.UserBIDataWrapper;
import com.jalvera.portal.Utils;
import com.jalvera.portal.asynctasks.LoginTask;

public class BiLoggerHelper
{
	private static final String TAG = "jalvera.portal." + "vrBiLoggerHelper";

	/**
	 * Shared instance returned by GetInstance; it stays null until the first call.
	 */
	private static BiLoggerHelper mInstance = null;
	/**
	 * True whenever Utils.bProd is false; the constructor reads it to decide on the stage
	 * environment.
	 */
	private static boolean bStageDebug = !Utils.bProd;
	/**
	 * Set only by init, along with strOrgName; null until init runs.
	 */
	private static String strBrand;
	private static String strCountry;

	/**
	 * Category and app id used by every fixed-scenario Send method; SendUserBI uses its own
	 * category and app id instead.
	 */
	private static String strCategory = "education";
	private static String strAppID = "com.htc.advertising.sdk";
	private static String strDataPointVersion = "1.2";

	private static String strOrgName;
	/**
	 * Sent as a21: tocs for portal-side events, and ml (the next field) for the client
	 * installation and connection events.
	 */
	private static String strTOCSAppName = "tocs";
	private static String strClientAppName = "ml";

	private static String strProjectName = "tpe-education";
	/**
	 * Used only to compute Utils.getoid for the a0 or a34 field of each event.
	 */
	private final Context mContext;

	/**
	 * Creates the instance on the first call and returns that same one afterwards, ignoring the
	 * context passed on later calls. The first caller's context is therefore the one kept for
	 * every Utils.getoid lookup.
	 */
	public static BiLoggerHelper GetInstance(Context context)
	{
		Logger.getInstance().d(TAG, "GetInstance()");
		if (mInstance == null)
		{
			synchronized (BiLoggerHelper.class)
			{
				mInstance = new BiLoggerHelper(context);
			}
		}

		return mInstance;
	}

	/**
	 * Values are stored as given, with no checks, in static fields shared by every instance.
	 * Calling init again replaces them for all events sent afterwards.
	 */
	public static void init(String brand,String country,String orgname)
	{

		strBrand = brand;
		strCountry = country;

		strOrgName = orgname;

		Logger.getInstance().d(TAG, "init brand = " + strBrand);
		Logger.getInstance().d(TAG, "init country = " + strCountry);
		Logger.getInstance().d(TAG, "init orgname = " + strOrgName);

	}


	/**
	 * BiLogger is initialised with the context before any event is built. Because the constructor
	 * is public, calling it directly reinitialises BiLogger without changing mInstance.
	 */
	public BiLoggerHelper(Context context)
	{
		Logger.getInstance().d(TAG, "Constructor()");

		mContext = context;
		BiLogger.init(context);

		if(bStageDebug)
		{
			Logger.getInstance().d(TAG, "set in stage environment");
			BiLogger.setEnvironment("stage");
		}

	}

	/**
	 * Parses a JSON string into UserBIDataWrapper and sends one event per entry under category
	 * advertising_customer_all. Each event puts Utils.getoid in a0, the LoginTask account id in
	 * a1, and a2 to a50 from the entry's matching getters. A null wrapper or null list sends
	 * nothing and skips the flush. For example, a list of three entries sends three events and
	 * then flushes once.
	 */
	public void SendUserBI(String mUserBI)
	{
		Logger.getInstance().v(TAG, "UserBI "+mUserBI);

		// Malformed JSON and DataConflictException are logged and swallowed, so the caller sees no
		// failure. Events sent before the exception stay sent, and the flush is skipped.
		try {
			UserBIDataWrapper datas = new Gson().fromJson(mUserBI,
					UserBIDataWrapper.class);
			// Set only inside the loop, so an empty list leaves it false and no flush happens.
			boolean needFlush = false;
			if (datas != null && datas.getUserBIDatas() != null) {
				for (UserBIData userBIData : datas.getUserBIDatas()) {
					needFlush = true;
					Logger.getInstance().d(TAG, "userBIData "+userBIData);

					// A fresh log is built per entry, with an app id that differs from strAppID.
					BiLogger logger = BiLogger.log("advertising_customer_all");
					logger.setAppId("com.htc.vbtraining.sdk");
					// Here a0 and a1 are device and account ids, unlike the fixed-scenario events,
					// where a0 and a1 are brand and country.
					logger.addData("a0", Utils.getoid(mContext));
					logger.addData("a1", LoginTask.getAccountId());
					logger.addData("a2", userBIData.getA2());
					logger.addData("a3", userBIData.getA3());
					logger.addData("a4", userBIData.getA4());
					logger.addData("a5", userBIData.getA5());
					logger.addData("a6", userBIData.getA6());
					logger.addData("a7", userBIData.getA7());
					logger.addData("a8", userBIData.getA8());
					logger.addData("a9", userBIData.getA9());
					logger.addData("a10", userBIData.getA10());
					logger.addData("a11", userBIData.getA11());
					logger.addData("a12", userBIData.getA12());
					logger.addData("a13", userBIData.getA13());
					logger.addData("a14", userBIData.getA14());
					logger.addData("a15", userBIData.getA15());
					logger.addData("a16", userBIData.getA16());
					logger.addData("a17", userBIData.getA17());
					logger.addData("a18", userBIData.getA18());
					logger.addData("a19", userBIData.getA19());
					logger.addData("a20", userBIData.getA20());
					logger.addData("a21", userBIData.getA21());
					logger.addData("a22", userBIData.getA22());
					logger.addData("a23", userBIData.getA23());
					logger.addData("a24", userBIData.getA24());
					logger.addData("a25", userBIData.getA25());
					logger.addData("a26", userBIData.getA26());
					logger.addData("a27", userBIData.getA27());
					logger.addData("a28", userBIData.getA28());
					logger.addData("a29", userBIData.getA29());
					logger.addData("a30", userBIData.getA30());
					logger.addData("a31", userBIData.getA31());
					logger.addData("a32", userBIData.getA32());
					logger.addData("a33", userBIData.getA33());
					logger.addData("a34", userBIData.getA34());
					logger.addData("a35", userBIData.getA35());
					logger.addData("a36", userBIData.getA36());
					logger.addData("a37", userBIData.getA37());
					logger.addData("a38", userBIData.getA38());
					logger.addData("a39", userBIData.getA39());
					logger.addData("a40", userBIData.getA40());
					logger.addData("a41", userBIData.getA41());
					logger.addData("a42", userBIData.getA42());
					logger.addData("a43", userBIData.getA43());
					logger.addData("a44", userBIData.getA44());
					logger.addData("a45", userBIData.getA45());
					logger.addData("a46", userBIData.getA46());
					logger.addData("a47", userBIData.getA47());
					logger.addData("a48", userBIData.getA48());
					logger.addData("a49", userBIData.getA49());
					logger.addData("a50", userBIData.getA50());
					logger.send();

				}
				// One flush after all entries, rather than one per send.
				if(needFlush)
					Flush();
			}
		}catch (JsonSyntaxException e){

			Logger.getInstance().d(TAG, "userBIData JsonSyntaxException");
			e.printStackTrace();

		}catch(DataConflictException e) {

			Logger.getInstance().d(TAG, "userBIData DataConflictException");
			e.printStackTrace();
		}

	}

	/**
	 * Sends an app_end event with the content id and name in a3 and a4, the flag as the text true
	 * or false in a28, and value in a29.
	 */
	public void SendBIAppEnd(boolean flag, String value, String contentID, String contentName)
	{
		// The a0 to a2 and a20 to a22 fields form a common block repeated in every fixed-scenario
		// method, so a change to that layout must be made in each of them.
		BiLogger logger = BiLogger.log(strCategory);
		logger.setAppId(strAppID);
		// common data
		logger.addData("a0", strBrand);
		logger.addData("a1", strCountry);
		logger.addData("a2", strDataPointVersion);

		logger.addData("a3", contentID);
		logger.addData("a4", contentName);

		// common deployment data
		logger.addData("a20", strProjectName);
		logger.addData("a21", strTOCSAppName);
		logger.addData("a22", strOrgName);

		// scenario data
		logger.addData("a23", "app_end");
		if(flag)
			logger.addData("a28", "true");
		else
			logger.addData("a28", "false");
		logger.addData("a29", value);

		// a34 and a35 carry Utils.getoid for the stored context and the LoginTask account id;
		// every fixed-scenario method ends with this pair.
		logger.addData("a34", Utils.getoid(mContext));
		logger.addData("a35", LoginTask.getAccountId());

		logger.send();
		Flush();
	}

	/**
	 * Every Send method calls this right after send, so each event is followed by its own
	 * BiLogger.flush call.
	 */
	public void Flush()
	{
		BiLogger.flush();
	}
	/**
	 * Calls BiLogger.flush_all; no method in this class calls it, so callers invoke it themselves.
	 */
	public void FlushAll()
	{
		BiLogger.flush_all();
	}

	/**
	 * Sends a course_end event with the success value in a24, course id and name in a25 and a26,
	 * and duration in a29. All four pass through as strings without checks.
	 */
	public void SendBIContentEnd(String isSuccess, String courseID, String courseName, String duration)
	{
		BiLogger logger = BiLogger.log(strCategory);
		logger.setAppId(strAppID);

		// common data
		logger.addData("a0", strBrand);
		logger.addData("a1", strCountry);
		logger.addData("a2", strDataPointVersion);

		// common deployment data
		logger.addData("a20", strProjectName);
		logger.addData("a21", strTOCSAppName);
		logger.addData("a22", strOrgName);

		// scenario data
		logger.addData("a23", "course_end");
		logger.addData("a24", isSuccess);
		logger.addData("a25", courseID);
		logger.addData("a26", courseName);
		logger.addData("a29", duration);

		logger.addData("a34", Utils.getoid(mContext));
		logger.addData("a35", LoginTask.getAccountId());

		logger.send();
		Flush();
	}

	/**
	 * Sends a focus_disconnection event with the client serial in a7 and OS version in a8; testing
	 * becomes the text true or false in a31.
	 */
	public void SendBIClientDisconnected(String clientSN, String osVerion, String isSuccess, String courseID, String courseName, boolean
			testing)
	{
		BiLogger logger = BiLogger.log(strCategory);
		logger.setAppId(strAppID);

		// common data
		logger.addData("a0", strBrand);
		logger.addData("a1", strCountry);
		logger.addData("a2", strDataPointVersion);

		// client data
		logger.addData("a7", clientSN);
		logger.addData("a8", osVerion);

		// common deployment data
		logger.addData("a20", strProjectName);
		logger.addData("a21", strTOCSAppName);
		logger.addData("a22", strOrgName);

		// scenario data
		logger.addData("a23", "focus_disconnection");
		logger.addData("a24", isSuccess);
		logger.addData("a25", courseID);
		logger.addData("a26", courseName);
		if(testing)
			logger.addData("a31", "true");
		else
			logger.addData("a31", "false");

		//PROJECT custom
		logger.addData("a34", Utils.getoid(mContext));
		logger.addData("a35", LoginTask.getAccountId());

		logger.send();
		Flush();
	}

	/**
	 * Uses the same content and course fields as the other content events. subscribed chooses a23:
	 * true gives subscription, false gives unsubscription.
	 */
	public void SendBIContentSubscribeChanged(String contentID, String contentName, String isSuccess, String courseID, String courseName, boolean subscribed)
	{
		BiLogger logger = BiLogger.log(strCategory);
		logger.setAppId(strAppID);

		// common data
		logger.addData("a0", strBrand);
		logger.addData("a1", strCountry);
		logger.addData("a2", strDataPointVersion);

		logger.addData("a3", contentID);
		logger.addData("a4", contentName);

		// common deployment data
		logger.addData("a20", strProjectName);
		logger.addData("a21", strTOCSAppName);
		logger.addData("a22", strOrgName);

		// scenario data
		if(subscribed)
			logger.addData("a23", "subscription");
		else
			logger.addData("a23", "unsubscription");
		logger.addData("a24", isSuccess);
		logger.addData("a25", courseID);
		logger.addData("a26", courseName);

		logger.addData("a34", Utils.getoid(mContext));
		logger.addData("a35", LoginTask.getAccountId());

		logger.send();
		Flush();
	}

	/**
	 * Sends an app_start event using the same a3 and a4 content layout as SendBIAppEnd.
	 */
	public void SendBIStartCMSController(String contentID, String contentName)
	{
		BiLogger logger = BiLogger.log(strCategory);
		logger.setAppId(strAppID);
		// common data
		logger.addData("a0", strBrand);
		logger.addData("a1", strCountry);
		logger.addData("a2", strDataPointVersion);

		logger.addData("a3", contentID);
		logger.addData("a4", contentName);

		// common deployment data
		logger.addData("a20", strProjectName);
		logger.addData("a21", strTOCSAppName);
		logger.addData("a22", strOrgName);

		// scenario data
		logger.addData("a23", "app_start");

		logger.addData("a34", Utils.getoid(mContext));
		logger.addData("a35", LoginTask.getAccountId());

		logger.send();
		Flush();

	}

	/**
	 * Client-side event in which a7 to a18 carry the device details in parameter order and a21 is
	 * ml rather than tocs. Here a24 to a26 hold content id, content name and success, a different
	 * order from the course events, where a24 is success.
	 */
	public void SendBIClientInstallationChanged(String clientSN, String accountID, String storeID,
												String osVersion, String courseSeat, String screenWidth,
												String screenHeight, String imei, String iccid,
												String display, String apkVersionFocus, String apkVersionFocusLite,
												String contentID, String contentName, String isSuccess, boolean installation)
	{
		BiLogger logger = BiLogger.log(strCategory);
		logger.setAppId(strAppID);
		// common data
		logger.addData("a0", strBrand);
		logger.addData("a1", strCountry);
		logger.addData("a2", strDataPointVersion);

		// client data
		logger.addData("a7", clientSN);
		logger.addData("a8", accountID);
		logger.addData("a9", storeID);
		logger.addData("a10", osVersion);
		logger.addData("a11", courseSeat);
		logger.addData("a12", screenWidth);
		logger.addData("a13", screenHeight);
		logger.addData("a14", imei);
		logger.addData("a15", iccid);
		logger.addData("a16", display);
		logger.addData("a17", apkVersionFocus);
		logger.addData("a18", apkVersionFocusLite);

		// common deployment data
		logger.addData("a20", strProjectName);
		logger.addData("a21", strClientAppName);
		logger.addData("a22", strOrgName);

		// scenario data
		if(installation)
			logger.addData("a23", "course_installation");
		else
			logger.addData("a23", "course_uninstallation");
		logger.addData("a24", contentID);
		logger.addData("a25", contentName);
		logger.addData("a26", isSuccess);
		//project
		logger.addData("a34", Utils.getoid(mContext));
		logger.addData("a35", LoginTask.getAccountId());

		logger.send();
		Flush();
	}

	/**
	 * Carries the same device fields as SendBIClientInstallationChanged but no content fields; a23
	 * is ml_connection or ml_disconnection depending on connection.
	 */
	public void SendBIClientConnectionChanged(String clientSN, String accountID, String storeID,
											  String osVersion, String courseSeat, String screenWidth,
											  String screenHeight, String imei, String iccid,
											  String display, String apkVersionFocus, String apkVersionFocusLite,  boolean connection)
	{
		BiLogger logger = BiLogger.log(strCategory);
		logger.setAppId(strAppID);
		//common data
		logger.addData("a0", strBrand);
		logger.addData("a1", strCountry);
		logger.addData("a2", strDataPointVersion);
		//clientdata
		logger.addData("a7", clientSN);
		logger.addData("a8", accountID);
		logger.addData("a9", storeID);
		logger.addData("a10", osVersion);
		logger.addData("a11", courseSeat);
		logger.addData("a12", screenWidth);
		logger.addData("a13", screenHeight);
		logger.addData("a14", imei);
		logger.addData("a15", iccid);
		logger.addData("a16", display);
		logger.addData("a17", apkVersionFocus);
		logger.addData("a18", apkVersionFocusLite);
		//commoindeployment
		logger.addData("a20", strProjectName);
		logger.addData("a21", strClientAppName);
		logger.addData("a22", strOrgName);
		//scenario
		if(connection)
			logger.addData("a23", "ml_connection");
		else
			logger.addData("a23", "ml_disconnection");

		logger.addData("a34", Utils.getoid(mContext));
		logger.addData("a35", LoginTask.getAccountId());

		logger.send();
		Flush();
	}

	/**
	 * Login event with no scenario field beyond a23; a36 adds Consts.OptIn as read at send time.
	 */
	public void SendBILogin()
	{
		BiLogger logger = BiLogger.log(strCategory);
		logger.setAppId(strAppID);

		// common data
		logger.addData("a0", strBrand);
		logger.addData("a1", strCountry);
		logger.addData("a2", strDataPointVersion);

		// common deployment data
		logger.addData("a20", strProjectName);
		logger.addData("a21", strTOCSAppName);
		logger.addData("a22", strOrgName);

		// scenario data
		logger.addData("a23", "login");

		logger.addData("a34", Utils.getoid(mContext));
		logger.addData("a35", LoginTask.getAccountId());
		logger.addData("a36", Consts.OptIn);

		logger.send();
		Flush();
	}

}
