/*
 * Wraps an Android View held in mOutputView and forwards view calls to it, returning fallbacks
 * such as 0, null, View.GONE or true for edit mode when no view is attached. Every drawing path
 * ends in draw(canvas, gl), which calls the subclass's drawControl unless drawing is locked. That
 * method is reached from View-style draw(Canvas), from refreshSurface when a SurfaceHolder is
 * attached, and from onDrawFrame on the GL thread with a null canvas. Playback and seeking use one
 * static BasicViewExecutor shared by every instance; startPlay and stopPlay hand their follow-up
 * work as a runnable to BasicViewExecutor.stopThread. resetExecutorData clears that executor and
 * the playing flag, and restores the main thread priority captured at construction.
 */
package ua.taltetec.viewutils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.Process;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import ua.taltetec.common.ExHelper;
import ua.taltetec.gl.GlHelper;
import ua.taltetec.gl.IGlObject;

abstract public class BasicOutputView implements IBasicOutputView, SurfaceHolder.Callback, IGlObject {

	// defaults
	public final static int gDefaultMainPriority = Process.THREAD_PRIORITY_DEFAULT; // normal
	public final static int gDefaultPlaybackPriority = Process.THREAD_PRIORITY_DEFAULT; // normal
	
	// interfaces
	public interface OnLayoutListener {
		void layout(BasicOutputView view, boolean changed, int left, int top, int right, int bottom);
	}

	public interface OnMeasureListener {
		void measure(BasicOutputView view, int widthMeasureSpec, int heightMeasureSpec);
	}
	
	// common
	protected static final android.os.Handler mHandler = new android.os.Handler();

	protected View mOutputView = null;
	/**
	 * When set, this handler wins over the view's handler and the static fallback in getHandler.
	 */
	protected Handler mOwnerHandler = null; // handler of owner
		
	protected OnLayoutListener mOnLayoutListener = null;
	protected OnMeasureListener mOnMeasureListener = null;
	
	/**
	 * While true, clear() skips clearData().
	 */
	protected boolean mLockClearFlag = false;

	protected SurfaceHolder mSurfaceHolder = null;
	/**
	 * Non-null only while refreshSurface holds a locked canvas, and checkSurface treats that as
	 * busy, so a refresh requested during that draw is not locked a second time.
	 */
	protected Canvas mSurfaceCanvas = null;
	
	protected GlCanvasRenderer mRenderer = null;
	/**
	 * Once set, onDrawFrame stops drawing.
	 */
	protected boolean mFinishedFlag = false;
	
	protected int mBackgroundColor = 0;
	
	// draw/playback thread
	public enum EThreadMode {TM_IDLE, TM_PLAY, TM_SEEK};

	/**
	 * Static, so all instances share one executor, and resetExecutorData on any instance drops it
	 * for all of them.
	 */
	protected static BasicViewExecutor mViewExecutor = null;

	/**
	 * Both values are captured again in the constructor, so they describe the thread that built
	 * the object.
	 */
	protected int mMainThreadId = Process.myTid();
	protected int mMainThreadPriority = Process.getThreadPriority(mMainThreadId);

	protected int mPlaybackPriority = gDefaultPlaybackPriority;
	private boolean mIsPlayingFlag = false;
	private int mSleepTime = 0;
	
	protected boolean mNeedToRefreshFlag = false;
	protected boolean mIsLockDrawFlag = false;
	protected boolean mIsDrawingFlag = false;

	protected Paint mPaint = new Paint();
	/**
	 * Defaults to true, which makes init switch the view to a software layer and pass true to
	 * setWillNotDraw.
	 */
	protected boolean mWillNotDrawFlag = true;
	
	public BasicOutputView(View view) {
		mOutputView = view;
		mMainThreadId = Process.myTid();
		mMainThreadPriority = Process.getThreadPriority(mMainThreadId);

		// init own
		init();
	}

