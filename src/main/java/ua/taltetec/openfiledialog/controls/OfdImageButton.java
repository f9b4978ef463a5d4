/*
 * Draws an image button with no background: an optional border drawable stretched over the whole
 * view, then the face image centred in the padded area. The face is either tinted by a colour
 * filter or, when a pattern resource id is set, its alpha is used as a mask that reveals the
 * pattern bitmap. onLayout keeps the face and border bounds in step with the view size, and the
 * setters invalidate so that onDraw repaints. Static helpers turn drawables into bitmaps, build
 * tint filters and place bitmaps around an anchor point. Touch events go to an optional listener
 * before the stock ImageButton handling runs.
 */
package ua.taltetec.openfiledialog.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import ua.taltetec.common.ExHelper;
import ua.taltetec.openfiledialog.BaseDialog;

@SuppressLint("ClickableViewAccessibility")
public class OfdImageButton extends ImageButton {
	
	public static final BitmapFactory.Options bitmapOptions = null;

	static {
		if (bitmapOptions != null)
			bitmapOptions.inScaled = false;
	}

	public enum VertAlign {
		TOP,
		CENTER,
		BOTTOM
	}

	/**
	 * Face tint while enabled; setFaceColor also rewrites the disabled tint to half its
	 * brightness.
	 */
	private int mEnabledFaceColor = Color.WHITE;
	private int mDisabledFaceColor = Color.GRAY;

	/**
	 * Private copy made in setBorderDrawable, with bounds covering the whole view.
	 */
	private Drawable mBorderDrawable = null;

	/**
	 * Drawable resource id of the fill pattern; 0 means no pattern, so the plain tint path is
	 * used.
	 */
	private int mPatternId = 0;

    public OfdImageButton(Context iContext) {
    	super(iContext);
    	// Without a background, the border drawable is the only frame drawn.
    	setBackgroundDrawable(null);
    }

    public OfdImageButton(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    	setBackgroundDrawable(null);
    }

    public OfdImageButton(Context context, AttributeSet attrs) {
    	this(context, attrs, 0);
    	setBackgroundDrawable(null);
    }

    @Override
    protected void drawableStateChanged() {
    	super.drawableStateChanged();
    	// Repaints on state changes because drawBlendFaceImage reads isEnabled to pick the tint.
    	invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    	super.onLayout(changed, left, top, right, bottom);
    	// Bounds are refreshed after layout so that the face and border match the final size.
    	updateDrawableBounds(this, getDrawable());
    	updateBorderDrawableBounds();
    }

    @Override
	protected void onDraw(Canvas iCanvas) {
    	// The layout editor uses stock drawing; at runtime the custom pipeline replaces
    	// super.onDraw entirely.
    	if (isInEditMode())
    		super.onDraw(iCanvas);
    	else
    		drawControl(iCanvas);
    }

    private void drawControl(Canvas iCanvas) {
    	iCanvas.drawColor(Color.TRANSPARENT);
		// The border is drawn first so the face is painted over it.
		if (getBorderDrawable() != null)
			getBorderDrawable().draw(iCanvas);
		drawBlendFaceImage(iCanvas);
    }

	private void drawBlendFaceImage(Canvas iCanvas) {
    	Drawable faceDrawable = getDrawable();
    	if (faceDrawable != null) {
    		// Pattern path: the pattern is loaded on every draw, scaled to the face's intrinsic
    		// size and masked by the face's alpha. Any failure is reported and falls through to
    		// the tint path below.
    		if (getPatternId() != 0) {
    			try {
		    		Drawable pattern = getContext().getResources().getDrawable(getPatternId());
		    		if (pattern != null) {
						Bitmap faceBitmap = applyPatternToBitmap(getDrawableBitmap(faceDrawable), pattern, faceDrawable.getIntrinsicWidth(), faceDrawable.getIntrinsicHeight());
						// Opaque white multiplies each channel by 1 and keeps the pattern colours,
						// while opaque grey darkens them when the button is disabled.
						drawBlendBitmap(iCanvas, faceBitmap, isEnabled() ? Color.WHITE : Color.GRAY, getCX(), getCY(), Paint.Align.CENTER, VertAlign.CENTER);
						return;
		    		}
    			} catch (Throwable e) {
    				ExHelper.processException(e);
    				// go further
    			}
    		}
    		// A transparent face colour hides the face on the tint path.
    		if (getFaceColor() != Color.TRANSPARENT)
    			drawBlendDrawable(iCanvas, faceDrawable, isEnabled() ? getFaceColor() : getDisabledFaceColor(), getCX(), getCY(), Paint.Align.CENTER, VertAlign.CENTER);
    	}
    }

