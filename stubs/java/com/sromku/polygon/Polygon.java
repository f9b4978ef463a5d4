// Stands in for com.sromku.polygon.Polygon (polygon-contains-point library, with the centre point the app adds), not served by any registry.
package com.sromku.polygon;

import java.util.ArrayList;
import java.util.List;

public class Polygon {

	public static class Builder {
		private final List<Point> mVertexes = new ArrayList<Point>();

		public Builder addVertex(Point iPoint) {
			mVertexes.add(iPoint);
			return this;
		}

		public Polygon build() {
			return new Polygon(mVertexes);
		}
	}

	private final Point[] mVertexes;
	private Point mCenter = new Point(0, 0);

	private Polygon(List<Point> iVertexes) {
		mVertexes = iVertexes.toArray(new Point[0]);
	}

	/**
	 * Ray casting: counts the edges crossed by a ray going right from the point. Needs at least 3
	 * vertexes.
	 */
	public boolean contains(Point iPoint) {
		boolean result = false;
		if (mVertexes.length >= 3) {
			for (int i = 0, j = mVertexes.length - 1; i < mVertexes.length; j = i++) {
				Point a = mVertexes[i];
				Point b = mVertexes[j];
				if ((a.y > iPoint.y) != (b.y > iPoint.y)
						&& iPoint.x < (b.x - a.x) * (iPoint.y - a.y) / (b.y - a.y) + a.x) {
					result = !result;
				}
			}
		}
		return result;
	}

	public Point getCenter() {
		return mCenter;
	}

	public void setCenter(float iX, float iY) {
		mCenter = new Point(iX, iY);
	}
}
