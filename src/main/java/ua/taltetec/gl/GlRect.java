/*
 * Draws a rectangle filled with one solid color, on top of GlBasicRect: the fragment shader writes
 * a single uniform vec4 to every pixel. The color is kept in two forms, a packed int and an RGBA
 * float array, and both setters update both forms. createProgram has to run before
 * applyUniformVariables, because it looks up the uniform location that the upload needs.
 */
package ua.taltetec.gl;

import android.opengl.GLES20;

import javax.microedition.khronos.opengles.GL10;

//------------------------------------------------------------------------------
//  GlRect
//------------------------------------------------------------------------------
public class GlRect
  extends GlBasicRect
{
  /**
   * The precision comes from getPrecision() once, when the class loads, because the string is
   * static final.
   */
  private static final String mFragmentShaderCode = "precision " + getPrecision() + " float;\n" +
		"\n" +
    "uniform vec4 vColor;\n" +
    "void main()\n" +
		"{\n" +
		"\tgl_FragColor = vColor;\n" +
		"}\n";
  /**
   * -1 means the location has not been looked up yet or was not found. createProgram queries only
   * while it is -1, so a found location is kept across calls.
   */
  protected int mUNIFORM_COLOR = -1;
  protected int mColor = 0;
  /**
   * Starts as opaque black. getRGBA hands out this same array, so changes a caller makes to it
   * reach the next draw.
   */
  protected float [] mRGBA = new float [] { 0.0f, 0.0f, 0.0f, 1.0f };

	public GlRect()
	{
		super();
    mUNIFORM_COLOR = -1;
		mColor = 0;
	}

  //------------------------------------------------------------------------------
  //  createProgram
  //------------------------------------------------------------------------------
  @Override
  public boolean createProgram(GL10 gl) {
    boolean result = false;
    // Succeeds only when the base program built, its handle is nonzero and the shader exposes
    // vColor.
    if (super.createProgram(gl) == true && mProgram != 0) {
      // Opengl specific:
      if (mUNIFORM_COLOR == -1) mUNIFORM_COLOR = GLES20.glGetUniformLocation(mProgram, "vColor");
      result = (mUNIFORM_COLOR != -1);
    }
    return result;
  }

  @Override
  protected boolean applyUniformVariables(int program)
  {
    boolean result = false;
    // Returns false and uploads nothing until createProgram has found the uniform.
    if (program != 0 && mUNIFORM_COLOR != -1 && GlHelper.getVersion() >= 131072)
    {
      // True for OpenGL ES 2.0+
      // Set color for drawing
      GLES20.glUniform4fv(mUNIFORM_COLOR, 1, mRGBA, 0);

      result = true;
    }
    return result;
  }
  
  public int getColor()
  {
    return mColor;
  }
  public void setColor(int value)
  {
    mColor = value;
    // GlHelper.convertGlColor fills the existing mRGBA array in place.
    GlHelper.convertGlColor(mColor, mRGBA);
  }
  public float[] getRGBA()
  {
    return mRGBA;
  }
  public void setRGBA(float r, float g, float b, float a)
  {
    // The packed int is derived from the floats here, and the array gets the floats directly.
    mColor = GlHelper.convertGlColor(r, g, b, a);
    mRGBA[0] = r;
    mRGBA[1] = g;
    mRGBA[2] = b;
    mRGBA[3] = a;
  }

  @Override
  public boolean isValid()
  {
    return super.isValid() && mRGBA != null;
  }

  @Override
  public String getFragmentShaderCode()
  {
    return mFragmentShaderCode;
  }

  public static String getGlobalFragmentShaderCode()
  {
    return mFragmentShaderCode;
  }
}
