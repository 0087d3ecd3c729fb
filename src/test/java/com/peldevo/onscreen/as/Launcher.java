/*
 * Runs the app end to end without a device: it resolves the activity the manifest marks as
 * launcher, starts the service that activity asked for, pumps the main looper in real time and
 * reports each fly's position, heading and frame, then the notification's layout.
 */
package com.peldevo.onscreen.as;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, not a test: Robolectric stands in for the device and this class does the device's
 * part and no more. It builds MainActivity as the launcher does, creates the service from the
 * intent that the activity started, lets the main looper run a few seconds and prints what is on
 * screen. The README's start command runs it; its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class is resolved by name from the launch intent, so whatever the manifest names as
		// launcher is built, not a fixed class.
		Class<? extends Activity> activity = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Robolectric.buildActivity(activity, launch).setup();
		// getNextStartedService takes the intent the activity passed to startService;
		// startCommand(0, 1) delivers it with no flags and start id 1.
		OnScreenServer service = Robolectric.buildService(OnScreenServer.class, shadowOf(app).getNextStartedService())
				.create().startCommand(0, 1).get();
		// Fly and countdown threads sleep in real time, so the loop sleeps 20 ms between idles for
		// about three seconds, letting the messages they post run on the main looper.
		for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		for (int i = 0; i < service.mainLayout.getChildCount(); i++) {
			Fly fly = (Fly) service.mainLayout.getChildAt(i);
			// The frame's name comes from the resource id its background drawable was created
			// from.
			int frame = shadowOf(fly.getBackground()).getCreatedFromResId();
			System.out.printf("fly %d at (%.0f, %.0f), heading %.0f, frame %s%n", i + 1, fly.x, fly.y,
					fly.getFlyRotation(), app.getResources().getResourceEntryName(frame));
		}
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// 73 is the id the service shows its foreground notification under.
		Notification notification = shadowOf(nm).getNotification(73);
		System.out.println("notification " + app.getResources().getResourceEntryName(notification.contentView.getLayoutId()));
	}
}
