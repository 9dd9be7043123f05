/*
 * Keeps one prototype prim per decorator key in a static map and hands out a clone of it on each
 * request. Two keys are registered at class load.
 */
package com.fensabex.ui.workflow;

import com.bbg.jgx.core.GxPath;
import com.bbg.jgx.core.GxPrim;

import java.util.HashMap;

/**
 * Factory class for UnitNodeDecoration
 */
public class UnitNodeDecoratorFactory {
    public static final String DECORATOR_DEPRICATED = "depricated";
    public static final String DECORATOR_LINK = "link";

    static HashMap<String, GxPrim> decoratorMap = new HashMap<>();

    // Blank placeholders until the application registers its own decorator art.
    static {
        // Both keys start with a borderless 16 by 16 rectangle, within the 24-unit limit the unit
        // node container enforces; registering again under a key replaces the old entry.
        registerDecorator(DECORATOR_DEPRICATED, createPlaceholder());
        registerDecorator(DECORATOR_LINK, createPlaceholder());
    }

    private static GxPrim createPlaceholder() {
        GxPath placeholder = GxPath.createRectangle(0, 0, 16, 16);
        placeholder.setStrokePaint(null);
        return placeholder;
    }

    public static void registerDecorator(String _key, GxPrim _prim) {
        decoratorMap.put(_key, _prim);
    }

    public static GxPrim getDecorator(String _key) {
        // An unregistered key gets null from the map, so the clone call throws
        // NullPointerException.
        return (GxPrim)decoratorMap.get(_key).clone();
    }

}
