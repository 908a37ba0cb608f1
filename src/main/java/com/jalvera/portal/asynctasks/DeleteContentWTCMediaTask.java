/*
 * Removes the downloaded media of an outdated WT content version while keeping files that the
 * updating version still references. Init stores the old content, the updating content and a weak
 * context. doInBackground first reads the updating version's JSON and collects the media and model
 * paths still in use. It then reads the old version's JSON, deletes that JSON file, and deletes
 * each old sub media and model file that is not in that set, followed by the model folders and the
 * content folder. onPostExecute reports the package name, version code and outcome to the listener
 * on the UI thread.
 */
package com.jalvera.portal.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.jalvera.portal.ContentData;
import com.jalvera.portal.ContentWTCDetailJsonTranslator;
import com.jalvera.portal.ContentWTCMediaData;
import com.jalvera.portal.IContentAPKDeleteListener;
import com.jalvera.portal.Utils;
import com.jalvera.portal.common.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;

public class DeleteContentWTCMediaTask extends AsyncTask<Void, Integer, Void> { 

	static final String TAG =
		"jalvera.portal.DeleteContentWTCMediaTask";
	
    private IContentAPKDeleteListener mListener;
    private ContentData mContentData;
    /**
     * The content version that replaces mContentData; when it is null no paths are protected, so
     * every old media file listed in the old JSON is deleted.
     */
    private ContentData mContentDataUpdating;
    private String mPackageName;
	/**
	 * Holds the old content's last modified date, which is also the date passed in when the old
	 * JSON file name is built.
	 */
	private String mVersionCode;	
	private String mComeFrom;	
    private WeakReference<Context> mWeakContext;
	/**
	 * Set to true at the end of doInBackground whenever the context was still available; it stays
	 * false only when the weak context was cleared.
	 */
	private boolean bSuccess;
    
    public DeleteContentWTCMediaTask() {
    	this.bSuccess = false;
    }

    public void Init(Context context, ContentData contentDataUpdating, ContentData contentData) {
    	// When contentData is null these fields stay null, and the old-version cleanup in
    	// doInBackground is skipped because it checks mContentData first.
    	if (contentData != null) {
    		this.mContentData = contentData;
    		this.mPackageName = this.mContentData.getPackageName();
    		this.mVersionCode = this.mContentData.getLastModifiedDate();	
    		this.mComeFrom = this.mContentData.getComeFrom();
    	}
    	this.mContentDataUpdating = contentDataUpdating;
    	Logger.getInstance().d(TAG, 
    		"Init for "+this.mPackageName+ " "+this.mVersionCode);      
    	this.mWeakContext = new WeakReference<Context>(context);
    }    
    
    @Override
    public String toString() {
    	return TAG+ " packagename = "+ this.mPackageName + " versioncode = "+this.mVersionCode;
    }

    @Override
    protected void onPostExecute(Void result) {
        if( this.mListener != null)
        	this.mListener.onAPKDeleteCompleted(this.mPackageName, this.mVersionCode, this.bSuccess, "");	
    	super.onPostExecute(result);
    }

