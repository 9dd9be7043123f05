/*
 * A unit node drawn like any other, except that its shape is painted in the active alert color
 * right after base construction.
 */
package com.fensabex.ui.workflow.builtin;

import com.fensabex.core.workflow.model.Unit;
import com.fensabex.ui.gxui.GxColor;
import com.fensabex.ui.workflow.UnitNode;
import com.fensabex.ui.workflow.VisualWorkflow;

public class DummyUnitNode extends UnitNode {

	public DummyUnitNode(VisualWorkflow _visualWorkflow, Unit _unit) {
		super(_visualWorkflow, _unit);
		
		getPrim().setPaint(GxColor.activeAlertColor);
	}

	
}
