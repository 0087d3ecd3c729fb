/*
 * Drives the rating prompt only through MainActivity creations: open() builds a fresh activity and
 * compares the count of shown dialogs before and after. Robolectric resets preferences and shadows
 * between tests, so each test starts with no openings. The first opening never shows the prompt,
 * and the second shows it while online.
 */
package com.peldevo.onscreen.as;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The rating prompt: RateBar.show() as MainActivity calls it each time it is created. */
@RunWith(RobolectricTestRunner.class)
public class RateBarTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** Creates MainActivity as the launcher does; returns the rating dialog if this opening showed one. */
	private AlertDialog open() {
		int before = ShadowDialog.getShownDialogs().size();
		Robolectric.buildActivity(MainActivity.class).setup();
		// Null when no dialog appeared; otherwise the newest dialog, which this opening showed.
		return ShadowDialog.getShownDialogs().size() == before ? null : (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void click(View view) {
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void secondOpeningShowsFiveStarsAndAHighRatingLeadsToTheStore() {
		assertNull(open());
		AlertDialog rating = open();
		assertTrue(rating.isShowing());
		// Stars are 45 dp wide in pixels; at density 1.5 that is 67.5, rounded to 68.
		int size = Math.round(45 * app.getResources().getDisplayMetrics().density);
		// The stars have view ids 1 to 5; clicking the fourth fills stars 1 to 4 and leaves the
		// fifth empty.
		click(rating.findViewById(4));
		for (int star = 1; star <= 5; star++) {
			View view = rating.findViewById(star);
			assertEquals(size, view.getLayoutParams().width);
			assertEquals(star <= 4 ? R.drawable.star : R.drawable.star_no, shadowOf(view.getBackground()).getCreatedFromResId());
		}
		click(rating.getButton(AlertDialog.BUTTON_POSITIVE));
		assertFalse(rating.isShowing());
		// A high rating closes the prompt and shows a thanks dialog whose positive button opens
		// the store.
		AlertDialog thanks = (AlertDialog) ShadowDialog.getLatestDialog();
		click(thanks.getButton(AlertDialog.BUTTON_POSITIVE));
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Uri.parse("market://details?id=com.peldevo.onscreen.as"), store.getData());
		// Once the store has been opened, later openings show nothing.
		assertNull(open());
	}

	@Test
	public void offlineShowsNothingAndTheCountWaits() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		assertNull(open());
		// A null active network means offline; that opening shows nothing, and the next online one
		// still shows the prompt.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertNull(open());
		shadowOf(cm).setActiveNetworkInfo(online);
		assertTrue(open().isShowing());
	}

	@Test
	public void rateWaitsForAStarAndLowRatingsJustClose() {
		assertNull(open());
		AlertDialog rating = open();
		// With no star chosen, the positive button leaves the dialog open.
		click(rating.getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(rating.isShowing());
		click(rating.findViewById(2));
		click(rating.getButton(AlertDialog.BUTTON_POSITIVE));
		assertFalse(rating.isShowing());
		// A two-star rating closes the prompt with no further dialog, so the latest dialog is
		// still the rating.
		assertEquals(rating, ShadowDialog.getLatestDialog());
	}

	@Test
	public void storeFallsBackToTheWebPageWithoutAMarketApp() {
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.peldevo.onscreen.as"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
		// Only the web URL resolves, and checkActivities(true) makes starting an unresolved intent
		// fail, so the market link fails and the web page is used.
		shadowOf(app).checkActivities(true);
		assertNull(open());
		AlertDialog rating = open();
		click(rating.findViewById(3));
		click(rating.getButton(AlertDialog.BUTTON_POSITIVE));
		AlertDialog thanks = (AlertDialog) ShadowDialog.getLatestDialog();
		click(thanks.getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals(web.getData(), shadowOf(app).getNextStartedActivity().getData());
	}
}
