/*
 * Places visible children in rows, left to right, and wraps to a new row when the next child would
 * pass the usable width. positionChildren walks the children, adds up the row's width and height,
 * and hands each finished row to movePrim. movePrim shifts the row by the alignment's share of the
 * leftover width, centers each child vertically in the row height, and sets the child's offset.
 * preferredSize gives the single-row size that resizeToFitChildren applies before positioning.
 * Positioning reads the parent's current width, so the parent must already be sized.
 */
package com.fensabex.ui.gxui.layout;

import com.bbg.jgx.core.GxPrim;
import com.bbg.jgx.core.GxSize2d;

import java.awt.Insets;

// Creates a GxFlowLayout manager.
public class GxFlowLayout extends GxLayoutManager {
  private Insets insets = new Insets(0, 0, 0, 0);
  private double hgap = 0;
  private double vgap = 0;
  private GxLayoutAlign align = GxLayoutAlign.CENTER;
  private GxLayoutOperation operation = GxLayoutOperation.DISTRIBUTE_CHILDREN;
  private boolean leftToRight = true;


  @Override
  public void setOperation(GxLayoutOperation _operation) {
    this.operation = _operation;
  }

  @Override
  public GxLayoutOperation getLayoutType() {
    return operation;
  }

  @Override
  public void resizeToFitChildren(GxPrim _parent) {
    GxSize2d size = preferredSize(_parent);
    _parent.setWidth(size.getWidth());
    _parent.setHeight(size.getHeight());
    positionChildren(_parent);
  }

  /**
   * Sums the visible widths with hgap between neighbours, takes the largest visible height, and
   * adds the insets and one gap on each side; e.g. widths 30 and 50 with hgap 5 and zero insets
   * give 30+5+50+10 = 95.
   */
  public GxSize2d preferredSize(GxPrim _parent) {
    GxSize2d dim = new GxSize2d(0, 0);
    int nmembers = _parent.getChildrenCount();
    boolean firstVisibleComponent = true;
    boolean useBaseline = false;
    double maxAscent = 0, maxDescent = 0;

    for (int i = 0; i < nmembers; i++) {
      GxPrim p = _parent.getChild(i);
      if (p.getVisible()) {
        GxSize2d d = new GxSize2d(p.getWidth(), p.getHeight());
        dim.height = Math.max(dim.height, d.height);
        if (firstVisibleComponent) {
          firstVisibleComponent = false;
        } else {
          dim.width += hgap;
        }
        dim.width += d.width;
      }
    }
    dim.width += insets.left + insets.right + hgap * 2;
    dim.height += insets.top + insets.bottom + vgap * 2;
    return dim;
  }

  private void positionChildren(GxPrim _parent) {
    // Usable row width; e.g. a parent width of 100 with zero insets and hgap 5 gives 90.
    double maxwidth = _parent.getWidth() - (insets.left + insets.right + hgap * 2);
    int nmembers = _parent.getChildrenCount();

    double x = 0, y = insets.top + vgap;
    double rowh = 0;
    int start = 0;
    boolean ltr = leftToRight;
    boolean useBaseline = false;
    double[] ascent = null;
    double[] descent = null;

    for (int i = 0; i < nmembers; i++) {
      GxPrim p = _parent.getChild(i);
      p.setX(_parent.getX());
      p.setY(_parent.getY());
      if (p.getVisible()) {
        GxSize2d d = new GxSize2d(p.getWidth(), p.getHeight());

        // An empty row always takes the child, even one wider than maxwidth. With maxwidth 90,
        // hgap 5 and widths 40, 40, 40, x goes to 40 and then to 85, because the test 40+40 <= 90
        // leaves out the gap. The third child then wraps, and 5 px of slack go to movePrim.
        if (x == 0 || x + d.width <= maxwidth) {
          if (x > 0) {
            x += hgap;
          }
          x += d.width;
          rowh = Math.max(rowh, d.height);
        } else {
          rowh =
              movePrim(_parent, insets.left + hgap, y, maxwidth - x, rowh, start, i, ltr,
                  false, ascent, descent);
          x = d.width;
          // The next row starts one vgap below the height that movePrim returned for the finished
          // row.
          y += vgap + rowh;
          rowh = d.height;
          start = i;
        }
      }
    }
    // Flushes the last row, from start up to the last child.
    movePrim(_parent, insets.left + hgap, y, maxwidth - x, rowh, start, nmembers, ltr,
        false, ascent, descent);
  }

  private double movePrim(GxPrim parent, double x, double y, double width, double height, int rowStart, int rowEnd,
      boolean ltr, boolean useBaseline, double[] ascent, double[] descent) {
    // The row's slack width is placed by alignment, and LEADING matches no case, so x stays at the
    // row start. LEFT and RIGHT depend on ltr because x is mirrored below in right-to-left mode.
    switch (align) {
      case LEFT:
        x += ltr ? 0 : width;
        break;
      case CENTER:
        x += width / 2;
        break;
      case RIGHT:
        x += ltr ? width : 0;
        break;
      case TRAILING:
        x += width;
        break;
    }


    double maxAscent = 0;
    double nonbaselineHeight = 0;
    double baselineOffset = 0;
    if (useBaseline) {
      double maxDescent = 0;
      for (int i = rowStart; i < rowEnd; i++) {
        GxPrim p = parent.getChild(i);
        if (p.getVisible()) {
          if (ascent[i] >= 0) {
            maxAscent = Math.max(maxAscent, ascent[i]);
            maxDescent = Math.max(maxDescent, descent[i]);
          } else {
            nonbaselineHeight = Math.max(p.getHeight(), nonbaselineHeight);
          }
        }
      }
      height = Math.max(maxAscent + maxDescent, nonbaselineHeight);
      baselineOffset = (height - maxAscent - maxDescent) / 2;
    }
    for (int i = rowStart; i < rowEnd; i++) {
      GxPrim p = parent.getChild(i);
      if (p.getVisible()) {
        double cy;
        if (useBaseline && ascent[i] >= 0) {
          cy = y + baselineOffset + maxAscent - ascent[i];
        } else {
          // Centers the child vertically in the row, e.g. a row height of 30 and a child height of
          // 20 give y+5.
          cy = y + (height - p.getHeight()) / 2;
        }
        if (ltr) {
          p.setOffset(x, cy);
        } else {
          // Mirrors the position so the row runs from the parent's right edge.
          p.setOffset(parent.getWidth() - x - p.getWidth(), cy);
        }
        x += p.getWidth() + hgap;
      }
    }
    return height;
  }
  @Override
  public void distributeChildren(GxPrim _parent) {
    positionChildren(_parent);
  }
  @Override
  public void distributeAndResizeChildren(GxPrim _parent) {
  }
  @Override
  public void dispose() {

  }

  public void setInsets(Insets _insets) {
    insets = _insets;
  }

  /**
   * Only movePrim reads it, on the next positioning pass.
   */
  public void setAlign(GxLayoutAlign _align) {
    align = _align;
  }
}
