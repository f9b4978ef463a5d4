package ua.taltetec.movesexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import az.mecid.android.BaseQuickAction;
import ua.taltetec.helpers.RangeScrollBar;
import ua.taltetec.viewutils.BasicFramesView;
import ua.taltetec.viewutils.Frame;
import ua.taltetec.viewutils.GifDecoder3;

/** The rules watching a clip rests on: the speed steps, the range limits, time to frame and back. */
@RunWith(RobolectricTestRunner.class)
public class WatchRulesTest {
	static BaseQuickAction quickAction(MovesExplorerActivity iActivity) throws Exception {
		Field field = MovesExplorerActivity.class.getDeclaredField("mQuickAction");
		field.setAccessible(true);
		return (BaseQuickAction) field.get(iActivity);
	}

	@Test
	public void speedSteps() throws Exception {
		MovesExplorerActivity activity = Host.start(null);
		BasicFramesView view = activity.getFramesView();
		activity.findViewById(R.id.speedBtn).performClick();
		BaseQuickAction speed = quickAction(activity);

		float[] faster = { 1.5f, 2, 2.5f, 3, 4, 5, 6, 7, 8 };
		for (float step : faster) {
			assertTrue(speed.getItem(1).isEnabled());
			speed.getItem(1).getActionView().performClick();
			assertEquals(step, view.getSpeedScale(), 1e-5);
		}
		assertFalse(speed.getItem(1).isEnabled());
		float[] slower = { 7, 6, 5, 4, 3, 2.5f, 2, 1.5f, 1, 0.75f, 0.5f, 0.25f, 0.1f };
		for (float step : slower) {
			speed.getItem(0).getActionView().performClick();
			assertEquals(step, view.getSpeedScale(), 1e-5);
		}
		assertFalse(speed.getItem(0).isEnabled());
		assertTrue(speed.getItem(2).isEnabled());

		// the lock holds the speed: every step is disabled and none applies
		speed.getItem(3).getActionView().performClick();
		assertFalse(speed.getItem(1).isEnabled());
		assertFalse(speed.getItem(2).isEnabled());
		activity.findViewById(R.id.speedBtn).performClick();
		quickAction(activity).getItem(2).getActionView().performClick();
		assertEquals(0.1f, view.getSpeedScale(), 1e-5);
	}

	@Test
	public void rangeLimits() {
		MovesExplorerActivity activity = Host.start(null);
		BasicFramesView view = activity.getFramesView();
		int frames = view.getFramesAmount();
		activity.findViewById(R.id.rangeModeBtn).performLongClick();
		Host.idle(800);
		RangeScrollBar range = (RangeScrollBar) activity.findViewById(R.id.framesRange);

		// the bounds stay in the clip and the minimum never passes the maximum
		activity.findViewById(R.id.minRangeDecreaseBtn).performClick();
		activity.findViewById(R.id.maxRangeIncreaseBtn).performClick();
		assertEquals(1f, range.getMinValue(), 1e-5);
		assertEquals(frames, range.getMaxValue(), 1e-5);
		for (int i = 0; i < frames + 2; i++) {
			activity.findViewById(R.id.maxRangeDecreaseBtn).performClick();
		}
		assertEquals(1f, range.getMaxValue(), 1e-5);
		activity.findViewById(R.id.maxRangeFitBtn).performLongClick();
		for (int i = 0; i < frames + 2; i++) {
			activity.findViewById(R.id.minRangeIncreaseBtn).performClick();
		}
		assertEquals(frames, range.getMinValue(), 1e-5);
		activity.findViewById(R.id.minRangeFitBtn).performLongClick();
		for (int i = 0; i < 3; i++) {
			activity.findViewById(R.id.maxRangeDecreaseBtn).performClick();
			activity.findViewById(R.id.minRangeIncreaseBtn).performClick();
		}
		activity.findViewById(R.id.okButton).performClick();
		Host.idle(800);
		assertEquals(3, view.getMinFrameIndex());
		assertEquals(frames - 4, view.getMaxFrameIndex());

		// stepping past the range's end wraps to its start with repeat on, and stops there without
		view.moveTo(view.getMaxFrameIndex());
		activity.findViewById(R.id.nextFrameBtn).performClick();
		Host.idle(100);
		assertEquals(3, view.getFrameIndex());
		activity.findViewById(R.id.repeatModeBtn).performClick();
		activity.findViewById(R.id.prevFrameBtn).performClick();
		Host.idle(100);
		assertEquals(3, view.getFrameIndex());
	}

	@Test
	public void timeToFrameAndBack() {
		GifDecoder3 decoder = new GifDecoder3(40, Frame.FrameMode.FM_BITMAP);
		int frames = decoder.read(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.messi), 0);
		double endMillis = 0;
		for (int i = 0; i < frames; i++) {
			double start = decoder.getTimeByFrameIndex(i);
			assertEquals(endMillis / 1000, start, 1e-9);
			assertEquals(i, decoder.getFrameIndexByTime(start));
			endMillis += decoder.getDelay(i);
			assertEquals(i, decoder.getFrameIndexByTime((endMillis - 1) / 1000));
		}
		assertEquals(-1, decoder.getFrameIndexByTime(endMillis / 1000));
		assertEquals(-1, decoder.getFrameIndexByTime(-0.001));
		assertEquals(-1.0, decoder.getTimeByFrameIndex(frames), 1e-9);
	}
}
