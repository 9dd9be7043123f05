package com.fensabex.core.workflow.model.builtin;

import com.fensabex.core.workflow.model.Port;
import com.fensabex.core.workflow.model.Unit;
import com.fensabex.core.workflow.model.UnitCategory;
import com.fensabex.core.workflow.model.VariableType;

/**
 * Entry point of execution: its "Signal" output trigger starts the flow when the workflow runs
 * {@link com.fensabex.core.workflow.model.Workflow#doExecute(Unit)} from it.
 */
public class OnSignalUnit extends Unit {

    public OnSignalUnit(String _uuid, String _name) {
        super(_uuid, _name, "On Signal");
        addCategory(new UnitCategory("Event"));
        Port<?> signal = Port.ofType("Signal", VariableType.TRIGGER);
        signal.setDefaultOutputTrigger(true);
        addOutputPort(signal);
    }
}
