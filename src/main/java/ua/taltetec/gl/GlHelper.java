/*
 * Static helpers around OpenGL ES calls, shared by the drawing classes. Most calls run only when
 * getVersion() reports at least 131072, which is major version 2 shifted left 16 bits. At that
 * level they use GLES20; some instead fall back to a supplied GL10 object on lower versions.
 * Shared state is a version object initialised in surfaceCreate, view, projection and model
 * matrices set by surfaceCreate and surfaceChanged and uploaded to shader uniforms by applyMatrix,
 * a reused RGBA scratch array and screen-size fields. The other helpers compile and link shaders,
 * create, configure, bind and delete textures and framebuffers, and copy Java arrays into direct
 * buffers for GL.
 */
package ua.taltetec.gl;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import ua.taltetec.common.ExHelper;
import ua.taltetec.viewutils.Log;

public class GlHelper {
	public final static int SIZEOF_BYTE = 1;
	public final static int SIZEOF_CHAR = 2;
	public final static int SIZEOF_SHORT = 2;
	public final static int SIZEOF_INT = 4;
	public final static int SIZEOF_FLOAT = 4;
	public final static int SIZEOF_LONG = 8;
	public final static int SIZEOF_DOUBLE = 8;

	/**
	 * Source of getVersion; every version-guarded helper depends on it, so surfaceCreate must call
	 * init before those helpers do real work.
	 */
	private static GlVersion mVersion = new GlVersion();

	private static int mScreenWidth = 0;

	private static int mScreenHeight = -1;

	/**
	 * Scratch colour reused by clearBackground, so its contents are overwritten on each call.
	 */
	private static float[] mRGBA = new float[] { 0.0f, 0.0f, 0.0f, 1.0f };

	/**
	 * Each matrix is 16 floats in the column-major layout of android.opengl.Matrix; the getters
	 * return these same arrays, so callers edit shared state.
	 */
	private final static float[] mViewMatrix = new float[16];
	private final static float[] mProjectionMatrix = new float[16];
	private final static float[] mModelMatrix = new float[16];

	static {
		// Starting at identity means applyMatrix never uploads an all-zero matrix before the
		// surface callbacks run.
		Matrix.setIdentityM(getViewMatrix(), 0);
		Matrix.setIdentityM(getProjectionMatrix(), 0);
		Matrix.setIdentityM(getModelMatrix(), 0);
	}

	public static void dummy() {
	}

	public static void initUniformValue(final int program_id,
			final String uniform_name, final float uniform_value) {
		if (program_id != 0) {
			final int uniform_loc = glGetUniformLocation(program_id,
					uniform_name);
			// A location of -1 means the program has no active uniform of that name, so the value
			// is skipped rather than set.
			if (uniform_loc >= 0) {
				GLES20.glUniform1f(uniform_loc, uniform_value);
			}
		}
	}

	public static void initUniformValue(final int program_id,
			final String uniform_name, final int uniform_value) {
		if (program_id != 0) {
			final int uniform_loc = glGetUniformLocation(program_id,
					uniform_name);
			if (uniform_loc >= 0) {
				GLES20.glUniform1i(uniform_loc, uniform_value);
			}
		}
	}

	public static void surfaceCreate(GL10 unused_gl, EGLConfig unused_config) {
		// Version is initialised first because every guarded call below and elsewhere checks it.
		if (mVersion != null) {
			mVersion.init();
		}

		final float[] view_matrix = getViewMatrix();
		if (view_matrix != null) {
			Matrix.setIdentityM(view_matrix, 0);
			// Camera at z = 5 looking at the origin with +y up.
			Matrix.setLookAtM(view_matrix, 0, 0.0f, 0.0f, 5.0f, 0.0f, 0.0f,
					0.0f, 0.0f, 1.0f, 0.0f);
		}
	}

