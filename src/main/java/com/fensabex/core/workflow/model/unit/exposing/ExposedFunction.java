package com.fensabex.core.workflow.model.unit.exposing;

/**
 * A function a unit exposes; the editor makes a
 * {@link com.fensabex.core.workflow.model.SyntheticUnit} for it.
 */
public class ExposedFunction {

    private final String id;
    private final String name;

    /**
     * @param _id   identifies the function within its unit
     * @param _name the display name
     */
    public ExposedFunction(String _id, String _name) {
        id = _id;
        name = _name == null ? "" : _name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
