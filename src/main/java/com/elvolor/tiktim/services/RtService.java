package com.elvolor.tiktim.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A background service
 */
public class RtService extends Service {

	private Context context;
	private final int interval = 5000;
	/**
	 * Keeps track of the running state of the background service
	 */
	public static boolean running = false;
	public static Handler handler = null;
	private Timer timer;
	

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
    public void onCreate() {
        super.onCreate();        
        context = this;
        running = true;
    }
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		running = false;
		if (timer != null)
			timer.cancel();
	}
	
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId){
		// The handler is static, so it is created on the first start command and reused by later
		// ones.
		if(handler==null)
			handler = new Handler(){
		    	@Override
		    	public void handleMessage(Message msg){
		    	}
	    	};
		// Each start command cancels the previous Timer and creates a new one that fires at once
		// and then every interval (5000 ms).
		if (timer != null)
			timer.cancel();
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask(){
			@Override
			public void run(){
			}
		},0, interval);	
			
		// START_STICKY asks the system to recreate the service if it is killed while started.
		return START_STICKY;
	}

}
