/*
 * Runs as a sticky background service that shows it is alive through a static flag and, on each
 * start command, restarts a timer that ticks every five seconds. onDestroy clears the flag and
 * cancels the timer, and binding is not supported.
 */
package com.elvolor.tiktim.wb;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class RtService extends Service
{
    // state
    public static boolean running = (false);

    // handlers
    public static Handler handler = (null);

    // private
    private final int interval = (5000); // 5 Seconds

    // runtime
    private Context context;
    /**
     * Null until the first start command, and cancelled in onDestroy.
     */
    private Timer timer;

    @Override public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override public void onCreate()
    {
        super.onCreate();
        context = this;
        // The flag is set here and cleared in onDestroy, so code anywhere in the process can see
        // whether the service exists.
        running = (true);
    }

    @Override public void onDestroy()
    {
        super.onDestroy();
        running = (false);
        if(timer != (null)){
            timer.cancel();
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(handler == (null)){
            // onStartCommand runs on the main thread, so this Handler binds to the main looper; it
            // is created once per process and kept across later start commands.
            handler = new Handler()
            {
                @Override public void handleMessage(Message msg)
                {
                }
            };
        }
        // A new start command replaces the timer of the previous one.
        if(timer != (null)){
            timer.cancel();
        }
        timer = new Timer();
        // A delay of 0 makes the first run immediate, and later runs follow every interval
        // milliseconds.
        timer.scheduleAtFixedRate(new TimerTask()
        {
            @Override public void run()
            {

            }
        }, 0, interval);
        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again, possibly with a null intent.
        return START_STICKY;
    }
}
