/*
 * Holds the app's settings in memory (a color theme, many ARGB colors, boolean flags, a default
 * zoom and a dialog border offset) and moves them between memory, Android SharedPreferences and a
 * preference screen. The reset and resetColors methods fill in defaults, and the theme picks the
 * two button colors that several other colors are derived from. getPreferences loads values from
 * storage, and setPreferences with updateColors writes them back. init binds a
 * PreferencesActivity, loads its XML screen and pushes the current values into its widgets. The
 * activity and both change listeners must be set before init, because every widget update reads
 * them. Choosing a theme on that screen resets all colors to the theme's defaults, refreshes the
 * widgets and commits the result.
 */
package ua.taltetec.movesexplorer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceManager;
import android.view.ViewGroup.LayoutParams;

import java.util.HashMap;
import java.util.Map;

import net.margaritov.preference.colorpicker.ColorPickerPreference;

import ua.taltetec.common.ExHelper;
import ua.taltetec.helpers.Helpers;
import ua.taltetec.movesexplorer.misc.OnPreferencesCloseDialogListener;

public class Preferences {
	
	/**
	 * These flags are loaded by getPreferences and mostly saved by setPreferences. reset gives
	 * each its default. The gesture and sensors modes are never read from storage, so they change
	 * only through their setters or reset.
	 */
	private boolean mFilePreviewFlag;
	private boolean mShortcutConfirmationFlag;
	private boolean mLockBackButtonFlag;
	private boolean mLockOrientationFlag;
	private boolean mAvailLockWakeFlag;
	private boolean mVibrationFlag;
	private boolean mMirrorMode;
	private boolean mGestureMode;
	private boolean mPanModeFlag;
	private boolean mStatisticsVisible;
	private boolean mRepeatMode;
	private boolean mRotateMode;
	private boolean mSensorsMode;
	private boolean mColoredMode;
	private boolean mShowSecondsFlag;
	private boolean mShowModeChangeMessagesFlag;
	private boolean mShowPlaybackPerformanceFlag;
	private boolean mAdvancedLoggingFlag;
	
	/**
	 * Drives resetColors and getPatternId. It must be assigned before resetColors runs, because
	 * the button colors are chosen from it.
	 */
	private EColorTheme mColorTheme;
	/**
	 * resetColors sets this color, but nothing shown loads it from or saves it to
	 * SharedPreferences, so it always holds the fixed default.
	 */
	private int mBkColor;
	private int mButtonsFaceColor;
	private int mTitleImageColor;
	private int mMenuButtonsFaceColor;
	private int mDialogItemsColor;
	private int mNoButtonsFaceColor;
	private int mYesButtonsFaceColor;
	private int mGestureColor;
	private int mTextColor;
	private int mTextShadowColor;
	private int mTextBkColor;
	private int mBackgroundColor;
	private int mMessagesBackgroundColor;
	private int mCropRectColor;
	private int mCropRectDragColor;
	private int mShadeColor;
	private int mSaveProgressBarColor;
	private int mProgressColor;
	private int mProgressTextColor;
	private int mProgressTextShadowColor;
	private int mScrollSignColor;
	private int mRadialMenuBorderColor;
	private int mRadialMenuBackgroundColor;
	
	/**
	 * Set only through setDialogBorderOffset or reset. Neither it nor mDefaultZoom is read from
	 * storage or written to it.
	 */
	private int mDialogBorderOffset = 0;
	private float mDefaultZoom = 1;

	private boolean mOpenGlOutputFlag = false;

	/**
	 * Stays null until init or setPreferencesActivity is called. While it is null, every method
	 * that touches the preference screen does nothing.
	 */
	private PreferencesActivity mPreferencesActivity = null;
	/**
	 * Installed on plain preferences by updatePref(String). If it is still null at that point,
	 * those preferences end up with no change listener.
	 */
	private OnPreferenceChangeListener mPreferenceChangeListener = null;
	/**
	 * Installed on every color picker by updateColorPreferences. It must be set before init for
	 * color edits to be observed.
	 */
	private OnPreferenceChangeListener mColorPreferenceChangeListener = null;

	/**
	 * Only getPreferences and reset change this flag (default true). It has no setter and is not
	 * written by setPreferences.
	 */
	private boolean mRadialToolbarFlag;

	/**
	 * Starts with the CT_BLUE theme colors and default flags, so a fresh object is usable before
	 * anything is loaded from storage.
	 */
	public Preferences() {
		reset();
	}

