// Stands in for kankan.wheel.widget.OnWheelScrollListener (android-wheel library), not served by any registry.
package kankan.wheel.widget;

public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView iWheel);
	void onScrollingFinished(WheelView iWheel);
}
