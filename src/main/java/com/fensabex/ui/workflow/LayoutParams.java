/*
 * Holds the grid and cable-style settings as public static fields that other code reads directly,
 * such as BackgroundLayer on every paint, and moves them to and from a Preferences node. load and
 * save use the same keys, colours travel as RGBA strings through Colors, and the routing style is
 * checked against RouterFactory on load.
 */
package com.fensabex.ui.workflow;

import com.fensabex.core.lib.Colors;
import com.fensabex.ui.util.cable.routing.RouterFactory;

import java.awt.Color;
import java.util.prefs.Preferences;

/**
 * On-Screen grid settings and cable style settings
 *
 */
public class LayoutParams {

    private static final String KEY_SHOW_GRID = "showGrid";
    private static final String KEY_SNAP_TO_GRID = "snapToGrid";
    private static final String KEY_GRID_MAJOR_H_SPACING = "gridMajorHSpacing";
    private static final String KEY_GRID_MAJOR_V_SPACING = "gridMajorVSpacing";
    private static final String KEY_GRID_MINOR_H_SPACING = "gridMinorHSpacing";
    private static final String KEY_GRID_MINOR_V_SPACING = "gridMinorVSpacing";
    private static final String KEY_GRID_MAJOR_COLOR = "gridMajorColor";
    private static final String KEY_GRID_MINOR_COLOR = "gridMinorColor";
    final static String KEY_WIRE_STYLE = "wireStyle";


    public static Color minorPaint = new Color(64, 64, 64);
    public static Color majorPaint = new Color(0, 0, 0);
    public static boolean show = true;
    public static boolean snapTo = true;
    public static int minorHSpacing = 14;
    public static int minorVSpacing = 14;
    /**
     * Major spacing counts minor cells, not units: the defaults put major lines every 14 * 8 = 112
     * units.
     */
    public static int majorHSpacing = 8;
    public static int majorVSpacing = 8;
    public static String routingStyle = RouterFactory.routerStyles[0];


    public static void load(Preferences _prefs) {
        // Each read uses the field's current value as its default, so a missing key leaves that
        // setting untouched.
        show = _prefs.getBoolean(KEY_SHOW_GRID, show);
        snapTo = _prefs.getBoolean(KEY_SNAP_TO_GRID, snapTo);
        majorHSpacing = _prefs.getInt(KEY_GRID_MAJOR_H_SPACING, majorHSpacing);
        majorVSpacing = _prefs.getInt(KEY_GRID_MAJOR_V_SPACING, majorVSpacing);
        minorHSpacing = _prefs.getInt(KEY_GRID_MINOR_H_SPACING, minorHSpacing);
        minorVSpacing = _prefs.getInt(KEY_GRID_MINOR_V_SPACING, minorVSpacing);
        majorPaint = Colors.colorFromStringRGBA(_prefs.get(KEY_GRID_MAJOR_COLOR, Colors.colorToStringRGBA(majorPaint)));
        minorPaint = Colors.colorFromStringRGBA(_prefs.get(KEY_GRID_MINOR_COLOR, Colors.colorToStringRGBA(minorPaint)));
        // Unlike the other settings, a missing wire style falls back to Bezier rather than the
        // current value, and validateRouter turns any unregistered name into Bezier too.
        String router = _prefs.get(KEY_WIRE_STYLE,RouterFactory.DEFAULT_ROUTER);
        router = RouterFactory.validateRouter(router);
        routingStyle = router;
    }

    public static void save(Preferences _prefs) {
        _prefs.putBoolean(KEY_SHOW_GRID, show);
        _prefs.putBoolean(KEY_SNAP_TO_GRID, snapTo);
        _prefs.putInt(KEY_GRID_MAJOR_H_SPACING, majorHSpacing);
        _prefs.putInt(KEY_GRID_MAJOR_V_SPACING, majorVSpacing);
        _prefs.putInt(KEY_GRID_MINOR_H_SPACING, minorHSpacing);
        _prefs.putInt(KEY_GRID_MINOR_V_SPACING, minorVSpacing);
        _prefs.put(KEY_GRID_MAJOR_COLOR, Colors.colorToStringRGBA(majorPaint));
        _prefs.put(KEY_GRID_MINOR_COLOR, Colors.colorToStringRGBA(minorPaint));
        // Stored as the style name, which load validates again when reading it back.
        _prefs.put(KEY_WIRE_STYLE,routingStyle);
    }
}