	/**
	 * The theme picks the buttons face and menu buttons face colors first. Title, gesture and
	 * progress colors are then copied or scaled from them, so that branch must stay ahead of the
	 * derived assignments. All other colors are fixed and do not depend on the theme. Any
	 * user-customised colors are overwritten.
	 */
	public void resetColors() {
        if (getColorTheme() == EColorTheme.CT_WINE) {
            mButtonsFaceColor = Helpers.scaleColor(1.2f, Color.rgb(114, 47, 55));
            mMenuButtonsFaceColor = Color.rgb(235, 194, 175);
        } else if (getColorTheme() == EColorTheme.CT_TITAN) {
            mButtonsFaceColor = Color.rgb(118, 120, 117);
            mMenuButtonsFaceColor = Color.rgb(120, 157, 220);
        } else if (getColorTheme() == EColorTheme.CT_SPRING) {
            mButtonsFaceColor = Color.argb(255, 88, 154, 0);
            mMenuButtonsFaceColor = Color.rgb(253,192,30);
        } else if (getColorTheme() == EColorTheme.CT_COLA) {
            mButtonsFaceColor = Color.rgb(210, 14, 2);
            mMenuButtonsFaceColor = Color.rgb(255, 255, 255);
        } else if (getColorTheme() == EColorTheme.CT_MYSTIC) {
            mButtonsFaceColor = Color.rgb(96, 46, 171);
            mMenuButtonsFaceColor = Color.rgb(128, 255, 128);
        } else if (getColorTheme() == EColorTheme.CT_ORANGE) {
            mButtonsFaceColor = Color.rgb(255, 149, 7);
            mMenuButtonsFaceColor = Color.rgb(48, 164, 4);
        } else if (getColorTheme() == EColorTheme.CT_AMANITA) {
            mButtonsFaceColor = Color.rgb(243, 29, 28);
            mMenuButtonsFaceColor = Color.rgb(254, 242, 238);
        } else if (getColorTheme() == EColorTheme.CT_TIGER) {
            mButtonsFaceColor = Color.rgb(232, 142, 35);
            mMenuButtonsFaceColor = Color.rgb(235, 171, 57);
        } else if (getColorTheme() == EColorTheme.CT_LEOPARD) {
            mButtonsFaceColor = Color.rgb(179,127, 51);
            mMenuButtonsFaceColor = Color.rgb(148, 156, 79);
        } else if (getColorTheme() == EColorTheme.CT_BLOTS) {
            mButtonsFaceColor = Color.rgb(49, 138, 164);
            mMenuButtonsFaceColor = Color.rgb(251, 154, 154);
        } else {
    		// This fallback branch covers CT_BLUE and any theme not matched above.
    		mButtonsFaceColor = Helpers.scaleColor(1.2f, Color.rgb(59, 89, 152));
            mMenuButtonsFaceColor = Color.rgb(255, 255, 133);
        }
        // This reads the buttons face color just chosen above, so every theme gets a title image
        // color that is the scaleColor result of its own button color with factor 0.4.
        mTitleImageColor = Helpers.scaleColor(0.4f, getButtonsFaceColor());
        mDialogItemsColor = Color.rgb(255, 253, 208);
        mGestureColor = getMenuButtonsFaceColor();
        mProgressColor = getButtonsFaceColor();
        // The progress text color follows the progress color, which follows the buttons face
        // color. All three therefore start out equal after a reset.
        mProgressTextColor = getProgressColor();
        mProgressTextShadowColor = Color.argb(128, 6, 34, 104);
        
        mBkColor = Color.argb(96, 32, 32, 48);
        
        mNoButtonsFaceColor = Color.rgb(168, 24, 24);
        mYesButtonsFaceColor = Color.rgb(19, 117, 40);
        
    	mTextColor = Color.argb( 255, 224, 224, 220 );
    	mTextShadowColor = Color.argb( 160, 4, 4, 4 );
    	mTextBkColor = Color.TRANSPARENT;
    	
    	mMessagesBackgroundColor = Color.argb(255, 0, 16, 16);
    	
        mCropRectColor =  Color.WHITE;
        mCropRectDragColor = Color.YELLOW;
        
        mShadeColor = Color.argb(127, 0, 0, 0);
        
        mSaveProgressBarColor = Color.argb(255, 255, 128, 0);
        
        mScrollSignColor = Color.rgb(88, 76, 76);
        // Both radial menu colors come from the scroll sign color, so they stay consistent with it
        // until a stored value replaces them.
        mRadialMenuBorderColor = mScrollSignColor;
    	mRadialMenuBackgroundColor = Helpers.scaleColor(0.25f, mScrollSignColor);
        
    	mBackgroundColor = Helpers.alphaColor(220, Helpers.scaleColor(0.6f, Color.rgb(59, 89, 152)));
	}

	/**
	 * The theme is reset before resetColors because resetColors reads getColorTheme. Doing it the
	 * other way round would keep the previous theme's button colors.
	 */
	public void reset() {
		mColorTheme = EColorTheme.DefaultValue;
		resetColors();
		
    	mDialogBorderOffset = 0;
    	mDefaultZoom = 1.00f;
    	
    	// The OpenGL flag goes through its setter, while the other flags are assigned directly.
    	setOpenGlOutput(false);
    	
    	mRadialToolbarFlag = true;
    	mFilePreviewFlag = false;
    	mShortcutConfirmationFlag = true;
    	mLockBackButtonFlag = false;
    	mLockOrientationFlag = false;
    	mAvailLockWakeFlag = false;
    	mVibrationFlag = false;
    	mMirrorMode = false;
    	mGestureMode = false;
    	mPanModeFlag = false;
    	mStatisticsVisible = true;
    	mRepeatMode = true;
    	mRotateMode = false;
    	mSensorsMode = false;
    	mColoredMode = true;
    	mShowSecondsFlag = false;
    	mShowModeChangeMessagesFlag = false;
    	mShowPlaybackPerformanceFlag = false;
    	mAdvancedLoggingFlag = false;
	}
	
	/**
	 * nativeInt values equal the declaration order 0 to 10. The ordinal string from getValue
	 * therefore converts back to the same constant: CT_TITAN gives "2", and convert("2") gives
	 * CT_TITAN again.
	 */
	public static enum EColorTheme {
		CT_BLUE(0)
		,CT_WINE(1)
		,CT_TITAN(2)
		,CT_SPRING(3)
		,CT_COLA(4)
		,CT_MYSTIC(5)
		,CT_ORANGE(6)
		,CT_AMANITA(7)
		,CT_TIGER(8)
		,CT_LEOPARD(9)
		,CT_BLOTS(10)
		;
		
