/*
 * Drives the app's ways of finding and opening clips as a user would: start intents, the radial
 * open toolbar, options menu items, file and folder dialogs with their context menus, search, the
 * gallery and the preview dialog. Private fields such as mRadialToolbar, mFilesDialog and
 * mContextMenuDialog are read through ReflectionHelpers to reach the dialogs the activity holds.
 * Every action is followed by Host.idle or Host.waitFor, so the main looper runs the app's posted
 * work before the next check. Files are GIF copies of the app's raw clips, and the gallery reads
 * videos from MediaProvider once it is registered under the media store authority.
 */
package ua.taltetec.movesexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ua.taltetec.movesexplorer.dialogs.PreviewDialog;
import ua.taltetec.openfiledialog.BaseFilesListDialog;
import ua.taltetec.viewutils.BasicFramesView;
import ua.taltetec.openfiledialog.BaseItemsDialog;
import ua.taltetec.openfiledialog.FileInputDialog;
import ua.taltetec.openfiledialog.PathInputDialog;
import ua.taltetec.openfiledialog.controls.ItemImageView;
import ua.taltetec.openfiledialog.misc.ImagesList;
import ua.taltetec.openfiledialog.misc.ItemText;

/** Finding and opening clips, from the app's start through its own menus and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class OpenJobsTest {
	/** Buttons of the open toolbar. */
	private static final int FAVOURITES = 1, RECENTS = 2, ADD_FAVOURITE = 3, DEMO = 4, GALLERY = 6, FOLDERS = 7, FILES = 8;

	/**
	 * A new folder for each test; every copied clip and made folder lives under its root.
	 */
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	/**
	 * Copies a raw resource to iDir/iName; REPLACE_EXISTING lets a name be written again without
	 * failing.
	 */
	private File gif(File iDir, String iName, int iRawId) throws Exception {
		File file = new File(iDir, iName);
		try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(iRawId)) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return file;
	}

	/** Opens the radial toolbar of the button iButtonId and taps its button iIndex. */
	private static void toolbar(MovesExplorerActivity iActivity, int iButtonId, int iIndex) {
		// Clicking the button opens its radial toolbar, and the 200 ms idle gives it time to set
		// up its buttons before they are read.
		iActivity.findViewById(iButtonId).performClick();
		Host.idle(200);
		// The toolbar's mButtons list is indexed by the constants above, for example DEMO = 4 and
		// GALLERY = 6.
		List<View> buttons = ReflectionHelpers.getField(ReflectionHelpers.getField(iActivity, "mRadialToolbar"), "mButtons");
		View button = buttons.get(iIndex);
		// A down and an up event 10 ms apart at (1,1), inside the button's bounds, make a tap
		// through the touch path.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
		Host.idle(300);
	}

	private static <T> T filesDialog(MovesExplorerActivity iActivity) {
		// The generic return lets callers assign the dialog to the type they expect; a mismatch
		// fails with ClassCastException at that assignment.
		return ReflectionHelpers.getField(iActivity, "mFilesDialog");
	}

	/** Taps row iPosition of a dialog's list. */
	private static void tapRow(ListView iList, int iPosition) {
		// Passes the row's newly built view, with position and id both set to iPosition.
		iList.performItemClick(iList.getAdapter().getView(iPosition, null, iList), iPosition, iPosition);
		Host.idle(300);
	}

	/** Draws the dialog's window once, as the screen does (the host draws nothing by itself); true if its frames view was drawn. */
	private static boolean draw(Dialog iDialog) {
		View root = iDialog.getWindow().getDecorView();
		// The cast fails for any dialog other than a PreviewDialog.
		BasicFramesView view = ((PreviewDialog) iDialog).getFramesView();
		// Sets the view's refresh flag before drawing; the result is true only if the draw cleared
		// it.
		view.needToRefresh();
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		return !view.isNeedToRefresh();
	}

	private static String path(MovesExplorerActivity iActivity) {
		// Joins the activity's folder and file name into one path for comparison with the started
		// file.
		return new File(iActivity.getPath(), iActivity.getFileName()).getPath();
	}

	@Test
	public void viewIntentAndPathExtrasOpenTheFile() throws Exception {
		File file = gif(mFolder.getRoot(), "clip.gif", R.raw.neymar);
		MovesExplorerActivity activity = Host.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
		assertEquals(file.getPath(), path(activity));
		assertEquals(file.getPath(), activity.getFramesView().getFilePath());
		assertTrue(activity.getFramesView().isDecoded());
		// Destroys the first activity so the next start builds a new one. The application is the
		// same, so Host does not reset the settings or the demo index.
		Host.controller.pause().stop().destroy();

		File other = gif(mFolder.getRoot(), "other.gif", R.raw.vturn);
		// A MAIN intent whose "path" and "file" extras name the folder and the file.
		activity = Host.start(new Intent(Intent.ACTION_MAIN).putExtra("path", other.getParent()).putExtra("file", "other.gif"));
		assertEquals(other.getPath(), activity.getFramesView().getFilePath());
		assertTrue(activity.getFramesView().isDecoded());
	}

	@Test
	public void demoDialogListsTheClipsAndOpensOne() {
		MovesExplorerActivity activity = Host.start(null);
		toolbar(activity, R.id.left_top_btn, DEMO);
		BaseItemsDialog<?> dialog = filesDialog(activity);
		// The demo dialog must list exactly five clips.
		assertTrue(Host.waitFor(() -> dialog.getItemsAmount() == 5, 5000));
		ListView list = dialog.getListView();
		for (int i = 0; i < 5; i++) {
			int row = i;
			// Each of the five thumbnails must load: not null and not the shared updating bitmap.
			assertTrue(Host.waitFor(() -> {
				Bitmap thumbnail = ((ItemImageView) list.getAdapter().getView(row, null, list).findViewById(R.id.ofd_item_image)).getImageBitmap();
				return thumbnail != null && thumbnail != ImagesList.getUpdatingBitmap();
			}, 5000));
		}

		// A long press on row 2's image opens its context menu. Entry 0 shows a message that must
		// contain that row's text.
		list.getAdapter().getView(2, null, list).findViewById(R.id.ofd_item_image).performLongClick();
		Host.idle(300);
		BaseItemsDialog<ItemText> menu = ReflectionHelpers.getField(dialog, "mContextMenuDialog");
		tapRow(menu.getListView(), 0);
		assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.messageText) != null, 5000));
		assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageText)).getText().toString().contains(dialog.getItemValue(2).getText()));
		ShadowDialog.getLatestDialog().dismiss();

		// Tapping the row opens the clip and closes the dialog. The static index becomes 2, which
		// Host sets back to 0 at the start of the next test.
		tapRow(dialog.getListView(), 2);
		assertTrue(Host.waitFor(() -> activity.getFramesView().isDecoded(), 10000));
		assertFalse(dialog.isShowing());
		assertEquals(2, ReflectionHelpers.<Integer>getStaticField(MovesExplorerActivity.class, "mDefaultResourceIndex").intValue());
	}

	@Test
	public void favouritesAndRecentsAreKeptOpenedAndCleared() throws Exception {
		File file = gif(mFolder.getRoot(), "fav.gif", R.raw.neymar);
		MovesExplorerActivity activity = Host.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
		// Adds the opened fav.gif to the favourites before the activity is destroyed.
		toolbar(activity, R.id.left_top_btn, ADD_FAVOURITE);
		Host.controller.pause().stop().destroy();

		File other = gif(mFolder.getRoot(), "other.gif", R.raw.vturn);
		MovesExplorerActivity restarted = Host.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(other)));
		toolbar(restarted, R.id.left_top_btn, RECENTS);
		BaseFilesListDialog recents = filesDialog(restarted);
		// After the restart with other.gif, the recents list holds both opened files, and the
		// title shows the count in parentheses.
		assertTrue(Host.waitFor(() -> recents.getList() != null && recents.getList().size() == 2, 5000));
		assertTrue(recents.getList().toString().contains("fav.gif"));
		String title = restarted.getString(R.string.open_recent_files_dialog_title);
		TextView shown = recents.findViewById(R.id.title_text);
		assertEquals(title + " (2)", shown.getText().toString().trim());
		ListView list = recents.getListView();
		// Removes row 1 through its remove button and confirms; the list shrinks to one and the
		// title count follows.
		list.getAdapter().getView(1, null, list).findViewById(R.id.ofd_remove_btn).performClick();
		Host.idle(300);
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		assertTrue(Host.waitFor(() -> recents.getList().size() == 1, 5000));
		assertEquals(title + " (1)", shown.getText().toString().trim());
		recents.dismiss();
		Host.idle(300);

		toolbar(restarted, R.id.left_top_btn, FAVOURITES);
		BaseFilesListDialog favourites = filesDialog(restarted);
		assertTrue(Host.waitFor(() -> favourites.getList() != null && favourites.getList().size() == 1, 5000));
		tapRow(favourites.getListView(), 0);
		// The single favourite opens fav.gif again.
		assertTrue(Host.waitFor(() -> file.getPath().equals(restarted.getFramesView().getFilePath()) && restarted.getFramesView().isDecoded(), 10000));

		// Entry 1 of the release submenu is confirmed. The activity started afterwards must have
		// an empty favourites list, so the clearing has to survive a restart.
		restarted.onOptionsItemSelected(new RoboMenuItem(R.id.release_submenu_item));
		BaseItemsDialog<?> menu = ReflectionHelpers.getField(restarted, "mContextMenuDialog");
		assertTrue(Host.waitFor(() -> menu.getItemsAmount() >= 2, 5000));
		tapRow(menu.getListView(), 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		Host.idle(300);
		Host.controller.pause().stop().destroy();

		List<?> kept = ReflectionHelpers.getField(Host.start(null), "mFavouriteFilesList");
		assertTrue(kept.isEmpty());
	}

	/** The row of a file dialog that shows iName. */
	private static int row(BaseFilesListDialog iDialog, String iName) {
		// Waits up to 5 s for the name to appear, then returns its index, or -1 if it is no longer
		// listed.
		assertTrue(Host.waitFor(() -> iDialog.getList() != null && iDialog.getList().toString().contains(iName), 5000));
		for (int i = 0; i < iDialog.getList().size(); i++) {
			if (iDialog.getList().get(i).toString().contains(iName)) {
				return i;
			}
		}
		return -1;
	}

	/** Long-presses the image of row iPosition and taps the context menu entry that starts with iText. */
	private static void contextMenu(BaseFilesListDialog iDialog, int iPosition, String iText) {
		// A text id of 0 makes the match go by text prefix.
		contextMenu(iDialog, iPosition, iText, 0);
	}

	/** Long-presses the image of row iPosition and taps the context menu entry with the text iText or iTextId. */
	private static void contextMenu(BaseFilesListDialog iDialog, int iPosition, String iText, int iTextId) {
		ListView list = iDialog.getListView();
		list.getAdapter().getView(iPosition, null, list).findViewById(R.id.ofd_item_image).performLongClick();
		Host.idle(300);
		BaseItemsDialog<ItemText> menu = ReflectionHelpers.getField(iDialog, "mContextMenuDialog");
		for (int i = 0; i < menu.getItemsAmount(); i++) {
			ItemText item = menu.getItemValue(i);
			// A nonzero iTextId matches on the id alone; otherwise the entry's text must start
			// with iText. If no entry matches, the test fails with AssertionError.
			if (iTextId != 0 ? item.getTextId() == iTextId : item.getText().startsWith(iText)) {
				tapRow(menu.getListView(), i);
				return;
			}
		}
		throw new AssertionError(iText + " not offered");
	}

	@Test
	public void filesManagerRenamesMovesAndRemovesFoldersManagerAndFolderSteps() throws Exception {
		File dir = mFolder.newFolder("clips");
		// The clips folder holds a, b and c plus a sub folder with e.gif.
		File a = gif(dir, "a.gif", R.raw.neymar);
		File b = gif(dir, "b.gif", R.raw.vturn);
		gif(dir, "c.gif", R.raw.soleturn);
		File dst = mFolder.newFolder("dst");
		File sub = new File(dir, "sub");
		assertTrue(sub.mkdir());
		File e = gif(sub, "e.gif", R.raw.soleturn);
		MovesExplorerActivity activity = Host.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(a)));

		// Long presses on the next and previous file buttons move from a.gif to b.gif and back,
		// within the folder of the opened file.
		activity.findViewById(R.id.nextFileButton).performLongClick();
		assertTrue(Host.waitFor(() -> b.getPath().equals(activity.getFramesView().getFilePath()) && activity.getFramesView().isDecoded(), 10000));
		activity.findViewById(R.id.prevFileButton).performLongClick();
		assertTrue(Host.waitFor(() -> a.getPath().equals(activity.getFramesView().getFilePath()) && activity.getFramesView().isDecoded(), 10000));

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.files_manager_item));
		BaseFilesListDialog files = filesDialog(activity);
		contextMenu(files, row(files, "c.gif"), activity.getString(R.string.ofd_rename_text));
		Dialog input = ShadowDialog.getLatestDialog();
		((EditText) input.findViewById(R.id.inputEdit)).setText("d");
		input.findViewById(R.id.positiveButton).performClick();
		Host.idle(300);
		assertTrue(new File(dir, "d.gif").exists());

		contextMenu(files, row(files, "d.gif"), null, R.string.ofd_move_file_text);
		PathInputDialog move = (PathInputDialog) ShadowDialog.getLatestDialog();
		// Calls the move listener directly with the target folder path. The file must then exist
		// in dst and no longer in clips.
		assertTrue(ReflectionHelpers.<PathInputDialog.OnPathInputListener>getField(move, "mOnPathInputListener").onInput(move, dst.getPath()));
		assertTrue(new File(dst, "d.gif").exists());
		assertFalse(new File(dir, "d.gif").exists());
		Host.idle(600);

		// Deletes b.gif through its menu entry and the confirm button.
		contextMenu(files, row(files, "b.gif"), null, R.string.ofd_delete_file_text);
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		Host.idle(300);
		assertFalse(b.exists());
		files.dismiss();
		Host.idle(300);

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.folders_manager_item));
		BaseFilesListDialog folders = filesDialog(activity);
		int subRow = row(folders, "sub");
		tapRow(folders.getListView(), subRow);
		folders.findViewById(R.id.positiveButton).performClick();
		Host.idle(300);
		// Both paths are compared canonically, so different spellings of the same folder still
		// match.
		assertEquals(sub.getCanonicalPath(), new File(activity.getPath()).getCanonicalPath());
		// next file opens a clip of the picked folder
		activity.findViewById(R.id.nextFileButton).performLongClick();
		assertTrue(Host.waitFor(() -> e.getPath().equals(activity.getFramesView().getFilePath()) && activity.getFramesView().isDecoded(), 10000));
	}

	@Test
	public void findFilesListsTheMatchesAndWarnsOnAnEmptyPattern() throws Exception {
		File dir = mFolder.newFolder("search");
		gif(dir, "goal1.gif", R.raw.neymar);
		assertTrue(new File(dir, "sub").mkdir());
		gif(new File(dir, "sub"), "goal2.gif", R.raw.vturn);
		gif(dir, "other.gif", R.raw.vturn);
		// goal.txt matches the pattern but is not a GIF; only the two goal GIFs, one of them in
		// sub, are expected below.
		assertTrue(new File(dir, "goal.txt").createNewFile());
		MovesExplorerActivity activity = Host.start(null);

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.find_file_item));
		FileInputDialog find = (FileInputDialog) ShadowDialog.getLatestDialog();
		((EditText) find.findViewById(R.id.fileNameEdit)).setText("");
		find.findViewById(R.id.positiveButton).performClick();
		Host.idle(300);
		// An empty pattern gives only the warning toast.
		assertEquals(activity.getString(R.string.find_files_non_empty_pattern_warning_text), ShadowToast.getTextOfLatestToast());

		// Calls the find listener directly with the folder and the pattern "goal"; the results
		// dialog replaces mFilesDialog, so the wait polls for its type.
		ReflectionHelpers.<FileInputDialog.OnFileInputListener>getField(find, "mOnFileInputListener").onFileInput(find, dir.getPath(), "goal", "");
		assertTrue(Host.waitFor(() -> filesDialog(activity) instanceof BaseFilesListDialog, 10000));
		BaseFilesListDialog found = filesDialog(activity);
		assertTrue(Host.waitFor(() -> found.getList() != null && found.getList().size() == 2, 5000));
		assertTrue(found.getList().toString().contains("goal1.gif") && found.getList().toString().contains("goal2.gif"));
	}

	/** The host's media store: the videos listed in sVideos, on the external volume. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Static, so the list outlives one test and is cleared before it is filled.
		 */
		static final List<File> sVideos = new ArrayList<>();

		@Override
		public Cursor query(Uri iUri, String[] iProjection, String iSelection, String[] iArgs, String iOrder) {
			// Each row holds two values, an id counting from 1 and the path. MatrixCursor.addRow
			// throws unless the projection has two columns. Any URI other than the external video
			// one gets an empty cursor.
			MatrixCursor cursor = new MatrixCursor(iProjection);
			if (iUri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) {
				for (int i = 0; i < sVideos.size(); i++) {
					cursor.addRow(new Object[] { i + 1, sVideos.get(i).getPath() });
				}
			}
			return cursor;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri iUri) { return null; }
		@Override public Uri insert(Uri iUri, ContentValues iValues) { return null; }
		@Override public int delete(Uri iUri, String iSelection, String[] iArgs) { return 0; }
		@Override public int update(Uri iUri, ContentValues iValues, String iSelection, String[] iArgs) { return 0; }
	}

	@Test
	public void galleryGroupsTheMediaStoreVideosAndShowsEmptyWhenNone() throws Exception {
		MovesExplorerActivity activity = Host.start(null);
		toolbar(activity, R.id.left_top_btn, GALLERY);
		BaseItemsDialog<?> empty = filesDialog(activity);
		// Before the provider is registered, the gallery title ends with ": 0" and lists no
		// groups.
		assertTrue(Host.waitFor(() -> empty.getTitle().endsWith(": 0"), 5000));
		assertEquals(0, empty.getItemsAmount());
		empty.dismiss();
		Host.idle(300);

		MediaProvider.sVideos.clear();
		for (String name : new String[] { "banana.gif", "apple.gif", "avocado.gif" }) {
			MediaProvider.sVideos.add(gif(mFolder.getRoot(), name, R.raw.vturn));
		}
		// Registers the provider under the media store authority, so the next gallery query
		// reaches it.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		toolbar(activity, R.id.left_top_btn, GALLERY);
		BaseItemsDialog<ItemText> gallery = filesDialog(activity);
		// The three videos form two groups by first letter: apple and avocado under A, banana
		// under B.
		assertTrue(Host.waitFor(() -> gallery.getTitle().endsWith(": 3") && gallery.getItemsAmount() == 2, 5000));
		assertEquals("A", gallery.getItemValue(0).getText());
		assertEquals("B", gallery.getItemValue(1).getText());

		tapRow(gallery.getListView(), 0);
		BaseFilesListDialog group = (BaseFilesListDialog) ShadowDialog.getLatestDialog();
		assertTrue(Host.waitFor(() -> group.getList() != null && group.getList().size() == 2, 5000));
		// The A group lists apple.gif before avocado.gif.
		assertTrue(group.getList().get(0).toString().contains("apple.gif") && group.getList().get(1).toString().contains("avocado.gif"));
	}

	@Test
	public void previewPlaysStepsMovesToTheNextItemAndShowsInfo() {
		MovesExplorerActivity activity = Host.start(null);
		toolbar(activity, R.id.left_top_btn, DEMO);
		BaseItemsDialog<ItemText> demo = filesDialog(activity);
		assertTrue(Host.waitFor(() -> demo.getItemsAmount() == 5, 5000));
		ListView list = demo.getListView();
		// A plain click on row 1's image opens the preview dialog rather than the clip.
		list.getAdapter().getView(1, null, list).findViewById(R.id.ofd_item_image).performClick();
		assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof PreviewDialog, 5000));
		PreviewDialog preview = (PreviewDialog) ShadowDialog.getLatestDialog();
		BasicFramesView view = preview.getFramesView();
		assertTrue(Host.waitFor(() -> view.isDecoded() && view.getFramesAmount() > 1, 10000));
		assertTrue(preview.getTitle().endsWith(demo.getItemValue(1).getText()));
		// The preview's frames view must be drawn, as draw reports.
		assertTrue(draw(preview));

		preview.findViewById(R.id.next_button).performClick();
		assertTrue(Host.waitFor(() -> view.getCurrentFrameIndex() == 1, 5000));
		Host.idle(300);
		assertTrue(draw(preview));
		preview.findViewById(R.id.prev_button).performClick();
		assertTrue(Host.waitFor(() -> view.getCurrentFrameIndex() == 0, 5000));

		preview.findViewById(R.id.playBtn).performClick();
		// Each poll draws the preview while it plays, and the wait succeeds once playback passes
		// frame 1.
		assertTrue(Host.waitFor(() -> draw(preview) && view.getCurrentFrameIndex() > 1, 15000));
		preview.findViewById(R.id.playBtn).performClick();
		assertTrue(Host.waitFor(() -> !view.isPlaying(), 5000));

		// Long presses on the next and previous file buttons move the preview to demo items 2 and
		// 1, seen in its title.
		preview.findViewById(R.id.nextFileButton).performLongClick();
		assertTrue(Host.waitFor(() -> preview.getTitle().endsWith(demo.getItemValue(2).getText()) && view.isDecoded(), 10000));
		preview.findViewById(R.id.prevFileButton).performLongClick();
		assertTrue(Host.waitFor(() -> preview.getTitle().endsWith(demo.getItemValue(1).getText()) && view.isDecoded(), 10000));

		preview.findViewById(R.id.file_info_button).performClick();
		// The info dialog is a new dialog whose message must not be empty.
		assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != preview, 5000));
		assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageText)).getText().length() > 0);
	}
}
