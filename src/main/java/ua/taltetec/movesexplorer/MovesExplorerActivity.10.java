package ua.taltetec.movesexplorer;

import android.app.Activity;
import android.gesture.GestureOverlayView;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import java.util.ArrayList;
import java.util.Locale;
import ua.taltetec.ffmpegutils.FFMpegDecodeUtils;
import ua.taltetec.ffmpegutils.FFMpegEncodeUtils;
import ua.taltetec.helpers.BasicRunnable;
import ua.taltetec.helpers.DynamicTextView;
import ua.taltetec.helpers.EndAnimationListener;
import ua.taltetec.helpers.Helpers;
import ua.taltetec.helpers.NewHorizontalScrollView;
import ua.taltetec.helpers.RangeScrollBar;
import ua.taltetec.helpers.SystemUtils;
import ua.taltetec.movesexplorer.dialogs.MainHelpDialog;
import ua.taltetec.movesexplorer.misc.IFramesViewActivity;
import ua.taltetec.movesexplorer.tasks.BaseAsyncTask;
import ua.taltetec.movesexplorer.tasks.GetVideoSegmentDataTask;
import ua.taltetec.openfiledialog.BaseInputDialog;
import ua.taltetec.openfiledialog.OpenFileDialog;
import ua.taltetec.viewutils.BasicFramesView;
import ua.taltetec.viewutils.FramesView;
import ua.taltetec.viewutils.Log;
import ua.taltetec.viewutils.TimeHelper;
import ua.taltetec.viewutils.VideoSegment;

@SuppressWarnings("deprecation")
public class MovesExplorerActivity extends Activity implements IFramesViewActivity, GestureOverlayView.OnGesturePerformedListener, SensorEventListener, BasicFramesView.EventsListener, Preference.OnPreferenceChangeListener {
	private String mPath;
	private String mFileName;
	/**
	 * When empty, previous and next browse the built-in resources instead of folder files.
	 */
	private ArrayList<String> mFolderFiles;
	/**
	 * True only while test() runs.
	 */
	private boolean mTestFlag;
	private int mTestFileIndex;
	private boolean mSortFilesFlag;

	private Runnable mMainCancelTasksRunnable = null;

	private FramesView mFramesView;
	private RangeScrollBar mFramesProgress;

	private NewHorizontalScrollView mFilenameScrollView;
	private NewHorizontalScrollView mStatusScrollView;
	private DynamicTextView mFilenameTextView;
	private DynamicTextView mStatusTextView;

	private BaseInputDialog mFilesDialog = null;

	private double mAngle;

	private boolean openPrevFile() {
		pause(null);

		resetOperationalMode();

		class CustomAnimationListener extends EndAnimationListener {
			/**
			 * The target is chosen when the slide starts and opened when it ends; with no folder
			 * list, the built-in resource index moves instead.
			 */
			@Override public void onAnimationStart(Animation animation) {
				setControlsEnabled(false); 
				if (mFolderFiles.size() > 0) {
					// If the current name is not in the list, indexOf gives -1, which wraps to the
					// last file here.
					int FileIndex = mFolderFiles.indexOf(mFileName);
					if (--FileIndex < 0) FileIndex = mFolderFiles.size() - 1;
					mFileName = mFolderFiles.get(FileIndex);
				} else decreaseResourceIndex();
			}

			@Override public void onAnimationEnd(Animation animation) {
				if (mFolderFiles.size() > 0)
					setResult(processSelectedFile(0, true));
				else {
					openResource(getDefaultResourceId(), 0, getDefaultResourceDescription(), true);
				}
			}
		}

		CustomAnimationListener Listener = new CustomAnimationListener();
		Helpers.viewAnimation(getApplication(), mFramesView.getOutputView(), Helpers.AnimationStyle.SLIDE_RIGHT, 500, true, Listener);
		return Listener.getResult();
	}

	private synchronized void firstFrame() {
		if (getHandler() == null || mFramesView == null) return;
		// Queued handler messages with code 5 are removed first, so none posted earlier is handled
		// after the jump.
		getHandler().removeMessages(5);
		updateFrameIndex(mFramesView.getMinFrameIndex(), true, true);
	}

