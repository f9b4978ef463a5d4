/*
 * Extends the shader-drawn rectangle with a 2D texture taken from an Android Bitmap. createProgram
 * links the program, then initInternalData binds the aTextureCoord attribute, creates a texture
 * identifier, finds the sampler uniform and copies every handle into a GlTextureInternalData,
 * which is handed to the GlTextureWrapper when the constructor created one. setBitmap and setSize
 * raise change flags, and the next update uploads the bitmap with texImage2D and clears them, so
 * the upload does not repeat on every frame. beforeDraw, applyColor and afterDraw bind the texture
 * coordinates and the sampler to texture unit 0 and unbind the texture afterwards.
 */
package ua.taltetec.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import ua.taltetec.common.ExHelper;
import ua.taltetec.ffmpegutils.FFMpegUtils;

public abstract class GlBasicTexture extends GlBasicRect
{
	/**
	 * Id passed to the constructor and to the wrapper; a value of 0 makes isValid return false.
	 */
	private int mId = 0;
	protected Bitmap mBitmap = null;
	protected GlTextureCoordsData mTextureCoordsData = new GlTextureCoordsData();
	protected GlTextureInternalData mInternalData = new GlTextureInternalData();
	/**
	 * Created only when the constructor's create_wrapper is true; the texture subclasses here draw
	 * through it instead of the GL path when it is set.
	 */
	protected GlTextureWrapper mTextureWrapper = null;
	protected int mIdentifier = -1;
	protected int mSampler = -1;
	/**
	 * Both change flags start true so the first update uploads the bitmap; createProgram and
	 * onSurfaceChanged set them again so a new program or surface gets a fresh upload.
	 */
	protected boolean mChangedSizeFlag = true;
	
	protected boolean mChangedContentFlag = true;
    
