package com.jalvera.portal;
import android.content.Context;
import com.jalvera.portal.asynctasks.DeleteContentAPKTask;
import com.jalvera.portal.asynctasks.DeleteContentAssetTask;
import com.jalvera.portal.asynctasks.DeleteContentWTCMediaTask;
import com.jalvera.portal.asynctasks.WriteDBCategoryDataTask;
import com.jalvera.portal.asynctasks.WriteDBSingleContentDataTask;
import com.jalvera.portal.common.AssetType;
import com.jalvera.portal.common.Consts;
import com.jalvera.portal.common.ContentStatusType;
import com.jalvera.portal.common.ControllerTaskType;
import com.jalvera.portal.common.ErrorLogHelper;
import com.jalvera.portal.common.EventType;
import com.jalvera.portal.common.Logger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks content records, devices and categories, and reacts to APK download results by updating
 * those maps, queueing database and delete tasks, and pushing content to connected devices.
 */
public class CMSController {
	private String TAG = "jalvera.portal.CMSController";

	/**
	 * Package of the content that is running now; a finished update for this package is held back
	 * rather than applied.
	 */
	private String mCurrentContentPackageName = null;
	/**
	 * Package whose download and install tasks use the PRIOR task types instead of the normal
	 * ones.
	 */
	private String mCandidateContentPackageName = null;
	/**
	 * Static, so every CMSController instance reports to the same listener.
	 */
	private static CMSManagerListener mListener;
	private Context mContext;
	private ConcurrentHashMap<String, DeviceData> mDeviceMap;
	private ConcurrentHashMap<String, ContentData> mContentDataMap;
	private ConcurrentHashMap<String, CMSCategory> mCMSCategoryMap;
	private CopyOnWriteArrayList<CMSCategory> mCMSCategoryList;
	private ConcurrentHashMap<String, ContentData> mUpdatingContentDataMap;
    /**
     * Marker object: while mCurrentPushJob is this instance, no push is running and a new job
     * starts at once instead of being queued.
     */
    private PushContentJob mDummyPushContentJob;
	private PushContentJob mCurrentPushJob;

