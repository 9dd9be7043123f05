/*
 * Builds the on-screen node for a workflow unit and runs its initialSetup before returning it. A
 * unit may supply its own node. Otherwise a table keyed by the unit's exact class picks a built-in
 * node type, and any other unit falls back to the standard node.
 */
package com.fensabex.ui.workflow;

import com.fensabex.core.lib.Logging;
import com.fensabex.core.workflow.model.SyntheticUnit;
import com.fensabex.core.workflow.model.Unit;
import com.fensabex.core.workflow.model.builtin.DummyUnit;
import com.fensabex.core.workflow.model.builtin.ExternalWorkflowUnit;
import com.fensabex.core.workflow.model.builtin.OnSignalUnit;
import com.fensabex.core.workflow.model.builtin.WorkflowUnit;
import com.fensabex.ui.workflow.builtin.DummyUnitNode;
import com.fensabex.ui.workflow.builtin.ExternalWorkflowUnitNode;
import com.fensabex.ui.workflow.builtin.OnSignalUnitNode;
import com.fensabex.ui.workflow.builtin.SyntheticUnitNode;
import com.fensabex.ui.workflow.builtin.WorkflowUnitNode;
import com.fensabex.ui.workflow.unit.StandardUnitNode;

import java.util.HashMap;

import javax.annotation.Nullable;

/**
 * Factory for creating UnitNodes
 */
public final class UnitNodeFactory {
    /**
     * Keyed by exact runtime class, so a subclass of one of these units is not matched and gets a
     * standard node.
     */
    private static final HashMap<Class<?>, Class<?>> builtInUnitNodes = new HashMap<>();

    static {
        builtInUnitNodes.put(DummyUnit.class, DummyUnitNode.class);
        builtInUnitNodes.put(SyntheticUnit.class, SyntheticUnitNode.class);
        builtInUnitNodes.put(WorkflowUnit.class, WorkflowUnitNode.class);
        builtInUnitNodes.put(OnSignalUnit.class, OnSignalUnitNode.class);
        builtInUnitNodes.put(ExternalWorkflowUnit.class, ExternalWorkflowUnitNode.class);
    }

    @Nullable
    public static UnitNode createCustomUnitNode(VisualWorkflow _workflow, Unit _unit) {
        try {
            UnitNode node = (UnitNode) _unit.getUnitNode(_workflow, _unit);

            if (node == null) {
                if (builtInUnitNodes.containsKey(_unit.getClass())) {
                    // Each mapped node class needs a constructor taking (VisualWorkflow, Unit); if
                    // one is missing, the reflection exception is caught below and null is
                    // returned.
                    node = (UnitNode) builtInUnitNodes.get(_unit.getClass())
                            .getDeclaredConstructor(VisualWorkflow.class, Unit.class)
                            .newInstance(_workflow, _unit);
                } else {
                    node = new StandardUnitNode(_workflow, _unit);
                }
            }


            // Runs on every path, including when the node is supplied by the unit itself.
            node.initialSetup();
            return node;
        } catch (Exception _e) {
            // Any failure, whether from the unit, reflection, the casts or initialSetup, is logged
            // and turned into a null result.
            Logging.logException("failed to create custom unit node for " + _unit.getName(), _e);
        }

        return null;
    }

    /**
     * Skips both the unit's own node and the built-in table, and has no catch, so exceptions reach
     * the caller.
     */
    public static UnitNode createStandardUnitNode(VisualWorkflow _workflow, Unit _unit) {
        UnitNode node = new StandardUnitNode(_workflow, _unit);
        node.initialSetup();
        return node;
    }
}
