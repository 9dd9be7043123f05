/*
 * Node for a unit that refers to another workflow file. Double-clicking it resolves and loads that
 * file, attaches the referenced workflow to the current project, and posts an event to open it.
 */
package com.fensabex.ui.workflow.builtin;

import com.bbg.jgx.event.GxInputEvent;
import com.fensabex.core.app.OnCoreApplicationBase;
import com.fensabex.core.app.events.OnCoreWorkflowEvent;
import com.fensabex.core.lib.FileUtils;
import com.fensabex.core.lib.Logging;
import com.fensabex.core.workflow.model.Unit;
import com.fensabex.core.workflow.model.Workflow;
import com.fensabex.core.workflow.model.builtin.ExternalWorkflowUnit;
import com.fensabex.ui.OnCoreUIBase;
import com.fensabex.ui.workflow.UnitNode;
import com.fensabex.ui.workflow.VisualWorkflow;

public class ExternalWorkflowUnitNode extends UnitNode {
	
	final ExternalWorkflowUnit theUnit;
	
	public ExternalWorkflowUnitNode(VisualWorkflow _visualWorkflow, Unit _unit) {
		super(_visualWorkflow, _unit);

		if (_unit instanceof ExternalWorkflowUnit) {
			theUnit = (ExternalWorkflowUnit)_unit;
		}
		else {
			// theUnit is left null for any other unit type, and the fatal log reports the unit's
			// name.
			theUnit = null;
			Logging.fatal("did not get a externalWorkflowUnit. unit: " + _unit.getUnitName());
		}
	}

	@Override
	protected void onNodeDoubleClicked(GxInputEvent event) {
		Workflow workflow = getVisualWorkflow().getWorkflow();
		// The stored workflow name is resolved against the current workflow by
		// FileUtils.checkPath, and the referenced workflow is read only after the load call.
		String path = FileUtils.checkPath(theUnit.inputWorkflowName.get(), workflow);
		OnCoreUIBase.getInstance().load(path);
		Workflow workflowRef = theUnit.getWorkflowRef();
		// The referenced workflow gets the current project and is added to it before OPEN_EXTERNAL
		// is posted, so the event carries a workflow that already belongs to the project.
		workflowRef.setProject(workflow.getProject());
		
		workflow.getProject().addWorkflow(workflowRef);
		OnCoreApplicationBase.onCoreInstance().postEvent(new OnCoreWorkflowEvent(OnCoreWorkflowEvent.WorkflowCommand.OPEN_EXTERNAL, workflowRef));
	}
}
