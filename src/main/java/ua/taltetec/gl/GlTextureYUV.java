/*
 * Draws planar YUV 4:2:0 frames (a full Y plane followed by quarter-size U and V planes in one
 * pixel buffer) through three single-channel luminance textures, and defers to GlTexture for every
 * other pixel format. initInternalData obtains the two extra texture ids plus the sampler and flag
 * uniform locations once the base program exists. update allocates the three textures when the
 * size changes, applyColor binds them to units 0–2 and uploads plane data when content changes,
 * and applyUniformVariables pushes angle and flag values. The statically built fragment shader
 * rotates and mirrors the coordinate before sampling, then converts YUV to RGB, samples RGBA
 * directly, or outputs grayscale.
 */
package ua.taltetec.gl;

import android.opengl.GLES20;

import java.nio.Buffer;

import javax.microedition.khronos.opengles.GL10;

import ua.taltetec.common.ExHelper;

public class GlTextureYUV extends GlTexture
{

	/**
	 * @return the mFragmentShaderCode
	 */
	@Override
	public String getFragmentShaderCode()
	{
		return GlTextureYUV.mFragmentShaderCode;
	}

	public static String getGlobalFragmentShaderCode()
	{
		return GlTextureYUV.mFragmentShaderCode;
	}

	/**
	 * Rotates the coordinate about the texture centre: shift to the origin, multiply the row
	 * vector by the matrix whose columns are (cos, sin) and (-sin, cos), then shift back; with
	 * angle 90 the right-edge midpoint (1.0, 0.5) becomes offset (0.5, 0), then (0, -0.5), and
	 * finally (0.5, 0.0).
	 */
	private static final String textureRotateFragment = 		"float cos_factor = cos(radians(angle));\n" +
			"float sin_factor = sin(radians(angle));\n" +
			"tex_pos -= 0.5;\n" +
			"tex_pos *= mat2(cos_factor, sin_factor, -sin_factor, cos_factor);\n" +
			"tex_pos += 0.5;\n";


	/**
	 * Horizontal flip, applied after rotation, e.g. x 0.25 becomes 0.75.
	 */
	private static final String textureMirrorFragment = 	"tex_pos.x = (1.0 - tex_pos.x);\n";

	private static final String textureColoredFragment = "rgba = texture2D(sampler, tex_pos);\n";

	/**
	 * Weighted luma (the weights sum to 1), e.g. pure red gives 0.2126; in YUV mode a luminance
	 * texture has r = g = b = Y, so this shows the raw Y plane without range expansion.
	 */
	private static final String textureGrayscaleFragment = "vec4 tex = texture2D(sampler, tex_pos);" +
			"float c = (tex.r * 0.2126 + tex.g * 0.7152 + tex.b * 0.0722);" +
			"rgba = vec4(c, c, c, 1.0);\n" +
			"if (rgba.r < 0.0) rgba.r = 0.0; else if (rgba.r > 1.0) rgba.r = 1.0;\n" +
			"if (rgba.g < 0.0) rgba.g = 0.0; else if (rgba.g > 1.0) rgba.g = 1.0;\n" +
			"if (rgba.b < 0.0) rgba.b = 0.0; else if (rgba.b > 1.0) rgba.b = 1.0;\n";

	/**
	 * U and V are centred on zero, and Y is expanded from video range (offset 0.0625, scale
	 * 1.164); Y = 0.0625 with U = V = 0.5 yields black. Because the quarter-size chroma textures
	 * are sampled at the same normalised coordinate, each chroma sample covers a 2×2 block of
	 * luma.
	 */
	private static final String textureYuv420pFragment =  "float y = texture2D(sampler, tex_pos).r;\n" +
			"float u = texture2D(samplerU, tex_pos).r - 0.5;\n" +
			"float v = texture2D(samplerV, tex_pos).r - 0.5;\n" +
			"y = (y - 0.0625) * 1.164;\n" +
			"rgba.r = (y + 1.596 * v);\n" +
			"rgba.g = (y - 0.391 * u - 0.813 * v);\n" +
			"rgba.b = (y + 2.018 * u);\n" +
			"rgba.a = 1.0;\n";
	private static final String applyTextureColorFragment = "gl_FragColor = rgba;\n";


	/**
	 * Rotation and mirroring always precede sampling; when isColored is 0 the grayscale branch
	 * runs whatever isYuv says, and only sampler is read.
	 */
	private static final String mFragmentShaderCode =
			"precision " + getPrecision() + " float;\n\n" +
					"uniform sampler2D sampler;\n" +
					"uniform sampler2D samplerU;\n" +
					"uniform sampler2D samplerV;\n" +
					"uniform float angle;\n" +
					"uniform int isColored;\n" +
					"uniform int isMirrored;\n" +
					"uniform int isYuv;\n" +
					"uniform int isRotated;\n" +
					"\n" +
					"varying vec2 vTextureCoord;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"   vec2 tex_pos = vec2(vTextureCoord.x, vTextureCoord.y);\n" +
					"   if (isRotated != 0)\n" +
					"   {\n" +
					textureRotateFragment +
					"   }\n" +
					"   if (isMirrored != 0)\n" +
					"   {\n" +
					textureMirrorFragment +
					"   }\n" +
					"   vec4 rgba;\n" +
					"   if (isColored != 0)\n" +
					"   {\n" +
					"       if (isYuv != 0)\n" +
					"       {\n" +
					textureYuv420pFragment +
					"\t\t}\n" +
					"       else\n" +
					"       {\n" +
					textureColoredFragment +
					"       }\n" +
					"   }\n" +
					"   else\n" +
					"   {\n" +
					textureGrayscaleFragment +
					"   }\n" +
					applyTextureColorFragment +
					"}";

