/*
 * Shows the info text of the current frame of a BasicFramesView in a small dialog, with previous
 * and next buttons that step through frames. The constructor stores the frames view and the wanted
 * content size, then init picks the portrait or landscape layout, wires the controls and sizes the
 * window. A button click turns on the frames view's forced index-change listener flag and shows
 * the progress bar. onAfterFrameLoad then refreshes the text, which hides the bar once the text is
 * non-empty. dismiss turns the flag off again.
 */
package ua.taltetec.movesexplorer.dialogs;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import ua.taltetec.helpers.Helpers;
import ua.taltetec.helpers.TimerImageButton;
import ua.taltetec.movesexplorer.PreferencesActivity;
import ua.taltetec.movesexplorer.R;
import ua.taltetec.movesexplorer.misc.SimpleFrameTimerEventListener;
import ua.taltetec.openfiledialog.BaseInputDialog;
import ua.taltetec.openfiledialog.BasicHelpDialog;
import ua.taltetec.viewutils.BasicFramesView;
import ua.taltetec.viewutils.Frame;

public class FrameInfoDialog extends BaseInputDialog implements BasicFramesView.OnAfterFrameLoadListener
{
	protected final static int mBorderBackgroundColor = Color.argb(128, 4, 4, 4);
	/**
	 * Static, so every instance shares it; each constructor overwrites it with 56dp in pixels
	 * before updateSize reads it.
	 */
	protected static int mButtonSize = 0;

	private ViewGroup mMainLayout = null;
	private ProgressBar mProgressBar = null;
	private TimerImageButton mPrevBtn = null;
	private TimerImageButton mNextBtn = null;
	protected TextView mMessageTextView = null;
	/**
	 * Placeholder only; updateFrameInfo replaces it with the frames view's text.
	 */
	protected String mMessageText = "Current frame info";

	/**
	 * Wanted size of the content area in pixels, without the button strip; updateSize does nothing
	 * while either is zero or negative.
	 */
	private int mWidth = 0;
	private int mHeight = 0;
	private BasicFramesView mFramesView = null;

	public FrameInfoDialog(final BasicFramesView iFramesView, int iTilteImageId, int iWidth, int iHeight, CreateDrawablesListener iCreateDrawablesListener, DialogListener iDialogListener)
	{
		super(iFramesView.getContext(), 
			  iFramesView.getContext().getString(R.string.frame_info_dialog_title_text), 
			  iTilteImageId, 
			  PreferencesActivity.getData().getDialogColors(), 
			  R.style.ofd_input_dialog_animation, 
			  iCreateDrawablesListener,
			  iDialogListener,
			  new BasicHelpDialog.OnHelpListener()
		  	{
				public void onHelp(BasicHelpDialog iHelpDialog)
				{
					iHelpDialog.addItem(R.drawable.btn_left_light, R.string.btn_left_text);
					iHelpDialog.addItem(R.drawable.btn_right_light, R.string.btn_right_text);
				}
		  	},
			0);
		mFramesView = iFramesView;
		mWidth = iWidth;
		mHeight = iHeight;
		// Must be set before init, because init calls updateSize, which adds this size to the
		// window.
		mButtonSize = Helpers.convertDpToPixels(56.0f, getContext());

		init(Helpers.getScreenOrientation(getWindow().getWindowManager()));
	}

	@Override
	protected void init(int iOrientation)
	{
		// The layout resource depends on orientation, so an orientation change goes back through
		// init to rebuild the controls.
		super.init((iOrientation == Configuration.ORIENTATION_LANDSCAPE ? R.layout.frame_info_dialog_land: R.layout.frame_info_dialog_port));

		initControls();
      	
        setCancelable(true);
        setCanceledOnTouchOutside(false);
		
		getWindow().getAttributes().windowAnimations = mAnimationStyle;

		updateSize(iOrientation);
	}

	protected void initControls()
	{
		mMainLayout = (ViewGroup)getViewForBackground();
		mMainLayout.setVisibility(View.VISIBLE);

		mProgressBar = (ProgressBar)findViewById(R.id.infoProgress);
		// The bar stays visible until updateFrameInfo gets non-empty text.
		updateProgressColor(mProgressBar, getProgressColor());
		mProgressBar.setVisibility(View.VISIBLE);

		mPrevBtn = (TimerImageButton)findViewById(R.id.prev_button);
		mPrevBtn.setActive(false);
		mPrevBtn.setVisibility(View.VISIBLE);
		mPrevBtn.setFaceColor(getButtonsFaceColor());
		mPrevBtn.setBorderDrawable(Helpers.createBackgroundDrawable(mBorderBackgroundColor, getBorderFaceColor(), 0));
		mPrevBtn.setPatternDrawable(getColor("PatternId", 0));
		// The third argument is -1 here and 1 for the next button; the override does its own steps
		// before the base click handling.
		mPrevBtn.setOnClickListener(new SimpleFrameTimerEventListener(mFramesView, null, -1)
	  	{
			@Override
			public void onClick(View iView)
			{
				mFramesView.setNeedToRefresh(false);
				// Only a click made while the flag is off turns it on and reshows the progress
				// bar; further clicks leave the bar as it is.
				if (!mFramesView.isForceOnFrameIndexChangeListener())
				{
					mFramesView.setForceOnFrameIndexChangeListener(true);
					mProgressBar.setVisibility(View.VISIBLE);
				}
				super.onClick(iView);
			}
	  	});

		mNextBtn = (TimerImageButton)findViewById(R.id.next_button);
		mNextBtn.setActive(false);
		mNextBtn.setVisibility(View.VISIBLE);
		mNextBtn.setFaceColor(getButtonsFaceColor());
		mNextBtn.setBorderDrawable(Helpers.createBackgroundDrawable(mBorderBackgroundColor, getBorderFaceColor(), 0));
		mNextBtn.setPatternDrawable(getColor("PatternId", 0));
		mNextBtn.setOnClickListener(new SimpleFrameTimerEventListener(mFramesView, null, 1)
	  	{
			@Override
			public void onClick(View iView)
			{
				mFramesView.setNeedToRefresh(false);
				if (!mFramesView.isForceOnFrameIndexChangeListener())
				{
					mFramesView.setForceOnFrameIndexChangeListener(true);
					mProgressBar.setVisibility(View.VISIBLE);
				}
				super.onClick(iView);
			}
	  	});

		mMessageTextView = (TextView)findViewById(R.id.messageText);
		if (mMessageTextView != null)
		{
    		initTextView(mMessageTextView);
			mMessageTextView.setVisibility(View.VISIBLE);
		}

		// Fills the text right away, so a rebuilt layout shows the current frame without waiting
		// for a frame load.
		updateFrameInfo();

        setSeparatorColors(R.id.top_separator);
        setSeparatorColors(R.id.bottom_separator);
	}

