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
		Point2D currentPoint = this.getCurrentPoint();
		if (currentPoint==null)
		{
			this.moveTo(_x, _y);
		}
		else
		{
			this.moveTo(currentPoint.getX()+_x, currentPoint.getY()+_y);
		}
	}
	

	public void rLineTo(float _x, float _y)
	{
		Point2D currentPoint = this.getCurrentPoint();
		if (currentPoint==null)
		{
			this.moveTo(0, 0);
			this.lineTo(_x, _y);
		}
		else {
			this.lineTo(currentPoint.getX()+_x, currentPoint.getY()+_y);
		}
	}
}
