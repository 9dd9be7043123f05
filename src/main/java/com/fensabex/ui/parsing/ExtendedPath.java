package com.fensabex.ui.parsing;

import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

/**
 * Relative moveTo and lineTo: the offsets are added to the current point, or taken as absolute
 * coordinates when there is none (a line then starts at the origin).
 */
public class ExtendedPath extends Path2D.Float {

	public void rMoveTo(float _x, float _y)
	{
		Point2D point2D = this.getCurrentPoint();
		if (point2D==null)
		{
			this.moveTo(_x, _y);
		}
		else
		{
			this.moveTo(point2D.getX()+_x, point2D.getY()+_y);
		}
	}
	

	public void rLineTo(float _x, float _y)
	{
		Point2D point2D = this.getCurrentPoint();
		if (point2D==null)
		{
			this.moveTo(0, 0);
			this.lineTo(_x, _y);
		}
		else {
			this.lineTo(point2D.getX()+_x, point2D.getY()+_y);
		}
	}
}