    /**
     * Reads the whole file by memory-mapping it read-only and decoding it with the platform
     * default charset. It returns null when the context is gone, the file is missing, or any
     * exception occurs, because both catch blocks only print the stack trace.
     */
    String ReadFile(File targetFile) {
    	Logger.getInstance().d(TAG, "ReadFile "+targetFile.getPath());
    	Context context = this.mWeakContext.get();
    	if (context == null) return null;    	
		String jsonString = null;
		if (targetFile != null && targetFile.exists()) {
			try {
				FileInputStream inputStream = new FileInputStream(targetFile);
				try {
					FileChannel fc = inputStream.getChannel();
					MappedByteBuffer bb = fc.map(
							FileChannel.MapMode.READ_ONLY, 0,
							fc.size());
					jsonString = Charset.defaultCharset().decode(bb)
							.toString();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Closing the stream in finally releases the file handle even when mapping or
					// decoding throws.
					inputStream.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return jsonString;    	
    }
    
	@Override
	protected Void doInBackground(Void... arg0) {
    	Logger.getInstance().d(TAG, "doInBackground");
    	Context context = this.mWeakContext.get();
    	if (context == null) return null;    	
    	// Collects the full paths of media files that the updating version still references. The
    	// deletion loops below skip any path in this set, so both places must build paths in
    	// exactly the same way.
    	Set<String> existingOldMedias = new HashSet<String>();
    	        	
    	if (this.mContentDataUpdating != null) {
    		// The updating version's JSON is found under the old content's source prefix plus an
    		// underscore, followed by a name built from the package and the updating version's
    		// date.
    		String targetPath = Utils.getFormatContentAssetFolder(this.mWeakContext.get())+ this.mComeFrom + "_" + 
        				Utils.getFormatedWTCJSONFileName(this.mPackageName,
        						this.mContentDataUpdating.getLastModifiedDate());
        	File targetFile = new File(targetPath);     
        	if ( targetFile.exists() ) { 	
            	String jsonString = ReadFile(targetFile);
            	ContentWTCDetailJsonTranslator contentWTCDetailJsonTranslator 
            		= new ContentWTCDetailJsonTranslator();        	
                HashMap<String, ContentWTCMediaData> mediaMap = contentWTCDetailJsonTranslator.translate(jsonString)
        				.getContentWTCMediaDataMap();
        		if (mediaMap != null) { 
        			Logger.getInstance().d(TAG, "Updating mediaMap != null");
        			// loop all medias here
        			for (HashMap.Entry<String, ContentWTCMediaData> contentWTCMediaDataEntry :mediaMap.entrySet()) {
        	    		ContentWTCMediaData contentWTCMediaData = contentWTCMediaDataEntry.getValue();
        	    		Logger.getInstance().d(TAG, "contentWTCMediaData "+contentWTCMediaData);
        	    		// for each media, record the sub media paths still used by the updating content
        	    		for (HashMap.Entry<String, String> subMediaEntry :contentWTCMediaData.getSubMediaMap().entrySet()) {
        	    			String filename = subMediaEntry.getKey();  
        	    			// Sub media paths include the source prefix and an underscore,
        	    			// matching the path built in the deletion loop.
        	    			String targetPath2 = Utils.getFormatContentAssetFolder(context)+ this.mContentData.getComeFrom()+"_"+
        	    				Utils.getFormatedWTCMEDIAFileName(this.mContentData.getPackageName(),
        	    						contentWTCMediaData.getMediaID(), filename);
        	    			existingOldMedias.add(targetPath2);
        	    		}
        	    		// for each media, record the model paths still used by the updating content
        	    		for (HashMap.Entry<String, String> modelEntry :contentWTCMediaData.getModelMap().entrySet()) {
        	    			String filename = modelEntry.getKey();
        	    			// Model paths carry no source prefix, again matching how the deletion
        	    			// loop builds them.
        	    			String targetPath2 = Utils.getFormatContentAssetFolder(context)+
        	    						Utils.getFormatedWTCModelFileName(this.mContentData.getPackageName(),
        	    						contentWTCMediaData.getMediaID(), filename);
        	    			existingOldMedias.add(targetPath2);
        	    		}
        			}
        		}            	
        	}   
    	}
    
    	// for old content, check the media of its own version against the media still in use
    	if ( this.mContentData != null && "WT".equals(this.mContentData.getComeFrom()) ) {
        	String targetPath = Utils.getFormatContentAssetFolder(this.mWeakContext.get())+ this.mComeFrom + "_" + 
    				Utils.getFormatedWTCJSONFileName(this.mPackageName,
    						this.mContentData.getLastModifiedDate());
        	File targetFile = new File(targetPath);     	
        	HashMap<String, ContentWTCMediaData> oldMediaMap = null;
        	// If the old JSON is missing, oldMediaMap stays null and no media, model folder or
        	// content folder is deleted, but the JSON path is still passed to forceDeleteFile.
        	if ( targetFile.exists() ) {
            	String jsonString = ReadFile(targetFile);
            	ContentWTCDetailJsonTranslator contentWTCDetailJsonTranslator 
            		= new ContentWTCDetailJsonTranslator();        	
            	oldMediaMap = contentWTCDetailJsonTranslator.translate(jsonString)
        				.getContentWTCMediaDataMap(); 
        	}
        	// The old JSON has already been parsed before it is deleted here, so its media list is
        	// still available in memory.
        	Utils.forceDeleteFile(targetPath);
        	
    		if (oldMediaMap != null) { 
    			Logger.getInstance().d(TAG, "mediaMap != null");
    			// loop all medias here
    			for (HashMap.Entry<String, ContentWTCMediaData> contentWTCMediaDataEntry :oldMediaMap.entrySet()) {
    	    		ContentWTCMediaData contentWTCMediaData = contentWTCMediaDataEntry.getValue();
    	    		Logger.getInstance().d(TAG, "contentWTCMediaData "+contentWTCMediaData);
    	    		// for each media, pass all submedia to delete the downloaded sub media
    	    		for (HashMap.Entry<String, String> subMediaEntry :contentWTCMediaData.getSubMediaMap().entrySet()) {
    	    			String filename = subMediaEntry.getKey();  
    	    			String targetPath2 = Utils.getFormatContentAssetFolder(context)+ this.mContentData.getComeFrom()+"_"+ 
    	    				Utils.getFormatedWTCMEDIAFileName(this.mContentData.getPackageName(),
    	    						contentWTCMediaData.getMediaID(), filename);
    	    			// check if in existing media list, if not exists, then delete 
    	    			if (!existingOldMedias.contains(targetPath2)) {
        	        		Utils.forceDeleteFile(targetPath2);            	                			
    	    			}
    	    		}
    	    		// for each media, pass all models to delete the downloaded models
    	    		for (HashMap.Entry<String, String> modelEntry :contentWTCMediaData.getModelMap().entrySet()) {
    	    			String filename = modelEntry.getKey();
    	    			String targetPath2 = Utils.getFormatContentAssetFolder(context)+
    	    						Utils.getFormatedWTCModelFileName(this.mContentData.getPackageName(),
    	    						contentWTCMediaData.getMediaID(), filename);
    	    			// check if in existing media list, if not exists, then delete 
    	    			if (!existingOldMedias.contains(targetPath2)) {
        	        		Utils.forceDeleteFile(targetPath2);            	                			
    	    			}
    	    		}      		
    	    		
    				// Each old media's model folder is then deleted recursively, without checking
    				// the set of paths still in use.
    				String targetModelFolder = Utils.getFormatContentAssetFolder(this.mWeakContext.get()) + 
							Utils.getFormatedWTCModelFolderName(this.mContentData.getPackageName(),
									contentWTCMediaData.getMediaID(), false);  
                	Logger.getInstance().d(TAG, "delete targetMediaFolder "+targetModelFolder);    		
                	File modelFolder = new File(targetModelFolder );
                	// Commons IO throws IOException when a deletion fails; here it is only
                	// printed, so a failure does not change bSuccess.
                	try {
						FileUtils.deleteDirectory(modelFolder);
					} catch (IOException e) {
						e.printStackTrace();
					}   	    			
    			}
    			
    			// content folder
				String targetContentFolder = Utils.getFormatContentAssetFolder(this.mWeakContext.get()) + 
						Utils.getFormatedWTCContentFolderName(this.mContentData.getPackageName());   
            	Logger.getInstance().d(TAG, "delete targetContentFolder "+targetContentFolder);    		
            	File contentFolder = new File(targetContentFolder );
            	try {
					FileUtils.deleteDirectory(contentFolder);
				} catch (IOException e) {
					e.printStackTrace();
				}           	
    		}  		
    	}
        
		// Reached whenever the context was available, regardless of which deletions ran or failed.
		this.bSuccess = true; 
		return null;      				
	}

	public void setListener(IContentAPKDeleteListener listener) {
		this.mListener = listener;
	}

}
