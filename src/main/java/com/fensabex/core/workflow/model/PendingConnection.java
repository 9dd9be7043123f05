/*
 * Records a connection to be made later. Each end is named by its unit's uuid and a port UID
 * within that unit rather than by object, so the connection can be kept before those ports exist.
 * It is immutable and built only through create, with the target workflow stored alongside.
 */
package com.fensabex.core.workflow.model;

/**
 * A connection to make once both ports exist, given by unit uuids and port UIDs. See
 * {@link Workflow#addPendingConnection(PendingConnection)}.
 */
public final class PendingConnection {

    private final Workflow workflow;
    private final String sourceUnitUuid;
    private final long sourcePortUID;
    private final String targetUnitUuid;
    private final long targetPortUID;

    private PendingConnection(Workflow _workflow, String _sourceUnitUuid, long _sourcePortUID, String _targetUnitUuid,
            long _targetPortUID) {
        workflow = _workflow;
        sourceUnitUuid = _sourceUnitUuid;
        sourcePortUID = _sourcePortUID;
        targetUnitUuid = _targetUnitUuid;
        targetPortUID = _targetPortUID;
    }

    /**
     * Arguments are stored unchecked; port UIDs are the ones Unit hands out from 1 upward, or -1
     * for the exposed-function port.
     */
    public static PendingConnection create(Workflow _workflow, String _sourceUnitUuid, long _sourcePortUID,
            String _targetUnitUuid, long _targetPortUID) {
        return new PendingConnection(_workflow, _sourceUnitUuid, _sourcePortUID, _targetUnitUuid, _targetPortUID);
    }

    public Workflow getWorkflow() {
        return workflow;
    }

    public String getSourceUnitUuid() {
        return sourceUnitUuid;
    }

    public long getSourcePortUID() {
        return sourcePortUID;
    }

    public String getTargetUnitUuid() {
        return targetUnitUuid;
    }

    public long getTargetPortUID() {
        return targetPortUID;
    }
}
