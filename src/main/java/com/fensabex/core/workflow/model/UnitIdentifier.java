package com.fensabex.core.workflow.model;

import java.util.Objects;

/**
 * Identifies a unit type: a type id and a display name. Equal when the type ids are equal.
 */
public class UnitIdentifier {

    private final String typeId;
    private final String displayName;

    public UnitIdentifier(String _typeId, String _displayName) {
        typeId = _typeId;
        displayName = _displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public boolean equals(Object _o) {
        return _o instanceof UnitIdentifier && Objects.equals(typeId, ((UnitIdentifier) _o).typeId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(typeId);
    }

    @Override
    public String toString() {
        return displayName;
    }
}
