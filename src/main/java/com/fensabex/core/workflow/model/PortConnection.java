package com.fensabex.core.workflow.model;

/**
 * A connection from an output port (source) to an input port (target). Made by
 * {@link Workflow#createPortConnection(Port, Port, boolean)}; equality is identity.
 */
public class PortConnection {

    private final Port<?> sourcePort;
    private final Port<?> targetPort;

    PortConnection(Port<?> _sourcePort, Port<?> _targetPort) {
        sourcePort = _sourcePort;
        targetPort = _targetPort;
    }

    public Port<?> getSourcePort() {
        return sourcePort;
    }

    public Port<?> getTargetPort() {
        return targetPort;
    }

    public Unit getSourceUnit() {
        return sourcePort.getUnitReference();
    }

    public Unit getTargetUnit() {
        return targetPort.getUnitReference();
    }

    @Override
    public String toString() {
        return getSourceUnit().getName() + "." + sourcePort.getName() + " -> " + getTargetUnit().getName() + "."
                + targetPort.getName();
    }
}
