package com.fensabex.core.workflow.model;

/**
 * A view of a unit. When the unit is removed from its workflow, the workflow calls
 * {@link #unitDispose(Unit)} on every visualizer observing the unit.
 */
public interface IUnitVisualizer {

    void unitDispose(Unit unit);
}