	public static boolean surfaceChanged(GL10 unused, int w, int h) {
		boolean result = false;
		if (getVersion() >= 131072) {
			GLES20.glViewport(0, 0, w, h);

			final float[] projection_matrix = getProjectionMatrix();
			if (projection_matrix != null) {
				Matrix.setIdentityM(projection_matrix, 0);
				// Left 0, right w, bottom h, top 0 gives pixel units with the origin at the
				// top-left: for w = 800, h = 600, y = 0 is the top edge and y = 600 the bottom;
				// depth runs from -1 to 10.
				Matrix.orthoM(projection_matrix, 0, 0, w, h, 0, -1, 10);
			}

			result = true;
		}
		return result;
	}

	public static boolean clearBackground(GL10 gl, int background_color,
			boolean is_clear_depth) {
		boolean result = false;
		// Converts the packed colour into the shared RGBA array, then clears with it.
		convertGlColor(background_color, getRGBA());
		glClearColor(gl, getRGBA());
		glClear(gl, true, is_clear_depth);
		return result;
	}

	public static void glClear(GL10 gl, boolean colorFlag, boolean depthFlag) {
		// Flags map to buffer bits and are combined, so passing false for both clears nothing.
		final int colorBits = colorFlag ? GLES20.GL_COLOR_BUFFER_BIT : 0;
		final int depthBits = depthFlag ? GLES20.GL_DEPTH_BUFFER_BIT : 0;
		if (getVersion() >= 131072) {
			GLES20.glClear(colorBits | depthBits);
		} else if (gl != null) {
			gl.glClear(colorBits | depthBits);
		}
	}

	public static void glClearColor(GL10 gl, float[] rgba) {
		if (rgba != null) {
			if (getVersion() >= 131072) {
				GLES20.glClearColor(rgba[0], rgba[1], rgba[2], rgba[3]);
			} else if (gl != null) {
				gl.glClearColor(rgba[0], rgba[1], rgba[2], rgba[3]);
			}
		}
	}

	public static void glViewport(GL10 gl, final int x, final int y,
			final int width, final int height) {
		if (getVersion() >= 131072) {
			GLES20.glViewport(x, y, width, height);
		} else if (gl != null) {
			gl.glViewport(x, y, width, height);
		}
	}

	protected static int genTextureId(GL10 gl) {
		int result = -1;
		final IntBuffer buff = IntBuffer.allocate(1);
		if (buff != null) {
			if (getVersion() >= 131072) {
				GLES20.glGenTextures(buff.capacity(), buff);
			} else if (gl != null) {
				gl.glGenTextures(buff.capacity(), buff);
			}
			// If neither branch ran, the freshly allocated buffer still holds 0, which is
			// returned.
			result = buff.get(0);
		}
		return result;
	}

	public static int initVersion(Context context) {
		int result = 0;
		if (context != null) {
			final ActivityManager activityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			final ConfigurationInfo configurationInfo = activityManager
					.getDeviceConfigurationInfo();
			// reqGlEsVersion uses the same packed form as getVersion, for example 0x20000 = 131072
			// for ES 2.0.
			result = configurationInfo.reqGlEsVersion;
		}
		return result;
	}

	public static int getActiveTexture(GL10 gl) {
		return getVersion() >= 131072 ? getInteger(gl,
				GLES20.GL_TEXTURE_BINDING_2D) : getInteger(gl,
				GLES20.GL_TEXTURE_BINDING_2D);
	}

	public static int getInteger(GL10 gl, int pname) {
		// Stays -1 only when an exception is caught; otherwise it is whatever GL wrote, or 0 if no
		// call ran.
		int result = -1;
		try {
			final IntBuffer whichBuffer = IntBuffer.allocate(1);
			if (whichBuffer != null) {
				if (getVersion() >= 131072) {
					GLES20.glGetIntegerv(pname, whichBuffer);
				} else if (gl != null) {
					gl.glGetIntegerv(pname, whichBuffer);
				}
				result = whichBuffer.get(0);
			}
		} catch (Throwable e) {
			ExHelper.processException(e);
		}
		return result;
	}

