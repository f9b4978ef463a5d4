// Stands in for kankan.wheel.widget.OnWheelClickedListener (android-wheel library), not served by any registry.
package kankan.wheel.widget;

public interface OnWheelClickedListener {
	void onItemClicked(WheelView iWheel, int iItemIndex);
}
