/*
 * Runs a dialog for picking a time inside the frame range of a BasicFramesView. The time can be
 * set with four wheels for hours, minutes, seconds and milliseconds, each paired with a numeric
 * edit field, or with buttons that jump to the minimum or maximum time or step one frame back or
 * forward. The chosen value lives in mTime, and mIndexTimeData converts between frame indexes and
 * times and tracks the min, current and max frame. Wheel and edit changes go through
 * updateTimeField, which rebuilds mTime and refreshes the label; the mTimeChanged and
 * mTimeScrolled flags stop wheels and edits from feeding each other in a loop. The positive button
 * closes the dialog only while mTime is inside the allowed range.
 */
package ua.taltetec.movesexplorer.dialogs;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelClickedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

import ua.taltetec.helpers.EditTextNumeric;
import ua.taltetec.helpers.Helpers;
import ua.taltetec.helpers.SimpleTextWatcher;
import ua.taltetec.helpers.SimpleTimerEventListener;
import ua.taltetec.helpers.TimerImageButton;
import ua.taltetec.movesexplorer.AppHelper;
import ua.taltetec.movesexplorer.PreferencesActivity;
import ua.taltetec.movesexplorer.R;
import ua.taltetec.movesexplorer.misc.IndexTimeData;
import ua.taltetec.openfiledialog.BaseDialog;
import ua.taltetec.openfiledialog.BaseInputDialog;
import ua.taltetec.openfiledialog.BasicHelpDialog;
import ua.taltetec.viewutils.BasicDecoderInterface;
import ua.taltetec.viewutils.BasicFramesView;
import ua.taltetec.viewutils.TimeHelper;

/**
 * Input dialog that owns the wheels, edits, labels and buttons and keeps them in step with mTime.
 */
public class TimeSelectDialog extends BaseInputDialog
{
	//colors
	protected static final int mBorderBackgroundColor = Color.argb(128, 4, 4, 4);
	//buttons
	protected static int mButtonSize = 0;

