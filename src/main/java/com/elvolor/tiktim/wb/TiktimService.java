/*
 * Starts on demand and stops itself after each command, choosing work from the integer extra under
 * execTypeKey. Type 1 shows the overlay or asks for overlay permission. Type 2 updates widgets,
 * deletes old tasks, re-arms the daily summary alarm and starts a background sync. Any other type
 * just stops.
 */
package com.elvolor.tiktim.wb;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.WindowManager;

import com.elvolor.tiktim.AS;
import com.elvolor.tiktim.calendar.DayCode;
import com.elvolor.tiktim.data.TaskDao;
import com.elvolor.tiktim.util.OverlayHelper;
import com.elvolor.tiktim.util.SyncTask;
import com.elvolor.tiktim.util.WidgetUpdater;
import com.elvolor.tiktim.settings.AppSettings;

public class TiktimService extends Service
{
    // state
    public static boolean running = (false);

    // keys
    public static String execTypeKey = "execType";

    // runtime
    private Context context;
    private WindowManager.LayoutParams overlayParams = (null);

    // prefs
    private AppSettings prefs;

    // private
    private int checkIntervalMs = (3000);
    private int minDelayMs = (200);
    private int delayMs = (minDelayMs);

    private void startOverlay(){
        Intent intent;
        // From Android 6.0 drawing overlays needs a runtime grant, so without it the settings
        // screen opens instead of the overlay; older versions show the overlay directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context)) {
                intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                // started from a service, so it needs its own task
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                // Closing system dialogs is broadcast in every branch, before the overlay where
                // one is shown.
                context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            } else {
                intent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                context.sendBroadcast(intent);
                new OverlayHelper(context).show();
            }
        } else {
            intent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            context.sendBroadcast(intent);
            new OverlayHelper(context).show();
        }
    }

    @Override public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override public void onCreate()
    {
        super.onCreate();
        context = this;
    }

    @Override public void onDestroy()
    {
        super.onDestroy();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        int execType = (0);
        // The try lets a null intent or missing extras fall back to type 0, which the default case
        // handles.
        try {
            execType = intent.getExtras().getInt(TiktimService.execTypeKey, (0));
        } catch (Exception e) {
            // suppress
        }
        // prefs is reloaded on each command because type 2 reads it.
        prefs = AppSettings.getInstance(context);
        switch (execType){
            case (1): {
                this.startOverlay();
                this.stopSelf();
                break;
            }
            case (2): {
                WidgetUpdater.update(context);
                TaskDao taskDao = new TaskDao(context);
                taskDao.open();
                taskDao.deleteOld();
                taskDao.close();
                // first reschedule
                if(prefs.getPrefs().isShowSummary()){
                    new AS.DailyAlarm(
                            context,
                            new DayCode(prefs.getPrefs().getStartDate(), 1)
                    );
                }
                // then sync
                new SyncTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // SyncTask runs on the AsyncTask thread pool, so stopSelf is called without
                // waiting for the sync to finish.
                this.stopSelf();
                break;
            }
            default: {
                this.stopSelf();
                break;
            }
        }
        // START_STICKY is returned in every branch, after stopSelf has already been requested.
        return START_STICKY;
    }
}
