/*
 * Horizontal value slider drawn as a background rectangle that holds a thin white selector bar and
 * a highlighted fill running from the left edge to the selector. Drags and the setters clamp the
 * value into [min, max] and then call positionSelector, which maps the value to an x offset and
 * resizes the fill after it. Subclasses learn of changes through onValueChanged, which setMin,
 * setMax, setValue and every drag call even when the value did not move.
 */
package com.fensabex.ui.gxui;

import com.bbg.jgx.core.GxClip;
import com.bbg.jgx.core.GxPath;
import com.bbg.jgx.event.GxInputEvent;

import java.awt.Color;
import java.awt.geom.Point2D;

public class GxUISlider extends GxUIControl{
	/**
	 * The selector is centred on the value position by shifting it left by half this width.
	 */
	private static final double	SELECTOR_WIDTH	= 5f;	// Width of the selector
	
	private final GxClip		background		= new GxClip();
	private final GxPath		selector;
	private final GxPath		selectorFill;
	
	private double				min;
	private double				max;
	private double				step;
	private double				value;
	
	protected GxUISlider(final double _min, final double _max, final double _step){
		
		// Create background
		background.setPathToRectangle(0f,0f,1f,1f);
		background.setPaint(GxColor.activeBgColor);
		background.setStroke(null);
		
		// Create selector
		selector = GxPath.createRectangle(0f,0f,1f,1f);
		selector.setPaint(Color.white);
		selector.setStroke(null);
		
		// Create selctor fill
		selectorFill = GxPath.createRectangle(0f,0f,1f,1f);
		selectorFill.setPaint(GxColor.highlightBgColor);
		selectorFill.setStroke(null);
		
		// Add primitives
		background.addChild(selector);
		background.addChild(selectorFill);
		addChild(background);
		
		// Init
		min = _min;
		max = _max;
		step = _step;
		
		// Ensure sanity
		if(max < min)
			max = min;
		if(min > max)
			min = max;
		if(step > max - min)
			step = max-min;
		// Value starts at zero, or at the end of a range that leaves zero out.
		value = Math.min(Math.max(value, min), max);
	}
	
	public double setStep(double _step){
		if(_step > max - min)
			_step = max-min;
		
		step = _step;
		return step;
	}
	
	/**
	 * Raising min above the current value pulls the value up to it, while lowering min leaves the
	 * value alone; either way the selector moves and onValueChanged fires.
	 */
	public double setMin(double min){
		if(min > max)
			min = max;
		if(min > this.min && value < min)
			value = min;
		
		this.min = min;
		
		this.positionSelector();
		onValueChanged(value);
		
		
		return min;
	}
	
	private void positionSelector(){
		// Move and resize selector
		selector.setWidth(SELECTOR_WIDTH);
		selector.setHeight(getHeight());
		
		// Example: min 0, max 100, value 25 and width 200 give a ratio of 0.25, xPos 50 and an
		// offset of 47.5, which centres the 5-wide bar on 50.
		double distance = max-min;
		double valuePos = value-min;
		// An empty range puts the selector at the left edge.
		double ratioDistance = distance > 0 ? valuePos/distance : 0;
		double xPos = ratioDistance * getWidth();
		
		selector.setOffset(xPos-(selector.getWidth()/2D), 0f);
		
		positionSelectorFill();
	}
	
	public void onValueChanged(double _value){}; // Overide me
	
	private void positionSelectorFill(){
		selectorFill.setHeight(getHeight());
		// The fill ends at the selector's left side, so it grows as the value rises.
		selectorFill.setWidth(selector.getXOffset());
	}
	
	public double setMax(double _max){
		if(_max < min)
			_max = min;
		if(_max < max && value > _max)
			value = _max;
		
		max = _max;
		
		this.positionSelector();
		onValueChanged(value);
		return _max;
	}

	@Override
	protected void onUserModeChanged(){
		
	}

	@Override
	protected void layoutChildren(){
		// Layout waits for a positive size, because the selector position is scaled by the width.
		if(getWidth() <= 0 || getHeight() <= 0)
			return;
		layout();
	}

	private void layout(){		
		// Layout background
		background.setWidth(getWidth());
		background.setHeight(getHeight());
		
		positionSelector();
	}
	
	@Override
	public void onMouseEvent(MouseEventType _type,GxInputEvent _event,boolean _insideControl){
		
		if(_type == MouseEventType.DRAGGING || _type == MouseEventType.DRAG_START || _type == MouseEventType.DRAG_END){
			// Calculate step
			calculateStep(_event.getPositionRelativeTo(this));
		}
	}
	
	/**
	 * Snaps the mouse x to the nearest step boundary in pixels, then converts pixels to value
	 * units. Example: min 0, max 100, step 10 and width 200 give 0.5 units per pixel and 20 pixels
	 * per step; x = 55 leaves 15, more than half a step, so it rounds up to 60 and a value of 30,
	 * while x = 47 rounds down to 40 and a value of 20.
	 */
	private void calculateStep(final Point2D _mousePos){
		double distance = max-min;
		double ratioDistance = distance/getWidth();
		double valuePos = _mousePos.getX();
		double stepperDistance;
		
		// Check step
		if(step != 0){
			stepperDistance = getWidth()/(distance/step);
			double leftOver = valuePos%stepperDistance;
			valuePos -= leftOver;
			if(leftOver > stepperDistance/2D)
				valuePos += stepperDistance;
			
			value = (valuePos * ratioDistance) + min;
		}else
			value = (valuePos * ratioDistance) + min;
		
		// Ensure sanity
		if(value > max)
			value = max;
		
		
		// Pointer positions at or left of the edge, or past the right edge, pin the value to the
		// range ends whatever the snapping gave.
		if(_mousePos.getX() <= 0)
			value = min;
		else if(_mousePos.getX() > getWidth())
			value = max;
		
		// Update UI
		onValueChanged(value);
		positionSelector();
	}
	
	public double setValue(double value){
		if(value < min)
			value = min;
		if(value > max)
			value = max;
		
		this.value = value;
		this.positionSelector();
		
		onValueChanged(value);
 		return value;
	}
	
	public double getValue(){
		return value;
	}
}