	@Override
	public void dismiss()
	{
		// Clears the flag the button clicks set, so the frames view does not keep it after the
		// dialog closes.
		if (mFramesView != null)
			mFramesView.setForceOnFrameIndexChangeListener(false);
		super.dismiss();
	}

	@Override
	public View getViewForBackground() 
	{
		return findViewById(R.id.frame_info_layout);
	}

	@Override
	public void initWindowLayout() 
	{
		getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		getWindow().getDecorView().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public int getBorderFaceColor()
	{
		return getColor("BorderFaceColor", 0);
	}
	
	/**
	 * Window size is the content size plus a button strip: two button sizes wide in landscape, one
	 * button size high in portrait, each clamped to the screen. Example: button 168 px, landscape,
	 * content 1000x600 on a 1200x1080 screen gives dx 336 and new_w 1336; since 1336 > 1200, the
	 * window becomes 1200x600 and the content 864x600.
	 */
	protected void updateSize(int iOrientation)
	{
		if (!isInitialized() ||
			getWindow() == null ||
			mWidth <= 0 ||
			mHeight <= 0 || 
			mMessageTextView == null)			
		{
			return;
		}

		requestLayout(mMessageTextView);
		mMessageTextView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), 
								 View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

		int w = mWidth;
		int h = mHeight;
		int new_w = w;
		int new_h = h;
		int dx = 0;
		int dy = 0;
		
		if (getViewForBackground() != null &&
			getViewForBackground().getLayoutParams() != null)
		{
			int sw = getScreenWidth();
			int sh = getScreenHeight();

			if (iOrientation == Configuration.ORIENTATION_LANDSCAPE)
				dx = mButtonSize * 2;
			else
				dy = mButtonSize;

			new_w += dx;
			new_h += dy;
			
			// When too tall, the window takes the full screen height, the content height shrinks
			// by the strip, and the width is rebuilt from the unclamped width.
			if (new_h > sh)
			{
				new_h = sh;
				h = sh - dy;
				new_w = w + dx;
			}

			// The width clamp runs second and rebuilds the height from h, so a height already
			// clamped above is kept.
			if (new_w > sw)
			{
				new_w = sw;
				w = sw - dx;
				new_h = h + dy;
			}

			// Deriving the content size from the final window size keeps content plus strip equal
			// to the window in every clamp case.
			w = new_w - dx;
			h = new_h - dy;

			View frame_info_layout = findViewById(R.id.frame_info_layout);
			if (frame_info_layout != null)
			{
				frame_info_layout.getLayoutParams().width = w;
				frame_info_layout.getLayoutParams().height = h;
			}
			
			View message_area = findViewById(R.id.message_area);
			if (message_area != null)
			{
				message_area.getLayoutParams().width = WindowManager.LayoutParams.MATCH_PARENT;
				message_area.getLayoutParams().height = WindowManager.LayoutParams.MATCH_PARENT;
			}

			mMessageTextView.getLayoutParams().width = WindowManager.LayoutParams.MATCH_PARENT;
			mMessageTextView.getLayoutParams().height = WindowManager.LayoutParams.MATCH_PARENT;
		}
		// When the background view or its layout params are missing, dx and dy stay zero and the
		// window is just mWidth x mHeight.
		getWindow().setLayout(new_w, new_h);
	}

	@Override
	public void onOrientationChanged(int iOrientation)
	{
		init(iOrientation);
	}
	
	public void onBeforeFrameLoad(BasicFramesView iFramesView, int iIndex)
	{
	}

	@Override
	public void onAfterFrameLoad(BasicFramesView iFramesView, int iIndex, Frame iFrame)
	{
		updateFrameInfo();
	}

	public void updateFrameInfo()
	{
		if (mFramesView == null ||
			mMessageTextView == null)
		{
			return;
		}

		setTitle(getContext().getString(R.string.frame_info_dialog_title_text));
		mMessageText = mFramesView.getCurrentFrameInfo();
		mMessageTextView.setText(mMessageText);
		// Empty text means the frame info is not ready yet, so the bar stays visible.
		mProgressBar.setVisibility(Helpers.isEmpty(mMessageText) ? View.VISIBLE : View.GONE);
	}
}
