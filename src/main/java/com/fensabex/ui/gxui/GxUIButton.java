/*
 * Draws a button as a filled rectangle with a centred label and fires an ActionEvent with command
 * "BUTTON_CLICKED". Mouse events coming into onMouseEvent move the button between ACTIVE and
 * CONFIRMCLICK, and setState repaints through drawState after every change. Turning user mode off
 * makes it INACTIVE, which makes it ignore all mouse events until user mode is turned on again.
 */
package com.fensabex.ui.gxui;

import com.bbg.jgx.core.GxPath;
import com.bbg.jgx.core.GxText;
import com.bbg.jgx.event.GxInputEvent;

import java.awt.Color;
import java.awt.event.ActionEvent;

public class GxUIButton extends GxUIControl {

    private enum ButtonState {
        ACTIVE,
        CONFIRMCLICK,
        INACTIVE
    }

    private final GxPath rectPrim;

    private final String labelString;
    private final GxText label;

    private ButtonState state;

    /**
     * Set when a drag ends inside the control and has already fired a click, so that a CLICKED
     * event arriving afterwards does not fire a second time; the next DRAG_START clears it.
     */
    private boolean ignoreClick;

    public GxUIButton ( String _label ) {
        super ();
        labelString = _label;
        setPaint(new Color(0,0,0,0));
        setPickable ( true );
        // The unit rectangle is only a placeholder; layoutChildren stretches it to the control's
        // bounds.
        this.rectPrim = GxPath.createRectangle ( 0, 0, 1, 1 );
        this.rectPrim.setStroke ( null );
        this.rectPrim.setPickable ( false );
        addChild ( this.rectPrim );
        this.label = new GxText ( this.labelString, GxColor.font, activeLabelColor );
        // This offset is provisional, because layoutChildren centres the label again from its own
        // size.
        this.label.offset ( this.rectPrim.getCenterOffset ().getX (), this.rectPrim.getCenterOffset ().getY () );
        this.label.setPickable ( false );
        this.label.setPaint ( new Color (0,0,0,0) );
        addChild ( this.label );
        state = ButtonState.ACTIVE;
        drawState ();
    }

    private void drawState () {
        switch ( state ) {
            case ACTIVE:
                rectPrim.setPaint(activeBgColor);
                label.setTextPaint ( activeLabelColor );
                break;
            case INACTIVE:
                rectPrim.setPaint(inactiveBgColor);
                label.setTextPaint ( inactiveLabelColor );
                break;
            case CONFIRMCLICK:
                rectPrim.setPaint(highlightBgColor);
                label.setTextPaint ( highlightLabelColor );
                break;
            default:
                break;
        }
    }

    public String getText () { return label.getText (); }

    public void setText ( String text ) { label.setText ( text ); }

    public void setActive () { setState ( ButtonState.ACTIVE ); }

    public void startClick () { setState ( ButtonState.CONFIRMCLICK ); }

    public void endClick () { setState ( ButtonState.ACTIVE ); }

    public void click () { invokeActionListener ( new ActionEvent ( this, 0, "BUTTON_CLICKED" ) ); }

    @Override
    protected void onUserModeChanged () {
        if ( userMode ) {
            setState ( ButtonState.ACTIVE );
        } else {
            setState ( ButtonState.INACTIVE );
        }
    }

    private void setState ( ButtonState _state ) {
        this.state = _state;
        drawState ();
    }

    /**
     * The label is placed at the rectangle's centre and then moved back by half its size. Example:
     * bounds 100 by 20 at the origin with a label 40 by 12 give a centre of (50,10) and a label
     * offset of (30,4).
     */
    protected void layoutChildren () {
        this.rectPrim.setBounds ( getBounds () );
        this.label.setOffset ( this.rectPrim.getCenterOffset () );
        this.label.offset ( - this.label.getWidth () / 2, - this.label.getHeight () / 2 );
    }

    public void onMouseEvent ( MouseEventType _type, GxInputEvent _event, boolean _insideControl ) {
        if ( state == ButtonState.INACTIVE ) {
            return;
        }
        switch ( _type ) {
            case DRAG_START:
                ignoreClick = false;
                if ( _insideControl ) {
                    startClick ();
                }
                break;
            case DRAGGING:
                // Moving out of the control during a drag drops the highlight, and moving back in
                // restores it, so releasing outside does not click.
                setState ( _insideControl ? ButtonState.CONFIRMCLICK : ButtonState.ACTIVE );
                break;
            case DRAG_END:
                if ( _insideControl ) {
                    endClick ();
                    // The flag goes up before click so that a CLICKED event following this release
                    // is skipped.
                    ignoreClick = true;
                    click ();
                } else {
                    setState ( ButtonState.ACTIVE );
                }
                break;
            case CLICKED:
                // If no drag has started yet, the flag is still false and a plain click fires.
                if ( _insideControl && ! ignoreClick ) {
                    click ();
                }
                break;
            default:
                break;
        }
    }
}