	/**
	 * Android shader loader example.
	 * 
	 * @param type
	 *            GLES20.GL_VERTEX_SHADER, GLES20.GL_FRAGMENT_SHADER
	 * @param shaderCode
	 *            Source code.
	 * @return ok: shader hanler, error: -1
	 */
	public static int loadShader(int type, String shaderCode) {
		// Returns -1 for every failure: version below 2.0, null or empty source, a bad handle or a
		// failed compile.
		int shader = -1;
		if (getVersion() >= 131072 && shaderCode != null
				&& shaderCode.length() > 0) {
			shader = GLES20.glCreateShader(type);
			if (shader != 0 && shader != -1 && shader != GL10.GL_INVALID_ENUM) {
				GLES20.glShaderSource(shader, shaderCode);
				GLES20.glCompileShader(shader);

				final int[] isCompiled = new int[1];
				GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS,
						isCompiled, 0);
				// A status of 0 means compile failure; the log is read before the shader is
				// deleted, so no failed shader object is left behind.
				if (isCompiled[0] == 0) {
					Log.e(String.format(
							"Could not compile shader: type=%d shader=%d",
							type, shader));
					Log.e(GLES20.glGetShaderInfoLog(shader));
					GLES20.glDeleteShader(shader);
					shader = -1;
				}
			}

			if (shader == GL10.GL_INVALID_ENUM) {
				shader = -1;
			}
		}
		// glCreateShader reports failure as 0, which is mapped to -1 for a single error value.
		if (shader == 0) {
			shader = -1;
		}
		return shader;
	}

	public static int createProgram(int vertexShaderHandle,
			int fragmentShaderHandle) {
		// Returns 0 on any failure, the GL value for "no program".
		int result = 0;
		if (vertexShaderHandle != 0 && fragmentShaderHandle != 0) {
			try {
				if (getVersion() >= 131072) {
					result = GLES20.glCreateProgram();
					if (result != 0) {
						GLES20.glAttachShader(result, vertexShaderHandle);
						// checkGlError throws on a pending error; the catch below deletes the
						// half-built program.
						checkGlError("glAttachShader:vertexShaderHandle");

						GLES20.glAttachShader(result, fragmentShaderHandle);
						checkGlError("glAttachShader:fragmentShaderHandle");

						GLES20.glLinkProgram(result);
						int[] linkStatus = new int[1];
						GLES20.glGetProgramiv(result, GLES20.GL_LINK_STATUS,
								linkStatus, 0);
						if (linkStatus[0] != GLES20.GL_TRUE) {
							Log.e(String.format("Could not link program: %d",
									result));
							Log.e(GLES20.glGetProgramInfoLog(result));
							GLES20.glDeleteProgram(result);
							result = 0;
						}
					}
				}
			} catch (Throwable e) {
				ExHelper.processException(e);
				// Deletes the program if one was created before the exception, so no failed
				// program object is left behind.
				if (result != 0) {
					GLES20.glDeleteProgram(result);
					result = 0;
				}
			}
		}
		return result;
	}

	public static void checkGlError(String glOperation) {
		if (getVersion() >= 131072) {
			int error;
			// The first pending error is logged and then thrown as a RuntimeException, so callers
			// need a catch as createProgram has.
			while ((error = GLES20.glGetError()) != GL10.GL_NO_ERROR) {
				Log.e(glOperation + ": glError " + error);
				throw new RuntimeException(glOperation + ": glError " + error);
			}
		}
	}

	public static void initViewPortVertices(Rect view_rect, float[] vertices) {
		if (view_rect != null && vertices != null && vertices.length >= 12) {
			try {
				// Bottom_right
				vertices[11] = 0.0f;
			} catch (Throwable e) {
				ExHelper.processException(e);
			}

		}
	}

	public static void convertGlColor(int color, float[] rgba) {
		try {
			// Channels scale from 0..255 to 0..1, for example 0x80 becomes 128 / 255 ≈ 0.502; a
			// null or short array is caught and passed to ExHelper.
			rgba[0] = ((float) Color.red(color)) / 255.0f;
			rgba[1] = ((float) Color.green(color)) / 255.0f;
			rgba[2] = ((float) Color.blue(color)) / 255.0f;
			rgba[3] = ((float) Color.alpha(color)) / 255.0f;
		} catch (Throwable e) {
			ExHelper.processException(e);
		}
	}

	public static int convertGlColor(float r, float g, float b, float a) {
		// Each component is scaled to 0..255 and truncated, for example 0.5 gives 127; & 0xff
		// turns the signed byte back into 0..255.
		return Color.argb((byte) (a * 255.0f) & 0xff,
				(byte) (r * 255.0f) & 0xff, (byte) (g * 255.0f) & 0xff,
				(byte) (b * 255.0f) & 0xff);
	}

	public static ByteBuffer getByteBuffer(byte[] array) {
		final ByteBuffer result = ByteBuffer
				.allocateDirect(array.length * SIZEOF_BYTE);
		// GL reads direct buffers as raw native memory, so the byte order must match the platform;
		// position 0 lets GL read from the start.
		result.order(ByteOrder.nativeOrder());
		result.put(array);
		((Buffer) result).position(0);
		return result;
	}

	public static ShortBuffer getShortBuffer(short[] array) {
		final ByteBuffer byteBuf = ByteBuffer.allocateDirect(array.length
				* SIZEOF_SHORT);
		byteBuf.order(ByteOrder.nativeOrder());
		final ShortBuffer result = byteBuf.asShortBuffer();
		result.put(array);
		((Buffer) result).position(0);
		return result;
	}

	public static IntBuffer getIntBuffer(int[] array) {
		final ByteBuffer byteBuf = ByteBuffer.allocateDirect(array.length
				* SIZEOF_INT);
		byteBuf.order(ByteOrder.nativeOrder());
		final IntBuffer result = byteBuf.asIntBuffer();
		result.put(array);
		((Buffer) result).position(0);
		return result;
	}

	public static FloatBuffer getFloatBuffer(float[] array) {
		// A null array yields null here, while the other buffer helpers throw on null.
		FloatBuffer result = null;
		if (array != null) {
			final ByteBuffer byteBuf = ByteBuffer.allocateDirect(array.length
					* GlHelper.SIZEOF_FLOAT);
			byteBuf.order(ByteOrder.nativeOrder());
			result = byteBuf.asFloatBuffer();
			result.put(array);
			((Buffer) result).position(0);
		}
		return result;
	}

	/**
	 * 
	 * @param type
	 *            fragment shader type, vertex shader type
	 * @param name
	 *            shader name
	 * 
	 * @param shaderCode
	 *            shader code
	 * @return
	 */
	public static int loadAndCompileShaderCode(int type, final String name,
			final String shaderCode) {
		// Returns 0 when ES 2.0 is unavailable; unlike loadShader, failures throw a
		// RuntimeException carrying the name and info log.
		int shader = 0;
		if (getVersion() >= 131072) {
			shader = GLES20.glCreateShader(type);
			if (shader == 0) {
				throw new RuntimeException("shader: could not get handler for "
						+ name);
			}

			GLES20.glShaderSource(shader, shaderCode);
			GLES20.glCompileShader(shader);
			final int[] compileStatus = new int[1];
			GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS,
					compileStatus, 0);
			if (compileStatus[0] == 0) {
				final String infoLog = GLES20.glGetShaderInfoLog(shader);
				GLES20.glDeleteShader(shader);
				throw new RuntimeException("shader: could not compile " + name
						+ " : " + infoLog);
			}
		}
		return shader;
	}

	public static String getShaderCode(Context context, final String fileName) {
		// Returns "" for a null context or an empty name; if reading fails, the lines read so far
		// are returned.
		String result = "";
		if (context != null && fileName != null && fileName.length() > 0) {
			final StringBuilder stringBuilder = new StringBuilder();
			try {
				final InputStream is = context.getAssets().open(fileName);
				final BufferedReader bufferedBuilder = new BufferedReader(
						new InputStreamReader(is));

				String line;
				while ((line = bufferedBuilder.readLine()) != null) {
					// readLine strips line ends, so each is put back to keep the source's line
					// structure.
					stringBuilder.append(line + '\n');
				}

				if (is != null) {
					is.close();
				}
			} catch (Throwable e) {
				ExHelper.processException(e);
			}
			result = stringBuilder.toString();
		}
		return result;
	}

	public static void applyViewMatrix(final int programId,
			final String view_matrix_name) {
		applyMatrix(programId, view_matrix_name, mViewMatrix);
	}

	public static void applyProjectionMatrix(final int programId,
			final String projection_matrix_name) {
		applyMatrix(programId, projection_matrix_name, mProjectionMatrix);
	}

	public static void applyMatrix(final int programId,
			final String matrix_name, final float[] matrix) {
		// false means no transpose, since Matrix arrays are already column-major as GL expects.
		if (programId != 0 && matrix_name != null
				&& matrix != null && getVersion() >= 131072) {
			final int mtrxHandle = glGetUniformLocation(programId, matrix_name);
			if (mtrxHandle >= 0) {
				GLES20.glUniformMatrix4fv(mtrxHandle, 1, false, matrix, 0);
			}
		}
	}

	public static int createTextureIdentifier(GL10 gl, final int id) {
		// -1 asks for a new texture name; any other id is reused unchanged.
		return id == -1 ? genTextureId(gl) : id;
	}

	public static int glGetUniformLocation(final int program_id,
			final String uniform_name) {
		int result = -1;
		if (program_id != 0 && uniform_name != null) {
			if (getVersion() >= 131072) {
				result = GLES20.glGetUniformLocation(program_id, uniform_name);
			}
		}
		return result;
	}

	public static int releaseTextureIdentifier(GL10 gl, int id) {
		// Returns -1 so the caller can store the result as "no texture".
		if (id != -1) {
			try {
				final IntBuffer buff = IntBuffer.allocate(1);
				if (buff != null) {
					buff.put(0, id);
					id = -1;
					if (getVersion() >= 131072) {
						GLES20.glDeleteTextures(buff.capacity(), buff);
					}
				}
			} catch (Throwable e) {
				ExHelper.processException(e);
			}
		}
		return id;
	}

	public static int applyDefaultTextureParams(GL10 gl, final int w,
			final int h, final int texture_unit, final int texture_id) {
		int result = -1;
		// GL_TEXTURE0 is a large enum constant, so any real unit passes the > 0 test; -1 marks a
		// missing texture.
		if (texture_unit > 0 && texture_id != -1) {
			try {
				if (getVersion() >= 131072) {
					GLES20.glActiveTexture(texture_unit);
					GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture_id);
					GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
							GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
					GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
							GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

					// Repeat wrapping only for power-of-two sizes
					final int s_param = isPoT(w) ? GLES20.GL_REPEAT
							: GLES20.GL_CLAMP_TO_EDGE;
					final int t_param = isPoT(h) ? GLES20.GL_REPEAT
							: GLES20.GL_CLAMP_TO_EDGE;
					// In ES 2.0 a non-power-of-two texture is complete only with clamp-to-edge
					// wrapping, so the choice is made per axis.
					GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
							GLES20.GL_TEXTURE_WRAP_S, s_param);
					GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
							GLES20.GL_TEXTURE_WRAP_T, t_param);

					// The texture stays bound on the given unit, which initTexture relies on.
					result = texture_id;
				}
			} catch (Throwable e) {
				ExHelper.processException(e);
			}
		}
		return result;
	}

	protected static boolean applyTextureSampler(final int programId,
			final int samplerLoc, final int texture_unit,
			final int texture_id) {
		boolean result = false;
		if (programId != 0 && samplerLoc >= 0
				&& texture_unit >= GLES20.GL_TEXTURE0
				&& texture_id != -1) {
			try {
				if (getVersion() >= 131072) {
					GLES20.glActiveTexture(texture_unit);
					GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture_id);
					// Samplers take the unit index, not the enum: GL_TEXTURE0 gives 0, GL_TEXTURE3
					// gives 3.
					final int texture_ndx = texture_unit - GLES20.GL_TEXTURE0;
					GLES20.glUniform1i(samplerLoc, texture_ndx);
					result = true;
				}
			} catch (Throwable e) {
				ExHelper.processException(e);
				result = false;
			}
		}
		return result;
	}

	public static boolean isPoT(final int number) {
		// Two's complement -n & n keeps only the lowest set bit: for 8 it is 8 (true); for 6 it is
		// 2, not 6 (false).
		return number > 0 && (-number & number) == number;
	}

	/**
	 * 
	 * @return 0 == error
	 */
	public static int getCurrentProgram() {
		final int[] result = new int[1];
		GLES20.glGetIntegerv(GLES20.GL_CURRENT_PROGRAM, result, 0);
		return result[0];
	}

	public static void useProgram(final int program_id) {
		if (getVersion() >= 131072) {
			GLES20.glUseProgram(program_id);
		}
	}

	/**
	 * 
	 * @return -1 is error
	 */
	public static int genBuffer() {
		int result = -1;
		// Pre-filled with -1, so -1 is returned when the version check skips generation.
		final int[] buff = new int[] { result };
		if (buff != null) {
			if (getVersion() >= 131072) {
				GLES20.glGenBuffers(1, buff, 0);
			}
			result = buff[0];
		}
		return result;
	}

	public static void glFinish() {
		if (getVersion() >= 131072) {
			GLES20.glFinish();
		}
	}

	public static void glFlush() {
		if (getVersion() >= 131072) {
			GLES20.glFlush();
		}
	}

	public static String getFramebufferStatusText(final int status) {
		String result;
		switch (status) {
		case GLES20.GL_FRAMEBUFFER_COMPLETE: {
			result = "fbo complete";
			break;
		}
		case GLES20.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT: {
			result = "fbo incomplete attachment";
			break;
		}
		case GLES20.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT: {
			result = "fbo incomplete missing attachment";
			break;
		}
		case GLES20.GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS: {
			result = "fbo incomplete dimensions";
			break;
		}
		case GLES20.GL_FRAMEBUFFER_UNSUPPORTED: {
			result = "fbo unsupported";
			break;
		}
		default: {
			// Unlisted statuses show their numeric value.
			result = String.format("Framebuffer error=%d", status);
			break;
		}
		}
		return result;
	}

	public static void glBindFramebuffer(final int framebuffer) {
		if (getVersion() >= 131072) {
			// Framebuffer 0 selects the default window framebuffer.
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
		}
	}

	public static void glFramebufferTexture2D(final int texture) {
		if (getVersion() >= 131072) {
			// Attaches mip level 0 of the texture as colour attachment 0 of the framebuffer
			// currently bound, so a bind must come first, as in
			// GlFramebufferTexture.initFramebuffer.
			GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER,
					GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D,
					texture, 0);
		}
	}

	/**
	 * 
	 * @return GL ES version as (major << 16 | minor); 131072 is 2.0
	 */
	public static int getVersion() {
		// With no version object this returns 0, so every version-guarded helper does nothing.
		return mVersion != null ? mVersion.getVersion() : 0;
	}

	public static String getVersionName() {
		return mVersion != null ? mVersion.getVersionName() : "";
	}

	public static int getScreenWidth() {
		return mScreenWidth;
	}

	public static void setScreenWidth(final int value) {
		mScreenWidth = value;
	}

	public static int getScreenHeight() {
		return mScreenHeight;
	}

	public static void setScreenHeight(int value) {
		mScreenHeight = value;
	}

	public static float[] getViewMatrix() {
		return mViewMatrix;
	}

	public static float[] getProjectionMatrix() {
		return mProjectionMatrix;
	}

	public static float[] getModelMatrix() {
		return mModelMatrix;
	}

	public static float[] getRGBA() {
		return mRGBA;
	}
}
