/*
 * Draws a scene into an offscreen texture, then draws that texture as a quad. When the surface is
 * created a framebuffer name is generated. When the size changes, RGB storage is allocated for the
 * texture, the texture is attached as the framebuffer's colour target, and completeness is
 * recorded. Each draw binds the framebuffer, lets the listener paint into it, returns to the
 * default framebuffer and, if the listener succeeded, draws the texture through the inherited quad
 * path with a shader that flips the vertical coordinate. Without a complete framebuffer the
 * listener paints straight into whatever target is bound.
 */
package ua.taltetec.gl;

import android.opengl.GLES20;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import ua.taltetec.viewutils.Log;

public class GlFramebufferTexture extends GlTexture {

	public interface OnDrawFramebufferListener {

		public boolean onDrawFramebuffer(GlFramebufferTexture texture, GL10 gl, final float w, final float h);
	}

	/**
	 * True only after onSurfaceChanged got a positive size, updated coords and built a complete
	 * framebuffer; draw uses it to choose the offscreen path.
	 */
	protected boolean mFramebufferInitalizedFlag = false;

	/**
	 * One-element array because glGenFramebuffers writes names into an array; -1 until a name is
	 * generated.
	 */
	private final int[] mFramebuffer = new int[1];
	
	private OnDrawFramebufferListener mOnDrawFramebufferListener = null;

	public GlFramebufferTexture(int texture_id) {
		super(texture_id, false);
		mFramebufferInitalizedFlag = false;
		mFramebuffer[0] = -1;
	}

	@Override
	public void onSurfaceCreated(final GL10 gl, final EGLConfig config) {
		super.onSurfaceCreated(gl, config);
		if (isValid()) {
			// 131072 == OpenGL ES 2.0
			if (GlHelper.getVersion() >= 131072) {
				GLES20.glGenFramebuffers(1, mFramebuffer, 0);
				// A new context means the texture storage and attachment must be rebuilt, which
				// onSurfaceChanged does.
				mFramebufferInitalizedFlag = false;
			}
		}
	}

	@Override
	public void onSurfaceChanged(final GL10 gl, int w, int h) {
		super.onSurfaceChanged(gl, w, h);
		setSize(w, h);
		// Short-circuit order matters: a zero or negative size skips both updateCoords and
		// framebuffer setup and leaves the flag false.
		mFramebufferInitalizedFlag = (w > 0 && h > 0)
				&& updateCoords()
				&& initFramebuffer(gl, w, h);
	}

	@Override
	public boolean draw(final GL10 gl, final int programId) {
		boolean result = false;
		if (mOnDrawFramebufferListener != null) {
			final int w = (int) getWidth();
			final int h = (int) getHeight();
			if (isValid()
					&& mFramebufferInitalizedFlag) {
				// --- Draw framebuffer
				GlHelper.glBindFramebuffer(mFramebuffer[0]);

				// Stays false when the framebuffer is incomplete, so the quad is then not drawn
				// from stale texture contents.
				boolean draw_fb_result = false;
				// Checked without logging because this runs every frame.
				if(checkFramebufferStatus(false)) {					
					draw_fb_result = mOnDrawFramebufferListener
							.onDrawFramebuffer(this, gl, w, h);
				}
				// Name 0 restores the default framebuffer, so the following quad draw goes to the
				// screen and not into its own texture.
				GlHelper.glBindFramebuffer(0);
				// --- Draw framebuffer

				// --- Draw GL Quad
				if (draw_fb_result) { 
					result = super.draw(gl, programId);
				}
				// --- Draw GL Quad
			} else {
				// Fallback: the listener paints directly into the currently bound target and its
				// result is returned as is.
				result = mOnDrawFramebufferListener.onDrawFramebuffer(this, gl,
						w, h);
			}
		}
		return result;
	}
	
	@Override
	public boolean update(final GL10 gl, final int programId) {
		return programId != 0;
	}

	@Override
	protected boolean applyColor(final int programId) {
		// Binds the texture to unit 0 and points the sampler uniform at index 0.
		return GlHelper.applyTextureSampler(programId, mSampler,
				GLES20.GL_TEXTURE0, mIdentifier);
	}

	protected static boolean initTexture(GL10 gl, final int identifier,
			final int w, final int h) {
		boolean result = false;
		// This call binds the texture on unit 0, which the following glTexImage2D needs because it
		// acts on the bound texture.
		if (GlHelper.applyDefaultTextureParams(gl, w, h, GLES20.GL_TEXTURE0,
				identifier) != -1) {
			if (GlHelper.getVersion() >= 131072) {
				// Null data allocates w x h RGB storage without uploading pixels; the framebuffer
				// fills it later.
				GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, w,
						h, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, null);
				// Unbinds the texture so later texture calls do not change it by accident.
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
				result = true;
			}
		}
		return result;
	}

	protected boolean checkFramebufferStatus(boolean log_error) {
		final int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
		final boolean complete = status == GLES20.GL_FRAMEBUFFER_COMPLETE;
		if (!complete) {
			if(log_error) {
				final String glError = GlHelper.getFramebufferStatusText(status);
				Log.e(glError);
			}
		}
		return complete;
	}

	protected boolean initFramebuffer(GL10 gl, final int w, final int h) {
		boolean result = false;
		if (isValid()
				&& initTexture(gl, mIdentifier, w, h)) {
			GlHelper.glBindFramebuffer(mFramebuffer[0]);
			GlHelper.glFramebufferTexture2D(mIdentifier);
			// Logs the status text here, since this runs only on size changes.
			result = checkFramebufferStatus(true);
			GlHelper.glBindFramebuffer(0);
		}
		return result;
	}

	public OnDrawFramebufferListener getOnDrawFramebufferListener() {
		return mOnDrawFramebufferListener;
	}

	public void setOnDrawFramebufferListener(
			OnDrawFramebufferListener value) {
		mOnDrawFramebufferListener = value;
	}

	/**
	 * The sampled y is mirrored: vTextureCoord.y 0.25 reads the texture at 0.75.
	 */
	private final static String mFragmentShaderCode = "" + //
			"precision " + getPrecision() + " float;" + //
			"uniform sampler2D sampler;" + //
			"varying vec2 vTextureCoord;" + //
			"void main(){  " + //
			/* Template */" gl_FragColor = texture2D(sampler, vec2(vTextureCoord.x, 1.0 - vTextureCoord.y)); " + //
			"}"; //

	@Override
	public String getFragmentShaderCode() {
		return mFragmentShaderCode;
	}
	
	public static String getGlobalFragmentShaderCode() {
		return mFragmentShaderCode;
	}

}
