package com.fensabex.core.workflow.model;

import com.fensabex.core.lib.Observable;
import com.fensabex.core.lib.Observer;
import com.fensabex.core.workflow.model.VariableObserver.ChangeData;
import com.fensabex.core.workflow.model.VariableObserver.ChangeType;
import com.fensabex.core.workflow.model.port.index.IndexPort;
import com.fensabex.core.workflow.model.unit.exposing.ExposedFunction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * A unit of a workflow with its input and output ports. The port lists are live and guarded by
 * the unit's monitor ({@code synchronized (unit)}). Observers get {@link ChangeData} with
 * getUnit() == this: NAME_CHANGED on a rename, PORTS_REBUILT when ports are added, removed or
 * change visibility, PORT_NAMES_CHANGED when a port is renamed.
 */
public class Unit extends Observable {

    /** UID of the INDEX port that lists the unit's exposed functions. */
    public static final long EXPOSED_FUNCTION_PORT_UID = -1;

    private final String uuid;
    private volatile String name;
    private final String unitName;
    private final ArrayList<Port<?>> inputPorts = new ArrayList<>();
    private final ArrayList<Port<?>> outputPorts = new ArrayList<>();
    private final List<UnitCategory> categories = new CopyOnWriteArrayList<>();
    private volatile Workflow workflow;
    private volatile boolean deprecated;
    private long nextUID = 1;

    private final Map<Variable<?>, Consumer<Variable<?>>> valueListeners = new ConcurrentHashMap<>();
    private final VariableObserver valueListenerObserver = (o, arg) -> {
        ChangeData data = (ChangeData) arg;
        if (data.getType() == ChangeType.VALUE_CHANGED) {
            Consumer<Variable<?>> listener = valueListeners.get(data.getVariable());
            if (listener != null) {
                listener.accept(data.getVariable());
            }
        }
    };

    /**
     * @param _uuid     kept as given (a random one if null)
     * @param _name     the name shown as the node title
     * @param _unitName the name of the unit type
     */
    public Unit(String _uuid, String _name, String _unitName) {
        uuid = _uuid == null ? UUID.randomUUID().toString() : _uuid;
        name = _name == null ? "" : _name;
        unitName = _unitName == null ? "" : _unitName;
    }

    /** A unit whose type name is its name. */
    public Unit(String _uuid, String _name) {
        this(_uuid, _name, _name);
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String _name) {
        String newName = _name == null ? "" : _name;
        if (newName.equals(name)) {
            return;
        }
        name = newName;
        notifyUnitChange(ChangeType.NAME_CHANGED);
    }

    public String getUnitName() {
        return unitName;
    }

    public boolean isDeprecated() {
        return deprecated;
    }

    public void setDeprecated(boolean _deprecated) {
        deprecated = _deprecated;
    }

    /** False: no unit here is static; a unit type that is may override this. */
    public boolean isStatic() {
        return false;
    }

    public Iterable<UnitCategory> getCategories() {
        return Collections.unmodifiableList(categories);
    }

    public void addCategory(UnitCategory _category) {
        if (_category != null) {
            categories.add(_category);
        }
    }

    /** The live input list; hold the unit's monitor while reading or changing it. */
    public ArrayList<Port<?>> getInputPorts() {
        return inputPorts;
    }

    /** The live output list; hold the unit's monitor while reading or changing it. */
    public ArrayList<Port<?>> getOutputPorts() {
        return outputPorts;
    }

    /** Appends an input port and sends PORTS_REBUILT. @return the port */
    public <P extends Port<?>> P addInputPort(P _port) {
        return addPort(_port, true);
    }

    /** Appends an output port and sends PORTS_REBUILT. @return the port */
    public <P extends Port<?>> P addOutputPort(P _port) {
        return addPort(_port, false);
    }

