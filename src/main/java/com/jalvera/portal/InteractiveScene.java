/*
 * Holds one scene's name, image URL and default flag, plus an ordered list of action triggers that
 * is filled from sets and read back by index.
 */
package com.jalvera.portal;

import java.util.ArrayList;
import java.util.HashSet;

public class InteractiveScene {
	private String TAG = "jalvera.portal.InteractiveScene";
    private boolean bDefaultScene = false;
	private String mSceneName;
    private String mSceneImageURL;

	private ArrayList<ActionTrigger> mActionTriggerList = new ArrayList<ActionTrigger>();
	public InteractiveScene() {
		
	}
	public void setDefaultScene(boolean bDefault) {
    	bDefaultScene = bDefault;
    }
    public boolean getDefaultScene() {
    	return bDefaultScene;
    }
	public void setSceneName(String aSceneName) {
		mSceneName = aSceneName;  
	}
	public String getSceneName() {
		return mSceneName;
	}
	public void setSceneImageURL(String aImagePath) {
		mSceneImageURL = aImagePath;
	}
	public String getSceneImageURL() {
		return mSceneImageURL;
	}

	/**
	 * Appends each trigger of the set in the set's iteration order and ignores null. Calling it
	 * twice with the same set adds each trigger twice.
	 */
	public void addActionTriggers(HashSet<ActionTrigger> aActionTriggerList){
		if(aActionTriggerList != null) {
			mActionTriggerList.addAll(aActionTriggerList);
		}
	}

	public int getActionTriggerCount() {
		if(mActionTriggerList != null) {
			return mActionTriggerList.size();
		}else {
			return 0;
		}
	}
	/**
	 * Returns null instead of throwing for a bad index: with two triggers, indexes 0 and 1 succeed
	 * while -1 and 2 give null.
	 */
	public ActionTrigger getActionTrigger(int aIndex) {
		if(mActionTriggerList == null) {
			return null;
		}else if(aIndex < 0 || aIndex >= mActionTriggerList.size() ) {
			return null;
		}else {
			return mActionTriggerList.get(aIndex);
		}
	}

}
