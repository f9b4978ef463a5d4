package ua.taltetec.movesexplorer;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.gesture.GestureOverlayView;
import android.hardware.SensorEventListener;
import android.preference.Preference;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import ua.taltetec.common.ExHelper;
import ua.taltetec.helpers.Helpers;
import ua.taltetec.helpers.RangePanel;
import ua.taltetec.helpers.RangeScrollBar;
import ua.taltetec.helpers.SlideButton;
import ua.taltetec.helpers.TimerImageButton;
import ua.taltetec.movesexplorer.misc.DragProcessorListener;
import ua.taltetec.movesexplorer.misc.IFramesViewActivity;
import ua.taltetec.movesexplorer.misc.SimpleFrameTimerEventListener;
import ua.taltetec.movesexplorer.tasks.SaveFilesTask;
import ua.taltetec.openfiledialog.BaseDialog;
import ua.taltetec.openfiledialog.BaseFilesListDialog;
import ua.taltetec.openfiledialog.BaseInputDialog;
import ua.taltetec.openfiledialog.BaseItemsDialog;
import ua.taltetec.openfiledialog.misc.FileItemData;
import ua.taltetec.openfiledialog.misc.ItemData;
import ua.taltetec.openfiledialog.misc.ItemDataReaderInterface;
import ua.taltetec.openfiledialog.misc.ItemDataWriterInterface;
import ua.taltetec.openfiledialog.misc.SimpleDialogListener;
import ua.taltetec.viewutils.BasicFramesView;
import ua.taltetec.viewutils.FramesView;
import ua.taltetec.viewutils.VideoSegment;

