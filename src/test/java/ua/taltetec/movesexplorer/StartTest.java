package ua.taltetec.movesexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ua.taltetec.helpers.RangeScrollBar;
import ua.taltetec.helpers.SlideButton;
import ua.taltetec.helpers.TimerImageButton;
import ua.taltetec.viewutils.BasicFramesView;
import ua.taltetec.viewutils.CanvasOutputView;
import ua.taltetec.viewutils.Frame;
import ua.taltetec.viewutils.GifDecoder3;

/** J1: the launcher starts the app, the main screen is laid out and the first demo clip is decoded and drawn. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startShowsFirstDemoClip() {
		MovesExplorerActivity activity = Host.start(null);

		assertTrue(activity.findViewById(R.id.playBtn) instanceof SlideButton);
		assertTrue(activity.findViewById(R.id.nextFrameBtn) instanceof TimerImageButton);
		assertTrue(activity.findViewById(R.id.frames_progress) instanceof RangeScrollBar);
		assertTrue(activity.findViewById(R.id.framesView) instanceof CanvasOutputView);

		GifDecoder3 decoder = new GifDecoder3(40, Frame.FrameMode.FM_BITMAP);
		int frames = decoder.read(activity.getResources().openRawResource(R.raw.messi), 0);
		BasicFramesView view = activity.getFramesView();
		assertTrue(frames > 1);
		assertEquals(frames, view.getFramesAmount());
		assertEquals(0, view.getCurrentFrameIndex());
		Bitmap shown = view.getBitmap();
		Bitmap first = decoder.getFrameBitmap(0);
		assertEquals(first.getPixel(first.getWidth() / 2, first.getHeight() / 2), shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
	}
}