	public GlBasicTexture(int id, boolean create_wrapper)
    {
        mId = id;
        mBitmap = null;
	    mIdentifier = -1;
	    mSampler = -1;
        if (create_wrapper)
            mTextureWrapper = new GlTextureWrapper(id) {
                @Override
                public boolean isLibraryLoaded()
                {
                    return FFMpegUtils.isLibraryLoaded();
                }
            };
    }
    protected boolean initInternalData(GL10 gl)
    {
    	boolean result = false;
        // Each step needs the one before it: coordinate attribute, texture identifier, then
        // sampler. The internal data is filled only when all three exist; otherwise false is
        // returned.
        if (GlHelper.getVersion() >= 0x20000)
        {
        	if (null != mTextureCoordsData && mTextureCoordsData.init(mProgram, "aTextureCoord"))
            {
                // The identifier and the sampler are created or looked up only while they are
                // still -1, so repeated calls keep the existing values.
                if (-1 == mIdentifier)
            	    // generate a texture identifier
            	    mIdentifier = GlHelper.createTextureIdentifier(gl, mIdentifier);
            	if (-1 != mIdentifier)
            	{
            		// get sampler location in shader
            		if (-1 == mSampler)
            			mSampler = GLES20.glGetUniformLocation(mProgram, "sampler");
            		if (-1 != mSampler && null != mInternalData)
                    {
                    	mInternalData.setProgramId(mProgram);
                    	mInternalData.setATTRIB_VERTICES(getATTRIB_VERTICES());
                    	mInternalData.setATTRIB_TEXTURECOORDS(getATTRIB_TEXTURECOORDS());
                    	mInternalData.setVBO(getVBO());
                    	mInternalData.setEBO(getEBO());
                    	mInternalData.setTBO(getTBO());
                    	mInternalData.setIdentifier(mIdentifier);
                    	mInternalData.setSampler(mSampler);
                    	// The U and V identifiers and samplers are set to -1, leaving the single
                    	// sampler as the only one in use.
                    	mInternalData.setIdentifierU(-1);
                    	mInternalData.setSamplerU(-1);
                    	mInternalData.setIdentifierV(-1);
                    	mInternalData.setSamplerV(-1);
                    	mInternalData.setProjMatrixLoc(mProjMatrixLoc);
                    	mInternalData.setViewMatrixLoc(mViewMatrixLoc);
                    	mInternalData.setModelMatrixLoc(mModelMatrixLoc);
                    	result = true;
                    }
            	}
            }
        }
    	return result;
    }
    @Override
    public boolean createProgram(GL10 gl)
    {
        // Texture setup runs only after the base program and position data succeed, and the
        // wrapper gets the filled internal data only on full success.
        boolean result = super.createProgram(gl) && 0 != mProgram;
        if (result)
            result = result && initInternalData(gl);
        if (result && null != mTextureWrapper)
            mTextureWrapper.initTextureInternal(mInternalData);
        mChangedSizeFlag = true;
        mChangedContentFlag = true;
        return result;
    }
    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h)
    {
        super.onSurfaceChanged(gl, w, h);
        if (null != mTextureCoordsData)
            mTextureCoordsData.updateBuffer();
        if (null != mTextureWrapper)
        {
            // The wrapper receives GlHelper's current view, projection and model matrices as
            // FloatBuffers.
            FloatBuffer view_matrix = GlHelper.getFloatBuffer(GlHelper.getViewMatrix());
            FloatBuffer projection_matrix = GlHelper.getFloatBuffer(GlHelper.getProjectionMatrix());
            FloatBuffer model_matrix = GlHelper.getFloatBuffer(GlHelper.getModelMatrix());
            mTextureWrapper.initTextureMatrices(view_matrix, projection_matrix, model_matrix);
        }
        mChangedSizeFlag = true;
        mChangedContentFlag = true;
    }
    @Override
    public void initCoords(float l, float t, float r, float b)
    {
        super.initCoords(l, t, r, b);
        // The corners also go to the wrapper, so the quad it draws matches this rectangle.
        if (null != mTextureWrapper)
        	mTextureWrapper.initTextureAttributes(true, ml, mt, mr, mb);
    }
    @Override
    protected boolean updateCoords()
    {
        boolean result = super.updateCoords();
        if (null != mTextureCoordsData)
        	result = result & mTextureCoordsData.update();
        return result;
    }
    @Override
    protected boolean applyUniformVariables(int program_id)
    {
    	return 0 != program_id;
    }
    @Override
    protected boolean update(GL10 gl, int program_id)
	{
    	// The base update, a program check plus vertex coordinates, must succeed before any upload
    	// is tried.
    	boolean result = super.update(gl, program_id);
    	if (result)
        	try
        	{
        		// generate texture only if need
        		if (mChangedSizeFlag || mChangedContentFlag)
        		{
        			if (null != mBitmap && !mBitmap.isRecycled() && GlHelper.getVersion() >= 0x20000)
                    {
						GLES20.glEnable(GLES20.GL_TEXTURE_2D);
						// Binds the texture to unit 0 with default parameters for the current
						// size; texImage2D then uploads the bitmap at mip level 0.
						if (-1 != GlHelper.applyDefaultTextureParams(gl, (int)getWidth(), (int)getHeight(), GLES20.GL_TEXTURE0, mIdentifier))
						{
							GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0);
							result = true;
						}
                    }
                    // The flags are cleared even when the bitmap is null or recycled, so no upload
                    // is retried until setBitmap or setSize marks a change.
                    mChangedSizeFlag = false;
                    mChangedContentFlag = false;
        		}
	    	}
	        catch (Throwable e)
        	{
	            // The exception is reported and result keeps its value, which is true from the
	            // base update if the failure came later.
	            ExHelper.processException(e);
        	}
    	return result;
	}
    @Override
    protected boolean applyColor(int program_id)
    {
		boolean result = false;
		// Points the sampler uniform at the texture on unit 0; both the identifier and the sampler
		// must be known.
		if (0 != program_id && -1 != mIdentifier && -1 != mSampler)
			result = GlHelper.applyTextureSampler(program_id, mSampler, GLES20.GL_TEXTURE0, mIdentifier);
		return result;
    }
    @Override
    protected boolean beforeDraw(int program_id)
    {
    	if (GlHelper.getVersion() >= 0x20000)
            GLES20.glEnable(GLES20.GL_TEXTURE_2D);
    	boolean result = super.beforeDraw(program_id);
    	if (null != mTextureCoordsData)
    		result = result & mTextureCoordsData.apply(program_id);
    	return result;
    }
    @Override
    protected boolean afterDraw(int program_id)
    {
    	// Each step is joined with &, so every attribute is disabled even after one fails; the 2D
    	// texture is then unbound and texturing is disabled.
    	boolean result = super.afterDraw(program_id);
    	if (null != mTextureCoordsData)
    		result = result & mTextureCoordsData.disable(program_id);
    	if (GlHelper.getVersion() >= 0x20000)
    	{
    		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLES20.glDisable(GLES20.GL_TEXTURE_2D);
    	}
    	return result;
    }
    public Bitmap getBitmap()
    {
        return mBitmap;
    }
    public void setBitmap(Bitmap bitmap)
    {
        // Setting a bitmap always marks the content as changed. Its width and height become the
        // rectangle size, and a null or recycled bitmap sets the size to 0 x 0.
        mBitmap = bitmap;
        mChangedContentFlag = true;
        if (null != mBitmap && !mBitmap.isRecycled())
            setSize(mBitmap.getWidth(), mBitmap.getHeight());
        else
            setSize(0, 0);
    }
    @Override
    public void setSize(float width, float height)
    {
        // Compares integer parts only, so 100.2 to 100.7 is no change while 100.9 to 101.0 is;
        // only a real change marks the size flag.
        if ((int)getWidth() != (int)width || (int)getHeight() != (int)height)
        {
            super.setSize(width, height);
            mChangedSizeFlag = true;
        }
    }
    @Override
    public boolean isValid()
    {
        // Also requires a nonzero id, a created texture identifier, a found sampler and valid
        // texture coordinate data.
        return super.isValid() && 0 != mId && -1 != mIdentifier && -1 != mSampler && GlTextureCoordsData.isValid(mTextureCoordsData);
    }
    public enum EPixelFormat
    {
    	PF_UNDEFINED,
    	PF_RGBA,
    	PF_RGB565,
    	PF_YUV420P;
    	/**
    	 * Configs other than ARGB_8888 and RGB_565 map to PF_UNDEFINED.
    	 */
    	public static EPixelFormat convert(Bitmap.Config config)
        {
        	EPixelFormat result = PF_UNDEFINED;
            switch (config)
            {
            case ARGB_8888:
                result = PF_RGBA;
                break;
            case RGB_565:
                result = PF_RGB565;
                break;
            default: break;
            }
            return result;
        }
        /**
         * Gives 32 bits for RGBA, 16 for RGB565, 12 for YUV420P (8 for luma plus 4 for the
         * quarter-size chroma planes) and 0 for undefined.
         */
        public static int getBitsPerPixel(EPixelFormat pixel_format)
        {
        	int result = 0;
            switch (pixel_format)
            {
            case PF_RGBA:
            	result = 32;
                break;
            case PF_RGB565:
            	result = 16;
                break;
            case PF_YUV420P:
            	result = 12;
                break;
            default: break;
            }
            return result;
        }
    }
    //-------------------------------------------------------------------------------------------------------------
	// shaders code
    private static final String mVertexShaderCode =
    "precision " + getPrecision() + " float;\n" +
    "\n" +
    "uniform mat4 uModelMatrix;\n" +
    "uniform mat4 uViewMatrix;\n" +
    "uniform mat4 uProjMatrix;\n" +
    "\n" +
    "attribute vec4 aPosition;\n" +
    " attribute vec2 aTextureCoord;\n" +
    "\n" +
    "varying vec2 vTextureCoord;\n" +
    "\n" +
    "void main() {\n" +
    "   gl_Position = uProjMatrix * uViewMatrix * uModelMatrix * aPosition;\n" +
    "   vTextureCoord = aTextureCoord.xy;" +
    "}";
    /**
     * This vertex shader also passes aTextureCoord on to the fragment stage as vTextureCoord.
     */
    @Override
    public String getVertexShaderCode()
    {
        return mVertexShaderCode;
    }
    public static String getGlobalVertexShaderCode()
    {
        return mVertexShaderCode;
    }
    //---------------------------------------------------------------------------------------
    public int getId()
    {
    	return mId;
    }
    /**
     * Returns -1 without texture coordinate data, like the vertex-data getters.
     */
    public int getTBO()
    {
    	return mTextureCoordsData != null ? mTextureCoordsData.getTBO() : -1;
    }
    public int getATTRIB_TEXTURECOORDS()
    {
    	return mTextureCoordsData != null ? mTextureCoordsData.getATTRIB_TEXTURECOORDS() : -1;
    }
}
