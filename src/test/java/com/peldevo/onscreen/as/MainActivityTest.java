/*
 * Checks one launch: the manifest's launch intent names MainActivity, and creating that activity
 * starts OnScreenServer and records the opening in the default shared preferences under
 * open.count.
 */
package com.peldevo.onscreen.as;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launchStartsTheOverlayServiceAndCountsTheRatingCall() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

		Robolectric.buildActivity(MainActivity.class, launch).setup();

		assertEquals(OnScreenServer.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Zero is the default for a missing key, so 1 shows this single launch wrote the count.
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("open.count", 0));
	}
}
