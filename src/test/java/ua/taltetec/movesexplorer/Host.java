package ua.taltetec.movesexplorer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The host's part in tests: starts the activity as the launcher does and runs the main looper while the app's threads work. */
public class Host {
	public static ActivityController<MovesExplorerActivity> controller;

	/** Starts MovesExplorerActivity with the intent (the launcher's when null) and waits until its clip is decoded. */
	public static MovesExplorerActivity start(Intent iIntent) {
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

	/** Draws the activity's window once, as the screen does after a change (the host draws nothing by itself). */
	public static void draw(Activity iActivity) {
		View root = iActivity.getWindow().getDecorView();
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	private static void step() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
