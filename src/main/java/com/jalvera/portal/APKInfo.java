/*
 * Holds the values read from one APK as plain set/get pairs with no checks or conversions. Text
 * fields stay null and the size stays 0 until they are set.
 */
package com.jalvera.portal;

/**
 * What Utils.APKParser reads from a side-loaded APK: file size, package, versions, and the
 * file's modification time in seconds as text.
 */
public class APKInfo {
    private long mSize;
    private String mPackageName;
    private String mVersionName;
    /**
     * Kept as text rather than a number, as is the publish date below.
     */
    private String mVersionCode;
    /**
     * Seconds as text, per the class comment, so a caller that needs milliseconds must multiply by
     * 1000 after parsing.
     */
    private String mBinaryPublishDate;

    /**
     * Stored as given; a negative or zero size is not refused.
     */
    public void setSize(long size){
    	mSize = size;
    }
    public long getSize(){
    	return mSize;
    }

    public void setPackageName(String packageName){
    	mPackageName = packageName;
    }
    public String getPackageName(){
    	return mPackageName;
    }

    public void setVersionName(String versionName){
    	mVersionName = versionName;
    }
    public String getVersionName(){
    	return mVersionName;
    }

    public void setVersionCode(String versionCode){
    	mVersionCode = versionCode;
    }
    public String getVersionCode(){
    	return mVersionCode;
    }

    public void setBinaryPublishDate(String binaryPublishDate){
    	mBinaryPublishDate = binaryPublishDate;
    }
    public String getBinaryPublishDate(){
    	return mBinaryPublishDate;
    }
}
