/*
 * Maps a port cable to one of its units, so callers can pick the cable's source end or its target
 * end.
 */
package com.fensabex.ui.workflow.accessors.portcableunit;

import com.fensabex.core.workflow.model.Unit;
import com.fensabex.ui.workflow.PortCable;

@FunctionalInterface
public interface PortCableUnitAccessor {
    Unit unitOf(PortCable _cable);
}
