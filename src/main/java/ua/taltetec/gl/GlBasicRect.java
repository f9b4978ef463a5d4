/*
 * Base for a rectangle drawn with OpenGL ES 2.0 shaders. onSurfaceCreated compiles the vertex and
 * fragment shaders, links them into a program, looks up the projection, view and model matrix
 * uniforms and binds the position attribute of the vertex data. setSize and initCoords feed corner
 * coordinates into the GlVerticesData, and onSurfaceChanged resets the model matrix and refreshes
 * its buffer. Each frame, draw binds the program and runs update, beforeDraw,
 * applyUniformVariables, applyColor and applyMatrices in that order, drawing only if all succeed,
 * with afterDraw and unbinding in a finally block. Subclasses override these hooks and supply the
 * fragment shader source, which is empty here.
 */
package ua.taltetec.gl;

import android.opengl.GLES20;
import android.opengl.Matrix;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import ua.taltetec.common.ExHelper;

public abstract class GlBasicRect implements IGlObject
{
    protected boolean mVisible = true;
    protected float mWidth = 0f;
    protected float mHeight = 0f;
    /**
     * Model matrix as a 4x4 column-major array for android.opengl.Matrix; it is reset to identity
     * on each surface change and uploaded as uModelMatrix.
     */
    protected float[] mMMatrix = new float[16];
    
    protected int mProgram = 0;
    protected int mVertexShaderHandle = 0;
	protected int mFragmentShaderHandle = 0;
	/**
	 * Last corners given to initCoords (left, top, right, bottom), used by the centre getters.
	 */
	protected float ml = 0;
	protected float mt = 0;
	protected float mr = 0;
	protected float mb = 0;
	
    /**
     * Uniform locations stay -1 until createProgram looks them up; -1 also means the name was not
     * found, which makes applyMatrices return false.
     */
    protected int mProjMatrixLoc = -1;
    protected int mViewMatrixLoc = -1;
    protected int mModelMatrixLoc = -1;
    
