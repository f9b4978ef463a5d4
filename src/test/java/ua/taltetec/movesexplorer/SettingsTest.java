/*
 * Drives the settings screen and the help dialogs through the main activity's own controls under
 * Robolectric. Each settings test starts the main activity with Host.start and takes the settings
 * intent the main activity fires. It opens that intent with openSettings, changes preferences by
 * clicking their list rows, hands control back with closeSettings, and then checks the main
 * screen. openSettings and closeSettings work as a pair: together they move both activities
 * through pause, stop, restart and resume in the order a real switch between them would.
 * tapRadialButton and clickPreference are package-visible so other tests can reuse them.
 */
package ua.taltetec.movesexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.List;

import com.sromku.polygon.Point;
import com.sromku.polygon.Polygon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import ua.taltetec.helpers.BasicImageButton;
import ua.taltetec.helpers.ClockButton;
import ua.taltetec.helpers.DynamicTextView;
import ua.taltetec.movesexplorer.controls.RadialRelativeLayout;
import ua.taltetec.movesexplorer.dialogs.MainHelpDialog;
import ua.taltetec.movesexplorer.dialogs.PreviewHelpDialog;
import ua.taltetec.movesexplorer.dialogs.RadialToolbarDialog;
import ua.taltetec.openfiledialog.BaseItemsDialog;
import ua.taltetec.openfiledialog.BasicHelpDialog;

