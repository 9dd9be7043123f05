/*
 * Defines what workflow observers receive: an UpdateData that pairs a change kind with either the
 * affected unit or the affected connection. Each public constructor fills one of these and leaves
 * the other null, so readers should branch on getType() before reading a getter.
 */
package com.fensabex.core.workflow.model;

import com.fensabex.core.lib.Observer;

/**
 * Observer of a workflow; receives {@link UpdateData}.
 */
public interface IWorkflowObserver extends Observer {

    enum UpdateType {
        UNIT_ADDED, UNIT_REMOVED, CONNECTION_ADDED, CONNECTION_REMOVED
    }

    final class UpdateData {

        private final UpdateType type;
        private final Unit unit;
        private final PortConnection portConnection;

        public UpdateData(UpdateType _type, Unit _unit) {
            this(_type, _unit, null);
        }

        public UpdateData(UpdateType _type, PortConnection _portConnection) {
            this(_type, null, _portConnection);
        }

        /**
         * Nothing checks that the type matches the reference that was given.
         */
        private UpdateData(UpdateType _type, Unit _unit, PortConnection _portConnection) {
            type = _type;
            unit = _unit;
            portConnection = _portConnection;
        }

        public UpdateType getType() {
            return type;
        }

        public Unit getUnit() {
            return unit;
        }

        public PortConnection getPortConnection() {
            return portConnection;
        }
    }
}
