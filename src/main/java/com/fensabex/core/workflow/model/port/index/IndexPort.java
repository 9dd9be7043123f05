package com.fensabex.core.workflow.model.port.index;

import com.fensabex.core.workflow.model.Port;
import com.fensabex.core.workflow.model.VariableType;

import java.util.ArrayList;
import java.util.List;

/**
 * An INDEX port: its value is the index of the selected choice of its model.
 */
public class IndexPort extends Port<Integer> {

    private final IndexPortModel model;

    public IndexPort(String _name, IndexPortModel _model) {
        super(_name, VariableType.INDEX, 0);
        model = _model;
    }

    /** A port choosing among the given elements, named by their toString(). */
    public IndexPort(String _name, List<?> _elements) {
        this(_name, new ListModel(_elements));
    }

    public IndexPortModel getModel() {
        return model;
    }

    /** The name of the selected choice, or the index if there is none. */
    @Override
    protected String toText(Integer _index) {
        if (_index >= 0 && _index < model.getSize()) {
            return model.getElementNameAt(_index);
        }
        return String.valueOf(_index);
    }

    @Override
    protected Port<?> createMirror(String _name) {
        IndexPort mirror = new IndexPort(_name, model);
        mirror.set(get());
        return mirror;
    }

    private static final class ListModel extends IndexPortModel {

        private static final long serialVersionUID = 1L;

        private final List<Object> elements;

        ListModel(List<?> _elements) {
            elements = new ArrayList<>(_elements);
        }

        @Override
        public String getElementNameAt(int _index) {
            return String.valueOf(elements.get(_index));
        }

        @Override
        public int getSize() {
            return elements.size();
        }

        @Override
        public Object getElementAt(int _index) {
            return elements.get(_index);
        }
    }
}
