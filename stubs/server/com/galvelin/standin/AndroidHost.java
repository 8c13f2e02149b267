// Glue for Robolectric, which hosts the app here in place of a device: it starts the stand-in
// server, runs the app's AsyncTasks on the main thread as soon as they are started, and opens
// the activity an activity started, with the intent the app built, as Android would.
package com.galvelin.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;

public final class AndroidHost {

	/** Call first in each run: the server up with its data as read, AsyncTasks inline. */
	public static void prepare() throws IOException {
		StandInServer.start();
		StandInServer.reset();
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
	}

	/** Runs what the main looper holds: AsyncTask results, posted work. */
	public static void settle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static <T extends Activity> T launch(Class<T> activity, Intent intent) {
		T started = Robolectric.buildActivity(activity, intent).setup().get();
		settle();
		return started;
	}

	/** Opens the activity that this one started last; null when it started none. */
	public static Activity follow(Activity from) throws ClassNotFoundException {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null)
			return null;
		return launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
	}
}
