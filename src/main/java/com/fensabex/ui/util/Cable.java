/*
 * Draws an unfilled, non-pickable path between a start point and an end point. The path is
 * rerouted whenever either point changes, using the Router chosen from the global routing style,
 * with the proxy flag passed to it. The stroke uses the given paint while the cable is enabled and
 * DISABLED_COLOR otherwise.
 */
package com.fensabex.ui.util;

import com.bbg.jgx.core.GxPath;
import com.fensabex.ui.util.cable.routing.Router;
import com.fensabex.ui.util.cable.routing.RouterFactory;
import com.fensabex.ui.workflow.LayoutParams;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

public class Cable extends GxPath
{
	Point2D startPoint;
	Point2D endPoint;
	Paint paint;
	boolean isProxy;
	protected boolean isEnabled;
	public static final Color DISABLED_COLOR = new Color(90,90,75);
	public static final BasicStroke DEFAULT_STROKE = new BasicStroke(2F);

	/**
	 * Shared by every Cable, so each calculatePath reset, route and set sequence must finish
	 * before another cable uses it.
	 */
	static Path2D pathCache = new Path2D.Double();

	public static Cable cloneCable(Cable _source)
	{
		// Only the points and paint are copied; the proxy flag and enabled state are not.
		return new Cable(_source.startPoint, _source.endPoint, _source.paint);
	}

	public Cable(Paint _paint)
	{
		initialise(_paint);
	}

	public Cable(Point2D _startPoint, Point2D _endPoint, Paint _paint)
	{
		this(_startPoint, _endPoint, _paint, false);
	}

	public Cable(Point2D _startPoint, Point2D _endPoint, Paint _paint, boolean _isProxy)
	{
		this.isProxy = _isProxy;
		initialise(_paint);
		setPoints(_startPoint, _endPoint);
	}

	void initialise(Paint _paint)
	{
		// The paint is stored before setEnabled runs, because setEnabled reads it.
		this.paint = _paint;
		setPickable(false);
		this.setEnabled(true);
		setPaint(null);
		setStroke(DEFAULT_STROKE);
	}

	public boolean isEnabled()
	{
		return isEnabled;
	}

	void setEnabled(boolean _enabled)
	{
		isEnabled = _enabled;
		this.setStrokePaint(_enabled ? paint : DISABLED_COLOR);
	}

	public void setPoints(Point2D _startPoint, Point2D _endPoint)
	{
		this.startPoint = _startPoint;
		this.endPoint = _endPoint;
		calculatePath(isProxy);
	}

	public void setEndPoint(Point2D _endPoint)
	{
		this.endPoint = _endPoint;
		calculatePath(isProxy);
	}

	public void calculatePath(boolean _isProxy)
	{

		// The router is looked up on each call, so a change to LayoutParams.routingStyle takes
		// effect at the next point update.
		Router router = RouterFactory.getRouter(LayoutParams.routingStyle);
		pathCache.reset();
		router.route(startPoint, endPoint, _isProxy, pathCache);
		this.setPathTo(pathCache);
	}

}