    private int getCX() {
		// Centre of the padded content area; e.g. width 100 with left and right paddings of 10 and
		// 20 gives 10 + 70/2 = 45.
		return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
	}

    private int getCY() {
		return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
	}

	public int getDisabledFaceColor() {
		return mDisabledFaceColor;
	}

	public int getFaceColor() {
		return mEnabledFaceColor;
	}

	public void setFaceColor(int iValue) {
		mEnabledFaceColor = iValue;
		// Alpha is kept and the RGB channels are halved; e.g. 0xFFC08040 becomes 0xFF604020.
		mDisabledFaceColor = scaleColor(0.5f, getFaceColor());
		invalidate();
	}

    public void setDrawable(Drawable value) {
    	setImageDrawable(value);
    }

    public int getPatternId() {
		return mPatternId;
	}

	public void setPatternId(int resId) {
		// Skips the repaint when the id is unchanged.
		if (getPatternId() != resId) {
			mPatternId = resId;
			invalidate();
		}
	}

		public Drawable getBorderDrawable() {
		return mBorderDrawable;
	}

	public void setBorderDrawable(Drawable iValue) {
		// A fresh instance is built from the constant state, so setting its bounds here does not
		// move the caller's drawable.
		mBorderDrawable = iValue != null ? iValue.getConstantState().newDrawable() : null;
		updateBorderDrawableBounds();
		invalidate();
	}

	@Override
	public void setEnabled(boolean iValue) {
		super.setEnabled(iValue);
	}

    protected void updateBorderDrawableBounds() {
    	if (mBorderDrawable != null) {
    		int w = getWidth();
    		// Before the first layout getWidth is 0, so the measured size is used instead.
    		if (w <= 0)
    			w = getMeasuredWidth();
    		int h = getHeight();
    		if (h <= 0)
    			h = getMeasuredHeight();
    		mBorderDrawable.setBounds(0, 0, w, h);
    	}
    }

    /**
     * Builds a tint filter that multiplies each channel by the colour's channel. Opaque colours
     * use a LightingColorFilter. Translucent colours use a ColorMatrix that also scales alpha;
     * e.g. 0x80FF0000 keeps red, zeroes green and blue, and scales alpha by about 0.5.
     */
    public static ColorFilter getBlendFilter(int iBlendColor) {
		int a = Color.alpha(iBlendColor);
		ColorFilter filter;
		if (a == 255)
			filter = new LightingColorFilter(iBlendColor, 1);
		else {
			float alpha = a / 255.f;
			float red = Color.red(iBlendColor) / 255.f;
			float green = Color.green(iBlendColor) / 255.f;
			float blue = Color.blue(iBlendColor) / 255.f;
			float[] matrix =
    			{
    				red, 0, 0, 0, 0,
    				0, green, 0, 0, 0,
    				0, 0, blue, 0, 0,
    				0, 0, 0, alpha, 0
    			};
			filter = new ColorMatrixColorFilter(new ColorMatrix(matrix));
		}
		return filter;
	}

	/**
	 * Returns the drawable as a w×h bitmap. A BitmapDrawable's own bitmap is returned when its
	 * size already matches. Other drawables are rendered at their intrinsic size, and any size
	 * mismatch is redrawn stretched into a new ARGB bitmap.
	 */
	public static Bitmap getDrawableBitmap(Drawable drawable, int w, int h) {
		Bitmap result = null;
		if (drawable != null) {
			if (drawable instanceof BitmapDrawable)
				result = ((BitmapDrawable)drawable).getBitmap();
			else {
				result = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
	            Canvas cnv = new Canvas(result);
	            cnv.drawColor(Color.TRANSPARENT);
	            // Bounds are restored after rendering so that the drawable's placement elsewhere
	            // is unchanged.
	            Rect oldBounds = drawable.copyBounds();
	            drawable.setBounds(0, 0, result.getWidth(), result.getHeight());
	            drawable.draw(cnv);
	            drawable.setBounds(oldBounds);
			}
			// e.g. a 24×24 source with w = h = 48 is stretched into a new 48×48 bitmap; equal
			// sizes skip this copy.
			if (result != null && (result.getWidth() != w || result.getHeight() != h)) {
				Bitmap scaledBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				Canvas cnv = new Canvas(scaledBitmap);
				cnv.drawColor(Color.TRANSPARENT);
				cnv.drawBitmap(
						result,
						new Rect(0, 0, result.getWidth(), result.getHeight()),
						new Rect(0, 0, w, h),
						null);
				result = scaledBitmap;
			}
		}
		return result;
	}

