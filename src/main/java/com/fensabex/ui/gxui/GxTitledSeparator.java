/*
 * Builds a horizontal title bar: a line, a gap, the title text, another gap and a second line laid
 * out along x by a box layout. The space left over after the text and the two gaps is split evenly
 * between the lines. The separator and its children do not take picks.
 */
package com.fensabex.ui.gxui;

import com.bbg.jgx.core.GxPath;
import com.bbg.jgx.core.GxText;
import com.fensabex.ui.gxui.layout.GxBoxLayout;
import com.fensabex.ui.gxui.layout.GxLayoutOperation;
import com.fensabex.ui.gxui.layout.GxLayoutPrim;

import java.awt.Insets;

public class GxTitledSeparator extends GxLayoutPrim {
    private static final double SEPARATION = 4.0;

    private final GxText text;

    public GxTitledSeparator ( String _title, double _width ) {
        super ();
        this.text = new GxText ( _title );
        GxBoxLayout layout = new GxBoxLayout ();
        layout.setAxis ( GxBoxLayout.Axis.X_AXIS );
        layout.setInsets ( new Insets ( 2, 1, 2, 1 ) );
        layout.setOperation ( GxLayoutOperation.FIT_TO_CHILDREN );
        setLayoutManager ( layout );
        // Example: a width of 200 with text 40 wide leaves 200 - 40 - 8 = 152, so each line is 76
        // long.
        double availWidth = _width - this.text.getWidth () - 2 * SEPARATION;
        text.setTextPaint ( GxColor.activeInfoColor );
        GxPath lineLeft = GxPath.createLine ( 0.0f, 0.0f, (float) ( availWidth * 0.5 ), 0.0f );
        lineLeft.setStrokePaint( GxColor.activeInfoColor );
        GxPath lineRight = GxPath.createLine ( 0.0f, 0.0f, (float) ( availWidth * 0.5 ), 0.0f );
        lineRight.setStrokePaint( GxColor.activeInfoColor );
        addChild ( lineLeft );
        addChild ( GxUIUtils.createHorizontalGlue ( SEPARATION ) );
        addChild ( this.text );
        addChild ( GxUIUtils.createHorizontalGlue ( SEPARATION ) );
        addChild ( lineRight );
        setPickable ( false );
        setChildrenPickable ( false );
    }

    /**
     * Only the text changes here; the lines keep the lengths worked out in the constructor.
     */
    public void setText ( String _title ) {
        this.text.setText ( _title );
    }
}
