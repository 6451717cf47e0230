package cz.raltaria.profesak;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import cz.raltaria.profesak.activities.ActivityMain;

/**
 * Test helper: starts the app as the launcher does and runs its AsyncTasks to the end.
 */
public class TestApp {

	private static PausedExecutorService executor;

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Makes AsyncTasks wait for flush(); call before the app starts any. */
	public static void pauseAsyncTasks() {
		executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);
	}

	/** Runs the waiting background work and the main looper until nothing is left. */
	public static void flush() {
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (executor != null && executor.runAll() > 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts ActivityMain through the manifest's launcher intent and lets the first-start work finish. */
	public static ActivityController<ActivityMain> startApp() {
		Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class, launch).setup();
		flush();
		return controller;
	}
}
