// Stand-in for the unavailable scene-graph library: a layer of the scene, shown by the viewport.
package com.bbg.jgx.core;

/** A child of the scene that the viewport paints; it paints itself, then its children. */
public class GxLayer extends GxPrim {

    public GxLayer() {
    }
}
