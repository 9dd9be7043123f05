/*
 * Unit node carrying a Swing Trigger button, wrapped in a GxSwingAdapter and added to the node
 * container, that asks the unit's workflow to execute this unit.
 */
package com.fensabex.ui.workflow.builtin;

import com.bbg.jgx.swing.GxSwingAdapter;
import com.fensabex.core.lib.Logging;
import com.fensabex.core.workflow.model.Unit;
import com.fensabex.ui.workflow.UnitNode;
import com.fensabex.ui.workflow.VisualWorkflow;

import javax.swing.JButton;

public class OnSignalUnitNode extends UnitNode {
	
	private final JButton button;
	
	public OnSignalUnitNode(VisualWorkflow _visualWorkflow, Unit _unit) {
		super(_visualWorkflow, _unit);
		
		button = new JButton("Trigger");
		button.setFocusPainted(false);
		button.setFocusable(false);
		button.setOpaque(false);
		button.addActionListener(e -> {
			// Execution is requested only once the unit is started up; otherwise the click just
			// logs that the workflow is not running.
			if (unit.isStartedUp()) {
				unit.getWorkflow().doExecute(unit);
			}
			else {
				Logging.info("workflow not running");
			}
		});
		var adapter = new GxSwingAdapter(button);
				
		nodeContainer.addCustomPrim(adapter);
	}
}
