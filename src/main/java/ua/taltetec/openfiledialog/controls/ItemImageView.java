package ua.taltetec.openfiledialog.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that, when a listener is set, draws the bitmap the listener supplies on each draw
 * instead of its own drawable.
 */
public class ItemImageView extends ImageView {

	/**
	 * Callback that supplies the image to be drawn for the item.
	 *
	 */
	public interface OnGetItemImageListener {
		/**
		 * Special method that performs the image creation dynamically
		 * at the direct call of the method.
		 * 
		 * @param sender The reference to the caller
		 * @return The reference to the Bitmap object
		 */
		public Bitmap onGetItemImage(ItemImageView sender);
	}
	
	/**
	 * The index of the item that is used to identify the
	 * item in the ListView control
	 */
	protected int mPosition = -1;
	
	/**
	 * The callback object that is used to call the special
	 * method for getting the Bitmap object
	 */
	protected OnGetItemImageListener mOnGetItemImageListener = null;
	
	/**
	 * The reference to the Bitmap object last set on this view
	 */
	protected Bitmap mImageBitmap = null;

	public ItemImageView(Context context) {
		super(context);
		// Runs after super, so every constructor starts with position -1 and no listener.
		reset();
	}
	
	public ItemImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		reset();
	}
	
	public ItemImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		reset();
	}
	
	/**
	 * Restores the position and the listener to the default state
	 */
	protected void reset() {
		// mImageBitmap is left as is.
		mPosition = -1;
		mOnGetItemImageListener = null;
		
		return;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (canvas != null) {
			if (getOnGetItemImageListener() == null) {
				super.onDraw(canvas);
			} else {
				// Asked again on every draw. The result is not cached here and is not stored in
				// mImageBitmap.
				Bitmap imageBitmap = getOnGetItemImageListener().onGetItemImage(this);
				if (imageBitmap != null) {
					int w = getMeasuredWidth();			
					int h = getMeasuredHeight();			
					// Centred unscaled on the measured size, ignoring padding and scale type.
					// Width 100 and bitmap 60 give 20. A larger bitmap gives a negative offset and
					// is cropped evenly.
					int cx = (w - imageBitmap.getWidth()) / 2;
					int cy = (h - imageBitmap.getHeight()) / 2;
					canvas.drawBitmap(imageBitmap, cx, cy, null);
				} else {
					// A null bitmap falls back to the normal drawable.
					super.onDraw(canvas);
				}
			}
		}
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
	}
	
	/**
	 * @return the mImageBitmap
	 */
	public Bitmap getImageBitmap() {
		return mImageBitmap;
	}
	/**
	 * @param ioValue the imageBitmap to set
	 */
	@Override
	public void setImageBitmap(Bitmap ioValue) {
		// Only bitmaps passed through this method are recorded. Other setImage* calls leave
		// mImageBitmap unchanged.
		mImageBitmap = ioValue;
		
		super.setImageBitmap(ioValue);
	}

	/**
	 * @return the mPosition
	 */
	public int getPosition() {
		return mPosition;
	}
	/**
	 * @param ioValue the position to set
	 */
	public void setPosition(int ioValue) {
		mPosition = ioValue;
	}
	/**
	 * @return the mOnGetItemImageListener
	 */
	public OnGetItemImageListener getOnGetItemImageListener() {
		return mOnGetItemImageListener;
	}
	/**
	 * @param ioValue the onGetItemImageListener to set
	 */
	public void setOnGetItemImageListener(OnGetItemImageListener ioValue) {
		mOnGetItemImageListener = ioValue;
	}
}
