package com.fensabex.ui.gxui.layout;

/**
 * Placement of each row's slack width in GxFlowLayout.movePrim.
 */
public enum GxLayoutAlign {
  LEFT, RIGHT, CENTER, LEADING, TRAILING;
}
