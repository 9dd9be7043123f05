package com.fensabex.ui.gxui.layout;

//This enum Present the operations you might need when doing the Layout
public enum GxLayoutOperation {
  /**
   * FIT_TO_CHILDREN resizes the parent to its children before placing them.
   */
  FIT_TO_CHILDREN, DISTRIBUTE_CHILDREN, DISTRIBUTE_AND_RESIZE_CHILDREN;
}
