/*
 * A single-method lookup from a unit node and a port to a pin, so callers can choose the input or
 * the output side.
 */
package com.fensabex.ui.workflow.accessors.portpin;

import com.fensabex.core.workflow.model.Port;
import com.fensabex.ui.workflow.Pin;
import com.fensabex.ui.workflow.UnitNode;

@FunctionalInterface
public interface PortPinAccessor {
	
	public Pin pinOf(UnitNode _node, Port<?> _port);

}
