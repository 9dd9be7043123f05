package com.fensabex.core.workflow.model;

/**
 * A named category of units, e.g. "Event" or "Flow Control".
 */
public class UnitCategory {

    private final String name;

    public UnitCategory(String _name) {
        name = _name == null ? "" : _name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
