/*
 * Contract that pairs writing unit nodes and visual workflows into a type T with reading T back
 * into NodeT and VisualWorkflowT.
 */
package com.fensabex.ui.workflow.fileio;

import com.fensabex.ui.workflow.UnitNode;
import com.fensabex.ui.workflow.VisualWorkflow;

public interface OCPUISerializerDeserializer<T> {
	public T serializeUnitNode(final  UnitNode _node);
	public T serializeVisualWorkflow(final  VisualWorkflow _visualWorkflow);
	public VisualWorkflowT deserializeVisualWorkflow(final T _serializedVisualWorkflowT);
	public NodeT deserializeUnitNode(final T _serializedUnitNodeT);
}
