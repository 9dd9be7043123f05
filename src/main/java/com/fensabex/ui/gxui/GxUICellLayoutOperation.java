package com.fensabex.ui.gxui;

/**
 * Sets whether a cell sizes to its items or the items size to the cell.
 */
enum GxUICellLayoutOperation {
    // Change size of cell to fit contents, bounds of item not
    // changed
    RESIZE_CELL_TO_FIT_ITEM,

    // changes bounds of item to fill cell size, cannot be more
    // than the cells fill size
    RESIZE_ITEM_TO_FIT_CELL,

    // Resizes cell and all the items within it take up equal
    // amounts of room. In this case there is no minimum clamp.
    DISTRIBUTE_ITEM_IN_CELL
}
