/*
 * Table vector of type ROW that uses the given table layout manager.
 */
package com.fensabex.ui.gxui;

import com.fensabex.ui.gxui.layout.GxTableLayout;

class GxRow extends GxTableVector {

	public GxRow(GxTableLayout _mngr) {
		super(GxTableVectorType.ROW, _mngr);
	}
}
