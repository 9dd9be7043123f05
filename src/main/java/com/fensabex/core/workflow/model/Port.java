package com.fensabex.core.workflow.model;

import com.fensabex.core.workflow.model.VariableObserver.ChangeType;
import com.fensabex.core.workflow.model.port.BooleanPort;
import com.fensabex.core.workflow.model.port.ImagePort;
import com.fensabex.core.workflow.model.port.StringPort;
import com.fensabex.core.workflow.model.port.index.IndexPort;

import java.awt.Color;
import java.util.List;

/**
 * An input or output of a unit. A port belongs to one unit once added with
 * {@link Unit#addInputPort(Port)} or {@link Unit#addOutputPort(Port)}, which also gives it a UID
 * unique in the unit. Its wired flag is kept by the workflow's connections.
 * <p>
 * IMAGE ports are {@link ImagePort}s and INDEX ports {@link IndexPort}s; use
 * {@link #ofType(String, long)} to get the right class for a type.
 *
 * @param <T> the Java type of the value
 */
public class Port<T> extends Variable<T> {

    volatile long uid;
    private volatile Unit unit;
    private volatile boolean input;
    private volatile boolean wired;
    private volatile boolean workflowVisible = true;
    private volatile boolean inspectorVisible = true;
    private volatile boolean defaultInputTrigger;
    private volatile boolean defaultOutputTrigger;
    private volatile boolean defaultFailTrigger;

    public Port(String _name, long _type, T _value) {
        super(_name, _type, _value);
        if ((_type == VariableType.IMAGE && !(this instanceof ImagePort))
                || (_type == VariableType.INDEX && !(this instanceof IndexPort))) {
            throw new IllegalArgumentException("IMAGE and INDEX ports must be ImagePort and IndexPort");
        }
    }

    /**
     * A new port of the class that fits the type: BooleanPort, StringPort, ImagePort, IndexPort
     * (without choices) or a plain Port, with a default value (false, 0, "", black or null).
     */
    public static Port<?> ofType(String _name, long _type) {
        if (_type == VariableType.BOOLEAN) {
            return new BooleanPort(_name, false);
        }
        if (_type == VariableType.STRING) {
            return new StringPort(_name, "");
        }
        if (_type == VariableType.IMAGE) {
            return new ImagePort(_name);
        }
        if (_type == VariableType.INDEX) {
            return new IndexPort(_name, List.of());
        }
        if (_type == VariableType.TRIGGER) {
            return new Port<>(_name, _type, Boolean.FALSE);
        }
        if (_type == VariableType.INTEGER) {
            return new Port<>(_name, _type, 0);
        }
        if (_type == VariableType.LONG) {
            return new Port<>(_name, _type, 0L);
        }
        if (_type == VariableType.DOUBLE) {
            return new Port<>(_name, _type, 0.0);
        }
        if (_type == VariableType.URL) {
            return new Port<>(_name, _type, "");
        }
        if (_type == VariableType.COLOR) {
            return new Port<>(_name, _type, Color.BLACK);
        }
        return new Port<Object>(_name, _type, null);
    }

    /**
     * A new port like this one, for a published unit: same class and type, the given name, the
     * current value. Subclasses keep their own settings (choices, password flag).
     */
    protected Port<?> createMirror(String _name) {
        Port<?> mirror = ofType(_name, getType());
        mirror.setConverted(get());
        return mirror;
    }

    public long getUID() {
        return uid;
    }

    public Unit getUnitReference() {
        return unit;
    }

    void attach(Unit _unit, boolean _input) {
        unit = _unit;
        input = _input;
    }

    /** True for ports in the unit's input list. */
    public boolean isInput() {
        return input;
    }

    public boolean isTrigger() {
        return getType() == VariableType.TRIGGER;
    }

    /** True while some connection of the workflow uses this port. */
    public boolean isWired() {
        return wired;
    }

    void setWired(boolean _wired) {
        wired = _wired;
    }

    /** True for the ports of the PublishedInputs and PublishedOutputs units. */
    public boolean isPublished() {
        Unit u = unit;
        return u != null && u.hasPublishedPorts();
    }

    public boolean isPasswordStringPort() {
        return false;
    }

    public boolean isWorkflowVisible() {
        return workflowVisible;
    }

    /** A port that is not workflow-visible gets no pin; a change rebuilds the unit's ports. */
    public void setWorkflowVisible(boolean _visible) {
        if (workflowVisible != _visible) {
            workflowVisible = _visible;
            portsRebuilt();
        }
    }

    public boolean isInspectorVisible() {
        return inspectorVisible;
    }

    /** A port that is not inspector-visible shows a label instead of an edit control. */
    public void setInspectorVisible(boolean _visible) {
        if (inspectorVisible != _visible) {
            inspectorVisible = _visible;
            portsRebuilt();
        }
    }

    public boolean isDefaultInputTrigger() {
        return defaultInputTrigger;
    }

    public void setDefaultInputTrigger(boolean _flag) {
        defaultInputTrigger = _flag;
    }

    public boolean isDefaultOutputTrigger() {
        return defaultOutputTrigger;
    }

    public void setDefaultOutputTrigger(boolean _flag) {
        defaultOutputTrigger = _flag;
    }

    public boolean isDefaultFailTrigger() {
        return defaultFailTrigger;
    }

    public void setDefaultFailTrigger(boolean _flag) {
        defaultFailTrigger = _flag;
    }

    /**
     * Called on an input port with an output port: whether a connection from _other to this
     * port is allowed. Triggers connect only to triggers; otherwise equal types, ANY on either
     * side, or a STRING target (which takes any data as text) are compatible.
     */
    public boolean isCompatible(Port<?> _other) {
        if (_other == null) {
            return false;
        }
        long mine = getType();
        long theirs = _other.getType();
        if (mine == theirs) {
            return true;
        }
        if (mine == VariableType.TRIGGER || theirs == VariableType.TRIGGER) {
            return false;
        }
        return mine == VariableType.ANY || theirs == VariableType.ANY || mine == VariableType.STRING;
    }

    /** Sets the trigger to true and back to false; each step sends VALUE_CHANGED. */
    void fire() {
        setConverted(Boolean.TRUE);
        setConverted(Boolean.FALSE);
    }

    @Override
    protected void nameChanged() {
        Unit u = unit;
        if (u != null) {
            u.notifyUnitChange(ChangeType.PORT_NAMES_CHANGED);
        }
    }

    private void portsRebuilt() {
        Unit u = unit;
        if (u != null) {
            u.notifyUnitChange(ChangeType.PORTS_REBUILT);
        }
    }
}
