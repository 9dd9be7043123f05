/*
 * Lays out the children of a GxPrim in a single row or column. Each pass rebuilds per-child size
 * requirements from the children's current width and height. It combines them with
 * GxPrimSizeRequirements, tiled along the chosen axis and aligned across it. It then computes
 * offsets and spans inside the parent minus its insets and writes them back to every child. The
 * inherited layoutChildren uses the operation field to pick the entry point, and
 * resizeToFitChildren first sizes the parent to the totals plus insets. The last parent passed to
 * a distribute method is kept so that setAllignment can run the layout again.
 */
package com.fensabex.ui.gxui.layout;

import com.bbg.jgx.core.GxPrim;
import com.bbg.jgx.core.GxSize2d;

import java.awt.Insets;

//  Creates a GxBoxLayout manager.
public class GxBoxLayout extends GxLayoutManager {
  public enum Axis {
    X_AXIS,
    Y_AXIS
  };

  private static final float DEFAULT_ALIGNMENT = 0.5f;
  /**
   * Left null until setAxis is called; every axis test compares against X_AXIS, so null takes the
   * Y_AXIS path.
   */
  private Axis axis;
  private Insets insets = new Insets(0, 0, 0, 0);
  /**
   * Per-child requirements rebuilt by checkRequests on each pass and indexed like the parent's
   * children; xTotal and yTotal hold the combined results read by getParentSize and doLayout.
   */
  private GxPrimSizeRequirements xChildren[];
  private GxPrimSizeRequirements yChildren[];
  private GxPrimSizeRequirements xTotal;
  private GxPrimSizeRequirements yTotal;
  private float allignment = DEFAULT_ALIGNMENT;
  // Default Operation
  GxLayoutOperation operation = GxLayoutOperation.DISTRIBUTE_CHILDREN;
  /**
   * Set by the two distribute methods and cleared by dispose; only setAllignment reads it.
   */
  GxPrim parent;

  boolean leftToRight = true;


  private GxSize2d getParentSize(GxPrim _parent) {
    // calculates the size requests for this parent primitive.
    checkRequests(_parent);
    // The parent size is the totals plus insets, e.g. a total width of 120 with left inset 4 and
    // right inset 6 gives a parent width of 130.
    GxSize2d size = new GxSize2d(xTotal.size, yTotal.size);
    size.width = Math.min(size.width + insets.left + insets.right, Double.MAX_VALUE);
    size.height = Math.min(size.height + insets.top + insets.bottom, Double.MAX_VALUE);
    return size;
  }


  void checkRequests(GxPrim _parent) {

    int n = _parent.getChildrenCount();
    xChildren = new GxPrimSizeRequirements[n];
    yChildren = new GxPrimSizeRequirements[n];

    for (int i = 0; i < n; i++) {
      GxPrim p = _parent.getChild(i);
      // Hidden children get a zero size so they take no space in the totals or positions.
      if (p.getVisible() == false) {
        xChildren[i] = new GxPrimSizeRequirements(0, allignment);
        yChildren[i] = new GxPrimSizeRequirements(0, allignment);
      } else {
        GxSize2d s = new GxSize2d(p.getWidth(), p.getHeight());
        xChildren[i] = new GxPrimSizeRequirements(s.width, allignment);
        yChildren[i] = new GxPrimSizeRequirements(s.height, allignment);
      }
    }

    if (axis == Axis.X_AXIS) {
      xTotal = GxPrimSizeRequirements.getTiledSizeRequirements(xChildren);
      yTotal = GxPrimSizeRequirements.getAlignedSizeRequirements(yChildren);
    } else {
      xTotal = GxPrimSizeRequirements.getAlignedSizeRequirements(xChildren);
      yTotal = GxPrimSizeRequirements.getTiledSizeRequirements(yChildren);
    }
  }


  private void doLayout(GxPrim _parent, boolean _ignoreAlloc) {
    int nChildren = _parent.getChildrenCount();
    double xOffsets[] = new double[nChildren];
    double xSpans[] = new double[nChildren];
    double yOffsets[] = new double[nChildren];
    double ySpans[] = new double[nChildren];

    // Space left for the children after the insets; the offsets are shifted back by in.left and
    // in.top when they are applied.
    GxSize2d alloc = new GxSize2d(_parent.getWidth(), _parent.getHeight());
    Insets in = insets;
    alloc.width -= in.left + in.right;
    alloc.height -= in.top + in.bottom;
    boolean ltr = leftToRight;

    // determine the child placements
    checkRequests(_parent);
    if (axis == Axis.X_AXIS) {
      GxPrimSizeRequirements.calculateTiledPositions(alloc.width, xChildren,
          xOffsets, xSpans, ltr, _ignoreAlloc);
      GxPrimSizeRequirements.calculateAlignedPositions(alloc.height, yTotal, yChildren,
          yOffsets, ySpans, true);
    } else {
      GxPrimSizeRequirements.calculateAlignedPositions(alloc.width, xTotal, xChildren,
          xOffsets, xSpans, ltr);
      GxPrimSizeRequirements.calculateTiledPositions(alloc.height, yChildren,
          yOffsets, ySpans, true, _ignoreAlloc);
    }

    // apply the new offsets/spans
    for (int i = 0; i < nChildren; i++) {

      GxPrim p = _parent.getChild(i);
      // Each child is moved to the parent's position and then shifted by an offset, so the offsets
      // are relative to the parent's origin.
      p.setX(_parent.getX());
      p.setY(_parent.getY());

      p.setOffset(Math.min(in.left + xOffsets[i], Double.MAX_VALUE), Math.min(in.top + yOffsets[i],
          Double.MAX_VALUE));
      p.setWidth(xSpans[i]);
      p.setHeight(ySpans[i]);
    }
  }


  @Override
  public GxLayoutOperation getLayoutType() {
    return operation;
  }

  @Override
  public void resizeToFitChildren(GxPrim _parent) {
    checkRequests(_parent);
    GxSize2d size = getParentSize(_parent);
    _parent.setWidth(size.getWidth());
    _parent.setHeight(size.getHeight());
    doLayout(_parent, true);
  }
  @Override
  public void distributeChildren(GxPrim _parent) {
    parent = _parent;
    doLayout(_parent, true);
  }
  @Override
  public void distributeAndResizeChildren(GxPrim _parent) {
    parent = _parent;
    doLayout(_parent, false);
  }
  @Override
  public void dispose() {
    xChildren = null;
    yChildren = null;
    xTotal = null;
    yTotal = null;
    parent = null;
  }

  public void setInsets(Insets _insets) {
    insets = _insets;
  }

  public void setAxis(Axis axis) {
    this.axis = axis;
  }

  public void setOperation(GxLayoutOperation operation) {
    this.operation = operation;
  }

  public void setAllignment(float allignment) {
    // Clamped to 0..1, e.g. 1.5 becomes 1 and -0.2 becomes 0; the new value applies from the next
    // checkRequests, which the re-layout below triggers.
    if (allignment > 1) {
      allignment = 1;
    }
    if (allignment < 0) {
      allignment = 0;
    }
    this.allignment = allignment;
    // allign the components!..
    if (parent != null) {
      doLayout(parent, true);
    }
  }
}