	private synchronized void lastFrame() {
		if (getHandler() == null || mFramesView == null) return;
		getHandler().removeMessages(5);
		updateFrameIndex(mFramesView.getMaxFrameIndex(), true, true);
	}

	private boolean openNextFile() {
		pause(null);

		resetOperationalMode();

		class CustomAnimationListener extends EndAnimationListener {
			@Override public void onAnimationStart(Animation animation) {
				setControlsEnabled(false); 
				if (mFolderFiles.size() > 0) {
					// If the current name is not in the list, indexOf gives -1, which becomes 0,
					// so the first file opens.
					int FileIndex = mFolderFiles.indexOf(mFileName);
					if (++FileIndex >= mFolderFiles.size()) FileIndex = 0;
					mFileName = mFolderFiles.get(FileIndex);
				} else increaseResourceIndex();
			}

			@Override public void onAnimationEnd(Animation animation) {
				if (mFolderFiles.size() > 0)
					setResult(processSelectedFile(0, true));
				else {
					openResource(getDefaultResourceId(), 0, getDefaultResourceDescription(), true);
				}
			}
		}

		CustomAnimationListener Listener = new CustomAnimationListener();
		Helpers.viewAnimation(getApplication(), mFramesView.getOutputView(), Helpers.AnimationStyle.SLIDE_LEFT, 500, true, Listener);
		return Listener.getResult();
	}
	
	// Opens every file of the folder, steps twice through all of its frames and reports the elapsed time
	private void test() {
		pause(null);

		final String StoredFileName = mFileName;
		final long StartTime = System.currentTimeMillis();
		mTestFlag = true;
		mTestFileIndex = 0;
		
		final boolean defaultDelayFlag = FramesView.isDefaultDelay();
		final double defaultDelay = FramesView.getDefaultDelay();
		mFramesView.setDefaultDelay(0);
		mFramesView.setIsDefaultDelay(true);

		try {
			// An empty list is filled from the folder first; if it is still empty, the loop does
			// nothing and the report says 0 files.
			if (mFolderFiles.isEmpty())
				OpenFileDialog.fillListView(mPath, PreferencesActivity.SupportedExtensions, true, mSortFilesFlag, mFolderFiles);

			for (String FileName : mFolderFiles) {
				class FileOpenRunnable extends BasicRunnable {
					public FileOpenRunnable(String iFileName) {
						mFileName = iFileName;
					}
					@Override public void run() {
						setStatus(processSelectedFile(0, false));
						if (getStatus()) {
							setControlsEnabled(false);
						}
						super.run();
					}
				}
				
				// The file name is assigned when the runnable is built, on this thread, before it
				// is posted, so the handler opens the file for this iteration.
				if (BasicRunnable.postAndWait(getHandler(), new FileOpenRunnable(FileName))) {
					// wait until the file is decoded
					while (!mFramesView.isDecoded()) {}
					
					final int FramesAmount = mFramesView.getFramesAmount();
					// Each file is stepped through twice, from frame 0, one frame per posted
					// runnable.
					for (int i=0; i<2; i++) {
						class FirstFrameRunnable extends BasicRunnable {
							@Override public void run() {
								mFramesView.setFrameIndex(0);
								refreshView();
								setStatus(true);
								super.run();
							}
						}
						
						BasicRunnable.postAndWait(getHandler(), new FirstFrameRunnable());
						
						for (int j=0; j<FramesAmount; j++) {
							class NextFrameRunnable extends BasicRunnable {
								@Override public void run() {
									mFramesView.nextFrame(mFramesView.isCycling());
									mFramesView.getCurrentFrameDelay();
									refreshView();
									setStatus(true);
									super.run();
								}
							}
							
							BasicRunnable.postAndWait(getHandler(), new NextFrameRunnable());
						}
					}
				}
				
				// Counts every file of the list, including ones that failed to open, and the final
				// message reports this count.
				mTestFileIndex++;
			}
		} catch (Throwable e) {
			showErrorMessage("test", e);
		}
		
		mFramesView.setDefaultDelay(defaultDelay);
		mFramesView.setIsDefaultDelay(defaultDelayFlag);
		
		class FinishTestRunnable extends BasicRunnable {
			private float mEndTime = 0;

			FinishTestRunnable(long iStartTime) {
				// The elapsed time is taken when the runnable is built, before it is posted, so
				// reopening the stored file is not timed; 2500 ms is shown as 2.50 sec.
				mEndTime = (System.currentTimeMillis() - iStartTime) / 1000.0f;
			}

			@Override public void run() {
				showMessage("test", 0, String.format(Locale.getDefault(), "Succesfully tested %d files for %.2f sec", mTestFileIndex, mEndTime));
				mFileName = StoredFileName;
				processSelectedFile(0, true);
				setControlsEnabled(true);
				setStatus(true);
				super.run();
			}
		}

		BasicRunnable.postAndWait(getHandler(), new FinishTestRunnable(StartTime));
		mTestFlag = false;
		mTestFileIndex = 0;
	}

