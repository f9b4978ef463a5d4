/*
 * Draws a texture whose parent constructor is given false. When the texture is visible and valid,
 * drawing goes to the texture wrapper's onDrawFrame if a wrapper is set, and otherwise to the
 * inherited GL path. Any throwable is reported and the draw returns false.
 */
package ua.taltetec.gl;

import javax.microedition.khronos.opengles.GL10;

import ua.taltetec.common.ExHelper;

public class GlBackgroundTexture extends GlTexture
{
    public GlBackgroundTexture(int texture_id)
    {
        super(texture_id, false);
    }

    @Override
    public boolean draw(GL10 gl, int program_id)
    {
        boolean result = false;
        try
        {
            if (isVisible() && isValid())
            {
                if (null != mTextureWrapper)
                {
                    // A non-negative return from the wrapper counts as a drawn frame, and a
                    // negative one as failure.
                    if (0 <= mTextureWrapper.onDrawFrame())
                        result = true;
                    else
                        result = false;
                }
                else
                    result = super.draw(gl, program_id);
            }
        }
        catch (Throwable e)
        {
            ExHelper.processException(e);
            result = false;
        }
        return result;
    }
}
