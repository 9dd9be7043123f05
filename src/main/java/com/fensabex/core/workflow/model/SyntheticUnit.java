package com.fensabex.core.workflow.model;

import com.fensabex.core.workflow.model.unit.exposing.ExposedFunction;

/**
 * Stands for an exposed function of a parent unit in the same workflow. It starts named after
 * the function; while {@link #setRecieveExternalSetName()} is in effect the name follows the
 * function's name, until the user renames the unit.
 */
public class SyntheticUnit extends Unit {

    private final Unit parentUnit;
    private final ExposedFunction function;
    private volatile boolean receiveExternalSetName;

    /**
     * @param _uuid       kept as given (a random one if null)
     * @param _parentUnit the unit exposing the function
     * @param _function   the exposed function
     */
    public SyntheticUnit(String _uuid, Unit _parentUnit, ExposedFunction _function) {
        super(_uuid, _function == null ? "" : _function.getName(), _function == null ? "" : _function.getName());
        parentUnit = _parentUnit;
        function = _function;
    }

    public Unit getParentUnit() {
        return parentUnit;
    }

    /** The function's name ("" when there is no function). */
    public String getSyntheticUnitName() {
        return function == null ? "" : function.getName();
    }

    /** True when the parent or the function is missing, or the parent is not in this workflow. */
    public boolean isDummy() {
        Workflow wf = getWorkflow();
        return parentUnit == null || function == null || (wf != null && parentUnit.getWorkflow() != wf);
    }

    /** From now on the name follows the function's name, until the next setName. Sends nothing. */
    public void setRecieveExternalSetName() {
        receiveExternalSetName = true;
    }

    @Override
    public String getName() {
        if (receiveExternalSetName && function != null) {
            return function.getName();
        }
        return super.getName();
    }

    @Override
    public void setName(String _name) {
        receiveExternalSetName = false;
        super.setName(_name);
    }
}
