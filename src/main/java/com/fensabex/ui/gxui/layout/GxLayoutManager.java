/*
 * Base for layout managers: layoutChildren switches on getLayoutType to one of three abstract
 * methods, and each method takes the parent whose children it arranges.
 */
package com.fensabex.ui.gxui.layout;

import com.bbg.jgx.core.GxPrim;

abstract class GxLayoutManager {
  /**
   * Both subclasses here keep their own operation field and override getLayoutType and
   * setOperation.
   */
  private GxLayoutOperation operation;
  void layoutChildren(GxPrim _parent) {
    switch (getLayoutType()) {
      case FIT_TO_CHILDREN:
        resizeToFitChildren(_parent);
        break;
      case DISTRIBUTE_CHILDREN:
        distributeChildren(_parent);
        break;
      case DISTRIBUTE_AND_RESIZE_CHILDREN:
        distributeAndResizeChildren(_parent);
        break;
      default:
        break;
    }
  }
  public GxLayoutOperation getLayoutType() {
    return operation;
  }
  abstract void resizeToFitChildren(GxPrim _parent);
  abstract void distributeChildren(GxPrim _parent);
  abstract void distributeAndResizeChildren(GxPrim _parent);

  public void setOperation(GxLayoutOperation _operation) {
    operation = _operation;
  }
  
  public abstract void dispose();
}
