/*
 * Plain holder for one downloadable module: its download URL, numeric version code and package
 * name, filled by ModuleDownloadLinkJsonTranslator for each app that passes its checks.
 */
package com.jalvera.portal;

public class ModuleData {
    private String mDownloadURL;
    private long mVersionCode;
    private String mPackageName;
    
    public void setDownloaURL(String url){
    	mDownloadURL = url;
    }
    public String getDownloadURL(){
    	return mDownloadURL;
    }
    
    public void setVersionCode(long vCode){
    	mVersionCode = vCode;
    }
    public long getVersionCode(){
    	return mVersionCode;
    }
    
    public void setPackageName(String packageName){
    	mPackageName = packageName;
    }
    public String getPackageName(){
    	return mPackageName;
    }   
}
