// Glue for Robolectric, which hosts the app here in place of a device: it starts the stand-in
// server, runs the app's AsyncTasks one after the other on a background thread as Android does,
// waits for them, opens the activity an activity started, with the intent the app built, and
// moves the activities through their lifecycle as Android does when one covers another.
package com.galvelin.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.galvelin.tools.SingletonEtatApplication;
import com.galvelin.tools.SingletonGestionFavoris;
import com.galvelin.tools.SingletonImageCache;
import com.galvelin.tools.SingletonImageImport;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class AndroidHost {

	/** The AsyncTasks of this run; a task left from an earlier run counts in its own. */
	private static AtomicInteger running = new AtomicInteger();

	/**
	 * Call first in each run: the server up with its data as read, the app's singletons new, as in
	 * a new process, and its AsyncTasks counted so that settle can wait for them.
	 */
	public static void prepare() throws Exception {
		StandInServer.start();
		StandInServer.reset();
		for (Class<?> singleton : new Class<?>[] { SingletonEtatApplication.class, SingletonGestionFavoris.class,
				SingletonImageCache.class, SingletonImageImport.class }) {
			Field instance = singleton.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		ExecutorService background = Executors.newSingleThreadExecutor(task -> {
			Thread thread = new Thread(task, "AsyncTask");
			thread.setDaemon(true);
			return thread;
		});
		AtomicInteger counted = new AtomicInteger();
		running = counted;
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			counted.incrementAndGet();
			background.execute(() -> {
				try {
					task.run();
				} finally {
					counted.decrementAndGet();
				}
			});
		});
	}

	/** Waits for the AsyncTasks started and runs what the main looper holds, until both are done. */
	public static void settle() throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(5)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (running.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle())
				return;
		}
		throw new AssertionError("the app's AsyncTasks are still running");
	}

	private static final Map<Activity, ActivityController<? extends Activity>> controllers = new WeakHashMap<>();

	public static <T extends Activity> T launch(Class<T> activity, Intent intent) throws InterruptedException {
		ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
		controllers.put(controller.get(), controller);
		settle();
		return controller.get();
	}

	/**
	 * Opens the activity that this one started last, pausing this one before and stopping it
	 * after; null when it started none.
	 */
	public static Activity follow(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null)
			return null;
		boolean covered = from.isResumed();
		if (covered)
			controllers.get(from).pause();
		Activity opened = launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
		if (covered)
			controllers.get(from).stop();
		settle();
		return opened;
	}

	/** Brings back an activity that another covered: it restarts and resumes. */
	public static void comeBack(Activity activity) throws InterruptedException {
		controllers.get(activity).restart().resume();
		settle();
	}

	/** Runs what Android runs once an activity has finished: it pauses, stops and is destroyed. */
	public static void close(Activity activity) throws InterruptedException {
		ActivityController<? extends Activity> controller = controllers.get(activity);
		if (activity.isResumed())
			controller.pause();
		controller.stop().destroy();
		settle();
	}
}
