package ua.taltetec.movesexplorer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ua.taltetec.helpers.RangeScrollBar;
import ua.taltetec.movesexplorer.misc.IndexTimeData;
import ua.taltetec.viewutils.BasicFramesView;
import ua.taltetec.viewutils.Frame;
import ua.taltetec.viewutils.GifDecoder3;

/** The rules watching a clip rests on: the range limits, time to frame and back. */
@RunWith(RobolectricTestRunner.class)
public class WatchRulesTest {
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

		// a range wholly below the current one is taken as given
		view.setFramesRange(0, 1, 2, false);
		assertEquals(0, view.getMinFrameIndex());
		assertEquals(2, view.getMaxFrameIndex());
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

		// without a decoder, times follow the frame count and duration: 100 frames in 4000 ms
		IndexTimeData times = new IndexTimeData(null, 4000, 100, 10, 50, 90);
		assertEquals(400, times.getMinIndexTime(), 0.01);
		assertEquals(2000, times.getIndexTime(), 0.01);
		assertEquals(3600, times.getMaxIndexTime(), 0.01);
	}
}
