package com.fensabex.ui.util.cable.routing;

import java.util.HashMap;

/**
 * simple Router factory
 *
 */
public class RouterFactory {

    public static final String DEFAULT_ROUTER = "Bezier";
    /**
     * The names are the lookup keys. Index 0 is the default style used by LayoutParams.
     */
    public static final String[] routerStyles = {"Bezier","Orthogonal"};
    /**
     * Filled only in the static block below and read-only afterwards. One instance per style is
     * shared by all callers.
     */
    private static HashMap<String, Router> routers = new HashMap<>();

    static {
        routers.put(routerStyles[0], new BezierRouter());
        routers.put(routerStyles[1], new OrthogonalRouter());
    }

    /**
     * Get a Router implementation
     *
     * @param _type requested style
     * @return Router corresponding to style
     */
    public static Router getRouter(String _type) {
        // Unknown names, and null, fall back to the Bezier router.
        Router router = routers.get(_type);
        if (router == null) {
            router = routers.get(DEFAULT_ROUTER);
        }
        return router;
    }

    /**
     * Simple validation to ensure Router is available
     * @param _type requested style
     * @return Default router if _type is not in registry
     */
    public static String validateRouter(String _type){
        // Returns a name that is known to resolve, so it can be stored in settings.
        Router router = routers.get(_type);
        if (router == null) {
            return DEFAULT_ROUTER;
        }
        return _type;
    }
}
