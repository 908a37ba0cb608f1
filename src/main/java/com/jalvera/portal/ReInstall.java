/*
 * Starts a fixed launcher activity in another package whenever this receiver gets a broadcast, so
 * that companion app is restarted; which broadcasts arrive depends on how the receiver is
 * registered.
 */
package com.jalvera.portal;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.jalvera.portal.common.Logger;

public class ReInstall extends BroadcastReceiver {

    private static String TAG = "jalvera.portal.ReInstall"; 
    
    @Override
    public void onReceive(Context context, Intent intent) {
    	Logger.getInstance().d(TAG,"App Upgraded or Reinstalled. Restarting service");
        
        //Restart the controller app
        Intent seviceIntent = null;
        try {
        	seviceIntent = new Intent();
            // A receiver's context is not an activity, so startActivity needs the new-task flag to
            // succeed.
            seviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            seviceIntent.setComponent(new ComponentName("com.jalvera.ccs", "com.unity3d.player.UnityPlayerActivity"));
            
            context.startActivity(seviceIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
