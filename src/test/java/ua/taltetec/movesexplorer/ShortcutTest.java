/*
 * Checks the launcher shortcut pinned from the shortcut menu item. The first test opens a
 * temporary GIF, sets mirror, range, speed and zoom, and pins a shortcut. It then ends the
 * activity and starts a new one from the shortcut's intent, expecting every setting back. The
 * second test pins twice for the demo clip and expects the second request to update the single
 * pinned shortcut with no new confirmation dialog. pinShortcut is the shared path: menu item,
 * confirm button, then the pinned list read back from ShortcutManager.
 */
package ua.taltetec.movesexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.widget.ImageView;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import ua.taltetec.viewutils.BasicFramesView;

/** The shortcut menu pins a launcher shortcut carrying the clip with its range, zoom, speed and mirror; starting it reopens them. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {
	/**
	 * Gives each test a fresh folder for the clip file, removed after the test.
	 */
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	@Test
	public void shortcutReopensClipWithRangeZoomSpeedAndMirror() throws Exception {
		File clip = StateTest.newClip(mFolder);
		MovesExplorerActivity activity = Host.start(StateTest.viewIntent(clip));
		BasicFramesView view = activity.getFramesView();
		activity.findViewById(R.id.mirrorModeBtn).performClick();
		// Arguments are minimum, current and maximum frame index, as the assertions after the
		// restart show.
		view.setFramesRange(2, 4, 6, false);
		view.setSpeedScale(2f);
		view.setZoomData(1.5, 0, 0, false);

		Intent intent = pinShortcut(activity).getIntent();
		// Mirroring is switched off again after pinning, so a mirrored picture after the restart
		// can only come from the shortcut's intent.
		activity.findViewById(R.id.mirrorModeBtn).performClick();
		assertFalse(view.isMirrored());
		Host.controller.pause().stop().destroy();
		activity = Host.start(intent);
		view = activity.getFramesView();
		assertEquals(clip.getName(), activity.getFileName());
		assertEquals(2, view.getMinFrameIndex());
		assertEquals(4, view.getFrameIndex());
		assertEquals(6, view.getMaxFrameIndex());
		assertEquals(2f, view.getSpeedScale(), 1e-3);
		assertEquals(1.5, view.getZoomScale(), 1e-3);
		assertTrue(view.isMirrored());
		ImageView mirror = activity.findViewById(R.id.mirrorModeBtn);
		// While mirrored, the button shows the unmirror icon.
		assertEquals(R.drawable.btn_unmirror_light, shadowOf(mirror.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void secondShortcutOfSameClipUpdatesItWithoutAsking() {
		MovesExplorerActivity activity = Host.start(null);
		pinShortcut(activity);
		Dialog confirm = ShadowDialog.getLatestDialog();
		activity.getFramesView().setFramesRange(1, 3, 5, false);

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.shortcut_item));
		Host.idle(200);
		// The same dialog object as after the first pin means the second request opened no
		// confirmation.
		assertSame(confirm, ShadowDialog.getLatestDialog());
		List<ShortcutInfo> shortcuts = activity.getSystemService(ShortcutManager.class).getPinnedShortcuts();
		assertEquals(1, shortcuts.size());
		// The current index was set to 3 above, and the index extra is expected as the string "4",
		// one above the zero-based index.
		assertEquals("4", shortcuts.get(0).getIntent().getStringExtra("index"));
	}

	/** Makes the shortcut through the menu, confirms it and returns the one pinned. */
	private static ShortcutInfo pinShortcut(MovesExplorerActivity iActivity) {
		iActivity.onOptionsItemSelected(new RoboMenuItem(R.id.shortcut_item));
		Host.idle(200);
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		Host.idle(200);
		List<ShortcutInfo> shortcuts = iActivity.getSystemService(ShortcutManager.class).getPinnedShortcuts();
		assertEquals(1, shortcuts.size());
		return shortcuts.get(0);
	}
}
