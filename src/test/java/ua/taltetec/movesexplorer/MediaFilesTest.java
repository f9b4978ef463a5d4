/*
 * Runs the activity on media files copied from test resources into a per-test folder, opening each
 * file by a view intent at start, through the open-file dialog, or by a new intent to the running
 * activity. The tests then check frame counts, sizes, timing, pixels, info dialog text, saved
 * segments and GIF optimization. The helpers share the rule folder: media copies a resource in,
 * view builds a file intent for the same path, and open and opened hand that intent over and wait
 * for decoding. Host drives the main looper between steps. findList and collectText walk a dialog
 * window's view tree.
 */
package ua.taltetec.movesexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import ua.taltetec.movesexplorer.tasks.SaveFilesTask;
import ua.taltetec.openfiledialog.misc.ItemText;
import ua.taltetec.viewutils.BasicDecoderInterface;
import ua.taltetec.viewutils.BasicFramesView;
import ua.taltetec.viewutils.Frame;
import ua.taltetec.viewutils.GifDecoder3;
import ua.taltetec.viewutils.NativeFFMpegEncoder;
import ua.taltetec.viewutils.NativeGifDecoder;
import ua.taltetec.viewutils.VideoSegment;

/**
 * Video and GIF files made for the purpose, through the native stand-ins. The files in
 * src/test/resources/media come from ffmpeg's testsrc at 64x48 (3gp: 128x96, H.263), 10 fps, 10 frames
 * (clip.avi: 200x150, a width that is not a multiple of 16, in quarters red, blue, green, white with a black
 * 16x16 box moving along the middle; clip.gif: 8 frames, frame 3 shown 300 ms; plain.gif: 8 whole frames,
 * -gifflags -offsetting-transdiff; bframes.mp4: 12 frames of libx264 with -bf 2 -g 4).
 */
@RunWith(RobolectricTestRunner.class)
public class MediaFilesTest {
	/**
	 * A new folder for each test; media, view and assertClip all resolve names against its root,
	 * so the paths they compare are built the same way.
	 */
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	@Test
	public void videoFilesOpenWithTheirFramesAndPlay() throws Exception {
		// All five clips are copied before the start, so the open-file dialog later lists clip.avi
		// and the loop at the end can open the others by intent.
		for (String ext : new String[] {"mp4", "3gp", "avi", "flv", "mov"}) {
			media("clip." + ext);
		}
		MovesExplorerActivity activity = Host.start(view("clip.mp4"));
		BasicFramesView frames = activity.getFramesView();
		assertClip(frames, "clip.mp4", 64, 48);

		// An RGB_565 copy of the first frame, taken before the step, so the comparison after it
		// uses the earlier pixels.
		Bitmap first = frames.getCurrentFrameImage().copy(Bitmap.Config.RGB_565, false);
		// The frame view is drawn once before stepping, as the screen would be after the clip
		// opened.
		shown(activity);
		activity.findViewById(R.id.nextFrameBtn).performClick();
		assertTrue(Host.waitFor(() -> frames.getCurrentFrameIndex() == 1, 5000));
		assertFalse(first.sameAs(frames.getCurrentFrameImage()));
		View play = activity.findViewById(R.id.playBtn);
		play.performClick();
		// playedTo draws the view between looper runs of about 100 ms and stops after 50 rounds,
		// so frame 5 must be reached within about 5 s.
		assertTrue(playedTo(activity, 5));
		// A second click on the same button toggles playback before the dialog opens.
		play.performClick();

		activity.showOpenFileDialog();
		Host.idle(500);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = findList(dialog.getWindow().getDecorView());
		// Position and id are both given as the row found by matching the adapter item's text.
		int row = row(list, "clip.avi");
		list.performItemClick(null, row, row);
		assertTrue(opened(activity, "clip.avi"));
		assertClip(frames, "clip.avi", 200, 150);
		// clip.avi is 200 wide, not a multiple of 16, so the corner checks look at the outermost
		// column and row of each quarter.
		assertQuarters(frames.getCurrentFrameImage());
		activity.findViewById(R.id.nextFrameBtn).performClick();
		assertTrue(Host.waitFor(() -> frames.getCurrentFrameIndex() == 1, 5000));
		assertQuarters(frames.getCurrentFrameImage());

		for (String ext : new String[] {"3gp", "flv", "mov"}) {
			assertTrue(ext, open(activity, "clip." + ext));
			// Only the 3gp clip is 128x96; the flv and mov clips are 64x48 like the mp4.
			assertClip(frames, "clip." + ext, ext.equals("3gp") ? 128 : 64, ext.equals("3gp") ? 96 : 48);
		}
	}