		public static final EColorTheme DefaultValue = CT_BLUE;
		
		/**
		 * Any value outside 0 to 10 maps to DefaultValue (CT_BLUE), so stored garbage never yields
		 * a null theme. For example, convert(11) and convert(-1) both return CT_BLUE.
		 */
		public static EColorTheme convert( int value ) {
			EColorTheme cur;
			switch ( value ) {
			case 0:
				cur = CT_BLUE;
				break;
			case 1:
				cur = CT_WINE;
				break;
			case 2:
				cur = CT_TITAN;
				break;
			case 3:
				cur = CT_SPRING;
				break;
			case 4:
				cur = CT_COLA;
				break;
			case 5:
				cur = CT_MYSTIC;
				break;
			case 6:
				cur = CT_ORANGE;
				break;
			case 7:
				cur = CT_AMANITA;
				break;
			case 8:
				cur = CT_TIGER;
				break;
			case 9:
				cur = CT_LEOPARD;
				break;
			case 10:
				cur = CT_BLOTS;
				break;
			default:
				cur = DefaultValue;
			}
			return cur;
		}
		/**
		 * Non-numeric or null text makes parseInt throw, and the catch turns that into
		 * DefaultValue. For example, convert("abc") returns CT_BLUE, while convert("10") returns
		 * CT_BLOTS.
		 */
		public static EColorTheme convert( String value ) {
			EColorTheme cur;
			
			try {
				cur = EColorTheme.convert( Integer.parseInt(value) );	
			} catch (Throwable e) {
				cur = DefaultValue;
			}	
			return cur;
		}
		
		/**
		 * This is the string form stored under "colorThemePref" and used as the list preference
		 * value.
		 */
		public String getValue() {
			return Integer.toString(ordinal());
		}
		
		final int nativeInt;
		EColorTheme(int _nativeInt) {
	         nativeInt = _nativeInt;
	    }

		/**
		 * Returns the difference of nativeInt values, or -1 for null. For example,
		 * CT_TIGER.compare(CT_AMANITA) is 8 - 7 = 1, and CT_ORANGE.compare(CT_AMANITA) is 6 - 7 =
		 * -1.
		 */
		public int compare( EColorTheme ct ) {
			return ct != null ? (nativeInt - ct.nativeInt) : -1;
		}
	};
	
