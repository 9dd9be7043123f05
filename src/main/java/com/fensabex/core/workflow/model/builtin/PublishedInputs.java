package com.fensabex.core.workflow.model.builtin;

import com.fensabex.core.workflow.model.Port;
import com.fensabex.core.workflow.model.Unit;
import com.fensabex.core.workflow.model.VariableType;

/**
 * The workflow's inputs, as output ports of this unit. Slot 0 holds the "In" trigger. One per
 * workflow, made by the workflow.
 */
public class PublishedInputs extends Unit {

    public PublishedInputs(String _uuid) {
        super(_uuid, "Published Inputs");
        Port<?> trigger = Port.ofType("In", VariableType.TRIGGER);
        trigger.setDefaultOutputTrigger(true);
        addOutputPort(trigger);
    }

    @Override
    protected boolean hasPublishedPorts() {
        return true;
    }
}