	@Test
	public void gifFileOpensWithItsCompositedFramesAndDelays() throws Exception {
		File gif = media("clip.gif");
		MovesExplorerActivity activity = Host.start(view("clip.gif"));
		BasicFramesView frames = activity.getFramesView();
		assertTrue(frames.getDecoder() instanceof NativeGifDecoder);
		assertEquals(8, frames.getFramesAmount());
		// Eight delays sum to one second: seven frames of 100 ms and frame 3 of 300 ms give 700 +
		// 300 = 1000 ms.
		assertEquals(1.0, frames.getDuration(), 0.01);
		// A second decoder reads the same file in Java as the reference, and the native decoder's
		// composited frames are compared with it frame by frame.
		GifDecoder3 reference = new GifDecoder3(40, Frame.FrameMode.FM_BITMAP);
		try (InputStream in = new FileInputStream(gif)) {
			reference.read(in, 0);
		}
		Bitmap previous = null;
		for (int i = 0; i < 8; i++) {
			assertEquals(i == 3 ? 300 : 100, frames.getDecoder().getDelay(i), 0.01);
			Bitmap frame = frames.getFrameBitmap(i);
			assertTrue(String.valueOf(i), reference.getFrameBitmap(i).sameAs(frame));
			// On the first pass previous is null, and Bitmap.sameAs returns false for null.
			assertFalse(String.valueOf(i), frame.sameAs(previous));
			previous = frame.copy(Bitmap.Config.RGB_565, false);
		}
	}

	@Test
	public void infoDialogsShowTheDecodersText() throws Exception {
		MovesExplorerActivity activity = Host.start(null);
		media("clip.mp4");
		assertTrue(open(activity, "clip.mp4"));
		BasicFramesView frames = activity.getFramesView();
		// Clearing earlier dialogs makes dialogText wait until the info dialog opened next is
		// showing.
		ShadowDialog.reset();
		activity.showLibraryInfoDialog();
		assertShows(frames.getLibraryInfo());
		activity.showFileInfoDialog();
		assertShows(frames.getMediaInfo());
		// showFrameInfoDialog is not public, so it is called through reflection; the expected text
		// is the decoder's info for the view's current frame index.
		Method frameInfo = MovesExplorerActivity.class.getDeclaredMethod("showFrameInfoDialog");
		frameInfo.setAccessible(true);
		frameInfo.invoke(activity);
		assertShows(frames.getDecoder().getFrameInfo(frames.getFrameIndex()));
	}

	/** The dialog shown holds the decoder's text, which is not empty. */
	private static void assertShows(String iDecoderText) {
		String shown = dialogText();
		// Both checks use the trimmed text, so whitespace around the decoder's string neither
		// counts as content nor has to appear in the dialog.
		assertFalse(iDecoderText.trim().isEmpty());
		assertTrue(shown, shown.contains(iDecoderText.trim()));
	}

