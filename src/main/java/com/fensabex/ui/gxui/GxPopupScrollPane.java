/*
 * Scroll pane that scrolls only vertically and keeps a reference to the popup menu it was created
 * for.
 */
package com.fensabex.ui.gxui;

import com.bbg.jgx.core.GxPrim;

public class GxPopupScrollPane extends GxScrollPane {

    private final GxUIPopupMenu menu;

    public GxPopupScrollPane(GxPrim contentPrim, GxUIPopupMenu _menu){
        super(contentPrim);
        this.isHorizontalScrollable(false);
        this.menu = _menu;
    }

    public GxUIPopupMenu getPopupMenu(){ return menu; }
}
