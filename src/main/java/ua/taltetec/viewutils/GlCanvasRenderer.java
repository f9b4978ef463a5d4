/*
 * Drives GL drawing for an output view on the GLSurfaceView render thread. Surface creation and
 * size changes go out in a fixed order: the GL helper, the optional framebuffer texture, the
 * background texture, an optional listener and finally the output view. Each frame draws the
 * background texture and then the output view. In direct mode it draws straight to the surface,
 * and in framebuffer mode it draws from inside the framebuffer texture's draw callback. Bitmap or
 * drawable backgrounds set from outside are handed to the background texture.
 */
package ua.taltetec.viewutils;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import ua.taltetec.common.ExHelper;
import ua.taltetec.gl.GlBackgroundTexture;
import ua.taltetec.gl.GlFramebufferTexture;
import ua.taltetec.gl.GlHelper;
import ua.taltetec.gl.GlTexture;

public class GlCanvasRenderer implements GLSurfaceView.Renderer {
    /**
     * Current surface size, never below 1 in either dimension; both start at 1 until the first
     * onSurfaceChanged arrives.
     */
    private int mSurfaceWidth = 1, mSurfaceHeight = 1;

    private IGlSurfaceListener mGlRendererListener = null;
    private GlFramebufferTexture mFramebufferTexture = null;
    private GlTexture mBackgroundTexture = null;
    /**
     * Clear color used when no background texture exists, and blend color used when a non-bitmap
     * drawable is rasterized; zero means no color filter.
     */
    private int mBackgroundColor = 0;

    private BasicOutputView mOutputView;

    public interface IGlSurfaceListener {
        public void onSurfaceCreated(GLSurfaceView.Renderer renderer, GL10 gl, EGLConfig config);
        public void onSurfaceChanged(GLSurfaceView.Renderer renderer, GL10 gl, int width, int height);
    }

    public GlCanvasRenderer(BasicOutputView view, boolean using_framebuffer) {
        super();
        mOutputView = view;
        // Both textures take the hash of this class name as their id. In framebuffer mode the draw
        // callback renders the scene at the size the framebuffer reports, so onDrawFrame never
        // calls drawScene directly.
        mFramebufferTexture = (using_framebuffer) ? new GlFramebufferTexture(GlCanvasRenderer.class.getName().hashCode()) : null;
        if (mFramebufferTexture != null) {
            mFramebufferTexture.setOnDrawFramebufferListener(new GlFramebufferTexture.OnDrawFramebufferListener() {
                @Override
                public boolean onDrawFramebuffer(GlFramebufferTexture framebuffer, GL10 gl, float w, float h) {
                    drawScene(gl, w, h);
                    return true;
                }
            });
        }
        mBackgroundTexture = new GlBackgroundTexture(GlCanvasRenderer.class.getName().hashCode());
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig gl_config) {
        // GlHelper is set up before any texture or listener sees the new surface, and the output
        // view is notified last, after everything else.
        GlHelper.surfaceCreate(gl, gl_config);
        if(mFramebufferTexture != null) mFramebufferTexture.onSurfaceCreated(gl, gl_config);
        if(mBackgroundTexture != null) mBackgroundTexture.onSurfaceCreated(gl, gl_config);
        if(mGlRendererListener != null) mGlRendererListener.onSurfaceCreated(this, gl, gl_config);
        if(mOutputView != null) {
            mOutputView.onSurfaceCreated(gl, gl_config);
        }

        System.gc();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
        try {
            // A zero dimension is raised to 1, e.g. a 0x480 surface is stored and passed on as
            // 1x480.
            mSurfaceWidth = Math.max(w, 1);
            mSurfaceHeight = Math.max(h, 1);

            GlHelper.surfaceChanged(gl, mSurfaceWidth, mSurfaceHeight);
            if(mFramebufferTexture != null)   mFramebufferTexture.onSurfaceChanged(gl, mSurfaceWidth, mSurfaceHeight);
            if(mBackgroundTexture != null)   mBackgroundTexture.onSurfaceChanged(gl, mSurfaceWidth, mSurfaceHeight);
            if(mGlRendererListener != null) mGlRendererListener.onSurfaceChanged(this, gl, mSurfaceWidth, mSurfaceHeight);

            if(mOutputView != null) {
                mOutputView.onSurfaceChanged(gl, mSurfaceWidth, mSurfaceHeight);
            }

        } catch(Throwable e) {
            // Errors go to ExHelper instead of propagating, so a failing callback does not escape
            // the render thread; onDrawFrame and the background setters do the same.
            ExHelper.processException(e);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        try
        {
            // Framebuffer mode draws through the callback set in the constructor; direct mode
            // clears with mBackgroundColor only when no background texture exists, then draws at
            // the stored surface size.
            if(mFramebufferTexture != null) {
                mFramebufferTexture.onDrawFrame(gl);
            } else {
                if(mBackgroundTexture == null) GlHelper.clearBackground(gl, mBackgroundColor, false);
                drawScene(gl, mSurfaceWidth, mSurfaceHeight);
            }


        }
        catch(Throwable e) {
            ExHelper.processException(e);
        }
    }

    protected void drawScene(GL10 gl, float w, float h){
        // The background texture is drawn first so that the output view paints over it.
        if(mBackgroundTexture != null) mBackgroundTexture.onDrawFrame(gl);

        if(mOutputView != null) {
            mOutputView.onDrawFrame(gl);
        }
    }

    public void setBackground(Drawable drawable) {
        try {
            Bitmap bitmap = null;
            // A null drawable yields a null bitmap, which clears the background; a BitmapDrawable
            // is used as is, and anything else is rasterized with mBackgroundColor as its blend
            // color.
            if(drawable != null) {
                if(drawable instanceof BitmapDrawable) {
                    bitmap = ((BitmapDrawable)drawable).getBitmap();
                } else {
                    bitmap = GraphicHelpers.drawableToBitmap(drawable, mBackgroundColor);
                }
            }

            setBackground(bitmap);

        } catch(Throwable e) {
            ExHelper.processException(e);
        }
    }

    public void setBackground(Bitmap value) {
        try {

            // Null and recycled bitmaps both clear the texture, so a recycled bitmap is never
            // passed to it.
            if(value != null && !value.isRecycled()) {
                if(mBackgroundTexture != null) mBackgroundTexture.setBitmap(value);
            } else {
                if(mBackgroundTexture != null) mBackgroundTexture.setBitmap(null);
            }

        } catch(Throwable e) {
            ExHelper.processException(e);
        }
    }

    public BasicOutputView getOutputView() {
        return mOutputView;
    }

    public void setOutputView(BasicOutputView value) {
        mOutputView = value;
    }

    public int getSurfaceWidth() {
        return mSurfaceWidth;
    }

    public int getSurfaceHeight() {
        return mSurfaceHeight;
    }

    public IGlSurfaceListener getGlRendererListener() {
        return mGlRendererListener;
    }

    public void setGlRendererListener(IGlSurfaceListener value) {
        mGlRendererListener = value;
    }
}
