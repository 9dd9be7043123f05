package com.fensabex.ui.gxui.layout;

/**
 * The size a prim asks for along one axis, with its alignment (0 = left/top, 0.5 = centre, 1 =
 * right/bottom). GxBoxLayout tiles children along its axis and aligns them across it.
 */
class GxPrimSizeRequirements {
  double size;
  float alignment;

  GxPrimSizeRequirements(double _size, float _alignment) {
    size = _size;
    alignment = _alignment;
  }

  /**
   * Children placed one after another: the sizes add up (at most Double.MAX_VALUE), centred.
   * Sizes 30 and 40 give 70.
   */
  static GxPrimSizeRequirements getTiledSizeRequirements(GxPrimSizeRequirements[] _children) {
    double total = 0;
    for (GxPrimSizeRequirements c : _children) {
      total = Math.min(total + c.size, Double.MAX_VALUE);
    }
    return new GxPrimSizeRequirements(total, 0.5f);
  }

  /**
   * Children placed over each other on their alignment points: the size is the largest part
   * before the point plus the largest part after it. Sizes 30 (alignment 0) and 40 (alignment 1)
   * give 70 with alignment 40/70.
   */
  static GxPrimSizeRequirements getAlignedSizeRequirements(GxPrimSizeRequirements[] _children) {
    double ascent = 0;
    double descent = 0;
    for (GxPrimSizeRequirements c : _children) {
      ascent = Math.max(ascent, c.size * c.alignment);
      descent = Math.max(descent, c.size * (1 - c.alignment));
    }
    double size = Math.min(ascent + descent, Double.MAX_VALUE);
    return new GxPrimSizeRequirements(size, size > 0 ? (float) (ascent / size) : 0.5f);
  }

  /**
   * With _ignoreAlloc each child keeps its size; otherwise the sizes are scaled to fill
   * _allocated. Forward places them from 0 on, backward from _allocated down. Sizes 30 and 40
   * give offsets 0 and 30 forward, or 70 and 30 backward in 100; scaled into 140 the spans
   * become 60 and 80.
   */
  static void calculateTiledPositions(double _allocated, GxPrimSizeRequirements[] _children,
      double[] _offsets, double[] _spans, boolean _forward, boolean _ignoreAlloc) {
    double total = 0;
    for (GxPrimSizeRequirements c : _children) {
      total += c.size;
    }
    double pos = 0;
    for (int i = 0; i < _children.length; i++) {
      if (_ignoreAlloc) {
        _spans[i] = _children[i].size;
      } else {
        _spans[i] = total > 0 ? _children[i].size * _allocated / total : 0;
      }
      if (_forward) {
        _offsets[i] = pos;
        pos += _spans[i];
      } else {
        pos += _spans[i];
        _offsets[i] = _allocated - pos;
      }
    }
  }

  /**
   * Each child's alignment point goes on the total's alignment point within _allocated; normal
   * false mirrors the alignments. A child keeps its size, even when wider than _allocated. In
   * 100, a child of 40 sits at 0 (alignment 0), 30 (0.5) or 60 (1).
   */
  static void calculateAlignedPositions(double _allocated, GxPrimSizeRequirements _total,
      GxPrimSizeRequirements[] _children, double[] _offsets, double[] _spans, boolean _normal) {
    double totalAlign = _normal ? _total.alignment : 1 - _total.alignment;
    double base = _allocated * totalAlign;
    for (int i = 0; i < _children.length; i++) {
      double align = _normal ? _children[i].alignment : 1 - _children[i].alignment;
      _offsets[i] = base - _children[i].size * align;
      _spans[i] = _children[i].size;
    }
  }
}