	/**
	 * Runs when the user picks a theme on the screen. Returning false tells the Android preference
	 * framework not to keep the new value, so the change only takes effect when the editor commit
	 * succeeds.
	 */
	private OnPreferenceChangeListener mColorThemePreferenceChangeListener = new OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference , Object newValue) {
			boolean result = false;
			// A new value that is not a String, or a missing activity, leaves everything unchanged
			// and rejects the change.
			if (getPreferencesActivity() != null
				&& preference != null
				&& newValue != null
				&& newValue instanceof String ) {
				mColorTheme = EColorTheme.convert( newValue.toString() );
				// Picking a theme discards every custom color, not just the two theme-dependent
				// ones, because resetColors rewrites all of them.
				resetColors();
				updateColorPreferences();
				Context context = getPreferencesActivity().getBaseContext();
				SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences( context );
				SharedPreferences.Editor editor = prefs.edit();
				// The color values are written into this editor by the object returned from
				// PreferencesActivity.getData(), and the editor is committed on the next line.
				PreferencesActivity.getData().updateColors(getPreferencesActivity(), editor);
            	result = editor.commit();
            	if ( result ) {
            		// The buttons face picker is enabled or disabled only after a successful
            		// commit, so a failed write leaves its previous enabled state.
            		checkButtonsFaceColorPrefEnable();
            	}
			}	
			return result;
		}
	};
	
	/**
	 * A null activity makes this a no-op. Call setPreferenceChangeListener and
	 * setColorPreferenceChangeListener first, because the updatePref calls below read them.
	 */
	public void init(PreferencesActivity preferencesActivity, Bundle savedInstanceState) {
		if (preferencesActivity != null) {
	    	try {
	    		mPreferencesActivity = preferencesActivity;

	        	getPreferencesActivity().addPreferencesFromResource(R.xml.preferences);
	    		// This stretches the preference window to full width while letting its height wrap
	    		// its content.
	    		getPreferencesActivity().getWindow().setLayout(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
    		    
        		SharedPreferences Prefs = PreferenceManager.getDefaultSharedPreferences(getPreferencesActivity().getBaseContext());    	    
        		    		
        	    // Pushes every in-memory color and the theme into their widgets and installs the
        	    // listeners before the flag values are written.
        	    updateColorPreferences();
        		
        		SharedPreferences.Editor editor = Prefs.edit();
        		// The orientation lock only gets the listener here, with no value written. The
        		// file preview and shortcut keys get values written but no listener.
        		updatePref("lockOrientationPref");
        		editor.putBoolean("filePreviewPref",isFilePreview());                
        		editor.putBoolean("shortcutConfirmationPref",isShortcutConfirmation());                
        		updatePref("mirrorModePref");
        		editor.putBoolean("mirrorModePref",isMirrorMode());
        		updatePref("panModeFlagPref");
        		editor.putBoolean("panModeFlagPref",isPanMode());
        		updatePref("statisticsVisiblePref");
        		editor.putBoolean("statisticsVisiblePref",isStatisticsVisible());        		
        		updatePref("repeatModePref");
        		editor.putBoolean("repeatModePref",isRepeatMode());        		
        		updatePref("rotateModePref");
        		editor.putBoolean("rotateModePref",isRotateMode());        		
        		updatePref("coloredModePref");
        		editor.putBoolean("coloredModePref",isColoredMode());
        		editor.putBoolean("showSecondsFlagPref",isShowSeconds());
        		editor.putBoolean("showModeChangeMessagesFlagPref",isShowModeChangeMessages());        		
        		editor.putBoolean("showPlaybackPerformancePref",isShowPlaybackPerformance());        		
        		updatePref("advancedLoggingPref");
        		editor.putBoolean("advancedLoggingPref",isAdvancedLogging());                
        		
        		// Stores the in-memory flag values so that the checkboxes bound to these keys show
        		// them. The commit result is ignored.
        		editor.commit();
        		
        		checkButtonsFaceColorPrefEnable();
	    	} catch (Throwable e) {
	    		ExHelper.processException(e);
	    		AppHelper.showErrorMessage(getPreferencesActivity()
	    				, "PreferencesActivity.onCreate"
	    				, e , ""
	    				, new OnPreferencesCloseDialogListener(getPreferencesActivity()));
	    	}
		}
	}

	/**
	 * Only works once the activity is set, since each updatePref call checks it. The theme list is
	 * updated last, through the EColorTheme overload.
	 */
	protected void updateColorPreferences() {
		updatePref( "buttonsFaceColorPref", getButtonsFaceColor());
		updatePref( "titleImageColorPref", getTitleImageColor());
		updatePref( "menuButtonsFaceColorPref", getMenuButtonsFaceColor());
		updatePref( "dialogItemsColorPref", getDialogItemsColor());
		updatePref( "noButtonsFaceColorPref", getNoButtonsFaceColor());
		updatePref( "yesButtonsFaceColorPref", getYesButtonsFaceColor());
		updatePref( "gestureColorPref", getGestureColor() );
		
		updatePref( "textColorPref", getTextColor() );
		updatePref( "textShadowColorPref", getTextShadowColor() );
		updatePref( "textBkColorPref", getTextBkColor() );
		updatePref( "backgroundColorPref", getBackgroundColor() );
		updatePref( "messagesBackgroundColorPref", getMessagesBackgroundColor() );
		
		updatePref( "cropRectColorPref", getCropRectColor() );
		updatePref( "cropRectDragColorPref", getCropRectDragColor() );
		
		updatePref( "offcastAreaColorPref", getShadeColor() );		
		updatePref( "saveProgressBarColorPref", getSaveProgressBarColor() );
		
		updatePref( "progressColorPref", getProgressColor() );
		updatePref( "progressTextColorPref", getProgressTextColor() );
		updatePref( "progressTextShadowColorPref", getProgressTextShadowColor() );
		
		updatePref( "scrollSignColorPref", getScrollSignColor() );
		
		updatePref( "radialMenuBorderColorPref", getRadialMenuBorderColor() );
		updatePref( "radialMenuBackgroundColorPref", getRadialMenuBackgroundColor() );
		
		updatePref( getColorTheme() );
	}
        
    
	/**
	 * The findPreference result is cast to ColorPickerPreference. If the key belongs to a widget
	 * of another type, the cast fails and the error dialog is shown. A key that is absent from the
	 * screen is skipped silently.
	 */
	private void updatePref(String iName,int iColor) {
        if (getPreferencesActivity() != null) {
        	try {
        		ColorPickerPreference ColorPref = (ColorPickerPreference) getPreferencesActivity().findPreference(iName);
        		if (ColorPref != null) {
        			ColorPref.setOnPreferenceChangeListener( getColorPreferenceChangeListener() );
        			ColorPref.setValue(iColor);
        			// The preference row's background is redrawn with the chosen color, so the
        			// list shows each color without opening the picker.
        			ColorPref.setBackgroundDrawable(Helpers.createBackgroundDrawable(Color.BLACK, iColor, 0));
        		}        	
        	}
        	catch (Exception e) {
        		AppHelper.showErrorMessage(getPreferencesActivity()
        				, "PreferencesActivity.updatePref("+iName+","+iColor+")"
        				, e,"",new OnPreferencesCloseDialogListener(getPreferencesActivity()));
        	}
        }
	}
	
	/**
	 * The list value is set to the theme's ordinal string.
	 */
	private void updatePref(EColorTheme colorTheme ) {
		if ( getPreferencesActivity() != null) {
			try {
				ListPreference colorThemePref = (ListPreference) getPreferencesActivity().findPreference("colorThemePref");
				if (colorThemePref != null) {
					colorThemePref.setOnPreferenceChangeListener(mColorThemePreferenceChangeListener);
					colorThemePref.setValue(colorTheme.getValue() );
					// getEntry returns the label of the entry whose value was just set, so
					// setValue must come first. For CT_TITAN, the value is "2" and the title ends
					// with the label listed for "2".
					colorThemePref.setTitle(getPreferencesActivity().getString(R.string.color_theme_pref_title_text) + ": " + colorThemePref.getEntry());
				}
			}
			catch (Exception e) {
				AppHelper.showErrorMessage(getPreferencesActivity()
        				, "PreferencesActivity.updatePref("+colorTheme+")"
        				, e,"",new OnPreferencesCloseDialogListener(getPreferencesActivity()));
			}
		}
	}
	
	/**
	 * Only attaches the shared plain listener. It neither reads nor writes the preference's value.
	 */
	private void updatePref(String iName) {
		if ( getPreferencesActivity() != null) {
			try {
				Preference Pref = (Preference) getPreferencesActivity().findPreference(iName);
				if (Pref != null) {
					Pref.setOnPreferenceChangeListener( getPreferenceChangeListener() );				
				}
			}
			catch (Exception e) {
				AppHelper.showErrorMessage(getPreferencesActivity()
        				, "PreferencesActivity.updatePref("+iName+")"
        				, e,"",new OnPreferencesCloseDialogListener(getPreferencesActivity()));
			}			
		}
		
	}
	
	/**
	 * Each color falls back to its current in-memory value when the key is missing. A stored
	 * non-int value makes getInt throw, so any colors assigned before that point keep their new
	 * values. iContext is used only for the error dialog.
	 */
	public void getColorPreferences(Context iContext,SharedPreferences iPrefs) {
        if (iPrefs != null) {
        	try {
        		mButtonsFaceColor = iPrefs.getInt("buttonsFaceColorPref", getButtonsFaceColor());
        		mTitleImageColor = iPrefs.getInt("titleImageColorPref", getTitleImageColor());
        		mMenuButtonsFaceColor = iPrefs.getInt("menuButtonsFaceColorPref", getMenuButtonsFaceColor());
        		mDialogItemsColor = iPrefs.getInt("dialogItemsColorPref", getDialogItemsColor());
        		mNoButtonsFaceColor = iPrefs.getInt("noButtonsFaceColorPref", getNoButtonsFaceColor());
        		mYesButtonsFaceColor = iPrefs.getInt("yesButtonsFaceColorPref", getYesButtonsFaceColor());
        		mGestureColor = iPrefs.getInt("gestureColorPref", getGestureColor());
        		
        		mTextColor = iPrefs.getInt("textColorPref", getTextColor());
        		mTextShadowColor = iPrefs.getInt("textShadowColorPref", getTextShadowColor());
        		mTextBkColor = iPrefs.getInt("textBkColorPref", getTextBkColor());
        		mBackgroundColor =  iPrefs.getInt("backgroundColorPref", getBackgroundColor());
        		
        		mMessagesBackgroundColor =  iPrefs.getInt("messagesBackgroundColorPref", getMessagesBackgroundColor());
        		
        		mCropRectColor = iPrefs.getInt("cropRectColorPref", getCropRectColor());
        		mCropRectDragColor = iPrefs.getInt("cropRectDragColorPref", getCropRectDragColor());
        		
        		// The shade color is stored under the "offcastAreaColorPref" key, the same key
        		// that updateColors and updateColorPreferences use.
        		mShadeColor = iPrefs.getInt("offcastAreaColorPref", getShadeColor());
        		
        		mSaveProgressBarColor = iPrefs.getInt("saveProgressBarColorPref", getSaveProgressBarColor());

        		mProgressColor = iPrefs.getInt("progressColorPref", getProgressColor());
        		mProgressTextColor = iPrefs.getInt("progressTextColorPref", getProgressTextColor());
        		mProgressTextShadowColor = iPrefs.getInt("progressTextShadowColorPref", getProgressTextShadowColor());
        		
        		mScrollSignColor = iPrefs.getInt("scrollSignColorPref", getScrollSignColor());
        		mRadialMenuBorderColor = iPrefs.getInt("radialMenuBorderColorPref", getRadialMenuBorderColor());
        		mRadialMenuBackgroundColor = iPrefs.getInt("radialMenuBackgroundColorPref", getRadialMenuBackgroundColor());
        	}
        	catch (Exception e) {
        		AppHelper.showErrorMessage(iContext
        				, "PreferencesActivity.getColorPreferences"
        				, e , ""
        				, null);
        	}
        }
	}
	
	/**
	 * The theme is read first, but resetColors is not called. Colours missing from storage
	 * therefore keep whatever this object held before, not the loaded theme's defaults. The OpenGL
	 * flag and the next seven flags fall back to fixed defaults, while the rest fall back to their
	 * current values. The gesture and sensors flags, the border offset and the zoom are not read
	 * here.
	 */
	public void getPreferences(Context iContext, SharedPreferences iPrefs) {
		try {
	        if (iPrefs != null) {
	        	String sColorTheme;
	        	try {
	        		sColorTheme = iPrefs.getString("colorThemePref", getColorTheme().getValue());
	        		// A stored theme that is not a number fails parseInt. A theme stored with a
	        		// non-string type makes getString throw. Both cases fall to the inner catch
	        		// and select CT_BLUE, so the rest of the load still runs.
	        		mColorTheme = EColorTheme.convert(Integer.parseInt(sColorTheme));
	        	} catch (Throwable e) {
	        		mColorTheme = EColorTheme.DefaultValue;
	        	}
	        	// Colors are loaded after the theme, but against the colors already in memory, as
	        	// the comment above explains.
	        	getColorPreferences(iContext, iPrefs);
	        	setOpenGlOutput(iPrefs.getBoolean("openGlOutputPref",false));
	        	mRadialToolbarFlag = iPrefs.getBoolean("radialToolbarPref",true);
	        	mFilePreviewFlag = iPrefs.getBoolean("filePreviewPref",false);
	        	mShortcutConfirmationFlag = iPrefs.getBoolean("shortcutConfirmationPref",true);
	        	mLockBackButtonFlag = iPrefs.getBoolean("lockBackButtonPref",false);
	        	mLockOrientationFlag = iPrefs.getBoolean("lockOrientationPref",false);
	        	mAvailLockWakeFlag = iPrefs.getBoolean("availWakeLockPref",false);
	        	mVibrationFlag = iPrefs.getBoolean("availVibrationPref", false);
	        	// From here on, each flag uses its current value as the default. So when a key is
	        	// missing, whatever reset or an earlier load set is kept.
	        	mMirrorMode = iPrefs.getBoolean("mirrorModePref",isMirrorMode());
	        	mPanModeFlag = iPrefs.getBoolean("panModeFlagPref",isPanMode());
	        	mStatisticsVisible = iPrefs.getBoolean("statisticsVisiblePref",isStatisticsVisible());
	        	mRepeatMode = iPrefs.getBoolean("repeatModePref",isRepeatMode());
	        	mRotateMode = iPrefs.getBoolean("rotateModePref",isRotateMode());
	        	mColoredMode = iPrefs.getBoolean("coloredModePref",isColoredMode());
	        	mShowModeChangeMessagesFlag = iPrefs.getBoolean("showModeChangeMessagesFlagPref",isShowModeChangeMessages());
	        	mShowSecondsFlag = iPrefs.getBoolean("showSecondsFlagPref",isShowSeconds());
	        	mShowPlaybackPerformanceFlag = iPrefs.getBoolean("showPlaybackPerformancePref",isShowPlaybackPerformance());
	        	mAdvancedLoggingFlag = iPrefs.getBoolean("advancedLoggingPref",isAdvancedLogging());
	        }
		} catch (Exception e) {
    		AppHelper.showErrorMessage(iContext
    				, "PreferencesActivity.getPreferences"
    				, e , ""
    				, null);
		}
	}
	
	/**
	 * Writes the theme string and all stored colors into the caller's editor but does not commit.
	 * The caller decides when the write happens. A null context or editor skips everything.
	 */
	public void updateColors(Context iContext, SharedPreferences.Editor ioEdit) {
        if (iContext != null && ioEdit != null) {
        	try {
        		ioEdit.putString("colorThemePref" , getColorTheme().getValue());
        		ioEdit.putInt("buttonsFaceColorPref", getButtonsFaceColor());
           		ioEdit.putInt("titleImageColorPref", getTitleImageColor());
        		ioEdit.putInt("menuButtonsFaceColorPref", getMenuButtonsFaceColor());
        		ioEdit.putInt("dialogItemsColorPref", getDialogItemsColor());
        		ioEdit.putInt("noButtonsFaceColorPref", getNoButtonsFaceColor());
        		ioEdit.putInt("yesButtonsFaceColorPref", getYesButtonsFaceColor());
        		ioEdit.putInt("dialogItemsColorPref", getDialogItemsColor());
        		ioEdit.putInt("gestureColorPref", getGestureColor() );
        		
        		ioEdit.putInt("textColorPref", getTextColor() );
        		ioEdit.putInt("textShadowColorPref", getTextShadowColor() );
        		ioEdit.putInt("textBkColorPref", getTextBkColor() );
        		ioEdit.putInt("backgroundColorPref", getBackgroundColor() );
        		
        		ioEdit.putInt("messagesBackgroundColorPref", getMessagesBackgroundColor() );
        		
        		ioEdit.putInt("cropRectColorPref", getCropRectColor() );
        		ioEdit.putInt("cropRectDragColorPref", getCropRectDragColor() );
        		
        		ioEdit.putInt("offcastAreaColorPref", getShadeColor() );
        		
        		ioEdit.putInt("saveProgressBarColorPref", getSaveProgressBarColor() );
        		
        		ioEdit.putInt("progressColorPref", getProgressColor() );
        		ioEdit.putInt("progressTextColorPref", getProgressTextColor() );
        		ioEdit.putInt("progressTextShadowColorPref", getProgressTextShadowColor() );
        		
        		ioEdit.putInt("scrollSignColorPref", getScrollSignColor() );
        		
        		ioEdit.putInt("radialMenuBorderColorPref", getRadialMenuBorderColor() );
        		ioEdit.putInt("radialMenuBackgroundColorPref", getRadialMenuBackgroundColor() );
        	}
        	catch (Exception e) {
        		AppHelper.showErrorMessage(iContext
        				, "PreferencesActivity.updateColors"
        				, e , ""
        				, null);
        	}
        }
	}
	
	/**
	 * Returns the commit result, or false when ioPrefs is null or any step throws. Since
	 * updateColors needs a context, a null iContext still writes and commits the flags but leaves
	 * the theme and colors untouched.
	 */
	public boolean setPreferences(Context iContext, SharedPreferences ioPrefs ) {
		boolean result = false;
		
		if ( ioPrefs != null ) {
			try {
				SharedPreferences.Editor edit = ioPrefs.edit();
				if ( edit != null ) {
					updateColors(iContext, edit);
					edit.putBoolean("filePreviewPref", isFilePreview());
					edit.putBoolean("shortcutConfirmationPref", isShortcutConfirmation());
					edit.putBoolean("lockBackButtonPref", isLockBackButton());
					edit.putBoolean("lockOrientationPref", isLockOrientation());
					edit.putBoolean("availWakeLockPref", isAvailLockWake());
					edit.putBoolean("availVibrationPref", isVibration());
					edit.putBoolean("mirrorModePref", isMirrorMode());
					edit.putBoolean("panModeFlagPref", isPanMode());
					edit.putBoolean("statisticsVisiblePref", isStatisticsVisible() );
					edit.putBoolean("repeatModePref", isRepeatMode());
					edit.putBoolean("rotateModePref", isRotateMode());
					edit.putBoolean("coloredModePref", isColoredMode());
					edit.putBoolean("showModeChangeMessagesFlagPref", isShowModeChangeMessages());
					edit.putBoolean("showPlaybackPerformancePref", isShowPlaybackPerformance());
					edit.putBoolean("advancedLoggingPref", isAdvancedLogging());
					// commit writes synchronously, so its return value reflects whether the write
					// actually reached storage.
					result = edit.commit();
				}
			} catch (Exception e) {
				System.err.println( String.format("PreferencesActivity.setPreferences failed! %s.\n",e) );
	    		AppHelper.showErrorMessage(iContext
	    				, "PreferencesActivity.setPreferences"
	    				, e , ""
	    				, null);
			}
		}
		return result;
	}
	
	/**
	 * Passes the current activity, which may be null, to PreferencesActivity.refresh.
	 */
	public void refresh() {
		PreferencesActivity.refresh( getPreferencesActivity() );	
	}

	public PreferencesActivity getPreferencesActivity() {
		return mPreferencesActivity;
	}
	
	public void setPreferencesActivity(PreferencesActivity preferencesActivity) {
		mPreferencesActivity = preferencesActivity;
	}

	public OnPreferenceChangeListener getPreferenceChangeListener() {
		return mPreferenceChangeListener;
	}

	public void setPreferenceChangeListener( OnPreferenceChangeListener iValue) {
		mPreferenceChangeListener = iValue;
	}

	public OnPreferenceChangeListener getColorPreferenceChangeListener() {
		return mColorPreferenceChangeListener;
	}

	public void setColorPreferenceChangeListener( OnPreferenceChangeListener iValue) {
		mColorPreferenceChangeListener = iValue;
	}
	
	/**
	 * Builds a new map on every call, keyed by fixed names. It includes the current PatternId,
	 * which is 0 for themes without a pattern.
	 */
	public Map<String, Integer> getDialogColors() {
		Map<String, Integer> colors = new HashMap<String, Integer>();
        colors.put("TextColor", getTextColor());
        colors.put("TextShadowColor", getTextShadowColor() );
        colors.put("BackgroundColor", getBackgroundColor() );
        colors.put("ButtonsFaceColor", getButtonsFaceColor());
        colors.put("TitleImageColor", getTitleImageColor());
        colors.put("MenuButtonsFaceColor", getMenuButtonsFaceColor());
        colors.put("DialogItemsColor", getDialogItemsColor());
        colors.put("ProgressColor", getProgressColor());
        colors.put("NoButtonsFaceColor", getNoButtonsFaceColor());
        colors.put("YesButtonsFaceColor", getYesButtonsFaceColor());
        colors.put("GestureColor", getGestureColor());
        colors.put("PatternId", getPatternId());
		return colors;
	}

	/**
	 * Unlike getDialogColors, the border, buttons face and title colors here are fixed and ignore
	 * the theme. Both background entries are transparent, and ProgressColor reuses the text color.
	 */
	public Map<String, Integer> getContextMenuColors() {
		Map<String, Integer> colors = new HashMap<String, Integer>();
        colors.put("TextColor", getTextColor());
        colors.put("TextShadowColor", getTextShadowColor() );
        colors.put("BackgroundColor", Color.TRANSPARENT );
        colors.put("BkColor", Color.TRANSPARENT );
        colors.put("BorderColor", Color.rgb(71, 61, 61));
        colors.put("ButtonsFaceColor", Color.rgb(160, 136, 136));
        colors.put("TitleImageColor", Helpers.scaleColor(0.4f, Color.rgb(160, 136, 136)));
        colors.put("MenuButtonsFaceColor", getMenuButtonsFaceColor());
        colors.put("DialogItemsColor", getDialogItemsColor());
        colors.put("ProgressColor", getTextColor());
        return colors;
	}

	/**
	 * Only the four patterned themes have a drawable. Every other theme returns 0, which callers
	 * treat as "no pattern".
	 */
	public int getPatternId() {
		return getColorTheme() == EColorTheme.CT_AMANITA ? R.drawable.amanita_natural_pattern
				: getColorTheme() == EColorTheme.CT_TIGER ? R.drawable.tiger_skin_pattern
				: getColorTheme() == EColorTheme.CT_LEOPARD ? R.drawable.leopard_skin_pattern
				: getColorTheme() == EColorTheme.CT_BLOTS ? R.drawable.blots_pattern:0;
	}

	/**
	 * Returns null when the context is null, when the theme has no pattern, or when loading the
	 * resource throws. That last failure is reported through ExHelper and not rethrown.
	 */
	public Drawable getPattern(Context context) {
		if (context != null) {
			try {
				int patternId = getPatternId();
				if (patternId != 0)
					return context.getResources().getDrawable(patternId);
			} catch (Throwable e) {
				ExHelper.processException(e);
			}
		}
		return null;
	}

	/**
	 * Nothing changes while the activity is unset or the screen has no "buttonsFaceColorPref". For
	 * example, CT_ORANGE compares to CT_AMANITA as -1, so the picker is enabled, while CT_AMANITA
	 * itself compares as 0, so it is disabled.
	 */
	public void checkButtonsFaceColorPrefEnable() {
		if ( getPreferencesActivity() != null ) {
			Preference buttonsFaceColorPref = getPreferencesActivity().findPreference("buttonsFaceColorPref");
			if ( buttonsFaceColorPref != null ) {
				// Patterned themes (CT_AMANITA and later) don't allow a custom buttons face color
				buttonsFaceColorPref.setEnabled( mColorTheme.compare( EColorTheme.CT_AMANITA ) < 0);
			}
		}
	}
	
	/**
	 * The getters below return fields as they are. Colors are packed ARGB ints as built by
	 * android.graphics.Color.
	 */
	public EColorTheme getColorTheme() {
		return mColorTheme;
	}
	public int getBkColor() {
		return mBkColor;
	}
	public int getButtonsFaceColor() {
		return mButtonsFaceColor;
	}
	public int getTitleImageColor() {
		return mTitleImageColor;
	}
	public int getMenuButtonsFaceColor() {
		return mMenuButtonsFaceColor;
	}
	public int getDialogItemsColor() {
		return mDialogItemsColor;
	}
	public int getNoButtonsFaceColor() {
		return mNoButtonsFaceColor;
	}
	public int getYesButtonsFaceColor() {
		return mYesButtonsFaceColor;
	}
	public int getGestureColor() {
		return mGestureColor;
	}
	public int getTextColor() {
		return mTextColor;
	}
	public int getTextShadowColor() {
		return mTextShadowColor;
	}
	public int getTextBkColor() {
		return mTextBkColor;
	}
	public int getBackgroundColor() {
		return mBackgroundColor;
	}
	public int getMessagesBackgroundColor() {
		return mMessagesBackgroundColor;
	}
	public int getCropRectColor() {
		return mCropRectColor;
	}
	public int getCropRectDragColor() {
		return mCropRectDragColor;
	}
	public int getShadeColor() {
		return mShadeColor;
	}
	public int getSaveProgressBarColor() {
		return mSaveProgressBarColor;
	}
	public int getProgressColor() {
		return mProgressColor;
	}
	public int getProgressTextColor() {
		return mProgressTextColor;
	}
	public int getProgressTextShadowColor() {
		return mProgressTextShadowColor;
	}
	public int getScrollSignColor() {
		return mScrollSignColor;
	}
	public int getRadialMenuBorderColor() {
		return mRadialMenuBorderColor;
	}
	public int getRadialMenuBackgroundColor() {
		return mRadialMenuBackgroundColor;
	}
	public int getDialogBorderOffset() {
		return mDialogBorderOffset;
	}
	/**
	 * Changes memory only. The value is not persisted and is restored to 0 by reset.
	 */
	public void setDialogBorderOffset( int value ) {
		mDialogBorderOffset = value;
	}
	public float getDefaultZoom() {
		return mDefaultZoom;
	}
	/**
	 * reset restores 1.0. Nothing shown persists this value.
	 */
	public void setDefaultZoom(float value) {
		mDefaultZoom = value;
	}
	public boolean isOpenGlOutput() {
		return mOpenGlOutputFlag;
	}

	/**
	 * Loaded from "openGlOutputPref" with a default of false, but setPreferences does not write
	 * it.
	 */
	public void setOpenGlOutput(boolean value) {
		mOpenGlOutputFlag = value;		
	}
	public boolean isRadialToolbar() {
		return mRadialToolbarFlag;
	}
	public boolean isFilePreview() {
		return mFilePreviewFlag;
	}
	public boolean isShortcutConfirmation() {
		return mShortcutConfirmationFlag;
	}
	public boolean isLockBackButton() {
		return mLockBackButtonFlag;
	}
	public boolean isLockOrientation() {
		return mLockOrientationFlag;
	}
	public boolean isAvailLockWake() {
		return mAvailLockWakeFlag;
	}
	public boolean isVibration() {
		return mVibrationFlag;
	}
	public boolean isMirrorMode() {
		return mMirrorMode;
	}
	/**
	 * This setter and the mode setters below change memory only. The change reaches storage only
	 * when setPreferences is called later.
	 */
	public void setMirrorMode(boolean mode) {
		mMirrorMode = mode;
	}
	public boolean isGestureMode() {
		return mGestureMode;
	}
	/**
	 * Gesture mode is neither loaded nor saved, so its value lasts only as long as this object.
	 */
	public void setGestureMode(boolean mode) {
		mGestureMode = mode;
	}
	public boolean isPanMode() {
		return mPanModeFlag;
	}
	public void setPanMode(boolean mode) {
		mPanModeFlag = mode;
	}
	public boolean isStatisticsVisible() {
		return mStatisticsVisible;
	}
	public void setStatisticsVisible(boolean mode) {
		mStatisticsVisible = mode;
	}


	public boolean isRepeatMode() {
		return mRepeatMode;
	}

	public void setRepeatMode(boolean mode) {
		mRepeatMode = mode;
	}

	public boolean isRotateMode() {
		return mRotateMode;
	}

	public void setRotateMode(boolean mode) {
		mRotateMode = mode;
	}

	public boolean isSensorsMode() {
		return mSensorsMode;
	}

	/**
	 * Like gesture mode, sensors mode lives only in memory and goes back to false on reset.
	 */
	public void setSensorsMode(boolean mode) {
		mSensorsMode = mode;
	}

	public boolean isColoredMode() {
		return mColoredMode;
	}
	public void setColoredMode(boolean mode) {
		mColoredMode = mode;
	}
	
	/**
	 * Only getPreferences and reset change this flag, since it has no setter. setPreferences does
	 * not write it either; only init stores it.
	 */
	public boolean isShowSeconds() {
		return mShowSecondsFlag;
	}
	
	/**
	 * There is no setter for this flag. It changes only through getPreferences or reset, and both
	 * init and setPreferences write it out.
	 */
	public boolean isShowModeChangeMessages() {
		return mShowModeChangeMessagesFlag;
	}
	
	public boolean isShowPlaybackPerformance() {
		return mShowPlaybackPerformanceFlag;
	}
	
	/**
	 * This flag has no setter. It is loaded and saved under "advancedLoggingPref", and reset sets
	 * it to false.
	 */
	public boolean isAdvancedLogging() {
		return mAdvancedLoggingFlag;
	}


}
