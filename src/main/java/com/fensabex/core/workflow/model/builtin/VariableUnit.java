package com.fensabex.core.workflow.model.builtin;

import com.fensabex.core.workflow.model.Port;
import com.fensabex.core.workflow.model.Unit;
import com.fensabex.core.workflow.model.Variable;
import com.fensabex.core.workflow.model.VariableObserver;
import com.fensabex.core.workflow.model.VariableObserver.ChangeData;

/**
 * Shows a variable in the workflow: one output port of the variable's type that follows the
 * variable's value and name.
 */
public class VariableUnit extends Unit {

    private final Variable<?> variable;
    private final Port<?> variablePort;

    private final VariableObserver variableObserver = (o, arg) -> {
        ChangeData data = (ChangeData) arg;
        switch (data.getType()) {
        case VALUE_CHANGED:
            copyValue();
            break;
        case NAME_CHANGED:
            getVariablePort().setName(data.getVariable().getName());
            setName(data.getVariable().getName());
            break;
        default:
            break;
        }
    };

    /**
     * @param _uuid     kept as given (a random one if null)
     * @param _variable the variable shown
     */
    public VariableUnit(String _uuid, Variable<?> _variable) {
        super(_uuid, _variable.getName(), "Variable");
        variable = _variable;
        variablePort = addOutputPort(Port.ofType(_variable.getName(), _variable.getType()));
        copyValue();
        _variable.addObserver(variableObserver);
    }

    private void copyValue() {
        variablePort.setConverted(variable.get());
    }

    public Variable<?> getVariableRef() {
        return variable;
    }

    public Port<?> getVariablePort() {
        return variablePort;
    }
}