	/**
	 * Skipped in edit mode; isInEditMode returns true when no view is attached, so a null view
	 * also skips it.
	 */
	protected void init() {
		if (!isInEditMode()) {
			if (mWillNotDrawFlag) {
				GraphicHelpers.setLayerTypeToSoftware(this); // SOFTWARE	
			}
			setWillNotDraw(mWillNotDrawFlag);		
		}
	}

	/**
	 * The method is looked up on this object's own runtime class, not on mOutputView. The result
	 * is true only when that class has a public no-argument isHardwareAccelerated returning true.
	 * Below Honeycomb, or if any lookup or invocation throws, the result is false.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public boolean isAccelerated() {
		boolean result = false;
		try {
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				Method isHardwareAcceleratedMethod = this.getClass().getMethod("isHardwareAccelerated");
				if (isHardwareAcceleratedMethod != null) {
					Object isHardwareAccelerated = isHardwareAcceleratedMethod.invoke(this);
					if (isHardwareAccelerated != null && isHardwareAccelerated instanceof Boolean) { 
						result = (Boolean)isHardwareAccelerated;							
					}
				}
			}
		}
		catch (Throwable handledEx) {}
		return result;
	}

	/**
	 * Canvas path: passes a null GL context to the shared draw.
	 */
	@Override
	public void draw(Canvas canvas) {
		draw(canvas, null);
	}

	/**
	 * The priority is written back only if it differs, for example after StartPlayRunnable moved
	 * the main thread to gDefaultMainPriority.
	 */
	public void resetExecutorData() {
		mViewExecutor = null;
		mIsPlayingFlag = false;
		if (Process.getThreadPriority(mMainThreadId) != mMainThreadPriority) {
			Process.setThreadPriority(mMainThreadId, mMainThreadPriority);
		}
	}

	/**
	 * If stopping throws, the exception is logged and the executor state is reset here directly;
	 * the given runnable is not run on that path.
	 */
	public void stopThread(Runnable after_stop_runnable) {
		try {
			BasicViewExecutor.stopThread(mViewExecutor, after_stop_runnable);
		}
		catch (Throwable ex) {
			ExHelper.processException(ex);
			resetExecutorData();
		}
	}

	public class StopPlayRunnable implements Runnable {
		public void run() {
			resetExecutorData();
		}
	}

	public void stopPlay() {
		stopThread(new StopPlayRunnable());		
	}

	/**
	 * TM_IDLE creates no executor, so starting in that mode only resets the state.
	 */
	public class StartPlayRunnable implements Runnable {
		private EThreadMode mInputThreadMode = EThreadMode.TM_IDLE;

		public StartPlayRunnable(EThreadMode tm) {
			super();
			mInputThreadMode = tm;
		}

		public void run() {
			// resetExecutorData sets mViewExecutor to null, so the check below always passes here.
			resetExecutorData();
			if (mViewExecutor == null) {
				if (mInputThreadMode == EThreadMode.TM_PLAY) {
					mViewExecutor = new PlayThread(BasicOutputView.this);
				}
				else if (mInputThreadMode == EThreadMode.TM_SEEK) {
					mViewExecutor = new SeekThread(BasicOutputView.this);
				}
				// The executor is started only while it reports idle.
				if (mViewExecutor != null && mViewExecutor.isIdle()) {
					// The main thread is set to the default priority for the run;
					// resetExecutorData restores the saved priority later.
					Process.setThreadPriority(mMainThreadId, gDefaultMainPriority);
					// The playing flag is raised before the executor starts, so isPlaying is
					// already true when the executor begins.
					setPlaying(true);
					mViewExecutor.startExecutor(mPlaybackPriority);
				}
			}
		}
	}

	public void startPlay(EThreadMode tm) {
		stopThread(new StartPlayRunnable(tm));
	}	

