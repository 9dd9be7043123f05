package com.fensabex.core.workflow.model;

import com.fensabex.core.lib.Colors;
import com.fensabex.core.lib.Observable;
import com.fensabex.core.workflow.model.VariableObserver.ChangeData;
import com.fensabex.core.workflow.model.VariableObserver.ChangeType;

import java.awt.Color;
import java.util.Objects;

import javax.swing.SwingUtilities;

/**
 * A named, typed value. Observers get {@link ChangeData} with getVariable() == this:
 * VALUE_CHANGED when the value changes, NAME_CHANGED on a rename, STATUS_CHANGED when enabled
 * or disabled (that one is delivered on the Swing event thread).
 *
 * @param <T> the Java type of the value; it matches the {@link VariableType}
 */
public class Variable<T> extends Observable {

    private volatile String name;
    private final long type;
    private volatile T value;
    private volatile boolean enabled = true;

    public Variable(String _name, long _type, T _value) {
        name = _name == null ? "" : _name;
        type = _type;
        value = _value;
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
        notifyChange(ChangeType.NAME_CHANGED);
        nameChanged();
    }

    /** Called after a rename has been sent to the observers. */
    protected void nameChanged() {
    }

    public long getType() {
        return type;
    }

    public boolean isOfType(long _type) {
        return type == _type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean _enabled) {
        if (enabled == _enabled) {
            return;
        }
        enabled = _enabled;
        // views change colours on this notification directly, so it goes to the event thread
        if (SwingUtilities.isEventDispatchThread()) {
            notifyChange(ChangeType.STATUS_CHANGED);
        } else {
            SwingUtilities.invokeLater(() -> notifyChange(ChangeType.STATUS_CHANGED));
        }
    }

    public T get() {
        return value;
    }

    /** Stores the value; observers get VALUE_CHANGED if it differs from the old one. */
    public void set(T _value) {
        if (Objects.equals(value, _value)) {
            return;
        }
        value = _value;
        notifyChange(ChangeType.VALUE_CHANGED);
    }

    /** Stores the value and sends VALUE_CHANGED even if it is unchanged. */
    protected void setAndNotify(T _value) {
        value = _value;
        notifyChange(ChangeType.VALUE_CHANGED);
    }

    /** The value as text, whatever the type; null when there is no value. */
    public String getStringValue() {
        T v = value;
        return v == null ? null : toText(v);
    }

    /** Text form of a value of this variable. */
    protected String toText(T _value) {
        return _value instanceof Color ? Colors.colorToStringRGBA((Color) _value) : String.valueOf(_value);
    }

    public boolean getBooleanValue() {
        return Boolean.TRUE.equals(convert(value, VariableType.BOOLEAN));
    }

    public int getIntValue() {
        T v = value;
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1 : 0;
        }
        if (v instanceof String) {
            try {
                return Integer.parseInt(((String) v).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Parses the text into this variable's type and stores it (the setter of the text fields).
     *
     * @return false if the text does not fit the type; the value is then unchanged
     */
    public boolean setStringValue(String _text) {
        try {
            setConverted(_text);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public void setBooleanValue(boolean _value) {
        setConverted(_value);
    }

    public void setIntValue(int _value) {
        setConverted(_value);
    }

    public void setLongValue(long _value) {
        setConverted(_value);
    }

    public void setDoubleValue(double _value) {
        setConverted(_value);
    }

    public void setColorValue(Color _value) {
        setConverted(_value);
    }

    /**
     * Converts _value to this variable's type and stores it.
     *
     * @throws IllegalArgumentException if the value cannot be converted
     */
    public void setConverted(Object _value) {
        setConverted(_value, false);
    }

    /** As {@link #setConverted(Object)}; with _always, VALUE_CHANGED is sent even if unchanged. */
    @SuppressWarnings("unchecked")
    void setConverted(Object _value, boolean _always) {
        T converted = (T) convert(_value, type);
        if (_always) {
            setAndNotify(converted);
        } else {
            set(converted);
        }
    }

    /** _value converted to the Java type used for the given variable type. */
    static Object convert(Object _value, long _type) {
        if (_value == null) {
            return null;
        }
        if (_type == VariableType.BOOLEAN || _type == VariableType.TRIGGER) {
            if (_value instanceof Boolean) {
                return _value;
            }
            if (_value instanceof Number) {
                return ((Number) _value).doubleValue() != 0;
            }
            return Boolean.parseBoolean(String.valueOf(_value).trim());
        }
        if (_type == VariableType.INTEGER || _type == VariableType.INDEX) {
            return (int) toLong(_value);
        }
        if (_type == VariableType.LONG) {
            return toLong(_value);
        }
        if (_type == VariableType.DOUBLE) {
            if (_value instanceof Number) {
                return ((Number) _value).doubleValue();
            }
            if (_value instanceof Boolean) {
                return ((Boolean) _value) ? 1.0 : 0.0;
            }
            return Double.parseDouble(String.valueOf(_value).trim());
        }
        if (_type == VariableType.STRING || _type == VariableType.URL) {
            return _value instanceof Color ? Colors.colorToStringRGBA((Color) _value) : String.valueOf(_value);
        }
        if (_type == VariableType.COLOR) {
            return _value instanceof Color ? _value : parseColor(String.valueOf(_value));
        }
        return _value;
    }

    private static long toLong(Object _value) {
        if (_value instanceof Number) {
            return ((Number) _value).longValue();
        }
        if (_value instanceof Boolean) {
            return ((Boolean) _value) ? 1 : 0;
        }
        return Long.parseLong(String.valueOf(_value).trim());
    }

    /** "r,g,b" or "r,g,b,a" (decimal). */
    private static Color parseColor(String _text) {
        String[] parts = _text.split(",");
        if (parts.length != 3 && parts.length != 4) {
            throw new IllegalArgumentException("not a color: " + _text);
        }
        int[] c = new int[] { 0, 0, 0, 255 };
        for (int i = 0; i < parts.length; i++) {
            c[i] = Integer.parseInt(parts[i].trim());
        }
        return new Color(c[0], c[1], c[2], c[3]);
    }

    protected void notifyChange(ChangeType _type) {
        notifyObservers(ChangeData.ofVariable(_type, this));
    }

    @Override
    public String toString() {
        return name + "=" + getStringValue();
    }
}
