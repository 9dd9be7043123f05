/*
 * UnitNode subclass adding no behaviour; it only passes the workflow and unit on to the UnitNode
 * constructor.
 */
package com.fensabex.ui.workflow.unit;

import com.fensabex.core.workflow.model.Unit;
import com.fensabex.ui.workflow.UnitNode;
import com.fensabex.ui.workflow.VisualWorkflow;

public class StandardUnitNode extends UnitNode {
	public StandardUnitNode(VisualWorkflow _workflow, Unit _unit) {
		super(_workflow, _unit);
	}

	private static final long serialVersionUID = 1L;
}
