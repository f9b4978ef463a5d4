/*
 * Manages the texture-coordinate attribute of a quad. It holds a fixed array of four (u,v) pairs,
 * a FloatBuffer copy of that array, the shader attribute location and a GL buffer object. The
 * constructor builds the coordinates, and init then looks up the attribute and creates the buffer
 * object. update binds the buffer, uploads the data and points the attribute at it; apply enables
 * the attribute before drawing, and disable turns it off afterwards. isValid is true only once
 * init has found the attribute and created the buffer.
 */
package ua.taltetec.gl;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

//------------------------------------------------------------------------------
//  Texture coords structure (used internally)
//------------------------------------------------------------------------------
public class GlTextureCoordsData
{
  /**
   * Two floats per vertex, which is also the component count passed to glVertexAttribPointer.
   */
  public static final int COORDS_PER_TEXTURE = 2;

  private float[] mTextureCoords = null;
  private FloatBuffer mTextureCoordsBuffer = null;
  private int mATTRIB_TEXTURECOORDS = -1;
  /**
   * -1 means no buffer object has been created yet.
   */
  private int mTBO = -1;


  public GlTextureCoordsData()
  {
    mTextureCoords = null;
    mTextureCoordsBuffer = null;
    mATTRIB_TEXTURECOORDS = -1;
    mTBO = -1;
    createCoords();
  }

  /**
   * Only the first call builds the array and buffer; later calls change nothing and return false.
   */
  protected boolean createCoords()
  {
    boolean result = false;
    if (mTextureCoords == null)
    {
      // Eight floats, which makes four vertices of two components each.
      mTextureCoords = new float[] { 0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f };
      if (mTextureCoords != null)
      {
        if (mTextureCoordsBuffer == null)
        {
          mTextureCoordsBuffer = GlHelper.getFloatBuffer(mTextureCoords);
          mTextureCoordsBuffer.position(0);
          result = true;
        }
      }
    }
    return result;
  }

  public boolean init(int program, String attrib_name)
  {
    boolean result = false;
    if (program != 0 && attrib_name != null && GlHelper.getVersion() >= 131072)
    {
      // True for OpenGL ES 2.0+
      if (mATTRIB_TEXTURECOORDS == -1)
      {
          // The location is kept once found, so later calls do not query the program again.
          mATTRIB_TEXTURECOORDS = GLES20.glGetAttribLocation(program, attrib_name);
      }
      if (mATTRIB_TEXTURECOORDS != -1)
      {
        if (mTBO == -1)
        {
          mTBO = GlHelper.genBuffer();
        }
        // Succeeds only when both the attribute location and the buffer object exist.
        result = (mTBO != -1);
      }
    }
    return result;
  }
  protected boolean update()
  {
    boolean result = false;
    if (mATTRIB_TEXTURECOORDS != -1 && mTBO != -1 && mTextureCoordsBuffer != null)
    {
      GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mTBO);
      // glBufferData reads from the buffer's current position, so it must be at the start.
      if (mTextureCoordsBuffer.position() != 0)
      {
        mTextureCoordsBuffer.position(0);
      }
      // The size is in bytes: 8 floats × 4 bytes = 32.
      GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, mTextureCoords.length * 4, mTextureCoordsBuffer, GLES20.GL_STATIC_DRAW);
      // With stride 0 and offset 0, GL reads tightly packed pairs from the bound buffer object
      // rather than from client memory.
      GLES20.glVertexAttribPointer(mATTRIB_TEXTURECOORDS, COORDS_PER_TEXTURE, GLES20.GL_FLOAT, false, 0, 0);

      result = true;
    }
    return result;
  }

  protected void updateBuffer()
  {
    // Makes sure the array and buffer exist, then copies the array into the buffer and rewinds it.
    createCoords();
    if (mTextureCoords != null && mTextureCoordsBuffer != null)
    {
      mTextureCoordsBuffer.position(0);
      mTextureCoordsBuffer.put(mTextureCoords);
      mTextureCoordsBuffer.position(0);
    }
  }

  public boolean apply(int program)
  {
    boolean result = false;
    if (program != 0 && mATTRIB_TEXTURECOORDS != -1 && GlHelper.getVersion() >= 131072)
    {
      // True for OpenGL ES 2.0+
      // Enable vertex buffer:
      GLES20.glEnableVertexAttribArray(mATTRIB_TEXTURECOORDS);
      result = true;
    }
    return result;
  }

  public boolean disable(int program)
  {
    boolean result = false;
    // Returns true whenever the attribute location is known, even when the version check skips the
    // GL call.
    if (mATTRIB_TEXTURECOORDS != -1)
    {
      // True for OpenGL ES 2.0+
      if (GlHelper.getVersion() >= 131072)
      {
        // Disable vertex buffer:
        GLES20.glDisableVertexAttribArray(mATTRIB_TEXTURECOORDS);
      }
      result = true;
    }
    return result;
  }

  static public boolean isValid(GlTextureCoordsData data)
  {
    return data != null && data.isValid();
  }

  public boolean isValid()
  {
    return mTextureCoords != null && mTextureCoordsBuffer != null && mTBO != -1 && mATTRIB_TEXTURECOORDS != -1;
  }

  //------------------------------------------------------------------------------
  //  Getters & setters
  //------------------------------------------------------------------------------
  public int getTBO()
  {
    return mTBO;
  }

  public int getATTRIB_TEXTURECOORDS()
  {
    return mATTRIB_TEXTURECOORDS;
  }
}
