/*
 * Starts the main activity with no intent, then checks the main screen's control types and that
 * the bundled demo clip is loaded and drawn. The test decodes the raw messi resource itself with
 * GifDecoder3 and compares its frame count with the frames view's. It then renders the output view
 * into a bitmap and compares its centre pixel with the centre pixel of frame 0, which matches only
 * when the first frame is shown centred. Native graphics mode makes the drawn pixels real colours.
 */
package ua.taltetec.movesexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ua.taltetec.helpers.RangeScrollBar;
import ua.taltetec.helpers.SlideButton;
import ua.taltetec.helpers.TimerImageButton;
import ua.taltetec.viewutils.BasicFramesView;
import ua.taltetec.viewutils.CanvasOutputView;
import ua.taltetec.viewutils.Frame;
import ua.taltetec.viewutils.GifDecoder3;

/** The launcher starts the app, the main screen is laid out and the first demo clip is decoded and drawn. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Category(NativeGraphics.class)
public class StartTest {
	@Test
	public void startShowsFirstDemoClip() {
		MovesExplorerActivity activity = Host.start(null);

		assertTrue(activity.findViewById(R.id.playBtn) instanceof SlideButton);
		assertTrue(activity.findViewById(R.id.nextFrameBtn) instanceof TimerImageButton);
		assertTrue(activity.findViewById(R.id.frames_progress) instanceof RangeScrollBar);
		View output = activity.findViewById(R.id.framesView);
		assertTrue(output instanceof CanvasOutputView);

		GifDecoder3 decoder = new GifDecoder3(40, Frame.FrameMode.FM_BITMAP);
		int frames = decoder.read(activity.getResources().openRawResource(R.raw.messi), 0);
		BasicFramesView view = activity.getFramesView();
		assertTrue(frames > 1);
		assertEquals(frames, view.getFramesAmount());
		assertEquals(0, view.getCurrentFrameIndex());
		Bitmap first = decoder.getFrameBitmap(0);
		Bitmap drawn = Bitmap.createBitmap(output.getWidth(), output.getHeight(), Bitmap.Config.ARGB_8888);
		output.draw(new Canvas(drawn));
		// Centre pixels are compared because the output view and the frame differ in size, while
		// both centres fall on the picture.
		assertEquals(first.getPixel(first.getWidth() / 2, first.getHeight() / 2), drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2));
	}
}
