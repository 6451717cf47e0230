package cz.raltaria.profesak;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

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

	/** Clicks the view whose android:onClick in the layout names the handler, then runs what it started. */
	public static void click(Activity activity, String handler) {
		View view = withOnClick(activity.getWindow().getDecorView(), handler);
		assertNotNull("no view calls " + handler, view);
		view.performClick();
		flush();
	}

	/** The first view under root whose android:onClick names the handler, or null. */
	public static View withOnClick(View root, String handler) {
		Object info = ReflectionHelpers.getField(root, "mListenerInfo");
		Object listener = info == null ? null : ReflectionHelpers.getField(info, "mOnClickListener");
		if (listener != null && listener.getClass().getSimpleName().equals("DeclaredOnClickListener")
				&& handler.equals(ReflectionHelpers.getField(listener, "mMethodName")))
			return root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = withOnClick(((ViewGroup) root).getChildAt(i), handler);
			if (found != null) return found;
		}
		return null;
	}

	/** The text of the latest toast (the app's toasts use the custom_toast layout). */
	public static String toastText() {
		assertNotNull("no toast", ShadowToast.getLatestToast());
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message)).getText().toString();
	}

	/** Starts ActivityMain through the manifest's launcher intent and lets the first-start work finish. */
	public static ActivityController<ActivityMain> startApp() {
		Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class, launch).setup();
		flush();
		return controller;
	}
}
