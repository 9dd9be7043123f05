/*
 * Maps workflow port types to the colours used to draw them. PortColors.typeColor looks a type up
 * first in the fixed enum table, then in colorRegistry, which registerColor fills at runtime, and
 * otherwise falls back to the UNIT colour. The Port overload handles null ports and password
 * string ports before that lookup.
 */
package com.fensabex.ui.workflow;

import com.fensabex.core.workflow.model.Port;
import com.fensabex.core.workflow.model.VariableType;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

/**
 * Various color mappings used within the workflow scene
 *
 */
public class ColorCoding {

    /**
     * Simple Port color mapping
     */
    public enum PortColors {
        TRIGGER(VariableType.TRIGGER, new Color(179, 179, 179)),
        BOOLEAN(VariableType.BOOLEAN, new Color(228, 42, 38)),
        INTEGER(VariableType.INTEGER, new Color(0, 255, 252)),
        LONG(VariableType.LONG, new Color(125, 0, 255)),
        INDEX(VariableType.INDEX, new Color(240, 200, 170)),
        DOUBLE(VariableType.DOUBLE, new Color(0, 255, 0)),
        STRING(VariableType.STRING, new Color(212, 43, 207)),
        /**
         * Shares VariableType.STRING with STRING, which is declared first, so a type lookup never
         * returns this colour; only the password check in typeColor(Port) does.
         */
        STRING_PASSWORD(VariableType.STRING, new Color(210, 92, 214)),
        ARRAY(VariableType.ARRAY, new Color(7, 69, 147)),
        COLOR(VariableType.COLOR, new Color(50, 125, 225)),
        IMAGE(VariableType.IMAGE, new Color(100, 0, 150)),
        ANY(VariableType.ANY, new Color(220, 220, 220)),
        UNIT(VariableType.UNIT, new Color(119, 234, 17)),
        STRUCTURE(VariableType.STRUCTURE, new Color(255, 212, 0)),
        BYTES(VariableType.BYTEBUFFER, new Color(127, 57, 0)),
        URL(VariableType.URL, new Color(119, 234, 17)),
        NULL(0, new Color(234, 0, 10));

        private final long type;
        private final Color color;

        PortColors(long _type, Color _color) {
            type = _type;
            color = _color;
        }

        public long getType() {
            return type;
        }

        public Color getColor() {
            return color;
        }

        private static Color typeColor(long _type) {

            // The enum is searched before the registry, so registering a colour for a type the
            // enum already lists does not change lookups.
            for (PortColors cc : values()) {
                if (_type == cc.getType())
                    return cc.getColor();
            }
            //look in the registry
            for (long type : colorRegistry.keySet()) {
                if (type == _type) {
                    return colorRegistry.get(type);
                }
            }
            // Unknown types get the UNIT colour, which has the same RGB as URL.
            return UNIT.color;
        }

        public static Color typeColor(Port<?> _port) {
            if (_port == null)
                return Color.BLACK;
            if (_port.isPasswordStringPort())
                return PortColors.STRING_PASSWORD.color;
            return typeColor(_port.getType());
        }


    }

    private static final Map<Long, Color> colorRegistry = new HashMap<>();

    public static void registerColor(long _type, Color _color) {
        colorRegistry.put(_type, _color);
    }


    /**
     * Color coding of trigger out ports
     */
    static final Color DEFAULT_TRIGGER_OUT_COLOR = new Color(59, 156, 59);
    /**
     * Adds 20 to each channel, giving (191, 38, 56).
     */
    static final Color DEFAULT_TRIGGER_FAIL_COLOR = new Color(171 + 20, 18 + 20, 36 + 20);


}
