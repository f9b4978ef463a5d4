/*
 * A FramesView that draws playback statistics over preview frames. When decoding has produced
 * frames and the flag is on, it draws the frame count and the one-based current frame at the top
 * left and a whole-number percentage at the top right. The text uses the buttons' face colour,
 * with a second colour that is half as bright and translucent. It also derives a decoder key from
 * the file path.
 */
package ua.taltetec.movesexplorer.controls;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.Locale;

import ua.taltetec.helpers.Helpers;
import ua.taltetec.movesexplorer.PreferencesActivity;
import ua.taltetec.viewutils.FramesView;

/**
 * Class extends {@linkplain FramesView}
 */
public class PreviewFramesView extends FramesView {

	private boolean mDrawStatisicsFlag = true;
	private float mTextSize = 18;

	/**
	 * @param view
	 */
	public PreviewFramesView(View view) {
		super(view, PreviewFramesView.class.getName().hashCode());
	}

	@Override
	public void init() {
		super.init();

		// Clears the will-not-draw flag, so Android calls onDraw for this view and the overlay can
		// appear.
		setWillNotDraw(false);
	}

	@Override
	protected void drawStatistics(Canvas canvas) {
		if (mDrawStatisicsFlag && (canvas != null) && isDecoded()) {
			// Example: with 120 frames and frame index 4, the left text reads 120:5. A value of
			// 37.9 percent is truncated to 37%.
			Helpers.drawTextNew(canvas, 8, 8, Paint.Align.LEFT, Helpers.VertAlign.TOP,
					new int[] { PreferencesActivity.getData()
							.getButtonsFaceColor() }, Helpers.alphaColor(160,
							Helpers.scaleColor(0.5f, PreferencesActivity
									.getData().getButtonsFaceColor())),
					getTextSize(), 0,
					String.format(Locale.getDefault(), "%d:%d",
							getFramesAmount(), getFrameIndex() + 1));

			Helpers.drawTextNew(canvas, getViewWidth() - 8, 8, Paint.Align.RIGHT,
					Helpers.VertAlign.TOP, new int[] { PreferencesActivity.getData()
							.getButtonsFaceColor() }, Helpers.alphaColor(160,
							Helpers.scaleColor(0.5f, PreferencesActivity
									.getData().getButtonsFaceColor())),
					getTextSize(), 0,
					String.format(Locale.getDefault(), "%d%%",
							(int) getFramesPercents()));
		}
	}

	/**
	 * Returns 0 when no file is set. Otherwise it returns the hash of the path with Preview- in
	 * front of it.
	 */
	public int getDecoderHashCode() {
		int result = 0;

		if (getFilePath() != null) { // The name: "Preview-<filePath>"
			String path = "Preview-" + getFilePath();
			result = path.hashCode();
		}

		return result;
	}
	
	public float getTextSize() {
		return mTextSize;
	}

	public void setTextSize(float size) {
		mTextSize = size;

		// Requests a redraw so the new text size takes effect.
		postRefresh();
	}
}
