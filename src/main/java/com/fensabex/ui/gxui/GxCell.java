package com.fensabex.ui.gxui;

import com.bbg.jgx.core.GxPrim;
import com.bbg.jgx.core.GxSize2d;
import com.bbg.jgx.core.GxText;
import com.bbg.jgx.core.GxUtil;
import com.fensabex.ui.gxui.layout.GxFlowLayout;
import com.fensabex.ui.gxui.layout.GxLayoutAlign;
import com.fensabex.ui.gxui.layout.GxLayoutOperation;
import com.fensabex.ui.gxui.layout.GxLayoutPrim;

import java.awt.BasicStroke;
import java.awt.Insets;

import javax.swing.SwingUtilities;

/**
 * Class representing a cell in a grid. This is the intersection between a {@link GxRow} and a {@link GxColumn}.
 *
 */
class GxCell extends GxLayoutPrim {

	private final double DEFAULT_WIDTH = 40;
	private final double DEFAULT_HEIGHT = 20;

	private static final Insets DEFAULT_INSETS = new Insets(5, 5, 5, 5);
	/**
	 * One layout manager is shared by every cell, so changing its settings affects all cells.
	 */
	private static final GxFlowLayout STATIC_LAYOUT_MNGR;

	static {

		STATIC_LAYOUT_MNGR = new GxFlowLayout();
		STATIC_LAYOUT_MNGR.setAlign(GxLayoutAlign.CENTER);
		STATIC_LAYOUT_MNGR.setInsets(DEFAULT_INSETS);
		STATIC_LAYOUT_MNGR.setOperation(GxLayoutOperation.DISTRIBUTE_CHILDREN);

	}

	boolean highlight;
	boolean selected;

	GxUICellLayoutOperation operation = GxUICellLayoutOperation.DISTRIBUTE_ITEM_IN_CELL;
	GxPrim item;

	GxRow row;
	GxColumn column;
	GxUITable table;

	GxSize2d size;
	Insets insets;

	/**
	 * The cell registers itself with the table, its row, its column and the table's cell list.
	 */
	public GxCell(GxRow _row, GxColumn _column, GxUITable _table) {
		setLayoutManager(STATIC_LAYOUT_MNGR);

		row = _row;
		column = _column;
		table = _table;
		table.addChild(this);
		row.appendCell(this);
		column.appendCell(this);
		table.cells.add(this);

		insets = DEFAULT_INSETS;

		//if the row or column is not visible, then hide this cell
		if (!row.isVisible || !column.isVisible) {
			setVisible(false);
		}
		setPaint(_table.getNoSelectColor());
		setStroke(new BasicStroke(0.5f));

		// size keeps the requested cell size, separate from the sizes derived from the item.
		size = new GxSize2d(DEFAULT_WIDTH, DEFAULT_HEIGHT);
		setWidth(DEFAULT_WIDTH);
		setHeight(DEFAULT_HEIGHT);
	}

	/**
	 * Selection takes priority over highlight, and highlight over the plain color.
	 */
	public void colorChanged() {
		if (selected) {
			setPaint(table.getSelectColor());
		} else {
			if (highlight) {
				setPaint(table.getHighlightColor());
			} else {
				setPaint(table.getNoSelectColor());
			}
		}
		setStrokePaint(table.getGridColor());
		//also update the color of the item, in case a color has changed
		doTextColor();
	}

	public void select(boolean _select) {
		if (selected != _select) {
			selected = _select;

			if (selected) {
				setPaint(table.getSelectColor());
			} else if (highlight) {
				setPaint(table.getHighlightColor());
			} else {
				setPaint(table.getNoSelectColor());
			}
			doTextColor();
		}

	}

	/**
	 * Selected and highlighted cells share the selection text color. Only GxText items are
	 * recolored.
	 */
	private void doTextColor() {
		if (selected) {
			if (item instanceof GxText) {
				((GxText) item).setTextPaint(table.getTextSelectionColor());
			}
		} else if (highlight) {
			if (item instanceof GxText) {
				((GxText) item).setTextPaint(table.getTextSelectionColor());
			}
		} else {
			if (item instanceof GxText) {
				((GxText) item).setTextPaint(table.getTextColor());
			}
		}
	}

	public void highlight(boolean _highlight) {
		if (highlight != _highlight) {
			highlight = _highlight;
			if (highlight && !selected) {
				setPaint(table.getHighlightColor());
			} else {
				if (selected) {
					setPaint(table.getSelectColor());
				} else {
					setPaint(table.getNoSelectColor());
				}
			}
			doTextColor();
		}
	}