public class MovesExplorerActivity extends Activity
        implements IFramesViewActivity, GestureOverlayView.OnGesturePerformedListener, SensorEventListener,
                   BasicFramesView.EventsListener, Preference.OnPreferenceChangeListener {
    /**
     * Operational modes
     */
    public enum OperationalMode {
        /**
         * OM_UNDEFINED is the only mode in which flings are processed.
         */
        OM_UNDEFINED, OM_RANGE, OM_SHORTCUT, OM_SLIDE, OM_ZOOM, OM_SAVE
    }

    /**
     * Frames view control
     */
    private FramesView mFramesView;

    /**
     * Pan support
     */
    private DragProcessorListener mDragProcessorListener;

    /**
     * Slide support
     */
    private NewGestureDetector mGestureDetector;

    /**
     * Flag for scroll event processing
     */
    private boolean mOnScrolled;

    /**
     * Flag for fling event processing
     */
    private boolean mOnFlinged;

    /**
     * Visibility flag
     */
    private boolean mVisible = false;

    /**
     * Gesture size
     */
    private static int mGestureDistance = 150;

    /**
     * Operational mode
     */
    private OperationalMode mOperationalMode = OperationalMode.OM_UNDEFINED;

    /**
     * Find text
     */
    private String mFindText;

    /**
     * Path
     */
    private String mPath;

    /**
     * Sets path.
     */
    public void setPath(String value) {
        // A null path is stored as an empty string, so readers never see null after this call.
        mPath = value == null ? "" : value;
    }

    /**
     * File name
     */
    private String mFileName;

    /**
     * Returns file name.
     */
    public String getFileName() {
        // Returns a copy. This throws NullPointerException if setFileName has never been called,
        // because mFileName starts as null.
        return new String(mFileName);
    }

    /**
     * Sets file name.
     */
    public void setFileName(String value) {
        mFileName = value == null ? "" : value;
    }

    /**
     * Files dialog.
     */
    private BaseInputDialog mFilesDialog;

    /**
     * Segments to save
     */
    private List<VideoSegment> mSaveSegmentsList;

    /**
     * Returns forward status.
     */
    public boolean isForwardLocked() {
        return mForwardLockFlag;
    }

    /**
     * Base class for all range timer buttons
     */
    class BaseRangeTimerEventListener implements TimerImageButton.ITicksEventListener, View.OnClickListener {
        /**
         * Kept as a float because RangePanel takes float increments. The subclasses accept only
         * int steps.
         */
        protected float mStep = 0;

        public BaseRangeTimerEventListener(float iStep) {
            mStep = iStep;
        }

        @Override
        public void onStart(TimerImageButton iButton) {}

        @Override
        public void onTick(TimerImageButton iButton) {
            // Each repeat tick of a held button performs the same action as a single click.
            onClick(iButton == null ? null : iButton);
        }

        @Override
        public void onClick(View v) {}

        @Override
        public void onStop(TimerImageButton iButton) {}

        @Override
        public void onScroll(MotionEvent e1, MotionEvent e2, float iDistanceX, float iDistanceY) {}
    }

    /**
     * Forward lock flag
     */
    private static boolean mForwardLockFlag = false;

    /**
     * Range control
     */
    private RangePanel mFramesRange;

    /**
     * Progress bar
     */
    private RangeScrollBar mFramesProgress;

    /**
     * Range change listener
     */
    class RangeChangeListener implements RangePanel.RangeChangeListener {
        @Override
        public void onChange(RangePanel iControl, float iMinValue, float iMaxValue) {
            if (mFramesView != null) {
                // During a drag the bounds are rounded to whole frames, with 2.5 giving 3. onEnd
                // passes the raw floats instead.
                int MinValue = (int) (iMinValue + 0.5f);
                int Value = (int) (iControl.getValue() + 0.5f);
                int MaxValue = (int) (iMaxValue + 0.5f);
                mFramesProgress.init(MinValue, Value, MaxValue);
                updateFramesRange(MinValue, MaxValue);
            }
        }

        @Override
        public void onEnd(RangePanel iControl, float iMinValue, float iMaxValue) {
            if (mFramesView != null) {
                mFramesProgress.init(iMinValue, iControl.getValue(), iMaxValue);
                updateFramesRange(iMinValue, iMaxValue);
            }
        }

        @Override
        public void onDragModeChange(RangePanel iControl, RangePanel.DragMode oldDragMode,
                                     RangePanel.DragMode newDragMode) {}
    }

    /**
     * Min range timer event listener.
     */
    class MinRangeTimerEventListener extends BaseRangeTimerEventListener {
        public MinRangeTimerEventListener(int iStep) {
            super(iStep);
        }

        @Override
        public void onClick(View v) {
            if (mFramesView != null) {
                mFramesRange.increaseMinValue(mStep);
                float MinValue = mFramesRange.getMinValue();
                float Value = mFramesRange.getValue();
                float MaxValue = mFramesRange.getMaxValue();
                mFramesProgress.init(MinValue, Value, MaxValue);
                updateFramesRange(MinValue, MaxValue);
            }
        }
    }

    /**
     * Max frame index timer event listener.
     */
    class MaxFrameIndexTimerEventListener extends BaseRangeTimerEventListener {
        public MaxFrameIndexTimerEventListener(int iStep) {
            super(iStep);
        }

        @Override
        public void onClick(View v) {
            if (mFramesView != null) {
                mFramesRange.increaseMaxValue(mStep);
                mFramesProgress.init(mFramesRange.getMinValue(), mFramesRange.getValue(), mFramesRange.getMaxValue());
                updateFramesRange(mFramesRange.getMinValue(), mFramesRange.getMaxValue());
            }
        }
    }

    /**
     * Range fit timer event listener.
     */
    class RangeFitTimerEventListener extends BaseRangeTimerEventListener {
        public RangeFitTimerEventListener(int iStep) {
            super(iStep);
        }

        @Override
        public void onClick(View v) {
            if (mFramesView != null) {
                // The sign of the step picks the action. A negative step snaps the minimum to 1
                // and a positive step snaps the maximum to the frame count. Zero only reapplies
                // the current range. Range values are 1-based.
                if (mStep < 0) {
                    mFramesRange.setMinValue(1);
                    mFramesProgress.init(mFramesRange.getMinValue(), mFramesRange.getValue(), mFramesRange.getMaxValue());
                } else if (mStep > 0) {
                    mFramesRange.setMaxValue(mFramesView.getFramesAmount());
                    mFramesProgress.init(mFramesRange.getMinValue(), mFramesRange.getValue(), mFramesRange.getMaxValue());
                }
                updateFramesRange(mFramesRange.getMinValue(), mFramesRange.getMaxValue());
            }
        }
    }

    /**
     * Progress bar value change listener.
     */
    class RangeValueChangeListener implements RangeScrollBar.ValueChangeListener {
        @Override
        public void onDown(RangeScrollBar iControl, float iValue) {
            onChange(iControl, iValue);
        }

        @Override
        public void onUp(RangeScrollBar iControl, float iValue) {
            onChange(iControl, iValue);
        }

        @Override
        public void onStart(RangeScrollBar iControl, float iValue) {}

        @Override
        public void onChange(RangeScrollBar iControl, float iValue) {
            try {
                if (mFramesView != null) {
                    // Playback is paused first so a running timer does not move the frame away
                    // from the position picked on the bar.
                    pause(null);

                    // Rounds to the nearest whole frame by adding 0.5 before the cast, so 3.4
                    // gives 3 and 3.5 gives 4. The cast truncates toward zero, so this rounding
                    // holds only for non-negative values.
                    int Value = (int) (iValue + 0.5f);
                    mFramesProgress.setValue(Value, true);
                    // Progress values are 1-based, frame indexes are 0-based
                    mFramesView.setFrameIndex(Value - 1);
                    mFramesView.postRefresh();
                }
            } catch (Throwable e) {
                ExHelper.processException(e);
            }
        }

        @Override
        public void onEnd(RangeScrollBar iControl, float iValue) {
            onChange(iControl, iValue);
        }

        @Override
        public void onCancel(RangeScrollBar iControl, float iValue) {}

        @Override
        public void onReset(RangeScrollBar iControl) {}
    }

    /**
     * Files dialog events listener
     */
    public class FilesDialogListener extends SimpleDialogListener {
        @Override
        public boolean onOk(BaseDialog iDialog) {
            boolean Result = true;

            return Result;
        }

        @Override
        public void onShow(BaseDialog iDialog) {
            // Keeps a reference to the input dialog only while it is shown. onDismissed clears it.
            if (iDialog != null && iDialog instanceof BaseInputDialog)
                mFilesDialog = (BaseInputDialog) iDialog;
        }

        @Override
        public void onDismissed(BaseDialog iDialog) {
            if (iDialog != null) {
                // Only the tracked dialog clears the reference. The find text is still taken from
                // any input dialog that closes.
                if (iDialog == mFilesDialog)
                    mFilesDialog = null;

                if (iDialog instanceof BaseInputDialog)
                    mFindText = ((BaseInputDialog) iDialog).getFindText();
            }
        }
    }

    /**
     * Frame timer event listener.
     */
    public class FrameTimerEventListener extends SimpleFrameTimerEventListener {
        public FrameTimerEventListener(int iStep) {
            super(MovesExplorerActivity.this.mFramesView, MovesExplorerActivity.this.mFramesProgress, iStep);
        }

        /**
         * On start handler
         */
        @Override
        public void onStart(TimerImageButton iButton) {
            // Timer starts and ticks are dropped while the activity is hidden or a scroll is being
            // handled.
            if (mVisible && !mOnScrolled)
                super.onStart(iButton);
        }

        /**
         * On tick handler.
         */
        @Override
        public void onTick(TimerImageButton iButton) {
            if (mVisible && !mOnScrolled)
                super.onTick(iButton);
        }

        @Override
        public void onStop(TimerImageButton iButton) {
            // The rotation is reset on every stop, even when the activity is hidden. The base stop
            // handler runs only while it is visible.
            setRotationAngle(0, false);

            if (mVisible)
                super.onStop(iButton);
        }
    }

    /**
     * Play slide button change listener.
     */
    public class PlayChangeEventListener implements SlideButton.ChangeEventListener {
        /**
         * Initial progress bar busy state
         */
        private boolean mBusyFlag = false;

        @Override
        public void onSlideStart(SlideButton iButton) {
            // Saves the bar's busy state before forcing it busy for the slide. onSlideReset puts
            // the saved state back.
            mBusyFlag = mFramesProgress != null ? mFramesProgress.isBusy() : false;

            if (mFramesProgress != null) {
                mFramesProgress.setBusy(true);
                mFramesProgress.invalidate();
            }

            pause(null);

            // mForwardLockFlag is static, so clearing it here affects every instance of this
            // activity.
            mForwardLockFlag = false;
        }

        @Override
        public void onSlideChange(SlideButton iButton, float iDragPercents) {
            // Maps the slide drag to a frame step truncated toward zero. For example, 0.37 gives 7
            // and -0.37 gives -7.
            forward((int) (20.0f * iDragPercents), false, null);
        }

        @Override
        public void onSlideStop(SlideButton iButton, float iDragPercents) {
            pause(null);
            updateOutputView();
        }

        @Override
        public void onSlideReset(SlideButton iButton) {
            if (mFramesProgress != null) {
                mFramesProgress.setBusy(mBusyFlag);
                mFramesProgress.invalidate();
            }

            mForwardLockFlag = false;
        }

        @Override
        public void onDragModeChange(SlideButton iButton, SlideButton.DragMode oldDragMode, SlideButton.DragMode newDragMode) {}
    }

    /**
     * Base class for all file selected listeners
     */
    public abstract class BaseFileSelectedListener implements BaseFilesListDialog.OnFileSelectedListener {
        @Override
        public boolean onFileSelected(BaseFilesListDialog iDialog, File f) {
            return selectFileItem(f);
        }

        @Override
        public boolean onGetFileInfo(BaseFilesListDialog iDialog, File f) {
            return showFileInfo(f);
        }

        @Override
        public boolean onGetFilePreview(BaseFilesListDialog iDialog, int index, File f) {
            boolean Result = false;

            // A preview is shown only for regular files, and true is returned only in that case.
            // Directories and null arguments return false.
            if (iDialog != null && f != null && !f.isDirectory()) {
                showPreviewDialog(getContext(), iDialog, index, f);
                Result = true;
            }

            return Result;
        }
    }

    /**
     * New gesture detector
     */
    public class NewGestureDetector extends GestureDetector {
        private VelocityTracker mVelocityTracker = null;
        private boolean mVelocityTrackerValidFlag = false;

        public NewGestureDetector(Context context, OnGestureListener listener) {
            super(context, listener);
        }

        public VelocityTracker getVelocityTracker() {
            return mVelocityTracker;
        }

        public boolean isVelocityTrackerValid() {
            return mVelocityTrackerValidFlag;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            if (ev != null) {
                int action = ev.getActionMasked();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // One tracker is reused across gestures. It is obtained on the first down,
                        // cleared on later downs, and recycled on up or cancel.
                        if (mVelocityTracker == null)
                            mVelocityTracker = VelocityTracker.obtain();
                        else
                            mVelocityTracker.clear();

                        mVelocityTrackerValidFlag = true;

                        mVelocityTracker.addMovement(ev);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (isVelocityTrackerValid() && mVelocityTracker != null) {
                            mVelocityTracker.addMovement(ev);
                            // The units value of 1000 makes getXVelocity() return pixels per
                            // second, taken from the most recent move.
                            mVelocityTracker.computeCurrentVelocity(1000);
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (isVelocityTrackerValid()) {
                            if (mVelocityTracker != null) {
                                mVelocityTracker.recycle();
                                mVelocityTracker = null;
                            }

                            mVelocityTrackerValidFlag = false;
                        }
                        break;
                }
            }

            // Every event, including null, still goes to the base detector so the scroll and fling
            // callbacks keep firing.
            return super.onTouchEvent(ev);
        }
    }

    /**
     * Scale gesture listener class
     */
    private class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector iDetector) {
            return false;
        }
    }

    private class GestureListener implements GestureDetector.OnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {}

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float iDistanceX, float iDistanceY) {
            boolean Result = false;

            if (!mOnScrolled &&
                mFramesProgress.isEnabled() &&
                !mOnFlinged &&
                mFramesView.SlideDistance == 0 &&
                    e1 != null && e2 != null) {
                try {
                    float xvel = 0;
                    // The velocity is read only between ACTION_DOWN and ACTION_UP/CANCEL, while
                    // the tracker exists. Otherwise it stays 0.
                    if (mGestureDetector.isVelocityTrackerValid())
                        xvel = mGestureDetector.getVelocityTracker().getXVelocity();
                    float Velocity = Math.abs(xvel);

                    // Set while stepping so that nested scroll callbacks and
                    // FrameTimerEventListener ticks are ignored. It is cleared after the try
                    // block, so a thrown error cannot leave it stuck.
                    mOnScrolled = true;

                    // Frames step only when checkDragCoords accepts the touch points and either
                    // pan mode is off or crop mode is on.
                    if (checkDragCoords(e1, e2) && (!PreferencesActivity.getData().isPanMode() || isCropMode())) {
                        pause(null);

                        // The step is the speed scale truncated, but never less than one frame. A
                        // scale of 2.7 gives 2, and 0.5 gives 1. The 0.99999 threshold lets a
                        // scale that is a hair below 1 through float error still count as 1.
                        int FramesStep = (int) (mFramesView.getSpeedScale() >= 0.99999f ? mFramesView.getSpeedScale() : 1);
                        // GestureDetector reports distanceX as the previous x minus the current x.
                        // A positive value therefore means the finger moved left, which steps
                        // backward.
                        if (iDistanceX > 0)
                            forward(-FramesStep, false, null);
                        else
                            forward(FramesStep, false, null);
                    }

                    Result = true;
                } catch (Throwable e) {
                    showErrorMessage("GestureListener.onScroll", e);
                }

                mOnScrolled = false;
            }

            return Result;
        }

        @Override
        public void onLongPress(MotionEvent e) {}

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (!mOnFlinged && !mOnScrolled &&
                e1 != null && mDragProcessorListener.getStartPosition() != null && mOperationalMode == OperationalMode.OM_UNDEFINED) {
                // This is a re-entrancy guard like mOnScrolled, and it is reset before returning.
                // Flings are handled only in OM_UNDEFINED and only when no scroll is in progress.
                mOnFlinged = true;

                // The distance is measured from the drag processor's start position to the fling's
                // first touch, not to its last event.
                float DistanceX = e1.getX(0) - mDragProcessorListener.getStartPosition().x;
                float DistanceY = e1.getY(0) - mDragProcessorListener.getStartPosition().y;

                // A mostly vertical fling of at least mGestureDistance pixels (150) changes the
                // speed scale. The start position then moves to this touch, so the next vertical
                // fling is measured from here.
                if (Math.abs(DistanceX) < Math.abs(DistanceY)) {
                    if (Math.abs(DistanceY) >= mGestureDistance) {
                        calculateSpeedScale(DistanceY);

                        mDragProcessorListener.setStartPosition(e1.getX(0), e1.getY(0));
                    }
                } else {
                    if (checkDragCoords(e1, e2)) {
                        DistanceX = e2.getX() - e1.getX();

                        if (mFramesView.getMaxFrameIndex() - mFramesView.getMinFrameIndex() > 100) {
                            if (Math.abs(DistanceX) >= mGestureDistance) {
                                float Velocity = Math.abs(velocityX);
                            }
                        }
                    }
                }

                mOnFlinged = false;
            }

            return false;
        }
    }

    /**
     * Shared preferences reader implementation
     */
    public class SharedPreferencesReader extends ua.taltetec.helpers.SharedPreferencesReader implements ItemDataReaderInterface {
        public SharedPreferencesReader(SharedPreferences iReader) {
            super(iReader);
        }

        @Override
        public List<ItemData> getList(String iName, List<ItemData> iDefaultValue, String separator, ItemData dummy) {
            List<ItemData> Result = iDefaultValue;
            List<String> List = getList(iName, null, separator);
            // When nothing is stored under the name, the caller's default comes back unchanged.
            // Otherwise each stored string becomes a FileItemData.
            if (List != null) {
                Result = new ArrayList<>();
                for (String item : List)
                    Result.add(new FileItemData(item));
            }

            return Result;
        }
    }

    /**
     * Shared preferences writer implementation
     */
    public class SharedPreferencesWriter extends ua.taltetec.helpers.SharedPreferencesWriter implements ItemDataWriterInterface {
        public SharedPreferencesWriter(SharedPreferences iWriter) {
            super(iWriter);
        }

        @Override
        public void putList(String iName, List<ItemData> iValue, String separator, ItemData dummy) {
            // Nothing is written for an empty name. A null list is written as an empty list.
            if (!Helpers.isEmpty(iName)) {
                List<String> List = new ArrayList<>();
                if (iValue != null)
                    for (ItemData item_data : iValue)
                        List.add(item_data.getText());

                putList(iName, List, separator);
            }
        }
    }

    /**
     * Save segments listener class
     */
    public class SaveSegmentsListener implements SaveFilesTask.OnSaveFileListener {
        private BaseItemsDialog<?> mSegmentsDialog = null;

        public SaveSegmentsListener(BaseItemsDialog<?> dialog) {
            mSegmentsDialog = dialog;
        }

        @Override
        public void onFinish(SaveFilesTask saveFilesTask, EFinishState finishState) {
            if (mSegmentsDialog != null) {
                // If no segments are left to save, the dialog closes. Otherwise it refreshes when
                // a task is given or the save has finished or aborted.
                if (Helpers.isEmpty(mSaveSegmentsList))
                    mSegmentsDialog.dismiss();
                else
                if (saveFilesTask != null || finishState == EFinishState.FS_ABORTED || finishState == EFinishState.FS_FINISHED)
                    mSegmentsDialog.update();
            }
        }

        public BaseItemsDialog<?> getSegmentsDialog() {
            return mSegmentsDialog;
        }

        public boolean checkSegmentDialog() {
            // The dialog counts as live only while it exists and has not been dismissed.
            return getSegmentsDialog() != null && !getSegmentsDialog().isDismissed();
        }
    }
}
