/*
 * Wraps an AsyncTask with a task type and a creation sequence number so tasks can be ordered and
 * compared by the download they perform. compareTo orders first by the type's numeric value,
 * smallest first, then by sequence number within the same type. The equals, lower and higher
 * checks look inside only DownloadContentAPKTask instances, matching by package name and, for
 * equals, also by version code.
 */
package com.jalvera.portal;

import android.os.AsyncTask;

import com.jalvera.portal.asynctasks.DownloadContentAPKTask;
import com.jalvera.portal.common.ControllerTaskType;

import java.util.concurrent.atomic.AtomicLong;

public class PriorityControllerTask implements Comparable<PriorityControllerTask> {		
	final String TAG = "jalvera.portalPriorityControllerTask";
	private final AsyncTask<Void, Integer, Void> mTask;
	private final ControllerTaskType mType;
	private final long mTimeStamp;
		
    /**
     * Shared by all instances; getAndIncrement gives each task a distinct, increasing number even
     * when tasks are created from several threads.
     */
    final static AtomicLong seq = new AtomicLong();
    final long seqNum;

    
    @SuppressWarnings({"rawtypes", "unchecked"})
	public PriorityControllerTask(ControllerTaskType type, AsyncTask task) {
      seqNum = seq.getAndIncrement();
      mTask = task;
      mType = type;
      mTimeStamp = Utils.getDateTimeNow();
    }
    
    public int getTaskType(){
    	return mType.getValue();
    }
    
    @Override
    public String toString() {
    	return mTask.toString();
    }
    
    public AsyncTask getTask() {
    	return mTask;
    }
    
    public void execute() {
    	if (mTask != null) {
    		mTask.execute();
    	}
    }
    
    public long getSeqNum() {
    	return seqNum;
    }
    
    /**
     * A null task is reported as PENDING.
     */
    public AsyncTask.Status getStatus() {
    	if (mTask != null) {
    		return mTask.getStatus();// Pending., Running, Finished
    	}
    	return AsyncTask.Status.PENDING;
    }
    
    public long getTimeStamp(){
    	return mTimeStamp;
    }
    
    public String getPackageName() {
    	String name = "";
    	if (mTask instanceof DownloadContentAPKTask) {
    		name = ((DownloadContentAPKTask)mTask).getPackageName();
    	}
    	return name;
    }
    
    public String getVersionCode() {
    	String version = "";
    	if (mTask instanceof DownloadContentAPKTask) {
    		version = ((DownloadContentAPKTask)mTask).getVersionCode();
    	}
    	return version;
    }
    
    public boolean equals(PriorityControllerTask o) {
    	if (mType.getValue() == o.getTaskType()
    			&& mTask instanceof DownloadContentAPKTask
    			&& o.getTask() instanceof DownloadContentAPKTask
    			&& ((DownloadContentAPKTask)mTask).getPackageName().equals(o.getPackageName())
    			&& ((DownloadContentAPKTask)mTask).getVersionCode().equals(o.getVersionCode())) {
    		return true;
    	}
    	return false;
    }
    
    /**
     * True when both wrap DownloadContentAPKTask for the same package and this task's type value
     * is numerically greater, which means compareTo places it after the other.
     */
    public boolean lower(PriorityControllerTask o) {
    	if (mTask instanceof DownloadContentAPKTask
    			&& o.getTask() instanceof DownloadContentAPKTask
    			&& ((DownloadContentAPKTask)mTask).getPackageName().equals(o.getPackageName())
    			&& mType.getValue() > o.getTaskType()) {
    		return true;
    	}
    	return false;    	
    }
    
    public boolean higher(PriorityControllerTask o) {
    	if (mTask instanceof DownloadContentAPKTask
    			&& o.getTask() instanceof DownloadContentAPKTask
    			&& ((DownloadContentAPKTask)mTask).getPackageName().equals(o.getPackageName())
    			&& mType.getValue() < o.getTaskType()) {
    		return true;
    	}
    	return false;
    }

	@Override
	public int compareTo(PriorityControllerTask o) {
		// Within the same type, DOWNLOADAPK_PRIOR puts the larger sequence number first (seq 5
		// before seq 3), while every other type puts the smaller first (seq 3 before seq 5).
		// Different types sort by the difference of their values.
		if (this.getTaskType() == o.getTaskType()) {
			if (this.getTaskType() == ControllerTaskType.CONTROLLER_TASK_TYPE_DOWNLOADAPK_PRIOR.getValue()) {
				return this.getSeqNum() < o.getSeqNum() ? 1:-1;
			} else {
				return this.getSeqNum() >= o.getSeqNum() ? 1:-1;
			}			
		} else {
			return this.getTaskType() - o.getTaskType(); 
		}		
	}
 }
