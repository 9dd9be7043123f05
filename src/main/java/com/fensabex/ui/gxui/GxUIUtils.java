package com.fensabex.ui.gxui;

import com.bbg.jgx.core.GxPrim;

/**
 * Helpers for building and refreshing prim trees.
 */
public final class GxUIUtils {

	private GxUIUtils() {
	}

	/**
	 * An invisible, unpickable spacer _width wide and 1 high, for X-axis box layouts.
	 */
	public static GxPrim createHorizontalGlue(double _width) {
		GxPrim glue = new GxPrim();
		glue.setBounds(0, 0, _width, 1);
		glue.setPickable(false);
		return glue;
	}

	/**
	 * Invalidates the bounds and layout of _root and every prim below it, depth first, then
	 * repaints _root. The layouts run again at the next paint or bounds query.
	 */
	public static void invalidatePrims(GxPrim _root) {
		if (_root == null) {
			return;
		}
		invalidateTree(_root);
		_root.repaint();
	}

	private static void invalidateTree(GxPrim _prim) {
		for (GxPrim child : _prim.getChildrenReference()) {
			invalidateTree(child);
		}
		_prim.invalidateFullBounds();
		_prim.invalidateLayout();
	}
}
