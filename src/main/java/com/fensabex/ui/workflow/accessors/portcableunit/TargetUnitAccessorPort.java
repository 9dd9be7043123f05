/*
 * Yields the unit on a cable's target pin. Instances come only from create, since the constructor
 * is private.
 */
package com.fensabex.ui.workflow.accessors.portcableunit;

import com.fensabex.core.workflow.model.Unit;
import com.fensabex.ui.workflow.PortCable;

public final class TargetUnitAccessorPort implements PortCableUnitAccessor {
    private TargetUnitAccessorPort() {
    }

    /**
     * Returns a new instance on each call.
     */
    public static PortCableUnitAccessor create() {
        return new TargetUnitAccessorPort();
    }

    @Override
    public Unit unitOf(PortCable _cable) {
        return _cable.getTargetPinUnit();
    }
}
