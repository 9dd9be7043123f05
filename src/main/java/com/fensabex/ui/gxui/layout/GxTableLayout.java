package com.fensabex.ui.gxui.layout;

import com.bbg.jgx.core.GxPrim;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Lays children out in a grid from their {@link GxTableLayoutConstraints}. A column is as wide as
 * its widest visible child plus insets, a row as high as its highest; hidden children take no
 * space. One manager may serve several parents: it keeps no state per parent.
 */
public class GxTableLayout extends GxLayoutManager {
  private static final Insets NO_INSETS = new Insets(0, 0, 0, 0);

  // Weak keys, so prims removed from a parent don't stay reachable through their constraints.
  private final Map<GxPrim, GxTableLayoutConstraints> constraintsMap = new WeakHashMap<>();
  private boolean ignoreGravity = false;

  public GxTableLayout() {
    setOperation(GxLayoutOperation.FIT_TO_CHILDREN);
  }

  /**
   * Stores a copy of the constraints, so the caller may reuse and change its object. A null
   * child is ignored.
   */
  public void setConstraints(GxPrim _child, GxTableLayoutConstraints _constraints) {
    if (_child == null) {
      return;
    }
    if (_constraints == null) {
      constraintsMap.remove(_child);
    } else {
      constraintsMap.put(_child, _constraints.clone());
    }
  }

  /**
   * A copy of the child's constraints, or default constraints for a child that has none.
   */
  public GxTableLayoutConstraints getConstraints(GxPrim _child) {
    return lookup(_child).clone();
  }

  /**
   * With gravity (the default), DISTRIBUTE_CHILDREN centres the grid in a larger parent; when
   * ignored, the grid starts at the parent's origin.
   */
  public void setIgnoreGravity(boolean _ignore) {
    ignoreGravity = _ignore;
  }

  @Override
  void resizeToFitChildren(GxPrim _parent) {
    doLayout(_parent, GxLayoutOperation.FIT_TO_CHILDREN);
  }

  @Override
  void distributeChildren(GxPrim _parent) {
    doLayout(_parent, GxLayoutOperation.DISTRIBUTE_CHILDREN);
  }

  @Override
  void distributeAndResizeChildren(GxPrim _parent) {
    doLayout(_parent, GxLayoutOperation.DISTRIBUTE_AND_RESIZE_CHILDREN);
  }

  /**
   * May be called more than once (once per replica sharing this manager).
   */
  @Override
  public void dispose() {
    constraintsMap.clear();
  }

  private GxTableLayoutConstraints lookup(GxPrim _child) {
    GxTableLayoutConstraints c = _child == null ? null : constraintsMap.get(_child);
    return c != null ? c : new GxTableLayoutConstraints();
  }

  /**
   * Example: title 120x15 in row 0, unit name 60x12 (anchor WEST) and decorators 16x16 (anchor
   * LINE_END) in row 1, outputs 80x40 (EAST) in row 2 and inputs 90x60 (WEST) in row 3 give a
   * 120x131 grid; the name sits at (0, 17), the decorators at (104, 15), the outputs at (40, 31)
   * and the inputs at (0, 71).
   */
  private void doLayout(GxPrim _parent, GxLayoutOperation _op) {
    int n = _parent.getChildrenCount();
    GxPrim[] children = new GxPrim[n];
    GxTableLayoutConstraints[] cons = new GxTableLayoutConstraints[n];
    int columns = 0;
    int rows = 0;
    for (int i = 0; i < n; i++) {
      children[i] = _parent.getChild(i);
      GxTableLayoutConstraints c = lookup(children[i]).clone();
      c.gridx = Math.max(0, c.gridx);
      c.gridy = Math.max(0, c.gridy);
      c.gridwidth = Math.max(1, c.gridwidth);
      if (c.insets == null) {
        c.insets = NO_INSETS;
      }
      cons[i] = c;
      columns = Math.max(columns, c.gridx + c.gridwidth);
      rows = Math.max(rows, c.gridy + 1);
    }

    double[] colW = new double[columns];
    double[] rowH = new double[rows];
    boolean[] colUsed = new boolean[columns];
    boolean[] rowUsed = new boolean[rows];

    // Single cells first, then spans add any shortfall to their last column or row.
    for (int pass = 0; pass < 2; pass++) {
      for (int i = 0; i < n; i++) {
        GxPrim p = children[i];
        GxTableLayoutConstraints c = cons[i];
        if (!p.getVisible()) {
          continue;
        }
        double w = p.getWidth() + c.insets.left + c.insets.right;
        double h = p.getHeight() + c.insets.top + c.insets.bottom;
        if ((c.gridwidth == 1) == (pass == 0)) {
          double have = sum(colW, c.gridx, c.gridwidth);
          if (w > have) {
            colW[c.gridx + c.gridwidth - 1] += w - have;
          }
          colUsed[c.gridx + c.gridwidth - 1] = true;
        }
        if (pass == 0) {
          rowH[c.gridy] = Math.max(rowH[c.gridy], h);
          rowUsed[c.gridy] = true;
        }
      }
    }

    double gridW = sum(colW, 0, columns);
    double gridH = sum(rowH, 0, rows);
    double originX = 0;
    double originY = 0;
    switch (_op) {
      case FIT_TO_CHILDREN:
        setSize(_parent, gridW, gridH);
        break;
      case DISTRIBUTE_CHILDREN:
        if (!ignoreGravity) {
          originX = Math.max(0, (_parent.getWidth() - gridW) / 2);
          originY = Math.max(0, (_parent.getHeight() - gridH) / 2);
        }
        break;
      case DISTRIBUTE_AND_RESIZE_CHILDREN:
        spread(colW, colUsed, _parent.getWidth() - gridW);
        spread(rowH, rowUsed, _parent.getHeight() - gridH);
        break;
      default:
        break;
    }

    for (int i = 0; i < n; i++) {
      place(_parent, children[i], cons[i], originX + sum(colW, 0, cons[i].gridx),
          originY + sum(rowH, 0, cons[i].gridy), sum(colW, cons[i].gridx, cons[i].gridwidth),
          rowH[cons[i].gridy]);
    }
  }

