// Stands in for net.margaritov.preference.colorpicker.ColorPickerPreference (android-ColorPickerPreference library, with the setValue and setBackgroundDrawable the app adds), not served by any registry.
package net.margaritov.preference.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * An int colour preference. The row shows a swatch of the colour; a click opens a picker with
 * preset swatches and hue, saturation and value bars. The default value is a colour int or
 * "#hex". A picked colour goes to the change listener and is kept when the listener accepts it.
 */
public class ColorPickerPreference extends Preference {

	private static final int[] PRESETS = { Color.BLACK, Color.DKGRAY, Color.GRAY, Color.WHITE, Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA };

	private int mValue = Color.BLACK;
	private Drawable mBackground = null;

	public ColorPickerPreference(Context iContext, AttributeSet iAttrs) {
		super(iContext, iAttrs);
	}

	public ColorPickerPreference(Context iContext, AttributeSet iAttrs, int iDefStyle) {
		super(iContext, iAttrs, iDefStyle);
	}

	public void setValue(int iColor) {
		mValue = iColor;
		persistInt(iColor);
		notifyChanged();
	}

	public int getValue() {
		return mValue;
	}

	public void setBackgroundDrawable(Drawable iBackground) {
		mBackground = iBackground;
		notifyChanged();
	}

	@Override
	protected Object onGetDefaultValue(TypedArray iArray, int iIndex) {
		String value = iArray.getString(iIndex);
		return value != null && value.startsWith("#") ? Color.parseColor(value) : iArray.getInt(iIndex, Color.BLACK);
	}

	@Override
	protected void onSetInitialValue(boolean iRestorePersistedValue, Object iDefaultValue) {
		setValue(iRestorePersistedValue ? getPersistedInt(mValue) : (Integer) iDefaultValue);
	}

	@Override
	protected void onBindView(View iView) {
		super.onBindView(iView);
		if (mBackground != null) {
			iView.setBackground(mBackground);
		}
		ViewGroup frame = (ViewGroup) iView.findViewById(android.R.id.widget_frame);
		if (frame != null) {
			int size = dp(32);
			View swatch = new View(getContext());
			swatch.setBackground(createSwatch(mValue));
			frame.removeAllViews();
			frame.addView(swatch, new ViewGroup.LayoutParams(size, size));
			frame.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * This stub's picker is built from preset swatches, three HSV bars and old and new panels, and
	 * it keeps the starting colour's alpha because it has no alpha control. The library's own
	 * dialog instead uses a saturation and value square with a hue strip, plus an alpha slider
	 * that can be turned on.
	 */
	@Override
	protected void onClick() {
		Context context = getContext();
		final float[] hsv = new float[3];
		final int alpha = Color.alpha(mValue);
		final ColorBar[] bars = new ColorBar[3];
		final View newPanel = new View(context);
		final Runnable update = new Runnable() {
			@Override
			public void run() {
				newPanel.setBackground(createSwatch(Color.HSVToColor(alpha, hsv)));
				for (ColorBar bar : bars) {
					bar.invalidate();
				}
			}
		};
		Color.colorToHSV(mValue, hsv);

		int size = dp(40);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(size / 2, size / 2, size / 2, size / 2);
		LinearLayout presets = new LinearLayout(context);
		for (final int color : PRESETS) {
			View swatch = new View(context);
			swatch.setBackground(createSwatch(color));
			swatch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View iView) {
					Color.colorToHSV(color, hsv);
					update.run();
				}
			});
			presets.addView(swatch, new LinearLayout.LayoutParams(0, size, 1));
		}
		layout.addView(presets);
		for (int i = 0; i < bars.length; i++) {
			bars[i] = new ColorBar(context, hsv, i, update);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size);
			params.topMargin = size / 4;
			layout.addView(bars[i], params);
		}
		LinearLayout panels = new LinearLayout(context);
		View oldPanel = new View(context);
		oldPanel.setBackground(createSwatch(mValue));
		panels.addView(oldPanel, new LinearLayout.LayoutParams(0, size, 1));
		panels.addView(newPanel, new LinearLayout.LayoutParams(0, size, 1));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size);
		params.topMargin = size / 4;
		layout.addView(panels, params);
		update.run();

		new AlertDialog.Builder(context)
				.setTitle(getTitle())
				.setView(layout)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface iDialog, int iWhich) {
						int color = Color.HSVToColor(alpha, hsv);
						if (callChangeListener(color)) {
							setValue(color);
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	private int dp(float iValue) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, iValue, getContext().getResources().getDisplayMetrics());
	}

	private Drawable createSwatch(int iColor) {
		GradientDrawable result = new GradientDrawable();
		result.setColor(iColor);
		result.setStroke(Math.max(1, dp(1)), Color.GRAY);
		return result;
	}

	/**
	 * A horizontal bar over one HSV component (0 hue, 1 saturation, 2 value) of the shared hsv
	 * array; a touch sets that component.
	 */
	private static class ColorBar extends View {
		private static final float[] MAX = { 360f, 1f, 1f };

		private final float[] mHsv;
		private final int mComponent;
		private final Runnable mOnChange;
		private final Paint mPaint = new Paint();

		ColorBar(Context iContext, float[] iHsv, int iComponent, Runnable iOnChange) {
			super(iContext);
			mHsv = iHsv;
			mComponent = iComponent;
			mOnChange = iOnChange;
		}

		@Override
		protected void onDraw(Canvas iCanvas) {
			int[] colors = new int[7];
			float[] hsv = mHsv.clone();
			for (int i = 0; i < colors.length; i++) {
				hsv[mComponent] = MAX[mComponent] * i / (colors.length - 1);
				colors[i] = Color.HSVToColor(hsv);
			}
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setShader(new LinearGradient(0, 0, getWidth(), 0, colors, null, Shader.TileMode.CLAMP));
			iCanvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
			mPaint.setShader(null);
			float x = mHsv[mComponent] / MAX[mComponent] * getWidth();
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(3);
			mPaint.setColor(Color.WHITE);
			iCanvas.drawRect(x - 3, 0, x + 3, getHeight(), mPaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent iEvent) {
			int action = iEvent.getActionMasked();
			if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) && getWidth() > 0) {
				getParent().requestDisallowInterceptTouchEvent(true);
				mHsv[mComponent] = Math.max(0f, Math.min(1f, iEvent.getX() / getWidth())) * MAX[mComponent];
				mOnChange.run();
			}
			return true;
		}
	}
}
