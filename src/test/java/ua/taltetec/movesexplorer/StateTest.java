/*
 * Checks that the opened file, its frame range and mirror state come back after activity
 * recreation and after a full restart, and that the recent files list holds the clip. newClip and
 * viewIntent build a GIF in a temporary folder and a VIEW intent for it; ShortcutTest reuses both.
 * The restart is simulated by destroying the activity and resetting the settings object before a
 * new start.
 */
package ua.taltetec.movesexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import ua.taltetec.movesexplorer.dialogs.RadialToolbarDialog;
import ua.taltetec.openfiledialog.BaseFilesListDialog;
import ua.taltetec.viewutils.BasicFramesView;

/** The file, its range, the recent files and the settings come back after recreation and after a restart; exit finishes the activity. */
@RunWith(RobolectricTestRunner.class)
public class StateTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	@Test
	public void fileRangeListsAndSettingsComeBackAndExitFinishes() throws Exception {
		File clip = newClip(mFolder);
		MovesExplorerActivity activity = Host.start(viewIntent(clip));
		// Minimum 1, current 3, maximum 5; assertClipAndRange expects exactly these back.
		activity.getFramesView().setFramesRange(1, 3, 5, false);
		activity.findViewById(R.id.mirrorModeBtn).performClick();
		// The mirror state is recorded as observed rather than assumed, and assertClipAndRange
		// compares against it.
		boolean mirrored = activity.getFramesView().isMirrored();

		Host.controller.recreate();
		MovesExplorerActivity recreated = Host.controller.get();
		// The recreated activity decodes the clip again, so the test waits up to 30000 ms before
		// checking.
		Host.waitFor(() -> recreated.getFramesView().isDecoded(), 30000);
		Host.idle(300);
		assertClipAndRange(recreated, clip, mirrored);

		recreated.onOptionsItemSelected(new RoboMenuItem(R.id.exit_item));
		assertTrue(recreated.isFinishing());
		Host.controller.pause().stop().destroy();
		// A new process starts with the settings object at its defaults.
		PreferencesActivity.getData().reset();
		MovesExplorerActivity restarted = Host.start(null);
		assertClipAndRange(restarted, clip, mirrored);
		restarted.findViewById(R.id.left_top_btn).performClick();
		Host.idle(100);
		// Segment 2 of the left radial toolbar opens the recent files list, which should hold only
		// the one clip.
		SettingsTest.tapRadialButton((RadialToolbarDialog) ShadowDialog.getLatestDialog(), 2);
		BaseFilesListDialog recents = (BaseFilesListDialog) ShadowDialog.getLatestDialog();
		assertEquals(1, recents.getListView().getAdapter().getCount());
	}

	/** A GIF clip file in the folder. */
	static File newClip(TemporaryFolder iFolder) throws Exception {
		File result = iFolder.newFile("clip.gif");
		// REPLACE_EXISTING is needed because newFile has already created the empty file.
		Files.copy(Host.class.getClassLoader().getResourceAsStream("res/raw/soleturn.gif"), result.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return result;
	}

	static Intent viewIntent(File iFile) {
		return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(iFile), "image/gif");
	}

	private static void assertClipAndRange(MovesExplorerActivity iActivity, File iClip, boolean iMirrored) {
		BasicFramesView view = iActivity.getFramesView();
		assertEquals(iClip.getName(), iActivity.getFileName());
		assertEquals(1, view.getMinFrameIndex());
		assertEquals(3, view.getFrameIndex());
		assertEquals(5, view.getMaxFrameIndex());
		assertEquals(iMirrored, view.isMirrored());
	}
}
