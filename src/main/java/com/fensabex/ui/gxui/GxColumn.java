/*
 * Table vector of type COLUMN that uses the given table layout manager.
 */
package com.fensabex.ui.gxui;

import com.fensabex.ui.gxui.layout.GxTableLayout;

class GxColumn extends GxTableVector {

	public GxColumn(GxTableLayout _mngr) {
		super(GxTableVectorType.COLUMN, _mngr);
	}
}
