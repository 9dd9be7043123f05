// Stand-in for the unavailable scene-graph library: something that receives input events.
package com.bbg.jgx.event;

public interface IGxEventTarget {
    /** Type 0 is the mouse wheel. */
    void processEvent(GxInputEvent e, int type);
}
