/*
 * Reacts to screen-on and user-present broadcasts by starting MainActivity from a new task, but
 * only while the "lock" preference is true. MainActivity registers it with a filter for exactly
 * these two actions. The flag is re-read on every broadcast, so clearing it stops launches even
 * while the receiver is still registered.
 */
package com.talriro.fingerprint.lock.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class Unlocker extends BroadcastReceiver {
	    
    @Override
    public void onReceive(Context context, Intent intent){
    	
    	SharedPreferences sharedPreferences = context.getSharedPreferences("fingerprint", Context.MODE_PRIVATE);
        
        if (sharedPreferences.getBoolean("lock", false)) {
        	
        	System.out.println("RECEIVER ACTIVATED!!!");
            
        	if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
        	
        		// Start MainActivity from receiver
                Log.d("receiver", "screen on");
                // A non-activity context needs FLAG_ACTIVITY_NEW_TASK; addFlags keeps all three.
                context.startActivity(new Intent(context, MainActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                Log.d("receiver", "aft activity");
        		
            }else if(intent.getAction().equals(Intent.ACTION_USER_PRESENT)){
            	// Or unlocking screen, here
                Log.d("receiver", "unlock");
                // Only NEW_TASK is set here, so no activities are cleared.
                context.startActivity(new Intent(context, MainActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
       		
            }
        	
        }

	}
}