	/**
	 * The previous item is disposed. With 5 px insets, a 40x20 cell given a 50x10 item needs
	 * 60x20, and under DISTRIBUTE_ITEM_IN_CELL it becomes 60 wide and stays 20 high.
	 */
	public void setItem(GxPrim _item) {
		if (item != null) {
			item.removeFromParent();
			item.dispose();
		}
		item = _item;
		addChild(item);
		GxSize2d itemSize = new GxSize2d();
		item.getSize(itemSize);
		itemSize.width += insets.left + insets.right;
		itemSize.height += insets.top + insets.bottom;

		if (item instanceof GxText) {
			((GxText) item).setTextPaint(table.getTextColor());
		}

		// diff is reused below as the new size to set.
		GxSize2d diff = getSizeDifference(size, itemSize);
		if (operation == GxUICellLayoutOperation.DISTRIBUTE_ITEM_IN_CELL) {

			if (diff.getWidth() < 0) {
				//if the cell is smaller than the item, then just take the item's width
				diff.width = itemSize.getWidth();
			} else {
				diff.width = size.getWidth();
			}

			if (diff.getHeight() < 0) {
				//if the cell is smaller than the item, then just take the item's height
				diff.height = itemSize.getHeight();
			} else {
				diff.height = size.getHeight();
			}
			setSize(diff);
		}
		if (operation == GxUICellLayoutOperation.RESIZE_CELL_TO_FIT_ITEM) {
			setSize(itemSize);
		}
		if (operation == GxUICellLayoutOperation.RESIZE_ITEM_TO_FIT_CELL) {
			setSize(size);
		}
	}

	private GxSize2d getSizeDifference(GxSize2d _c1, GxSize2d _c2) {
		GxSize2d diff = new GxSize2d();
		diff.width = _c1.getWidth() - _c2.getWidth();
		diff.height = _c1.getHeight() - _c2.getHeight();
		return diff;
	}

	/**
	 * This changes the passed size in place. Without an item the minimum is 40x20; with an item it
	 * is the item size plus the insets.
	 */
	@Override
	public void setSize(GxSize2d _size) {

		if (item == null) {
			//if there's no item, then you can't be smaller than the initial size
			GxSize2d diff = getSizeDifference(_size, new GxSize2d(DEFAULT_WIDTH, DEFAULT_HEIGHT));

			if (diff.getWidth() < 0) {
				//if the cell is smaller, then just set it to DEFAULT_WIDTH
				_size.width = DEFAULT_WIDTH;
			}
			if (diff.getHeight() < 0) {
				//if the cell is smaller, then just set it to DEFAULT_HEIGHT
				_size.height = DEFAULT_HEIGHT;
			}
		}

		if (item != null) {

			GxSize2d minSize = new GxSize2d();
			item.getSize(minSize);
			minSize.width += insets.left + insets.right;
			minSize.height += insets.top + insets.bottom;

			GxSize2d diff = getSizeDifference(_size, minSize);

			switch (operation) {
				case DISTRIBUTE_ITEM_IN_CELL:

					if (diff.getWidth() < 0) {
						//if the cell is smaller than the item, then just take the item's width
						_size.width = minSize.getWidth();
					}

					if (diff.getHeight() < 0) {
						//if the cell is smaller than the item, then just take the item's height
						_size.height = minSize.getHeight();
					}
					break;

				case RESIZE_CELL_TO_FIT_ITEM:
					_size.width = minSize.getWidth();
					_size.height = minSize.getHeight();
					break;

				case RESIZE_ITEM_TO_FIT_CELL:
					item.setWidth(_size.getWidth());
					item.setHeight(_size.getHeight());
					break;

			}
		}
		// size changes only where GxUtil.cmpd finds a difference, but the row and column are
		// notified in every case.
		GxSize2d diff = getSizeDifference(_size, size);
		if (!GxUtil.cmpd(diff.getWidth(), 0)) {
			//only update the size if the width has actually changed
			size.width = _size.getWidth();
		}

		if (!GxUtil.cmpd(diff.getHeight(), 0)) {
			size.height = _size.getHeight();
		}

		row.sizeChanged();
		column.sizeChanged();
	}

	@Override
	protected void delete() {
		clear();
		removeFromParent();
		table.cells.remove(this);

		// dispose is queued on the Swing event thread and runs after the current event finishes.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				dispose();
			}
		});
	}

	/**
	 * just remove the item
	 */
	public void clear() {
		//clear the item
		removeItem();
	}

	public void removeItem() {
		if (item != null) {
			item.removeFromParent();
			item.dispose();
			item = null;
			// Applying the stored size again with no item brings the cell back to at least the
			// default size.
			setSize(size);
		}
	}
}
