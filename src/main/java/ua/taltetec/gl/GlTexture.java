/*
 * Holds a texture whose image comes from a raw pixel Buffer in RGBA 8888 or RGB 565, or otherwise
 * from the bitmap path of GlBasicTexture. While mChangedSizeFlag is set, update allocates empty GL
 * storage of the current size. Later, applyColor uploads mPixels with glTexSubImage2D whenever
 * mChangedContentFlag is set. setBitmap turns a Bitmap into a pixel buffer through
 * getBitmapPixels, which ends in setPixels, so the image is stored as a buffer. setPixels also
 * forwards the pixels to the native texture wrapper when one is attached.
 */
package ua.taltetec.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

import ua.taltetec.common.ExHelper;
import ua.taltetec.viewutils.GraphicHelpers;

//------------------------------------------------------------------------------
//  GlTexture
//------------------------------------------------------------------------------
public class GlTexture
  extends GlBasicTexture
{
  private static final String mFragmentShaderCode = "precision " + getPrecision() + " float;\n" +
		"\n" +
    "uniform sampler2D sampler;\n" +
		"\n" +
		"varying vec2 vTextureCoord;\n" +
		"\n" +
    "void main()\n" +
		"{\n" +
		"   gl_FragColor = texture2D(sampler, vec2(vTextureCoord.x, vTextureCoord.y));\n" +
		"}\n";
  /**
   * null means there is no raw pixel data, and applyColor then falls back to the bitmap path.
   */
  protected Buffer mPixels = null;
  protected EPixelFormat mPixelFormat = EPixelFormat.PF_UNDEFINED;

  public GlTexture(int id, boolean create_wrapper)
  {
    super(id, create_wrapper);
    
    mPixels = null;
    mPixelFormat = EPixelFormat.PF_UNDEFINED;
  }

  @Override
  public boolean update(GL10 gl, int program)
  {
    boolean result = false;
    try
    {
      // A pending size change is handled on its own in this call, and the bitmap branch below is
      // not reached.
      if (mChangedSizeFlag == true)
      {
        if (updateCoords() == true)
        {
          int w = (int) getWidth();
          int h = (int) getHeight();
          // Allocation needs positive integer sizes; a width of 0.5 truncates to 0 and skips it.
          if (w > 0 && h > 0 && isValid() == true && GlHelper.getVersion() >= 131072)
          {
            // Apply default texture parameters and allocate the texture storage:
            if ((GlHelper.applyDefaultTextureParams(gl, w, h, GLES20.GL_TEXTURE0, mIdentifier)) != -1)
            {
              // Alignment 1 stops GL from assuming padded rows. For example, an RGB 565 row of
              // width 3 is 6 bytes, which is not a multiple of 4.
              GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
              if (mPixelFormat == EPixelFormat.PF_RGBA)
              {
                // Passing null allocates w×h storage with no contents; the pixels arrive later
                // through glTexSubImage2D in applyColor.
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
              }
              else if (mPixelFormat == EPixelFormat.PF_RGB565)
              {
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, w, h, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, null);
              }
              result = true;
            }
          }
        }
        // The flag stays set after a failure, so the next update tries the allocation again.
        mChangedSizeFlag = (result == false);
      }
      else if (mBitmap != null)
      {
        result = super.update(gl, program);
      }
    }
    catch (Throwable e)
    {
      ExHelper.processException(e);
    }
    return result;
  }

  @Override
  protected boolean applyColor(int program)
  {
    boolean result = false;
    if (program != 0)
    {
      // Raw pixels take precedence over a bitmap when both are present.
      if (mPixels != null && mPixels.capacity() > 0)
      {
        int w = (int) getWidth();
        int h = (int) getHeight();
        if (w > 0 && h > 0 && GlHelper.getVersion() >= 131072)
        {
          // Apply texture sampler (needed for GLES20 only):
          result = GlHelper.applyTextureSampler(program, mSampler, GLES20.GL_TEXTURE0, mIdentifier);
          if (result == true)
          {
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
            // When the content has not changed, the texture keeps its existing contents and no
            // upload happens. glTexSubImage2D writes into the storage that update allocated with
            // the same w and h.
            if (mChangedContentFlag == true)
            {
              if (mPixelFormat == EPixelFormat.PF_RGBA)
              {
                // position(0) rewinds the buffer and returns it, so GL reads from the first byte.
                GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mPixels.position(0));
              }
              else if (mPixelFormat == EPixelFormat.PF_RGB565)
              {
                GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, w, h, GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, mPixels.position(0));
              }
              // Cleared only after an upload attempt, so unchanged content is not sent again every
              // frame.
              mChangedContentFlag = false;
            }
          }
        }
      }
      else if (mBitmap != null)
      {
        result = super.applyColor(program);
      }
    }
    return result;
  }

  //---------------------------------------------------------------------------------
  //  pixels
  //---------------------------------------------------------------------------------
  public Buffer getPixels()
  {
    return mPixels;
  }

  /**
   * Clears the bitmap, rewinds and stores the buffer, records the format and size, then raises the
   * content flag so that applyColor uploads the pixels.
   */
  public void setPixels(Buffer pixels, int w, int h, EPixelFormat pixel_format)
  {
    // Reset bitmap data:
    if (mBitmap != null)
    {
      // This calls the overriding setBitmap with null. getBitmapPixels returns null for a null
      // bitmap, so that call ends in super.setBitmap(null).
      setBitmap(null);
    }
    mBitmap = null;

    mPixels = pixels;
    if (mPixels != null)
    {
      mPixels.position(0);
    }
    setPixelFormat(pixel_format);
    setSize(w, h);
    mChangedContentFlag = true;

    // Call native wrapper object here if it's used:
    if (mTextureWrapper != null)
    {
      // The native side receives the bit depth matching the format instead of the format itself.
      int bpp = EPixelFormat.getBitsPerPixel(pixel_format);
      mTextureWrapper.initTexturePixels(w, h, bpp, pixels);
    }
  }

  //----------------------------------------------------------------------------------------------------------------------------------
  //  getBitmapPixels
  //----------------------------------------------------------------------------------------------------------------------------------
  static public Buffer getBitmapPixels(Bitmap bitmap, GlTexture texture)
  {
    Buffer result = null;
    
    if (bitmap != null && bitmap.isRecycled() == false)
    {
      int bpp = GraphicHelpers.getBitsPerPixel(bitmap.getConfig());
      int w = bitmap.getWidth();
      int h = bitmap.getHeight();
      EPixelFormat pixel_format = EPixelFormat.PF_UNDEFINED;
      // Only ARGB_8888 and RGB_565 map to a format. Any other config leaves PF_UNDEFINED, and the
      // method then returns null.
      switch (bitmap.getConfig())
      {
        case ARGB_8888:
          pixel_format = EPixelFormat.PF_RGBA;
          break;
        case RGB_565:
          pixel_format = EPixelFormat.PF_RGB565;
          break;
      }
      if (bpp > 0 && w > 0 && h > 0 && pixel_format != EPixelFormat.PF_UNDEFINED)
      {
        // The size in bytes. For example, a 100×50 bitmap at 32 bits per pixel gives 100*50*32/8 =
        // 20000.
        int size = w * h * bpp / 8;
        Buffer pixels = texture != null ? texture.getPixels() : null;
        if (pixels == null || pixels.capacity() != size)
        {
          pixels = ByteBuffer.allocateDirect(size);
        }
        if (pixels != null)
        {
          // copyPixelsToBuffer writes from the current position and advances it. The rewind before
          // lets the copy fill the whole buffer, and the rewind after leaves it ready for reading.
          pixels.position(0);
          bitmap.copyPixelsToBuffer(pixels);
          pixels.position(0);
        }
        result = pixels;
        // With a null texture the method only returns the filled buffer.
        if (texture != null)
        {
          texture.setPixels(pixels, w, h, pixel_format);
        }
      }
    }
    return result;
  }

  @Override
  public void setBitmap(Bitmap bitmap)
  {
    // When the conversion fails (null, recycled, or an unsupported config), the base bitmap is
    // cleared instead.
    if (getBitmapPixels(bitmap, this) == null)
    {
      super.setBitmap(null);
    }
  }

  //---------------------------------------------------------------------------------
  //  Getters & setters
  //---------------------------------------------------------------------------------
  public EPixelFormat getPixelFormat()
  {
    return mPixelFormat;
  }
  public void setPixelFormat(EPixelFormat value)
  {
    mPixelFormat = value;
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
