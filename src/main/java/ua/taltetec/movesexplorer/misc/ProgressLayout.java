/*
 * Drives a progress overlay built from views already present in a given container. A large spinner
 * is created in code and centred in the bar layout, while the mode, info and status text views are
 * looked up by id. The constructor runs init, which wires these views, leaves the spinner still
 * and applies the preference colours. show makes the overlay visible with the text for a
 * ProgressMode, start and stop switch the spinner's indeterminate animation on and off, and hide
 * stops the spinner and clears everything.
 */
package ua.taltetec.movesexplorer.misc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import ua.taltetec.helpers.Helpers;
import ua.taltetec.helpers.MyTextView;
import ua.taltetec.movesexplorer.App;
import ua.taltetec.movesexplorer.PreferencesActivity;
import ua.taltetec.movesexplorer.R;
import ua.taltetec.openfiledialog.BaseDialog;

public class ProgressLayout {
	public enum ProgressMode {
		PM_UNDEFINED,
		PM_DECODING,
		PM_FINDING,
		PM_SAVING,
		PM_OPTIMIZING,
		PM_DOWNLOADING,		
		PM_LOADING,
		PM_CLEARING,
		PM_CHECKING;
		
		/**
		 * Maps each mode to its localized label from the application context; PM_UNDEFINED, or a
		 * missing App.ApplicationContext, yields an empty string, which show then puts into the
		 * mode text as is.
		 */
		public String toString() {
			String sResult = "";
			if (App.ApplicationContext != null) {
				switch (this) {
					case PM_DECODING:
						sResult = App.ApplicationContext.getString(R.string.progress_decoding_text);
						break;
					case PM_FINDING:
						sResult = App.ApplicationContext.getString(R.string.progress_finding_text);
						break;
					case PM_SAVING:
						sResult = App.ApplicationContext.getString(R.string.progress_saving_text);
						break;
					case PM_OPTIMIZING:
						sResult = App.ApplicationContext.getString(R.string.progress_optimizing_text);
						break;
					case PM_DOWNLOADING:
						sResult = App.ApplicationContext.getString(R.string.progress_downloading_text);
						break;
					case PM_LOADING:
						sResult = App.ApplicationContext.getString(R.string.progress_loading_text);
						break;
					case PM_CLEARING:
						sResult = App.ApplicationContext.getString(R.string.progress_clearing_text);
						break;
					case PM_CHECKING:
						sResult = App.ApplicationContext.getString(R.string.progress_checking_text);
						break;
					case PM_UNDEFINED:
					default:
						break;
				}
			}
			return sResult;
		}
	}
	private ViewGroup mGroup = null;
	private int mWidth = 0;
	private int mHeight = 0;
	private ViewGroup mProgressLayout = null;
	private ViewGroup mProgressBarLayout = null;
	private ProgressBar mProgressBar = null;		
	private ViewGroup mProgressTextLayout = null;
	private MyTextView mProgressModeTextView = null;
	private MyTextView mProgressInfoTextView = null;
	private MyTextView mProgressStatusTextView = null;
	
	/**
	 * iWidth and iHeight size the spinner inside the bar layout; all views are wired at once by
	 * init.
	 */
	public ProgressLayout(ViewGroup iGroup, int iWidth, int iHeight) {
		mGroup = iGroup;
		mWidth = iWidth;
		mHeight = iHeight;
		
		init();		
	}
	
	/**
	 * Runs only when the container and its context are available; every looked-up id must exist
	 * inside iGroup, since each found view is cast and used straight away.
	 */
	public void init() {
		if ((getGroup() != null) && (getLayoutInflater() != null)) {
			// Progress Layout
			mProgressLayout = (ViewGroup)getGroup().findViewById(R.id.progress_layout);			
			// Progress Bar Layout
			mProgressBarLayout = (ViewGroup)getGroup().findViewById(R.id.progress_bar_layout);
			// Progress Bar
	        mProgressBar = new ProgressBar(getGroup().getContext(), null, android.R.attr.progressBarStyleLarge);
	        mProgressBar.setId(R.id.progress_bar);
	        // Starts determinate; start switches the spinner to indeterminate mode, and only in
	        // that mode is the gray indeterminate drawable set below shown animating.
	        mProgressBar.setIndeterminate(false);
	        mProgressBar.setVisibility(View.VISIBLE);
	        mProgressBar.setIndeterminateDrawable(getContext().getResources().getDrawable(R.drawable.ofd_gray_progress));
			// The spinner gets the fixed size from the constructor, and the CENTER_IN_PARENT rule
			// centres it within progress_bar_layout.
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(mWidth, mHeight);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			mProgressBarLayout.addView(mProgressBar, layoutParams);
			// Progress Text Layout
			mProgressTextLayout = (ViewGroup)getGroup().findViewById(R.id.progress_text_layout);
			// A colour of 0 is fully transparent, so the text area and the three text views draw
			// no background over the content beneath.
			mProgressTextLayout.setBackgroundColor(0);
			// Mode Text View
			mProgressModeTextView = (MyTextView)getGroup().findViewById(R.id.progress_mode_text);
			mProgressModeTextView.setBackgroundColor(0);
			// Info Text View
			mProgressInfoTextView = (MyTextView)getGroup().findViewById(R.id.progress_info_text);
			mProgressInfoTextView.setBackgroundColor(0);
			// Status Text View
			mProgressStatusTextView = (MyTextView)getGroup().findViewById(R.id.progress_status_text);
			mProgressStatusTextView.setBackgroundColor(0);
			// stop finds the spinner already determinate and changes nothing; updateColors then
			// applies the current preference colours to the freshly wired views.
			stop();
			updateColors();
		}
	}
	
