package ua.taltetec.movesexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import ua.taltetec.movesexplorer.dialogs.RadialToolbarDialog;
import ua.taltetec.openfiledialog.BaseItemsDialog;
import ua.taltetec.viewutils.Frame;
import ua.taltetec.viewutils.GifDecoder3;

/** J32: the clip and the settings come back after recreation and after a restart; exit finishes the activity. */
@RunWith(RobolectricTestRunner.class)
public class StateTest {
	@Test
	public void clipAndSettingsComeBackAndExitFinishes() {
		MovesExplorerActivity activity = Host.start(null);
		activity.findViewById(R.id.left_top_btn).performClick();
		Host.idle(100);
		SettingsTest.tapRadialButton((RadialToolbarDialog) ShadowDialog.getLatestDialog(), 4);
		((BaseItemsDialog<?>) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
		Host.waitFor(() -> activity.getFramesView().isDecoded(), 30000);
		activity.findViewById(R.id.mirrorModeBtn).performClick();
		int frames = new GifDecoder3(40, Frame.FrameMode.FM_BITMAP).read(activity.getResources().openRawResource(R.raw.soleturn), 0);
		assertEquals(frames, activity.getFramesView().getFramesAmount());

		Host.controller.recreate();
		MovesExplorerActivity recreated = Host.controller.get();
		Host.waitFor(() -> recreated.getFramesView().isDecoded(), 30000);
		assertEquals(frames, recreated.getFramesView().getFramesAmount());
		assertTrue(recreated.getFramesView().isMirrored());

		recreated.onOptionsItemSelected(new RoboMenuItem(R.id.exit_item));
		assertTrue(recreated.isFinishing());
		Host.controller.pause().stop().destroy();
		// A new process starts with the settings object at its defaults.
		PreferencesActivity.getData().reset();
		MovesExplorerActivity restarted = Host.start(null);
		assertEquals(frames, restarted.getFramesView().getFramesAmount());
		assertTrue(restarted.getFramesView().isMirrored());
	}
}
