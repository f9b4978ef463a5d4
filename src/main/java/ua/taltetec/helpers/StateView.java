/*
 * Draws a drawable centered in a custom view, tinting it by enabled and active state, and painting
 * a gradient background through Helpers when the gradient color is nonzero. The XML constructor
 * reads the active, scaled, enabled and src attributes, and the setters change the same fields and
 * invalidate. calculateImageSize fills mDrawingWidth and mDrawingHeight from the drawable and the
 * view size. Both drawableStateChanged and drawControl call it before that size is used.
 */
package ua.taltetec.helpers;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class StateView extends View{

    private boolean mActive = false;
    private boolean mScaled = false;
	
    /**
     * Protected so subclasses can read it directly; null makes the drawing size zero, so no image
     * is drawn.
     */
    protected Drawable mDrawable = null; 
    /**
     * Pixel size the bitmap is scaled to on each draw, set only by calculateImageSize; a zero or
     * negative value skips the image.
     */
    protected int mDrawingWidth = 0;
    protected int mDrawingHeight = 0;
    
	/**
	 * Zero means no gradient background; any other value goes to Helpers.drawButtonBackround as
	 * the color.
	 */
	private int mGradientColor = 0;
	
	/**
	 * No attributes are read here, so enabled keeps the View default instead of the false default
	 * the XML constructor applies.
	 */
	public StateView(Context context) {
		super(context);
		
		setGradientColor(0);
	}

	public StateView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public StateView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StateView, defStyle, 0);
        
        mActive = a.getBoolean(R.styleable.StateView_active, false);        
        mScaled = a.getBoolean(R.styleable.StateView_scaled, false);
        // Defaults to false, so a view inflated without this attribute starts disabled and is
        // drawn with the darker blend.
        boolean enable = a.getBoolean(R.styleable.StateView_enabled, false);        
        mDrawable = a.getDrawable(R.styleable.StateView_src);
        a.recycle();

                
        setEnabled(enable);
		setGradientColor(0);
	}
	
    @Override
    protected void drawableStateChanged() {
      
        // Pushes the view's current states into the drawable so a state-list drawable can switch
        // images, then recomputes the size because the new image may have a different intrinsic
        // size.
        super.drawableStateChanged();
        int[] state = getDrawableState(); 
        if (mDrawable != null)
        {
        	mDrawable.setState(state);
        	calculateImageSize();
        }
        invalidate();
    }    

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Bounds use the intrinsic size at the origin whatever the scaling; the scaled size
        // applies only to the bitmap built in drawControl.
        if(mDrawable != null)
        	mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
    }
	
	@Override
	protected void onDraw(Canvas canvas) {
		// In edit mode only the base View draws, so when called from here drawControl always sees
		// isInEditMode() as false.
		if (isInEditMode())
			super.onDraw(canvas);
		else
			drawControl(canvas);
	}

	protected void drawControl(Canvas canvas)
	{
		if (canvas == null)
			return;

		// Recomputed on each draw because the view size may have changed since the last state
		// change.
		calculateImageSize();
		
		int x0 = getWidth() / 2;
		int y0 = getHeight() / 2;			
		
		int gColor = getGradientColor();
		if (!isInEditMode() && gColor != 0)
		{
			Helpers.drawButtonBackround(canvas, this, getDrawable(), gColor);  
		}
		else
			canvas.drawColor(Color.TRANSPARENT);
		
		// A drawable with no intrinsic size reports -1, which fails this check, so it is not drawn
		// at all.
		if (mDrawingWidth > 0 && mDrawingHeight > 0)
		{
			// Drawables other than BitmapDrawable are rendered into a bitmap first. A new scaled
			// bitmap is built on every draw.
			Bitmap bmp = Bitmap.createScaledBitmap(Helpers.getDrawableBitmap(getDrawable()), 
					mDrawingWidth,
					mDrawingHeight, true);
			if (isInEditMode())
			{
				Helpers.drawBitmap(canvas, bmp, x0, y0, null, Paint.Align.CENTER, Helpers.VertAlign.CENTER);							
			}
			else
			{
				if (isEnabled())
				{
					if (isActive())
					{
						Helpers.drawBitmap(canvas, bmp, x0, y0, null, Paint.Align.CENTER, Helpers.VertAlign.CENTER);					
					}
					else
					{
						// An enabled but inactive image is blended with alpha 192 grey; a disabled
						// one gets the darker alpha 96 blend below.
						Helpers.drawBlendBitmap(canvas, bmp, Color.argb(192, 192, 192, 192), x0, y0, Paint.Align.CENTER, Helpers.VertAlign.CENTER, isInEditMode());
					}
				}
				else
				{
					Helpers.drawBlendBitmap(canvas, bmp, Color.argb(96, 96, 96, 96), x0, y0, Paint.Align.CENTER, Helpers.VertAlign.CENTER, isInEditMode());
				}
			}
		}
	}
	
	// Accessors
	
	public boolean isActive() {
		return mActive;
	}

	public void setActive(boolean value) 
	{
		mActive = value;
		invalidate();
	}
	
	public boolean isScaled() {
		return mScaled;
	}

	public void setScaled(boolean value) 
	{
		mScaled = value;		
		invalidate();
	}
	
	public int getGradientColor() {
		return mGradientColor;
	}

	public void setGradientColor(int value) {
		this.mGradientColor = value;
		
		invalidate();
	}
	
    public Drawable getDrawable()
    {
    	return this.mDrawable;
    }

    public void setDrawable(Drawable dr)
    {
    	mDrawable = dr;
    	invalidate();
    }
    
    /**
     * Scaled mode divides each intrinsic side by the smaller ratio, so one side equals the view's
     * shorter side and the other may exceed the view: a 50x40 drawable in a 200x100 view gives
     * ratios 0.5 and 0.4, so 125x100; otherwise it uses the intrinsic size.
     */
    private void calculateImageSize()
    {
        if (mDrawable != null)
        {
        	if (isScaled())
        	{
	            float dim = Math.min(getWidth(), getHeight());
	            if (dim > 0)
	            {
		            float scaleX = ((float)mDrawable.getIntrinsicWidth()) / dim;
		            float scaleY = ((float)mDrawable.getIntrinsicHeight()) / dim;
		            dim = Math.min(scaleX, scaleY);
		            if (dim > 0)
		            {
		            	mDrawingWidth = (int)(mDrawable.getIntrinsicWidth() / dim);
		            	mDrawingHeight = (int)(mDrawable.getIntrinsicHeight() / dim);
		            	return;
		            }
	            }
        	}
        	
        	mDrawingWidth = mDrawable.getIntrinsicWidth();
        	mDrawingHeight = mDrawable.getIntrinsicHeight();
        }	
        else
        {
        	mDrawingWidth = 0;
        	mDrawingHeight = 0;
        }
    }	

}
