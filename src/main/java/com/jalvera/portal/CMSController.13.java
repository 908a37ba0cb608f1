package com.jalvera.portal;

import android.content.Context;

import com.jalvera.portal.asynctasks.DeleteDBSingleContentDataTask;
import com.jalvera.portal.common.AssetType;
import com.jalvera.portal.common.Consts;
import com.jalvera.portal.common.ControllerTaskType;
import com.jalvera.portal.common.EventType;
import com.jalvera.portal.common.FetchType;
import com.jalvera.portal.common.Logger;
import com.jalvera.portal.serverconnectionmanager.ServerConnectionManager;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CMSController {

	private String TAG = "jalvera.portal.CMSController";
	private String mCurrentContentPackageName = null;

	/**
	 * This is the scene ID used until setWTCScene is called.
	 */
	private String mCurrentWTCSceneID = "defaultslide";

	/**
	 * The listener is static, so the last one set serves every controller.
	 */
	private static CMSManagerListener mListener;
	private IContentFetchListener mContentFetchListener;

	/**
	 * The controller starts in locked mode and the value is shared across instances.
	 */
	private static int mPlayingMode = Consts.PlayingModeLocked;

	private static boolean bDebug = false;

	public void removeSideLoadContent(String strContentID) {
		Logger.getInstance().d(TAG, "removeSideLoadContent " + strContentID);
		// The ID is checked on the caller's thread. The entry can still be gone when the worker
		// runs, which is why data is checked for null again.
		if (!isCMSNotValid(strContentID)) {
			new Thread(new Runnable() {
				public void run() {
					ContentData data = mContentDataMap.get(strContentID);
					if (data != null && data.getIsSideLoaded() && !data.getIsDraft()) {
						Iterator<Map.Entry<String, DeviceData>> it = mDeviceMap.entrySet().iterator();
						while (it.hasNext()) {
							Map.Entry<String, DeviceData> pair = (Map.Entry<String, DeviceData>) it.next();
							DeviceData deviceData = pair.getValue();
							if (deviceData.isConnected()) {
								boolean bDeviceIsDownloading = false;
								// mDummyPushContentJob marks "no job running" and is compared by
								// identity, so a match here means this device is downloading this
								// exact package right now.
								synchronized (mCurrentPushJob) {
									// cancel the running download of this content on this device
									if (mCurrentPushJob != mDummyPushContentJob && mCurrentPushJob.getDeviceID().equals(
											deviceData.getID()) && mCurrentPushJob.getPackageName().equals(data
											.getPackageName())) {
										bDeviceIsDownloading = true;
										ServerConnectionManager.getInstance(mContext).cancelDownload(deviceData.getID());
									}
								}
								// The next queued push starts only after the lock is released and
								// only when a download was actually cancelled here.
								if (bDeviceIsDownloading) {
									arrangeNextPushJob(null, null, null);
								}
								final String strPackageName = data.getPackageName();
								// The mini launcher and the default scene are never uninstalled
								// from a device, even when they are listed as side-loaded content.
								if (strPackageName != null && !strPackageName.equals
										("com.jalvera.minilauncher") &&
										!strPackageName.equals("com.jalvera.defaultscene")) {
									ServerConnectionManager.getInstance(mContext).uninstallPackage(deviceData.getID
											(), strPackageName);
								}
							}
						}

						for (AssetType assetType : AssetType.values()) {
							// The square image has its own path. Every other asset type maps to
							// gallery slot value minus one, so an asset type with value 1 reads
							// slot 0.
							String strFileToDeletePath = assetType == AssetType.ASSET_TYPE_SQUAREIMAGE ?
									data.getLocalSquareImagePath() : fileAsset(mContext, data,
											data.getGalleryLocalPath(assetType.getValue() - 1), assetType);

							// The shared default gallery path is skipped, so removing one content
							// never deletes that file.
							if (strFileToDeletePath != null &&
									!strFileToDeletePath.equals(Consts.SIDELOAD_GALLERY_DefaultPath)) {
								Utils.forceDeleteFile(strFileToDeletePath);
							}
						}

						// The stored APK name is comeFrom + "_" + the formatted name of package
						// and version code, the same pattern setSideLoadContentAPKFile moves the
						// file to.
						Utils.forceDeleteFile(Utils.getFormatContentAssetFolder(mContext) + data.getComeFrom() +
										"_" + Utils.getFormatedAPKFileName(data.getPackageName(), data
										.getVersionCode()));

						// The database row is deleted later by the priority queue. The in-memory
						// entry below is removed at once, so the map can lose the content before
						// the database does.
						DeleteDBSingleContentDataTask deleteDBTask = new DeleteDBSingleContentDataTask();
						deleteDBTask.Init(data, mContext);
						PriorityControllerTask priorityTask = new PriorityControllerTask(
								ControllerTaskType.CONTROLLER_TASK_TYPE_DELETEDATABASE_SINGLE, deleteDBTask);
						addPriorityTaskQueue(priorityTask);


						mContentDataMap.remove(strContentID);

						setContentRemoved(strContentID);

						// The listener is called in both branches, so the side-load list refreshes
						// even when nothing was removed.
						mContentFetchListener.onContentFetchComplete(FetchType.FETCH_TYPE_SIDELOAD);

						Logger.getInstance().d(TAG, "removeSideLoadContent success " + data.getPackageName());
					} else {
						mContentFetchListener.onContentFetchComplete(FetchType.FETCH_TYPE_SIDELOAD);
					}
				}
			}).start();
		} else {
			Logger.getInstance().d(TAG, "removeSideLoadContent no such draft content " + strContentID);
			// An unknown ID is reported on the caller's thread. Every other callback of this
			// method comes from the worker thread.
			mListener.OnContentUpdated(strContentID, EventType.EVENT_TYPE_ERROR.getValue(), Utils.convertErrorCode
					(-2000));
		}
	}

	public void setSideLoadContentAPKFile(final String strDraftContentID, final String
            strAPKFilePath) {
		Logger.getInstance().d(TAG, "setSideLoadContentAPKFile " + strDraftContentID + ", " + strAPKFilePath);
		if (isValidDraft(strDraftContentID) && strAPKFilePath != null) {
			new Thread(new Runnable() {
				public void run() {
					ContentData data = mContentDataMap.get(strDraftContentID);
					if (data != null) {
						File localFile = new File(strAPKFilePath);
						long length = localFile.length();
						// This is whole megabytes, truncated. For example, 5,767,168 bytes gives
						// 5, and any file under 1 MB gives 0.
						int apkSize = (int) (length / (1024 * 1024));
						if (!checkSpaceReadyForAPKDownloadVCCPOnly(apkSize)) {
							mListener.OnContentUpdated(strDraftContentID, EventType
									.EVENT_TYPE_ERROR.getValue(), Utils
									.convertErrorCode(-2014));
							return;
						}

						// The staging copy is named with an empty version. It only gets a
						// versioned name once it passes every check below.
						String strSideLoadFolder = Utils.getFormatTempContentAssetFolder(mContext) + data
								.getComeFrom() + "_" + Utils.getFormatedAPKFileName(data.getContentID(), "");

						File newFile = new File(strSideLoadFolder);
						try {
							FileUtils.copyFile(localFile, newFile);
						} catch (IOException e) {
							mListener.OnContentUpdated(strDraftContentID, EventType
									.EVENT_TYPE_ERROR.getValue(), Utils
									.convertErrorCode(-2013));
							e.printStackTrace();
							return;
						}

						// The temp name is recorded before validation. setOverwriteDraft later
						// promotes it to the draft file name.
						data.setDraftFileNameTemp(localFile.getName());
						File tempFile = new File(strSideLoadFolder);
						if (tempFile.exists()) {
							APKInfo apkInfo = Utils.APKParser(strSideLoadFolder);
							if (apkInfo == null) {
								data.setDraftFileName("");
								Utils.forceDeleteFile(strSideLoadFolder);

								mListener.OnContentUpdated(strDraftContentID, EventType
										.EVENT_TYPE_ERROR.getValue(), Utils
										.convertErrorCode(-2008));
								return;
							} else {
								ContentData contentData = mContentDataMap.get(apkInfo.getPackageName());
								if (contentData != null) {
									// Both version codes must be numeric strings, because parseInt
									// throws otherwise.
									int versionCodeLocal = Integer.parseInt(contentData
											.getVersionCode());
									int versionCodeAPK = Integer.parseInt(apkInfo.getVersionCode());
									String error = "";
									// The staged copy is kept for a higher or lower version, so
									// setOverwriteDraft can still adopt it. Only an equal version
									// deletes it.
									if (versionCodeAPK > versionCodeLocal) {
										error = Utils.convertErrorCode(-2011);
									} else if (versionCodeAPK == versionCodeLocal) {
										Utils.forceDeleteFile(strSideLoadFolder);
										error = Utils.convertErrorCode(-2010);
									} else if (versionCodeAPK < versionCodeLocal) {
										error = Utils.convertErrorCode(-2009);
									}
									mListener.OnContentUpdated(strDraftContentID, EventType
											.EVENT_TYPE_ERROR.getValue(), error);
									return;
								} else {
									// Once a draft is bound to a package, an APK with a different
									// package name is rejected with -2012 while the original is
									// still in the map.
									ContentData oldDraftContentData = data.getDraftOriPackageName() != null ?
											mContentDataMap.get(data.getDraftOriPackageName()) : null;
									if (oldDraftContentData != null && !data.getDraftOriPackageName().equals
											(apkInfo.getPackageName())) {
										Utils.forceDeleteFile(strSideLoadFolder);

										mListener.OnContentUpdated(strDraftContentID, EventType
												.EVENT_TYPE_ERROR.getValue(), Utils
												.convertErrorCode(-2012));
										return;
									} else {
										// The old versioned APK is deleted before setVersionCode
										// below. After that call its name could no longer be
										// rebuilt.
										Utils.forceDeleteFile(Utils
												.getFormatTempContentAssetFolder(mContext) + data.getComeFrom() + "_"
												+ Utils.getFormatedAPKFileName(data.getContentID(), data.getVersionCode()));

										data.setDraftFileName(localFile.getName());
										data.setDraftOriPackageName(apkInfo.getPackageName());
										data.setVersionName(apkInfo.getVersionName());
										data.setVersionCode(apkInfo.getVersionCode());
										data.setInstallSize(String.valueOf(apkInfo.getSize()));
										data.setContentBinaryPublishDate(apkInfo.getBinaryPublishDate());
										// The target name uses the version code that was just
										// taken from the APK.
										Utils.moveFile(strSideLoadFolder, Utils.getFormatTempContentAssetFolder
												(mContext) + data.getComeFrom() + "_" + Utils
												.getFormatedAPKFileName(data.getContentID(), data.getVersionCode()));
									}
								}
							}

						}

						// Success is reported under the package name, while the errors above are
						// reported under the draft content ID.
						mListener.OnContentUpdated(data.getPackageName(), EventType
								.EVENT_TYPE_CONTENT_UPDATE.getValue(), "Content Data Update");
						Logger.getInstance().d(TAG, "setSideLoadContentAPKFile success " + data
								.getPackageName());
					} else {
						Logger.getInstance().d(TAG, "setSideLoadContentAPKFile failed " +
								strDraftContentID + ", " + strAPKFilePath);
						mListener.OnContentUpdated(strDraftContentID, EventType
								.EVENT_TYPE_ERROR.getValue(), Utils
								.convertErrorCode(-2000));
					}
				}
			}).start();
		} else {
			Logger.getInstance().d(TAG, "setSideLoadContentAPKFile no such draft content " +
					strDraftContentID);
			mListener.OnContentUpdated(strDraftContentID, EventType.EVENT_TYPE_ERROR
					.getValue(), Utils
					.convertErrorCode(-2000));
		}
	}

	public void setOverwriteDraft(final String strDraftContentID, final boolean bOverwrite) {
		Logger.getInstance().d(TAG, "setOverwriteDraft " + strDraftContentID + ", " + bOverwrite);
		if (isValidDraft(strDraftContentID)) {
			new Thread(new Runnable() {
				public void run() {
					ContentData data = mContentDataMap.get(strDraftContentID);
					if (data != null) {
						// With true, the staged APK is adopted and its metadata is copied from the
						// existing content with the same package. With false, the staged file is
						// discarded and the temp name is cleared.
						if (bOverwrite) {
							String strSideLoadFolder = Utils.getFormatTempContentAssetFolder(mContext) + data
									.getComeFrom() + "_" + Utils.getFormatedAPKFileName(data.getContentID(), "");
							if (!new File(strSideLoadFolder).exists()) {
								mListener.OnContentUpdated(strDraftContentID, EventType
										.EVENT_TYPE_ERROR.getValue(), Utils
										.convertErrorCode(-2008));
								return;
							} else {
								APKInfo apkInfo = Utils.APKParser(strSideLoadFolder);
								if (apkInfo == null) {
									data.setDraftFileName("");
									Utils.forceDeleteFile(strSideLoadFolder);

									mListener.OnContentUpdated(strDraftContentID, EventType
											.EVENT_TYPE_ERROR.getValue(), Utils
											.convertErrorCode(-2008));
									return;
								} else {
									ContentData contentData = mContentDataMap.get(apkInfo.getPackageName());
									// The adoption needs an existing content with the same package
									// and a different version code. A missing package or an equal
									// version ends in -2015.
									if (contentData != null && !contentData.getVersionCode().equals(apkInfo.getVersionCode())) {
										data.setTitle(contentData.getTitle());
										data.setDraftFileName(data.getDraftFileNameTemp());

										data.setContentBinaryPublishDate(contentData
												.getContentBinaryPublishDate());
										data.setContentCategoryName(contentData
												.getContentCategoryName());
										data.setContentDesc(contentData.getContentDesc());
										data.setContentName1(contentData.getContentName1());
										data.setContentName2(contentData.getContentName2());
										// The count is set before the loop, and the loop is
										// bounded by the source's count.
										data.setGalleryCount(contentData.getGalleryCount());
										for (int i = 0; i < contentData.getGalleryCount(); i++) {
											data.setGalleryLocalPath(i, contentData
													.getGalleryLocalPath(i));
											data.setGalleryTitle(i, contentData
													.getGalleryTitle(i));
										}
										data.setLastRunDate(contentData.getLastRunDate());
										data.setLocalSquareImagePath(contentData
												.getLocalSquareImagePath());
										data.setDraftOriPackageName(apkInfo.getPackageName());
										data.setVersionName(apkInfo.getVersionName());
										data.setVersionCode(apkInfo.getVersionCode());
										data.setInstallSize(String.valueOf(apkInfo.getSize()));
										// This replaces the publish date copied from contentData
										// above, so the APK's date is the one kept.
										data.setContentBinaryPublishDate(apkInfo
												.getBinaryPublishDate());
										Utils.moveFile(strSideLoadFolder, Utils
												.getFormatTempContentAssetFolder(mContext) + data.getComeFrom() + "_" + Utils
												.getFormatedAPKFileName(data.getContentID(), data.getVersionCode()));

										Logger.getInstance().d(TAG, "setOverwriteDraft success " +
												data.getPackageName());
									} else {
										mListener.OnContentUpdated(strDraftContentID, EventType
												.EVENT_TYPE_ERROR.getValue(), Utils
												.convertErrorCode(-2015));
										return;
									}
								}
							}
						} else {
							data.setDraftFileNameTemp("");
							String strSideLoadFolder = Utils.getFormatTempContentAssetFolder(mContext) + data
									.getComeFrom() + "_" + Utils.getFormatedAPKFileName(data.getContentID(), "");
							Utils.forceDeleteFile(strSideLoadFolder);
						}

						mListener.OnContentUpdated(data.getPackageName(), EventType
								.EVENT_TYPE_CONTENT_UPDATE.getValue(), "Content Data Update");
					} else {
						Logger.getInstance().d(TAG, "setOverwriteDraft failed " + strDraftContentID +
								", " + bOverwrite);
						mListener.OnContentUpdated(strDraftContentID, EventType
								.EVENT_TYPE_ERROR.getValue(), Utils
								.convertErrorCode(-2000));
					}
				}
			}).start();
		} else {
			Logger.getInstance().d(TAG, "setOverwriteDraft no such draft content " +
					strDraftContentID);
			mListener.OnContentUpdated(strDraftContentID, EventType.EVENT_TYPE_ERROR
					.getValue(), Utils
					.convertErrorCode(-2000));
		}
	}

	public String getCMSContentId(int iPosition) {
		Logger.getInstance().d(TAG, "getCMSContentId " + iPosition);
		// Returns null when the list is unset or the position is out of range.
		if (mContentList == null || iPosition < 0 || iPosition >= mContentList.size()) {
			return null;
		}
		return mContentList.get(iPosition).getContentID();
	}

	public String getCMSContentComefrom(final String strContentID) {
		Logger.getInstance().d(TAG, "getCMSContentComefrom " + strContentID);
		if (isCMSNotValid(strContentID)) {
			return null;
		}
		return mContentDataMap.get(strContentID).getComeFrom();
	}

	public String getFormatSideLoadDeviceJSONFolder() {
		return Utils.getFormatSideLoadFolderForAndroid13(mContext) + "/device_json.txt";
	}

	public String getFormatContentAssetFolder() {
		return Utils.getFormatContentAssetFolder(mContext);
	}

	public int getMaxAvailableDeviceListCount() {
		return Utils.getMaxAvailableDeviceListCount(mContext);
	}

	public boolean getCanPlayWTC() {
		return Utils.getCanPlayWTC(mContext);
	}

	/**
	 * Returns 0 for an unknown ID. The stored date is a string that is parsed as a long.
	 */
	public long getContentLastModifiedDate(final String strContentID) {
		Logger.getInstance().d(TAG, "getContentLastModifiedDate " + strContentID);
		if (isCMSNotValid(strContentID))
			return 0;
		else
			return Long.valueOf(mContentDataMap.get(strContentID).getLastModifiedDate());
	}

	public void startAction(String eventId, String actionParameters) {
		Logger.getInstance().d(TAG, " startAction ");
		ContentData data = mContentDataMap.get(mCurrentContentPackageName);
		// Actions for WT content go to the default scene package instead of the content's own
		// package.
		String packageName = data.getComeFrom().equals("WT") ? "com.jalvera.defaultscene" : data.getPackageName();
		for (DeviceData deviceData : mLocalDeviceList) {
			if (deviceData.isConnected()) {
				ServerConnectionManager.getInstance(mContext).startAction(deviceData.getID(),
						packageName
						, data.getMSADActionJSONString(actionParameters));
			}
		}
	}

	public String getDeviceWTCRunningScene(String deviceID, String contentID) {
		// Returns null unless the content comes from "WT" and the device is known.
		if (contentID != null && mContentDataMap != null && !mContentDataMap.isEmpty() && mContentDataMap.containsKey(contentID)) {
			ContentData data = mContentDataMap.get(contentID);
			if (data != null && data.getComeFrom().equals("WT")) {
				if (mDeviceMap != null && !mDeviceMap.isEmpty() && mDeviceMap.containsKey(deviceID)) {
					DeviceData deviceData = mDeviceMap.get(deviceID);
					if (deviceData != null) {
						return deviceData.getWTCRunningScene(contentID);
					}
				}
			}
		}
		return null;
	}

	public String getIpAddressString(){
		Logger.getInstance().d(TAG, "getIpAddressString " + Utils.getIpAddressString());
		return Utils.getIpAddressString();
	}
	
    public void setWTCScene(String strSceneID){
    	Logger.getInstance().d(TAG, "setWTCScene " + strSceneID);
    	mCurrentWTCSceneID = strSceneID;
    }
    
	public String getoid() {
		return Utils.getoid(mContext);
	}

	public String getUIColorName() {
		return Utils.getUIColorName(mContext);
	}

	/**
	 * The mode is static, so it is shared by every controller. It is pushed to the devices before
	 * kiosk mode is re-sent.
	 */
	public void setPlayingMode(int iplayingmode) {
		Logger.getInstance().d(TAG, "setPlayingMode " + iplayingmode);
		mPlayingMode = iplayingmode;
		notifyPlayingModeChanged();
		notifyEnableKioskModeAllHMD(true, true);
	}

	public int getPlayingMode() {
		return mPlayingMode;
	}

	private void notifyPlayingModeChanged() {
		if (mDeviceMap != null && !mDeviceMap.isEmpty()) {
			Iterator<Map.Entry<String, DeviceData>> it = mDeviceMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, DeviceData> pair = (Map.Entry<String, DeviceData>) it.next();
				DeviceData ddata = pair.getValue();
				// In debug mode the mode is sent to every known device, connected or not.
				if (bDebug || ddata.isConnected()) {
					ServerConnectionManager.getInstance(mContext).setPlayingMode(ddata.getID(),
							mPlayingMode);
				}
			}
		}
	}


	/**
	 * The payload is {"apps":[{"packagename":…,"status":…}]}. An empty map or an empty device list
	 * sends nothing, and any JSON error drops the whole message.
	 */
	private void notifyFewContentStatusAllHMD(HashMap<String, String> packagenames) {
		Logger.getInstance().d(TAG, "notifyFewContentStatusAllHMD");
		if (packagenames == null || packagenames.size() <= 0 || mDeviceMap == null || mDeviceMap
				.isEmpty())
			return;

		JSONObject object = new JSONObject();

		JSONArray jsonArray = new JSONArray();
		try {
			for (Map.Entry packagename : packagenames.entrySet()) {
				JSONObject cmdObject = new JSONObject();
				cmdObject.put("packagename", packagename.getKey().toString());
				cmdObject.put("status", packagename.getValue().toString());
				jsonArray.put(cmdObject);
			}

			object.put("apps", jsonArray);

		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		final String strValue = object.toString();

		Logger.getInstance().d(TAG, "notifyFewContentStatusAllHMD 2" + strValue);

		Iterator<Map.Entry<String, DeviceData>> it = mDeviceMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, DeviceData> pair = (Map.Entry<String, DeviceData>) it.next();
			DeviceData ddata = pair.getValue();
			if (bDebug || ddata.isConnected()) {
				ServerConnectionManager.getInstance(mContext).sendContentStatusJSON(ddata.getID(),
						strValue);
			}
		}
	}



	public void testnotifyAllContentStatusOneHMD(String testdeviceid) {
		notifyAllContentStatusOneHMD(testdeviceid);
	}

	private void notifyAllContentStatusOneHMD(String deviceID) {
		Logger.getInstance().d(TAG, "notifyAllContentStatusOneHMD " + deviceID);
		DeviceData ddata = mDeviceMap.get(deviceID);
		// In debug mode the status is sent even for a device ID that is not in the map.
		if (bDebug || (ddata != null && ddata.isConnected())) {

			JSONObject object = new JSONObject();

			JSONArray jsonArray = new JSONArray();
			try {
				Iterator<Map.Entry<String, ContentData>> it = mContentDataMap.entrySet().iterator();
				while (it.hasNext()) {
					JSONObject cmdObject = new JSONObject();

					Map.Entry<String, ContentData> entry = it.next();
					ContentData cdata = entry.getValue();
					// Drafts, WT content, the default scene and the mini launcher are never
					// reported to devices.
					if (cdata.getIsDraft() || cdata.getComeFrom().equals("WT") || cdata
							.getPackageName().equals("com.jalvera.defaultscene")
							|| cdata.getPackageName()
							.equals("com.jalvera.minilauncher")) {
						continue;
					}

					cmdObject.put("packagename", cdata.getPackageName());
					// Status precedence is: not subscribed first, then clouded state 1 as
					// "CloudRemoved", then the content's own status.
					if (!cdata.getSubscribed()) {

						cmdObject.put("status", Consts.Notsubscribed);
					} else if (cdata.getCloudedState() == 1) {
						cmdObject.put("status", "CloudRemoved");
					} else {
						cmdObject.put("status", cdata.getContentStatus().toString());
					}
					jsonArray.put(cmdObject);
				}

				object.put("apps", jsonArray);

			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}

			final String strValue = object.toString();

			Logger.getInstance().d(TAG, "notifyAllContentStatusOneHMD " + strValue);
			ServerConnectionManager.getInstance(mContext).sendContentStatusJSON(deviceID,
					strValue);
		}
	}

	//push job related
	private PushContentJob mCurrentPushJob;
	/**
	 * This is the identity sentinel that mCurrentPushJob holds when no push is running.
	 */
	private PushContentJob mDummyPushContentJob;

	private CopyOnWriteArrayList<DeviceData> mLocalDeviceList;

	/**
	 * The map is keyed by device ID and is iterated from worker threads, hence the concurrent map.
	 */
	private ConcurrentHashMap<String, DeviceData> mDeviceMap;

	private ConcurrentHashMap<String, ContentData> mContentDataMap;

	private CopyOnWriteArrayList<ContentData> mContentList;

	private Context mContext;

}
