/*
 * Callback that receives the new orientation value when the orientation changes.
 */
package ua.taltetec.openfiledialog.misc;

public interface OrientationChangeListener{
	void onOrientationChanged(int orientation);
}
