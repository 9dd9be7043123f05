package com.fensabex.ui.gxui;

import com.bbg.geometry.Line2DShape;
import com.bbg.geometry.Point2DArray;
import com.bbg.jgx.core.GxLine;
import com.bbg.jgx.core.GxPath;
import com.bbg.jgx.event.GxInputEvent;
import com.fensabex.ui.workflow.Skin;

import java.awt.Paint;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;

public class GxUICheckBox extends GxUIControl {

	private GxPath rectPrim;
	private GxLine checkPrim;
	/**
	 * Starts true so the constructor's setChecked(false) passes the change guard and actually
	 * hides the check mark and sets the fill.
	 */
	private boolean checked=true;

	/** the shape for the checkbox  */
	private static final Shape SHAPE=new Rectangle2D.Float(0,0,10,10);
	/** color for the checked */
	private static final Paint selectPaint= Skin.NAME_ENABLED_COLOR;

	/** points for the check mark graphic */
	private static final double[] CHECKMARK=
		{3.0,6.0,
		 5.0,8.0,
		 8.0,2.0};

	/** the check mark points */
	private static final Point2DArray CHECKMARK_POINTS=new Point2DArray(CHECKMARK);

	/** the check mark shape */
	private static final Line2DShape CHECKMARK_SHAPE=new Line2DShape(CHECKMARK_POINTS);

	/**
	 * creates a checkbox
	 */
	public GxUICheckBox() {
		super();

		rectPrim=new GxPath(SHAPE, Skin.GRID_STROKE, Skin.NAME_ENABLED_COLOR);
		addChild(rectPrim);
		checkPrim=new GxLine(CHECKMARK_SHAPE);
		checkPrim.setStrokePaint(Skin.BACKGROUND_COLOR);
		checkPrim.setStroke(Skin.DEFAULT_STROKE);
		addChild(checkPrim);

		// update the rendering
		setChecked(false);
		
	}

	/**
	 * releases the primitives of this checkbox
	 * */
	public void dispose() {
		super.dispose();
		rectPrim=null;
		checkPrim=null;
	}

	
	/**
	 * returns whether this check box is checked
	 * @return true if checked
	 */
	public boolean isChecked() {
		return checked;
	}

	/**
	 * sets whether this check box is checked
	 * @param _checked true if checked
	 */
	public void setChecked(boolean _checked) {
		// Setting the current value does nothing, not even a repaint.
		if(_checked!=checked) {
			checked=_checked;
			checkPrim.setVisible(checked);

			// update the rendering
			setPaint();
		}
		
	}

	/**
	 * sets the render ing of the checkbox
	 */
	public void setPaint() {
		// defaultPaint is the control's paint captured when the base class built its mouse
		// handler.
		rectPrim.setPaint(checked?selectPaint:defaultPaint) ;
	}

	private void toggleChecked() {
		setChecked(!checked);
	}

	@Override
	public void onMouseEvent(MouseEventType _type, GxInputEvent _event, boolean _insideControl) {
		switch(_type) {
			// Clicks are ignored; the state toggles on DRAG_END instead.
			case CLICKED:
				break;
			case DRAG_START:
				rectPrim.setPaint(selectPaint);
				break;
			case DRAGGING:
				// Fill is cleared while the pointer is dragged outside, as a hint that releasing
				// there will not toggle.
				rectPrim.setPaint(_insideControl?selectPaint:null);
				break;
			case DRAG_END:
				// Restore the fill for the current state first; a toggle then repaints it again
				// through setChecked.
				setPaint();
				if(_insideControl) {
					toggleChecked();
					invokeActionListener(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, GxUIActionEventType.BOOLEAN_CHANGED) );
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onUserModeChanged() {
		// The border colour shows whether the box is in user mode.
		if(userMode) {
			rectPrim.setStrokePaint(Skin.NAME_ENABLED_COLOR);
		} else {
			rectPrim.setStrokePaint(Skin.NAME_DISABLED_COLOR);
		}
	}


}
