package com.fensabex.core.lib;

import java.awt.Color;

/**
 * Converts colours to and from the text form "r,g,b,a" (decimal components 0-255). Reading also
 * accepts spaces, three components (alpha 255), "#RRGGBB" and "#RRGGBBAA".
 */
public final class Colors {

    private Colors() {
    }

    public static String colorToStringRGBA(Color _c) {
        if (_c == null) {
            return null;
        }
        return _c.getRed() + "," + _c.getGreen() + "," + _c.getBlue() + "," + _c.getAlpha();
    }

    /**
     * @return the colour, or null (with a warning) for null or malformed text
     */
    public static Color colorFromStringRGBA(String _s) {
        if (_s == null) {
            Logging.warn("no colour string given");
            return null;
        }
        String s = _s.trim();
        try {
            if (s.startsWith("#")) {
                String hex = s.substring(1);
                if (hex.length() != 6 && hex.length() != 8) {
                    throw new NumberFormatException(s);
                }
                int r = Integer.parseInt(hex.substring(0, 2), 16);
                int g = Integer.parseInt(hex.substring(2, 4), 16);
                int b = Integer.parseInt(hex.substring(4, 6), 16);
                int a = hex.length() == 8 ? Integer.parseInt(hex.substring(6, 8), 16) : 255;
                return new Color(r, g, b, a);
            }
            String[] parts = s.split(",");
            if (parts.length != 3 && parts.length != 4) {
                throw new NumberFormatException(s);
            }
            int r = Integer.parseInt(parts[0].trim());
            int g = Integer.parseInt(parts[1].trim());
            int b = Integer.parseInt(parts[2].trim());
            int a = parts.length == 4 ? Integer.parseInt(parts[3].trim()) : 255;
            return new Color(r, g, b, a);
        } catch (IllegalArgumentException _e) {
            // NumberFormatException, or a component outside 0-255 rejected by Color
            Logging.warn("malformed colour string: " + _s);
            return null;
        }
    }
}
