// Stand-in for the unavailable scene-graph library: SVG length strings to screen pixels.
package com.bbg.jgx.core;

public class GxUnits {
    private static final double DPI = 96.0;

    /**
     * Converts an SVG length ("100", "100px", "10mm", "2.5cm", "2in", "12pt", "1pc") to pixels at 96 dpi.
     * A string that does not start with a number gives 0.
     */
    public static double convertToScreenPixels(String s) {
        if (s == null) {
            return 0;
        }
        String t = s.trim().toLowerCase();
        int end = 0;
        while (end < t.length() && "+-.0123456789e".indexOf(t.charAt(end)) >= 0) {
            // an 'e' belongs to the number only when an exponent follows (not the "em" unit)
            if (t.charAt(end) == 'e' && (end + 1 >= t.length() || "+-0123456789".indexOf(t.charAt(end + 1)) < 0)) {
                break;
            }
            end++;
        }
        double value;
        try {
            value = Double.parseDouble(t.substring(0, end));
        } catch (NumberFormatException e) {
            return 0;
        }
        String unit = t.substring(end).trim();
        switch (unit) {
            case "mm":
                return value * DPI / 25.4;
            case "cm":
                return value * DPI / 2.54;
            case "in":
                return value * DPI;
            case "pt":
                return value * DPI / 72.0;
            case "pc":
                return value * DPI / 6.0;
            default:
                return value;
        }
    }
}
