package com.fensabex.core.workflow.model.builtin;

import com.fensabex.core.workflow.model.Unit;
import com.fensabex.core.workflow.model.Workflow;
import com.fensabex.core.workflow.model.port.StringPort;

/**
 * Refers to a workflow stored in its own file and holds that workflow.
 */
public class ExternalWorkflowUnit extends Unit {

    /** Path or name of the external workflow file. */
    public final StringPort inputWorkflowName;

    private final Workflow workflowRef;

    /**
     * @param _uuid        kept as given (a random one if null)
     * @param _name        the unit's name
     * @param _path        path or name of the workflow file
     * @param _workflowRef the workflow held; an empty one named after the unit if null
     */
    public ExternalWorkflowUnit(String _uuid, String _name, String _path, Workflow _workflowRef) {
        super(_uuid, _name, "External Workflow");
        inputWorkflowName = addInputPort(new StringPort("Workflow File", _path == null ? "" : _path));
        workflowRef = _workflowRef != null ? _workflowRef : new Workflow(null, getName());
    }

    /** The workflow this unit holds; never null. */
    public Workflow getWorkflowRef() {
        return workflowRef;
    }
}
