package com.fensabex.ui.parsing.PrimDescriptors;

/**
 * A node of the descriptor tree a GxGraphicsParser builds; GxGraphicsAuxiliary turns the tree
 * into prims.
 */
public abstract class AbstractGxPrimDescriptor
{
}