	public void showFileInfoDialog() {
		if (mFramesView.isEmpty()) return;
		// The text is built and shown from a daemon thread, so building it does not run on the UI
		// thread and does not keep the process alive.
		Thread info_thread = new Thread(new Runnable() {
			@Override public void run() {
				String InfoText = "";
				if (mFramesView != null)
					InfoText += mFramesView.getMediaInfo();
				else if (mPath != null && mPath != "") {
					InfoText += String.format(Locale.getDefault(), (getString(R.string.path_title_text) + ": %s"), mPath);
					if (mFileName != null && mFileName != "")
						InfoText += String.format(Locale.getDefault(), "%s" + getString(R.string.file_title_text) + ": %s", (InfoText.length() > 0 ? "\n\n" : ""), mFileName);
				} else
					InfoText += String.format(Locale.getDefault(), (getString(R.string.file_title_text) + ": %s"), mFileName);
				AppHelper.showMessage(MovesExplorerActivity.this, getString(R.string.file_info_title_text), R.drawable.btn_info_light, InfoText, true, false, null);
			}
		});
		if (info_thread != null) {
			info_thread.setDaemon(true);
			info_thread.start();
		}
	}

	public void showLibraryInfoDialog() {
		if (mFramesView.isEmpty()) return;
		Thread info_thread = new Thread(new Runnable() {
			@Override public void run() {
				String InfoText = "";
				InfoText += "\t--- " + getString(R.string.file_decoder_info_text) + "----\n";
				if (mFramesView != null)
					InfoText += mFramesView.getLibraryInfo();
				InfoText += "\n\t--- " + getString(R.string.supported_extensions_title_text) + " ----\n";
				InfoText += Helpers.stringsToString(PreferencesActivity.SupportedExtensions, " ", 14);
				InfoText += "\n\t--- " + getString(R.string.available_formats_text) + " ----\n";
				// GIF is always listed, whether or not the FFmpeg libraries are loaded.
				InfoText += "gif [GIF / Gif89a]\n";
				// Encoder formats are listed only if the encoder library is already loaded; the
				// decoder library is loaded on demand below.
				if (FFMpegEncodeUtils.isLibraryLoaded()) {
					FFMpegEncodeUtils.init(isSilentMode());
					String Formats[] = FFMpegEncodeUtils.getFormats();
					if (!Helpers.isEmpty(Formats)) {
						for (int i=0; i<Formats.length; i++)
							InfoText += Formats[i];
					}
				}
				InfoText += "\t--- " + getString(R.string.available_encoders_text) + " ----\n";
				InfoText += "gif [GIF / Gif89a]\n";
				if (FFMpegEncodeUtils.isLibraryLoaded()) {
					String Encoders[] = FFMpegEncodeUtils.getEncoders();
					if (!Helpers.isEmpty(Encoders)) {
						for (int i=0; i<Encoders.length; i++)
							InfoText += Encoders[i] + "\n";
					}
				}
				InfoText += "\t--- " + getString(R.string.available_decoders_text) + " ----\n";
				InfoText += "gif [GIF / Gif89a]\n";
				if (!FFMpegDecodeUtils.isLibraryLoaded())
					FFMpegDecodeUtils.loadFFMpeg();
				if (FFMpegDecodeUtils.isLibraryLoaded()) {
					String Decoders[] = FFMpegDecodeUtils.getDecoders();
					if (!Helpers.isEmpty(Decoders)) {
						for (int i=0; i<Decoders.length; i++)
							InfoText += Decoders[i] + "\n";
					}
				}
				AppHelper.showMessage(MovesExplorerActivity.this, getString(R.string.library_info_title_text), R.drawable.btn_info_light, InfoText, true, false, null);
			}
		});
		if (info_thread != null) {
			info_thread.setDaemon(true);
			info_thread.start();
		}
	}

