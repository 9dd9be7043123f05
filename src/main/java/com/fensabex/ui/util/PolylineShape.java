package com.fensabex.ui.util;

import java.awt.geom.Path2D;

/**
 * A closed polygon through interleaved points x0, y0, x1, y1, ... A trailing odd value is
 * ignored, and fewer than two points give an empty shape.
 */
public class PolylineShape extends Path2D.Double {

	private static final long serialVersionUID = 6179414523645061848L;

	public PolylineShape(double[] _xy) {
		int points = _xy == null ? 0 : _xy.length / 2;
		if (points < 2) {
			return;
		}
		moveTo(_xy[0], _xy[1]);
		for (int i = 1; i < points; i++) {
			lineTo(_xy[2 * i], _xy[2 * i + 1]);
		}
		closePath();
	}
}