    protected GlVerticesData mVerticesData = new GlVerticesData();
    
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
		// The program is linked only when both shaders compiled; otherwise mProgram stays 0,
		// isValid is false and draw does nothing.
		if (createShaders(gl))
			createProgram(gl);
    }
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
		Matrix.setIdentityM(getMatrix(), 0);
		if (null != mVerticesData)
            mVerticesData.updateBuffer();
    }
    public void onDrawFrame(GL10 gl)
    {
    	draw(gl, mProgram);
    }
	public boolean draw(GL10 gl, int program_id)
	{
        boolean result = false;
    	try
    	{
	        // The passed program id is used for binding and for the hooks, while drawRectangle
	        // draws with mProgram and its vertex data.
	        if (0 != program_id && isVisible() && isValid())
        	{
	        	try
		    	{
		    		// Add program to OpenGL environment
		    		GlHelper.useProgram(program_id);
		    		update(gl, program_id);
		    		// The && chain short-circuits, so the steps run in this order and a failing
		    		// step skips the rest and the drawing, while the finally block still runs.
		    		if (beforeDraw(program_id) && applyUniformVariables(program_id) && applyColor(program_id) && applyMatrices(program_id))
		    			result = drawRectangle(gl);
		    	}
		    	catch (Throwable e)
		    	{
		            ExHelper.processException(e);
		            result = false;
		    	}
		    	finally
		    	{
		    		// Runs even after an exception, so the vertex attribute state is disabled and
		    		// no program stays bound for the next object drawn.
		    		afterDraw(program_id);
		    		GlHelper.useProgram(0);
		    	}
	        }
        }
        catch (Throwable e)
        {
            ExHelper.processException(e);
            result = false;
        }
        return result;
    }
	
    /**
     * Static so subclasses can draw extra vertex sets with the same program; it binds the
     * attributes of the data and issues the draw, returning false only for a zero program or null
     * data.
     */
    protected static boolean drawRectangle(GL10 gl, int program_id, GlVerticesData data)
    {
    	boolean result = false;
    	if (0 != program_id && null != data)
    	{
    		data.apply(program_id);
    		data.drawRect();
            result = true;
    	}
    	return result;
    }
    protected boolean drawRectangle(GL10 gl)
    {
    	return drawRectangle(gl, mProgram, mVerticesData);
    }
    
    protected boolean createShaders(GL10 gl)
    {
        boolean result = false;
        // Shaders are built only when GlHelper.getVersion() reaches 0x20000; below that the
        // handles stay 0 and false is returned.
        if (GlHelper.getVersion() >= 0x20000)
        {   // loading and compiling
            mVertexShaderHandle = GlHelper.loadShader(GLES20.GL_VERTEX_SHADER, getVertexShaderCode());
            // The fragment shader is loaded only after the vertex shader succeeds; -1 is the
            // failure value checked from loadShader.
            if (-1 != mVertexShaderHandle)
            {
		    	mFragmentShaderHandle = GlHelper.loadShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShaderCode());
		    	if (-1 != mFragmentShaderHandle)
		    		result = true;
		    	else
		    		result = false;
            }
        }
    	return result;
    }
    protected boolean createProgram(GL10 gl)
    {
        boolean result = false;
        // creates OpenGL ES program executables
        mProgram = GlHelper.createProgram(mVertexShaderHandle, mFragmentShaderHandle);
        if (0 != mProgram)
        {
            // get handles to shader's members
            mProjMatrixLoc = GLES20.glGetUniformLocation(mProgram, "uProjMatrix");
            mViewMatrixLoc = GLES20.glGetUniformLocation(mProgram, "uViewMatrix");
            mModelMatrixLoc = GLES20.glGetUniformLocation(mProgram, "uModelMatrix");
            // All three matrix uniforms must exist; glGetUniformLocation returns -1 for a name
            // that is not an active uniform in the linked program.
            if (-1 != mProjMatrixLoc && -1 != mViewMatrixLoc && -1 != mModelMatrixLoc)
                result = true;
            else
                result = false;
            // The aPosition attribute of the vertex data is bound only once all three uniforms
            // were found.
            if (result && null != mVerticesData)
            	result = result & mVerticesData.init(mProgram, "aPosition");
        }
        return result;
    }
    protected boolean updateCoords()
    {
        boolean result = false;
        if (null != mVerticesData)
        	result = mVerticesData.update(mProgram);
        return result;
    }
    public boolean applyMatrices(int program_id)
    {
        boolean result = false;
        // Uploads the projection and view matrices from GlHelper and this object's model matrix.
        // The result is true only if all three locations are valid; uploads before the first -1
        // location still happen.
        if (0 != program_id && -1 != mProjMatrixLoc)
        {
            GLES20.glUniformMatrix4fv(mProjMatrixLoc, 1, false, GlHelper.getProjectionMatrix(), 0);
            if (-1 != mViewMatrixLoc)
            {
                GLES20.glUniformMatrix4fv(mViewMatrixLoc, 1, false, GlHelper.getViewMatrix(), 0);
                if (-1 != mModelMatrixLoc)
                {
                    GLES20.glUniformMatrix4fv(mModelMatrixLoc, 1, false, getMatrix(), 0);
                    result = true;
                }
            }
        }
        return result;
    }
    //---------------------------------------------------------------------------------------
    // shaders code
    private static final String mVertexShaderCode =
	"precision " + getPrecision() + " float;\n" +
	"\n" +
	"uniform mat4 uModelMatrix;\n" +
	"uniform mat4 uViewMatrix;\n" +
	"uniform mat4 uProjMatrix;\n" +
	"\n" +
	"attribute vec4 aPosition;\n" +
	"\n" +
	"void main()\n" +
	"{\n" +
	"   gl_Position = uProjMatrix * uViewMatrix * uModelMatrix * aPosition;\n" +
	"}\n";
    
    protected static String getPrecision()
    {
        return "lowp";
    }
    public String getFragmentShaderCode()
    {
        return "";
    }
    public String getVertexShaderCode()
    {
        return mVertexShaderCode;
    }
	
    public static String getGlobalVertexShaderCode()
    {
        return mVertexShaderCode;
    }
    //---------------------------------------------------------------------------------------
    public void setSize(float width, float height)
    {
        // A 0.00001 tolerance makes repeated calls with the same size skip rebuilding; for
        // example, calling setSize(100, 50) twice rebuilds the coordinates once.
        if (Math.abs(mWidth - width) > 0.00001 || Math.abs(mHeight - height) > 0.00001)
        {
            mWidth = width;
            mHeight = height;
            // set coords
            initCoords(0, 0, mWidth, mHeight);
        }
    }
    /**
     * setSize calls this with (0, 0, width, height), so a sized rectangle starts at the origin.
     */
    public void initCoords(float l, float t, float r, float b)
    {
        ml = l;
        mt = t;
        mr = r;
        mb = b;
        if (null != mVerticesData)
            mVerticesData.initCoords(ml, mt, mr, mb);
    }
    protected boolean applyUniformVariables(int program_id)
    {
    	return 0 != program_id;
    }
    protected boolean applyColor(int program_id)
    {
    	return 0 != program_id;
    }
    protected boolean update(GL10 gl, int program_id)
    {
    	// Returns false for program 0; otherwise it pushes the current vertex coordinates to the
    	// program through updateCoords.
    	return 0 != program_id && updateCoords();
    }
    protected boolean beforeDraw(int program_id)
    {
    	return 0 != program_id;
    }
    protected boolean afterDraw(int program_id)
    {
    	// Disables the vertex attribute state that drawRectangle enabled for this program.
    	return mVerticesData.disable(program_id);
    }
    public boolean isVisible()
    {
        return mVisible;
    }
    public boolean setVisible(boolean value)
    {
        mVisible = value;
        return mVisible;
    }
    public float getWidth()
    {
        return mWidth;
    }
    public float getHeight()
    {
        return mHeight;
    }
    /**
     * Needs a linked program and valid vertex data, and is checked on every draw.
     */
    public boolean isValid()
    {
        return 0 != mProgram && GlVerticesData.isValid(mVerticesData);
    }
    public float getCenterX()
    {
        // Centre from the stored corners; for example, initCoords(10, 20, 110, 70) gives a centre
        // of (60, 45).
        return (ml + mr) / 2f;
    }
    public float getCenterY()
    {
        return (mt + mb) / 2f;
    }
    
    /**
     * Returns the live array rather than a copy, so a caller that changes it changes what
     * applyMatrices uploads.
     */
    public float[] getMatrix()
    {
        return mMMatrix;
    }
    
    /**
     * This getter and the next two return -1 when there is no vertex data.
     */
    public int getVBO()
    {
    	return mVerticesData != null ? mVerticesData.getVBO() : -1;
    }
    public int getEBO()
    {
    	return mVerticesData != null ? mVerticesData.getEBO() : -1;
    }
    public int getATTRIB_VERTICES()
    {
    	return mVerticesData != null ? mVerticesData.getATTRIB_VERTICES() : -1;
    }
}
