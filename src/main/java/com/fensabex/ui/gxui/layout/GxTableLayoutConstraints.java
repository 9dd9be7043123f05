package com.fensabex.ui.gxui.layout;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * Where a child sits in a {@link GxTableLayout}. The anchor and fill values are those of
 * java.awt.GridBagConstraints (fill NONE 0, BOTH 1, HORIZONTAL 2, VERTICAL 3; anchor CENTER 10,
 * EAST 13, WEST 17, LINE_END 22, ...). Callers reuse one instance for many children, so the
 * layout stores a copy.
 */
public class GxTableLayoutConstraints implements Cloneable {
  public int gridx = 0;
  public int gridy = 0;
  public int gridwidth = 1;
  public int anchor = GridBagConstraints.CENTER;
  public int fill = GridBagConstraints.NONE;
  /** May be null, which counts as no insets. */
  public Insets insets = new Insets(0, 0, 0, 0);

  public GxTableLayoutConstraints() {
  }

  /**
   * A copy with its own insets, so later changes to either object don't reach the other.
   */
  @Override
  public GxTableLayoutConstraints clone() {
    try {
      GxTableLayoutConstraints c = (GxTableLayoutConstraints) super.clone();
      c.insets = insets == null ? null : (Insets) insets.clone();
      return c;
    } catch (CloneNotSupportedException e) {
      throw new AssertionError(e);
    }
  }
}