	@Test
	public void segmentSavedInEachVideoFormatOpensAgain() throws Exception {
		media("clip.mp4");
		MovesExplorerActivity activity = Host.start(view("clip.mp4"));
		shown(activity);
		// save mode: the crop rect over the whole frame
		Menu menu = new RoboMenu(activity);
		// The menu is created and prepared as the system would before a selection, then the save
		// item is chosen.
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(R.id.save_item));
		Host.idle(300);
		// MP4 takes the same path through the save dialog in SaveTest
		String[] formats = {"3gp", "avi", "flv", "mov"};
		for (String ext : formats) {
			// as the app's save path does: the encoder of the extension, a segment of the clip, SaveFilesTask
			String encoder = NativeFFMpegEncoder.getEncoderType(ext, "");
			VideoSegment segment = activity.createVideoSegment(mFolder.getRoot().getPath(), "saved", ext, encoder,
					NativeFFMpegEncoder.getMimeType(ext, encoder), 1.0f, (float) activity.getFramesView().getSaveFps());
			AtomicReference<SaveFilesTask.OnSaveFileListener.EFinishState> state = new AtomicReference<>();
			// The listener only records the finish state. The test waits up to 30 s for any state
			// and then requires FS_FINISHED, so a save that ends another way fails on the state
			// rather than on the timeout.
			assertTrue(ext, activity.saveFile(segment, segment, (task, finish) -> state.set(finish)));
			assertTrue(ext, Host.waitFor(() -> state.get() != null, 30000));
			assertEquals(ext, SaveFilesTask.OnSaveFileListener.EFinishState.FS_FINISHED, state.get());
		}
		// Every save has finished before any saved file is opened.
		for (String ext : formats) {
			assertTrue(ext, open(activity, "saved." + ext));
			BasicFramesView frames = activity.getFramesView();
			assertEquals(ext, 10, frames.getFramesAmount());
			boolean h263 = ext.equals("3gp") || ext.equals("flv");
			// The saved sizes differ from the 64x48 source: 3gp and flv come back at 128x96, avi
			// and mov at 176x144.
			assertEquals(ext, h263 ? 128 : 176, frames.getCurrentFrameImage().getWidth());
			assertEquals(ext, h263 ? 96 : 144, frames.getCurrentFrameImage().getHeight());
		}
	}

	@Test
	public void optimizeGifRewritesTheFileNoLargerWithTheSameFramesAndReloadsIt() throws Exception {
		File gif = media("plain.gif");
		// The size before optimization, against which the rewritten file must be strictly smaller.
		long size = gif.length();
		MovesExplorerActivity activity = Host.start(view("plain.gif"));
		BasicFramesView frames = activity.getFramesView();
		Bitmap[] before = new Bitmap[frames.getFramesAmount()];
		for (int i = 0; i < before.length; i++) {
			before[i] = frames.getFrameBitmap(i).copy(Bitmap.Config.RGB_565, false);
		}
		// The loaded decoder instance is kept so the wait below can tell when the view has decoded
		// a new one.
		BasicDecoderInterface loaded = frames.getDecoder();

		activity.showOpenFileDialog();
		Host.idle(500);
		ListView list = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		// A long click on the file's row opens its context menu, which then becomes the latest
		// dialog.
		list.getOnItemLongClickListener().onItemLongClick(list, null, row(list, "plain.gif"), 0);
		Host.idle(300);
		ListView menu = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		int item = 0;
		// Each menu row is a map whose "itemdata" entry holds an ItemText; rows are walked until
		// the one with the optimization text id.
		while (((ItemText) ((Map.Entry<?, ?>) ((Map<?, ?>) menu.getAdapter().getItem(item)).get("itemdata")).getValue()).getTextId()
				!= R.string.video_optimization_text) {
			item++;
		}
		menu.performItemClick(menu.getAdapter().getView(item, null, menu), item, item);
		Host.idle(300);
		// Confirms in the dialog that the menu entry opened.
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();

		// A reload shows as a decoder other than the one kept above, with decoding finished.
		assertTrue(Host.waitFor(() -> frames.getDecoder() != loaded && frames.isDecoded(), 20000));
		assertTrue(gif.length() < size);
		assertEquals(before.length, frames.getFramesAmount());
		for (int i = 0; i < before.length; i++) {
			assertTrue(String.valueOf(i), before[i].sameAs(frames.getFrameBitmap(i)));
		}
	}

	/** The text of the dialog the app shows, which is then closed. */
	private static String dialogText() {
		// The dialog is given up to 10 s to show and 200 ms to lay out. It is then dismissed and
		// the record reset, so the next call sees only a new dialog.
		assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000));
		Host.idle(200);
		Dialog dialog = ShadowDialog.getLatestDialog();
		StringBuilder text = new StringBuilder();
		collectText(dialog.getWindow().getDecorView(), text);
		dialog.dismiss();
		Host.idle(200);
		ShadowDialog.reset();
		return text.toString();
	}

	private static void collectText(View iView, StringBuilder ioText) {
		// Every TextView is collected depth-first, titles and buttons included, each followed by a
		// newline. A decoder text must therefore sit inside one view's text to be found.
		if (iView instanceof TextView) {
			ioText.append(((TextView) iView).getText()).append('\n');
		}
		for (int i = 0; iView instanceof ViewGroup && i < ((ViewGroup) iView).getChildCount(); i++) {
			collectText(((ViewGroup) iView).getChildAt(i), ioText);
		}
	}

	private void assertClip(BasicFramesView iFrames, String iName, int iWidth, int iHeight) {
		// The view's path must equal the absolute path the intent was built from.
		assertEquals(new File(mFolder.getRoot(), iName).getAbsolutePath(), iFrames.getFilePath());
		assertEquals(iName, 10, iFrames.getFramesAmount());
		// 10 frames at 10 fps give the 1.0 s duration checked next.
		assertEquals(iName, 10.0, iFrames.getFps(), 0.01);
		assertEquals(iName, 1.0, iFrames.getDuration(), 0.01);
		assertEquals(iName, iWidth, iFrames.getCurrentFrameImage().getWidth());
		assertEquals(iName, iHeight, iFrames.getCurrentFrameImage().getHeight());
	}

	/** clip.avi's quarters (red, blue; green, white), seen at the ends of its first and last lines. */
	private static void assertQuarters(Bitmap iFrame) {
		int[] colors = {Color.RED, Color.BLUE, Color.GREEN, Color.WHITE};
		for (int i = 0; i < colors.length; i++) {
			// i = 0 to 3 pick (0,0), (w-1,0), (0,h-1) and (w-1,h-1); for clip.avi's 200x150 frame
			// these are (0,0), (199,0), (0,149) and (199,149).
			int pixel = iFrame.getPixel(i % 2 == 0 ? 0 : iFrame.getWidth() - 1, i < 2 ? 0 : iFrame.getHeight() - 1);
			assertTrue(i + ": " + Integer.toHexString(pixel), WatchPictureTest.near(colors[i], pixel));
		}
	}

	/** Another app opens the file in the running activity (singleTop: paused, handed the intent, resumed). */
	private boolean open(MovesExplorerActivity iActivity, String iName) {
		// Uses the controller kept by Host.start, so it needs an activity started through Host.
		Host.controller.pause().newIntent(view(iName)).resume();
		return opened(iActivity, iName);
	}

	private static boolean opened(MovesExplorerActivity iActivity, String iName) {
		BasicFramesView frames = iActivity.getFramesView();
		// String.valueOf turns a null path into "null", so the check just fails until a path is
		// set. The separator before the name keeps a name like xclip.avi from matching clip.avi.
		return Host.waitFor(() -> String.valueOf(frames.getFilePath()).endsWith(File.separator + iName) && frames.isDecoded(), 10000);
	}

	/** Draws the screen's frame view as the display does (Robolectric does not draw by itself). */
	private static boolean shown(MovesExplorerActivity iActivity) {
		View output = iActivity.findViewById(R.id.framesView);
		// Bitmap.createBitmap throws for a zero width or height, so the view must already be laid
		// out.
		output.draw(new Canvas(Bitmap.createBitmap(output.getWidth(), output.getHeight(), Bitmap.Config.ARGB_8888)));
		return true;
	}

	/** Lets the app play, drawing the screen as the display does, until frame iIndex is shown. */
	private static boolean playedTo(MovesExplorerActivity iActivity, int iIndex) {
		for (int i = 0; i < 50; i++) {
			shown(iActivity);
			Host.idle(100);
			if (iActivity.getFramesView().getCurrentFrameIndex() == iIndex) {
				return true;
			}
		}
		return false;
	}

	/** The first row of the list whose item mentions the text. */
	private static int row(ListView iList, String iText) {
		int row = 0;
		// Matches on the item's string form, so a name contained in a longer one also matches, and
		// the first such row wins.
		while (!String.valueOf(iList.getAdapter().getItem(row)).contains(iText)) {
			row++;
		}
		return row;
	}

	private static ListView findList(View iView) {
		// Returns the first ListView in depth-first order, or null when the tree has none.
		if (iView instanceof ListView) {
			return (ListView) iView;
		}
		for (int i = 0; iView instanceof ViewGroup && i < ((ViewGroup) iView).getChildCount(); i++) {
			ListView list = findList(((ViewGroup) iView).getChildAt(i));
			if (list != null) {
				return list;
			}
		}
		return null;
	}

	private Intent view(String iName) {
		// Only builds the URI; the file is created separately by media.
		return new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(mFolder.getRoot(), iName)));
	}

	private File media(String iName) throws Exception {
		File file = new File(mFolder.getRoot(), iName);
		// A missing resource gives a null stream. Files.copy without options fails if the file
		// already exists, so each name is copied at most once per test.
		try (InputStream in = getClass().getResourceAsStream("/media/" + iName)) {
			Files.copy(in, file.toPath());
		}
		return file;
	}
}
