package ua.taltetec.movesexplorer;
import android.app.Activity;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;
import android.hardware.SensorEventListener;
import android.preference.Preference;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import ua.taltetec.common.ExHelper;
import ua.taltetec.helpers.AccelHelper;
import ua.taltetec.helpers.BasicRunnable;
import ua.taltetec.helpers.CropLayout;
import ua.taltetec.helpers.CropRectView;
import ua.taltetec.helpers.DragProcessor;
import ua.taltetec.helpers.Helpers;
import ua.taltetec.helpers.ShortcutHelpers;
import ua.taltetec.helpers.StringsPair;
import ua.taltetec.helpers.WriterInterface;
import ua.taltetec.movesexplorer.misc.IFramesViewActivity;
import ua.taltetec.movesexplorer.misc.ListHelpers;
import ua.taltetec.movesexplorer.misc.ProgressLayout;
import ua.taltetec.movesexplorer.tasks.BaseAsyncTask;
import ua.taltetec.openfiledialog.controls.OfdImageButton;
import ua.taltetec.openfiledialog.misc.FileItemData;
import ua.taltetec.openfiledialog.misc.ItemData;
import ua.taltetec.openfiledialog.misc.ItemDataWriterInterface;
import ua.taltetec.viewutils.BasicDecoderData;
import ua.taltetec.viewutils.BasicDecoderInterface;
import ua.taltetec.viewutils.BasicFramesView;
import ua.taltetec.viewutils.FramesView;
import ua.taltetec.viewutils.Log;
import ua.taltetec.viewutils.VideoSegment;