	/**
	 * Reads the preferences on every call, so running it again picks up changed colours for the
	 * spinner and all three text views.
	 */
	public void updateColors() {
		ProgressBar progressBar = mProgressBar;
		BaseDialog.updateProgressColor(progressBar, PreferencesActivity.getData().getProgressColor());
		MyTextView textView = mProgressModeTextView;
		textView.setTextColor(PreferencesActivity.getData().getProgressTextColor());
		// The shadow uses the shared radius and an offset of 1 pixel right and down, in the
		// preference shadow colour.
		textView.setShadowLayer(Helpers.ShadowRadius, 1, 1, PreferencesActivity.getData().getProgressTextShadowColor());
		textView = mProgressInfoTextView;
		textView.setTextColor(PreferencesActivity.getData().getProgressTextColor());
		textView.setShadowLayer(Helpers.ShadowRadius, 1, 1, PreferencesActivity.getData().getProgressTextShadowColor());
		textView = mProgressStatusTextView;
		textView.setTextColor(PreferencesActivity.getData().getProgressTextColor());
		textView.setShadowLayer(Helpers.ShadowRadius, 1, 1, PreferencesActivity.getData().getProgressTextShadowColor());
	}
	
	/**
	 * Every mode except PM_UNDEFINED shows the overlay with its label; the animation is not
	 * started here, so start has to be called for the spinner to turn.
	 */
	public void show(ProgressMode pMode) {
		switch (pMode) {
			case PM_DECODING:
			case PM_FINDING:
			case PM_SAVING:
			case PM_OPTIMIZING:
			case PM_DOWNLOADING:
			case PM_LOADING:
			case PM_CLEARING:
			case PM_CHECKING:
				// Progress Bar
    			mProgressBar.setVisibility(View.VISIBLE);
    			// Progress Text
    			mProgressTextLayout.setVisibility(View.VISIBLE);
    			// Decoding shows the spinner with no mode label.
    			mProgressModeTextView.setText((pMode != ProgressMode.PM_DECODING) ? pMode.toString() : "");
    			// Info and status lines are hidden and emptied on each show; a caller that needs
    			// them sets their text and visibility afterwards through the getters.
    			mProgressInfoTextView.setVisibility(View.GONE);
    			mProgressInfoTextView.setText("");
    			mProgressStatusTextView.setVisibility(View.GONE);
    			mProgressStatusTextView.setText("");
    			// Progress Layout
    			mProgressLayout.setVisibility(View.VISIBLE);
    			mProgressBarLayout.setVisibility(View.VISIBLE);			
				break;
			case PM_UNDEFINED:
			default:
				// PM_UNDEFINED closes the overlay instead of showing it.
				hide();
				break;
		}		
	}
	
	public void hide() {
		// The animation is stopped before the views are hidden, so a later show starts with a
		// still spinner until start is called.
		stop();
		mProgressLayout.setVisibility(View.GONE);
		mProgressBarLayout.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.GONE);
		mProgressTextLayout.setVisibility(View.GONE);
		mProgressModeTextView.setText("");
		mProgressInfoTextView.setText("");
		mProgressStatusTextView.setText("");
	}
	
	/**
	 * Checks the current state first, so repeated calls leave the spinner unchanged.
	 */
	public void start() {
		if (!mProgressBar.isIndeterminate()) {
			mProgressBar.setIndeterminate(true);
		}
	}
	
	public void stop() {
		if (mProgressBar.isIndeterminate()) {
			mProgressBar.setIndeterminate(false);
		}
	}
	
	public ViewGroup getGroup() {
		return mGroup;
	}
	
	/**
	 * Null when no container was given; getLayoutInflater follows the same chain, and init uses it
	 * as its guard.
	 */
	public Context getContext() {
		return (getGroup() != null) ? getGroup().getContext() : null;
	}
	
	public LayoutInflater getLayoutInflater() {
		return (getContext() != null) ? LayoutInflater.from(getContext()) : null;
	}
	
	public ViewGroup getProgressTextLayout() {
		return mProgressTextLayout;
	}
	
	public MyTextView getProgressModeTextView() {
		return mProgressModeTextView;
	}
	
	public MyTextView getProgressInfoTextView() {
		return mProgressInfoTextView;
	}
	
	public MyTextView getProgressStatusTextView() {
		return mProgressStatusTextView;
	}
	
	/**
	 * Reports on the outer progress layout, whose visibility show and hide set.
	 */
	public boolean isVisible() {
		return Helpers.isVisible(mProgressLayout);
	}
}
