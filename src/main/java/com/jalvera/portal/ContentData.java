/*
 * Holds the metadata and local state of one content item: identity, package and version, localized
 * title and description, square thumbnail paths, up to eight gallery slots, install size, download
 * and draft state, and a map of media entries keyed by string. ContentJsonTranslator fills most
 * fields from parsed JSON, and callers set the rest as the item is downloaded, drafted or synced.
 * Several setters take an int flag and store a boolean. The gallery setters share a fixed capacity
 * of eight with setGalleryCount. Items sort by title through compareTo, ignoring case.
 */
package com.jalvera.portal;

import com.jalvera.portal.common.ContentStatusType;
import com.jalvera.portal.common.Logger;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentData implements Comparable<ContentData> {

    // message fields
    private String mID;
    private String mUserID;
    private String mContentTitle;
    private String mContentPackageName;
    private String mContentVersionName;
    private String mContentVersionCode;
    private String mContentCategoryName;
    private String mContentSquareImageLocalPath;
    private String mContentSquareImageRemotePath;
    private String mContentName1;
    private String mContentName2;
    private String mDesc;

    private boolean mSubscribed;
    private long mContentLastRunDate;
    //the update date of content
    private String mContentLastModifiedDate = "0";
    private String mContentBinaryPublishDate;

    /**
     * The three gallery arrays are created on first write with eight slots each, and unwritten
     * slots stay null.
     */
    private String[] mGalleryList;
    private String[] mGalleryTitleList;
    private String[] mGalleryCloudList;
    private int mGalleryCount;
    private int mIsCloudedState = 0;
    private String mContentInstallSize;
    /**
     * Stays EXPIRED until a caller sets another status.
     */
    private ContentStatusType mContentStatus = ContentStatusType.EXPIRED;

    private String TAG = "jalvera.portal.ContentData";

    private boolean mIsContentUpdated;
    private String  mComeFrom;

    private boolean mAPKDownloaded;
    private int mDownloadProgress = 0;
    private boolean mISDraft = false;
    private String  mDraftFileName = "";
    private String  mDraftFileNameTemp = "";
    private String  mDraftOriPackageName;
    private String mAuthor = "";

    private HashMap<String, ContentWTCMediaData> mWTCMediaMap;
    private boolean bFreeModeVisibility = false;

    /**
     * Calling equals on the literal means a null mComeFrom yields false rather than throwing. Only
     * the exact, case-sensitive value "SL" yields true.
     */
    public boolean getIsSideLoaded() {
        return "SL".equals(mComeFrom);
    }


    public int getCloudedState(){
        Logger.getInstance().d(TAG, "getCloudedState " + mIsCloudedState + " " + mContentPackageName);
        return mIsCloudedState;

    }

    public void setCloudedState(int state){
        mIsCloudedState = state;
    }

    public ContentStatusType getContentStatus() { return mContentStatus; }
    public void setContentStatus(ContentStatusType status) { mContentStatus = status; }


    public boolean getIsContentUpdated() { return mIsContentUpdated;}
    /**
     * Any nonzero value counts as true, so 2 or -1 both set the flag.
     */
    public void setIsContentUpdated(int IsContentUpdated) {
        mIsContentUpdated = (IsContentUpdated == 0 ? false : true);
    }

    public String getLocalSquareImagePath() {
        return mContentSquareImageLocalPath;
    }
    public void setLocalSquareImagePath(String squareImagePath) {
        mContentSquareImageLocalPath = squareImagePath;
    }

    public String getCloudSquareImagePath() {
        return mContentSquareImageRemotePath;
    }
    public void setCloudSquareImagePath(String squareImagePath) {
        mContentSquareImageRemotePath = squareImagePath;
    }

    public String getInstallSize() {
        return mContentInstallSize;
    }
    public void setInstallSize(String fileSize) {
        mContentInstallSize = fileSize;
    }

    public String getVersionName() {
        return mContentVersionName;
    }
    public void setVersionName(String versionName) {
        mContentVersionName = versionName;
    }

    public String getPackageName() {
        return mContentPackageName;
    }
    public void setPackageName(String Name) {
        mContentPackageName = Name;
    }

    public String getVersionCode() {
        return mContentVersionCode;
    }
    public void setVersionCode(String value) {
        mContentVersionCode = value;
    }

    public boolean getSubscribed() {
        return mSubscribed;
    }
    /**
     * Same int-to-boolean rule: 0 is false, and any other value is true.
     */
    public void setSubscribed(int subscribed) {
        if(subscribed != 0){
            mSubscribed = true;
        }else{
            mSubscribed = false;
        }
    }

    public long getLastRunDate() {
        return mContentLastRunDate;
    }

    public void setLastRunDate(long date){
        mContentLastRunDate = date;
    }

    public String getLastModifiedDate(){
        return mContentLastModifiedDate;
    }

    public void setLastModifiedDate(String date){
        mContentLastModifiedDate = date;
    }

    public String getContentBinaryPublishDate() {
        return mContentBinaryPublishDate;
    }

    public void setContentBinaryPublishDate(String Date){
        mContentBinaryPublishDate = Date;
    }

    public String getTitle()  {
        return mContentTitle;
    }

    public void setTitle(String Name)   {
        Logger.getInstance().d(TAG, "set Title " + Name + " " + mContentPackageName);
        mContentTitle = Name;
    }

    public void setContentDesc(String Desc){
        mDesc = Desc;
    }

    public String getContentDesc(){
        return mDesc;
    }

    public String getContentCategoryName()  {
        return mContentCategoryName;
    }

    public void setContentCategoryName(String category) {
        mContentCategoryName = category;
    }

    public String getContentID(){
        return mID;
    }

    public void setContentID(String ID) {
       mID = ID;
    }

    public String getContentName1(){
        return mContentName1;
    }

    public void setContentName1(String Name1) {
        mContentName1 = Name1;
    }

    public String getContentName2(){
        return mContentName2;
    }

    public void setContentName2(String Name2) {
        mContentName2 = Name2;
    }


    @Override
    public int compareTo(ContentData arg0) {
        // Titles are ordered ignoring case, so "apple" sorts before "Banana" even though plain
        // compareTo would place uppercase first.
        return  this.getTitle().compareToIgnoreCase(arg0.getTitle());
    }

    public int getGalleryCount(){
        return  mGalleryCount;
    }

    /**
     * Clamps to the eight gallery slots, so a JSON gallery of 10 entries gives a count of 8.
     * Values below 8, including negatives, are stored unchanged.
     */
    public void setGalleryCount(int count){
        if(count > 8){
            mGalleryCount = 8;
        }else{
            mGalleryCount = count;
        }
    }

    public void setGalleryLocalPath(int id, String path){
        // The array is allocated before the range check, so a call with id 8 or more still leaves
        // an empty eight-slot array behind.
        if(mGalleryList == null){
            mGalleryList = new String[8];
        }

        // Ids beyond the last slot are dropped silently, which is how the translator's loop over a
        // longer gallery keeps only entries 0 to 7.
        if(id >= 8)
            return;

        mGalleryList[id] = path;
    }

    /**
     * Returns null when no local path has been written yet, when id is 8 or more, or when that
     * slot was never filled.
     */
    public String getGalleryLocalPath(int id){
        if(mGalleryList == null
                || mGalleryList.length < 1) {
            return null;
        }else {
            if(id >= 8)
                return null;
            else
                return mGalleryList[id];
        }
    }

    /**
     * Same lookup as getGalleryLocalPath, but over the cloud URLs that the translator writes from
     * each gallery entry's url.
     */
    public String getGalleryCloudPath(int id){
        if(mGalleryCloudList == null
                || mGalleryCloudList.length < 1) {
            return null;
        }else {
            if(id >= 8)
                return null;
            else
                return mGalleryCloudList[id];
        }
    }

    /**
     * Mirrors setGalleryLocalPath: the eight-slot array is allocated on first use, then ids of 8
     * or more are ignored.
     */
    public void setGalleryCloudPath(int id, String path){
        if(mGalleryCloudList == null){
            mGalleryCloudList = new String[8];
        }

        if(id >= 8)
            return;

        mGalleryCloudList[id] = path;
    }

    /**
     * Gallery captions follow the same slot rules, and a null title is stored as null.
     */
    public void setGalleryTitle(int id, String title){
        if(mGalleryTitleList == null){
            mGalleryTitleList = new String[8];
        }

        if(id >= 8)
            return;

        mGalleryTitleList[id] = title;
    }

    /**
     * Null when titles were never set, when id falls outside the eight slots, or when the entry
     * had no eTitle.
     */
    public String getGalleryTitle(int id){
        if(mGalleryTitleList == null
                || mGalleryTitleList.length < 1) {
            return null;
        }else {
            if(id >= 8)
                return null;
            else
                return mGalleryTitleList[id];
        }
    }

    public int getDownloadProgress(){
        Logger.getInstance().d(TAG, "getDownloadProgress " + mDownloadProgress);
        return mDownloadProgress;
    }

    public void setDownloadProgress(int percentage){
        Logger.getInstance().d(TAG, "setDownloadProgress " + percentage);
        mDownloadProgress = percentage;
    }

    public void setAPKDownloaded(boolean Downloaded){
        mAPKDownloaded = Downloaded;
    }


    /**
     * Reports the flag as 1 when downloaded and 0 otherwise.
     */
    public int getAPKDownloaded(){
        if(mAPKDownloaded){
            return 1;
        }else{
            return 0;
        }
    }


    public void setComeFrom(String ComeFrom){
        mComeFrom = ComeFrom;
    }

    public String getComeFrom(){
        return mComeFrom;
    }

    public void setIsDraft(boolean FromWho){
        mISDraft = FromWho;
    }

    public void setDraftOriPackageName(String OriPackageName){
        mDraftOriPackageName = OriPackageName;
    }

    public String getDraftOriPackageName(){
        return mDraftOriPackageName;
    }

    public void setDraftFileName(String FileName){
        mDraftFileName = FileName;
    }
    public String getDraftFileName(){
        return mDraftFileName;
    }

    public boolean getIsDraft(){
        return mISDraft;
    }

    public String getDraftFileNameTemp(){
        return  mDraftFileNameTemp;
    }

    public void setDraftFileNameTemp(String FileNameTemp){
        mDraftFileNameTemp = FileNameTemp;
    }

    /**
     * A null map leaves the current one unchanged. A different previous map is cleared before it
     * is replaced, so anyone still holding it will see it empty.
     */
    public void setWTCMediaMap(HashMap<String, ContentWTCMediaData>WTCMediaMap){
        if(WTCMediaMap == null){
            Logger.getInstance().d(TAG, "setWTCMediaMap failed");
            return;
        }

        Logger.getInstance().d(TAG, "setWTCMediaMap " + WTCMediaMap.size());
        // The identity check keeps a repeated call with the same map from clearing the entries it
        // is about to keep.
        if(mWTCMediaMap != null && mWTCMediaMap != WTCMediaMap){
            mWTCMediaMap.clear();
        }
        mWTCMediaMap = WTCMediaMap;
    }

    public HashMap<String, ContentWTCMediaData> getWTCMediaMap(){
        return mWTCMediaMap;
    }

    /**
     * Builds a two-key object; for example, action "open" gives commandtype "action" and action
     * "open". It reads no instance state. On JSONException it prints the trace and returns an
     * empty string.
     */
    public  String getMSADActionJSONString(String action){
        try{
            JSONObject jsonMSADAction = new JSONObject();
            jsonMSADAction.put("commandtype", "action");
            jsonMSADAction.put("action", action);

            return jsonMSADAction.toString();

        }catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    public void setAuthor(String author){
        mAuthor = author;
    }

    public String getAuthor(){
        return mAuthor;
    }

    public void setFreeModeVisibility(int version){
        // Only exactly 1 turns visibility on; 0, 2 or any other value turns it off.
        if(version ==  1){
            bFreeModeVisibility = true;
        }else{
            bFreeModeVisibility = false;
        }
    }

    public void setFreeModeVisibility(String free){
        // A null or empty string leaves the current value as it is. Otherwise Boolean.parseBoolean
        // applies: "TRUE" or "true" gives true, while "yes" or "1" gives false.
        if(free != null && !free.isEmpty()){
            bFreeModeVisibility = Boolean.parseBoolean(free);
        }
    }

    public boolean getFreeModeVisibility(){return bFreeModeVisibility;}

}
