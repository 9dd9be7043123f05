package com.fensabex.core.workflow.model.accessors;

import com.fensabex.core.workflow.model.Port;
import com.fensabex.core.workflow.model.Unit;

/**
 * Picks one side (inputs or outputs) of a unit.
 */
@FunctionalInterface
public interface UnitPortAccessor {

    Iterable<Port<?>> portsOf(Unit _unit);
}