/** Settings through the radial toolbar; help from the menu and from the preview (reached through the radial open toolbar). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Test
	public void radialSettingsButtonStoresAndAppliesSettings() {
		MovesExplorerActivity activity = Host.start(null);
		activity.findViewById(R.id.topToolbarBtn).performClick();
		Host.idle(100);
		RadialToolbarDialog toolbar = (RadialToolbarDialog) ShadowDialog.getLatestDialog();
		// each icon is centred on its segment
		RadialRelativeLayout layout = (RadialRelativeLayout) toolbar.findViewById(R.id.toolbar_layout);
		// Button 2 is checked against polygon 2 of the private mPolygons list, read by reflection,
		// so each button index maps to the segment at the same index.
		View button = layout.getButtons().get(2);
		Point centre = ReflectionHelpers.<List<Polygon>>getField(layout, "mPolygons").get(2).getCenter();
		// The 2 px tolerance allows for layout positions being whole pixels while the polygon
		// centre is not.
		assertEquals(centre.x, button.getLeft() + button.getWidth() / 2f, 2);
		assertEquals(centre.y, button.getTop() + button.getHeight() / 2f, 2);
		// Segment 0 leads to the settings; the intent is only recorded by the shadow, so
		// openSettings has to start it by hand.
		tapRadialButton(toolbar, 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		ActivityController<PreferencesActivity> settings = openSettings(intent);
		assertFalse(settings.get().findPreference("openGlOutputPref").isEnabled());
		// Clicking a two-state row flips it; the later checks show the radial toolbar turned off
		// and the orientation lock turned on.
		clickPreference(settings.get(), "radialToolbarPref");
		clickPreference(settings.get(), "lockOrientationPref");
		clickPreference(settings.get(), "textColorPref");
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		((ViewGroup) ((ViewGroup) shadowOf(picker).getView()).getChildAt(0)).getChildAt(4).performClick();
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		closeSettings(settings);

		// These checks follow closeSettings because only there is the main activity resumed to
		// read the new settings.
		assertEquals(Color.RED, ((DynamicTextView) activity.findViewById(R.id.filenameTextView)).getTextColor());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		activity.findViewById(R.id.topToolbarBtn).performClick();
		Host.idle(100);
		// With the radial toolbar off, the same top button shows a popup window and no new
		// RadialToolbarDialog.
		assertNotNull(shadowOf(activity.getApplication()).getLatestPopupWindow());
		assertFalse(ShadowDialog.getLatestDialog() instanceof RadialToolbarDialog);
	}

	@Test
	public void themeAndClockSecondsAreReadBackFromTheSettingsMenu() {
		MovesExplorerActivity activity = Host.start(null);
		// The options menu leads to the same settings activity as radial segment 0.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.preferences_item));
		ActivityController<PreferencesActivity> settings = openSettings(shadowOf(activity).getNextStartedActivity());
		clickPreference(settings.get(), "showSecondsFlagPref");
		Preference theme = settings.get().findPreference("colorThemePref");
		// The theme is chosen by calling the preference's change listener directly with the
		// CT_COLA value, as a list choice would; true means the listener accepted it.
		assertTrue(theme.getOnPreferenceChangeListener().onPreferenceChange(theme, Preferences.EColorTheme.CT_COLA.getValue()));
		closeSettings(settings);

		assertTrue(((ClockButton) activity.findViewById(R.id.right_top_btn)).isShowSeconds());
		// The face colour asserted here is the one this test expects for the CT_COLA theme.
		assertEquals(Color.rgb(210, 14, 2), ((BasicImageButton) activity.findViewById(R.id.nextFrameBtn)).getFaceColor());
	}

	@Test
	public void helpMenuAndPreviewHelpShowRowsWithIconsAndText() {
		MovesExplorerActivity activity = Host.start(null);
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.help_item));
		Host.idle(300);
		assertHelpRow((MainHelpDialog) ShadowDialog.getLatestDialog(), activity.getString(R.string.btn_gallery_text));
		// Dismissed so that the next getLatestDialog can only return a dialog opened after this
		// point.
		ShadowDialog.getLatestDialog().dismiss();

		activity.findViewById(R.id.left_top_btn).performClick();
		Host.idle(100);
		// Segment 4 of the left radial toolbar opens the items dialog; previewing item 1 then
		// brings up the screen with the help button.
		tapRadialButton((RadialToolbarDialog) ShadowDialog.getLatestDialog(), 4);
		assertTrue(((BaseItemsDialog<?>) ShadowDialog.getLatestDialog()).doItemPreview(1));
		Host.idle(300);
		ShadowDialog.getLatestDialog().findViewById(R.id.help_button).performClick();
		Host.idle(300);
		assertHelpRow((PreviewHelpDialog) ShadowDialog.getLatestDialog(), activity.getString(R.string.btn_left_text));
	}

	/** Row 1 (after the title) shows the expected text beside its icon. */
	private static void assertHelpRow(BasicHelpDialog iHelp, String iText) {
		assertTrue(iHelp.isShowing());
		ListView list = iHelp.getListView();
		// Row 0 is the title. getView with a null convertView builds a fresh row, so its text and
		// image can be read without laying out the list.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals(iText, ((TextView) row.findViewById(R.id.ofd_item_text)).getText().toString());
		assertNotNull(((ImageView) row.findViewById(R.id.ofd_item_image)).getDrawable());
	}

	/** Starts the settings screen over the main one, as the host does. */
	private static ActivityController<PreferencesActivity> openSettings(Intent iIntent) {
		// Fails at once if the intent targets any activity other than the settings.
		assertEquals(PreferencesActivity.class.getName(), iIntent.getComponent().getClassName());
		// The main activity pauses before the settings are set up and stops after, the order
		// Android uses when one activity covers another.
		Host.controller.pause();
		ActivityController<PreferencesActivity> result = Robolectric.buildActivity(PreferencesActivity.class, iIntent).setup();
		Host.controller.stop();
		return result;
	}

	/** Leaves the settings screen: the main one comes back. */
	private static void closeSettings(ActivityController<PreferencesActivity> iSettings) {
		// Reverses openSettings: the settings pause, the main activity restarts and resumes, then
		// the settings stop and are destroyed.
		iSettings.pause();
		Host.controller.restart().resume();
		iSettings.stop().destroy();
		Host.idle(300);
	}

	static void clickPreference(PreferencesActivity iSettings, String iKey) {
		ListView list = iSettings.getListView();
		ListAdapter adapter = list.getAdapter();
		Preference preference = iSettings.findPreference(iKey);
		for (int i = 0; i < adapter.getCount(); i++) {
			// Matches by identity with the Preference object, then clicks through the ListView so
			// the preference's own click handling runs.
			if (adapter.getItem(i) == preference) {
				list.performItemClick(adapter.getView(i, null, list), i, i);
				return;
			}
		}
		// A key whose preference is not among the adapter's rows fails the test, with the key as
		// the message.
		throw new AssertionError(iKey);
	}

	/** Touches the toolbar inside the ring segment of button iIndex, found by the layout's own hit test. */
	static void tapRadialButton(RadialToolbarDialog iToolbar, int iIndex) {
		RadialRelativeLayout layout = (RadialRelativeLayout) iToolbar.findViewById(R.id.toolbar_layout);
		// Scans the layout on a 4 px grid, row by row, and asks findButton which segment a down
		// event there falls in; the first hit of iIndex is used.
		for (int y = 0; y < layout.getHeight(); y += 4) {
			for (int x = 0; x < layout.getWidth(); x += 4) {
				long time = SystemClock.uptimeMillis();
				MotionEvent down = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0);
				if (layout.findButton(down) == iIndex) {
					// The dialog must consume the down, or the up that follows would not complete
					// the tap.
					assertTrue(iToolbar.onTouchEvent(down));
					iToolbar.onTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
					Host.idle(100);
					return;
				}
			}
		}
		throw new AssertionError("no segment " + iIndex);
	}
}