	public static Bitmap getDrawableBitmap(Drawable drawable) {
		return (drawable != null) ? getDrawableBitmap(drawable, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()) : null;
	}

	public static Bitmap getResourceBitmap(Context context, int resId) {
		// Returns null for a null context or id 0, and also when loading fails, after the error is
		// reported.
		if (context != null && resId != 0) {
			try {
				return getDrawableBitmap(context.getResources().getDrawable(resId));
			} catch (Throwable e) {
				ExHelper.processException(e);
			}
		}
		return null;
	}

	/**
	 * A non-bitmap drawable is rendered into a temporary bitmap at its intrinsic size, which is
	 * recycled after drawing. A BitmapDrawable's bitmap is used directly and is not recycled.
	 */
	public static void drawBlendDrawable(Canvas iCanvas, Drawable iDrawable, int iBlendColor, int iX, int iY, Paint.Align iHorzAlign, VertAlign iVertAlign) {
		if (iDrawable != null) {
			boolean recycleFlag = false;
			Bitmap bmp;
			if (iDrawable instanceof BitmapDrawable)
				bmp = ((BitmapDrawable)iDrawable).getBitmap();
			else {
				bmp = Bitmap.createBitmap(iDrawable.getIntrinsicWidth(), iDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
				recycleFlag = true;
	            Canvas cnv = new Canvas(bmp);
	            cnv.drawColor(Color.TRANSPARENT);
	            iDrawable.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());
	            iDrawable.draw(cnv);
			}
			drawBlendBitmap(iCanvas, bmp, iBlendColor, iX, iY, iHorzAlign, iVertAlign);
			if (recycleFlag)
				bmp.recycle();
		}
	}

	public static void drawBlendBitmap(Canvas iCanvas, Bitmap iBitmap, int iBlendColor, int iX, int iY, Paint.Align iHorzAlign, VertAlign iVertAlign) {
		Paint Pnt = new Paint();
		Pnt.setColorFilter(getBlendFilter(iBlendColor));
		drawBitmap(iCanvas, iBitmap, iX, iY, Pnt, iHorzAlign, iVertAlign);
	}

	/**
	 * Places a W×H bitmap relative to the anchor. With W = 40 and iX = 100, LEFT gives x = 60,
	 * RIGHT gives x = 100 and anything else gives 80. Vertically, TOP ends the bitmap at iY,
	 * BOTTOM starts it at iY, and the default centres it on iY.
	 */
	private static void drawBitmap(Canvas iCanvas, Bitmap iBitmap, int iX, int iY, Paint iPaint, Paint.Align iHAlign, VertAlign iVAlign) {
		if (iCanvas != null && iBitmap != null) {
			int W = iBitmap.getWidth();
			int H = iBitmap.getHeight();
			if (W > 0 && H > 0) {
				int x;
				if (iHAlign == Paint.Align.LEFT)
					x = iX - W;
				else if (iHAlign == Paint.Align.RIGHT)
					x = iX;
				else
					x = iX - W / 2;

				if (iVAlign == VertAlign.TOP)
					iY -= H;
				else if (iVAlign == VertAlign.BOTTOM)
					;
				else
					iY -= H / 2;

				iCanvas.drawBitmap(iBitmap, null, new Rect(x, iY, x + W, iY + H), iPaint);
			}
		}
	}

	public static int scaleColor(float iFactor, int iColor) {
		return Color.argb(Color.alpha(iColor), (int)(Color.red(iColor) * iFactor), (int)(Color.green(iColor) * iFactor), (int)(Color.blue(iColor) * iFactor));
	}

	/**
	 * Sets the bounds to the intrinsic size capped by the view size, anchored at 0,0, and returns
	 * true only when they changed; e.g. a 64×64 drawable in a 48×100 view gets 48×64.
	 */
	public static boolean updateDrawableBounds(View v, Drawable iDrawable) {
		if (v != null && iDrawable != null) {
			Rect bounds = iDrawable.getBounds();
			int w = Math.min(iDrawable.getIntrinsicWidth(), v.getWidth() > 0 ? v.getWidth() : v.getMeasuredWidth());
			int h = Math.min(iDrawable.getIntrinsicHeight(), v.getHeight() > 0 ? v.getHeight() : v.getMeasuredHeight());
			if (bounds.width() != w || bounds.height() != h) {
				iDrawable.setBounds(0, 0, w, h);
				return true;
			}
		}
		return false;
	}

