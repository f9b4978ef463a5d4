/*
 * Checks that the frame decoders from FramesView.createDecoder give the same bitmap for a frame
 * however it is reached, and that a file with no media content gives no frames. It also checks
 * that the activity shown such a file still opens the next good one, and how a preview area is
 * fitted. The media helper copies clips from the classpath folder /media into a temporary folder,
 * and the view helper hands them to the running activity.
 */
package ua.taltetec.movesexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ua.taltetec.viewutils.BasicDecoderInterface;
import ua.taltetec.viewutils.Frame;
import ua.taltetec.viewutils.FramesView;
import ua.taltetec.viewutils.NativeFFMpegDecoder;

/** Rules the media jobs rest on: random access gives the frames of a forward read; unreadable files fail cleanly. */
@RunWith(RobolectricTestRunner.class)
public class DecoderRulesTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	@Test
	public void framesReadBackwardsOrByJumpsEqualTheFramesReadForwards() throws Exception {
		for (String name : new String[] {"bframes.mp4", "clip.gif"}) {
			File file = media(name);
			// The type argument is the text after the first dot, so "bframes.mp4" gives "mp4" and
			// "clip.gif" gives "gif".
			BasicDecoderInterface decoder = FramesView.createDecoder(0, name.substring(name.indexOf('.') + 1), 1, 1, Frame.FrameMode.FM_BITMAP);
			int count = decoder.read(file.getPath(), 0);
			assertEquals(name, name.endsWith("mp4") ? 12 : 8, count);
			Bitmap[] forward = new Bitmap[count];
			for (int i = 0; i < count; i++) {
				// Each frame is copied so the snapshot stays as it was read, whatever happens to
				// the decoder's bitmaps later.
				forward[i] = decoder.getFrameBitmap(i).copy(Bitmap.Config.RGB_565, false);
				// A frame equal to the one before fails, so a decoder that keeps returning one
				// frame is caught.
				assertFalse(name + " " + i, i > 0 && forward[i].sameAs(forward[i - 1]));
			}
			for (int i = count - 1; i >= 0; i--) {
				assertTrue(name + " " + i, forward[i].sameAs(decoder.getFrameBitmap(i)));
			}
			// The jumps go both ways and reach index 6, so each clip needs at least seven frames;
			// the counts checked above are 12 and 8.
			for (int i : new int[] {6, 1, count - 1, 3, 0, 5}) {
				assertTrue(name + " " + i, forward[i].sameAs(decoder.getFrameBitmap(i)));
			}
			decoder.clear();
		}
	}

	@Test
	public void unreadableFilesFailCleanly() throws Exception {
		for (String name : new String[] {"bad.mp4", "bad.gif"}) {
			File file = new File(mFolder.getRoot(), name);
			Files.write(file.toPath(), "not a media file".getBytes());
			// substring(4) drops "bad.", leaving the extension that picks the decoder.
			BasicDecoderInterface decoder = FramesView.createDecoder(0, name.substring(4), 1, 1, Frame.FrameMode.FM_BITMAP);
			assertTrue(name, decoder.read(file.getPath(), 0) <= 0);
			assertEquals(name, 0, decoder.getFramesAmount());
			decoder.clear();
		}
		// the app is handed the bad file, shows no frames, and opens the next good one
		MovesExplorerActivity activity = Host.start(null);
		// The bad file is never created with the media helper here; it is the one written in the
		// loop above.
		view("bad.mp4");
		Host.idle(1000);
		assertFalse(activity.getFramesView().isDecoded());
		assertEquals(0, activity.getFramesView().getFramesAmount());
		assertFalse(activity.isFinishing());
		// The clip is copied before the intent, so the activity finds the file when it reads it.
		media("clip.gif");
		view("clip.gif");
		assertTrue(Host.waitFor(() -> activity.getFramesView().isDecoded(), 10000));
		assertEquals(8, activity.getFramesView().getFramesAmount());
	}

	/** A preview keeps the frame's aspect: a portrait frame narrower than its portrait target is fitted to the target's height. */
	@Test
	public void previewAreaKeepsTheFrameAspect() {
		Rect area = new Rect(0, 0, 300, 400);
		NativeFFMpegDecoder.correctDstArea(90, 160, area);
		// Worked: 90/160 is narrower than 300/400, so the height stays 400 and the width becomes
		// 400 × 90 / 160 = 225. The 75 spare pixels are split, giving left 37 and right 37 + 225 =
		// 262.
		assertEquals(new Rect(37, 0, 262, 400), area);
	}

	private void view(String iName) {
		// Pause, new intent, then resume is the order in which a running activity receives an
		// intent.
		Host.controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(mFolder.getRoot(), iName)))).resume();
	}

	private File media(String iName) throws Exception {
		File file = new File(mFolder.getRoot(), iName);
		try (InputStream in = getClass().getResourceAsStream("/media/" + iName)) {
			// Files.copy throws if the target exists, so each name can be copied only once per
			// test.
			Files.copy(in, file.toPath());
		}
		return file;
	}
}
