package com.fensabex.core.workflow.model;

/**
 * Type ids of variables and ports. Plain distinct non-zero longs (0 means "no type"), so plugin
 * types can add their own ids.
 */
public final class VariableType {

    public static final long TRIGGER = 1;
    public static final long BOOLEAN = 2;
    public static final long INTEGER = 3;
    public static final long LONG = 4;
    public static final long INDEX = 5;
    public static final long DOUBLE = 6;
    public static final long STRING = 7;
    public static final long ARRAY = 8;
    public static final long COLOR = 9;
    public static final long IMAGE = 10;
    public static final long ANY = 11;
    public static final long UNIT = 12;
    public static final long STRUCTURE = 13;
    public static final long BYTEBUFFER = 14;
    public static final long URL = 15;

    private VariableType() {
    }
}
