/*
 * Hosts the settings screen and a static hub for app-wide preferences. One shared Preferences
 * object lives for the whole process, and each activity registers itself with it at construction
 * and unregisters in onDestroy. onCreate initialises that data and then disables the OpenGL output
 * option on emulators or where the GL version is below 2.0. Lifecycle callbacks are forwarded to
 * static listeners set from outside, so other code can react without subclassing. Static helpers
 * refresh the visible list after the data changes and write colour choices back before reloading
 * the colour set.
 */
package ua.taltetec.movesexplorer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import net.margaritov.preference.colorpicker.ColorPickerPreference;

import ua.taltetec.gl.GlHelper;
import ua.taltetec.helpers.Helpers;
import ua.taltetec.movesexplorer.misc.OnPreferencesCloseDialogListener;

public class PreferencesActivity extends PreferenceActivity {

	// Allowed save GIF frame dimensions
	public static final int MaxSaveGifFrameWidth = 320;
	public static final int MinSaveGifFrameWidth = 32;
	public static final int MaxSaveGifFrameHeight = 320;
	public static final int MinSaveGifFrameHeight = 32;

	// Information dialogs
	public static final float FrameInfoDialogSizeMm = 50f;
	public static final float PreviewDialogSizeMm = 50f;

	/**
	 * Created once with the class and shared by every instance, so its contents outlive any single
	 * activity.
	 */
	private static Preferences mPreferences = new Preferences();
	/**
	 * The listener slots are static: there is one listener per event for all instances, and
	 * setting a new one replaces the previous one.
	 */
	private static OnStartListener mOnStartListener = null;
	private static OnPostResumeListener mOnPostResumeListener = null;
	private static OnPauseListener mOnPauseListener = null;
	private static OnStopListener mOnStopListener = null;

	/**
	 * Extensions are lower-case and have no leading dot.
	 */
	public static final String[] SupportedExtensions = { "3g2", "3gp", "3gp2",
			"3gpp", "3gpp2", "3p2", "asf", "avi", "divx", "drc", "dvx", "gif",
			"gifv", "f4v", "flv", "h264", "k3g", "m1v", "m2v", "m4e", "m4p",
			"m4v", "mjpg", "mkv", "mng", "mov", "mp2", "mp4", "mpe", "mpeg",
			"mpeg1", "mpg", "mpv", "mpv2", "mxf", "nsv", "ogv", "qt", "rm",
			"rmvb", "roq", "svi", "swf", "ts", "viv", "vob", "webm", "wmv",
			"xvid", "yuv" };

	/**
	 * isDestroyed is overridden to return this flag, which onDestroy sets before calling the base
	 * class.
	 */
	private boolean mIsDestroyed = false;

	public PreferencesActivity() {
		super();

		// Registered in the constructor, before onCreate runs, so the shared data already points
		// to this instance while it is being created. onDestroy resets it to null.
		getData().setPreferencesActivity(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any failure here, including one in the base onCreate, is only printed, so the screen can
		// open partly set up instead of crashing.
		try {
			super.onCreate(savedInstanceState);

			PreferencesActivity.getData().init(this, savedInstanceState);

			boolean isEmulatorFlag = Helpers.isEmulator();
			// OpenGL ES 2.0 or later is required for OpenGL output
			boolean isCorrectGlFlag = GlHelper.initVersion(this) >= 0x20000;

			// Emulators are excluded whatever GL version they report, and nothing is disabled when
			// there is no preference manager.
			if ((isEmulatorFlag || !isCorrectGlFlag)
					&& (getPreferenceManager() != null)) {
				Preference pref = getPreferenceManager()
						.findPreference("openGlOutputPref");

				if (pref != null) {
					pref.setEnabled(false);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		mIsDestroyed = true;

		PreferencesActivity.getData().setPreferencesActivity(null);

		super.onDestroy();
	}

	public static Preferences getData() {
		return mPreferences;
	}

	public static boolean isAdvancedLogging() {
		return getData().isAdvancedLogging();
	}

	@SuppressWarnings("deprecation")
	public static void refresh(PreferencesActivity pa) {
		if ((pa != null) && !pa.isDestroyed()) {
			try {
				ListAdapter adapter = pa.getPreferenceScreen().getRootAdapter();

				if ((adapter != null) && (adapter instanceof BaseAdapter)) {
					((BaseAdapter) adapter).notifyDataSetChanged();
				}
			} catch (Exception e) {
				AppHelper.showErrorMessage(pa, "PreferencesActivity.refresh",
						e, "", new OnPreferencesCloseDialogListener(pa));
			}
		}
	}

	/**
	 * Stores an Integer colour under the preference's key. If the commit succeeds and the
	 * preference is a colour picker shown inside this activity, it then reloads the colour set
	 * from the preference's SharedPreferences. Only that full path returns true. A missing key or
	 * editor, a non-Integer value or a failed commit returns false without saving. Another
	 * preference type or context also returns false, but the value has already been saved by then.
	 */
	public static boolean updateColorPref(Preference preference,
			Object newValue) {
		boolean result = false;
		String key = (preference != null) ? preference.getKey() : null;

		if ((key != null) && (newValue != null)
				&& (newValue instanceof Integer)) {
			int newColor = (Integer) newValue;
			SharedPreferences.Editor editor = preference.getEditor();

			if (editor != null) {
				editor.putInt(key, newColor);

				// commit writes synchronously and reports success, so the reload below reads the
				// new value.
				if (editor.commit()) {
					if (preference instanceof ColorPickerPreference) {
						Context preferencesContext = preference.getContext();

						if ((preferencesContext != null)
								&& (preferencesContext instanceof PreferencesActivity)) {
							getData().getColorPreferences(preferencesContext,
									preference.getSharedPreferences());
							result = true;
						}
					}
				}
			}
		}

		return result;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Each forwarder runs after the base method, so listeners see the activity already in its
		// new lifecycle state.
		if (getOnStartListener() != null) {
			getOnStartListener().onStart(this);
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();

		if (getOnPostResumeListener() != null) {
			getOnPostResumeListener().onPostResume(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (getOnPauseListener() != null) {
			getOnPauseListener().onPause(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (getOnStopListener() != null) {
			getOnStopListener().onStop(this);
		}
	}

	@Override
	public boolean isDestroyed() {
		return mIsDestroyed;
	}

	public static OnStartListener getOnStartListener() {
		return mOnStartListener;
	}

	public static void setOnStartListener(OnStartListener value) {
		mOnStartListener = value;
	}

	public static OnPostResumeListener getOnPostResumeListener() {
		return mOnPostResumeListener;
	}

	public static void setOnPostResumeListener(OnPostResumeListener value) {
		mOnPostResumeListener = value;
	}

	public static OnPauseListener getOnPauseListener() {
		return mOnPauseListener;
	}

	public static void setOnPauseListener(OnPauseListener value) {
		mOnPauseListener = value;
	}

	public static OnStopListener getOnStopListener() {
		return mOnStopListener;
	}

	public static void setOnStopListener(OnStopListener value) {
		mOnStopListener = value;
	}

	public static interface OnStartListener {
		void onStart(PreferencesActivity sender);
	}

	public static interface OnPostResumeListener {
		void onPostResume(PreferencesActivity sender);
	}

	public static interface OnPauseListener {
		void onPause(PreferencesActivity sender);
	}

	public static interface OnStopListener {
		void onStop(PreferencesActivity sender);
	}
}