  /**
   * Puts a child in its cell area minus insets: fill stretches it (visible children only), the
   * anchor aligns it. Only the offset moves; the child's bounds keep their own origin.
   */
  private void place(GxPrim _parent, GxPrim _child, GxTableLayoutConstraints _c, double _x,
      double _y, double _w, double _h) {
    Insets in = _c.insets;
    double areaX = _x + in.left;
    double areaY = _y + in.top;
    double areaW = Math.max(0, _w - in.left - in.right);
    double areaH = Math.max(0, _h - in.top - in.bottom);

    if (_child.getVisible()) {
      if (_c.fill == GridBagConstraints.HORIZONTAL || _c.fill == GridBagConstraints.BOTH) {
        setWidth(_child, areaW);
      }
      if (_c.fill == GridBagConstraints.VERTICAL || _c.fill == GridBagConstraints.BOTH) {
        setHeight(_child, areaH);
      }
    }

    double dx;
    switch (_c.anchor) {
      case GridBagConstraints.WEST:
      case GridBagConstraints.NORTHWEST:
      case GridBagConstraints.SOUTHWEST:
      case GridBagConstraints.LINE_START:
      case GridBagConstraints.FIRST_LINE_START:
      case GridBagConstraints.LAST_LINE_START:
        dx = 0;
        break;
      case GridBagConstraints.EAST:
      case GridBagConstraints.NORTHEAST:
      case GridBagConstraints.SOUTHEAST:
      case GridBagConstraints.LINE_END:
      case GridBagConstraints.FIRST_LINE_END:
      case GridBagConstraints.LAST_LINE_END:
        dx = areaW - _child.getWidth();
        break;
      default:
        dx = (areaW - _child.getWidth()) / 2;
        break;
    }
    double dy;
    switch (_c.anchor) {
      case GridBagConstraints.NORTH:
      case GridBagConstraints.NORTHEAST:
      case GridBagConstraints.NORTHWEST:
      case GridBagConstraints.PAGE_START:
      case GridBagConstraints.FIRST_LINE_START:
      case GridBagConstraints.FIRST_LINE_END:
        dy = 0;
        break;
      case GridBagConstraints.SOUTH:
      case GridBagConstraints.SOUTHEAST:
      case GridBagConstraints.SOUTHWEST:
      case GridBagConstraints.PAGE_END:
      case GridBagConstraints.LAST_LINE_START:
      case GridBagConstraints.LAST_LINE_END:
        dy = areaH - _child.getHeight();
        break;
      default:
        dy = (areaH - _child.getHeight()) / 2;
        break;
    }
    _child.setOffset(_parent.getX() + areaX + dx - _child.getX(),
        _parent.getY() + areaY + dy - _child.getY());
  }

  /**
   * Hands extra space evenly to the used columns (or rows). Nothing shrinks.
   */
  private static void spread(double[] _sizes, boolean[] _used, double _extra) {
    if (_extra <= 0) {
      return;
    }
    int usedCount = 0;
    for (int i = 0; i < _sizes.length; i++) {
      if (_used[i]) {
        usedCount++;
      }
    }
    if (usedCount == 0) {
      return;
    }
    for (int i = 0; i < _sizes.length; i++) {
      if (_used[i]) {
        _sizes[i] += _extra / usedCount;
      }
    }
  }

  private static double sum(double[] _values, int _from, int _count) {
    double s = 0;
    for (int i = _from; i < _from + _count && i < _values.length; i++) {
      s += _values[i];
    }
    return s;
  }

  // Setters are only called on a real change, so an unchanged layout does not invalidate again.
  private static void setSize(GxPrim _prim, double _w, double _h) {
    setWidth(_prim, _w);
    setHeight(_prim, _h);
  }

  private static void setWidth(GxPrim _prim, double _w) {
    if (_prim.getWidth() != _w) {
      _prim.setWidth(_w);
    }
  }

  private static void setHeight(GxPrim _prim, double _h) {
    if (_prim.getHeight() != _h) {
      _prim.setHeight(_h);
    }
  }
}