	/**
	 * Handles downloads of a newer version of content that already has a record in
	 * mContentDataMap; the new record waits in mUpdatingContentDataMap until the download
	 * succeeds.
	 */
	private final IContentAPKDownloadListener mUpdatingContentAPKDownloadListener = new IContentAPKDownloadListener() {
		@Override
		public void onAPKDownloadCompleted(String ID, String targetDir, long retry, String version, boolean success, String header) {
			Logger.getInstance().d(TAG, "mUpdatingAPKDownloadListener onAPKDownloadCompleted " + ID + " " + retry + " " + version + " " + success + " " + header);
			if(success) {
                // Content that is currently running: only mark the update as pending.
                if(mCurrentContentPackageName != null && mCurrentContentPackageName.equals(ID)) {
                    // Returns before the remove below, so the new record stays in
                    // mUpdatingContentDataMap and is still available later.
                    bPendingUpdating = true;
                    return;
                }
				// From here on, a second success callback for the same ID finds null and stops at
				// the check below.
				ContentData contentData = mUpdatingContentDataMap.remove(ID);

				String newVersionCode;
				ContentData oldContentData = mContentDataMap.get(ID);
				if(oldContentData == null || contentData == null) {
					return;
				}
				if(oldContentData.getCloudedState() == 3) {
					// delete package while downloading.
					return;
				}
                // Below 1000 (the log reports MBs), the old APK or media and the old assets are
                // queued for deletion before the new record replaces the old one.
                int nAvailableInternalMemorySize = Utils.getAvailableInternalMemorySize();
                if(nAvailableInternalMemorySize < 1000) {
                    Logger.getInstance().d(TAG, "space is not enough, try remove origin apk and asset" + nAvailableInternalMemorySize + " MBs");
                    // "WT" content is versioned by last-modified date, other content by version
                    // code; nothing is deleted when they match, so the current file is kept.
                    if(contentData.getComeFrom().equals("WT")) {
                        if(!oldContentData.getLastModifiedDate().equals(contentData.getLastModifiedDate())) {
                            DeleteContentWTCMediaTask deleteWTCMediaTask = new DeleteContentWTCMediaTask();
                            deleteWTCMediaTask.Init(mContext, contentData, oldContentData);
                            PriorityControllerTask priorityControllerTask = new PriorityControllerTask(ControllerTaskType.CONTROLLER_TASK_TYPE_DELETEAPK, deleteWTCMediaTask);
                            addPriorityTaskQueue(priorityControllerTask);
                        }
                    } else {
                        newVersionCode = contentData.getVersionCode();
                        if (!oldContentData.getVersionCode().equals(newVersionCode)) {
                            DeleteContentAPKTask deleteAPKTask = new DeleteContentAPKTask();
                            deleteAPKTask.Init(mContext, oldContentData.getComeFrom(), ID, oldContentData.getVersionCode());
                            PriorityControllerTask priorityControllerTask = new PriorityControllerTask(ControllerTaskType.CONTROLLER_TASK_TYPE_DELETEAPK, deleteAPKTask);
                            addPriorityTaskQueue(priorityControllerTask);
                        }
                    }

                    AssetType[] assetTypes = AssetType.values();
                    for (AssetType assetType : assetTypes) {
                        // The square image has its own path; every other asset type maps to a
                        // gallery slot.
                        if (assetType == AssetType.ASSET_TYPE_SQUAREIMAGE) {
                            DeleteContentAssetTask deleteContentAssetTask = new DeleteContentAssetTask();
                            deleteContentAssetTask.Init(mContext, ID, oldContentData.getLocalSquareImagePath());
                            PriorityControllerTask priorityControllerTask = new PriorityControllerTask(ControllerTaskType.CONTROLLER_TASK_TYPE_DELETEASSET, deleteContentAssetTask);
                            addPriorityTaskQueue(priorityControllerTask);
                        } else {
                            DeleteContentAssetTask deleteContentAssetTask = new DeleteContentAssetTask();
                            deleteContentAssetTask.Init(mContext, ID, oldContentData.getGalleryLocalPath(assetType.getValue()-1));    // gallery index is the asset type value minus one
                            PriorityControllerTask priorityControllerTask = new PriorityControllerTask(ControllerTaskType.CONTROLLER_TASK_TYPE_DELETEASSET, deleteContentAssetTask);
                            addPriorityTaskQueue(priorityControllerTask);
                        }
                    }
                }

				// Copies last run date, subscription and clouded state from the old record, so the
				// replacement keeps these values.
				contentData.setLastRunDate(oldContentData.getLastRunDate());
				if(oldContentData.getSubscribed()) {
					contentData.setSubscribed(1);
				} else {
					contentData.setSubscribed(0);
				}
				contentData.setCloudedState(oldContentData.getCloudedState());

                String categoryName = contentData.getContentCategoryName();
				if(categoryName != null) {
                    CMSCategory tempCategory = mCMSCategoryMap.get(categoryName);
                    if(tempCategory != null) {
                        // The category keeps "SL" only when both the category and this content are
                        // "SL"; any other mix becomes "CL". For example, an "SL" category
                        // receiving "WT" content becomes "CL".
                        if(!(tempCategory.getComeFrom().equals("SL") && contentData.getComeFrom().equals("SL"))) {
                            tempCategory.setComeFrom("CL");
                            mCMSCategoryMap.put(tempCategory.getCategoryName(), tempCategory);
                        }
                    } else {
                        tempCategory = new CMSCategory();
                        tempCategory.setComeFrom(contentData.getComeFrom());
                        tempCategory.setCategoryName(contentData.getContentCategoryName());
                        mCMSCategoryMap.put(tempCategory.getCategoryName(), tempCategory);
                    }
                    // Rebuilt from the map on every change so the list always holds the same
                    // categories as the map.
                    mCMSCategoryList = new CopyOnWriteArrayList<CMSCategory>(mCMSCategoryMap.values());
					// if it has category, update into DB.
                    WriteDBCategoryDataTask writeDBCategoryDataTask = new WriteDBCategoryDataTask();
                    writeDBCategoryDataTask.Init(mCMSCategoryMap, mContext);
                    PriorityControllerTask priorityControllerTask = new PriorityControllerTask(ControllerTaskType.CONTROLLER_TASK_TYPE_UPDATEDATABASE, writeDBCategoryDataTask);
                    addPriorityTaskQueue(priorityControllerTask);
                    mListener.OnContentUpdated("", EventType.EVENT_TYPE_CATEGORYLIST_UPDATE.getValue(), "Category List Update");
				}
				// Replaces the old record before the JSON file is written and the listener is
				// told, so both see the updated data.
				mContentDataMap.put(ID, contentData);
                createContentJSONFile();
                mListener.OnContentUpdated(ID, EventType.EVENT_TYPE_CONTENT_UPDATE.getValue(), "Content Data Update");

                WriteDBSingleContentDataTask writeDBSingleContentDataTask = new WriteDBSingleContentDataTask();
                writeDBSingleContentDataTask.Init(contentData, mContext);
                PriorityControllerTask priorityControllerTask = new PriorityControllerTask(ControllerTaskType.CONTROLLER_TASK_TYPE_UPDATEDATABASE_SINGLE, writeDBSingleContentDataTask);
                addPriorityTaskQueue(priorityControllerTask);

				if(contentData.getSubscribed()) {
                    Set deviceEntrySet = mDeviceMap.entrySet();
                    Iterator deviceIterator = deviceEntrySet.iterator();
                    while (deviceIterator.hasNext()) {
                        Map.Entry deviceMapEntry = (Map.Entry) deviceIterator.next();
                        DeviceData tempDeviceData = (DeviceData) deviceMapEntry.getValue();
                        // Devices that are not connected are skipped; only subscribed content
                        // reaches this loop.
                        if (!tempDeviceData.isConnected()) continue;
                        String targetFileName = targetDir + "_" + Utils.getFormatedAPKFileName(ID, version);
                        Logger.getInstance().d(TAG, "targetFileName = " + targetFileName);
                        String installedVersionCode = tempDeviceData.getContentVersionCode(ID);
                        Logger.getInstance().d(TAG, installedVersionCode + " " + version);

                        if (tempDeviceData.isInstalled(ID, version)) {
                            ControllerTaskType installContentTaskType = ControllerTaskType.CONTROLLER_TASK_TYPE_INSTALLCONTENT;
                            if (mCandidateContentPackageName != null && mCandidateContentPackageName.equals(ID)) {
                                installContentTaskType = ControllerTaskType.CONTROLLER_TASK_TYPE_INSTALLCONTENT_PRIOR;
                            }
                            PushContentJob pushContentJob = null;
                            // For "WT" content the job carries the last-modified date in place of
                            // a version string.
                            if (contentData.getComeFrom().equals("WT")) {
                                pushContentJob = new PushContentJob(tempDeviceData.getID(), ID, installContentTaskType.getValue(), retry, targetFileName, contentData.getLastModifiedDate(), contentData.getComeFrom());
                            } else {
                                pushContentJob = new PushContentJob(tempDeviceData.getID(), ID, installContentTaskType.getValue(), retry, targetFileName, version, contentData.getComeFrom());
                            }
							synchronized(mCurrentPushJob) {
                            	// Only one push runs at a time; later jobs wait in the push queue.
                            	if (mCurrentPushJob == mDummyPushContentJob){
                                	startPushJob(pushContentJob);
                            	} else {
									Logger.getInstance().d(TAG, "mCurrentPushJob " + mCurrentPushJob.getPackageName() + " " + mCurrentPushJob.getVersionCode() + " " + mCurrentPushJob.getDeviceID());
									addPushContentJobQueue(pushContentJob);
								}
							}
                        }
                    }
                }

                // Set only after every push job has been started or queued.
                setContentStatus(ID, ContentStatusType.READY);
			} else {
				// content download or push failed.
				if(getNetworkConnected() == 1) {
					// The new record is read with get, not remove, so it stays in place for the
					// retry. The count rises by one per attempt, e.g. a call with retry 0 starts
					// attempt 1, until Consts.RetryMax is reached.
					if(retry < Consts.RetryMax) {
						ControllerTaskType downloadContentTaskType = ControllerTaskType.CONTROLLER_TASK_TYPE_DOWNLOADAPK;
                        if(mCandidateContentPackageName != null && mCandidateContentPackageName.equals(ID)) {
							downloadContentTaskType = ControllerTaskType.CONTROLLER_TASK_TYPE_DOWNLOADAPK_PRIOR;
						}
						ContentData contentData = mUpdatingContentDataMap.get(ID);
						if(contentData.getComeFrom().equals("WT")) {
							startDownloadContent(downloadContentTaskType, contentData.getComeFrom(), contentData.getContentID(), contentData.getPackageName(), contentData.getLastModifiedDate(), (int)retry + 1, mUpdatingContentAPKDownloadListener);
						} else {
							startDownloadContent(downloadContentTaskType, contentData.getComeFrom(), contentData.getContentID(), contentData.getPackageName(), contentData.getVersionCode(), (int)retry + 1, mUpdatingContentAPKDownloadListener);
						}
					} else {
						// Past the retry limit the content is EXPIRED and the failure goes to the
						// error log as C0007.
						setContentStatus(ID, ContentStatusType.EXPIRED);
						ErrorLogHelper.appendErrorLog("C0007, " + ID);
						if(mListener != null) {
							mListener.OnContentUpdated(ID, EventType.EVENT_TYPE_ERROR.getValue(), "Content Download Failed too many times");
						}
					}
				} else {
					// check TTL.
					ControllerTaskType downloadContentTaskType = ControllerTaskType.CONTROLLER_TASK_TYPE_DOWNLOADAPK;
                    if(mCandidateContentPackageName != null && mCandidateContentPackageName.equals(ID)) {
						downloadContentTaskType = ControllerTaskType.CONTROLLER_TASK_TYPE_DOWNLOADAPK_PRIOR;
					}
					// Offline: this branch reads the main record, not the pending update, and any
					// new download starts from the first-time count and reports to
					// mContentAPKDownloadListener.
					ContentData contentData = mContentDataMap.get(ID);
					long TTLDueDate = Utils.getTTLDueDate(mContext);
					// download again only when subscribed.
					if(TTLDueDate > 0 && TTLDueDate < contentData.getLastRunDate() && contentData.getSubscribed()) {
						if(contentData.getComeFrom().equals("WT")) {
							startDownloadContent(downloadContentTaskType, contentData.getComeFrom(), contentData.getContentID(), contentData.getPackageName(), contentData.getLastModifiedDate(), Consts.DownloadFirstTime, mContentAPKDownloadListener);
						} else {
							startDownloadContent(downloadContentTaskType, contentData.getComeFrom(), contentData.getContentID(), contentData.getPackageName(), contentData.getVersionCode(), Consts.DownloadFirstTime, mContentAPKDownloadListener);
						}
					} else {
						// check local exist.
						if(contentData.getAPKDownloaded() == 1) {
							// Without a network, content whose APK is already on the device stays
							// usable; otherwise it is marked EXPIRED.
							setContentStatus(contentData.getPackageName(), ContentStatusType.READY);
						} else {
							setContentStatus(contentData.getPackageName(), ContentStatusType.EXPIRED);
						}
					}
				}
			}
		}

		@Override
		public void onAPKDownloadProgress(String ID, int percent) {
			Logger.getInstance().d(TAG, "mUpdatingAPKDownloadListener onAPKDownloadProgress " + ID + " " + percent);
            setDownloadProgress(ID, percent);
		}

		@Override
		public void onError(String ID, EventType errorType) {
		}

		@Override
		public void onWTCMediaMapParsed(String ID, HashMap<String, ContentWTCMediaData> wtcMediaMap) {
			Logger.getInstance().d(TAG, "onWTCMediaMapParsed " + ID);
            // The parsed media map is attached to the pending record and stored again under its
            // package name.
            ContentData contentData = mUpdatingContentDataMap.get(ID);
            contentData.setWTCMediaMap(wtcMediaMap);
            mUpdatingContentDataMap.put(contentData.getPackageName(), contentData);
		}

		@Override
		public void onBEError(String ID, String message) {
		}

		public String toString() {
			return "mUpdatingContentAPKDownloadListener";
		}
	};