	public void showSystemInfoDialog() {
		if (mFramesView.isEmpty()) return;
		Thread info_thread = new Thread(new Runnable() {
			@Override public void run() {
				String InfoText = "";
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && mFramesView.isAccelerated()) InfoText += getString(R.string.hardware_accelerated_controls_text) + "\n";
				InfoText += "Application: " + AppHelper.getApplicationVersion(MovesExplorerActivity.this) + "\n";
				InfoText += SystemUtils.getSystemInfo();
				InfoText += "\n\t--- " + getString(R.string.memory_title_text) + " -------------\n";
				InfoText += SystemUtils.getMemoryInfo(MovesExplorerActivity.this);
				InfoText += "\n\t--- " + getString(R.string.cpu_info_title_text) + " ----------------\n";
				InfoText += SystemUtils.getCpuInfo();
				AppHelper.showMessage(MovesExplorerActivity.this, getString(R.string.system_info_title_text), R.drawable.btn_info_light, InfoText, true, false, null);
			}
		});
		if (info_thread != null) {
			info_thread.setDaemon(true);
			info_thread.start();
		}
	}

	public void showHelpDialog() {
		// Help is refused while the test runs or when nothing is loaded; any open files dialog is
		// cancelled before the help dialog replaces it.
		if (mTestFlag)  return;
		if (mFramesView.isEmpty()) return;
		pause(null); 
		resetOperationalMode();
		cancelFilesDialog();
		mFilesDialog = new MainHelpDialog(this, PreferencesActivity.getData().getDialogColors());
		mFilesDialog.show();
	}

	private void dumpEvent(MotionEvent event) {
		// Indexed by the masked action code, so it names codes 0 to 9.
		String names[] = { "DOWN" , "UP" , "MOVE" , "CANCEL" , "OUTSIDE",
				"POINTER_DOWN" , "POINTER_UP" , "7?" , "8?" , "9?" }; 
		StringBuilder sb = new StringBuilder();
		int action = event.getAction();
		int actionCode = action & MotionEvent.ACTION_MASK;
		sb.append("event ACTION_" ).append(names[actionCode]);
		if (actionCode == MotionEvent.ACTION_POINTER_DOWN
				|| actionCode == MotionEvent.ACTION_POINTER_UP) {
			// The bits above ACTION_POINTER_ID_SHIFT hold the pointer index; action 0x0105 gives
			// POINTER_DOWN with pid 1.
			sb.append("(pid " ).append(action >> MotionEvent.ACTION_POINTER_ID_SHIFT);
			sb.append(")" );
		} sb.append("[" );
		for (int i=0; i<event.getPointerCount(); i++) {
			sb.append("#" ).append(i);
			sb.append("(pid " ).append(event.getPointerId(i));
			sb.append(")=" ).append((int) event.getX(i));
			sb.append("," ).append((int) event.getY(i));
			if (i+1 < event.getPointerCount()) sb.append(";" );
		}
		sb.append("]" );
		Log.d(sb.toString());
	}

	private void releaseSlideModeThread() {
		if (mSlideModeThread != null) {
			Thread Dummy = mSlideModeThread;
			// The field is cleared before the interrupt, so later calls see no slide thread while
			// the old one is still stopping.
			mSlideModeThread = null;
			if (Dummy != null) Dummy.interrupt();
		}
	}

	private Thread mSlideModeThread;

	public boolean createVideoSegmentDataTask(VideoSegment vs, BaseAsyncTask.OnTaskListener listener)
	{	
		boolean result = false;
		
		// Earlier segment data tasks are released before a new one starts.
		BaseAsyncTask.releaseTasks(GetVideoSegmentDataTask.class, null);

		BaseAsyncTask task = new GetVideoSegmentDataTask(MovesExplorerActivity.this, App.getTid(), vs, listener, mMainCancelTasksRunnable);
	    if (task != null) {
	    	task.execute();
	    	result = true;
	    }
	    
	    return result;
	}
	
	private void startSlideModeThread() {
		releaseSlideModeThread();
	}

	public void initDynamicTextView(final NewHorizontalScrollView sv, final DynamicTextView tv, final String text) {
		if (sv != null && tv != null && text != null) {
			if (tv.setText(text, false)) {
				// The width is fixed to the measured text width only when not playing and the view
				// is visible; otherwise it keeps its previous layout width.
				if (!isPlaying() && Helpers.isVisible(tv)) {
					Helpers.measureView(tv);
					int w = tv.getMeasuredWidth();
					tv.getLayoutParams().width = w;
				}
			}
		}
	}

	protected void setFilenameText(final String filenameText) {
		initDynamicTextView(mFilenameScrollView, mFilenameTextView, filenameText);
	}

	protected void setStatusText(final String statusText) {
		initDynamicTextView(mStatusScrollView, mStatusTextView, statusText);
	}

	private void updateFilenameTextView() {
		final String filenameText;
		// An empty file name means a built-in demo resource is shown.
		if (!Helpers.isEmpty(mFileName))
			filenameText = mFileName;
		else
			filenameText = getString(R.string.demo_file_text) + ": " + getDefaultResourceDescription();
		setFilenameText(filenameText);
		// The file name row is hidden during playback or when its text is empty.
		boolean visibleFlag = ((mFilenameTextView.getText().length() > 0) && (!mFramesView.isPlaying()));
		mFilenameScrollView.setVisibility((visibleFlag) ? View.VISIBLE : View.GONE);
	}

	public String getStatusText(int frameIndex) {
		if (mFramesView == null || mStatusTextView == null || mFramesProgress == null)
			return "";

		String TimeText;
		if (mFramesView.isDecoded() && mFramesView.getVisibility() == View.VISIBLE) {
			final int allFramesAmount = mFramesView.getFramesAmount();
			final int minFrameIndex = mFramesView.getMinFrameIndex();
			final int maxFrameIndex = mFramesView.getMaxFrameIndex();
			final int RangeFramesAmount = maxFrameIndex - minFrameIndex + 1;
			// A negative index means the current frame; any index is then clamped into the
			// selected range.
			frameIndex = frameIndex < 0 ? mFramesView.getFrameIndex() : frameIndex;
			frameIndex = Math.min(Math.max(frameIndex, minFrameIndex), maxFrameIndex);

			// With frames 10..29 of 100 selected and index 5 requested, the index clamps to 10 and
			// the text ends in "100 (20):[11:11:30]"; silent mode shows only "11".
			final int frameNumber = frameIndex + 1;
			final String indexText = (isSilentMode()) ?
					String.format(Locale.getDefault(), "%d", frameNumber) :
					String.format(Locale.getDefault(), "[%d:%d:%d]", 1 + minFrameIndex, frameNumber, 1 + maxFrameIndex);

			String timeText = "";
			if (mFramesView.getDecoder() != null) {
				// The decoder is locked while the time is looked up.
				synchronized (mFramesView.getDecoder()) {
					double indexTime = mFramesView.getDecoder().getTimeByFrameIndex(frameIndex);
					timeText = TimeHelper.getTimeText(indexTime);
				}
			}
						
			TimeText = String.format(Locale.getDefault(), "%s %d%s:%s%s",
					timeText, allFramesAmount, (RangeFramesAmount != allFramesAmount) ? (" (" + RangeFramesAmount + ")") : "", indexText,
					(PreferencesActivity.getData().isSensorsMode() && isAdvancedLogging()) ? String.format(" [%.2f]", mAngle) : "");
		} else {
			// Until frames are decoded and the view is visible, only the time for 0.0 is shown.
			TimeText = TimeHelper.getTimeText(0.0);
		}
		return TimeText;
	}

	public void updateStatusTextView() {
		updateStatusTextView(-1, false, null);
	}
}
