/*
 * Output-side counterpart of the input accessor: pinOf returns the node's output pin for the given
 * port, and instances come only from create.
 */
package com.fensabex.ui.workflow.accessors.portpin;

import com.fensabex.core.workflow.model.Port;
import com.fensabex.ui.workflow.Pin;
import com.fensabex.ui.workflow.UnitNode;

public final class OutputPinAccessor implements PortPinAccessor {
	private OutputPinAccessor() {
	}
	
	public static PortPinAccessor create() {
		return new OutputPinAccessor();
	}
	
	@Override
	public Pin pinOf(final UnitNode _node, final Port<?> _port) {
		return _node.getOutputPin(_port);
	}

}
