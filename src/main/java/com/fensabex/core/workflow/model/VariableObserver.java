package com.fensabex.core.workflow.model;

import com.fensabex.core.lib.Observer;

/**
 * Observer of variables, ports and units. Every notification it receives carries a
 * {@link ChangeData}. Units use the same ChangeData and ChangeType (see {@link UnitObserver}).
 */
@FunctionalInterface
public interface VariableObserver extends Observer {

    enum ChangeType {
        NAME_CHANGED, VALUE_CHANGED, STATUS_CHANGED, PORTS_CHANGED, PORTS_REBUILT, PORT_NAMES_CHANGED
    }

    final class ChangeData {

        private final ChangeType type;
        private final Variable<?> variable;
        private final Unit unit;

        private ChangeData(ChangeType _type, Variable<?> _variable, Unit _unit) {
            type = _type;
            variable = _variable;
            unit = _unit;
        }

        /** A change of a variable or port. */
        public static ChangeData ofVariable(ChangeType _type, Variable<?> _variable) {
            return new ChangeData(_type, _variable, null);
        }

        /** A change of a unit (name or ports). */
        public static ChangeData ofUnit(ChangeType _type, Unit _unit) {
            return new ChangeData(_type, null, _unit);
        }

        public ChangeType getType() {
            return type;
        }

        public Variable<?> getVariable() {
            return variable;
        }

        public Unit getUnit() {
            return unit;
        }
    }
}
