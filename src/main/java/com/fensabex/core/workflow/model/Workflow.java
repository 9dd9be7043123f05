package com.fensabex.core.workflow.model;

import com.fensabex.core.lib.Logging;
import com.fensabex.core.lib.Observable;
import com.fensabex.core.workflow.model.IWorkflowObserver.UpdateData;
import com.fensabex.core.workflow.model.IWorkflowObserver.UpdateType;
import com.fensabex.core.workflow.model.builtin.PublishedInputs;
import com.fensabex.core.workflow.model.builtin.PublishedOutputs;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * A workflow: its units (the {@link PublishedInputs} and {@link PublishedOutputs} units always
 * among them) and the connections between their ports. Observers get {@link UpdateData}:
 * UNIT_ADDED, UNIT_REMOVED, CONNECTION_ADDED, CONNECTION_REMOVED.
 */
public class Workflow extends Observable {

    private final String uuid;
    private final String name;
    private volatile Project project;
    private volatile boolean startedUp;

    private final List<Unit> units = new CopyOnWriteArrayList<>();
    private final List<PortConnection> connections = new CopyOnWriteArrayList<>();
    private final List<PendingConnection> pendingConnections = new CopyOnWriteArrayList<>();
    private final PublishedInputs publishedInputs;
    private final PublishedOutputs publishedOutputs;

