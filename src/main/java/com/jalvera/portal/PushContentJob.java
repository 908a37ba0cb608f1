/*
 * Describes one request to push a content package to a device and orders such requests for
 * scheduling. Each job takes a number from a shared atomic counter when it is built, and compareTo
 * combines the priority value with that number. equals, lower and higher match jobs for the same
 * device, package and version, so callers can spot duplicates or priority changes.
 */
package com.jalvera.portal;

import com.jalvera.portal.common.ControllerTaskType;

import java.util.concurrent.atomic.AtomicLong;

public class PushContentJob implements Comparable<PushContentJob> {
	private static final String TAG = ".PushContentJob";
	private String mDeviceID;
	private String mPackageName;
	private final String mFileName;
	private long mFileSize;
	private String mVersionCode;
	private int mPushPriority = ControllerTaskType.CONTROLLER_TASK_TYPE_INSTALLCONTENT.getValue();
	static final AtomicLong seq = new AtomicLong();
	final long seqNum ;
	private String mComeFrom;
	
	public PushContentJob(String deviceID, String packageName, int priority,
			long fileSize, String fileName,String versionCode, String comeFrom) {
		mDeviceID = deviceID;
		mPackageName = packageName;
		mPushPriority = priority;
		mFileSize = fileSize;
		mFileName = fileName;
		mVersionCode = versionCode;
		// getAndIncrement on the shared static counter gives each job a distinct number in
		// creation order, even when jobs are built on several threads.
		this.seqNum = seq.getAndIncrement(); 
		this.mComeFrom = comeFrom;
	}

	@Override
	public int compareTo(PushContentJob other) {
		// Equal priorities are split by sequence number: at the INSTALLCONTENT_PRIOR priority the
		// newer job sorts first, and at any other priority the older one does.
		if (mPushPriority == other.getPushPriority()) {
			if (mPushPriority == ControllerTaskType.CONTROLLER_TASK_TYPE_INSTALLCONTENT_PRIOR.getValue()) {
				return getSeqNum() < other.getSeqNum() ? 1 : -1;
			} else {
				return getSeqNum() < other.getSeqNum() ? -1 : 1;
			}
		}
		
		// Different priorities sort by ascending value: priority 2 against 5 gives -3, so the job
		// with the smaller value comes first.
		return mPushPriority - other.getPushPriority();

	}
	
	/**
	 * File name, size and origin are not compared, and this job's package, device and version must
	 * be non-null or the call throws.
	 */
	public boolean equals(PushContentJob other) {
		return other != null 
				&& mPackageName.equals(other.getPackageName())
				&& mDeviceID.equals(other.getDeviceID()) 
				&& mPushPriority == other.getPushPriority() 
				&& mVersionCode.equals(other.getVersionCode());
	}

	public long getSeqNum() {
		return seqNum;
	}
	private int getPushPriority() {
		return mPushPriority;
	}

	public String toString() {
		return " " + mDeviceID + " " + mPackageName + " " + mPushPriority
				+ " " + mVersionCode + " " + mComeFrom;
	}
	
    public String getDeviceID() {
		return mDeviceID;
	}

	public String getFileName() {
		return mFileName;
	}

	public long getFileSize() {
		return mFileSize;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public String getVersionCode() {
		return mVersionCode;
	}

	/**
	 * True when other targets the same package, device and version but this job's priority value
	 * is larger; higher is the mirror case.
	 */
	public boolean lower(PushContentJob other) {
		return other != null 
				&& mPackageName.equals(other.getPackageName())
				&& mDeviceID.equals(other.getDeviceID()) 
				&& mVersionCode.equals(other.getVersionCode()) 
				&& mPushPriority > other.getPushPriority();
	}
	
	public boolean higher(PushContentJob other) {
		return other != null 
				&& mPackageName.equals(other.getPackageName())
				&& mDeviceID.equals(other.getDeviceID()) 
				&& mVersionCode.equals(other.getVersionCode()) 
				&& mPushPriority < other.getPushPriority();
	}

	public String getComeFrom() {
		return mComeFrom;
	}
	
}
