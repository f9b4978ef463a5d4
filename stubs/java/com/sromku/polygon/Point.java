// Stands in for com.sromku.polygon.Point (polygon-contains-point library), not served by any registry.
package com.sromku.polygon;

public class Point {
	public final float x;
	public final float y;

	public Point(float iX, float iY) {
		x = iX;
		y = iY;
	}
}
