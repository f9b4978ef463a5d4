/*
 * Drives the whole activity under Robolectric with native graphics as a user would: range and mode
 * buttons, the save dialog, the saved-segments list and the files list's save entries, then
 * decodes each written file with the app's own decoders to check frame count, size and, for one
 * GIF, the pixels. Dialogs are taken as the latest one shown, private fields are read by
 * reflection, and every write is awaited by polling until the file exists and SaveFilesTask no
 * longer reports running.
 */
package ua.taltetec.movesexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import ua.taltetec.movesexplorer.dialogs.PreviewDialog;
import ua.taltetec.movesexplorer.dialogs.SaveDialog;
import ua.taltetec.movesexplorer.dialogs.SaveFilesDialog;
import ua.taltetec.movesexplorer.dialogs.VideoSegmentsDialog;
import ua.taltetec.movesexplorer.tasks.SaveFilesTask;
import ua.taltetec.openfiledialog.BaseFilesListDialog;
import ua.taltetec.openfiledialog.BaseItemsDialog;
import ua.taltetec.openfiledialog.OpenFolderDialog;
import ua.taltetec.viewutils.BasicDecoderInterface;
import ua.taltetec.viewutils.Frame;
import ua.taltetec.viewutils.FramesView;
import ua.taltetec.viewutils.GifDecoder3;
import ua.taltetec.viewutils.VideoSegment;

