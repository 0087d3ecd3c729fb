/*
 * Foreground service that shows flies on a full-screen system overlay and lets its notification
 * add or remove them. onCreate registers the receiver for the two broadcast actions and posts the
 * ongoing notification whose buttons send them. It then adds the overlay layout and one fly, and
 * starts a once-a-second timer thread. The flies list is shared by the receiver, each fly's click
 * handler and the timer. While the list is empty the timer counts down in the notification and
 * then stops the service; when flies return it resets the count and restores the normal
 * notification.
 */
package com.peldevo.onscreen.as;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class OnScreenServer extends Service{

	AbsoluteLayout mainLayout;
	WindowManager wm;
	WindowManager.LayoutParams params;
	/**
	 * Flies in the order they were added; read by the timer thread and changed by the receiver and
	 * by each fly's click handler.
	 */
	List<Fly> flies = new ArrayList<Fly>();
	View view;
	int dwidth, dheight;
	NotificationManager nm;
	/**
	 * Seconds shown in the empty countdown; 10 means no countdown is running.
	 */
	int timeLeftToStopSelf = 10;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();		

		// The notification buttons send both actions, so tapping them adds or removes flies
		// through this receiver.
		registerReceiver(receiver, new IntentFilter(Fly.FLAG_ADD_FLY));
		registerReceiver(receiver, new IntentFilter(Fly.FLAG_REMOVE_FLY));

		nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);   


		Intent nintent = new Intent(getApplicationContext(), MainActivity.class);
		nintent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		nintent.putExtra("tiv", 15);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setOngoing(true);
		PendingIntent pintent = PendingIntent.getActivity(this, 0, nintent, 0);

		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custom_notification);

		Intent broadcastAddFly = new Intent(Fly.FLAG_ADD_FLY);
		PendingIntent pendingIntentAdd = PendingIntent.getBroadcast(this, 0, broadcastAddFly, 0);
		contentView.setOnClickPendingIntent(R.id.addFly, pendingIntentAdd);
		
		Intent broadcastRemoveFly = new Intent(Fly.FLAG_REMOVE_FLY);
		PendingIntent pendingIntentRemove = PendingIntent.getBroadcast(this, 0, broadcastRemoveFly, 0);
		contentView.setOnClickPendingIntent(R.id.removeFly, pendingIntentRemove);

		builder.setContent(contentView);
		builder.setContentIntent(pintent);		
		builder.setSmallIcon(R.drawable.ic_launcher);
		Notification notif = builder.build();
		// Runs in the foreground under notification id 73; the timer thread reuses that id to
		// replace the content.
		startForeground(73, notif);

		// Full-screen, translucent overlay that does not take focus and is laid out over the whole
		// screen.
		params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT, 
				WindowManager.LayoutParams.MATCH_PARENT, 
				WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE 
				| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
				PixelFormat.TRANSLUCENT);  

		params.gravity=Gravity.TOP | Gravity.RIGHT;
		params.setTitle("");

		wm = (WindowManager) getSystemService(WINDOW_SERVICE);

		// Display size, used for the spawn area and passed to each fly for its edge margins and
		// centre.
		dwidth = wm.getDefaultDisplay().getWidth();
		dheight = wm.getDefaultDisplay().getHeight();        

		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);        

		mainLayout = new AbsoluteLayout(getApplicationContext());
		wm.addView(mainLayout, params);
		// One fly is shown as soon as the service starts, so the countdown does not begin on the
		// first tick.
		addFly();
		startTimer();
	}

	public void addFly() 
	{	
		Random random = new Random();
		Fly fly =new Fly(this, random.nextInt(360),dwidth,dheight);
		flies.add(fly);
		// The spawn corner is random within the first 80% of each dimension, e.g. 0 to 863 on a
		// 1080-wide display, which keeps the fly clear of the right and bottom edges.
		int x = random.nextInt(dwidth-((dwidth*2)/10));
		int y = random.nextInt(dheight-((dheight*2)/10));		
		int dimantion=(int)getResources().getDimension(R.dimen.fly_size);      
		// addView passes these params to Fly.setLayoutParams, which records x, y and size; start
		// comes after because the thread steps from them.
		mainLayout.addView(fly, new AbsoluteLayout.LayoutParams(dimantion,dimantion, x,y));
		fly.start();
	} 
	private void startTimer(){

		new Thread(new Runnable() {
			@SuppressWarnings("deprecation")
			@SuppressLint("NewApi")
			@Override  
			public void run() {
				while(true) {
				// Flies came back during a countdown: reset it and restore the notification with
				// the add and remove buttons.
				if(timeLeftToStopSelf != 10 && flies.size() != 0) { 
					timeLeftToStopSelf = 10;

					Intent nintent = new Intent(getApplicationContext(), MainActivity.class);
					nintent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					nintent.putExtra("tiv", 15);
					NotificationCompat.Builder builder = new NotificationCompat.Builder(OnScreenServer.this);
					builder.setOngoing(true);
					PendingIntent pintent = PendingIntent.getActivity(OnScreenServer.this, 0, nintent, 0);

					RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custom_notification);

					Intent broadcastAddFly = new Intent(Fly.FLAG_ADD_FLY);
					PendingIntent pendingIntentAdd = PendingIntent.getBroadcast(OnScreenServer.this, 0, broadcastAddFly, 0);
					contentView.setOnClickPendingIntent(R.id.addFly, pendingIntentAdd);
					
					Intent broadcastRemoveFly = new Intent(Fly.FLAG_REMOVE_FLY);
					PendingIntent pendingIntentRemove = PendingIntent.getBroadcast(OnScreenServer.this, 0, broadcastRemoveFly, 0);
					contentView.setOnClickPendingIntent(R.id.removeFly, pendingIntentRemove);

					builder.setContent(contentView);
					builder.setContentIntent(pintent);		
					builder.setSmallIcon(R.drawable.ic_launcher);
					Notification notif = builder.build();
					nm.notify(73, notif);   
				}
				
					try	{	
						Thread.currentThread().sleep(1000);
					} catch (InterruptedException e) {}					
					// Each empty tick shows 10 down to 1. The tick after 1 calls stopSelf, about
					// 11 seconds after the last fly went, and ends the thread.
					if(flies.size() == 0) {
						if(timeLeftToStopSelf == 0) {

							// Breaking out of the loop also ends this thread once the service has
							// been asked to stop.
							stopSelf();
							break;
						} else {
							Intent nintent = new Intent(getApplicationContext(), MainActivity.class);
							nintent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							NotificationCompat.Builder builder = new NotificationCompat.Builder(OnScreenServer.this);
							builder.setOngoing(true);
							PendingIntent pintent = PendingIntent.getActivity(OnScreenServer.this, 0, nintent, 0);
							RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_no_flies);
							Intent broadcastAddFly = new Intent(Fly.FLAG_ADD_FLY);
							PendingIntent pendingIntentAdd = PendingIntent.getBroadcast(OnScreenServer.this, 0, broadcastAddFly, 0);
							contentView.setOnClickPendingIntent(R.id.addFlyNoFly, pendingIntentAdd);
							contentView.setTextViewText(R.id.appCloseTextView, getResources().getString(R.string.service_left_time) + " " + timeLeftToStopSelf + " " + getResources().getString(R.string.second));
							timeLeftToStopSelf--;
							builder.setContent(contentView);
							builder.setContentIntent(pintent);		
							builder.setSmallIcon(R.drawable.ic_launcher);
							Notification notif = builder.build();
							nm.notify(73, notif);
						}
					}
				}
			}  
		}).start();
	}

	/**
	 * Removes the most recently added fly. When none are left it broadcasts FLAG_LAST_FLY_REMOVED,
	 * also when the list was already empty.
	 */
	public void removeFly() {
		if(flies.size() != 0) {
			Fly fly = flies.get(flies.size()-1);
			fly.stop();
			((AbsoluteLayout)fly.getParent()).removeView(fly);
			flies.remove(fly);
		}
		if(flies.size() == 0) {
			sendBroadcast(new Intent(Fly.FLAG_LAST_FLY_REMOVED));
		}
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if(intent.getAction().equals(Fly.FLAG_ADD_FLY)) {  
					// At most 10 flies; further add requests are ignored.
					if(flies.size()<10)
						addFly();
				}
				if(intent.getAction().equals(Fly.FLAG_REMOVE_FLY)) {  
					removeFly();
				}
			} catch(Exception e)
			{			

			}
		}
	};

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		unregisterReceiver(receiver);
		// Each fly thread is interrupted before the overlay holding the views is removed.
		for(Fly fly : flies)
			fly.stop();
		wm.removeView(mainLayout);
	}
}
