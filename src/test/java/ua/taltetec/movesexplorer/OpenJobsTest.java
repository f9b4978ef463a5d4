package ua.taltetec.movesexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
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
import ua.taltetec.openfiledialog.BaseItemsDialog;
import ua.taltetec.openfiledialog.FileInputDialog;

/** J4, J12-J17: finding and opening clips, from the app's start through its own menus and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class OpenJobsTest {
	/** Buttons of the open toolbar. */
	private static final int FAVOURITES = 1, RECENTS = 2, ADD_FAVOURITE = 3, DEMO = 4, GALLERY = 6, FOLDERS = 7, FILES = 8;

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	private File gif(File iDir, String iName, int iRawId) throws Exception {
		File file = new File(iDir, iName);
		try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(iRawId)) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return file;
	}

	/** Opens the radial toolbar of the button iButtonId and taps its button iIndex. */
	private static void toolbar(MovesExplorerActivity iActivity, int iButtonId, int iIndex) {
		iActivity.findViewById(iButtonId).performClick();
		Host.idle(200);
		List<View> buttons = ReflectionHelpers.getField(ReflectionHelpers.getField(iActivity, "mRadialToolbar"), "mButtons");
		View button = buttons.get(iIndex);
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
		Host.idle(300);
	}

	private static <T> T filesDialog(MovesExplorerActivity iActivity) {
		return ReflectionHelpers.getField(iActivity, "mFilesDialog");
	}

	/** Taps row iPosition of a dialog's list. */
	private static void tapRow(ListView iList, int iPosition) {
		iList.performItemClick(iList.getAdapter().getView(iPosition, null, iList), iPosition, iPosition);
		Host.idle(300);
	}

	private static String path(MovesExplorerActivity iActivity) {
		return new File(iActivity.getPath(), iActivity.getFileName()).getPath();
	}

	@Test
	public void viewIntentAndPathExtrasOpenTheFile() throws Exception {
		File file = gif(mFolder.getRoot(), "clip.gif", R.raw.neymar);
		MovesExplorerActivity activity = Host.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
		assertEquals(file.getPath(), path(activity));
		assertEquals(file.getPath(), activity.getFramesView().getFilePath());
		Host.controller.pause().stop().destroy();

		File other = gif(mFolder.getRoot(), "other.gif", R.raw.vturn);
		activity = Host.start(new Intent(Intent.ACTION_MAIN).putExtra("path", other.getParent()).putExtra("file", "other.gif"));
		assertEquals(other.getPath(), activity.getFramesView().getFilePath());
	}

	@Test
	public void demoDialogListsTheClipsAndOpensOne() {
		MovesExplorerActivity activity = Host.start(null);
		toolbar(activity, R.id.left_top_btn, DEMO);
		BaseItemsDialog<?> dialog = filesDialog(activity);
		assertTrue(Host.waitFor(() -> dialog.getItemsAmount() == 5, 5000));

		tapRow(dialog.getListView(), 2);
		assertTrue(Host.waitFor(() -> activity.getFramesView().isDecoded(), 10000));
		assertFalse(dialog.isShowing());
		assertEquals(2, ReflectionHelpers.<Integer>getStaticField(MovesExplorerActivity.class, "mDefaultResourceIndex").intValue());
	}

	@Test
	public void favouritesAndRecentsAreKeptOpenedAndCleared() throws Exception {
		File file = gif(mFolder.getRoot(), "fav.gif", R.raw.neymar);
		MovesExplorerActivity activity = Host.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
		toolbar(activity, R.id.left_top_btn, ADD_FAVOURITE);
		Host.controller.pause().stop().destroy();

		File other = gif(mFolder.getRoot(), "other.gif", R.raw.vturn);
		MovesExplorerActivity restarted = Host.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(other)));
		toolbar(restarted, R.id.left_top_btn, RECENTS);
		BaseFilesListDialog recents = filesDialog(restarted);
		assertTrue(Host.waitFor(() -> recents.getList() != null && recents.getList().size() == 2, 5000));
		assertTrue(recents.getList().toString().contains("fav.gif"));
		recents.dismiss();
		Host.idle(300);

		toolbar(restarted, R.id.left_top_btn, FAVOURITES);
		BaseFilesListDialog favourites = filesDialog(restarted);
		assertTrue(Host.waitFor(() -> favourites.getList() != null && favourites.getList().size() == 1, 5000));
		tapRow(favourites.getListView(), 0);
		assertTrue(Host.waitFor(() -> file.getPath().equals(restarted.getFramesView().getFilePath()) && restarted.getFramesView().isDecoded(), 10000));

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
}
