/*
 * Starts screens through Robolectric and keeps each controller in a static list, so that stopAll,
 * called after a test, can pause, stop and destroy every one of them. Within a test, start or
 * startNext opens a screen. idle then lets wall-clock time pass while draining the main looper,
 * and image and touch inspect and drive the views.
 */
package com.selvoro.talking.baum.babycrying;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test helpers: screens started as the app starts them, and real time for their timers. */
public final class Screens {

	/** Activities started by a test, stopped after it so that their timers end. */
	private static final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

	private Screens() {
	}

	public static <T extends Activity> T start(Class<T> screen, Intent intent) {
		// setup runs the activity through create, start and resume and attaches its window, so the
		// returned activity is already laid out and visible.
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		started.add(controller);
		return controller.get();
	}

	/** Starts the screen that an activity asked for. */
	public static <T extends Activity> T startNext(Activity from, Class<T> screen) {
		// Consumes one intent that the activity recorded with startActivity, so the next call sees
		// a different one.
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fully qualified names are compared, so a screen with the same simple name in another
		// package fails the check.
		if (!intent.getComponent().getClassName().equals(screen.getName()))
			throw new AssertionError("started " + intent);
		// Passing the recorded intent on keeps the extras the previous screen put into it.
		return start(screen, intent);
	}

	public static Intent intent(Class<?> screen) {
		return new Intent(RuntimeEnvironment.getApplication(), screen);
	}

	public static void stopAll() {
		// Each controller is walked back through the lifecycle in Android's order; the list is
		// static, so without clear it would grow across tests.
		for (ActivityController<?> controller : started)
			controller.pause().stop().destroy();
		started.clear();
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// The interruption is rethrown unchecked so that callers need no throws clause.
			throw new RuntimeException(e);
		}
	}

	/** Lets the timers run for ms, handling what they post to the main thread. */
	public static void idle(long ms) {
		// For example, idle(1000) makes about 100 passes of 10 ms, each running whatever the
		// timers have posted by then; idle(0) skips the loop entirely.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
			sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// This last drain catches posts made during the final sleep and is the only one when ms is
		// 0 or less.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The drawable resource that an image view shows, 0 for none. */
	public static int image(ImageView view) {
		// The id can be compared with R.drawable constants.
		return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	public static void touch(View view, int action) {
		// The event's down and event times are 0, it has one pointer at (1, 1) near the view's
		// top-left, and it is dispatched to the view directly, not through its window.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
	}
}