/** Saving a segment, the saved-segments list and several files, from the app's start, each written file read back with the app's decoders. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Category(NativeGraphics.class)
public class SaveTest {
	/** The saved-segments button of the radial open toolbar. */
	private static final int SEGMENTS = 5;

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	private static void drag(MovesExplorerActivity iActivity, float iX1, float iY1, float iX2, float iY2) {
		long t = SystemClock.uptimeMillis();
		iActivity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, iX1, iY1, 0));
		for (int i = 1; i <= 5; i++) {
			iActivity.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, iX1 + (iX2 - iX1) * i / 5, iY1 + (iY2 - iY1) * i / 5, 0));
		}
		iActivity.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, iX2, iY2, 0));
		Host.idle(100);
	}

	/**
	 * Clicks row iIndex of the first ListView found in the newest dialog, then lets Host idle so
	 * the click's effects settle.
	 */
	private static void pick(int iIndex) {
		Dialog menu = ShadowDialog.getLatestDialog();
		ListView list = findList(menu.getWindow().getDecorView());
		list.performItemClick(list.getAdapter().getView(iIndex, null, list), iIndex, iIndex);
		Host.idle(300);
	}

	/**
	 * Depth-first search returning the first ListView in the tree, or null when there is none.
	 */
	private static ListView findList(View iView) {
		if (iView instanceof ListView) return (ListView) iView;
		if (iView instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) iView;
			for (int i = 0; i < g.getChildCount(); i++) {
				ListView l = findList(g.getChildAt(i));
				if (l != null) return l;
			}
		}
		return null;
	}

	/**
	 * A fresh menu goes through create and prepare before the click, so the item is found with the
	 * state the activity gives it; findItem returns null for an id the activity did not add.
	 */
	private static void menu(MovesExplorerActivity iActivity, int iItemId) {
		Menu menu = new RoboMenu(iActivity);
		iActivity.onCreateOptionsMenu(menu);
		iActivity.onPrepareOptionsMenu(menu);
		iActivity.onOptionsItemSelected(menu.findItem(iItemId));
		Host.idle(300);
	}

	@Test
	public void saveSegmentAsGif() throws Exception {
		File dir = mTemp.newFolder();
		MovesExplorerActivity activity = Host.start(null);
		Host.draw(activity);
		// Per the assertions below, one step up at the low end and two down at the high end leave
		// indexes 1 to 5 of the clip, five frames.
		menu(activity, R.id.range_mode_item);
		activity.findViewById(R.id.minRangeIncreaseBtn).performClick();
		activity.findViewById(R.id.maxRangeDecreaseBtn).performClick();
		activity.findViewById(R.id.maxRangeDecreaseBtn).performClick();
		activity.findViewById(R.id.okButton).performClick();
		Host.idle(300);
		// Mirror and colour mode are switched here; assertShows later expects the frames flipped
		// and grey.
		activity.findViewById(R.id.mirrorModeBtn).performClick();
		activity.findViewById(R.id.colorModeBtn).performClick();
		menu(activity, R.id.save_item);
		Host.draw(activity);
		// The two drags move the crop; the crop actually used is read back from the dialog below
		// rather than derived from these coordinates.
		drag(activity, 318, 353, 240, 295);
		drag(activity, 120, 205, 200, 265);
		Host.draw(activity);
		activity.findViewById(R.id.okButton).performClick();
		Host.idle(300);
		SaveDialog dialog = (SaveDialog) ShadowDialog.getLatestDialog();
		chooseFolder(dialog, dir);
		((EditText) dialog.findViewById(R.id.fileNameEdit)).setText("seg");
		dialog.findViewById(R.id.fileTypeButton).performClick();
		Host.idle(300);
		pick(0); // GIF
		// Reverses the playback order, checked through the first and last frames below.
		dialog.findViewById(R.id.playbackDirectionBtn).performClick();
		((EditText) dialog.findViewById(R.id.widthEdit)).setText("98");
		// Captured before OK so the pixel check uses exactly the crop the dialog saves with.
		VideoSegment chosen = dialog.getResultVideoSegment();
		Rect crop = chosen.getCropArea();
		dialog.findViewById(R.id.positiveButton).performClick();
		// closing the dialog puts the keyboard away rather than toggling it up
		assertFalse(shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
		File out = new File(dir, "seg.gif");
		// The wait needs both the file and a stopped save task, for up to 20 seconds.
		assertTrue(Host.waitFor(() -> out.exists() && !SaveFilesTask.isRunning(), 20000));

		GifDecoder3 source = new GifDecoder3(40, Frame.FrameMode.FM_BITMAP);
		source.read(activity.getResources().openRawResource(R.raw.messi), 0);
		GifDecoder3 saved = new GifDecoder3(40, Frame.FrameMode.FM_BITMAP);
		assertEquals(5, saved.read(new FileInputStream(out), 0));
		assertEquals(98, saved.getWidth());
		assertEquals(74, saved.getHeight());
		// Reversed: the first written frame is the range's last one (index 5), the last is its first (index 1).
		assertShows(saved.getFrameBitmap(0), source.getFrameBitmap(5), crop);
		assertShows(saved.getFrameBitmap(4), source.getFrameBitmap(1), crop);

		// Saving again into the same folder and name (the dialog proposes them) asks first and rewrites the file only on yes.
		menu(activity, R.id.save_item);
		activity.findViewById(R.id.okButton).performClick();
		Host.idle(300);
		dialog = (SaveDialog) ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.fileTypeButton).performClick();
		Host.idle(300);
		// GIF again with the default width, so the rewrite shows as 64 wide instead of 98.
		pick(0);
		dialog.findViewById(R.id.positiveButton).performClick();
		Host.idle(300);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) confirm.findViewById(R.id.messageText)).getText().toString().contains(out.getPath()));
		// Until yes is pressed the earlier 98-wide file is still in place.
		assertEquals(98, readWidth(out));
		confirm.findViewById(R.id.positiveButton).performClick();
		assertTrue(Host.waitFor(() -> readWidth(out) == 64 && !SaveFilesTask.isRunning(), 20000));
	}

	@Test
	public void saveSegmentAsMp4() throws Exception {
		File dir = mTemp.newFolder();
		MovesExplorerActivity activity = Host.start(null);
		Host.draw(activity);
		menu(activity, R.id.save_item);
		activity.findViewById(R.id.okButton).performClick();
		Host.idle(300);
		SaveDialog dialog = (SaveDialog) ShadowDialog.getLatestDialog();
		chooseFolder(dialog, dir);
		((EditText) dialog.findViewById(R.id.fileNameEdit)).setText("seg");
		dialog.findViewById(R.id.fileTypeButton).performClick();
		Host.idle(300);
		pick(5); // MP4 (H.264)
		dialog.findViewById(R.id.dimensions_change_button).performClick();
		Host.idle(300);
		pick(1); // 320 x 240
		dialog.findViewById(R.id.quality_change_button).performClick();
		Host.idle(300);
		// The third quality choice; the checks below look only at frame count and size.
		pick(2);
		dialog.findViewById(R.id.positiveButton).performClick();
		File out = new File(dir, "seg.mp4");
		assertTrue(Host.waitFor(() -> out.exists() && !SaveFilesTask.isRunning(), 20000));

		BasicDecoderInterface saved = FramesView.createDecoder(0, "mp4", 1, 1, Frame.FrameMode.FM_BITMAP);
		saved.read(out.getPath(), 0);
		// No range was set, so all 8 frames of the clip are written, scaled to the chosen 320 by
		// 240.
		assertEquals(8, saved.getFramesAmount());
		assertEquals(320, saved.getWidth());
		assertEquals(240, saved.getHeight());
	}

	@Test
	public void savedSegmentsList() throws Exception {
		File dir = mTemp.newFolder();
		File clip = new File(mTemp.newFolder(), "clip.gif");
		// The raw resource is read from its path in the project, so the working directory must be
		// the project root.
		Files.copy(Paths.get("res/raw/messi.gif"), clip.toPath());
		MovesExplorerActivity activity = Host.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(clip)));
		Host.draw(activity);
		// The first segment takes all 8 frames; after the low end moves up one step, every later
		// one takes 7.
		addSegment(activity, dir, "a");
		menu(activity, R.id.range_mode_item);
		activity.findViewById(R.id.minRangeIncreaseBtn).performClick();
		activity.findViewById(R.id.okButton).performClick();
		Host.idle(300);
		addSegment(activity, dir, "b");
		addSegment(activity, dir, "a"); // frames 2..8 into a.gif as well
		addSegment(activity, dir, "d");
		addSegment(activity, dir, "e");

		// Kept across a restart; opened from the radial open toolbar.
		Host.controller.pause().stop().destroy();
		activity = Host.start(null);
		toolbar(activity, R.id.left_top_btn, SEGMENTS);
		VideoSegmentsDialog segments = (VideoSegmentsDialog) ShadowDialog.getLatestDialog();
		assertEquals(5, segments.getItemsAmount());

		// Saving the first row writes the 8-frame a.gif and takes that row off the list, leaving
		// four.
		rowMenu(segments, 0, R.string.save_segment_item);
		yes();
		File a = new File(dir, "a.gif");
		assertTrue(Host.waitFor(() -> a.exists() && !SaveFilesTask.isRunning(), 20000));
		assertEquals(8, readFrames(a));
		assertEquals(4, segments.getItemsAmount());

		// The second segment into a.gif now exists and goes; the unsaved ones stay.
		rowMenu(segments, 0, R.string.remove_exists_segments);
		yes();
		assertTrue(Host.waitFor(() -> segments.getItemsAmount() == 3, 5000));
		assertEquals("b.gif", segments.getVideoSegment(0).getSegmentFileName());
		assertEquals("d.gif", segments.getVideoSegment(1).getSegmentFileName());
		assertEquals("e.gif", segments.getVideoSegment(2).getSegmentFileName());

		// Row 1 is now d.gif; removing it leaves b.gif and e.gif.
		rowMenu(segments, 1, R.string.ofd_content_description_remove_item);
		yes();
		assertTrue(Host.waitFor(() -> segments.getItemsAmount() == 2, 5000));
		assertEquals("e.gif", segments.getVideoSegment(1).getSegmentFileName());

		rowMenu(segments, 0, R.string.ofd_info_text);
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) info.findViewById(R.id.messageText)).getText().toString().contains("b.gif"));
		info.dismiss();
		rowMenu(segments, 0, R.string.ofd_preview_text);
		Dialog preview = ShadowDialog.getLatestDialog();
		assertTrue(preview instanceof PreviewDialog && preview.isShowing());
		preview.dismiss();
		Host.idle(300);

		// Loading b's segment sets the view's range to indexes 1 to 7.
		rowMenu(segments, 0, R.string.load_segment);
		yes();
		MovesExplorerActivity loaded = activity;
		assertTrue(Host.waitFor(() -> loaded.getFramesView().getMinFrameIndex() == 1 && loaded.getFramesView().getMaxFrameIndex() == 7, 10000));

		toolbar(activity, R.id.left_top_btn, SEGMENTS);
		VideoSegmentsDialog reopened = (VideoSegmentsDialog) ShadowDialog.getLatestDialog();
		// Save all writes every remaining row and empties the activity's private queue, checked at
		// the end.
		rowMenu(reopened, 0, R.string.save_all_segments);
		yes();
		File b = new File(dir, "b.gif");
		File e = new File(dir, "e.gif");
		assertTrue(Host.waitFor(() -> b.exists() && e.exists() && !SaveFilesTask.isRunning(), 20000));
		assertEquals(7, readFrames(b));
		assertEquals(7, readFrames(e));
		assertTrue(((List<?>) ReflectionHelpers.getField(activity, "mSaveSegmentsList")).isEmpty());
	}

	@Test
	public void saveFilesAndFolder() throws Exception {
		// Two GIFs at the top of clips and a third in sub, so single-file, save-all and folder
		// saves can each be checked.
		File src = mTemp.newFolder("clips");
		File a = new File(src, "a.gif");
		Files.copy(Paths.get("res/raw/messi.gif"), a.toPath());
		Files.copy(Paths.get("res/raw/neymar.gif"), new File(src, "b.gif").toPath());
		File sub = new File(src, "sub");
		sub.mkdir();
		Files.copy(Paths.get("res/raw/vturn.gif"), new File(sub, "c.gif").toPath());
		File dst = mTemp.newFolder("out");
		MovesExplorerActivity activity = Host.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(a)));
		SaveFilesDialog dialog = saveFilesDialog(activity, "a.gif", R.string.save_file_text);
		chooseFolder(dialog, dst);
		dialog.findViewById(R.id.dimensions_change_button).performClick();
		Host.idle(300);
		pick(2); // 320 x 240 (after "auto")
		save(dialog, 3); // MOV (H.264): the chosen size stays
		File aMov = new File(dst, "a.mov");
		assertTrue(Host.waitFor(() -> aMov.exists() && !SaveFilesTask.isRunning(), 20000));
		// The MOV keeps every frame of the source and the size picked above.
		assertEquals(readFrames(a) + " 320x240", describe(aMov));
		ShadowDialog.getLatestDialog().dismiss();

		// Save all: the dialog proposes the last folder; auto size takes the smallest preset that holds the frame.
		save(saveFilesDialog(activity, "b.gif", R.string.save_all_files), 1); // AVI (MPEG4)
		File aAvi = new File(dst, "a.avi");
		File bAvi = new File(dst, "b.avi");
		assertTrue(Host.waitFor(() -> aAvi.exists() && bAvi.exists() && !SaveFilesTask.isRunning(), 20000));
		assertEquals(readFrames(a) + " 176x144", describe(aAvi));
		assertEquals(readFrames(new File(src, "b.gif")) + " 176x144", describe(bAvi));
		ShadowDialog.getLatestDialog().dismiss();

		save(saveFilesDialog(activity, "sub", R.string.save_folder), 0); // 3GP (H.263)
		// A folder save rebuilds the subfolder under the destination.
		File c3gp = new File(dst, "sub/c.3gp");
		assertTrue(Host.waitFor(() -> c3gp.exists() && !SaveFilesTask.isRunning(), 20000));
		assertEquals(readFrames(new File(sub, "c.gif")) + " 128x96", describe(c3gp));
	}

	/** Opens the file list (long press on the open button) and, from iName's context menu, the save dialog of iMenuItem. */
	private static SaveFilesDialog saveFilesDialog(MovesExplorerActivity iActivity, String iName, int iMenuItem) {
		// A long press on the open button opens the files list; the dialog is then taken from the
		// activity's private field.
		iActivity.findViewById(R.id.left_top_btn).performLongClick();
		Host.idle(500);
		fileMenu(ReflectionHelpers.getField(iActivity, "mFilesDialog"), iName, iMenuItem);
		return (SaveFilesDialog) ShadowDialog.getLatestDialog();
	}

	/** Picks the format at iFormat in the dialog's format menu and presses OK. */
	private static void save(SaveFilesDialog iDialog, int iFormat) {
		iDialog.findViewById(R.id.fileTypeButton).performClick();
		Host.idle(300);
		pick(iFormat);
		iDialog.findViewById(R.id.positiveButton).performClick();
	}

	/** Opens the folder picker of the dialog and picks iFolder through the listener the picker holds. */
	private static void chooseFolder(Dialog iDialog, File iFolder) {
		// The folder is handed straight to the picker's private listener, skipping its rows, and
		// the picker is then closed.
		iDialog.findViewById(R.id.pathChangeButton).performClick();
		Host.idle(300);
		OpenFolderDialog picker = (OpenFolderDialog) ShadowDialog.getLatestDialog();
		ReflectionHelpers.<OpenFolderDialog.OnFolderSelectedListener>getField(picker, "mOnFolderSelectedListener").onFolderSelected(picker, iFolder);
		picker.dismiss();
		Host.idle(300);
	}

	private static String describe(File iFile) {
		String name = iFile.getName();
		// The extension after the last dot picks the decoder; the result reads as frame count and
		// size, for example 8 176x144.
		BasicDecoderInterface decoder = FramesView.createDecoder(0, name.substring(name.lastIndexOf('.') + 1), 1, 1, Frame.FrameMode.FM_BITMAP);
		decoder.read(iFile.getPath(), 0);
		return decoder.getFramesAmount() + " " + decoder.getWidth() + "x" + decoder.getHeight();
	}

	/** Long-presses the image of the file list's row named iName and taps the context menu entry with the text iTextId. */
	private static void fileMenu(BaseFilesListDialog iDialog, String iName, int iTextId) {
		// Rows are matched by their text containing iName, so the first row that holds the wanted
		// entry wins; a row without it lets the search go on.
		for (int i = 0; i < iDialog.getList().size(); i++) {
			if (iDialog.getList().get(i).toString().contains(iName)) {
				ListView list = iDialog.getListView();
				list.getAdapter().getView(i, null, list).findViewById(R.id.ofd_item_image).performLongClick();
				Host.idle(300);
				BaseItemsDialog<?> menu = (BaseItemsDialog<?>) ShadowDialog.getLatestDialog();
				for (int j = 0; j < menu.getItemsAmount(); j++) {
					if (menu.getItemValue(j).getTextId() == iTextId) {
						pick(j);
						return;
					}
				}
			}
		}
		throw new AssertionError(iName + ": " + iTextId + " not offered");
	}

	private static void addSegment(MovesExplorerActivity iActivity, File iDir, String iName) {
		menu(iActivity, R.id.save_item);
		iActivity.findViewById(R.id.okButton).performClick();
		Host.idle(300);
		SaveDialog dialog = (SaveDialog) ShadowDialog.getLatestDialog();
		chooseFolder(dialog, iDir);
		((EditText) dialog.findViewById(R.id.fileNameEdit)).setText(iName);
		dialog.findViewById(R.id.fileTypeButton).performClick();
		Host.idle(300);
		pick(0); // GIF
		// Queues the segment in the saved-segments list instead of writing it; nothing is written
		// until a list action asks for it.
		dialog.findViewById(R.id.addSegmentButton).performClick();
		Host.idle(300);
	}

	/** Opens the radial toolbar of the button iButtonId and taps its button iIndex. */
	private static void toolbar(MovesExplorerActivity iActivity, int iButtonId, int iIndex) {
		iActivity.findViewById(iButtonId).performClick();
		Host.idle(200);
		// The radial toolbar's buttons come from its private list, and the tap is a raw down then
		// up at (1, 1) sent straight to the chosen button.
		List<View> buttons = ReflectionHelpers.getField(ReflectionHelpers.getField(iActivity, "mRadialToolbar"), "mButtons");
		View button = buttons.get(iIndex);
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
		Host.idle(300);
	}

	/** Long-presses row iPosition of the list dialog and taps the context menu entry with the text iTextId. */
	private static void rowMenu(BaseItemsDialog<?> iDialog, int iPosition, int iTextId) {
		ListView list = iDialog.getListView();
		// Calls the list's long-click listener directly instead of a gesture, so the list must
		// have one set.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(iPosition, null, list), iPosition, iPosition);
		Host.idle(300);
		BaseItemsDialog<?> menu = (BaseItemsDialog<?>) ShadowDialog.getLatestDialog();
		for (int i = 0; i < menu.getItemsAmount(); i++) {
			if (menu.getItemValue(i).getTextId() == iTextId) {
				pick(i);
				return;
			}
		}
		throw new AssertionError(iTextId + " not offered");
	}

	/** Answers yes to the confirm dialog on top. */
	private static void yes() {
		Host.idle(300);
		// Presses the positive button of whatever dialog is newest, so the step before must have
		// shown the confirm dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		Host.idle(300);
	}

	private static int readFrames(File iFile) {
		GifDecoder3 decoder = new GifDecoder3(40, Frame.FrameMode.FM_BITMAP);
		try (FileInputStream in = new FileInputStream(iFile)) {
			// Returns the frame count, or 0 when the file cannot be opened, for example before it
			// exists.
			return decoder.read(in, 0);
		} catch (java.io.IOException e) {
			return 0;
		}
	}

	private static int readWidth(File iFile) {
		GifDecoder3 decoder = new GifDecoder3(40, Frame.FrameMode.FM_BITMAP);
		try (FileInputStream in = new FileInputStream(iFile)) {
			// 0 both when nothing decodes and when the file cannot be opened, so waitFor can poll
			// before the file is written.
			return decoder.read(in, 0) > 0 ? decoder.getWidth() : 0;
		} catch (java.io.IOException e) {
			return 0;
		}
	}

	/** Each written pixel whose source spot is plain shows that spot in grey, taken from the crop of the mirrored frame. */
	private static void assertShows(Bitmap iSaved, Bitmap iSource, Rect iCrop) {
		int checked = 0;
		for (int y = 0; y < iSaved.getHeight(); y++) {
			for (int x = 0; x < iSaved.getWidth(); x++) {
				// Maps the saved pixel's centre into the crop and mirrors it: with a 48-wide crop
				// saved 98 wide, x = 0 gives (0 + 24) / 98 = 0, the crop's left column counted
				// from the right edge.
				int sx = iSource.getWidth() - 1 - (iCrop.left + (x * iCrop.width() + iCrop.width() / 2) / iSaved.getWidth());
				int sy = iCrop.top + (y * iCrop.height() + iCrop.height() / 2) / iSaved.getHeight();
				int c = iSource.getPixel(sx, sy);
				boolean plain = true;
				// A spot counts as plain only if the three pixels each way along its row and
				// column, clamped at the edges, share its colour, so pixels near colour borders
				// are skipped.
				for (int d = -3; d <= 3 && plain; d++) {
					plain = iSource.getPixel(Math.max(0, Math.min(iSource.getWidth() - 1, sx + d)), sy) == c
							&& iSource.getPixel(sx, Math.max(0, Math.min(iSource.getHeight() - 1, sy + d))) == c;
				}
				if (plain) {
					// Rec. 709 luma weights; the green channel must be within 16 of this grey and
					// red within 8 of green.
					int grey = (int) (0.213f * Color.red(c) + 0.715f * Color.green(c) + 0.072f * Color.blue(c));
					int p = iSaved.getPixel(x, y);
					assertEquals(grey, Color.green(p), 16);
					assertEquals(Color.green(p), Color.red(p), 8);
					checked++;
				}
			}
		}
		// More than 100 checked pixels are required, so a frame with few plain spots cannot pass
		// without real comparison.
		assertTrue(checked > 100);
	}
}
