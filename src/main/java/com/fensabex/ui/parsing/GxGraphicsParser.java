/*
 * Abstract holder for the raw input a subclass parses and the top-level descriptor it produces.
 * getTopLevelPrimDescriptor returns null until a subclass calls setTopLevelPrimDescriptor.
 */
package com.fensabex.ui.parsing;

import com.fensabex.ui.parsing.PrimDescriptors.AbstractGxPrimDescriptor;

public abstract class GxGraphicsParser
{
	AbstractGxPrimDescriptor topLevelPrimDescriptor;
	Object originalParsableData;

	public GxGraphicsParser(Object _dataToParse)
	{
		this.originalParsableData = _dataToParse;
	}

	public Object getOriginalParsableData() {
		return originalParsableData;
	}

	public void setTopLevelPrimDescriptor(AbstractGxPrimDescriptor _abstractGxPrimDescriptor)
	{
		this.topLevelPrimDescriptor = _abstractGxPrimDescriptor;
	}

	public AbstractGxPrimDescriptor getTopLevelPrimDescriptor()
	{
		return topLevelPrimDescriptor;
	}

}
