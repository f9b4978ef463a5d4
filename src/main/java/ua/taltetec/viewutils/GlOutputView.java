/*
 * Wraps GLSurfaceView so that a BasicOutputView can draw through a GlCanvasRenderer. init picks
 * the GL ES version and creates the renderer once. After that, setDrawView links view and renderer
 * both ways, and layout, measure and detach events are forwarded to the draw view. Invalidation
 * requests become requestRender calls because rendering runs only on demand. Backgrounds go to the
 * renderer rather than to the View itself.
 */
package ua.taltetec.viewutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;

import ua.taltetec.common.ExHelper;
import ua.taltetec.gl.GlHelper;

//custom output view implementation
public class GlOutputView extends GLSurfaceView {
	private BasicOutputView mDrawView = null;
	private GlCanvasRenderer mRenderer = null;

	private boolean mUsingFramebufferFlag = false;

	public GlOutputView(Context context, boolean using_framebuffer) {
		super(context);
		mUsingFramebufferFlag = using_framebuffer;
		mDrawView = null;
		mRenderer = null;
	}

	public void init() {
		try {
	        // The version GlHelper reports is compared with the threshold; at or above it an ES 2
	        // context is requested, which must happen before setRenderer.
	        boolean isNarrowDevice = (GlHelper.initVersion(getContext()) < 0x00020000);


	        if(!isNarrowDevice) {
	        	//use GlES 2 context!
	        	setEGLContextClientVersion(2);
				setPreserveEGLContextOnPause(true);
	        }

			setPreserveEGLContextOnPause(true);

			createRenderer();
		} catch(Throwable e) {
			ExHelper.processException(e);
		}
	}

	protected void createRenderer() {
		try {
			if(mRenderer == null) {
				// The config chooser must be set before setRenderer; this one asks for 5-6-5 color
				// bits with no alpha, depth or stencil.
				setEGLConfigChooser(5, 6, 5, 0, 0, 0);
					getHolder().setFormat(PixelFormat.TRANSLUCENT);

					// The renderer starts without an output view; setDrawView then attaches
					// whatever view was stored before init, if any.
					mRenderer = new GlCanvasRenderer(null, mUsingFramebufferFlag);

					setDrawView(mDrawView);
					setRenderer(mRenderer);

					// render only when requested
					setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
				}

		} catch(Throwable e) {
			ExHelper.processException(e);
		}
	}

	@Override
	public void setBackgroundDrawable(Drawable value) {
		//remove background color
		super.setBackgroundDrawable(null);
		// Before init there is no renderer, so the drawable is dropped; the View's own background
		// is removed either way.
		if(mRenderer != null) {
			mRenderer.setBackground(value);
		}
	}

	public void setBackground(Bitmap value) {

		//remove background color
		super.setBackgroundDrawable(null);
		if(mRenderer != null) {
			mRenderer.setBackground(value);
		}
	}

	@Override
	public void invalidate() {
		//force draw event
		requestRender();
	}

	@Override
	public void postInvalidate() {
		//force draw event
		requestRender();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if(getDrawView() != null) getDrawView().detachedFromWindow();

	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		if(getDrawView() != null) getDrawView().layout(changed, l, t, r, b);

	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if(getDrawView() != null) getDrawView().measure(widthMeasureSpec, heightMeasureSpec);
	}

	public BasicOutputView getDrawView() {
		return mDrawView;
	}

	/**
	 * Before the renderer exists only the field is stored; createRenderer calls this again to link
	 * both sides.
	 */
	public void setDrawView(BasicOutputView value) {
		mDrawView = value;

		if(mRenderer != null) {
			mRenderer.setOutputView(mDrawView);
			if(mDrawView != null) mDrawView.setRenderer(mRenderer);
		}
	}
}
