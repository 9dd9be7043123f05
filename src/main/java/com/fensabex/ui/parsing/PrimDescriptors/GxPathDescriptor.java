/*
 * Describes a path primitive through its stroke, stroke colour and ExtendedPath, with the
 * inherited position and size taken from the path's bounds.
 */
package com.fensabex.ui.parsing.PrimDescriptors;

import com.fensabex.ui.parsing.ExtendedPath;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;

public class GxPathDescriptor extends GxPrimDescriptor
{
	Stroke stroke;
	Color strokeColor;
	ExtendedPath path;

	public GxPathDescriptor(Color _strokeColor, ExtendedPath _path)
	{
		this.strokeColor = _strokeColor;
		this.setPath(_path);
	}

	public GxPathDescriptor()
	{
	}

	public Color getStrokeColor()
	{
		return strokeColor;
	}

	public void setStrokeColor(Color _strokeColor)
	{
		this.strokeColor = _strokeColor;
	}

	public Shape getPath()
	{
		return path;
	}

	public void setPath(ExtendedPath _path)
	{
		this.path = _path;
		// Bounds are the enclosing integer rectangle, so a path from (0.5,0.5) to (10.2,3) gives x
		// 0, y 0, width 11, height 3. Later edits to the same path object do not update them.
		Rectangle rect = path.getBounds();
		this.setX(rect.getX());
		this.setY(rect.getY());
		this.setWidth(rect.getWidth());
		this.setHeight(rect.getHeight());
	}

	public Stroke getStroke()
	{
		return stroke;
	}

	public void setStroke(Stroke _stroke)
	{
		this.stroke = _stroke;
	}

}