	/**
	 * The mode comes from the executor's class; an executor that is neither PlayThread nor
	 * SeekThread reports TM_IDLE.
	 */
	public EThreadMode getThreadMode() {
		EThreadMode result = EThreadMode.TM_IDLE;
		if (mViewExecutor != null) {
			if (mViewExecutor instanceof PlayThread) {
				result = EThreadMode.TM_PLAY;
			}
			else if (mViewExecutor instanceof SeekThread) {
				result = EThreadMode.TM_SEEK;
			}
		}
		return result;
	}

	@Override
	public void layout(boolean changed, int left, int top, int right, int bottom) {
		doOnLayout(this, changed, left, top, right, bottom);
	}
	
	/**
	 * Static dispatch helper; a null view or a missing listener makes it a no-op.
	 */
	protected static void doOnLayout(BasicOutputView view, boolean changed, int left, int top, int right, int bottom) {
		if (view != null && view.getOnLayoutListener() != null) {
			view.getOnLayoutListener().layout(view, changed, left, top, right, bottom);
		}
	}
	
	protected static void doOnMeasure(BasicOutputView view, int widthMeasureSpec, int heightMeasureSpec) {
		if (view != null && view.getOnMeasureListener() != null) {
			view.getOnMeasureListener().measure(view, widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	public void measure(int widthMeasureSpec, int heightMeasureSpec) {
		doOnMeasure(this, widthMeasureSpec, heightMeasureSpec);
	}	
	
	/**
	 * The new holder is stored and redrawn at once, so the surface shows content at its new size.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		mSurfaceHolder = holder;
		refreshSurface();
	}
	
	/**
	 * Clears any stale locked canvas so checkSurface can pass on the new surface.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceHolder = holder;
		mSurfaceCanvas = null;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceHolder = null;
		mSurfaceCanvas = null;
	}

	/**
	 * True only when a holder with a surface exists and no canvas is currently locked.
	 */
	public boolean checkSurface() {
		return ((mSurfaceHolder != null) && (mSurfaceHolder.getSurface() != null) && (mSurfaceCanvas == null));
	}

	public void refreshSurface() {
		if (checkSurface()) {
			SurfaceHolder holder = mSurfaceHolder;
			Canvas canvas = null;
			// The locked canvas is stored before drawing, which makes a nested refresh fail
			// checkSurface instead of locking again.
			mSurfaceCanvas = null;
			try {
				canvas = holder.lockCanvas();
				mSurfaceCanvas = canvas;
				// Drawing is synchronized on the holder object.
				synchronized (holder) {
					if (canvas != null) {
						draw(canvas);
					}
				}
			}
			catch (Throwable ex) {
				ExHelper.processException(ex);
			}
			finally {
				// The canvas is unlocked and posted only if lockCanvas returned one, and
				// mSurfaceCanvas is cleared first so the next refresh can lock again.
				if (canvas != null) {
					Canvas c = canvas;
					mSurfaceCanvas = null;
					holder.unlockCanvasAndPost(c);
				}
			}
		}
	}

	/**
	 * A surface is redrawn synchronously; otherwise the view is invalidated, which Android expects
	 * on the UI thread.
	 */
	@Override
	public void refresh() {
		if (checkSurface()) {
			refreshSurface();
		}
		else {
			if (mOutputView != null) {
				mOutputView.invalidate();
			}
		}
	}

	/**
	 * Same as refresh, but it uses postInvalidate, which Android allows from any thread.
	 */
	@Override
	public void postRefresh() {
		if (checkSurface()) {
			refreshSurface();
		}
		else {
			if (mOutputView != null) {
				mOutputView.postInvalidate();
			}
		}
	}

	public void requestLayout() {
		if (mOutputView != null) {
			mOutputView.requestLayout();
		}
	}
	
	/**
	 * Tries the owner handler, then the view's handler, then the static mHandler, so the result is
	 * never null.
	 */
	@Override
	public Handler getHandler() {
		Handler h = getOwnerHandler();
		if (h == null && mOutputView != null) {
			h = mOutputView.getHandler();
		}
		if (h == null) {
			h = mHandler;
		}
		return h;
	}

	public Handler getOwnerHandler() {
		return mOwnerHandler;
	}

	public void setOwnerHandler(Handler value) {
		mOwnerHandler = value;
	}	

	@Override
	public void setWillNotDraw(boolean value) {
		if (mOutputView != null) {
			mOutputView.setWillNotDraw(value);
		}
	}

	protected void dummy() {}

	/**
	 * Forwarded only when the output view is a GlOutputView, the one type with GL pause and
	 * resume.
	 */
	public void onPause() {
		if ((getOutputView() != null) && (getOutputView() instanceof GlOutputView)) {
			((GlOutputView)getOutputView()).onPause();
		}		
	}

	public void onResume() {
		if ((getOutputView() != null) && (getOutputView() instanceof GlOutputView)) {
			((GlOutputView)getOutputView()).onResume();
		}		
	}
	
	abstract void setBackground(Bitmap bm);
	abstract void setBackground(Drawable drawable);
	@Override
	public void getLocationOnScreen(int[] location) {
		if (mOutputView != null) {
			mOutputView.getLocationOnScreen(location);
		}
	}
	@Override
	public boolean getLocalVisibleRect(Rect r) {
		boolean result = false;
		if (mOutputView != null) {
			result = mOutputView.getLocalVisibleRect(r);
		}
		return result;
	}

	protected void clearData() {
		
	}

	/**
	 * Lets a subclass's clearData run unless clearing is locked.
	 */
	@Override
	public void clear() {
		if (!isLockClear()) {
			clearData();
		}
	}
	
	// Renderer
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
    }

    /**
     * While not finished, and when GlHelper reports a version at or above the checked value,
     * blending, depth and stencil tests are disabled before each frame; then the shared draw runs
     * with a null canvas.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
    	if (!isFinished()) {
	        if (GlHelper.getVersion() >= 0x00020000) {
	            GLES20.glDisable(GLES20.GL_BLEND);
	            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
	            GLES20.glDisable(GLES20.GL_STENCIL_TEST);
	        }
    		draw(null, gl);
    	}
    }
    
	/**
	 * In the shown callers exactly one of canvas or gl is non-null, and drawControl must handle
	 * either case.
	 */
	protected void draw(Canvas canvas, GL10 gl) {
		if (!isLockDraw()) {
			drawControl(canvas, gl);
		}
	}	

	abstract boolean redraw(IBasicOutputView view, Canvas canvas, GL10 gl);
	
	abstract void drawControl(Canvas canvas, GL10 gl);

	@Override
	public boolean isLockClear() {
		return mLockClearFlag;
	}

	@Override
	public void setLockClear(boolean value) {
		mLockClearFlag = value;
	}

	@Override
	public void bringToFront() {
		if (mOutputView != null) {
			mOutputView.bringToFront();
		}
	}

	@Override
	public int getMeasuredWidth() {
		return (mOutputView != null) ? mOutputView.getMeasuredWidth() : 0;
	}

	@Override
	public int getMeasuredHeight() {
		return (mOutputView != null) ? mOutputView.getMeasuredHeight() : 0;
	}

	@Override
	public ViewGroup.LayoutParams getLayoutParams() {
		return (mOutputView != null) ? mOutputView.getLayoutParams() : null;
	}

	@Override
	public void setLayoutParams(android.view.ViewGroup.LayoutParams value) {
		if (mOutputView != null) {
			mOutputView.setLayoutParams(value);
		}
	}

	@Override
	public int getId() {
		return (mOutputView != null) ? mOutputView.getId() : 0;
	}

	@Override
	public void setId(int value) {
		if (mOutputView != null) {
			mOutputView.setId(value);
		}
	}

	@Override
	public int getWidth() {
		return (mOutputView != null) ? mOutputView.getWidth() : 0;
	}

	@Override
	public int getHeight() {
		return (mOutputView != null) ? mOutputView.getHeight() : 0;
	}

	@Override
	public Context getContext() {
		return (mOutputView != null) ? mOutputView.getContext() : null;
	}

	/**
	 * Reports true with no view attached, which is what makes init skip its setup.
	 */
	@Override
	public boolean isInEditMode() {
		return (mOutputView != null) ? mOutputView.isInEditMode() : true;
	}

	@Override
	public boolean isShown() {
		return (mOutputView != null) ? mOutputView.isShown() : false;
	}

	/**
	 * GONE is reported when no view is attached.
	 */
	@Override
	public int getVisibility() {
		return (mOutputView != null) ? mOutputView.getVisibility() : View.GONE;
	}

	@Override
	public void setVisibility(int value) {
		if (mOutputView != null) {
			mOutputView.setVisibility(value);
		}
	}

	@Override
	public boolean isEnabled() {
		return (mOutputView != null) ? mOutputView.isEnabled() : false;
	}

	@Override
	public void setEnabled(boolean value) {
		if (mOutputView != null) {
			mOutputView.setEnabled(value);
		}
	}

	// playing
	abstract public boolean playFrame(boolean is_forward);
	abstract public boolean seekFrame(boolean is_forward);
	
	protected BasicViewExecutor getViewExecutor() {
		return mViewExecutor;
	}

	/**
	 * True only while no executor exists, and the executor is shared by all instances.
	 */
	public boolean isDrawable() {
		return (getViewExecutor() == null);
	}

	public int getSleepTime() {
		return mSleepTime;
	}

	public void setSleepTime(int value) {
		mSleepTime = value;
	}	

	public boolean isNeedToRefresh() {
		return mNeedToRefreshFlag;
	}

	/**
	 * BasicViewExecutor.startExecutor sets this back to false when an idle executor starts.
	 */
	public void setNeedToRefresh(boolean value) {
		mNeedToRefreshFlag = value;
	}

	public void needToRefresh() {
		setNeedToRefresh(true);
	}

	public int getPlaybackPriority() {
		return mPlaybackPriority;
	}

	public void setPlaybackPriority(int value) {
		mPlaybackPriority = value;
	}	

	public boolean isLockDraw() {
		return mIsLockDrawFlag;
	}

	public void setLockDraw(boolean value) {
		mIsLockDrawFlag = value;
	}

	@Override
	public boolean isPlaying() {
		return mIsPlayingFlag;
	}

	public void setPlaying(boolean value) {
		mIsPlayingFlag = value;
	}

	public boolean isDrawing() {
		return mIsDrawingFlag;
	}

	public OnLayoutListener getOnLayoutListener() {
		return mOnLayoutListener;
	}

	public void setOnLayoutListener(OnLayoutListener value) {
		mOnLayoutListener = value;
	}	

	public OnMeasureListener getOnMeasureListener() {
		return mOnMeasureListener;
	}

	public void setOnMeasureListener(OnMeasureListener value) {
		mOnMeasureListener = value;
	}	

	@Override
	public int getBackgroundColor() {
		return mBackgroundColor;
	}

	/**
	 * The color is stored before the redraw is requested, so the redraw uses the new value.
	 */
	@Override
	public void setBackgroundColor(int value) {
		mBackgroundColor = value;
		postRefresh();
	}

	@Override
	public View getOutputView() {
		return mOutputView;
	}

	/**
	 * Replacing the view does not rerun init, so the layer type and will-not-draw setting are not
	 * applied to the new view.
	 */
	@Override
	public void setOutputView(View value) {
		mOutputView = value;
	}

	public SurfaceHolder getSurfaceHolder() {
		return mSurfaceHolder;
	}

    public GlCanvasRenderer getRenderer() { 
    	return mRenderer; 
    }

    public void setRenderer(GlCanvasRenderer value) { 
    	mRenderer = value;
    }

    public boolean isFinished() {
    	return mFinishedFlag;
    }

    public void setFinished(boolean value) {
    	mFinishedFlag = value;
    }
}
