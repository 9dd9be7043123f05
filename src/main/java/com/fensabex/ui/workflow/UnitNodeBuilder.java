/*
 * Asks the workflow to add a node for a unit, then fills it by rebuilding its ports before adding
 * its custom elements.
 */
package com.fensabex.ui.workflow;

import com.fensabex.core.workflow.model.Unit;

import javax.annotation.Nullable;

public class UnitNodeBuilder {

    @Nullable
    public static UnitNode createUnitNode(VisualWorkflow _visualWorkflow, Unit _unit, boolean threaded) {
        // A null node is returned unbuilt, so callers must handle null.
        UnitNode node = _visualWorkflow.addUnitNode(_unit, threaded);
        if (node != null) {
            buildUnitNode(_visualWorkflow, _unit, node);
        }
        return node;
    }

    public static void buildUnitNode(VisualWorkflow _visualWorkflow, Unit _unit, UnitNode _node) {
        _node.rebuildUnitPorts();
        _node.addCustomElements(_visualWorkflow);
    }
}
