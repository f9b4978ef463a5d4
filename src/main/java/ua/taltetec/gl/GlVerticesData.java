/*
 * Holds the geometry of one quad: four 2D vertices in a float buffer and six byte indices forming
 * triangles (0,1,2) and (0,2,3), mirrored into a vertex buffer and an element buffer. The
 * constructor builds the CPU-side arrays; init resolves the attribute, generates both buffers and
 * uploads the indices. initCoords rewrites the corners, apply re-uploads the vertices and enables
 * the attribute, drawRect issues the indexed draw, and disable turns the attribute off.
 * mUpdatedFlag is cleared whenever the CPU-side vertices change and set again after an upload.
 */
package ua.taltetec.gl;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public class GlVerticesData
{

	public static final int COORDS_PER_VERTEX = 2;
	/**
	 * That is 8 floats for 4 corners; indices are one byte each, so 6 indices occupy 6 bytes.
	 */
	public static final int VerticesSize = COORDS_PER_VERTEX*4;
	public static final int IndicesSize = 6;
	public final static int INDEXES_AMOUNT = IndicesSize;

	private float[] mVertices;
	private FloatBuffer mVerticesBuffer;
	private int mATTRIB_VERTICES;
	private int mVBO;

	private byte[] mIndices;
	private ByteBuffer mIndicesBuffer;
	private int mEBO;
	private boolean mUpdatedFlag;


	public GlVerticesData()
	{
		mVertices = null;
		mVerticesBuffer = null;
		mATTRIB_VERTICES = -1;
		mVBO = -1;

		mIndices = null;
		mIndicesBuffer = null;
		mEBO = -1;
		mUpdatedFlag = false;

		createVertices();
	}

	/**
	 * Each GL object is created only while still -1, so repeated calls reuse it. The call requires
	 * a non-zero program and ES 2.0 or later, and it uploads only indices; vertices are sent by
	 * apply.
	 */
	public boolean init(int program, String attrib_name)
	{
		boolean result = false;
		if (program != 0 &&
			GlHelper.getVersion() >= 131072)
		{
			if(mATTRIB_VERTICES == -1)
				mATTRIB_VERTICES = GLES20.glGetAttribLocation(program, attrib_name);
			if(mATTRIB_VERTICES != -1)
			{
				if(mVBO == -1)
				{
					mVBO = GlHelper.genBuffer();
				}
				if(mVBO != -1)
				{
					if(mEBO == -1)
					{
						mEBO = GlHelper.genBuffer();
					}
					if(mEBO != -1)
					{
						result = updateIndices();
					}
				}
			}
		}
		return result;
	}

	protected boolean updateIndices()
	{
		boolean result = false;
		if (GlHelper.getVersion() >= 131072)
		{
			if(mEBO != -1 && mIndicesBuffer != null)
			{
				GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mEBO);
				if (mIndicesBuffer.position() != 0)
					mIndicesBuffer.position(0);
				// The size is in bytes, and with GL_UNSIGNED_BYTE indices that equals the index
				// count.
				GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, IndicesSize, mIndicesBuffer, GLES20.GL_STATIC_DRAW);
				result = true;
			}
		}
		return result;
	}

	protected boolean update(int program)
	{
		boolean result = false;
		if (program != 0 &&
			mATTRIB_VERTICES != -1 &&
			mVBO != -1 && mVerticesBuffer != null)
		{
			if (GlHelper.getVersion() >= 131072)
			{
				GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mVBO);
				if(mVerticesBuffer.position() != 0)
					mVerticesBuffer.position(0);
				// 4 bytes per float
				GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, (COORDS_PER_VERTEX*4)*4, mVerticesBuffer, GLES20.GL_STATIC_DRAW);
				// With a buffer bound to GL_ARRAY_BUFFER, the final 0 is a byte offset into the
				// VBO rather than a client pointer, and stride 0 means tightly packed pairs.
				GLES20.glVertexAttribPointer(mATTRIB_VERTICES, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, 0, 0);
				result = true;
			}
			// Marked as updated once the program and buffer checks pass, even when the version
			// check skipped the upload.
			mUpdatedFlag = true;
		}
		return result;
	}

	public void apply(int program)
	{
		if(mATTRIB_VERTICES != -1)
		{
			// The vertex data is re-uploaded on every apply, so corner changes take effect on the
			// next draw.
			if(update(program))
			{
				if (GlHelper.getVersion() >= 131072)
					GLES20.glEnableVertexAttribArray(mATTRIB_VERTICES);
			}
		}
	}

	public boolean disable(int program)
	{
		boolean result = false;
		if(mATTRIB_VERTICES != -1)
		{
			if (GlHelper.getVersion() >= 131072)
				GLES20.glDisableVertexAttribArray(mATTRIB_VERTICES);
			result = true;
		}
		return result;
	}

	/**
	 * Built only once; the two triangles share the diagonal from vertex 0 to vertex 2.
	 */
	protected void createIndices()
	{
		if (mIndices == null)
		{
			mIndices = new byte[IndicesSize];
			mIndices[0] = 0;
			mIndices[1] = 1;
			mIndices[2] = 2;

			mIndices[3] = 0;
			mIndices[4] = 2;
			mIndices[5] = 3;


			if (mIndices != null)
			{
				if (mIndicesBuffer == null)
				{
					mIndicesBuffer = GlHelper.getByteBuffer(mIndices);
					mIndicesBuffer.position(0);
					mUpdatedFlag = false;
				}
			}
		}
	}

	/**
	 * Creates the default unit square the first time; later calls from initCoords and updateBuffer
	 * find the arrays already present and do nothing.
	 */
	protected void createVertices()
	{
		createIndices();
		if (mVertices == null)
		{
			mVertices = new float[VerticesSize];
			mVertices[0] = 0.0f; mVertices[1] = 0.0f; // left bottom
			mVertices[2] = 0.0f; mVertices[3] = 1.0f; // left top
			mVertices[4] = 1.0f; mVertices[5] = 1.0f; // right top
			mVertices[6] = 1.0f; mVertices[7] = 0.0f; // right bottom
			if (mVertices != null)
			{
				if (mVerticesBuffer == null)
				{
					mVerticesBuffer = GlHelper.getFloatBuffer(mVertices);
					mVerticesBuffer.position(0);
					mUpdatedFlag = false;
				}
			}
		}
	}

	public void initCoords(float l, float t, float r, float b)
	{
		createVertices();
		if (mVertices != null)
		{
			// The corners go bottom-left, bottom-right, top-right, top-left, so the indices cover
			// the rectangle; l = -1, t = 1, r = 1, b = -1 gives a quad spanning clip space.
			mVertices[0] = l; mVertices[1] = b; // left bottom
			mVertices[2] = r; mVertices[3] = b; // right bottom
			mVertices[4] = r; mVertices[5] = t; // right top
			mVertices[6] = l; mVertices[7] = t; // left top
			updateBuffer();
			mUpdatedFlag = false;
		}
	}
	
	protected void updateBuffer()
	{
		createVertices();
		if (mVertices != null && mVerticesBuffer != null)
		{
			// Copies the array into the direct buffer and rewinds it so the next glBufferData
			// reads from the first float.
			mVerticesBuffer.position(0);
			mVerticesBuffer.put(mVertices);
			mVerticesBuffer.position(0);
			mUpdatedFlag = false;
		}
	}


	public void drawRect()
	{
		// The draw relies on apply having set and enabled the vertex attribute; the final 0 is an
		// offset into the bound element buffer.
		if(mEBO != -1)
		{
			GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mEBO);
			GLES20.glDrawElements(GLES20.GL_TRIANGLES, INDEXES_AMOUNT, GLES20.GL_UNSIGNED_BYTE, 0);
		}
	}


	public static boolean isValid(GlVerticesData in)
	{
		return (in != null && in.isValid());
	}

	public boolean isValid()
	{
		// Checks only the CPU-side arrays, not whether the GL buffers or attribute exist.
		return (mVertices != null && mVerticesBuffer != null && mIndices != null);
	}

	public int getVBO()
	{
		return mVBO;
	}

	public int getEBO()
	{
		return mEBO;
	}

	public int getATTRIB_VERTICES()
	{
		return mATTRIB_VERTICES;
	}

	public boolean isUpdated()
	{
		return mUpdatedFlag;
	}

}
