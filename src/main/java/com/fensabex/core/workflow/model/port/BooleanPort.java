/*
 * A port fixed to the BOOLEAN type, whose value starts as the constructor's flag.
 */
package com.fensabex.core.workflow.model.port;

import com.fensabex.core.workflow.model.Port;
import com.fensabex.core.workflow.model.VariableType;

/**
 * A BOOLEAN port.
 */
public class BooleanPort extends Port<Boolean> {

    public BooleanPort(String _name, boolean _value) {
        super(_name, VariableType.BOOLEAN, _value);
    }
}
