/*
 * Exercises OnScreenServer as the app starts it: the setup builds MainActivity, takes the service
 * intent it started and creates the service, and tests then read the service's fields, its flies
 * and foreground notification 73. Buttons are tapped by inflating the notification's RemoteViews
 * and clicking the view, which fires its PendingIntent broadcast. Flies and the countdown run on
 * their own threads with real sleeps, so tests poll through waitFor. The teardown empties the fly
 * list and zeroes the countdown so no service thread carries into the next test.
 */
package com.peldevo.onscreen.as;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The overlay service as MainActivity starts it, its notification's buttons and its flies. */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest {

	private Application app;
	private OnScreenServer service;
	private NotificationManager nm;

	@Before
	public void startFromMainActivity() {
		app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(MainActivity.class).setup();
		// Only create() runs here; the first test shows that alone attaches the overlay with one
		// fly and posts notification 73.
		service = Robolectric.buildService(OnScreenServer.class, shadowOf(app).getNextStartedService()).create().get();
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Left at zero with no flies, the countdown thread stops the service and ends, and posts no notification into later tests. */
	@After
	public void stopFlies() {
		for (Fly fly : service.flies) {
			fly.stop();
		}
		service.flies.clear();
		service.timeLeftToStopSelf = 0;
	}

	/** Idles the main looper until done holds; the fly and countdown threads sleep in real time. */
	private static void waitFor(long millis, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// The do-while idles and tests once before looking at the clock, so done is checked even
		// for a zero wait; a condition that never holds ends in an AssertionError.
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(5);
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("timed out");
	}

	private Notification notification() {
		return shadowOf(nm).getNotification(73);
	}

	/** The notification's layout as the shade shows it. */
	private View shown(Notification notification) {
		// apply inflates the RemoteViews into real views under a throwaway parent, so tests can
		// read their text and click their buttons.
		return notification.contentView.apply(app, new FrameLayout(app));
	}

	/** Taps a button of the notification as shown, which sends the broadcast its PendingIntent carries. */
	private void tap(int button) {
		shown(notification()).findViewById(button).performClick();
		// Idling lets the broadcast receiver run before the caller checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String frameOf(Fly fly) {
		return app.getResources().getResourceEntryName(shadowOf(fly.getBackground()).getCreatedFromResId());
	}

	/** Checks the fly shows a frame of the status; frames cycle one a tick, so this offset stays the same. */
	private int frameOffset(Fly fly, String status, int frames, int ticks) {
		String frame = frameOf(fly);
		assertTrue(frame.startsWith(status + "_"));
		// charAt(3) is the character after the status and underscore. Its char code minus ticks,
		// mod frames, stays fixed while the frame moves one a tick and wraps. For example, with 6
		// frames, '4' (code 52) at tick 10 and '5' at tick 11 both give 0.
		return Math.floorMod(frame.charAt(3) - ticks, frames);
	}

	/** Checks the fly's thread no longer moves it. */
	private static void assertStandsStill(Fly fly) throws InterruptedException {
		// The first sleep lets a tick already under way finish; after that, positions 100 ms apart
		// must match exactly.
		Thread.sleep(50);
		double x = fly.x;
		double y = fly.y;
		Thread.sleep(100);
		assertEquals(x, fly.x, 0);
		assertEquals(y, fly.y, 0);
	}

	@Test
	public void overlayShowsOneFlyAndTheForegroundNotification() {
		assertTrue(service.mainLayout.isAttachedToWindow());
		assertEquals(1, service.mainLayout.getChildCount());
		assertEquals(service.flies.get(0), service.mainLayout.getChildAt(0));
		assertEquals(73, shadowOf(service).getLastForegroundNotificationId());
		assertEquals(R.layout.custom_notification, notification().contentView.getLayoutId());
		// Tapping the notification's body opens MainActivity.
		Intent body = shadowOf(notification().contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), body.getComponent().getClassName());
	}

	/** The create step may already have run some ticks, so the checks count from the first one seen. */
	@Test
	public void flyStepsAlongItsHeadingWithTheWalkingFrames() throws Exception {
		Fly fly = service.flies.get(0);
		// Each tick moves the fly one thirtieth of its size along its heading; for example, width
		// 60 at heading 0 gives 2 px in x and none in y.
		double stepX = fly.width * Math.cos(Math.toRadians(fly.getFlyRotation())) / 30;
		double stepY = fly.height * Math.sin(Math.toRadians(fly.getFlyRotation())) / 30;
		Set<Integer> frameOffsets = new HashSet<>();
		// An array, because the lambda may only capture effectively final locals; it holds the
		// tick count and position of the first tick seen.
		int[][] first = new int[1][];
		waitFor(3000, () -> {
			int steps = fly.handlerRunCount;
			if (steps > 0) {
				AbsoluteLayout.LayoutParams at = (AbsoluteLayout.LayoutParams) fly.getLayoutParams();
				if (first[0] == null) {
					first[0] = new int[] {steps, at.x, at.y};
				}
				// The 2 px tolerance allows for layout params holding whole pixels.
				assertEquals(first[0][1] + (steps - first[0][0]) * stepX, at.x, 2);
				assertEquals(first[0][2] + (steps - first[0][0]) * stepY, at.y, 2);
				frameOffsets.add(frameOffset(fly, "f1", 6, steps));
			}
			return steps >= 30;
		});
		// A single offset over all ticks means the frames advanced exactly one per tick.
		assertEquals(1, frameOffsets.size());
	}

	@Test
	public void flyNearAnEdgeTurnsBackTowardsTheCentre() throws Exception {
		Fly fly = service.flies.get(0);
		// Stopping the fly's thread and waiting keeps it from overwriting the x and y set below.
		fly.stop();
		Thread.sleep(50);
		// The spots lie just inside the right, left and bottom edges.
		int[][] spots = {{service.dwidth - 5, 20}, {3, service.dheight - 10}, {service.dwidth / 2, service.dheight - 2}};
		for (int[] spot : spots) {
			fly.x = spot[0];
			fly.y = spot[1];
			fly.setParamsHandler.sendEmptyMessage(0);
			shadowOf(Looper.getMainLooper()).idle();
			double toCentre = Math.toDegrees(Math.atan2(service.dheight / 2 - fly.y, service.dwidth / 2 - fly.x));
			// IEEEremainder folds the difference into -180 to 180, so headings a full turn apart
			// count as equal.
			assertEquals(0, Math.IEEEremainder(fly.getFlyRotation() - toCentre, 360), 1e-6);
		}
	}

	@Test
	public void handFramesShowForFortyTicksThenTheFlyWalksOn() throws Exception {
		Fly fly = service.flies.get(0);
		// Switches the fly to the five hand frames named g1; ticks then count from zero again.
		fly.setFlyMoveHandes();
		Set<Integer> frameOffsets = new HashSet<>();
		waitFor(8000, () -> {
			int ticks = fly.handlerRunCount;
			if (fly.getFlyStatus().equals(Fly.FLY_MOVE)) {
				assertTrue(ticks >= 40);
				return true;
			}
			assertTrue(ticks < 40);
			if (ticks > 0) {
				frameOffsets.add(frameOffset(fly, "g1", 5, ticks));
			}
			return false;
		});
		assertEquals(1, frameOffsets.size());
	}

	@Test
	public void addButtonAddsFliesUpToTen() {
		// Twelve taps show the cap: the two beyond ten change nothing.
		for (int i = 0; i < 12; i++) {
			tap(R.id.addFly);
		}
		assertEquals(10, service.flies.size());
		assertEquals(10, service.mainLayout.getChildCount());
	}

	@Test
	public void removeButtonTakesTheNewestAndAnnouncesTheLast() {
		tap(R.id.addFly);
		Fly first = service.flies.get(0);
		Fly newest = service.flies.get(1);
		tap(R.id.removeFly);
		assertEquals(first, service.mainLayout.getChildAt(0));
		assertEquals(null, newest.getParent());
		// The last-fly broadcast goes out only when the final fly is removed.
		assertFalse(lastFlyRemovedSent());
		tap(R.id.removeFly);
		assertEquals(0, service.mainLayout.getChildCount());
		assertTrue(lastFlyRemovedSent());
	}

	/** Whether some thread still runs the service's code, as its countdown thread does. */
	private static boolean serviceThreadRuns() {
		// The prefix also matches nested and anonymous classes of OnScreenServer, such as the
		// countdown thread's code.
		return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
				.anyMatch(frame -> frame.getClassName().startsWith(OnScreenServer.class.getName()));
	}

	private boolean lastFlyRemovedSent() {
		return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> Fly.FLAG_LAST_FLY_REMOVED.equals(i.getAction()));
	}

	@Test
	public void countdownShowsTheSecondsThenStopsTheService() throws Exception {
		// Removing the only fly starts the countdown.
		tap(R.id.removeFly);
		List<String> texts = new ArrayList<>();
		Notification[] last = {notification()};
		waitFor(15000, () -> {
			Notification now = notification();
			// Each update posts a new Notification object, so a change of reference marks one
			// update whose text is recorded.
			if (now != last[0]) {
				last[0] = now;
				texts.add(((TextView) shown(now).findViewById(R.id.appCloseTextView)).getText().toString());
			}
			return shadowOf(service).isStoppedBySelf();
		});
		List<String> expected = new ArrayList<>();
		for (int second = 10; second >= 1; second--) {
			expected.add("Flies leave in " + second + " seconds");
		}
		assertEquals(expected, texts);
		// After stopSelf, the countdown thread must finish within two seconds.
		waitFor(2000, () -> !serviceThreadRuns());
	}

	@Test
	public void destroyRemovesTheOverlayAndStopsTheFlies() throws Exception {
		Fly fly = service.flies.get(0);
		// onDestroy is called directly; idling runs any removal it posts to the main looper.
		service.onDestroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(service.mainLayout.isAttachedToWindow());
		assertStandsStill(fly);
	}

	@Test
	public void flyAddedDuringTheCountdownBringsBackTheButtons() throws Exception {
		tap(R.id.removeFly);
		// The no-flies layout shows once the countdown starts; addFlyNoFly is that layout's add
		// button.
		waitFor(3000, () -> notification().contentView.getLayoutId() == R.layout.notification_no_flies);
		tap(R.id.addFlyNoFly);
		assertEquals(1, service.flies.size());
		waitFor(3000, () -> notification().contentView.getLayoutId() == R.layout.custom_notification);
		assertFalse(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void tappedFlyStopsAndLeavesTheOverlay() throws Exception {
		Fly fly = service.flies.get(0);
		fly.performClick();
		assertEquals(0, service.mainLayout.getChildCount());
		assertFalse(service.flies.contains(fly));
		assertStandsStill(fly);
	}
}
