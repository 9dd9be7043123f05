package com.fensabex.core.workflow.model.builtin;

import com.fensabex.core.workflow.model.Port;
import com.fensabex.core.workflow.model.Unit;
import com.fensabex.core.workflow.model.VariableType;

/**
 * The workflow's outputs, as input ports of this unit. Slot 0 holds the "Out" trigger. One per
 * workflow, made by the workflow.
 */
public class PublishedOutputs extends Unit {

    public PublishedOutputs(String _uuid) {
        super(_uuid, "Published Outputs");
        Port<?> trigger = Port.ofType("Out", VariableType.TRIGGER);
        trigger.setDefaultInputTrigger(true);
        addInputPort(trigger);
    }

    @Override
    protected boolean hasPublishedPorts() {
        return true;
    }
}
