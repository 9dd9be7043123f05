/*
 * Turns the descriptor tree held by a GxGraphicsParser into a GxPrim tree. parseToPrim takes the
 * parser's top-level descriptor, and buildPrim recurses through it. Path descriptors become a
 * GxPath carrying stroke and shape, and every GxPrimDescriptor gets name, bounds, fill and
 * recursively built children. The parser's top-level descriptor must be set before parseToPrim
 * runs.
 */
package com.fensabex.ui.parsing;

import com.bbg.jgx.core.GxPath;
import com.bbg.jgx.core.GxPrim;
import com.fensabex.core.lib.Logging;
import com.fensabex.ui.parsing.PrimDescriptors.AbstractGxPrimDescriptor;
import com.fensabex.ui.parsing.PrimDescriptors.GxPathDescriptor;
import com.fensabex.ui.parsing.PrimDescriptors.GxPrimDescriptor;

public class GxGraphicsAuxiliary
{

	GxGraphicsParser parser;

	public GxGraphicsAuxiliary(GxGraphicsParser _parser)
	{
		this.parser = _parser;
	}

	public GxPrim parseToPrim()
	{
		AbstractGxPrimDescriptor primDescriptor = parser.getTopLevelPrimDescriptor();
		return buildPrim(primDescriptor);
	}

	private GxPrim buildPrim(AbstractGxPrimDescriptor _primDescriptor)
	{
		GxPrim prim = null;
		if (_primDescriptor instanceof GxPathDescriptor)
		{
			prim = new GxPath();
			doPathPrim((GxPath) prim, (GxPathDescriptor) _primDescriptor);
		}
		// Not an else: GxPathDescriptor extends GxPrimDescriptor, so a path passes both tests and
		// the null check keeps the GxPath while adding the common properties.
		if (_primDescriptor instanceof GxPrimDescriptor)
		{
			if (prim == null)
			{
				prim = new GxPrim();
			}
			doBasicPrim(prim, (GxPrimDescriptor) _primDescriptor);
		}
		if (prim == null)
		{
			// Any other descriptor type yields null after logging.
			Logging.error("unhandled Prim Descriptor in GxGraphicsAuxiliary");
		}
		return prim;
	}

	private void doPathPrim(GxPath _path, GxPathDescriptor _pathDescriptor)
	{
		_path.setStroke(_pathDescriptor.getStroke());
		_path.setStrokePaint(_pathDescriptor.getStrokeColor());
		// The existing path is cleared before the descriptor's shape is copied in.
		_path.reset();
		_path.setPathTo(_pathDescriptor.getPath());
	}

	private void doBasicPrim(GxPrim _prim, GxPrimDescriptor _primDescriptor)
	{
		_prim.setName(_primDescriptor.getName());
		_prim.setX(_primDescriptor.getX());
		_prim.setY(_primDescriptor.getY());
		_prim.setWidth(_primDescriptor.getWidth());
		_prim.setHeight(_primDescriptor.getHeight());
		_prim.setPaint(_primDescriptor.getFillColor());

		for (AbstractGxPrimDescriptor child : _primDescriptor.getChildrenPrimDescriptors())
		{
			_prim.addChild(buildPrim(child));
		}
	}

}
