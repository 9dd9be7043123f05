/*
 * Extends the popup menu with a small "+" button placed at a fixed offset. A click on the button
 * is passed on as a new ActionEvent from the menu with the POPUP_BUTTON_FIRED command.
 * onMouseEvent hands every mouse event to the button, and the menu handles only those that fall
 * outside it.
 */
package com.fensabex.ui.gxui;

import com.bbg.jgx.event.GxInputEvent;
import com.fensabex.core.workflow.model.port.index.IndexPortModel;

import java.awt.event.ActionEvent;
import java.awt.geom.Point2D;

public class GxUIButtonPopupMenu extends GxUIPopupMenu {

	private static final double BUTTON_OFFSET_X = 155;
	private static final double BUTTON_OFFSET_Y = -3;
	private static final double BUTTON_WIDTH = 18;
	private static final double BUTTON_HEIGHT = 18;

	private final GxUIButton button;
	
	public GxUIButtonPopupMenu ( String _label, IndexPortModel _model, int _selection ) {
		super ( _label, _model, _selection );
		this.button = new GxUIButton ( "+" );
		this.button.addActionListener(this::buttonFired);
		this.button.offset ( BUTTON_OFFSET_X, BUTTON_OFFSET_Y );
		this.button.setWidth( BUTTON_WIDTH );
		this.button.setHeight( BUTTON_HEIGHT );
		addChild ( this.button );
	}

	private void buttonFired(ActionEvent _e) {
		invokeActionListener(new ActionEvent(this, 0, GxUIActionEventType.POPUP_BUTTON_FIRED));
	}

	@Override
	public void onMouseEvent ( MouseEventType _type, GxInputEvent _event, boolean _insideControl ) {
		Point2D p = globalToLocal ( _event.getPosition () );
		// Taking away the button's offset puts the point in the button's own coordinates. If its
		// bounds start at the origin, the local point (160,5) becomes (5,8), which is inside 18 by
		// 18.
		p.setLocation ( p.getX () - BUTTON_OFFSET_X, p.getY () - BUTTON_OFFSET_Y );
		boolean in_button = this.button.getBounds ().contains ( p );
		// The button gets the event even when the pointer is outside it, so a drag that leaves the
		// button resets its state.
		this.button.onMouseEvent ( _type, _event, in_button );
		if ( ! in_button ) {
			super.onMouseEvent ( _type, _event, getBounds ().contains ( _event.getPositionRelativeTo ( this ) ) );
		}
	}
}
