package com.fensabex.core.workflow.model.builtin;

import com.fensabex.core.workflow.model.Variable;

/**
 * A variable unit for a variable local to its workflow; it keeps its title.
 */
public class LocalVariableUnit extends VariableUnit {

    public LocalVariableUnit(String _uuid, Variable<?> _variable) {
        super(_uuid, _variable);
    }
}
