/*
 * Holds the values set on one plain prim descriptor and gathers its children, which may be any
 * AbstractGxPrimDescriptor subtype, so descriptors nest freely. Each field keeps its Java default
 * (null name, zero bounds, no fill) until its setter runs, and nothing here checks or derives a
 * value.
 */
package com.fensabex.ui.parsing.PrimDescriptors;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * Describes a plain prim: name, bounds, fill colour (null for none) and child descriptors in
 * drawing order.
 */
public class GxPrimDescriptor extends AbstractGxPrimDescriptor
{
	private String name;
	private double x;
	private double y;
	private double width;
	private double height;
	private Color fillColor;
	/**
	 * Created once and final, so every call to getChildrenPrimDescriptors returns this same list.
	 */
	private final List<AbstractGxPrimDescriptor> children = new ArrayList<>();

	public GxPrimDescriptor()
	{
	}

	public String getName()
	{
		return name;
	}

	public void setName(String _name)
	{
		this.name = _name;
	}

	public double getX()
	{
		return x;
	}

	public void setX(double _x)
	{
		this.x = _x;
	}

	public double getY()
	{
		return y;
	}

	public void setY(double _y)
	{
		this.y = _y;
	}

	public double getWidth()
	{
		return width;
	}

	public void setWidth(double _width)
	{
		this.width = _width;
	}

	public double getHeight()
	{
		return height;
	}

	public void setHeight(double _height)
	{
		this.height = _height;
	}

	public Color getFillColor()
	{
		return fillColor;
	}

	public void setFillColor(Color _fillColor)
	{
		this.fillColor = _fillColor;
	}

	/**
	 * The live list of child descriptors; never null.
	 */
	public List<AbstractGxPrimDescriptor> getChildrenPrimDescriptors()
	{
		return children;
	}

	/**
	 * Appends at the end, keeping insertion order; the same descriptor added twice is kept twice.
	 */
	public void addChildPrimDescriptor(AbstractGxPrimDescriptor _child)
	{
		children.add(_child);
	}
}
