package com.fensabex.core.workflow.model;

/**
 * Observer of a unit; receives {@link VariableObserver.ChangeData} whose getUnit() is the unit.
 */
public interface UnitObserver extends VariableObserver {
}
