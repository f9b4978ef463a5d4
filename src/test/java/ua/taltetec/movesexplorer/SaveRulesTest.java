/*
 * Checks, under Robolectric with native graphics, the rules saving depends on: encoder size
 * presets, writing segments to text and reading them back, and the frame limit the save dialog
 * applies to GIF output. The segment helper builds each test's input without decoding any clip.
 */
package ua.taltetec.movesexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ua.taltetec.movesexplorer.dialogs.SaveDialog;
import ua.taltetec.movesexplorer.misc.ListHelpers;
import ua.taltetec.viewutils.NativeFFMpegEncoder;
import ua.taltetec.viewutils.VideoSegment;

/** The rules saving rests on: size presets, a segment's text form, the GIF frame limit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Category(NativeGraphics.class)
public class SaveRulesTest {
	/** A segment of the first demo clip (8 frames of 64x48) into iPath. */
	private static VideoSegment segment(String iPath, int iMax, int iWidth, int iHeight) {
		VideoSegment vs = new VideoSegment(R.raw.messi, "Messi Dribble");
		vs.setSourceDuration(0.8);
		// At least iMax + 1 frames, so the highest index stays inside the source; 299 gives 300.
		vs.setSourceFramesAmount(Math.max(8, iMax + 1));
		vs.setSourceWidth(64);
		vs.setSourceHeight(48);
		vs.setSegmentFilePath(iPath);
		// Only a path ending in gif picks the GIF encoder and MIME type; any other path gets H.264
		// in an MP4 type.
		vs.setSegmentEncoderType(iPath.endsWith("gif") ? "gif" : "h264");
		vs.setSegmentMimeType(iPath.endsWith("gif") ? "image/gif" : "application/mp4");
		vs.setMinFrameIndex(0);
		vs.setFrameIndex(0);
		vs.setMaxFrameIndex(iMax);
		// A 48 by 36 area inside the 64 by 48 frame.
		vs.setCropArea(new Rect(8, 4, 56, 40));
		vs.setSegmentWidth(iWidth);
		vs.setSegmentHeight(iHeight);
		vs.setSegmentQuality(0.6f);
		vs.setSegmentFps(12.5f);
		return vs;
	}

	@Test
	public void sizePresets() {
		// The first preset that holds the size; none past the largest.
		assertEquals(new Point(320, 240), NativeFFMpegEncoder.getFrameDimensions("mp4", "", 200, 200));
		// 64 by 48 fits the 128 by 96 3GP preset, while 4000 by 3000 exceeds every MP4 preset, so
		// none is returned.
		assertEquals(new Point(128, 96), NativeFFMpegEncoder.getFrameDimensions("3gp", "", 64, 48));
		assertNull(NativeFFMpegEncoder.getFrameDimensions("mp4", "", 4000, 3000));
		assertEquals(new Point(32, 32), NativeFFMpegEncoder.getMinDimensions("gif", "gif"));
		assertEquals(new Point(320, 320), NativeFFMpegEncoder.getMaxDimensions("gif", "gif"));
	}

	@Test
	public void segmentTextRoundTrip() {
		VideoSegment vs = segment("/sdcard/out/seg.gif", 5, 48, 36);
		vs.setMinFrameIndex(2);
		vs.setSegmentMirrored(true);
		vs.setSegmentGrayed(true);
		vs.setSegmentReversed(true);
		VideoSegment plain = segment("/sdcard/out/other.mp4", 7, 320, 240);
		// Both segments are joined with & as separator and parsed back; the second has none of the
		// flags set.
		List<VideoSegment> read = ListHelpers.stringsToSegments(ListHelpers.segmentsToStrings(Arrays.asList(vs, plain), "&"), null, "&");
		assertEquals(Arrays.asList(vs, plain), read);
		assertTrue(read.get(0).isSegmentMirrored() && read.get(0).isSegmentGrayed() && read.get(0).isSegmentReversed());
		assertFalse(read.get(1).isSegmentReversed());
	}

	@Test
	public void gifFrameLimit() {
		MovesExplorerActivity activity = Host.start(null);
		// Indexes 0 to 299 pass for GIF and 0 to 300 fail, while the same 301 frames pass for MP4.
		assertTrue(checkFramesRange(activity, segment("/sdcard/out/seg.gif", 299, 64, 48)));
		assertFalse(checkFramesRange(activity, segment("/sdcard/out/seg.gif", 300, 64, 48)));
		assertTrue(checkFramesRange(activity, segment("/sdcard/out/seg.mp4", 300, 64, 48)));
	}

	/**
	 * The dialog reports through the callback, so the result goes into a one-element array the
	 * lambda can write; if the callback has not run when createSaveDialog returns, false comes
	 * back.
	 */
	private static boolean checkFramesRange(MovesExplorerActivity iActivity, VideoSegment iSegment) {
		boolean[] result = new boolean[1];
		SaveDialog.createSaveDialog(iActivity, 0, iSegment, true, null, null, null, iDialog -> result[0] = iDialog.checkFramesRange());
		return result[0];
	}
}