	/**
	 * GL texture ids for the U and V planes; -1 means not created yet.
	 */
	private int mIdentifierU;
	private int mIdentifierV;

	/**
	 * Uniform locations for the U and V samplers; -1 until resolved.
	 */
	protected int mSamplerU;
	protected int mSamplerV;

	protected int mIsColoredLoc;
	protected int mIsYuvLoc;
	protected int mIsMirroredLoc;
	protected int mIsRotatedLoc;
	protected int mAngleLoc;

	private boolean mColoredFlag;
	private boolean mMirroredFlag;
	private float mAngle;


	public GlTextureYUV(int tex_id, boolean create_wrapper)
	{
		super(tex_id, create_wrapper);

		mIdentifierU = -1;
		mIdentifierV = -1;

		mSamplerU = -1;
		mSamplerV = -1;

		mIsColoredLoc = -1;
		mIsYuvLoc = -1;
		mIsMirroredLoc = -1;
		mIsRotatedLoc = -1;
		mAngleLoc = -1;

		// Colour is on by default, so YUV frames go through the full RGB conversion.
		mColoredFlag = true;
		mMirroredFlag = false;
		mAngle = 0;
	}


	@Override
	protected boolean initInternalData(GL10 gl)
	{
		// Every resource is requested only while it is still -1, so repeated calls reuse what
		// exists; the result is true only after the main, U and V textures and all three samplers
		// are present.
		boolean result = super.initInternalData(gl);
		if (result)
		{
			result = false;
			if (mIdentifier == -1)
				mIdentifier = GlHelper.createTextureIdentifier(gl, mIdentifier);
			if (mIdentifier != -1)
			{
				if (mSampler == -1)
					mSampler = GlHelper.glGetUniformLocation(mProgram, "sampler");
				if (mSampler != -1)
				{
					if (mIdentifierU == -1)
						mIdentifierU = GlHelper.createTextureIdentifier(gl, mIdentifierU);
					if (mIdentifierU != -1)
					{
						if (mIdentifierV == -1)
							mIdentifierV = GlHelper.createTextureIdentifier(gl, mIdentifierV);
						if (mIdentifierV != -1)
						{
							if (mSamplerU == -1)
								mSamplerU = GlHelper.glGetUniformLocation(mProgram, "samplerU");
							if (mSamplerU != -1)
							{
								if (mSamplerV == -1)
									mSamplerV = GlHelper.glGetUniformLocation(mProgram, "samplerV");
								if (mSamplerV != -1)
								{
									// The flag locations are fetched again on each successful pass
									// and are not checked; GL ignores glUniform calls on location
									// -1.
									mIsColoredLoc = GlHelper.glGetUniformLocation(mProgram, "isColored");
									mIsYuvLoc = GlHelper.glGetUniformLocation(mProgram, "isYuv");
									mIsMirroredLoc = GlHelper.glGetUniformLocation(mProgram, "isMirrored");
									mIsRotatedLoc = GlHelper.glGetUniformLocation(mProgram, "isRotated");
									mAngleLoc = GlHelper.glGetUniformLocation(mProgram, "angle");

									mInternalData.setIdentifierU(mIdentifierU);
									mInternalData.setSamplerU(mSamplerU);
									mInternalData.setIdentifierV(mIdentifierV);
									mInternalData.setSamplerV(mSamplerV);

									result = true;
								}
							}
						}
					}
				}
			}
		}
		return result;
	}

	@Override
	protected boolean applyUniformVariables(int program_id)
	{
		// 131072 == GL ES 2.0 (major * 65536)
		if (GlHelper.getVersion() >= 131072)
		{
			GLES20.glUniform1f(mAngleLoc, mAngle);
			GLES20.glUniform1i(mIsColoredLoc, (isColored() ? 1 : 0));
			GLES20.glUniform1i(mIsYuvLoc, (isYuv() ? 1 : 0));
			GLES20.glUniform1i(mIsMirroredLoc, (isMirrored() ? 1 : 0));
			// A zero angle (within 0.00001) sends isRotated = 0, so the shader skips the
			// trigonometry.
			GLES20.glUniform1i(mIsRotatedLoc, (isNormalAngle() ? 0 : 1));
		}
		return super.applyUniformVariables(program_id);
	}

