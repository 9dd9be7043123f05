package com.fensabex.core.workflow.model.port;

import com.fensabex.core.workflow.model.Port;
import com.fensabex.core.workflow.model.VariableType;

/**
 * A STRING port, optionally holding a password (shown masked).
 */
public class StringPort extends Port<String> {

    private final boolean password;

    public StringPort(String _name, String _value) {
        this(_name, _value, false);
    }

    public StringPort(String _name, String _value, boolean _password) {
        super(_name, VariableType.STRING, _value);
        password = _password;
    }

    @Override
    public boolean isPasswordStringPort() {
        return password;
    }

    /** One _mask character per character of the value; empty for a null or empty value. */
    public String getPasswordString(char _mask) {
        String value = get();
        if (value == null) {
            return "";
        }
        return String.valueOf(_mask).repeat(value.length());
    }

    @Override
    protected Port<?> createMirror(String _name) {
        return new StringPort(_name, get(), password);
    }
}