	//public functions
	public TimeSelectDialog(BasicFramesView iFramesView, int titleImageId, BaseDialog.CreateDrawablesListener iCreateDrawablesListener, BaseDialog.DialogListener iDialogListener)
	{
		super(iFramesView.getContext(), iFramesView.getContext().getString(R.string.go_to_time_item), titleImageId, PreferencesActivity.getData().getDialogColors(), R.style.ofd_input_dialog_animation, iCreateDrawablesListener, iDialogListener,
				new BasicHelpDialog.OnHelpListener()
				{
					public void onHelp(BasicHelpDialog dialog)
					{
						if (dialog != null)
						{
							dialog.addItem(R.drawable.btn_first_light, R.string.btn_min_frame_text);
							dialog.addItem(R.drawable.btn_last_light, R.string.btn_max_frame_text);
							dialog.addItem(R.drawable.time_wheels, R.string.time_wheels_text, new int[]{-1, 0});
							dialog.addItem(R.drawable.btn_left_light, R.string.btn_left_text);
							dialog.addItem(R.drawable.btn_right_light, R.string.btn_right_text);
							dialog.addItem(R.drawable.btn_cancel_light, R.string.ofd_cancel_dialog_text, dialog.getNoButtonsColors());
							dialog.addItem(R.drawable.btn_ok_light, R.string.ofd_btn_ok_text, dialog.getYesButtonsColors());
						}
					}
				}, 0
		);
		// Border color is the buttons face color with alpha 0x30 (48 of 255); getBorderFaceColor
		// reads it back under the same key.
		setColor("BorderFaceColor", Helpers.alphaColor(0x30, PreferencesActivity.getData().getButtonsFaceColor()));
		mButtonSize = Helpers.convertDpToPixels(49, getContext());
		// Without a frames view, mIndexTimeData keeps the state it was created with.
		if (iFramesView != null)
		{
			BasicDecoderInterface decoder = iFramesView.getDecoder();
			double duration = iFramesView.getDuration();
			int allFramesAmount = iFramesView.getFramesAmount();
			int minFrameIndex = iFramesView.getMinFrameIndex();
			int frameIndex = iFramesView.getFrameIndex();
			int maxFrameIndex = iFramesView.getMaxFrameIndex();
			mIndexTimeData.init(decoder, duration, allFramesAmount, minFrameIndex, frameIndex, maxFrameIndex);
		}
		// Must come before initDialog, because updateTimeControls inside it positions the wheels
		// and edits from mTime.
		setTime(mIndexTimeData.getIndexTime());
		initDialog(mIndexTimeData, Helpers.getScreenOrientation(getWindow().getWindowManager()));
		// Runs after the controls exist, since startTime and endTime push the clamped time into
		// them.
		checkTime();
	}
	/**
	 * Builds every control from the layout and attaches all listeners; it runs from the
	 * constructor and again on each orientation change, reading the current mTime rather than
	 * resetting it.
	 */
	public void initDialog(IndexTimeData itd, int orientation)
	{
		mOrientation = orientation;

		// Both orientations load the same layout.
		super.init(mOrientation == Configuration.ORIENTATION_LANDSCAPE? R.layout.time_select : R.layout.time_select);

		hours = (WheelView) findViewById(R.id.hoursWheel);
		hours.setViewAdapter(new NumericWheelAdapter(getContext(), 0, 23));
		hours.setCyclic(false);
		mins = (WheelView) findViewById(R.id.minutesWheel);
		// Minutes and seconds show two digits, so 5 appears as 05.
		mins.setViewAdapter(new NumericWheelAdapter(getContext(), 0, 59, "%02d"));
		mins.setCyclic(false);
		secs = (WheelView) findViewById(R.id.secondsWheel);
		secs.setViewAdapter(new NumericWheelAdapter(getContext(), 0, 59, "%02d"));
		secs.setCyclic(false);
		msecs = (WheelView) findViewById(R.id.msecondsWheel);
		msecs.setViewAdapter(new NumericWheelAdapter(getContext(), 0, 999, "%03d"));
		// Only the milliseconds wheel is cyclic: scrolling past 999 wraps to 000 without carrying
		// into the seconds, because updateTimeField reads the seconds edit unchanged.
		msecs.setCyclic(true);

		mHoursEdit = (EditTextNumeric) findViewById(R.id.hoursEdit);
		mMinutesEdit = (EditTextNumeric) findViewById(R.id.minutesEdit);
		mSecondsEdit = (EditTextNumeric) findViewById(R.id.secondsEdit);
		mMsecondsEdit = (EditTextNumeric) findViewById(R.id.msecondsEdit);
		// Each watcher forwards typed text to the wheel of the same unit through updateWheel.
		TextWatcher editHoursListener = new SimpleTextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
				updateWheel(hours, mHoursEdit, s);
			}
		};
		TextWatcher editMinutesListener = new SimpleTextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
				updateWheel(mins, mMinutesEdit, s);
			}
		};
		TextWatcher editSecondsListener = new SimpleTextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
				updateWheel(secs, mSecondsEdit, s);
			}
		};
		TextWatcher editMsecondsListener = new SimpleTextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
				updateWheel(msecs, mMsecondsEdit, s);
			}
		};
		initEditText(mHoursEdit, editHoursListener);
		initEditText(mMinutesEdit, editMinutesListener);
		initEditText(mSecondsEdit, editSecondsListener);
		initEditText(mMsecondsEdit, editMsecondsListener);

		mMinTimeTextView = (TextView) findViewById(R.id.minTimeText);
		initTextView(mMinTimeTextView);
		mMinTimeTextView.setTextColor(getButtonsFaceColor());
		mMinTimeTextView.setText(TimeHelper.getTimeText(mIndexTimeData.getMinIndexTime()));

		mMaxTimeTextView = (TextView) findViewById(R.id.maxTimeText);
		initTextView(mMaxTimeTextView);
		mMaxTimeTextView.setTextColor(getButtonsFaceColor());
		mMaxTimeTextView.setText(TimeHelper.getTimeText(mIndexTimeData.getMaxIndexTime()));

		mTimeTextView = (TextView) findViewById(R.id.timeText);
		initTextView(mTimeTextView);
		mTimeTextView.setTextColor(getButtonsFaceColor());

		// Lengths and bounds mirror the wheel adapters' ranges, so an edit's value can be used
		// directly as its wheel's item index.
		mHoursEdit.setMaxLength(2);
		mHoursEdit.setMinValue(0);
		mHoursEdit.setMaxValue(23);
		mMinutesEdit.setMaxLength(2);
		mMinutesEdit.setMinValue(0);
		mMinutesEdit.setMaxValue(59);
		mSecondsEdit.setMaxLength(2);
		mSecondsEdit.setMinValue(0);
		mSecondsEdit.setMaxValue(59);
		mMsecondsEdit.setMaxLength(3);
		mMsecondsEdit.setMinValue(0);
		mMsecondsEdit.setMaxValue(999);

		// Done before the wheel listeners below are attached, so this first positioning does not
		// run them.
		updateTimeControls();

		//wheels event listeners
		addChangingListener(hours, getContext().getString(R.string.hour_text));
		addChangingListener(mins, getContext().getString(R.string.min_text));
		addChangingListener(secs, getContext().getString(R.string.sec_small_text));
		addChangingListener(msecs, getContext().getString(R.string.msec_text));
		// Shared by all four wheels. While a scroll is in progress the update is left to
		// onScrollingFinished; otherwise mTimeChanged is raised so the edit's watcher does not
		// push the value back into the wheel.
		OnWheelChangedListener wheelChangeListener = new OnWheelChangedListener()
		{
			public void onChanged(WheelView wheel, int oldValue, int newValue)
			{
				if (!mTimeScrolled)
				{
					mTimeChanged = true;
					if (wheel == hours)
					{
						updateEdit(mHoursEdit, hours.getCurrentItem());
					}
					else if (wheel == mins)
					{
						updateEdit(mMinutesEdit, mins.getCurrentItem());
					}
					else if (wheel == secs)
					{
						updateEdit(mSecondsEdit, secs.getCurrentItem());
					}
					else if (wheel == msecs)
					{
						updateEdit(mMsecondsEdit, msecs.getCurrentItem());
					}
					updateTimeField();
					mTimeChanged = false;
				}
			}
		};

		hours.addChangingListener(wheelChangeListener);
		mins.addChangingListener(wheelChangeListener);
		secs.addChangingListener(wheelChangeListener);
		msecs.addChangingListener(wheelChangeListener);

		OnWheelClickedListener wheelClickListener = new OnWheelClickedListener()
		{
			public void onItemClicked(WheelView wheel, int itemIndex)
			{
				// A tap on a visible item scrolls the wheel to it with animation; the resulting
				// change is reported through the listeners above.
				wheel.setCurrentItem(itemIndex, true);
			}
		};
		hours.addClickingListener(wheelClickListener);
		mins.addClickingListener(wheelClickListener);
		secs.addClickingListener(wheelClickListener);
		msecs.addClickingListener(wheelClickListener);

		// Marks the scroll span. onScrollingFinished copies the final item into the matching edit,
		// rebuilds the time, and clears mTimeScrolled last, so changes made during that update are
		// still skipped by the change listener.
		OnWheelScrollListener wheelScrollListener = new OnWheelScrollListener()
		{
			public void onScrollingStarted(WheelView wheel)
			{
				mTimeScrolled = true;
			}

			public void onScrollingFinished(WheelView wheel)
			{
				mTimeChanged = true;
				if (wheel == hours)
				{
					updateEdit(mHoursEdit, hours.getCurrentItem());
				}
				else if (wheel == mins)
				{
					updateEdit(mMinutesEdit, mins.getCurrentItem());
				}
				else if (wheel == secs)
				{
					updateEdit(mSecondsEdit, secs.getCurrentItem());
				}
				else if (wheel == msecs)
				{
					updateEdit(mMsecondsEdit, msecs.getCurrentItem());
				}
				updateTimeField();
				mTimeChanged = false;
				mTimeScrolled = false;
			}
		};
		hours.addScrollingListener(wheelScrollListener);
		mins.addScrollingListener(wheelScrollListener);
		secs.addScrollingListener(wheelScrollListener);
		msecs.addScrollingListener(wheelScrollListener);

		// These two buttons are looked up by resource name rather than through R.id.
		mStartTimeButton = (TimerImageButton) findViewById(this.getResourceIdByName(this.getContext().getPackageName(), "id", "startTimeBtn"));
		mStartTimeButton.setFaceColor(getButtonsFaceColor());
		mStartTimeButton.setPatternDrawable(getColor("PatternId", 0));
		mStartTimeButton.setBorderDrawable(Helpers.createBackgroundDrawable(mBorderBackgroundColor, getBorderFaceColor(), 0));
		mStartTimeButton.setPatternDrawable(getColor("PatternId", 0));
		mStartTimeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Jumps to the minimum time and updates all controls.
				startTime();
				vibrate();
			}
		});

		mEndTimeButton = (TimerImageButton) findViewById(this.getResourceIdByName(this.getContext().getPackageName(), "id", "endTimeBtn"));
		mEndTimeButton.setFaceColor(getButtonsFaceColor());
		mEndTimeButton.setPatternDrawable(getColor("PatternId", 0));
		mEndTimeButton.setBorderDrawable(Helpers.createBackgroundDrawable(mBorderBackgroundColor, getBorderFaceColor(), 0));
		mEndTimeButton.setPatternDrawable(getColor("PatternId", 0));
		mEndTimeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				endTime();
				vibrate();
			}
		});

		// Steps one frame back, both on a plain click and on each tick of the held button; the
		// lower bound is enforced in updateTime by clamping the time.
		mPrevBtn = (TimerImageButton) findViewById(R.id.prev_button);
		mPrevBtn.setActive(true);
		mPrevBtn.setDelay(50);
		mPrevBtn.setVisibility(View.VISIBLE);
		mPrevBtn.setFaceColor(getButtonsFaceColor());
		mPrevBtn.setBorderDrawable(Helpers.createBackgroundDrawable(mBorderBackgroundColor, getBorderFaceColor(), 0));
		mPrevBtn.setPatternDrawable(getColor("PatternId", 0));
		mPrevBtn.setClickable(true);
		mPrevBtn.setTicksEventListener(new SimpleTimerEventListener()
		{
			@Override
			public void onTick(TimerImageButton iButton)
			{
				incrementFrameIndex(-1);
			}
		});
		mPrevBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				incrementFrameIndex(-1);
			}
		});
		// Steps one frame forward; incrementFrameIndex stops at the maximum frame.
		mNextBtn = (TimerImageButton) findViewById(R.id.next_button);
		mNextBtn.setActive(true);
		mNextBtn.setDelay(50);
		mNextBtn.setVisibility(View.VISIBLE);
		mNextBtn.setFaceColor(getButtonsFaceColor());
		mNextBtn.setBorderDrawable(Helpers.createBackgroundDrawable(mBorderBackgroundColor, getBorderFaceColor(), 0));
		mNextBtn.setPatternDrawable(getColor("PatternId", 0));
		mNextBtn.setClickable(true);
		mNextBtn.setTicksEventListener(new SimpleTimerEventListener()
		{
			@Override
			public void onTick(TimerImageButton iButton)
			{
				incrementFrameIndex(1);
			}
		});
		mNextBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				incrementFrameIndex(1);
			}
		});

		// Cancel and OK buttons are both 49 dp square.
		initNegativeButton("land_negative_button", convertDpToPixels(49), convertDpToPixels(49));
		initPositiveButton("land_positive_button", convertDpToPixels(49), convertDpToPixels(49));

		setSeparatorColors(R.id.top_separator);
		setSeparatorColors(R.id.bottom_separator);

		setCancelable(true);
		// Back cancels the dialog, but a touch outside it does not.
		setCanceledOnTouchOutside(false);
		getWindow().getAttributes().windowAnimations = mAnimationStyle;
	}
	public int getBorderFaceColor()
	{
		return getColor("BorderFaceColor", 0);
	}
	/**
	 * Rebuilds the controls for the new orientation; mIndexTimeData and mTime are fields, so the
	 * chosen time survives.
	 */
	@Override
	public void onOrientationChanged(int orientation)
	{
		initDialog(mIndexTimeData, orientation);
	}
	@Override
	public View getViewForBackground()
	{
		return findViewById(R.id.time_select_layout);
	}
	@Override
	public void initWindowLayout()
	{
		getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		// A fully transparent decor background leaves only the layout's own background visible.
		getWindow().getDecorView().setBackgroundDrawable(new ColorDrawable(0));
	}
	public void addChangingListener(final WheelView wheel, final String label)
	{
		wheel.addChangingListener(new OnWheelChangedListener()
		{
			public void onChanged(WheelView wheel, int oldValue, int newValue)
			{
			}
		});
	}
	/**
	 * With no dialog listener nothing happens. An out-of-range time shows a warning and keeps the
	 * dialog open instead of closing it.
	 */
	@Override
	protected void doPositiveClick(View v)
	{
		if (mDialogListener != null)
		{
			if (checkFields())
			{
				super.doPositiveClick(v);
			}
			else
			{
				AppHelper.showMessage(getContext(), getContext().getString(R.string.time_select_warning_title_text), 0, getContext().getString(R.string.time_select_warning_message_text));
			}
		}
	}
	/**
	 * Converts a frame index to time and clamps it to the min and max times, so an index past
	 * either end yields that end's time.
	 */
	protected void updateTime(int index)
	{
		double minIndexTime = mIndexTimeData.getMinIndexTime();
		double maxIndexTime = mIndexTimeData.getMaxIndexTime();
		double indexTime = mIndexTimeData.indexToTime(index);
		indexTime = Math.max(minIndexTime, indexTime);
		indexTime = Math.min(maxIndexTime, indexTime);
		setTime(indexTime);
	}
	/**
	 * Rebuilds mTime from the four edit values rather than from the wheels, then refreshes the
	 * label and current frame.
	 */
	protected void updateTimeField()
	{
		setTime(TimeHelper.seconds(0, mHoursEdit.getValue(), mMinutesEdit.getValue(), mSecondsEdit.getValue(), mMsecondsEdit.getValue()));
		updateTimeText();
	}
	/**
	 * Returns the fractional frame index for the current time.
	 */
	public double timeToIndex()
	{
		double ms = getTime();
		return mIndexTimeData.timeToIndex(ms);
	}
	/**
	 * The index is truncated to an int and stored as the current frame, so prev and next step from
	 * whatever time was typed or scrolled. The label turns red when that frame lies outside the
	 * min to max frames.
	 */
	protected void updateTimeText()
	{
		double ms = getTime();
		int frameIndex = (int) mIndexTimeData.timeToIndex(ms);
		int minFrameIndex = mIndexTimeData.getMinFrameIndex();
		int maxFrameIndex = mIndexTimeData.getMaxFrameIndex();

		mIndexTimeData.setFrameIndex(frameIndex);

		mTimeTextView.setTextColor((frameIndex >= minFrameIndex) && (frameIndex <= maxFrameIndex) ? getButtonsFaceColor() : Color.RED);
		mTimeTextView.setText(String.format("%s (%s)", TimeHelper.getTimeText(mTime), mIndexTimeData.getIndexText(frameIndex)));
	}
	public double getTime()
	{
		return mTime;
	}
	/**
	 * Truncates the time to a 0.001 step. The microsecond added first keeps a time held a hair
	 * under its millisecond, such as 0.235 stored as 0.23499999, on it, while a time between two
	 * steps, such as a last frame at 3.33333, goes down to 3.333 and so never past the maximum.
	 */
	protected void setTime(double t)
	{
		mTime = Helpers.round(t + 0.000001, 0.001);
	}
	//private functions
	private static void updateEdit(EditTextNumeric iEdit, int iValue)
	{
		iEdit.setValue(iValue);
	}
	/**
	 * Empty text is ignored, so clearing a field leaves its wheel in place. Moving the wheel fires
	 * its change listener, which writes the value back into this edit, so the cursor position is
	 * saved before and restored after to let typing continue in the same place.
	 */
	private void updateWheel(WheelView wheel, EditTextNumeric edit, Editable s)
	{
		if ((s.length() > 0) && !mTimeChanged)
		{
			mTimeChanged = true;
			int cursorPosition = edit.getSelectionStart();
			wheel.setCurrentItem(edit.getValue(), false);
			edit.setSelection(cursorPosition);
			updateTimeField();
			mTimeChanged = false;
		}
	}
	/**
	 * Allows 1e-5 of slack at both ends, so with a maximum of 3.333 a time of 3.333004 still
	 * passes.
	 */
	protected boolean checkFields()
	{
		double minIndexTime = mIndexTimeData.getMinIndexTime();
		double maxIndexTime = mIndexTimeData.getMaxIndexTime();
		return (mTime >= minIndexTime - 1e-5) && (mTime <= maxIndexTime + 1e-5);
	}
	/**
	 * Clamps the initial time: below the minimum by more than 1e-5 it snaps to the minimum, above
	 * the maximum by more than 1e-5 to the maximum. Both tests run, but at most one can hold while
	 * min does not exceed max.
	 */
	private void checkTime()
	{
		double minIndexTime = mIndexTimeData.getMinIndexTime();
		double maxIndexTime = mIndexTimeData.getMaxIndexTime();
		if (mTime <= minIndexTime - 1e-5)
		{
			startTime();
		}
		if (mTime >= maxIndexTime + 1e-5)
		{
			endTime();
		}
	}
	private void vibrate()
	{
		// Vibration happens only when the preference enables it.
		if (PreferencesActivity.getData().isVibration())
		{
			Helpers.vibrate(getContext(), new long[]{0, 25});
		}
	}
	/**
	 * The four parts are read into locals first: each setCurrentItem fires the wheel change
	 * listener, which rebuilds mTime from the edits, so reading mTime after the first wheel moved
	 * could give a mixed value.
	 */
	private void updateTimeControls()
	{
		int curHours = TimeHelper.hours(mTime);
		int curMinutes = TimeHelper.minutes(mTime);
		int curSeconds = TimeHelper.seconds(mTime);
		int curMseconds = TimeHelper.milliseconds(mTime);

		hours.setCurrentItem(curHours);
		mins.setCurrentItem(curMinutes);
		secs.setCurrentItem(curSeconds);
		msecs.setCurrentItem(curMseconds);

		mHoursEdit.setValue(curHours);
		mMinutesEdit.setValue(curMinutes);
		mSecondsEdit.setValue(curSeconds);
		mMsecondsEdit.setValue(curMseconds);

		updateTimeText();
	}
	private void startTime()
	{
		setTime(mIndexTimeData.getMinIndexTime());
		updateTimeControls();
	}
	private void endTime()
	{
		setTime(mIndexTimeData.getMaxIndexTime());
		updateTimeControls();
	}
	/**
	 * For a positive step the test frame <= max - step avoids computing frame + step. Example:
	 * with max 100, frame 99 and step 1 it moves to 100, while frame 100 goes to endTime. Negative
	 * steps always pass, and the time clamp in updateTime keeps them at or above the minimum time.
	 */
	protected void incrementFrameIndex(int step)
	{
		if ((step <= 0) || (mIndexTimeData.getFrameIndex() <= mIndexTimeData.getMaxFrameIndex() - step))
		{
			int newIndex = mIndexTimeData.getFrameIndex() + step;
			mIndexTimeData.setFrameIndex(newIndex);
			updateTime(mIndexTimeData.getFrameIndex());
			updateTimeControls();
		}
		else
		{
			endTime();
		}
	}
	//private data
	private boolean mTimeChanged = false;
	/**
	 * True from a wheel's scroll start until its scroll finishes, while the change listener defers
	 * its work.
	 */
	private boolean mTimeScrolled = false;
	private WheelView hours = null;
	private WheelView mins = null;
	private WheelView secs = null;
	private WheelView msecs = null;
	private EditTextNumeric mHoursEdit = null;
	private EditTextNumeric mMinutesEdit = null;
	private EditTextNumeric mSecondsEdit = null;
	private EditTextNumeric mMsecondsEdit = null;
	private TextView mMinTimeTextView = null;
	private TextView mMaxTimeTextView = null;
	private TextView mTimeTextView = null;
	private TimerImageButton mStartTimeButton = null;
	private TimerImageButton mEndTimeButton = null;
	private TimerImageButton mPrevBtn = null;
	private TimerImageButton mNextBtn = null;
	/**
	 * Selected time, kept on a 0.001 step by setTime and compared with the min and max index
	 * times.
	 */
	private double mTime = 0;
	/**
	 * Maps between frame index and time and keeps the min, current and max frame; the current
	 * frame follows the shown time through updateTimeText.
	 */
	private IndexTimeData mIndexTimeData = new IndexTimeData();
	/**
	 * Last orientation passed to initDialog.
	 */
	private int mOrientation = Configuration.ORIENTATION_PORTRAIT;
}
