/*
 * Reads the GL_VERSION string of the current context and splits it into major and minor numbers
 * plus a packed value, major*65536 + minor*4096, which callers compare against thresholds such as
 * 131072 for ES 2.0. init needs a current GL context on the calling thread; reset returns
 * everything to an empty name and zeros.
 */
package ua.taltetec.gl;

import android.opengl.GLES20;

import java.util.Scanner;

import ua.taltetec.common.ExHelper;

public class GlVersion
{

	private String mVersionName;
	private int mVersion;
	private int mMajor;
	private int mMinor;
	
	public GlVersion()
	{
		mVersion = 0;
		reset();
	}
	
	public void init()
	{
		mVersionName = GLES20.glGetString(GLES20.GL_VERSION);
		if (mVersionName != null)
		{
			Scanner scanner = new Scanner(mVersionName);
			try
			{
				// Tokens are split on any run of characters other than word characters and
				// apostrophes, so "3.2" yields the separate integers 3 and 2.
				scanner.useDelimiter("[^\\w']+");
				int idx = 0;
				while(scanner.hasNext())
				{
					if(scanner.hasNextInt())
					{
						// the first two numbers in the version string are major and minor
						switch (idx)
						{
							case 0:
							{
								mMajor = scanner.nextInt();
								idx++;
							}
							case 1:
							{
								mMinor = scanner.nextInt();
								idx++;
							}
						}
					}
					if (scanner.hasNext())
						scanner.next();
				}
				// For example, 2.0 packs to 131072 and 3.2 packs to 196608 + 8192 = 204800.
				mVersion = mMajor*65536 + mMinor*4096;
			}
			catch (Throwable e)
			{
				ExHelper.processException(e);
			}
			finally
			{
				if (scanner != null)
					scanner.close();
			}

		}
		else
		{
			reset();
		}
	}

	public void reset()
	{
		mVersionName = "";
		mMajor = 0;
		mMinor = 0;
		mVersion = 0;
	}
	
	public boolean isValid()
	{
		// A version counts as parsed only with a non-empty name and a non-zero major number.
		return ((mVersionName != null) && (mVersionName.length() > 0) && (mMajor != 0) && (mVersion != 0));
	}
	
	public boolean isES2()
	{
		return (mVersion >= 131072);
	}
	
	public boolean isES3()
	{
		// 196608 is 3*65536, so any 3.x context qualifies.
		return (mVersion >= 196608);
	}
	
	public int getMajor()
	{
		return mMajor;
	}
	
	public int getMinor()
	{
		return mMinor;
	}
	
	public int getVersion()
	{
		return mVersion;
	}

	public String getVersionName()
	{
		return mVersionName;
	}

}
