/*
 * The output-side counterpart of InputPortAccessor: create() always returns the same instance,
 * which holds no state.
 */
package com.fensabex.core.workflow.model.accessors;

import com.fensabex.core.workflow.model.Port;
import com.fensabex.core.workflow.model.Unit;

/**
 * The output ports of a unit.
 */
public final class OutputPortAccessor implements UnitPortAccessor {

    private static final OutputPortAccessor INSTANCE = new OutputPortAccessor();

    /**
     * Private, so create() is the only way to get one.
     */
    private OutputPortAccessor() {
    }

    public static UnitPortAccessor create() {
        return INSTANCE;
    }

    @Override
    public Iterable<Port<?>> portsOf(Unit _unit) {
        return _unit.getOutputPorts();
    }
}
