package ua.taltetec.movesexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureStroke;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import az.mecid.android.BaseQuickAction;
import kankan.wheel.widget.WheelView;
import ua.taltetec.helpers.CropRectView;
import ua.taltetec.helpers.RangeScrollBar;
import ua.taltetec.helpers.TimerImageButton;
import ua.taltetec.movesexplorer.dialogs.SizeInputDialog;
import ua.taltetec.movesexplorer.dialogs.TimeSelectDialog;
import ua.taltetec.viewutils.BasicFramesView;

/** Watching a clip through the main screen's own controls (the mirrored, grey and captured pictures: WatchPictureTest). */
@RunWith(RobolectricTestRunner.class)
public class WatchTest {
	/** A touch at (iX, iY) of the view, with raw (screen) coordinates as on a device. */
	static void touch(View iView, int iAction, float iX, float iY) {
		int[] location = new int[2];
		iView.getLocationOnScreen(location);
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, iAction, location[0] + iX, location[1] + iY, 0);
		event.offsetLocation(-location[0], -location[1]);
		iView.dispatchTouchEvent(event);
		event.recycle();
	}

	static void tap(View iView, float iX) {
		touch(iView, MotionEvent.ACTION_DOWN, iX, iView.getHeight() / 2);
		touch(iView, MotionEvent.ACTION_UP, iX, iView.getHeight() / 2);
		Host.idle(100);
	}

	/** The quick action the activity shows. */
	static BaseQuickAction quickAction(MovesExplorerActivity iActivity) throws Exception {
		Field field = MovesExplorerActivity.class.getDeclaredField("mQuickAction");
		field.setAccessible(true);
		return (BaseQuickAction) field.get(iActivity);
	}

	/** Taps item iIndex of the quick action the activity shows. */
	static void quickAction(MovesExplorerActivity iActivity, int iIndex) throws Exception {
		BaseQuickAction quickAction = quickAction(iActivity);
		View item = quickAction.getItem(iIndex).getActionView();
		if (quickAction.getItem(iIndex).getIterantPeriod() > 0) {
			touch(item, MotionEvent.ACTION_DOWN, 1, 1);
			touch(item, MotionEvent.ACTION_UP, 1, 1);
		} else {
			item.performClick();
		}
		Host.idle(100);
	}

	@Test
	public void playStepSeek() {
		MovesExplorerActivity activity = Host.start(null);
		BasicFramesView view = activity.getFramesView();
		int last = view.getFramesAmount() - 1;
		View play = activity.findViewById(R.id.playBtn);

		play.performClick();
		Set<Integer> shown = new HashSet<>();
		for (int i = 0; i < 20; i++) {
			Host.idle(60);
			shown.add(view.getFrameIndex());
		}
		assertTrue(view.isPlaying());
		assertTrue(shown.size() > 3);
		play.performClick();
		Host.idle(100);
		assertFalse(view.isPlaying());
		int paused = view.getFrameIndex();
		Host.idle(400);
		assertEquals(paused, view.getFrameIndex());

		activity.findViewById(R.id.prevFrameBtn).performClick();
		Host.idle(100);
		assertEquals((paused + last) % (last + 1), view.getFrameIndex());
		activity.findViewById(R.id.nextFrameBtn).performClick();
		Host.idle(100);
		assertEquals(paused, view.getFrameIndex());

		// hold: the button ticks after its start delay; the release adds no step
		TimerImageButton next = (TimerImageButton) activity.findViewById(R.id.nextFrameBtn);
		touch(next, MotionEvent.ACTION_DOWN, next.getWidth() / 2, next.getHeight() / 2);
		shown.clear();
		for (int i = 0; i < 30; i++) {
			Host.idle(40);
			shown.add(view.getFrameIndex());
		}
		next.setBusy(true); // no more ticks, so the release alone is seen
		Host.draw();
		int held = view.getFrameIndex();
		assertTrue(shown.size() > 1);
		touch(next, MotionEvent.ACTION_UP, next.getWidth() / 2, next.getHeight() / 2);
		Host.idle(200);
		assertEquals(held, view.getFrameIndex());

		// taps on the progress bar seek
		RangeScrollBar progress = (RangeScrollBar) activity.findViewById(R.id.frames_progress);
		tap(progress, progress.getMaxPosition());
		assertEquals(last, view.getFrameIndex());
		tap(progress, progress.getMinPosition());
		assertEquals(0, view.getFrameIndex());

		// slide the play button to the right: the frames are scrubbed forward
		float x = play.getWidth() / 2;
		touch(play, MotionEvent.ACTION_DOWN, x, play.getHeight() / 2);
		for (int i = 1; i <= 5; i++) {
			touch(play, MotionEvent.ACTION_MOVE, x + i * play.getWidth() / 10, play.getHeight() / 2);
		}
		Host.idle(400);
		touch(play, MotionEvent.ACTION_UP, x + play.getWidth() / 2, play.getHeight() / 2);
		Host.idle(100);
		assertTrue(view.getFrameIndex() > 0);
	}

	/** The frames shown while playing for about iMillis. */
	static int framesPlayed(MovesExplorerActivity iActivity, long iMillis) {
		BasicFramesView view = iActivity.getFramesView();
		iActivity.findViewById(R.id.playBtn).performClick();
		int changes = 0;
		int index = view.getFrameIndex();
		for (long t = 0; t < iMillis; t += 50) {
			Host.idle(50);
			changes += view.getFrameIndex() != index ? 1 : 0;
			index = view.getFrameIndex();
		}
		if (view.isPlaying()) {
			iActivity.findViewById(R.id.playBtn).performClick();
		}
		Host.idle(100);
		return changes;
	}

	@Test
	public void speedAndRepeat() throws Exception {
		MovesExplorerActivity activity = Host.start(null);
		BasicFramesView view = activity.getFramesView();
		View speed = activity.findViewById(R.id.speedBtn);

		// a vertical fling on the picture takes one step: slower when it starts 200 px below where the last fling
		// started (the first: the top left corner), faster when 200 px above it, none while the speed is locked
		View window = activity.getWindow().getDecorView();
		fling(window, 160, 300, 100);
		assertEquals(0.75f, view.getSpeedScale(), 1e-5);
		fling(window, 160, 100, -100);
		assertEquals(1f, view.getSpeedScale(), 1e-5);
		speed.performClick();
		quickAction(activity, 3);
		fling(window, 160, 300, 100);
		assertEquals(1f, view.getSpeedScale(), 1e-5);
		speed.performClick();
		quickAction(activity, 3);

		// the quick action's steps: faster up to 8x, slower down to 0.1x, each disabled at its end
		float[] faster = { 1.5f, 2, 2.5f, 3, 4, 5, 6, 7, 8 };
		for (float step : faster) {
			quickAction(activity, 1);
			assertEquals(step, view.getSpeedScale(), 1e-5);
		}
		assertFalse(quickAction(activity).getItem(1).isEnabled());
		float[] slower = { 7, 6, 5, 4, 3, 2.5f, 2, 1.5f, 1, 0.75f, 0.5f, 0.25f, 0.1f };
		for (float step : slower) {
			quickAction(activity, 0);
			assertEquals(step, view.getSpeedScale(), 1e-5);
		}
		assertFalse(quickAction(activity).getItem(0).isEnabled());
		// at a tenth of the speed fewer frames are played in the same time
		int slow = framesPlayed(activity, 1000);
		speed.performClick();
		quickAction(activity, 2);
		assertEquals(1f, view.getSpeedScale(), 1e-5);
		int normal = framesPlayed(activity, 1000);
		assertTrue(normal > 2 * slow);

		// without repeat the play stops at the last frame
		activity.findViewById(R.id.repeatModeBtn).performClick();
		assertFalse(view.isCycling());
		activity.findViewById(R.id.nextFrameBtn).performClick();
		Host.idle(100);
		framesPlayed(activity, 1500);
		assertFalse(view.isPlaying());
		assertEquals(view.getFramesAmount() - 1, view.getFrameIndex());
		activity.findViewById(R.id.repeatModeBtn).performClick();
		assertTrue(view.isCycling());
	}

	/** A quick vertical swipe from (iX, iY) by iDY over the view, as the window sends it. */
	static void fling(View iView, float iX, float iY, float iDY) {
		long start = SystemClock.uptimeMillis();
		for (int i = 0; i <= 4; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent event = MotionEvent.obtain(start, start + 10 * i, action, iX, iY + iDY * i / 4, 0);
			iView.dispatchTouchEvent(event);
			event.recycle();
		}
		Host.idle(100);
	}

	@Test
	public void rangeMode() throws Exception {
		MovesExplorerActivity activity = Host.start(null);
		BasicFramesView view = activity.getFramesView();
		int last = view.getFramesAmount() - 1;

		activity.findViewById(R.id.rangeModeBtn).performLongClick();
		Host.idle(600);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rangeModeLayout).getVisibility());
		// min flag at frame 3, max flag at frame 5
		RangeScrollBar range = (RangeScrollBar) activity.findViewById(R.id.framesRange);
		for (int i = 0; i < 2; i++) {
			activity.findViewById(R.id.nextFrameBtn).performClick();
			Host.idle(100);
		}
		activity.findViewById(R.id.minRangeFlagBtn).performClick();
		activity.findViewById(R.id.maxRangeFitBtn).performLongClick();
		activity.findViewById(R.id.maxRangeDecreaseBtn).performClick();
		activity.findViewById(R.id.maxRangeDecreaseBtn).performClick();
		Host.idle(100);
		assertEquals(3f, range.getMinValue(), 1e-5);
		assertEquals(last - 1f, range.getMaxValue(), 1e-5);
		activity.findViewById(R.id.okButton).performClick();
		Host.idle(600);
		assertEquals(View.GONE, activity.findViewById(R.id.rangeModeLayout).getVisibility());
		assertEquals(2, view.getMinFrameIndex());
		assertEquals(last - 2, view.getMaxFrameIndex());

		// playing and stepping stay in the range
		framesPlayed(activity, 1000);
		assertTrue(view.getFrameIndex() >= 2 && view.getFrameIndex() <= last - 2);
		for (int i = 0; i < last; i++) {
			activity.findViewById(R.id.nextFrameBtn).performClick();
			Host.idle(60);
			assertTrue(view.getFrameIndex() >= 2 && view.getFrameIndex() <= last - 2);
		}

		// cancel leaves the range as it was; both-fit and OK give the whole clip back
		activity.findViewById(R.id.rangeModeBtn).performLongClick();
		Host.idle(600);
		activity.findViewById(R.id.bothRangeFitBtn).performClick();
		activity.findViewById(R.id.cancelButton).performClick();
		Host.idle(600);
		assertEquals(2, view.getMinFrameIndex());
		activity.findViewById(R.id.rangeModeBtn).performLongClick();
		Host.idle(600);
		activity.findViewById(R.id.bothRangeFitBtn).performClick();
		activity.findViewById(R.id.okButton).performClick();
		Host.idle(600);
		assertEquals(0, view.getMinFrameIndex());
		assertEquals(last, view.getMaxFrameIndex());
	}

	@Test
	public void rangePanelDrag() {
		MovesExplorerActivity activity = Host.start(null);
		BasicFramesView view = activity.getFramesView();
		activity.findViewById(R.id.rangeModeBtn).performLongClick();
		Host.idle(600);
		RangeScrollBar range = (RangeScrollBar) activity.findViewById(R.id.framesRange);
		float max = range.getMaxValue();

		// at the whole clip, the area right of the max marker drags the max to the left
		drag(range, range.getWidth() - 2, range.getHeight() / 2, -range.getWidth() / 3, 0);
		assertTrue(range.getMaxValue() < max - 1);
		assertEquals((int) range.getMaxValue() - 1, view.getMaxFrameIndex());
	}

	/** A drag from (iX, iY) by (iDX, iDY) in a few moves, sent as the window sends it. */
	static void drag(View iView, float iX, float iY, float iDX, float iDY) {
		touch(iView, MotionEvent.ACTION_DOWN, iX, iY);
		for (int i = 1; i <= 4; i++) {
			touch(iView, MotionEvent.ACTION_MOVE, iX + iDX * i / 4, iY + iDY * i / 4);
		}
		touch(iView, MotionEvent.ACTION_UP, iX + iDX, iY + iDY);
		Host.idle(100);
	}

	@Test
	public void zoomAndPan() throws Exception {
		MovesExplorerActivity activity = Host.start(null);
		BasicFramesView view = activity.getFramesView();
		View zoom = activity.findViewById(R.id.zoomBtn);

		zoom.performClick();
		quickAction(activity, 3);
		quickAction(activity, 3);
		assertEquals(1.2, view.getZoomScale(), 1e-5);
		quickAction(activity, 2);
		assertEquals(1.1, view.getZoomScale(), 1e-5);
		quickAction(activity, 4);
		assertTrue(view.isNormalZoom());

		// zoom rect: the crop rect's left edge dragged straight to the right narrows it
		quickAction(activity, 0);
		Host.idle(300);
		CropRectView crop = (CropRectView) activity.findViewById(R.id.cropRect);
		assertEquals(View.VISIBLE, crop.getVisibility());
		Rect rect = crop.getCropRect();
		drag(crop, rect.left, rect.centerY(), rect.width() / 2, 0);
		assertEquals(rect.left + rect.width() / 2, crop.getCropRect().left, 2);
		activity.findViewById(R.id.okButton).performClick();
		Host.idle(300);
		assertEquals(View.INVISIBLE, crop.getVisibility());
		double scale = view.getZoomScale();
		assertTrue(scale > 1.5);

		// pan mode: a drag over the picture moves it
		activity.findViewById(R.id.panModeBtn).performClick();
		View picture = activity.findViewById(R.id.framesView);
		float x = view.getZoomCenterOffsetX();
		drag(activity.getWindow().getDecorView(), picture.getWidth() / 2, picture.getHeight() / 2, 100, 0);
		assertNotEquals(x, view.getZoomCenterOffsetX(), 1);
		assertEquals(scale, view.getZoomScale(), 1e-5);
	}

	@Test
	public void viewModes() {
		MovesExplorerActivity activity = Host.start(null);
		BasicFramesView view = activity.getFramesView();

		float angle = view.getViewAngle();
		activity.findViewById(R.id.rotateModeBtn).performClick();
		assertNotEquals(angle, view.getViewAngle(), 1);
		View statistics = activity.findViewById(R.id.topTextLayout);
		int visibility = statistics.getVisibility();
		activity.findViewById(R.id.statisticsShowBtn).performClick();
		Host.idle(800);
		assertNotEquals(visibility, statistics.getVisibility());
	}

	/** Draws the library's gesture iName over the view, as a finger would. */
	static void drawGesture(MovesExplorerActivity iActivity, View iView, String iName) {
		GestureLibrary library = GestureLibraries.fromRawResource(iActivity, R.raw.gestures);
		assertTrue(library.load());
		GestureStroke stroke = library.getGestures(iName).get(0).getStrokes().get(0);
		RectF box = stroke.boundingBox;
		float scale = 0.6f * Math.min(iView.getWidth(), iView.getHeight()) / Math.max(box.width(), box.height());
		float[] points = stroke.points;
		for (int i = 0; i < points.length; i += 2) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			touch(iView, action, iView.getWidth() / 5 + (points[i] - box.left) * scale, iView.getHeight() / 5 + (points[i + 1] - box.top) * scale);
		}
		Host.idle(800);
	}

	@Test
	public void gestures() {
		MovesExplorerActivity activity = Host.start(null);
		BasicFramesView view = activity.getFramesView();
		View area = activity.findViewById(R.id.gestureArea);

		activity.findViewById(R.id.gestureModeBtn).performClick();
		drawGesture(activity, area, "media_last");
		assertEquals(view.getFramesAmount() - 1, view.getFrameIndex());
		drawGesture(activity, area, "media_first");
		assertEquals(0, view.getFrameIndex());
		drawGesture(activity, area, "measure");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rangeModeLayout).getVisibility());
	}

	@Test
	public void sensors() {
		MovesExplorerActivity activity = Host.start(null);
		BasicFramesView view = activity.getFramesView();
		SensorManager manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(manager).addSensor(accelerometer);
		shadowOf(manager).addSensor(magnetic);

		activity.findViewById(R.id.sensorsModeBtn).performClick();
		assertTrue(shadowOf(manager).hasListener(activity, accelerometer));
		assertTrue(shadowOf(manager).hasListener(activity, magnetic));
		shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetic).setValues(new float[] { 20, 0, -40 }).build());
		// the phone tilted to the right steps forward, to the left back
		shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { -3, 0, 9 }).build());
		Host.idle(1000);
		assertEquals(view.getFramesAmount() - 1, view.getFrameIndex());
		shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 3, 0, 9 }).build());
		Host.idle(1000);
		assertEquals(0, view.getFrameIndex());

		activity.findViewById(R.id.sensorsModeBtn).performClick();
		assertFalse(shadowOf(manager).hasListener(activity, accelerometer));
	}

	@Test
	public void goToFrameAndTime() throws Exception {
		MovesExplorerActivity activity = Host.start(null);
		BasicFramesView view = activity.getFramesView();
		View frame = activity.findViewById(R.id.frameBtn);

		frame.performClick();
		quickAction(activity, 0);
		Dialog input = ShadowDialog.getLatestDialog();
		((EditText) input.findViewById(R.id.inputEdit)).setText("5");
		// a touch outside the box keeps it open with the typed number
		input.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, -50, -50, 0));
		assertTrue(input.isShowing());
		input.findViewById(R.id.positiveButton).performClick();
		Host.idle(200);
		assertEquals(4, view.getFrameIndex());
		assertFalse(input.isShowing());

		// the frame at the time frame 3 starts
		int start = (int) Math.round(1000 * view.getDecoder().getTimeByFrameIndex(3));
		frame.performClick();
		quickAction(activity, 1);
		Dialog time = ShadowDialog.getLatestDialog();
		assertTrue(time instanceof TimeSelectDialog);
		((WheelView) time.findViewById(R.id.msecondsWheel)).setCurrentItem(start % 1000);
		((WheelView) time.findViewById(R.id.secondsWheel)).setCurrentItem(start / 1000);
		time.findViewById(R.id.land_positive_button).performClick();
		Host.idle(200);
		assertEquals(3, view.getFrameIndex());
		assertFalse(time.isShowing());

		// a time past the clip's end is refused with a warning
		frame.performClick();
		quickAction(activity, 1);
		time = ShadowDialog.getLatestDialog();
		((WheelView) time.findViewById(R.id.secondsWheel)).setCurrentItem(30);
		time.findViewById(R.id.land_positive_button).performClick();
		Host.idle(200);
		assertTrue(time.isShowing());
		assertEquals(3, view.getFrameIndex());
	}

	@Test
	public void cropSizeInput() throws Exception {
		MovesExplorerActivity activity = Host.start(null);
		assertTrue(shadowOf(activity).clickMenuItem(R.id.save_item));
		Host.idle(300);
		CropRectView crop = (CropRectView) activity.findViewById(R.id.cropRect);
		// touches go through the window, where the crop rect lies over the side tools: its left edge, dragged
		// to the right there, and its size label
		View window = activity.getWindow().getDecorView();
		int[] at = new int[2];
		crop.getLocationInWindow(at);
		Rect rect = crop.getCropRect();
		drag(window, at[0] + rect.left + 2, at[1] + rect.top + 20, rect.width() / 4, 0);
		assertEquals(rect.left + rect.width() / 4, crop.getCropRect().left, 2);
		Rect size = crop.getSizeArea();
		crop.getLocationInWindow(at);
		touch(window, MotionEvent.ACTION_DOWN, at[0] + size.centerX(), at[1] + size.centerY());
		touch(window, MotionEvent.ACTION_UP, at[0] + size.centerX(), at[1] + size.centerY());
		Host.idle(200);
		SizeInputDialog dialog = (SizeInputDialog) ShadowDialog.getLatestDialog();
		EditText width = (EditText) dialog.findViewById(R.id.widthEdit);
		EditText height = (EditText) dialog.findViewById(R.id.heightEdit);

		// below the least size the input is refused
		width.setText("5");
		dialog.findViewById(R.id.positiveButton).performClick();
		Host.idle(100);
		assertTrue(dialog.isShowing());

		width.setText(Integer.toString(dialog.getMaxInputWidth() / 2));
		height.setText(Integer.toString(dialog.getMaxInputHeight() / 2));
		dialog.findViewById(R.id.positiveButton).performClick();
		Host.idle(200);
		assertFalse(dialog.isShowing());
		assertEquals(rect.width() / 2, crop.getCropRect().width(), 2);
		assertEquals(rect.height() / 2, crop.getCropRect().height(), 2);
	}
}
