package ua.taltetec.movesexplorer;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.view.View;
import android.view.ViewConfiguration;
import java.util.ArrayList;
import java.util.List;
import ua.taltetec.common.ExHelper;
import ua.taltetec.helpers.Helpers;
import ua.taltetec.movesexplorer.dialogs.MainControlsDialog;
import ua.taltetec.movesexplorer.misc.IFramesViewActivity;
import ua.taltetec.openfiledialog.BaseDialog;
import ua.taltetec.openfiledialog.BaseFilesListDialog;
import ua.taltetec.openfiledialog.misc.ItemData;
import ua.taltetec.openfiledialog.misc.ItemDataWriterInterface;
import ua.taltetec.viewutils.FramesView;
import ua.taltetec.viewutils.Log;

public class MovesExplorerActivity extends Activity implements IFramesViewActivity,
        android.gesture.GestureOverlayView.OnGesturePerformedListener,
        android.hardware.SensorEventListener, ua.taltetec.viewutils.BasicFramesView.EventsListener,
        Preference.OnPreferenceChangeListener {

    private static int mGestureDistance = 150;
    private static float mGestureVelocity = 3500.00f;
    private static int mScreenWidth = 0;
    private static int mScreenHeight = 0;
    private boolean mVisible = false;
    private int mTouchSlop;
    private boolean mOutOfMemoryErrorProcessignFLag;
    private MainControlsDialog mMainControlsDialog;
    private FramesView mFramesView;
    private Context mContext;
    private Intent mIntent;
    private Uri mIntentData;
    
    public class SharedPreferencesWriter extends ua.taltetec.helpers.SharedPreferencesWriter implements ItemDataWriterInterface {

        public SharedPreferencesWriter(SharedPreferences iWriter) {
			super(iWriter);
		}

        @Override
		public void putList(String iName, List<ItemData> iValue,
				String separator, ItemData dummy) {
        	// An empty name writes nothing. A null list still writes an empty list under the name.
        	if (!Helpers.isEmpty(iName)) {
        		List<String> list = new ArrayList<String>();
        		if (iValue != null) {
        			for (ItemData item_data: iValue) {
        				// Only each item's text is stored; the rest of the ItemData is dropped.
        				list.add(item_data.getText());
        			}
        		}
        		putList(iName, list, separator);
        	}
		}
    }

    public BaseFilesListDialog.OnGetFileImageListener getGetFileImageListener() {
        return new BaseFilesListDialog.OnGetFileImageListener() {
            @Override
            public Bitmap onGetFileImage(ItemData item_data, String iFilePath, int iWidth, int iHeight) {
            	Bitmap result = null;
            	try {
            		// Any Throwable from building the preview, OutOfMemoryError included, leaves
            		// the result null, so the file shows no image instead of failing the list.
            		result = AppHelper.getSubImage(MovesExplorerActivity.this.getContext(), 0, iFilePath, 0, null, iWidth, iHeight, PreferencesActivity.getData().isFilePreview(), true, null);
				} catch (Throwable e) {
				}
            	return result;
            }
        };
    }

    protected void processOutOfMemoryError(Throwable e) {
    	// Only OutOfMemoryError is handled here; null and every other Throwable are ignored.
    	if ((e != null) && (e instanceof OutOfMemoryError)) {
    		// The flag is set before the warning is shown, so a burst of memory errors does not
    		// stack up repeated warnings.
    		if (!mOutOfMemoryErrorProcessignFLag) {
    			mOutOfMemoryErrorProcessignFLag = true;
                showWarningMessage(R.string.out_of_memory_warning_message,
                        new BaseDialog.OnCloseDialogListener() {
                            @Override
                            public void onClose(BaseDialog dialog) {
                    			mOutOfMemoryErrorProcessignFLag = false;
                            }
                        });
    		}
    	}
    }

    @Override
    public void finish() {
        Log.i("finish started");
        // Cleanup failures are only reported; the finally block always reaches super.finish, so
        // the activity closes anyway.
        try {
            if (mFramesView != null) {
                mFramesView.setFinished(true);
            }
            disableAllControls();
            pause(null);
            if (mMainControlsDialog != null) {
                // The isDismissed check keeps a second finish from hiding and dismissing the
                // dialog again.
                if (!mMainControlsDialog.isDismissed()) {
                    mMainControlsDialog.hide();
                    mMainControlsDialog.dismiss();
                }
            }
        } catch (Throwable e) {
            ExHelper.processException(e);
        } finally {
            Log.i("finish: call super.finish");
            super.finish();
            Log.i("finish finished");
        }
    }

    public void closeActivity() {
        Log.i("closeActivity started");
        try {
            Log.i("closeActivity: call saveSettings");
            // Settings are saved before setResult and finish, while the activity state is still
            // whole.
            saveSettings();
            Log.i("closeActivity: call setResult");
            setResult(RESULT_OK);
            Log.i("closeActivity: call finish");
            finish();
        } catch (Throwable e) {
            Log.e("closeActivity: exception \"" + e.toString() + "\" occured");
            ExHelper.processException(e);
        } finally {
            Log.i("closeActivity finished");
        }
    }

    protected void closeApplication() {
        Log.i("closeApplication started");
        Log.i("closeApplication: get homeIntent");
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        // This only brings the home screen to the front; this activity is not finished here.
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Log.i("closeApplication: call startActivity(" + homeIntent.toString() + ")");
        startActivity(homeIntent);
        Log.i("closeApplication finished");
    }

    private boolean refreshIntentData() {
        boolean result = false;
        // The old URI is cleared first, so a stale value never survives. The method returns true
        // only when the current intent carries a data URI.
        mIntentData = null;
        mIntent = getIntent();
        if (mIntent != null) {
            mIntentData = mIntent.getData();
            if (mIntentData != null) {
                if (isAdvancedLogging()) {
                    Helpers.showToast(this, mIntentData.getPath(), false);
                }
                result = true;
            }
        }
        return result;
    }

    public void showMessage(String iTitle, int iTitleImageId, String iMessage) {
        AppHelper.showMessage(this, iTitle, iTitleImageId, iMessage, null);
    }

    public void showErrorMessage(String iTitle, Throwable e) {
        showErrorMessage(iTitle, e, "", null);
    }

    public void showErrorMessage(String iTitle, Throwable e, String iMessage) {
        showErrorMessage(iTitle, e, iMessage, null);
    }

    public void showErrorMessage(String iTitle, Throwable e, String iMessage,
                                 BaseDialog.OnCloseDialogListener onCloseDialogListener) {
        AppHelper.showErrorMessage(this, iTitle, e, iMessage, onCloseDialogListener);
    }

    public void showWarningMessage(String iTitle, String iMessage,
                                   BaseDialog.OnCloseDialogListener onCloseDialogListener) {
        AppHelper.showWarningMessage(this, iTitle, iMessage, onCloseDialogListener);
    }

    public void showWarningMessage(String iMessage,
                                   BaseDialog.OnCloseDialogListener onCloseDialogListener) {
        AppHelper.showWarningMessage(this, iMessage);
    }

    public void showWarningMessage(String iMessage) {
        AppHelper.showWarningMessage(this, iMessage);
    }

    public void showWarningMessage(int iMessageId,
                                   BaseDialog.OnCloseDialogListener onCloseDialogListener) {
        showWarningMessage(getString(iMessageId), onCloseDialogListener);
    }

    public void showWarningMessage(int iMessageId) {
        showWarningMessage(iMessageId, null);
    }

    public int getScreenWidth() {
        return Helpers.getScreenWidth(this);
    }

    public int getScreenHeight() {
        return Helpers.getScreenHeight(this);
    }

    private void updateScreenSize() {
        mScreenWidth = getScreenWidth();
        mScreenHeight = getScreenHeight();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setAdvancedLogging(isAdvancedLogging());
        Log.i("onCreate started");
        super.onCreate(savedInstanceState);
        try {
            mContext = getWindow().getContext();
            // Touch slop is read from the window context, so it is scaled for this display's
            // density.
            mTouchSlop = ViewConfiguration.get(mContext).getScaledTouchSlop();
            initAccelHelper();
            Intent intent = getIntent();
            // The launch intent goes through onNewIntent, so the first intent and later ones share
            // one path.
            onNewIntent(intent);
            updateScreenSize();
            // Gesture distance is a third of the shorter screen side, so 1080x1920 gives 360 px.
            // It overrides the static default of 150 and needs updateScreenSize to have run first.
            mGestureDistance = Math.min(mScreenWidth, mScreenHeight) / 3;
            // This static field is set again on every create, so a value changed by an earlier
            // instance does not carry over.
            mGestureVelocity = 3500.00f;
            Log.TAG = getClass().getName();
            AppHelper.initFullscreenLayout(getWindow());
            initControls();
            Log.i("onCreate finished");
        } catch (Throwable e) {
            // If setup fails, the error is shown and the activity closes, saving settings on the
            // way.
            showErrorMessage("onCreate", e);
            closeActivity();
        }
    }

    @Override
    public void onStart() {
        Log.i("onStart started:" + (mVisible ? "Visible" : "Invisible"));
        super.onStart();
        getPrefs();
        Log.i("onStart finished:" + (mVisible ? "Visible" : "Invisible"));
    }

    @Override
    public void onResume() {
        Log.i("onResume started:" + (mVisible ? "Visible" : "Invisible"));
        App.activated();
        try {
            super.onResume();
            if (mFramesView != null) {
                // The frames view is hidden before its onResume and stays hidden until later code
                // shows it.
                mFramesView.setVisibility(View.INVISIBLE);
                mFramesView.onResume();
            }
        } finally {
            // message 2 is posted to the handler shortly after resuming
            AppHelper.sendMessageDelayed(getHandler(), 2, this, 50L);
        }
        Log.i("onResume finished:" + (mVisible ? "Visible" : "Invisible"));
    }

    @Override
    protected void onPostResume() {
        Log.i("onPostResume started: " + (mVisible ? "Visible" : "Invisible"));
        super.onPostResume();
        // Layouts are updated only once the controls dialog exists.
        if (mMainControlsDialog != null) {
            updateWindowLayout();
            mMainControlsDialog.updateWindowLayout();
        }
        Log.i("onPostResume finished: " + (mVisible ? "Visible" : "Invisible"));
    }

    @Override
    public void onPause() {
        Log.i("onPause started");
        // The activity is marked invisible before the view and sensors are paused.
        mVisible = false;
        if (mFramesView != null) {
            mFramesView.onPause();
        }
        Log.i("onPause: call releaseSensors");
        // Sensors are released before super.onPause, so no sensor events arrive once the activity
        // has paused.
        releaseSensors();
        Log.i("onPause: call super.onPause");
        super.onPause();
        App.deactivated();
        Log.i("onPause: updatePrefs");
        updatePrefs();
        Log.i("onPause: get preferences");
        // These preferences are private to this activity, and instance state is saved on every
        // pause.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
	        Log.i("onPause: call saveInstanceState");
	        saveInstanceState(new SharedPreferencesWriter(prefs));
        }
        Log.i("onPause finished");
    }

    @Override
    public void onStop() {
        Log.i("onStop started");
        Log.i("onStop: call pause");
        pause(null);
        Log.i("onStop: call super.onStop");
        super.onStop();
        Log.i("onStop: call Helpers.stopWakeLock");
        Helpers.stopWakeLock();
        Log.i("onStop: call setOrientationLock(" + PreferencesActivity.getData().isLockOrientation() + ")");
        setOrientationLock(PreferencesActivity.getData().isLockOrientation());
        Log.i("onStop: call pause");
        pause(null);
        Log.i("onStop finished");
    }

    @Override
    public void onRestart() {
        Log.i("onRestart started");
        super.onRestart();
        Log.i("onRestart finished");
    }

    @Override
    public void onDestroy() {
        // As in finish, super.onDestroy always runs even if the cleanup above throws.
        try {
            Log.i("onDestroy started");
            pause(null);
            if (mFramesView != null) {
                mFramesView.callBooleanMethod("setActivated", false);
            }
        } catch (Throwable e) {
            ExHelper.processException(e);
        } finally {
            Log.i("onDestroy: call super.onDestroy");
            super.onDestroy();
            Log.i("onDestroy finished");
        }
    }

    private void createMainControlDialog() {
        // The dialog is created and shown once; later calls do nothing while it exists.
        if (mMainControlsDialog == null) {
            mMainControlsDialog = new MainControlsDialog(this);
            mMainControlsDialog.show();
        }
    }
}
