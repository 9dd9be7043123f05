// Stand-in for the unavailable scene-graph library: small numeric helpers.
package com.bbg.jgx.core;

public class GxUtil {
    private static final double EPSILON = 1e-6;

    /** True when a and b are equal within a small tolerance. */
    public static boolean cmpd(double a, double b) {
        return Math.abs(a - b) <= EPSILON;
    }
}
