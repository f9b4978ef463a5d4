/*
 * Contract an activity implements so that listeners, such as the progress-bar listener, can reach
 * its frames view, progress bar and play button. Through it they drive the status text, playback
 * and the refresh of output and controls.
 */
package ua.taltetec.movesexplorer.misc;

import ua.taltetec.helpers.RangeScrollBar;
import ua.taltetec.helpers.SlideButton;
import ua.taltetec.movesexplorer.AppHelper;
import ua.taltetec.viewutils.BasicFramesView;
import ua.taltetec.viewutils.BasicOutputView;

public interface IFramesViewActivity {
	BasicFramesView getFramesView();
	RangeScrollBar getFramesProgress();
	SlideButton getPlayButton();
	void updateStatusTextView(int iFrameIndex, boolean iUpdateBySlider, AppHelper.OnUpdateFinishedListener iUpdateFinishedListener);
	void play(boolean iAutoPlay, BasicOutputView.EThreadMode iThreadMode);
	void pause(Runnable iOnEndActionRunnable);
	void updateOutputView();
	void updatePlayControls();
}
