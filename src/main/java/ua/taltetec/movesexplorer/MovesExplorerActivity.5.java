package ua.taltetec.movesexplorer;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.preference.Preference;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;

import az.mecid.android.ActionItem;
import az.mecid.android.BaseQuickAction;
import java.util.Timer;
import java.util.TimerTask;
import ua.taltetec.common.ExHelper;
import ua.taltetec.helpers.AccelHelper;
import ua.taltetec.helpers.AdvancedLinearLayout;
import ua.taltetec.helpers.BasicRunnable;
import ua.taltetec.helpers.BundleReader;
import ua.taltetec.helpers.BundleWriter;
import ua.taltetec.helpers.ClockButton;
import ua.taltetec.helpers.EndAnimationListener;
import ua.taltetec.helpers.Helpers;
import ua.taltetec.helpers.HelpersNew;
import ua.taltetec.helpers.RangePanel;
import ua.taltetec.helpers.RangeScrollBar;
import ua.taltetec.helpers.SlideButton;
import ua.taltetec.helpers.TimerImageButton;
import ua.taltetec.movesexplorer.controls.MainRelativeLayout;
import ua.taltetec.movesexplorer.dialogs.MainControlsDialog;
import ua.taltetec.movesexplorer.misc.IFramesViewActivity;
import ua.taltetec.movesexplorer.tasks.BaseAsyncTask;
import ua.taltetec.movesexplorer.tasks.FindFilesTask;
import ua.taltetec.openfiledialog.BaseDialog;
import ua.taltetec.openfiledialog.controls.OfdImageButton;
import ua.taltetec.viewutils.BasicFramesView;
import ua.taltetec.viewutils.Frame;
import ua.taltetec.viewutils.FramesView;
import ua.taltetec.viewutils.Log;

