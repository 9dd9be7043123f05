package com.fensabex.core.workflow.model.port.index;

import javax.swing.AbstractListModel;

/**
 * The choices of an {@link IndexPort}. A dynamic model computes its choices on demand, in
 * {@link #fireContentsUpdate()}.
 */
public abstract class IndexPortModel extends AbstractListModel<Object> {

    private static final long serialVersionUID = 1L;

    protected IndexPortModel() {
    }

    /** The text shown for the choice at _index. */
    public abstract String getElementNameAt(int _index);

    public boolean isDynamic() {
        return false;
    }

    /** Tells the listeners that all choices may have changed. */
    public void fireContentsUpdate() {
        fireContentsChanged(this, 0, Math.max(0, getSize() - 1));
    }
}
