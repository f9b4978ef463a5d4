/*
 * Plain holder for the GL handles of a textured draw: the program id, attribute and matrix
 * locations, buffer objects, and three identifier/sampler pairs (plain, U and V). It has no logic
 * of its own. Each field has one getter and one setter, and the constructor resets every field to
 * its unset value. GlTextureWrapper.initTextureInternal hands such an instance to native code.
 */
package ua.taltetec.gl;

//------------------------------------------------------------------------------
//  Texture internal data structure (used internally)
//------------------------------------------------------------------------------
public class GlTextureInternalData
{
  /**
   * Uses 0 as its unset value, unlike the other fields, which use -1.
   */
  private int mProgram = 0;
  /**
   * -1 marks an attribute location as unset, the same value GL returns when an attribute name is
   * not found.
   */
  private int mATTRIB_VERTICES = -1;
  private int mATTRIB_TEXTURECOORDS = -1;
  /**
   * The vertex, element and texture-coordinate buffer object handles, each -1 until set.
   */
  private int mVBO = -1;
  private int mEBO = -1;
  private int mTBO = -1;
  /**
   * Each identifier is kept alongside the sampler for it.
   */
  private int mIdentifier = -1;
  private int mSampler = -1;
  /**
   * The U and V pairs follow the same -1 convention as the plain pair.
   */
  private int mIdentifierU = -1;
  private int mSamplerU = -1;
  private int mIdentifierV = -1;
  private int mSamplerV = -1;
  /**
   * The projection, view and model matrix uniform locations, each -1 until set.
   */
  private int mProjMatrixLoc = -1;
  private int mViewMatrixLoc = -1;
  private int mModelMatrixLoc = -1;


  /**
   * Repeats the field initializers, so a new instance always starts fully unset.
   */
  public GlTextureInternalData()
  {
    mProgram = 0;
    mATTRIB_VERTICES = -1;
    mATTRIB_TEXTURECOORDS = -1;
    mVBO = -1;
    mEBO = -1;
    mTBO = -1;
    mIdentifier = -1;
    mSampler = -1;
    mIdentifierU = -1;
    mSamplerU = -1;
    mIdentifierV = -1;
    mSamplerV = -1;
    mProjMatrixLoc = -1;
    mViewMatrixLoc = -1;
    mModelMatrixLoc = -1;
  }

  //------------------------------------------------------------------------------
  //  Getters & setters
  //------------------------------------------------------------------------------
  public int getProgramId()
  {
    return mProgram;
  }
  /**
   * Stores the value with no checks; passing 0 marks the program as unset again.
   */
  public void setProgramId(int value)
  {
    mProgram = value;
  }
  
  public int getATTRIB_VERTICES()
  {
    return mATTRIB_VERTICES;
  }
  public void setATTRIB_VERTICES(int value)
  {
    mATTRIB_VERTICES = value;
  }
  
  public int getVBO()
  {
    return mVBO;
  }
  public void setVBO(int value)
  {
    mVBO = value;
  }
  
  public int getEBO()
  {
    return mEBO;
  }
  public void setEBO(int value)
  {
    mEBO = value;
  }

  public int getTBO()
  {
    return mTBO;
  }
  public void setTBO(int value)
  {
    mTBO = value;
  }
  
  public int getATTRIB_TEXTURECOORDS()
  {
    return mATTRIB_TEXTURECOORDS;
  }
  public void setATTRIB_TEXTURECOORDS(int value)
  {
    mATTRIB_TEXTURECOORDS = value;
  }

  public int getIdentifier()
  {
    return mIdentifier;
  }
  /**
   * None of the setters check ranges, so callers are responsible for passing valid GL handles or
   * -1.
   */
  public void setIdentifier(int value)
  {
    mIdentifier = value;
  }

  public int getSampler()
  {
    return mSampler;
  }
  public void setSampler(int value)
  {
    mSampler = value;
  }
  
  public int getIdentifierU()
  {
    return mIdentifierU;
  }
  public void setIdentifierU(int value)
  {
    mIdentifierU = value;
  }

  public int getSamplerU()
  {
    return mSamplerU;
  }
  public void setSamplerU(int value)
  {
    mSamplerU = value;
  }
  
  public int getIdentifierV()
  {
    return mIdentifierV;
  }
  public void setIdentifierV(int value)
  {
    mIdentifierV = value;
  }

  public int getSamplerV()
  {
    return mSamplerV;
  }
  public void setSamplerV(int value)
  {
    mSamplerV = value;
  }
  
  public int getProjMatrixLoc()
  {
    return mProjMatrixLoc;
  }
  public void setProjMatrixLoc(int value)
  {
    mProjMatrixLoc = value;
  }
  
  public int getViewMatrixLoc()
  {
    return mViewMatrixLoc;
  }
  public void setViewMatrixLoc(int value)
  {
    mViewMatrixLoc = value;
  }
  
  public int getModelMatrixLoc()
  {
    return mModelMatrixLoc;
  }
  /**
   * Like every setter here, it simply overwrites the stored location.
   */
  public void setModelMatrixLoc(int value)
  {
    mModelMatrixLoc = value;
  }
}
