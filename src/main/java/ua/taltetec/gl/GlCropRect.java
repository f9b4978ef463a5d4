/*
 * Draws the area around a rectangular hole as up to four rectangles with alpha blending: a left
 * strip from the inherited vertex data, and three extra vertex sets for the band above the hole,
 * the strip to its right and the band below it. initCoords takes the outer rectangle (s prefix)
 * and the hole (h prefix) and records which pieces have positive size. createProgram binds
 * aPosition on the extra sets, onSurfaceChanged refreshes their buffers, and drawRectangle draws
 * each visible piece with the same program.
 */
package ua.taltetec.gl;

import android.opengl.GLES20;

import javax.microedition.khronos.opengles.GL10;

import ua.taltetec.common.ExHelper;

public class GlCropRect extends GlRect
{
    protected boolean mVisibilityFlag0 = true;
    protected boolean mVisibilityFlag1 = true;
    protected boolean mVisibilityFlag2 = true;
    protected boolean mVisibilityFlag3 = true;
    protected GlVerticesData mVerticesData1 = new GlVerticesData();
    protected GlVerticesData mVerticesData2 = new GlVerticesData();
    protected GlVerticesData mVerticesData3 = new GlVerticesData();
    public void initCoords(int sl, int st, int sr, int sb, int hl, int ht, int hr, int hb)
    {
        super.initCoords(sl, st, hl, sb);
        // Example: outer (0,0,100,100) with hole (20,30,60,70) gives left 0..20 at full height,
        // top 20..60 by 0..30, right 60..100 at full height and bottom 20..60 by 70..100, so all
        // four flags are true. A hole touching the left edge (hl equal to sl) clears the first
        // flag.
        mVisibilityFlag0 = hl > sl && sb > st;
        mVisibilityFlag1 = hr > hl && ht > st;
        mVisibilityFlag2 = sr > hr && sb > st;
        mVisibilityFlag3 = hr > hl && sb > hb;
        if (null != mVerticesData1)
            mVerticesData1.initCoords(hl, st, hr, ht);
        if (null != mVerticesData2)
            mVerticesData2.initCoords(hr, st, sr, sb);
        if (null != mVerticesData3)
            mVerticesData3.initCoords(hl, hb, hr, sb);
    }
    @Override
    public boolean createProgram(GL10 gl)
    {
    	boolean result = false;
    	if (super.createProgram(gl) && 0 != mProgram)
		{
            result = mVerticesData1.init(mProgram, "aPosition") &&
            mVerticesData2.init(mProgram, "aPosition") &&
            mVerticesData3.init(mProgram, "aPosition");
        }
    	return result;
    }
    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h)
    {
        super.onSurfaceChanged(gl, w, h);
        if (null != mVerticesData1)
            mVerticesData1.updateBuffer();
        if (null != mVerticesData2)
            mVerticesData2.updateBuffer();
        if (null != mVerticesData3)
            mVerticesData3.updateBuffer();
    }
    @Override
    protected boolean drawRectangle(GL10 gl)
    {
    	// Stops at the first piece that fails to draw; a hidden piece is skipped without changing
    	// the result.
    	boolean result = true;
    	if (mVisibilityFlag0 && !super.drawRectangle(gl))
    		result = false;
    	if (result && mVisibilityFlag1)
			result = result & drawRectangle(gl, mProgram, mVerticesData1);
    	if (result && mVisibilityFlag2)
    		result = result & drawRectangle(gl, mProgram, mVerticesData2);
        if (result && mVisibilityFlag3)
    		result = result & drawRectangle(gl, mProgram, mVerticesData3);
        return result;
    }
    @Override
    public boolean draw(GL10 gl, int program_id)
    {
        boolean result;
        try
        {
        	// Source-alpha blending lets translucent colour show what lies below; the finally
        	// block disables it so later objects draw unblended.
        	if (GlHelper.getVersion() >= 0x20000)
            {
                GLES20.glEnable(GLES20.GL_BLEND);
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            }
            // Draws with its own mProgram, not the program_id argument.
            result = super.draw(gl, mProgram);
        }
        catch (Throwable e)
        {
            ExHelper.processException(e);
            result = false;
        }
        finally
        {
        	if (GlHelper.getVersion() >= 0x20000)
                GLES20.glDisable(GLES20.GL_BLEND);
        }
        return result;
    }
}
