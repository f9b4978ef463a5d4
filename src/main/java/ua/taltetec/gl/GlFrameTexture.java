/*
 * Draws a YUV frame texture. When a texture wrapper is set, it binds the given program, applies
 * the uniform variables and lets the wrapper draw, treating a non-negative return as success;
 * otherwise it uses the inherited YUV draw path. Throwables are reported and give false.
 */
package ua.taltetec.gl;

import javax.microedition.khronos.opengles.GL10;

import ua.taltetec.common.ExHelper;

public class GlFrameTexture extends GlTextureYUV
{
    public GlFrameTexture(int texture_id)
    {
        super(texture_id, false);
    }

    @Override
    public boolean draw(GL10 gl, int program_id)
    {
        boolean result = false;
        try
        {
            if (isVisible() && isValid() && 0 != program_id)
            {
                if (null != mTextureWrapper)
                {
                    // The program is bound before the uniforms are applied, because glUniform
                    // calls act on the current program.
                    GlHelper.useProgram(program_id);
                    if (applyUniformVariables(program_id))
                    {
                        if (0 <= mTextureWrapper.onDrawFrame())
                            result = true;
                        else
                            result = false;
                    }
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