	/**
	 * Only BitmapDrawables are scaled, into a new unfiltered BitmapDrawable; e.g. 32×32 with
	 * factor 1.5 gives 48×48. Other drawables are returned unchanged.
	 */
	public Drawable getScaledDrawable(Drawable drawable, float scaleFactor) {
	    if(drawable != null && drawable instanceof BitmapDrawable) {
	        Bitmap b = ((BitmapDrawable)drawable).getBitmap();
	        int sizeX = Math.round(drawable.getIntrinsicWidth() * scaleFactor);
	        int sizeY = Math.round(drawable.getIntrinsicHeight() * scaleFactor);

	        Bitmap bitmapResized = Bitmap.createScaledBitmap(b, sizeX, sizeY, false);

	        drawable = new BitmapDrawable(getResources(), bitmapResized);
	    }
	    return drawable;
	}

	public void resizeDrawables() {
        Drawable drw = getDrawable();
        if(drw != null) {
	        int dh = drw.getIntrinsicHeight();
	        if(dh > 0) {
	            // Fits the image into the layout height minus 4 px; e.g. height 52 with an
	            // intrinsic height of 24 gives factor 2. Layout params must be set, and
	            // MATCH_PARENT (-1) gives -5, which skips scaling.
	            int h = getLayoutParams().height - 4;
	            float scaleFactor = h / (float)dh;
	            if (h > 0)
	                setDrawable(getScaledDrawable(drw, scaleFactor));
	        }
        }
    }

	/**
	 * Returns a tinted copy; a face colour of 0 yields a blank transparent bitmap of the same
	 * size.
	 */
	public static Bitmap getBlendBitmap(Bitmap iSrcBitmap, int iFaceColor) {
		int w = iSrcBitmap.getWidth();
		int h = iSrcBitmap.getHeight();
		Bitmap resultBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(resultBitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		if (iFaceColor != 0) {
			ColorFilter faceFilter = getBlendFilter(iFaceColor);
			paint.setColorFilter(faceFilter);
			canvas.drawBitmap(iSrcBitmap, new Rect(0, 0, w, h), new Rect(0, 0, w, h), paint);
		}
		return resultBitmap;
	}

	/**
	 * Decodes the resource with density scaling, tints it with the first blend colour if one is
	 * given, and centres it in a new iWidth×iHeight bitmap. For example, a 30×20 image in 50×50
	 * lands at 10,15, and a larger image is cropped evenly on each side. Returns null when
	 * decoding yields nothing or an exception occurs.
	 */
	public static Bitmap getResourceImage(Context iContext, int iId, int iWidth, int iHeight, int[] iBlendColors) {
		Bitmap ResultBitmap = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = true;
			Bitmap ResourceBitmap = BitmapFactory.decodeResource(iContext.getResources(), iId, options);
			if (ResourceBitmap != null) {
				// создаем ф-цию преобразования ресурсного изображения
				int blendColor = (iBlendColors != null && iBlendColors.length > 0) ? iBlendColors[0] : 0;
				Paint paint = (blendColor != 0) ? getBlendPaint(blendColor) : null;
				int w = ResourceBitmap.getWidth();
				int h = ResourceBitmap.getHeight();
				// рисуем изображение на заданное место целевого изображения
				ResultBitmap = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(ResultBitmap);
				c.drawColor(Color.TRANSPARENT);
				int x = (iWidth - w) / 2;
				int y = (iHeight - h) / 2;
				c.drawBitmap(ResourceBitmap, x, y, paint);
				// The decoded bitmap is only an intermediate, so it is recycled once copied.
				ResourceBitmap.recycle();
			}
		} catch (Exception e) {
			ExHelper.processException(e);
			if (ResultBitmap != null) {
				ResultBitmap.recycle();
				ResultBitmap = null;
			}
		}
		return ResultBitmap;
	}

	public static Paint getBlendPaint(int iBlendColor) {
		Paint resultPaint = new Paint();
		if (iBlendColor != Color.TRANSPARENT)
			resultPaint.setColorFilter(getBlendFilter(iBlendColor));
		return resultPaint;
	}

