package ua.taltetec.gl;

import android.graphics.Bitmap;

import java.nio.Buffer;

//------------------------------------------------------------------------------
//  GlTextureWrapper (base class for NDK wrappers)
//------------------------------------------------------------------------------
public abstract class GlTextureWrapper
{
  /**
   * All native entry points are static and take the texture id, so native state is found by that
   * id.
   */
  public static native boolean initTextureLoggingNativeNew(int texture_id, boolean log);
  public static native boolean initTextureAttributesNativeNew(int texture_id, boolean is_colored, float l, float t, float r, float b);
  public static native boolean initTextureMatricesNativeNew(int texture_id, Buffer view_matrix, Buffer projection_matrix, Buffer model_matrix);
  public static native boolean initTexturePixelsNativeNew(int texture_id, int w, int h, int bpp, Buffer iPixels);
  public static native boolean initTextureImageNativeNew(int texture_id, Bitmap image);
  public static native boolean clearTexturePixelsNativeNew(int texture_id);
  public static native int onDrawFrameNativeNew(int texture_id);
  public static native boolean initTextureInternalDataNativeNew(int texture_id, GlTextureInternalData internal_texture_data);

  /**
   * Every wrapper call checks this first, so no native method is invoked before the library is
   * loaded, which would throw UnsatisfiedLinkError.
   */
  public abstract boolean isLibraryLoaded();

  private int mTextureId = -1;

  public GlTextureWrapper(int texture_id)
  {
    mTextureId = texture_id;
  }

  /**
   * Id 0 is treated as no texture: the call returns false without reaching native code.
   */
  public boolean initTextureLogging(boolean log)
  {
    // Call native wrapper object here if it's used:
    return (isLibraryLoaded() == true && getTextureId() != 0) ? (initTextureLoggingNativeNew(getTextureId(), log)) : (false);
  }
  public boolean initTextureAttributes(boolean is_colored, float l, float t, float r, float b)
  {
    // Call native wrapper object here if it's used:
    return (isLibraryLoaded() == true && getTextureId() != 0) ? (initTextureAttributesNativeNew(getTextureId(), is_colored, l, t, r, b)) : (false);
  }
  public boolean initTextureMatrices(Buffer view_matrix, Buffer projection_matrix, Buffer model_matrix)
  {
    // Call native wrapper object here if it's used:
    return (isLibraryLoaded() == true && getTextureId() != 0) ? (initTextureMatricesNativeNew(getTextureId(), view_matrix, projection_matrix, model_matrix)) : (false);
  }
  public boolean initTexturePixels(int w, int h, int bpp, Buffer iPixels)
  {
    // Call native wrapper object here if it's used:
    return (isLibraryLoaded() == true && getTextureId() != 0) ? (initTexturePixelsNativeNew(getTextureId(), w, h, bpp, iPixels)) : (false);
  }
  public boolean initTextureImage(Bitmap image)
  {
    // Call native wrapper object here if it's used:
    return (isLibraryLoaded() == true && getTextureId() != 0) ? (initTextureImageNativeNew(getTextureId(), image)) : (false);
  }
  public boolean clearTexturePixels()
  {
    // Call native wrapper object here if it's used:
    return (isLibraryLoaded() == true && getTextureId() != 0) ? (clearTexturePixelsNativeNew(getTextureId())) : (false);
  }
  /**
   * Returns -1 when native code is not called, so callers can tell a skipped frame from a native
   * result.
   */
  public int onDrawFrame()
  {
    // Call native wrapper object here if it's used:
    return (isLibraryLoaded() == true && getTextureId() != 0) ? (onDrawFrameNativeNew(getTextureId())) : (-1);
  }
  /**
   * A null data object is rejected before the native call.
   */
  public boolean initTextureInternal(GlTextureInternalData internal_data)
  {
    // Call native wrapper object here if it's used:
    return (isLibraryLoaded() == true && getTextureId() != 0 && internal_data != null) ? (initTextureInternalDataNativeNew(getTextureId(), internal_data)) : (false);
  }
  
  public int getTextureId()
  {
    return mTextureId;
  }
}
