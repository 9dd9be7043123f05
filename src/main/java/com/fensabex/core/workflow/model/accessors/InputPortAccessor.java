/*
 * Exposes a unit's input ports as a UnitPortAccessor, so code can walk either side of a unit
 * alike; create() returns the one shared instance.
 */
package com.fensabex.core.workflow.model.accessors;

import com.fensabex.core.workflow.model.Port;
import com.fensabex.core.workflow.model.Unit;

/**
 * The input ports of a unit.
 */
public final class InputPortAccessor implements UnitPortAccessor {

    private static final InputPortAccessor INSTANCE = new InputPortAccessor();

    private InputPortAccessor() {
    }

    public static UnitPortAccessor create() {
        return INSTANCE;
    }

    @Override
    public Iterable<Port<?>> portsOf(Unit _unit) {
        return _unit.getInputPorts();
    }
}