	/**
	 * Handles downloads for records in mContentDataMap, including retries and auth or backend
	 * errors.
	 */
	final private IContentAPKDownloadListener mContentAPKDownloadListener = new IContentAPKDownloadListener() {
		@Override
		public void onAPKDownloadCompleted(String ID, String targetDir, long retry, String version, boolean success, String header) {
			Logger.getInstance().d(TAG, "onAPKDownloadCompleted " + ID + " " + retry + " " + version + " " + success + " " + header);
			ContentData contentData = mContentDataMap.get(ID);
			if(contentData == null) {
				return;
			}
			// A record in clouded state 3 is ignored for both success and failure, so no push,
			// status change or retry happens.
			if(contentData.getCloudedState() == 3) {
			    // delete package while downloading.
                return;
            }
			if(success) {
				ContentData newContentData = mContentDataMap.get(ID);
				if(newContentData != null && newContentData.getSubscribed()) {
					Set deviceEntrySet = mDeviceMap.entrySet();
					Iterator deviceIterator = deviceEntrySet.iterator();

					while(deviceIterator.hasNext()) {
						Map.Entry deviceMapEntry = (Map.Entry)deviceIterator.next();
						DeviceData tempDeviceData = (DeviceData)deviceMapEntry.getValue();
						if(!tempDeviceData.isConnected()) continue;
						String targetFileName = targetDir + "_" + Utils.getFormatedAPKFileName(ID, version);
						Logger.getInstance().d(TAG, "targetFileName = " + targetFileName);
						String installedVersionCode = tempDeviceData.getContentVersionCode(ID);
						Logger.getInstance().d(TAG, installedVersionCode + " " + version);

						// Pushes only to connected devices that do not already have this version
						// installed.
						if(!tempDeviceData.isInstalled(ID, version)) {
							ControllerTaskType installContentTaskType = ControllerTaskType.CONTROLLER_TASK_TYPE_INSTALLCONTENT;
							if(mCandidateContentPackageName != null && mCandidateContentPackageName.equals(ID)) {
								installContentTaskType = ControllerTaskType.CONTROLLER_TASK_TYPE_INSTALLCONTENT_PRIOR;
							}
							PushContentJob pushContentJob = null;
							if(newContentData.getComeFrom().equals("WT")) {
								pushContentJob = new PushContentJob(tempDeviceData.getID(), ID, installContentTaskType.getValue(), retry, targetFileName, newContentData.getLastModifiedDate(), newContentData.getComeFrom());
							} else {
								pushContentJob = new PushContentJob(tempDeviceData.getID(), ID, installContentTaskType.getValue(), retry, targetFileName, version, newContentData.getComeFrom());
							}
							synchronized(mCurrentPushJob) {
								if (mCurrentPushJob == mDummyPushContentJob){
									startPushJob(pushContentJob);
								} else {
									Logger.getInstance().d(TAG, "mCurrentPushJob " + mCurrentPushJob.getPackageName() + " " + mCurrentPushJob.getVersionCode() + " " + mCurrentPushJob.getDeviceID());
									addPushContentJobQueue(pushContentJob);
								}
							}
						}
					}
					// The downloaded flag and the database write happen only for subscribed
					// content.
					newContentData.setAPKDownloaded(true);
					WriteDBSingleContentDataTask writeDBSingleContentDataTask = new WriteDBSingleContentDataTask();
					writeDBSingleContentDataTask.Init(newContentData, mContext);
					PriorityControllerTask priorityControllerTask = new PriorityControllerTask(ControllerTaskType.CONTROLLER_TASK_TYPE_UPDATEDATABASE_SINGLE, writeDBSingleContentDataTask);
					addPriorityTaskQueue(priorityControllerTask);
				}
				setContentStatus(ID, ContentStatusType.READY);
				// Runs whether or not the content is subscribed; 0 clears the last error of every
				// device for this version.
				setAllDeviceLastError(ID, version, 0);
			} else {
				// content download or push failed.
				if(retry < Consts.RetryMax) {
					ControllerTaskType downloadContentTaskType = ControllerTaskType.CONTROLLER_TASK_TYPE_DOWNLOADAPK;
                    if(mCandidateContentPackageName != null && mCandidateContentPackageName.equals(ID)) {
						downloadContentTaskType = ControllerTaskType.CONTROLLER_TASK_TYPE_DOWNLOADAPK_PRIOR;
					} else {
						// Retries for content that is not the candidate use the low-priority
						// download type.
						downloadContentTaskType = ControllerTaskType.CONTROLLER_TASK_TYPE_DOWNLOADAPKLOWPRIOR;
					}
					ContentData newContentData = mContentDataMap.get(ID);
					if(newContentData != null) {
						if(newContentData.getComeFrom().equals("WT")) {
							startDownloadContent(downloadContentTaskType, newContentData.getComeFrom(), newContentData.getContentID(), newContentData.getPackageName(), newContentData.getLastModifiedDate(), (int)retry + 1, mContentAPKDownloadListener);
						} else {
							startDownloadContent(downloadContentTaskType, newContentData.getComeFrom(), newContentData.getContentID(), newContentData.getPackageName(), newContentData.getVersionCode(), (int)retry + 1, mContentAPKDownloadListener);
						}
					}
				} else {
					// Content whose APK was downloaded earlier stays READY, but each device gets
					// last error -3 for this version.
					if(contentData.getAPKDownloaded() == 1) {
						setContentStatus(ID, ContentStatusType.READY);
						setAllDeviceLastError(ID, version, -3);
					} else {
						setContentStatus(ID, ContentStatusType.EXPIRED);
					}
					ErrorLogHelper.appendErrorLog("C0007, " + ID);
					if(mListener != null) {
						mListener.OnContentUpdated(ID, EventType.EVENT_TYPE_ERROR.getValue(), "Content Download Failed too many times");
					}
				}
			}
		}

		@Override
		public void onAPKDownloadProgress(String ID, int percent) {
			Logger.getInstance().d(TAG, "onAPKDownloadProgress " + ID + " " + percent);
			setDownloadProgress(ID, percent);
		}

		@Override
		public void onError(String ID, EventType errorType) {
			Logger.getInstance().d(TAG, "onError " + ID + " " + errorType);
			// Nothing changes when there is no listener or no ID; the status becomes EXPIRED only
			// inside this check.
			if(mListener != null && ID != null) {
				mListener.OnErrorUpdate(EventType.EVENT_TYPE_ERROR_AUTH_FAILED.getValue(), "Auth Failed, " + ID);
				setContentStatus(ID, ContentStatusType.EXPIRED);
				mListener.OnContentUpdated(ID, EventType.EVENT_TYPE_ERROR.getValue(), "Content Download Auth Failed");
			}
		}

		@Override
		public void onWTCMediaMapParsed(String ID, HashMap<String, ContentWTCMediaData> wtcMediaMap) {
			Logger.getInstance().d(TAG, "onWTCMediaMapParsed " + ID);
			ContentData newContentData = mContentDataMap.get(ID);
            newContentData.setWTCMediaMap(wtcMediaMap);
            mContentDataMap.put(newContentData.getPackageName(), newContentData);
		}

		@Override
		public void onBEError(String ID, String message) {
			Logger.getInstance().d(TAG, "onError " + ID + " " + message);
			// Same rule as onError: without a listener or an ID, the status is left unchanged.
			if(mListener != null && ID != null) {
                mListener.OnErrorUpdate(EventType.EVENT_TYPE_ERROR_BE_FAILED.getValue(), message + ", " + ID);
                setContentStatus(ID, ContentStatusType.EXPIRED);
                mListener.OnContentUpdated(ID, EventType.EVENT_TYPE_ERROR.getValue(), "Content Download BE Failed");
            }
		}

		public String toString() {
			return "mContentAPKDownloadListener";
		}
	};

	final private IContentAPKDeleteListener mContentAPKDeleteListener = new IContentAPKDeleteListener() {
		@Override
		public void onAPKDeleteCompleted(String ID, String targetDir, boolean success, String header) {
			Logger.getInstance().d(TAG, "onAPKDeleteCompleted\u3000" + ID + " " + targetDir + " " + success + " " + header);
		}
	};
	/**
	 * Set when an update finishes for the content that is running; the new record is still waiting
	 * in mUpdatingContentDataMap.
	 */
	private boolean bPendingUpdating = false;
	private String mLiveStreamingSelectedDeviceID = "";
	private String mLiveStreamingCandidatedDeviceID = "";
	private String mLiveStreamingViewingDeviceID = "";
	private boolean mLiveStreamingSuspended = false;

}
