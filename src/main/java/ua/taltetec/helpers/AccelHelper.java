/*
 * Filters accelerometer readings per axis against a threshold, turns the stored vector into tilt
 * values and a single orientation-aware gravity figure, and tells one listener when any axis
 * changed. Each update call first refreshes display rotation and screen orientation from the
 * WindowManager, so getGravity reflects the rotation seen at the last update. The stored vector is
 * shared by getGravity, the tilt getters and the listener, which receives the live array itself.
 */
package ua.taltetec.helpers;

import android.content.res.Configuration;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.view.WindowManager;

public class AccelHelper {

	public final double mRadToDeg = (180.0f / (float) Math.PI);
	public final double mDegToRad = ((float) Math.PI / 180);

	public final int ROTATION_O = 0;
	public final int ROTATION_90 = 1;
	public final int ROTATION_180 = 2;
	public final int ROTATION_270 = 3;

	private WindowManager mWindowManager = null;
	private int mRotationIndex = -1;
	/**
	 * Minimum change, in sensor units, an axis must show before its stored value is replaced; with
	 * 0.1, a reading moving from 9.80 to 9.85 is ignored and 9.80 is kept.
	 */
	private float mUpdateThreshold = 0.1f;
	private int mOrientation = Configuration.ORIENTATION_UNDEFINED;
	// This is the X, Y, Z values of our accelerometer
	private float[] mGravity = new float[] { 0, 0, 0 };
	// The update flag indicates if Gravity has been changed
	private boolean mUpdated = false;
	// When set, the change listener is not notified
	private boolean mLockListener = false;

	// These are the current tilt rates of the phone
	private double mTiltX = 0;
	private double mTiltY = 0;
	private double mTiltZ = 0;

	private AccelerometerChangeListener mListener = null;

	public AccelHelper(WindowManager iWindowManager) {
		mWindowManager = iWindowManager;
	}

	public interface AccelerometerChangeListener {
		public void onChanged(AccelHelper iSender, float[] GravityValues);
	}

	public void updateOrientation() {
		mRotationIndex = mWindowManager.getDefaultDisplay().getRotation();

		mOrientation = Helpers.getScreenOrientation(mWindowManager);
	}

	/**
	 * Returns true when at least one axis passed the threshold. Tilts are computed from the
	 * stored, filtered vector, not the raw event, so drift below the threshold leaves them
	 * unchanged.
	 */
	public boolean update(SensorEvent event) {
		updateOrientation();
		// Update the accelerometer values
		mUpdated = false;
		if (Math.abs(mGravity[0] - event.values[0]) >= mUpdateThreshold) {
			mGravity[0] = event.values[0];
			mUpdated = true;
		}
		if (Math.abs(mGravity[1] - event.values[1]) >= mUpdateThreshold) {
			mGravity[1] = event.values[1];
			mUpdated = true;
		}
		if (Math.abs(mGravity[2] - event.values[2]) >= mUpdateThreshold) {
			mGravity[2] = event.values[2];
			mUpdated = true;
		}
		double AccX = (-mGravity[0]) / SensorManager.GRAVITY_EARTH;
		double AccY = (-mGravity[1]) / SensorManager.GRAVITY_EARTH;
		double AccZ = mGravity[2] / SensorManager.GRAVITY_EARTH;

		double totAcc = Math.sqrt(AccX * AccX + AccY * AccY + AccZ * AccZ);
		// A zero vector, as at start before any axis has passed the threshold, would divide by
		// zero, so the previous tilts are kept.
		if (totAcc != 0) {
			// totAcc = sqrt(acc_x^2 + acc_y^2 + acc_z^2) 

			double tiltXInGs = Math.asin(AccX / totAcc);
			double tiltYInGs = Math.asin(AccY / totAcc);
			double tiltZInGs = Math.asin(AccZ / totAcc);

			// sin(asin(v)) gives back v, so each tilt is that axis's share of the total times 90;
			// a device lying flat with Z at 9.81 gives AccZ = 1, tiltZ = 90, and X and Y near 0.
			mTiltX = Math.sin(tiltXInGs) * 90;
			mTiltY = Math.sin(tiltYInGs) * 90;
			mTiltZ = Math.sin(tiltZInGs) * 90;
		}
		if (mUpdated && !mLockListener) {
			performChange();
		}

		return mUpdated;
	}

	/**
	 * Picks the negated X axis in portrait or the Y axis in landscape, then flips the sign for
	 * rotations 180 and 270; any other orientation yields 0. Relies on the orientation fields from
	 * the last update or updateOrientation call.
	 */
	public float getGravity() {
		float Gravity = 0;
		switch (mOrientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				Gravity = -mGravity[0];
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				Gravity = mGravity[1];
				break;
		}
		switch (mRotationIndex) {
			case ROTATION_180:
				Gravity = -Gravity;
				break;
			case ROTATION_270:
				Gravity = -Gravity;
				break;
		}

		return Gravity;
	}

	public void performChange() {
		if (mListener != null) {
			mListener.onChanged(this, mGravity);
		}
	}

	public int getRotationIndex() {
		return mRotationIndex;
	}

	public int getOrientation() {
		return mOrientation;
	}

	public void setOrientation(int iValue) {
		mOrientation = iValue;
	}

	public float getUpdateThreshold() {
		return mUpdateThreshold;
	}

	public void setUpdateThreshold(float iValue) {
		mUpdateThreshold = iValue;
	}

	public boolean getUpdated() {
		return mUpdated;
	}

	public boolean getLockListener() {
		return mLockListener;
	}

	public void setLockListener(boolean iValue) {
		mLockListener = iValue;
	}

	public AccelerometerChangeListener getChangeListener() {
		return mListener;
	}

	public void setChangeListener(AccelerometerChangeListener iValue) {
		mListener = iValue;
	}

	public double getTiltX() {
		return mTiltX;
	}

	public double getTiltY() {
		return mTiltY;
	}

	public double getTiltZ() {
		return mTiltZ;
	}
}