public class MovesExplorerActivity extends Activity
	implements IFramesViewActivity, GestureOverlayView.OnGesturePerformedListener,
	   		   SensorEventListener, BasicFramesView.EventsListener, Preference.OnPreferenceChangeListener
{
	/**
	 * Shared by every instance of the activity. forward() sets it when a frame change starts and
	 * clears it when the change ends or when starting the change throws.
	 */
	private static boolean mForwardLockFlag = false;

	public enum OperationalMode
	{
		OM_UNDEFINED,
		OM_RANGE,
		OM_SHORTCUT,
		OM_SLIDE,
		OM_ZOOM,
		OM_SAVE
	};

	private OperationalMode mOperationalMode = OperationalMode.OM_UNDEFINED;
	private final int mShadingColor;
	
	private AccelHelper mAccelHelper;

	private boolean mTestFlag;

	private MainControlsDialog mMainControlsDialog;
	
	private FramesView mFramesView;

	private MainRelativeLayout mMainLayout;

	private TimerImageButton mPrevFrameBtn;
	private SlideButton mPlayButton;
	private TimerImageButton mNextFrameBtn;

	private OfdImageButton mOpenBtn;
	
	private ClockButton mClockBtn;
	
	private GestureLibrary mGestureLibrary;

	private Timer mSensorTimer;
	
	private ViewGroup mRangeModeLayout;
	private AdvancedLinearLayout mFramesRangeLayout;
	private ViewGroup mFramesChangeLayout;
	private RangePanel mFramesRange; 
	private RangeScrollBar mFramesProgress;

	private Intent mIntent;
	/**
	 * Enabled states saved by disableAllControls(). An empty array means no snapshot is held.
	 */
	private SparseBooleanArray mChildsEnabled;

	private boolean mUpdatedFlag;
	
	private BaseDialog mRadialToolbar;
	private BaseQuickAction mQuickAction;
	
	private void initGestureLibrary()
	{
		// The library is created and loaded only once. A later call does nothing.
		if (mGestureLibrary == null) {
			mGestureLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
			if (mGestureLibrary != null) {
				mGestureLibrary.load();
			}
		}
	}
	
	/**
	 * Null quick actions are ignored.
	 */
	private void dismissBaseQuickAction(BaseQuickAction iBaseQuickAction)
	{
		if (iBaseQuickAction != null)
			iBaseQuickAction.dismiss();
	}
	
	private void addBaseQuickActionItem(BaseQuickAction iBaseQuickAction, ActionItem iItem)
	{
		if (iBaseQuickAction != null)
			iBaseQuickAction.addActionItem(iItem);
	}
	
	@Override
	public void onNewIntent(Intent iNewIntent)
	{
		super.onNewIntent(iNewIntent);
		// Keeps getIntent() returning the latest intent. mUpdatedFlag is cleared for each new
		// intent.
		setIntent(iNewIntent);
		mUpdatedFlag = false;
	}
	
	@Override
    public void onAttachedToWindow() {
		Log.i("onAttachedToWindow started");
		super.onAttachedToWindow();
		Log.i("onAttachedToWindow finished");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.i("onConfigurationChanged started");
		super.onConfigurationChanged(newConfig);
		if (mAccelHelper != null)
			mAccelHelper.setOrientation(newConfig.orientation);
		updateScreenSize();
		if (mMainControlsDialog != null)
			mMainControlsDialog.onOrientationChanged(newConfig.orientation);
		if (mFramesView != null)
			mFramesView.requestLayout();
		updateOutputView();
		BaseDialog.updateOrientationChangeListeners(
				getWindowManager());
		Log.i("onConfigurationChanged finished");
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.i("onSaveInstanceState started");
		super.onSaveInstanceState(outState);
		saveInstanceState(new BundleWriter(outState));
		Log.i("onSaveInstanceState finished");
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.i("onRestoreInstanceState started");
		super.onRestoreInstanceState(savedInstanceState);
		restoreInstanceState(new BundleReader(savedInstanceState));
		Log.i("onRestoreInstanceState finished");
	}
	
	
	private boolean initMenu(Menu menu)
	{
		boolean result = false;
		if (menu != null)
		{
			try
			{
				// A missing item or resource throws, and then false is returned. The menu is then
				// not shown.
				menu.findItem(R.id.preferences_item).setIcon(HelpersNew.getBlendDrawable(getResources(), R.drawable.preferences_menu, HelpersNew.getFilterPaint(getBaseQuickActionFaceColor())));

				menu.findItem(R.id.save_item).setIcon(HelpersNew.getBlendDrawable(getResources(), R.drawable.save_menu, HelpersNew.getFilterPaint(getBaseQuickActionFaceColor())));
				menu.findItem(R.id.shortcut_item).setIcon(HelpersNew.getBlendDrawable(getResources(), R.drawable.btn_shortcut_menu, HelpersNew.getFilterPaint(getBaseQuickActionFaceColor())));
				menu.findItem(R.id.help_item).setIcon(HelpersNew.getBlendDrawable(getResources(), R.drawable.ofd_help_menu, HelpersNew.getFilterPaint(getBaseQuickActionFaceColor())));
				
				menu.findItem(R.id.exit_item).setIcon(HelpersNew.getBlendDrawable(getResources(), R.drawable.btn_exit_menu, HelpersNew.getFilterPaint(getBaseQuickActionFaceColor())));
				menu.findItem(R.id.exit_item).setVisible(true);

				menu.findItem(R.id.find_file_item).setIcon(HelpersNew.getBlendDrawable(getResources(), R.drawable.btn_find_file_light, HelpersNew.getFilterPaint(getBaseQuickActionFaceColor())));						
				menu.findItem(R.id.open_file_item).setIcon(HelpersNew.getBlendDrawable(getResources(),
					Helpers.getResourseIdByName(getPackageName(), "drawable", "btn_open_menu"),
					HelpersNew.getFilterPaint(getBaseQuickActionFaceColor())));

				menu.findItem(R.id.range_mode_item).setIcon(HelpersNew.getBlendDrawable(getResources(), R.drawable.btn_range_menu, HelpersNew.getFilterPaint(getBaseQuickActionFaceColor())));

				// The test and add items are always hidden.
				menu.findItem(R.id.test_item).setVisible(false);
				menu.findItem(R.id.test_item).setIcon(HelpersNew.getBlendDrawable(getResources(), R.drawable.btn_test_menu, HelpersNew.getFilterPaint(getBaseQuickActionFaceColor())));
				
				menu.findItem(R.id.add_item).setVisible(false);
				
				menu.findItem(R.id.info_submenu_item).setIcon(HelpersNew.getBlendDrawable(getResources(), R.drawable.btn_info_light, HelpersNew.getFilterPaint(getBaseQuickActionFaceColor())));
				
				result = true;
			}
			catch (Throwable e)
			{
				ExHelper.processException(e);
				result  = false;
			}
		}

		return result;
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean result = super.onCreateOptionsMenu(menu);
		if (result)
		{
			MenuInflater menu_inflater = getMenuInflater();
			if (menu_inflater != null)
			{
				menu_inflater.inflate(R.menu.moves_explorer_menu, menu);

				result = initMenu(menu);
			}
		}
		return result;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean result = initMenu(menu);
		if (result)
		{
			MenuItem RangeModeItem = menu.findItem(R.id.range_mode_item);
			if (RangeModeItem != null)
			{
				RangeModeItem.setChecked(mOperationalMode == OperationalMode.OM_RANGE);
				RangeModeItem.setTitle(getString(mOperationalMode == OperationalMode.OM_RANGE ? R.string.range_mode_off_text : R.string.range_mode_on_text));				
				// Range mode, zoom, shortcut and save are disabled while the frames view is empty.
				// mFramesView must already exist here.
				RangeModeItem.setEnabled(!mFramesView.isEmpty());
			}

			MenuItem ZoomDecreaseItem = menu.findItem(R.id.zoom_decrease_item);
			if (ZoomDecreaseItem != null)
			{
				ZoomDecreaseItem.setIcon(R.drawable.btn_zoom_decrease_light_1);
				ZoomDecreaseItem.setTitle(getString(R.string.zoom_decrease));
				ZoomDecreaseItem.setVisible(isAdvancedLogging());
				ZoomDecreaseItem.setEnabled(!mFramesView.isEmpty());
			}

			MenuItem ZoomIncreaseItem = menu.findItem(R.id.zoom_increase_item);
			if (ZoomIncreaseItem != null)
			{
				ZoomIncreaseItem.setIcon(R.drawable.btn_zoom_increase_light_1);
				ZoomIncreaseItem.setTitle(getString(R.string.zoom_increase));
				ZoomIncreaseItem.setVisible(isAdvancedLogging());
				ZoomIncreaseItem.setEnabled(!mFramesView.isEmpty());
			}

			Helpers.setEnabled(menu.findItem(R.id.shortcut_item), !mFramesView.isEmpty());
			Helpers.setEnabled(menu.findItem(R.id.save_item), !mFramesView.isEmpty());

			result = super.onPrepareOptionsMenu(menu);
		}

		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		OperationalMode oldOperationalMode = mOperationalMode;
		// The mode is reset before dispatch, and the old mode is kept so that picking the range
		// item while already in range mode leaves it switched off.
		resetOperationalMode();

		if (item.getItemId() == R.id.open_file_item)
			showOpenFileDialog();
		else if (item.getItemId() == R.id.find_file_item)
			showFindFilesDialog();
		else if (item.getItemId() == R.id.folders_manager_item)
			showFoldersManager();
		else if (item.getItemId() == R.id.files_manager_item)
			showFilesManager();
		else if (item.getItemId() == R.id.save_item)
			startSaveMode();
		else if (item.getItemId() == R.id.help_item)
			showHelpDialog();
		else if (item.getItemId() == R.id.zoom_decrease_item)
			decreaseZoom(1);
		else if (item.getItemId() == R.id.zoom_increase_item)
			increaseZoom(1);
		else if (item.getItemId() == R.id.add_item)
			;
		else if (item.getItemId() == R.id.range_mode_item)
		{
			if (!mFramesView.isEmpty())
				if (oldOperationalMode != OperationalMode.OM_RANGE)
					setRangeMode(true);
		}
		else if (item.getItemId() == R.id.capture_frame_item)
		{
			if (!mFramesView.isEmpty())
				captureFrame();
		}
		else if (item.getItemId() == R.id.shortcut_item)
		{
			if (!mFramesView.isEmpty())
				makeShortcut();
		}
		else if (item.getItemId() == R.id.test_item)
		{
			if (!mFramesView.isEmpty())
			{
				if (!mTestFlag)
				{
					// The daemon thread does not keep the process alive. mTestFlag is checked here
					// but never set in this method.
					Thread test_thread = new Thread(new BasicRunnable()
					{
						@Override
						public void run()
						{
							MovesExplorerActivity.this.test();
						}
					});
		        	if (test_thread != null)
		        	{
		        		test_thread.setDaemon(true);
		        		test_thread.start();
		        	}
				}
			}
		}
		else if (item.getItemId() == R.id.exit_item)
		{
			showExitDialog();
		}
		else if (item.getItemId() == R.id.preferences_item)
		{
			showSettings();
		}
		else if (item.getItemId() == R.id.release_submenu_item)
		{
			showReleaseContextMenuDialog();
		}
		else if (item.getItemId() == R.id.info_submenu_item)
		{
			showInfoContextMenuDialog(); 
		}
		else
			result = super.onOptionsItemSelected(item);

		return result;
	}

	public void cancelActivity(KeyEvent event)
	{
		// From target SDK 5 on, the key is only tracked here, and onKeyUp() calls onBackPressed()
		// on release. Older targets go back at once on key down.
		if (getApplicationInfo().targetSdkVersion >= 5)
			event.startTracking();
		else
			onBackPressed();		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = false;
		Log.i("start onKeyDown(" + keyCode + ")");

		boolean playingFlag = isPlaying();

		// 84 is the value of KeyEvent.KEYCODE_SEARCH.
		if (keyCode == 84)
		{
			showFindFilesDialog();
			result  = true;
		}
		else if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// BACK always stops playback and releases background tasks, whatever happens to the
			// event afterwards.
			pause(null);
			BaseAsyncTask.releaseAllTasks(null);

			if (mOperationalMode != OperationalMode.OM_UNDEFINED)
			{
				resetOperationalMode();
				result = true;
			}
			else
			{
				// BACK is consumed when it had something to close: playback, which was just
				// paused, the radial toolbar, or a visible quick action.
				result = playingFlag || mRadialToolbar != null || (mQuickAction != null && !mQuickAction.isDismissed()) ? true : false; 
			}
		}
	  	// This second pass runs only if the event is still unhandled and mIntent is set.
	  	if (!result && mIntent != null)
	  	{
	  		if (keyCode == KeyEvent.KEYCODE_HOME)
	  		{
				pause(null);
	  			if (mOperationalMode != OperationalMode.OM_UNDEFINED)
				{
					resetOperationalMode();
					result = true;
				}
	  		}
	  		else if (keyCode == KeyEvent.KEYCODE_BACK)
	  		{
				pause(null);
	  			if (PreferencesActivity.getData().isLockBackButton())
	  				// BACK button disabled
	  				result = true; 
	  			else if (mMainControlsDialog != null)
	  			{
	  				cancelActivity(event);
					result = true;
	  			}
	  		}
	  	}
		if (!result)
		{
			Log.i("before super.onKeyDown(" + keyCode + ")= " + (result ? "true" : "false"));
			result = super.onKeyDown(keyCode, event);
		}

		Log.i("finish onKeyDown(" + keyCode + ")= " + (result ? "true" : "false"));

		return result;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean result;

		// The same condition as in cancelActivity(). A release that was cancelled or not tracked
		// goes to the default handling.
		if (mMainControlsDialog != null && getApplicationInfo().targetSdkVersion >= 5)
		{
			if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled())
			{
				onBackPressed();
				result = true;
			}
			else
				result = super.onKeyUp(keyCode, event);			
		}
		else
			result = super.onKeyUp(keyCode, event);
		return result;
	}

	/**
	 * Wraps the caller's listener so the forward lock covers the whole change. The caller's
	 * onEndChange runs before the lock is released, so a forward() call made from it is still
	 * refused.
	 */
	public void forward(final int amount, final boolean isCycling,
			final BasicFramesView.OnChangeListener onChangeListener)
	{
		if (mFramesView != null && !isForwardLocked())
		{
			try
			{
				final BasicFramesView.OnChangeListener forwardOnChangeListener =
					new BasicFramesView.OnChangeListener()
					{
						@Override
						public void onStartChange(BasicFramesView bfv, int value)
						{
							mForwardLockFlag = true;
							if (onChangeListener != null)
								onChangeListener.onStartChange(bfv, value);
						}

						@Override
						public void onEndChange(BasicFramesView bfv, int value, Frame frame, long time) {
							if (onChangeListener != null)
								onChangeListener.onEndChange(bfv, value, frame, time);
							mForwardLockFlag = false;
						}
				};
			
				mFramesView.forward(amount, isCycling, forwardOnChangeListener);
			}
			catch (Throwable e)
			{
				ExHelper.processException(e);
				// Clears the lock here because onEndChange may never arrive after a failure, and
				// every later forward() would be refused.
				mForwardLockFlag = false;
			}
		}
	}
	   
	private void disableAllControls()
	{
		// Saves the enabled states only when no snapshot exists. A second call before
		// restoreControlsEnabled() would otherwise replace the saved states with all-disabled
		// ones.
		if (mChildsEnabled.size() <= 0)
		{
			mChildsEnabled.clear();

			Helpers.setControlsEnabled(mMainLayout, false, mChildsEnabled);

			// The open and clock buttons stay usable while everything else is disabled.
			if (mOpenBtn != null)
				mOpenBtn.setEnabled(true);
			if (mClockBtn != null)
				mClockBtn.setEnabled(true);
		}
	}
	   
	private void restoreControlsEnabled()
	{
		Helpers.restoreControlsEnabled(mMainLayout, mChildsEnabled);
	}
	
	
	public void resetOperationalMode()
	{
		// Any running file search is dropped before controls are restored. setRangeMode(false)
		// then pauses playback and hides the range controls.
		BaseAsyncTask.releaseTasks(FindFilesTask.class, null);

		stopCropRectMode();
		restoreControlsEnabled();
		mOperationalMode = OperationalMode.OM_UNDEFINED;
		setRangeMode(false);
	}
	
	private void setRangeMode(boolean iEnabled)
	{
		pause(null);
		if (mFramesView != null)
		{
			// RangeMode always equals iEnabled. The mode is set before any animation starts.
			mOperationalMode = iEnabled ? OperationalMode.OM_RANGE : OperationalMode.OM_UNDEFINED;
			boolean RangeMode = (mOperationalMode == OperationalMode.OM_RANGE);

			// change controls visibility...
			if (iEnabled)
			{
				showAcceptControls();
			}
			else
			{
				hideAcceptControls();
			}

			if (RangeMode)
			{
				Helpers.viewAnimation(getApplication(), mFramesRangeLayout, Helpers.AnimationStyle.ARRIVE_UP_FADE_IN, 500, true, new EndAnimationListener()
				{
					@Override
					public void onAnimationEnd(Animation animation)
					{
						mRangeModeLayout.setVisibility(View.VISIBLE);
					}
				});
			}
			else
			{
				// Animates out only if the range layout is showing. The frames change layout fades
				// back in only after the range layout is gone.
				if (mRangeModeLayout.getVisibility() == View.VISIBLE)
				{
					Helpers.viewAnimation(getApplication(), mFramesRangeLayout, Helpers.AnimationStyle.FADE_OUT, 500, true, new EndAnimationListener()
					{
						@Override
						public void onAnimationEnd(Animation animation)
						{
							mRangeModeLayout.setVisibility(View.GONE);

							Helpers.viewAnimation(getApplication(), mFramesChangeLayout, Helpers.AnimationStyle.FADE_IN, 500, true, null);
						}
					});
				}
			}

			// update range...
			mFramesRange.setMode(RangePanel.Mode.RANGE);
			mFramesRange.setBackgroundColor(mShadingColor);

			mFramesView.setRangeEdit(iEnabled);
			// The panel counts frames from 1 and the view from 0. For example, view indices min 0,
			// current 9, max 99 become 1, 10 and 100.
			mFramesRange.init(1.0f, mFramesView.getMinFrameIndex() + 1, mFramesView.getFrameIndex() + 1, mFramesView.getMaxFrameIndex() + 1, mFramesView.getFramesAmount());

			// update progress...
			mFramesProgress.init(mFramesRange.getMinValue(), mFramesRange.getValue(), mFramesRange.getMaxValue());

			updateOutputView();
		}
	}
	
	private void createSensorTimer()
	{
		if (PreferencesActivity.getData().isSensorsMode())
		{
			// An existing timer is released first, so repeated calls never leave two timers
			// ticking.
			releaseSensorTimer();
			if (mSensorTimer == null)
			{
				// The tick period in milliseconds shrinks as the speed scale grows: scale 2.0
				// gives 50 ms and scale 0.5 gives 200 ms. The cast drops any fraction.
				int delay = (int)(100.0f / mFramesView.getSpeedScale());
				mSensorTimer = new Timer();
				mSensorTimer.schedule(new TimerTask()
				{
					@Override
					public void run()
					{
						// Timer tasks run on a background thread, so the helper and the views are
						// touched only on the UI thread. Each tick checks the mode again and stops
						// sensor mode once it is off or the helper is missing.
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								if (PreferencesActivity.getData().isSensorsMode() && mAccelHelper != null)
								{
									mAccelHelper.performChange();
									updateOutputView();   										
								}
								else
									stopSensorsMode();
							}});
					}
				}, 0, delay);
			}
		}
	}
	
	private void releaseSensorTimer()
	{
		if (mSensorTimer != null)
		{
			mSensorTimer.purge();
			// Cancelling discards any pending ticks. A tick already posted to the UI thread still
			// runs its own mode check.
			mSensorTimer.cancel();
			mSensorTimer = null;
		}
	}

	private void initAccelHelper()
	{
		if (mAccelHelper == null)
		{
			WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
			if (wm != null)
			{
				mAccelHelper = new AccelHelper(wm);
				mAccelHelper.setUpdateThreshold(0.2f);
				mAccelHelper.setLockListener(true);
				mAccelHelper.setChangeListener(new AccelHelper.AccelerometerChangeListener()
				{
					@Override
					public void onChanged(AccelHelper iInstance, float iGravity[])
					{
						// Accelerometer changes are ignored unless sensor mode is on.
						if (PreferencesActivity.getData().isSensorsMode())
						{
							applyAccelerometerData();
						}
					}
				});
			}
		}
	}
	
	private void swapSensorsMode()
	{
		setSensorsMode(!PreferencesActivity.getData().isSensorsMode());
	}
	
	private void setSensorsMode(boolean value)
	{
		setSensorsMode(value, true);

		if (value)
			vibrate();

		updateSensorsModeBtnState();
	}
	
	private void setSensorsMode(boolean iSensorsMode, boolean showToast)
	{
		if (iSensorsMode)
			startSensorsMode();
		else
			stopSensorsMode();

		// The toast text comes from the preference, which the start or stop call has just updated.
		if (showToast && PreferencesActivity.getData().isShowModeChangeMessages())
			Helpers.showToast(MovesExplorerActivity.this, getString(PreferencesActivity.getData().isSensorsMode() ? R.string.accelerometer_is_on_message : R.string.accelerometer_is_off_message), false);
	}

	private void startSensorsMode()
	{
		// The preference is written first, so the button state and the timer's per-tick check see
		// the new mode.
		PreferencesActivity.getData().setSensorsMode(true);
		updateSensorsModeBtnState();

		initSensors();
		createSensorTimer();
		updateOutputView();
		// Manual playback buttons are hidden while the sensors drive the frames.
		if (mPlayButton != null)
			mPlayButton.setVisibility(View.INVISIBLE);
		if (mPrevFrameBtn != null)
			mPrevFrameBtn.setVisibility(View.INVISIBLE);
		if (mNextFrameBtn != null)
			mNextFrameBtn.setVisibility(View.INVISIBLE);
	}
	
	private void stopSensorsMode()
	{
		PreferencesActivity.getData().setSensorsMode(false);
		updateSensorsModeBtnState();

		releaseSensorTimer();
		releaseSensors();
		updateOutputView();
		if (mPlayButton != null)
			mPlayButton.setVisibility(View.VISIBLE);
		if (mPrevFrameBtn != null)
			mPrevFrameBtn.setVisibility(View.VISIBLE);
		if (mNextFrameBtn != null)
			mNextFrameBtn.setVisibility(View.VISIBLE);
	}
}