	@Override
	public boolean update(GL10 gl, int progId)
	{
		boolean result = false;
		try
		{
			if (isYuv())
			{
				// Storage is allocated only when the size flag is set and a non-empty pixel buffer
				// exists.
				if (mPixels != null && mPixels.capacity() > 0 && mChangedSizeFlag)
				{
					if (updateCoords())
					{
						int w = (int)getWidth();
						int h = (int)getHeight();
						if (w > 0 && h > 0 && isValid())
						{
							if (GlHelper.getVersion() >= 131072)
							{
								GLES20.glEnable(GLES20.GL_TEXTURE_2D);

								if (GlHelper.applyDefaultTextureParams(gl, w, h, GLES20.GL_TEXTURE0, mIdentifier) != -1)
								{
									// Passing null reserves storage without uploading data: Y is
									// w×h on unit 0, and U and V are w/2×h/2 on units 1 and 2,
									// e.g. 640×480 gives two 320×240 chroma textures.
									GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w, h, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, null);
									if (GlHelper.applyDefaultTextureParams(gl, w, h, GLES20.GL_TEXTURE1, mIdentifierU) != -1)
									{
										GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w / 2, h / 2, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, null);
										if (GlHelper.applyDefaultTextureParams(gl, w, h, GLES20.GL_TEXTURE2, mIdentifierV) != -1)
										{
											GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w / 2, h / 2, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, null);
											result = true;
										}
									}
								}
							}
						}
					}
					// The size flag stays set after a failure, so the next call retries the
					// allocation.
					mChangedSizeFlag = !result;
				}
			}
			else
			{
				result = super.update(gl, progId);
			}
		}
		catch (Throwable e)
		{
			ExHelper.processException(e);
		}
		return result;
	}

	@Override
	protected boolean applyColor(int programId)
	{
		boolean result = false;
		if (programId != 0)
		{
			if (isYuv())
			{
				if (mPixels != null && mPixels.capacity() > 0)
				{
					int w = (int)getWidth();
					int h = (int)getHeight();
					if (w > 0 && h > 0)
					{
						if (GlHelper.getVersion() >= 131072)
						{
							GLES20.glEnable(GLES20.GL_TEXTURE_2D);
							result = GlHelper.applyTextureSampler(programId, mSampler, GLES20.GL_TEXTURE0, mIdentifier);
							if (result)
							{
								// Plane data is uploaded only when the content changed; otherwise
								// the textures are just rebound to their units.
								if (mChangedContentFlag)
								{
									Buffer pixels_Y = mPixels.position(0);
									GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, w, h, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, pixels_Y);
								}
								// Without colour only the Y texture is bound and uploaded, and the
								// U and V units are left untouched.
								if (isColored())
								{
									// YUV420P layout: Y plane, then U and V planes of quarter size each
									int _idxU = w * h;
									// For 640×480, U starts at 307200 and V at 307200 + 76800 =
									// 384000, so the buffer needs 460800 bytes.
									int _idxV = _idxU + _idxU / 4;
									result = GlHelper.applyTextureSampler(programId, mSamplerU, GLES20.GL_TEXTURE1, mIdentifierU);
									if (result)
									{
										if (mChangedContentFlag)
										{
											Buffer pixels_U = mPixels.position(_idxU);
											GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, w / 2, h / 2, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, pixels_U);
										}
										result = GlHelper.applyTextureSampler(programId, mSamplerV, GLES20.GL_TEXTURE2, mIdentifierV);
										if (result)
										{
											if (mChangedContentFlag)
											{
												Buffer pixels_V = mPixels.position(_idxV);
												GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, w / 2, h / 2, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, pixels_V);
											}
										}
									}
								}
							}
						}
					}
					// The content flag clears only if every bind succeeded; a zero width or height
					// leaves it set for a later retry.
					mChangedContentFlag = !result;
				}
			}
			else
			{
				result = super.applyColor(programId);
			}
		}
		return result;
	}


	@Override
	public boolean isValid()
	{
		// YUV rendering also needs both plane textures and both samplers, not just the base
		// texture.
		return (super.isValid() && mIdentifierU != -1 && mIdentifierV != -1 && mSamplerU != -1 && mSamplerV != -1);

	}

	public boolean isColored()
	{
		return mColoredFlag;
	}

	public void setColored( boolean value)
	{
		mColoredFlag = value;
		// The wrapper, if present, is re-initialised with the new colour flag together with the
		// current ml, mt, mr and mb values.
		if(mTextureWrapper != null){
			mTextureWrapper.initTextureAttributes(isColored(), ml, mt, mr, mb);
		}
	}

	public boolean isMirrored()
	{
		return mMirroredFlag;
	}

	public void setMirrored( boolean value)
	{
		mMirroredFlag = value;
	}

	public float getAngle()
	{
		return mAngle;
	}

	public void setAngle(float value)
	{
		mAngle = value;
	}

	public boolean isYuv()
	{
		// Only PF_YUV420P takes the three-plane path; all other formats use the base texture code.
		return (getPixelFormat() == GlBasicTexture.EPixelFormat.PF_YUV420P);
	}

	public boolean isNormalAngle()
	{
		return (Math.abs(mAngle) < 0.00001);
	}

}
