/*
 * Opens each dialog and popup of the activity through its own private show method and checks that
 * the window is showing and, for dialogs, laid out with a size. Reflection reaches the methods,
 * and dismissAll closes what is shown and resets the Robolectric record between calls.
 */
package ua.taltetec.movesexplorer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.PopupWindow;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.robolectric.shadows.ShadowDialog;

/** Every dialog and popup that a job opens shows, with its controls, when the app's own method opens it after the start. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
	/**
	 * Each name is a private no-argument method of MovesExplorerActivity that must leave a showing
	 * dialog.
	 */
	private static final String[] DIALOGS = {"showOpenFileDialog", "showOpenDemoDialog", "showGalleryDialog",
			"showFindFilesDialog", "showHelpDialog", "showFileInfoDialog", "showLibraryInfoDialog", "showSystemInfoDialog",
			"showMoveToTimeDialog", "showMoveToFrameDialog", "showFrameInfoDialog", "showSaveDialog", "showDownloadFileDialog",
			"showDownloadYoutubeDialog", "showWebDialog", "showReleaseContextMenuDialog", "showInfoContextMenuDialog",
			"showFoldersManager", "showFilesManager",
			"showRadialCommonToolbar", "showRadialOpenToolbar"};
	/**
	 * These methods take the anchor view the popup is shown against.
	 */
	private static final String[] POPUPS = {"showFrameBaseQuickAction", "showGalleryBaseQuickAction",
			"showRangeModeBaseQuickAction"};

	@Test
	public void eachDialogAndPopupShows() throws Exception {
		MovesExplorerActivity activity = Host.start(null);
		dismissAll();
		for (String name : DIALOGS) {
			Method method = MovesExplorerActivity.class.getDeclaredMethod(name);
			method.setAccessible(true);
			method.invoke(activity);
			Host.idle(200);
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(name, dialog != null && dialog.isShowing());
			View content = dialog.getWindow().getDecorView();
			// A positive size shows the content was laid out, not just created.
			assertTrue(name, content.getWidth() > 0 && content.getHeight() > 0);
			dismissAll();
		}
		// The same frame button anchors every popup.
		View anchor = activity.findViewById(R.id.frameBtn);
		for (String name : POPUPS) {
			Method method = MovesExplorerActivity.class.getDeclaredMethod(name, View.class);
			method.setAccessible(true);
			method.invoke(activity, anchor);
			Host.idle(200);
			// Popups are not dialogs, so they are found through the application's shadow instead
			// of ShadowDialog.
			PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
			assertNotNull(name, popup);
			assertTrue(name, popup.isShowing());
			popup.dismiss();
			// The longer wait lets the dismissal finish before the next popup opens.
			Host.idle(300);
		}
	}

	private static void dismissAll() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
		Host.idle(100);
		// After the reset, the latest dialog seen by the next check can only be one the next call
		// opened.
		ShadowDialog.reset();
	}
}
