/*
 * A rectangle path with no stroke that passes the layout of its children to an optional
 * GxLayoutManager. A layout is done once and cached by layoutDone until invalidateFullBounds
 * clears it. Without a manager, the inherited layout runs on every call.
 */
package com.fensabex.ui.gxui.layout;

import com.bbg.jgx.core.GxPath;

import java.awt.Shape;

//Need stand alone primitive to do layout in
public class GxLayoutPrim extends GxPath {

  GxLayoutManager manager;
  private boolean layoutDone = false;

  /**
   * Starts as a 1 by 1 rectangle with no manager.
   */
  public GxLayoutPrim() {
    this(null, 1, 1);
  }

  private GxLayoutPrim(GxLayoutManager _manager, double width, double height) {
    super();
    manager = _manager;
    setPathToRectangle(0, 0, width, height);
    setStroke(null);
  }

  public GxLayoutPrim(Shape _shape) {
    super(_shape);
  }
  public void setLayoutManager(GxLayoutManager _mngr) {
    manager = _mngr;
  }

  @Override
  protected void layoutChildren() {
    if (!layoutDone) {
      if (manager != null) {
        manager.layoutChildren(this);
        layoutDone = true;
      } else {
        super.layoutChildren();
      }
    }
  }

  public void invalidateFullBounds() {
    super.invalidateFullBounds();
    layoutDone = false;
  }
  public void dispose() {
    if (manager != null) {
      // Releases the manager's cached layout state before the path itself is disposed.
      manager.dispose();
      manager = null;
    }
    super.dispose();
  }

}
