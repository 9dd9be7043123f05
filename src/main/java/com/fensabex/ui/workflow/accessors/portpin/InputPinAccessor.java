/*
 * Provides a PortPinAccessor that looks up the input pin for a port on a unit node; instances come
 * only from the static create method.
 */
package com.fensabex.ui.workflow.accessors.portpin;

import com.fensabex.core.workflow.model.Port;
import com.fensabex.ui.workflow.Pin;
import com.fensabex.ui.workflow.UnitNode;

public final class InputPinAccessor implements PortPinAccessor {
	private InputPinAccessor() {
	}
	
	public static PortPinAccessor create() {
		return new InputPinAccessor();
	}
	
	@Override
	public Pin pinOf(final UnitNode _node, final Port<?> _port) {
		return _node.getInputPin(_port);
	}

}