	/**
	 * Keeps only alpha by drawing into an ALPHA_8 bitmap, stretched to w×h when the sizes differ;
	 * null or recycled input gives null.
	 */
	public static Bitmap convertToAlphaMask(Bitmap b, int w, int h) {
		if (b == null || b.isRecycled())
			return null;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8);
		Canvas c = new Canvas(bitmap);
		if (b.getWidth() == w && b.getHeight() == h)
			c.drawBitmap(b, 0, 0, null);
		else
			c.drawBitmap(b, new Rect(0, 0, b.getWidth(), b.getHeight()), new Rect(0, 0 , w, h), null);
		return bitmap;
	}

	/**
	 * Draws the face's alpha mask with a paint whose shader is the pattern scaled to w×h, so
	 * opaque face pixels show the pattern and transparent ones stay empty. RIGHT/BOTTOM at anchor
	 * 0,0 puts the mask's top-left corner at the origin. Returns src unchanged for invalid sizes
	 * or when the pattern yields no bitmap.
	 */
	public static Bitmap applyPatternToBitmap(Bitmap src, Drawable pattern, int w, int h) {
		if (src != null && w > 0 && h > 0) {
			Bitmap patternBitmap = getDrawableBitmap(pattern, w, h);
			if (patternBitmap != null) {
				Paint paint = new Paint();
				paint.setShader(new BitmapShader(patternBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
				Bitmap resultBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				Canvas resultCanvas = new Canvas(resultBitmap);
				drawBitmap(
						resultCanvas,
						convertToAlphaMask(src, w, h),
						0,
						0,
						paint,
						Paint.Align.RIGHT,
						VertAlign.BOTTOM);
				return resultBitmap;
			}
		}
		return src;
	}
	
	
	/**
	 * Tests screen coordinates against the view's measured box, widened by 7 dp on every side.
	 */
	public static boolean hitTest(View v, int x, int y) {
		boolean result = false;
		if (v != null) {
			int[] location = new int[2];
			v.getLocationOnScreen(location);
			int l = location[0] - BaseDialog.convertDpToPixels(v.getContext(),  7f);
			int t = location[1] - BaseDialog.convertDpToPixels(v.getContext(),  7f);
			int r = location[0] + v.getMeasuredWidth() + BaseDialog.convertDpToPixels(v.getContext(),  7f);
			int b = location[1] + v.getMeasuredHeight() + BaseDialog.convertDpToPixels(v.getContext(),  7f);
			if (x >= l && x <= r && y >= t && y <= b)
				result = true;
			else
				result = false;
		}
		return result;
	}
	
	public boolean hitTest(int x, int y) {
		return hitTest(this, x, y);
	}
	
	/**
	 * Every action first reaches its matching doTouch hook. Then, only while the button is
	 * enabled, the listener's onTouchEvent may consume the event; otherwise the stock handling,
	 * including click detection, runs. A disabled button returns false.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		
		if (event != null) {
			
			int actionMasked = event.getActionMasked();
			switch (actionMasked) {
				case (MotionEvent.ACTION_DOWN) :
					doTouchDown(event);
					break;
				case (MotionEvent.ACTION_MOVE) :
					doTouchMove(event);
					break;
				case (MotionEvent.ACTION_UP) :
					doTouchUp(event);
					break;
				case (MotionEvent.ACTION_CANCEL) :
					doTouchCancel(event);
					break;
			}
		    
			if (isEnabled()) {
				if (getOnTouchEventListener() != null)
					result = getOnTouchEventListener().onTouchEvent(this, event);
				if (!result)
					result = super.onTouchEvent(event);
			}
		}

		return result;
	}

	protected void doTouchDown(MotionEvent event) {
		if (isEnabled() && getOnTouchEventListener() != null)
			getOnTouchEventListener().onTouchDown(this, event);
	}

	protected void doTouchUp(MotionEvent event) {
		if (isEnabled() && getOnTouchEventListener() != null)
			getOnTouchEventListener().onTouchUp(this, event);
	}

	protected void doTouchMove(MotionEvent event) {
		if (isEnabled() && getOnTouchEventListener() != null)
			getOnTouchEventListener().onTouchMove(this, event);
	}

	/**
	 * Unlike the other hooks, cancel is forwarded even when the button is disabled.
	 */
	protected void doTouchCancel(MotionEvent event) {
		if (getOnTouchEventListener() != null)
			getOnTouchEventListener().onTouchCancel(this, event);
	}

	/**
	 * Returning true from onTouchEvent consumes the event and skips ImageButton's own handling.
	 */
	public interface IOnTouchEventListener {
		boolean onTouchEvent(View v, MotionEvent event);
		void onTouchDown(View v, MotionEvent event);
		void onTouchUp(View v, MotionEvent event);
		void onTouchMove(View v, MotionEvent event);
		void onTouchCancel(View v, MotionEvent event);
	}

	private IOnTouchEventListener mOnTouchEventListener = null;

	public IOnTouchEventListener getOnTouchEventListener() {
		return mOnTouchEventListener;
	}

	public void setOnTouchEventListener(IOnTouchEventListener value) {
		mOnTouchEventListener = value;
	}
}
