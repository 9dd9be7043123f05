package com.fensabex.ui.gxui;

import com.bbg.jgx.core.GxBounds2d;
import com.bbg.jgx.event.GxInputEvent;

import java.awt.event.ActionListener;

/**
 * a label with a check box next to it
 */
public class GxUILabelCheckbox extends GxUIControl {

	private GxUICheckBox checkbox;
	private GxUILabel label;
	
	private boolean isEditable=true;
	
	/**
	 * creates a check box without a visible label
	 */
	public GxUILabelCheckbox(GxUILabel.EditListener _editListener) {
		// Built with an empty label and then detached; the label object stays referenced, so
		// getText returns the empty text and setEditable still works.
		this(_editListener, "");
		this.removeChild(label);
	}
	
	/**
	 * creates a check box with label
	 */
	public GxUILabelCheckbox(GxUILabel.EditListener _editListener, String _label) {
		super();

		label=new GxUILabel(_editListener, _label);
		checkbox=new GxUICheckBox();
		
		addChild(checkbox);
		addChild(label);
		
		// layout the controls relative to each other
		label.offset(14, -2.5);
		checkbox.offset(0, -1);
		
	}

	
	
	
	public void dispose() {
		super.dispose();
		label=null;
		checkbox=null;
	}
	
	/**
	 * are the controls editable?
	 * @param _isEditable
	 */
	public void setEditable(boolean _isEditable) {
		isEditable=_isEditable;
		this.label.setEditable(_isEditable);
	}
	
	public String getText() {
		return label.getText();
	}

	protected void layoutChildren() {
		super.layoutChildren();
	}

	public void addActionListener(ActionListener _actionListener) {
		// Listeners are attached to the check box only; label edits are not reported through this
		// control.
		if(checkbox!=null) checkbox.addActionListener(_actionListener);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.fensabex.ui.gxui.GxUIControl#onMouseEvent(com.fensabex.ui.gxui.GxUIControl.MouseEventType, com.bbg.jgx.event.GxInputEvent, boolean)
	 */
	@Override
	public void onMouseEvent(MouseEventType _type,	GxInputEvent _event, boolean _insideControl) {
		// Each child decides "inside" from its full bounds, which are in this control's coordinates; the
		// label gets events only while editable.
		checkbox.onMouseEvent(_type, _event, checkbox.getFullBounds().contains(_event.getPositionRelativeTo(this)));
		if(isEditable) label.onMouseEvent(_type, _event, label.getFullBounds().contains(_event.getPositionRelativeTo(this)));
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.fensabex.ui.gxui.GxUIControl#getMargins(com.bbg.jgx.core.GxBounds2d)
	 */
	@Override
	public void getMargins(GxBounds2d _margin) {
		super.getMargins(_margin);
		// Adds a vertical margin of 4 on top of the zeroed base margins.
		_margin.y=4;
	}
	
	@Override
	protected void onUserModeChanged() {
		// Only the check box follows this control's user mode; the label follows setEditable.
		checkbox.setUserMode(userMode);
	}

	public GxUICheckBox getControl() {
		return checkbox;
	}

	public GxUILabel getLabel() {
		return label;
	}

	public void setLabel(String _label) {
		label.setText(_label);
	}
	

}
