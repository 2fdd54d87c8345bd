/*
 * Restarts the app's services from saved preferences on each broadcast it receives. DetectService
 * is started as a foreground service when dousatyuu is true, and NotifiService is added only when
 * notification is also true.
 */
package jp.gartenia.android.autorotatecontrolpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class StartupReceiver extends BroadcastReceiver
{
    public Context context = null;
    public SharedPreferences prefs = null;

    @Override
    public void onReceive(final Context context, Intent intent)
    {
        try
        {
            this.context = context;
            prefs = context.getSharedPreferences("app", Context.MODE_MULTI_PROCESS);

            // Both flags default to true, so when no value has been saved yet, both services are
            // started.
            if(prefs.getBoolean("dousatyuu",true))
            {
                this.context.startForegroundService(new Intent(this.context.getApplicationContext(), DetectService.class));

                if(prefs.getBoolean("notification",true))
                {
                    this.context.startForegroundService(new Intent(this.context.getApplicationContext(), NotifiService.class));
                }

            }

        }catch(Exception e)
        {
            e.getStackTrace();
        }

    }
}
