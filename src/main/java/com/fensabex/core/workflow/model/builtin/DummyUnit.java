package com.fensabex.core.workflow.model.builtin;

import com.fensabex.core.workflow.model.Unit;

/**
 * Placeholder for a unit that could not be created; keeps the uuid and name of the missing unit.
 */
public class DummyUnit extends Unit {

    /**
     * @param _uuid     the missing unit's uuid
     * @param _name     the missing unit's name
     * @param _unitName the missing unit's type name
     */
    public DummyUnit(String _uuid, String _name, String _unitName) {
        super(_uuid, _name, _unitName);
    }
}
