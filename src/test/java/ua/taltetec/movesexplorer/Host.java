package ua.taltetec.movesexplorer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The host's part in tests: starts the activity as the launcher does and runs the main looper while the app's threads work. */
public class Host {
	public static ActivityController<MovesExplorerActivity> controller;
	private static Application mApplication;

	/** Starts MovesExplorerActivity with the intent (the launcher's when null) and waits until its clip is decoded. */
	public static MovesExplorerActivity start(Intent iIntent) {
		if (RuntimeEnvironment.getApplication() != mApplication) {
			// each test is a new process, whose app starts with default settings and the first demo clip; a restart within a test keeps them
			mApplication = RuntimeEnvironment.getApplication();
			PreferencesActivity.getData().reset();
			try {
				Field index = MovesExplorerActivity.class.getDeclaredField("mDefaultResourceIndex");
				Field id = MovesExplorerActivity.class.getDeclaredField("mDefaultResourceId");
				index.setAccessible(true);
				id.setAccessible(true);
				index.setInt(null, 0);
				id.setInt(null, R.raw.messi);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}
		controller = Robolectric.buildActivity(MovesExplorerActivity.class,
				iIntent != null ? iIntent : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		MovesExplorerActivity activity = controller.get();
		waitFor(() -> activity.getFramesView() != null && activity.getFramesView().isDecoded(), 30000);
		idle(300);
		return activity;
	}

	/** Runs the main looper (and its clock) for about iMillis of real time. */
	public static void idle(long iMillis) {
		for (long i = 0; i < iMillis; i += 20) {
			step();
		}
	}

	/** Runs the main looper until the condition holds or iTimeoutMillis passed; returns the condition. */
	public static boolean waitFor(BooleanSupplier iCondition, long iTimeoutMillis) {
		long end = System.currentTimeMillis() + iTimeoutMillis;
		while (!iCondition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			step();
		}
		return true;
	}

	/** Runs what is queued on the main looper, then draws what the app invalidated, as the display does on a device. */
	public static void draw() {
		shadowOf(Looper.getMainLooper()).idle();
		View root = controller != null ? controller.get().getWindow().getDecorView() : null;
		if (root != null && isDirty(root)) {
			root.draw(new Canvas());
		}
	}

	private static boolean isDirty(View iView) {
		boolean dirty = iView.isDirty();
		if (iView instanceof ViewGroup) {
			for (int i = 0; !dirty && i < ((ViewGroup) iView).getChildCount(); i++) {
				dirty = isDirty(((ViewGroup) iView).getChildAt(i));
			}
		}
		return dirty;
	}

	/** Draws the activity's window once, as the screen does after a change (the host draws nothing by itself). */
	public static void draw(Activity iActivity) {
		View root = iActivity.getWindow().getDecorView();
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	private static void step() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		draw();
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