    private <P extends Port<?>> P addPort(P _port, boolean _input) {
        if (_port.getUnitReference() != null) {
            throw new IllegalArgumentException("port " + _port.getName() + " already belongs to a unit");
        }
        synchronized (this) {
            if (_port.uid == 0) {
                _port.uid = nextUID++;
            } else if (_port.uid >= nextUID) {
                nextUID = _port.uid + 1;
            }
            _port.attach(this, _input);
            (_input ? inputPorts : outputPorts).add(_port);
        }
        portsRebuilt();
        return _port;
    }

    /**
     * Adds the input port listing the given exposed functions (UID
     * {@link #EXPOSED_FUNCTION_PORT_UID}), whose choices the editor turns into synthetic units.
     */
    public IndexPort addExposedFunctionPort(List<ExposedFunction> _functions) {
        IndexPort port = new IndexPort("Functions", _functions);
        ((Port<?>) port).uid = EXPOSED_FUNCTION_PORT_UID;
        return addInputPort(port);
    }

    /** Removes the port from its list and sends PORTS_REBUILT; its connections are not touched. */
    public boolean removePort(Port<?> _port) {
        boolean removed;
        synchronized (this) {
            removed = inputPorts.remove(_port) || outputPorts.remove(_port);
        }
        if (removed) {
            portsRebuilt();
        }
        return removed;
    }

    private void portsRebuilt() {
        notifyUnitChange(ChangeType.PORTS_REBUILT);
        Workflow wf = workflow;
        if (wf != null) {
            wf.resolvePendingConnections();
        }
    }

    /** Inputs first, then outputs; null if no port has the UID. */
    public synchronized Port<?> findPortByUID(long _uid) {
        for (Port<?> port : inputPorts) {
            if (port.getUID() == _uid) {
                return port;
            }
        }
        for (Port<?> port : outputPorts) {
            if (port.getUID() == _uid) {
                return port;
            }
        }
        return null;
    }

    public synchronized boolean hasDefaultInputTrigger() {
        return getDefaultInputTrigger() != null;
    }

    public synchronized boolean isDefaultInputTriggerConnected() {
        Port<?> trigger = getDefaultInputTrigger();
        return trigger != null && trigger.isWired();
    }

    private Port<?> getDefaultInputTrigger() {
        for (Port<?> port : inputPorts) {
            if (port.isDefaultInputTrigger()) {
                return port;
            }
        }
        return null;
    }

    public Workflow getWorkflow() {
        return workflow;
    }

    void setWorkflow(Workflow _workflow) {
        workflow = _workflow;
    }

    /** True once the unit's workflow has been started. */
    public boolean isStartedUp() {
        Workflow wf = workflow;
        return wf != null && wf.isStartedUp();
    }

    /** A unit type's own node for the view, or null for the default node. */
    public IUnitVisualizer getUnitNode(IWorkflowVisualizer _view, Unit _unit) {
        return null;
    }

    /**
     * Calls _listener on each VALUE_CHANGED of _var (on the notifying thread). One listener per
     * variable: a new one replaces the old, null removes it.
     */
    public void setValueChangeListener(Variable<?> _var, Consumer<Variable<?>> _listener) {
        if (_var == null) {
            return;
        }
        if (_listener == null) {
            valueListeners.remove(_var);
            _var.removeObserver(valueListenerObserver);
        } else {
            valueListeners.put(_var, _listener);
            _var.addObserver(valueListenerObserver);
        }
    }

    /** True if the ports of this unit are the workflow's published ports. */
    protected boolean hasPublishedPorts() {
        return false;
    }

    protected void notifyUnitChange(ChangeType _type) {
        notifyObservers(ChangeData.ofUnit(_type, this));
    }

    /** Removal from the workflow: the unit's visualizers dispose themselves. */
    void disposeVisualizers() {
        for (Observer observer : getObservers()) {
            if (observer instanceof IUnitVisualizer) {
                ((IUnitVisualizer) observer).unitDispose(this);
            }
        }
    }

    @Override
    public String toString() {
        return name + " (" + uuid + ")";
    }
}