    /**
     * Creates the workflow with its published units, whose uuids are derived from the workflow's
     * (uuid + "-published-inputs", uuid + "-published-outputs").
     *
     * @param _uuid kept as given (a random one if null)
     * @param _name the display name
     */
    public Workflow(String _uuid, String _name) {
        uuid = _uuid == null ? UUID.randomUUID().toString() : _uuid;
        name = _name == null ? "" : _name;
        publishedInputs = new PublishedInputs(uuid + "-published-inputs");
        publishedOutputs = new PublishedOutputs(uuid + "-published-outputs");
        ((Unit) publishedInputs).setWorkflow(this);
        ((Unit) publishedOutputs).setWorkflow(this);
        units.add(publishedInputs);
        units.add(publishedOutputs);
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public Project getProject() {
        return project;
    }

    public void setProject(Project _project) {
        project = _project;
    }

    /** Marks the workflow as running; from then on its units report isStartedUp(). */
    public void startUp() {
        startedUp = true;
    }

    public boolean isStartedUp() {
        return startedUp;
    }

    public PublishedInputs getPublishedInputs() {
        return publishedInputs;
    }

    public PublishedOutputs getPublishedOutputs() {
        return publishedOutputs;
    }

    /** The live list of all units; safe to iterate while it changes. */
    public List<Unit> getUnitsReference() {
        return units;
    }

    /** All connections; iterating walks a snapshot. */
    public List<PortConnection> getPortConnections() {
        return Collections.unmodifiableList(connections);
    }

    /**
     * Adds the unit, sends UNIT_ADDED and makes pending connections that can now be made.
     *
     * @return the unit
     */
    public <U extends Unit> U addUnit(U _unit) {
        Workflow owner = _unit.getWorkflow();
        if (owner != null && owner != this) {
            throw new IllegalArgumentException("unit " + _unit.getName() + " belongs to another workflow");
        }
        synchronized (this) {
            if (units.contains(_unit)) {
                return _unit;
            }
            _unit.setWorkflow(this);
            units.add(_unit);
        }
        notifyObservers(new UpdateData(UpdateType.UNIT_ADDED, _unit));
        resolvePendingConnections();
        return _unit;
    }

    /**
     * Removes the unit: its connections go (CONNECTION_REMOVED each), then the unit leaves the
     * list, its visualizers are disposed on the calling thread, UNIT_REMOVED is sent and the
     * unit's observers are dropped. The published units cannot be removed.
     */
    public void removeUnit(Unit _unit) {
        if (_unit == null || _unit == publishedInputs || _unit == publishedOutputs) {
            return;
        }
        if (!units.contains(_unit)) {
            return;
        }
        List<PortConnection> removed;
        synchronized (this) {
            removed = takeConnections(pc -> pc.getSourceUnit() == _unit || pc.getTargetUnit() == _unit);
            units.remove(_unit);
            pendingConnections.removeIf(p -> Objects.equals(p.getSourceUnitUuid(), _unit.getUuid())
                    || Objects.equals(p.getTargetUnitUuid(), _unit.getUuid()));
        }
        for (PortConnection pc : removed) {
            notifyObservers(new UpdateData(UpdateType.CONNECTION_REMOVED, pc));
        }
        _unit.disposeVisualizers();
        notifyObservers(new UpdateData(UpdateType.UNIT_REMOVED, _unit));
        _unit.deleteObservers();
        _unit.setWorkflow(null);
    }

    /** Every synthetic unit of this workflow whose parent is _parent. */
    public List<SyntheticUnit> getSyntheticUnits(Unit _parent) {
        List<SyntheticUnit> result = new ArrayList<>();
        for (Unit unit : units) {
            if (unit instanceof SyntheticUnit && ((SyntheticUnit) unit).getParentUnit() == _parent) {
                result.add((SyntheticUnit) unit);
            }
        }
        return result;
    }

    /**
     * Connects an output port to an input port (given in either order). Sets both ports wired and,
     * if _notify, sends CONNECTION_ADDED.
     *
     * @return the connection, or null for null or equal ports, equal directions, ports of one
     *         unit or of units not in this workflow, incompatible ports, or an existing connection
     */
    public PortConnection createPortConnection(Port<?> _src, Port<?> _dst, boolean _notify) {
        if (_src == null || _dst == null || _src == _dst || _src.isInput() == _dst.isInput()) {
            return null;
        }
        Port<?> src = _src.isInput() ? _dst : _src;
        Port<?> dst = _src.isInput() ? _src : _dst;
        Unit srcUnit = src.getUnitReference();
        Unit dstUnit = dst.getUnitReference();
        if (srcUnit == null || dstUnit == null || srcUnit == dstUnit || srcUnit.getWorkflow() != this
                || dstUnit.getWorkflow() != this || !dst.isCompatible(src)) {
            return null;
        }
        PortConnection pc;
        synchronized (this) {
            for (PortConnection existing : connections) {
                if (existing.getSourcePort() == src && existing.getTargetPort() == dst) {
                    return null;
                }
            }
            pc = new PortConnection(src, dst);
            connections.add(pc);
            src.setWired(true);
            dst.setWired(true);
        }
        if (_notify) {
            notifyObservers(new UpdateData(UpdateType.CONNECTION_ADDED, pc));
        }
        return pc;
    }

    /** Removes every connection of the port; the port stays. */
    public void removePortConnections(Port<?> _port) {
        removePortConnections(_port, false);
    }

    /**
     * Removes every connection with _port at either end, updates the wired flags of the ports
     * involved and sends CONNECTION_REMOVED for each. If _removePort and the port is a published
     * port (other than a published unit's default trigger), the port also leaves its unit
     * (PORTS_REBUILT).
     */
    public void removePortConnections(Port<?> _port, boolean _removePort) {
        if (_port == null) {
            return;
        }
        List<PortConnection> removed = takeConnections(
                pc -> pc.getSourcePort() == _port || pc.getTargetPort() == _port);
        for (PortConnection pc : removed) {
            notifyObservers(new UpdateData(UpdateType.CONNECTION_REMOVED, pc));
        }
        Unit unit = _port.getUnitReference();
        // the published units keep their slot-0 triggers
        if (_removePort && unit != null && _port.isPublished() && !_port.isDefaultInputTrigger()
                && !_port.isDefaultOutputTrigger()) {
            unit.removePort(_port);
        }
    }

    /**
     * Removes the connections that match and recomputes the wired flags of their ports.
     *
     * @return the removed connections
     */
    private synchronized List<PortConnection> takeConnections(Predicate<PortConnection> _match) {
        List<PortConnection> removed = new ArrayList<>();
        for (PortConnection pc : connections) {
            if (_match.test(pc)) {
                removed.add(pc);
            }
        }
        connections.removeAll(removed);
        for (PortConnection pc : removed) {
            pc.getSourcePort().setWired(isConnected(pc.getSourcePort()));
            pc.getTargetPort().setWired(isConnected(pc.getTargetPort()));
        }
        return removed;
    }

    private boolean isConnected(Port<?> _port) {
        for (PortConnection pc : connections) {
            if (pc.getSourcePort() == _port || pc.getTargetPort() == _port) {
                return true;
            }
        }
        return false;
    }

    /**
     * Publishes an input port: adds to the PublishedInputs unit an output port of the same type
     * (name made unique, current value copied), unconnected.
     *
     * @return the new port, or null for null or ANY ports
     */
    public Port<?> addPublishedInput(Port<?> _port) {
        return addPublished(_port, publishedInputs, false);
    }

    /** The mirror of {@link #addPublishedInput(Port)}: a new input port on PublishedOutputs. */
    public Port<?> addPublishedOutput(Port<?> _port) {
        return addPublished(_port, publishedOutputs, true);
    }

    private Port<?> addPublished(Port<?> _port, Unit _published, boolean _asInput) {
        if (_port == null || _port.isOfType(VariableType.ANY)) {
            return null;
        }
        Port<?> mirror = _port.createMirror(uniquePortName(_published, _port.getName()));
        return _asInput ? _published.addInputPort(mirror) : _published.addOutputPort(mirror);
    }

    private static String uniquePortName(Unit _unit, String _name) {
        Set<String> names = new HashSet<>();
        synchronized (_unit) {
            _unit.getInputPorts().forEach(p -> names.add(p.getName()));
            _unit.getOutputPorts().forEach(p -> names.add(p.getName()));
        }
        String candidate = _name;
        for (int i = 2; names.contains(candidate); i++) {
            candidate = _name + " " + i;
        }
        return candidate;
    }

    /**
     * Records a connection to make once both ports exist and makes it at once if they do.
     * Pending connections are tried again whenever a unit is added or a unit's ports change.
     */
    public void addPendingConnection(PendingConnection _pc) {
        if (_pc == null) {
            return;
        }
        if (_pc.getWorkflow() != null && _pc.getWorkflow() != this) {
            Logging.error("pending connection of another workflow ignored");
            return;
        }
        pendingConnections.add(_pc);
        resolvePendingConnections();
    }

    void resolvePendingConnections() {
        for (PendingConnection pc : pendingConnections) {
            Unit srcUnit = findUnit(pc.getSourceUnitUuid());
            Unit dstUnit = findUnit(pc.getTargetUnitUuid());
            if (srcUnit == null || dstUnit == null) {
                continue;
            }
            Port<?> src = srcUnit.findPortByUID(pc.getSourcePortUID());
            Port<?> dst = dstUnit.findPortByUID(pc.getTargetPortUID());
            // only the caller that takes the entry out makes the connection
            if (src != null && dst != null && pendingConnections.remove(pc)) {
                if (createPortConnection(src, dst, true) == null) {
                    Logging.error("pending connection could not be made: " + src.getName() + " -> " + dst.getName());
                }
            }
        }
    }

    private Unit findUnit(String _uuid) {
        for (Unit unit : units) {
            if (unit.getUuid().equals(_uuid)) {
                return unit;
            }
        }
        return null;
    }

    /**
     * Runs the flow from _start: each unit reached copies the values of its data outputs to the
     * connected inputs and fires its output triggers (true, then false), except fail triggers;
     * each connected input trigger is fired the same way and its unit run next. Every unit runs
     * at most once per call.
     */
    public void doExecute(Unit _start) {
        if (_start == null) {
            return;
        }
        Set<Unit> ran = new HashSet<>();
        Deque<Unit> queue = new ArrayDeque<>();
        queue.add(_start);
        while (!queue.isEmpty()) {
            Unit unit = queue.poll();
            if (!ran.add(unit)) {
                continue;
            }
            List<Port<?>> outputs;
            synchronized (unit) {
                outputs = new ArrayList<>(unit.getOutputPorts());
            }
            for (Port<?> out : outputs) {
                if (!out.isTrigger()) {
                    for (PortConnection pc : connectionsFrom(out)) {
                        copyValue(out, pc.getTargetPort());
                    }
                }
            }
            for (Port<?> out : outputs) {
                if (out.isTrigger() && !out.isDefaultFailTrigger()) {
                    out.fire();
                    for (PortConnection pc : connectionsFrom(out)) {
                        pc.getTargetPort().fire();
                        queue.add(pc.getTargetUnit());
                    }
                }
            }
        }
    }

    private List<PortConnection> connectionsFrom(Port<?> _port) {
        List<PortConnection> result = new ArrayList<>();
        for (PortConnection pc : connections) {
            if (pc.getSourcePort() == _port) {
                result.add(pc);
            }
        }
        return result;
    }

    private static void copyValue(Port<?> _from, Port<?> _to) {
        try {
            // sent even when unchanged, so every run shows the data flow
            _to.setConverted(_from.get(), true);
        } catch (IllegalArgumentException | ClassCastException e) {
            Logging.error("value of " + _from.getName() + " does not fit " + _to.getName());
        }
    }

    @Override
    public String toString() {
        return name + " (" + uuid + ")";
    }
}