public class MovesExplorerActivity extends Activity implements IFramesViewActivity,
        GestureOverlayView.OnGesturePerformedListener, SensorEventListener,
        BasicFramesView.EventsListener, Preference.OnPreferenceChangeListener
{
        public enum OperationalMode
          {
            OM_UNDEFINED,
            OM_RANGE, // Range mode
            OM_SHORTCUT, // Shortcut mode
            OM_SLIDE,
            OM_ZOOM, // Crop mode (zoom mode)
            OM_SAVE // Crop mode (save/copy part of frames)
          };

        /**
         * Starts undefined until one of the start methods sets a mode.
         */
        private OperationalMode mOperationalMode = OperationalMode.OM_UNDEFINED;

        // Sensor's (Accelerometer) helpers (to play video when we tilt device)
        private AccelHelper mAccelHelper;

        // Some fields that we save (and restore) from our persistent storage
        private String mFindText;
        private String mFindFilesRoot;
        private String mFindFilesPattern;
        private String mPath;

        // Download information
        private String mDownloadVideoId;
        private String mDownloadFileUrl;
        private String mDownloadFilePath;
        private String mDownloadFileName;

        private String mSaveFilePath;
        private String mSaveFileName;
        private String mScreenShotsPath;
        private String mFileName;
        private String mStoredPath;
        private String mStoredFileName;
        private boolean mIsPlaying;

        private List<ItemData> mRecentFilesList;
        private List<ItemData> mFavouriteFilesList;
        private List<VideoSegment> mSaveSegmentsList;

        private FramesView mFramesView;
        private CropRectView mCropView;
        private CropLayout mCropLayout;

        private boolean mLockZoomChangeFlag;

        private OfdImageButton mRangeBtn;
        private OfdImageButton mFrameBtn;

        private boolean mLockSpeedChangeFlag;

        private OfdImageButton mNegativeButton;
        private OfdImageButton mPositiveButton;
        private OfdImageButton mPrevFileButton;
        private OfdImageButton mNextFileButton;
        private OfdImageButton mOpenBtn;

        // Updatable information
        private float mFramesStepF;
        private int mFramesStep;
        private double mAngle;
        private boolean mUpdatedFlag;

        private DragProcessor mDragProcessor;

        /**
         * Converts the device tilt into a signed frame step and moves playback by it. Nothing
         * moves while the absolute gravity value is below the helper's update threshold. The angle
         * comes from tilt X when the orientation is 1 and from tilt Y otherwise.
         */
        private void applyAccelerometerData()
          {
            if (mAccelHelper != null)
              {
                final float MinStepThreshold = mAccelHelper.getUpdateThreshold();
                mFramesStepF = mAccelHelper.getGravity();
                mAngle = mAccelHelper.getOrientation() == 1 ? mAccelHelper.getTiltX() : mAccelHelper.getTiltY();
                if (Math.abs(mFramesStepF) >= MinStepThreshold)
                  {
                    // Convert tilt into a frames step (at least one frame in the tilt direction)
                    mFramesStep = 0;
                    // Steps of one or more are truncated toward zero, so 2.7 gives 2 and -2.7
                    // gives -2. Below 1 the value still passes the threshold, so with a threshold
                    // of 0.2 a value of -0.4 gives -1. Inside this block the step is never 0.
                    if (Math.abs(mFramesStepF) >= 1.0f)
                        mFramesStep = (int)mFramesStepF;
                      else if (mFramesStepF >= MinStepThreshold)
                        mFramesStep = 1;
                      else if (mFramesStepF <= -MinStepThreshold)
                        mFramesStep = -1;
                    forward(mFramesStep, false, null);
                  }
              }
          }

        /**
         * Reset runs before the assignment, so OM_SHORTCUT is the mode afterwards. Playback is
         * paused before the controls are disabled.
         */
        private void startShortcutMode()
          {
            resetOperationalMode();
            mOperationalMode = OperationalMode.OM_SHORTCUT;
            pause(null);
            disableAllControls();
            updateOutputView();
            if (isAdvancedLogging())
                Helpers.showToast(this, getString(R.string.shortcut_message), false);
          }

        /**
         * Does nothing without a frames view. It shows the crop overlay and clears both mode
         * texts, so callers must set their texts after this call, not before.
         */
        private void startCropRectMode()
          {
            if (mFramesView != null)
              {
                mCropLayout.setVisibility(View.VISIBLE);
                mCropView.setEnabled(true);
                mCropView.setVisibility(View.VISIBLE);
                mCropView.setTopModeText("");
                mCropView.setBottomModeText("");
                // The crop rect covers the whole frame only when both image sides are at most 352
                // pixels, and half of it otherwise. Zoom mode always uses 0.7, which is why
                // startZoomMode must set the mode before calling here.
                float cropScale = (mFramesView.getImageWidth() <= 352 && mFramesView.getImageHeight() <= 352 ? 1.0f : 0.5f);
                if (mOperationalMode == OperationalMode.OM_ZOOM)
                    cropScale = 0.7f;
                updateCropBounds(true, cropScale, cropScale);
                updateOutputView();
                showAcceptControls();
              }
          }

        /**
         * Tasks are released and playback paused first. The ratio, the bounds at scale 1.0 and the
         * crop rect are then reset, so the next crop mode starts from the full frame.
         */
        private void stopCropRectMode()
          {
            // Stop all threads & tasks
            BaseAsyncTask.releaseAllTasks(null);
            pause(null);
            mCropView.setRatioMode(Helpers.ERatioMode.RM_Free);
            mCropView.setEnabled(false);
            mCropView.setVisibility(View.INVISIBLE);
            mCropView.setTopModeText("");
            mCropView.setBottomModeText("");
            updateCropBounds(true, 1.0f, 1.0f);
            mCropView.resetCropRect(true);
            mCropLayout.setVisibility(View.INVISIBLE);
            // Enabling controls
            enableMainButtons();
            hideAcceptControls();
          }

        /**
         * Swaps the prev/next file buttons for the accept buttons with 250 ms animations.
         * hideAcceptControls reverses it, except that it leaves the enabled state alone.
         */
        private void showAcceptControls()
          {
            Helpers.showView(getApplication(), mPrevFileButton, Helpers.AnimationStyle.FADE_OUT, 250, View.GONE);
            Helpers.showView(getApplication(), mNegativeButton, Helpers.AnimationStyle.ARRIVE_RIGHT_FADE_IN, 250, View.VISIBLE);
            Helpers.showView(getApplication(), mNextFileButton, Helpers.AnimationStyle.FADE_OUT, 250, View.GONE);
            Helpers.showView(getApplication(), mPositiveButton, Helpers.AnimationStyle.ARRIVE_LEFT_FADE_IN, 250, View.VISIBLE);
            mNegativeButton.setEnabled(true);
            mPositiveButton.setEnabled(true);
          }

        private void hideAcceptControls()
          {
            Helpers.showView(getApplication(), mNegativeButton, Helpers.AnimationStyle.FADE_OUT, 250, View.GONE);
            Helpers.showView(getApplication(), mPrevFileButton, Helpers.AnimationStyle.ARRIVE_RIGHT_FADE_IN, 250, View.VISIBLE);
            Helpers.showView(getApplication(), mPositiveButton, Helpers.AnimationStyle.FADE_OUT, 250, View.GONE);
            Helpers.showView(getApplication(), mNextFileButton, Helpers.AnimationStyle.ARRIVE_LEFT_FADE_IN, 250, View.VISIBLE);
          }

        /**
         * Commits the range edit before leaving range mode.
         */
        private void applyRange()
          {
            mFramesView.applyRangeEdit();
            resetOperationalMode();
          }

        /**
         * Without a frames view the result is an empty rect at the origin.
         */
        private RectF getCropFrameRect(RectF iViewRect, RectF iCropScreenRect)
          {
            return mFramesView != null ? mFramesView.calculateFrameRect(iViewRect, iCropScreenRect) : new RectF(0, 0, 0, 0);
          }

        private RectF getCropFrameRect()
          {
            // An empty rect results if either view is missing, so getCropImageSize then works from
            // a zero-sized area.
            return mFramesView != null && mCropView != null ? getCropFrameRect(mFramesView.getViewRect(), mCropView.getCropRectScreen()) : new RectF(0, 0, 0, 0);
          }

        private Point getCropImageSize(int max_x, int max_y)
          {
            final RectF cropFrameRect = getCropFrameRect();
            return BasicFramesView.getCropImageSize(max_x, max_y, cropFrameRect);
          }

        private void applyZoomRect()
          {
            AppHelper.applyZoomRect(mFramesView);
            resetOperationalMode();
          }

        private void startZoomMode()
          {
            if (mFramesView != null)
              {
                pause(null);
                resetOperationalMode();
                // The mode is assigned after the reset and before startCropRectMode, because the
                // crop scale is chosen from the mode.
                mOperationalMode = OperationalMode.OM_ZOOM;
                disableAllControls();
                // update progress layout
                hideProgress();
                mCropView.setTopModeText(getString(R.string.zoom_text));
                mCropView.setModeDrawable(Helpers.getBitmapDrawable(this, R.drawable.btn_zoom_light));
                mCropView.setModeDrawable(null);
                mCropView.setRatioMode(Helpers.ERatioMode.RM_Free);
                startCropRectMode();
              }
          }

        private void startSaveMode()
          {
            // An empty frames view leaves the mode unchanged.
            if (!mFramesView.isEmpty())
              {
                pause(null);
                resetOperationalMode();
                mOperationalMode = OperationalMode.OM_SAVE;
                mCropView.setTopModeText(getString(R.string.save_name));
                mCropView.setModeDrawable(Helpers.getBitmapDrawable(this, R.drawable.btn_save_light));
                mCropView.setSizeDrawable(Helpers.getBitmapDrawable(this, R.drawable.btn_size_light));
                mCropView.setRatioMode(Helpers.ERatioMode.RM_Free);
                startCropRectMode();
              }
          }

        /**
         * Looks up the shortcut by the file name, or by "MovesExplorer" when the name is empty.
         */
        private boolean hasShortCut()
          {
            String shortcutName = String.format(Locale.getDefault(), "%s", !Helpers.isEmpty(mFileName) ? mFileName : "MovesExplorer");
            return ShortcutHelpers.hasShortCut(this, shortcutName);
          }

        /**
         * Returns true only when a shaded bitmap was built and the shortcut was updated or
         * created. Any Throwable is reported and gives false. A missing frames view, decoder or
         * bitmap also gives false, with no message.
         */
        private boolean createShortcut()
          {
            boolean result = false;
            Log.i("createShortcut: started");
            Bitmap shortcutBitmap = null;
            try
              {
                if (getFramesView() != null)
                  {
                    final BasicDecoderInterface decoder = getFramesView().getDecoder();
                    if (decoder != null)
                      {
                        Bitmap frameBitmap = BasicDecoderData.getCurrentFrameBitmap(decoder);
                        mFramesView.loadCurrentFrame(false);
                        shortcutBitmap = Helpers.getShadedBitmap(96, 96, 4, 4.0f, frameBitmap, mFramesView.isMirrored(), mFramesView.isColored());
                        if (shortcutBitmap != null)
                          {
                            // Indices go into the shortcut 1-based, so frame index 0 is stored as
                            // "1".
                            final int minFrameIndex = mFramesView.getMinFrameIndex() + 1;
                            final int frameIndex = mFramesView.getFrameIndex() + 1;
                            final int maxFrameIndex = mFramesView.getMaxFrameIndex() + 1;
                            // Update shortcut
                            final String extension = Helpers.extractFileExtension(mFileName);
                            String type;
                            if (extension.compareToIgnoreCase("GIF") == 0)
                                type = "image/*";
                              else
                                type = "video/*";
                            // The name tries the file name first, then the default resource
                            // description, then "MovesExplorer". The same name is the key used to
                            // update or remove the shortcut.
                            String shortcutName = String.format(Locale.getDefault(), "%s", !Helpers.isEmpty(mFileName) ? mFileName : !Helpers.isEmpty(getDefaultResourceDescription()) ? getDefaultResourceDescription() : "MovesExplorer");
                            ArrayList<StringsPair> shortcutExtras = new ArrayList<StringsPair>();
                            shortcutExtras.add(new StringsPair("shortcut", "true"));
                            shortcutExtras.add(new StringsPair("shortcut_name", shortcutName));
                            shortcutExtras.add(new StringsPair("extension", extension));
                            shortcutExtras.add(new StringsPair("type", type));
                            shortcutExtras.add(new StringsPair("mirrored", mFramesView.isMirrored() ? "true" : "false"));
                            // The speed scale is stored as an integer in thousandths, truncated,
                            // so 1.25 becomes "1250". Zoom scale uses the same encoding, and the
                            // offsets are truncated to whole pixels.
                            shortcutExtras.add(new StringsPair("speed_scale", String.format(Locale.getDefault(), "%d", (int)(1000.0f * mFramesView.getSpeedScale()))));
                            shortcutExtras.add(new StringsPair("zoom_scale", String.format(Locale.getDefault(), "%d", (int)(1000.0 * mFramesView.getZoomScale()))));
                            shortcutExtras.add(new StringsPair("zoom_offset_x", String.format(Locale.getDefault(), "%d", (int)mFramesView.getZoomCenterOffsetX())));
                            shortcutExtras.add(new StringsPair("zoom_offset_y", String.format(Locale.getDefault(), "%d", (int)mFramesView.getZoomCenterOffsetY())));
                            shortcutExtras.add(new StringsPair("path", mPath));
                            shortcutExtras.add(new StringsPair("file", mFileName));
                            shortcutExtras.add(new StringsPair("default_resource_index", String.valueOf(getDefaultResourceIndex())));
                            shortcutExtras.add(new StringsPair(getString(R.string.find_text_field), mFindText));
                            shortcutExtras.add(new StringsPair(getString(R.string.find_root), mFindFilesRoot));
                            shortcutExtras.add(new StringsPair(getString(R.string.find_pattern), mFindFilesPattern));
                            shortcutExtras.add(new StringsPair(getString(R.string.download_video_id), mDownloadVideoId));
                            shortcutExtras.add(new StringsPair(getString(R.string.download_file_url), mDownloadFileUrl));
                            shortcutExtras.add(new StringsPair(getString(R.string.screenshots_path), mScreenShotsPath));
                            shortcutExtras.add(new StringsPair(getString(R.string.download_file_path), mDownloadFilePath));
                            shortcutExtras.add(new StringsPair(getString(R.string.download_file_name), mDownloadFileName));
                            shortcutExtras.add(new StringsPair(getString(R.string.save_file_path), mSaveFilePath));
                            shortcutExtras.add(new StringsPair(getString(R.string.save_file_name), mSaveFileName));
                            shortcutExtras.add(new StringsPair("index_min", String.format(Locale.getDefault(), "%d", minFrameIndex)));
                            shortcutExtras.add(new StringsPair("index", String.format(Locale.getDefault(), "%d", frameIndex)));
                            shortcutExtras.add(new StringsPair("index_max", String.format(Locale.getDefault(), "%d", maxFrameIndex)));
                            final int W = Helpers.convertDpToPixels(72.0f, this);
                            final int H = Helpers.convertDpToPixels(72.0f, this);
                            // If updating an existing shortcut fails, any old shortcut with this
                            // name is removed and a new one is created. This path shows no toast.
                            if (ShortcutHelpers.updateShortCut(this, shortcutName, shortcutBitmap, W, H, "R.drawable.ic_launcher", shortcutExtras))
                              {
                                String toastMessage = String.format(Locale.getDefault(), getString(R.string.shortcut_was_updated_successfully_format_text), shortcutName);
                                Helpers.showToast(this, toastMessage, false);
                              }
                            else
                              {
                                // Remove previous (existing) shortcut
                                final File file = new File(Helpers.makePath(mPath, mFileName));
                                ShortcutHelpers.removeFileShortcut(this, shortcutName, file, type);
                                // Create new shortcut
                                ShortcutHelpers.createFileShortcut(this, file, shortcutName, type, shortcutBitmap, W, H, shortcutExtras, R.drawable.ic_launcher);
                              }
                            // Additionally add file to favourite's list (if it not exists)
                            if (ListHelpers.findPathItem(mFavouriteFilesList, new FileItemData(Helpers.makePath(mPath, mFileName))) < 0)
                                addFavouriteFile(Helpers.makePath(mPath, mFileName));
                            result = true;
                          }
                      }
                  }
              }
            catch (Throwable e)
              {
                ExHelper.processException(e);
                showErrorMessage("createShortcut", e);
                result = false;
              }
            finally
              {
                // Release temporary bitmap
                if (shortcutBitmap != null && !shortcutBitmap.isRecycled())
                    shortcutBitmap.recycle();
                Log.i(String.format("createShortcut: finished. result=%s", result ? "true" : "false"));
              }
            return result;
          }

        public void disableMainButtons()
          {
            mOpenBtn.setEnabled(false);
            mFrameBtn.setEnabled(false);
            mRangeBtn.setEnabled(false);
          }

        public void enableMainButtons()
          {
            mOpenBtn.setEnabled(true);
            mFrameBtn.setEnabled(true);
            mRangeBtn.setEnabled(true);
          }

        public void enableControls()
          {
            setControlsEnabled(true);
          }

        public void disableControls()
          {
            setControlsEnabled(false);
          }

        public void setControlsEnabled(final boolean state)
          {
            setControlsEnabled(state, ProgressLayout.ProgressMode.PM_DECODING);
          }

        /**
         * The work is posted, so callers return before controls change, and state and progressMode
         * are captured as finals. Disabling shows progress, and enabling restores the earlier
         * enabled states and hides it. The drag processor follows the state either way.
         */
        public void setControlsEnabled(final boolean state, final ProgressLayout.ProgressMode progressMode)
          {
            post(new BasicRunnable()
            {
                @Override
                public void run()
                  {
                    if (!state)
                      {
                        MovesExplorerActivity.this.disableAllControls();
                        MovesExplorerActivity.this.showProgress(progressMode);
                      }
                    else
                      {
                        MovesExplorerActivity.this.restoreControlsEnabled();
                        MovesExplorerActivity.this.hideProgress();
                      }
                    if (mDragProcessor != null)
                        mDragProcessor.setEnabled(state);
                  }
            });
          }

        /**
         * Writes nothing unless mUpdatedFlag is set. Null strings are written as "", so a later
         * read finds an empty value rather than a missing key.
         */
        private void saveInstanceState(WriterInterface iWriter)
          {
            if (iWriter != null)
              {
                if (mUpdatedFlag)
                  {
                    try
                      {
                        iWriter.putString(getString(R.string.find_text_field), mFindText != null ? mFindText : "");
                        iWriter.putString(getString(R.string.find_root), mFindFilesRoot != null ? mFindFilesRoot : "");
                        iWriter.putString(getString(R.string.find_pattern), mFindFilesPattern != null ? mFindFilesPattern : "");
                        iWriter.putString(getString(R.string.download_video_id), mDownloadVideoId != null ? mDownloadVideoId : "");
                        iWriter.putString(getString(R.string.download_file_url), mDownloadFileUrl != null ? mDownloadFileUrl : "");
                        iWriter.putString(getString(R.string.screenshots_path), mScreenShotsPath != null ? mScreenShotsPath : "");
                        iWriter.putString(getString(R.string.path_field), mStoredPath != null ? mStoredPath : "");
                        iWriter.putString(getString(R.string.filename_field), mStoredFileName != null ? mStoredFileName : "");
                        iWriter.putString("default_resource_index", String.valueOf(getDefaultResourceIndex()));
                        // The stored range is refreshed from the view before the same three
                        // indices are written. Here they stay 0-based, unlike in shortcut extras.
                        setStoredFramesRange(mFramesView.getMinFrameIndex(), mFramesView.getFrameIndex(), mFramesView.getMaxFrameIndex());
                        iWriter.putInteger(getString(R.string.min_frame_index), mFramesView.getMinFrameIndex());
                        iWriter.putInteger(getString(R.string.frame_index), mFramesView.getFrameIndex());
                        iWriter.putInteger(getString(R.string.max_frame_index), mFramesView.getMaxFrameIndex());
                        // Same thousandths encoding as the shortcut extras, so 1.5 is stored as
                        // 1500.
                        iWriter.putInteger("zoom_scale", (int)(1000.0 * mFramesView.getZoomScale()));
                        iWriter.putInteger("zoom_offset_x", (int)mFramesView.getZoomCenterOffsetX());
                        iWriter.putInteger("zoom_offset_y", (int)mFramesView.getZoomCenterOffsetY());
                        // The playing flag is refreshed from the view so the saved value matches
                        // what is on screen.
                        mIsPlaying = mFramesView.isPlaying();
                        iWriter.putBoolean(getString(R.string.is_played), mIsPlaying);
                        iWriter.putBoolean("zoom_lock_flag", mLockZoomChangeFlag);
                        iWriter.putBoolean("speed_lock_flag", mLockSpeedChangeFlag);
                        iWriter.putBoolean(getString(R.string.is_default_delay), FramesView.isDefaultDelay());
                        // The default delay is stored multiplied by 1000 and truncated, so 0.0415
                        // is stored as 41.
                        iWriter.putInteger(getString(R.string.default_delay), (int)(1000.0 * FramesView.getDefaultDelay()));
                        // Recent and favourite lists are saved only by writers that can handle
                        // item lists. Other writers skip them.
                        if (iWriter instanceof ItemDataWriterInterface)
                          {
                            ((ItemDataWriterInterface)iWriter).putList(getString(R.string.recent_files), mRecentFilesList, ";", null);
                            ((ItemDataWriterInterface)iWriter).putList(getString(R.string.favourite_files), mFavouriteFilesList, ";", null);
                          }
                        // A null segment list throws here and is caught below, so nothing is
                        // committed.
                        Log.i("saveInstanceState: segments amount" + mSaveSegmentsList.size());
                        // Each segment becomes one string with its fields joined by "&", and
                        // segments are separated by ";".
                        iWriter.putList(getString(R.string.save_segments), ListHelpers.segmentsToStrings(mSaveSegmentsList, "&"), ";");
                        // The commit comes last, so a failure in any put above leaves this save
                        // uncommitted. Errors are only printed and never rethrown.
                        iWriter.commit();
                      }
                    catch (Throwable err)
                      {
                        System.err.println(String.format("saveInstanceState failed! %s.\n", err));
                      }
                  }
              }
          }
}
