package com.fensabex.core.app.events;

import com.fensabex.core.workflow.model.Workflow;

/**
 * An immutable request concerning a workflow, posted through OnCoreApplicationBase.
 */
public class OnCoreWorkflowEvent {

    public enum WorkflowCommand {
        /** open a workflow loaded from an external workflow file, e.g. in a new editor tab */
        OPEN_EXTERNAL
    }

    private final WorkflowCommand command;
    private final Workflow workflow;

    public OnCoreWorkflowEvent(WorkflowCommand _command, Workflow _workflow) {
        command = _command;
        workflow = _workflow;
    }

    public WorkflowCommand getCommand() {
        return command;
    }

    public Workflow getWorkflow() {
        return workflow;
    }

    @Override
    public String toString() {
        return "OnCoreWorkflowEvent[" + command + "]";
    }
}
