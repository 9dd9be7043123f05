/*
 * A radio-button control: a label on the left and a 14-wide ring at the right edge, with a 10-wide
 * dot shown when checked, a glow behind the dot and a fixed height of 25. In user mode, a drag
 * that starts and ends on an unchecked button checks it. setCheck then tells the group, which
 * unchecks the other buttons. addToGroup and addRadioButton link button and group by calling each
 * other, and the second call returns at once.
 */
package com.fensabex.ui.gxui;

import com.bbg.jgx.core.GxBounds2d;
import com.bbg.jgx.core.GxPath;
import com.bbg.jgx.core.GxPrim;
import com.bbg.jgx.core.GxText;
import com.bbg.jgx.event.GxInputEvent;
import com.fensabex.ui.gxext.GxShadowPrim;

import java.awt.Color;

public class GxUIRadioButton extends GxUIControl {

	private final double MIN_DIST_BETWEEN_CIRCLE_AND_LABEL = 20.0;
	private final int glowRadius = 5;
	private final double HEIGHT = 25.0;
	private final float OUTER_CIRCLE_SIZE = 14.0f;
	private final float SELECTION_CIRCLE_SIZE = 10.0f;

	/**
	 * Package-visible so the group can read it directly in toggleButton.
	 */
	boolean isChecked = false;
	private final GxPrim background;
	private final GxPath outerCircle;
	private final GxPath selectionCircle;
	private final GxText label;
	private GxShadowPrim glowPrim;
	/**
	 * Set before the first setCheck, so setCheck(false) in the constructor returns early;
	 * renderGlow then hides the dot.
	 */
	private boolean isInit = false;
	private GxUIRadioGroup group;
	private final int index;
	
	public int getIndex() {
		return index; 
	}
	
	public GxUIRadioButton(String _label, boolean _on, int _index) {
		super();
		
		index = _index; 
		background = new GxPrim();

		outerCircle = GxPath.createEllipse(0, 0, OUTER_CIRCLE_SIZE, OUTER_CIRCLE_SIZE);
		outerCircle.setStrokePaint(GxColor.activeLabelColor);
		
		selectionCircle = GxPath.createEllipse(0, 0, SELECTION_CIRCLE_SIZE, SELECTION_CIRCLE_SIZE);
		selectionCircle.setStroke(null);
		selectionCircle.setPaint(GxColor.activeLabelColor);

		label = new GxText();
		label.setText(_label);
		label.setTextPaint(GxColor.activeLabelColor);

		background.setPaint(new Color(0, 0, 0, 0));
		addChild(background);
		addChild( outerCircle );
		addChild( selectionCircle);
		addChild(label);
		outerCircle.moveInBackOf( selectionCircle);
		// All children are made unpickable, so pointer hits land on the control itself and reach
		// onMouseEvent.
		background.setPickable( false );
		outerCircle.setPickable( false );
		selectionCircle.setPickable( false );
		label.setPickable( false );
		
		isInit = true;
		setCheck( _on );

		renderGlow();
	}

	public void setCheck(boolean _check) {
		if(isChecked == _check && isInit) return;
		selectionCircle.setVisible( _check );
		isChecked = _check;
		if(group!=null) group.toggleButton(this); 
	}

	/**
	 * The dot is made visible while the glow is built from it, then hidden again if unchecked; the
	 * glow itself starts hidden.
	 */
	private  void renderGlow() {
		if (glowPrim == null) {
			selectionCircle.setVisible(true);
			glowPrim = new GxShadowPrim(selectionCircle, new Color(255, 255, 255, 255), glowRadius) {
				@Override
				public void relocate() {
					// Places the glow 10 units up and left of the dot, to cover the blur spread
					// around it.
					setOffset(
							getSourcePrim().getOffset().getX() - 10.0f,
							getSourcePrim().getOffset().getY() - 10.0f);
				}

			};
			
			addChild(glowPrim);
			glowPrim.relocate();
			glowPrim.moveInFrontOf(selectionCircle);
			glowPrim.setPickable(false);
			if (!isChecked) {
				selectionCircle.setVisible(false);
			}
			glow(false);
		}
	}

	private void glow(boolean _show) {
		// Acts only when the requested visibility differs from the current one.
		if (_show == glowPrim.getVisible()) {
			return;
		}
		if (_show) {
			glowPrim.setVisible(true);
		} else {
			glowPrim.setVisible(false);
		}
	}

	@Override
	protected void onUserModeChanged() {
		if (userMode) {
			label.setTextPaint(GxColor.activeLabelColor);	
			outerCircle.setStrokePaint(GxColor.activeLabelColor);
			selectionCircle.setPaint(GxColor.activeLabelColor);
			
		} else {
			label.setTextPaint(GxColor.inactiveLabelColor);
			outerCircle.setStrokePaint(GxColor.inactiveLabelColor);
			selectionCircle.setPaint(GxColor.inactiveLabelColor);

		}
		label.setFont( GxColor.font);

	}

	@Override
	protected void layoutChildren() {
		layout();
		super.layoutChildren();
	}

	private void layout() {
		constrainWidth();
		constrainHeight();

		background.setBounds(getBounds());
		
		// Centres the ring vertically: in a 25-high box, a 14-high ring sits at y + 5.5.
		double centreY = background.getY() + background.getHeight() * 0.5
				- outerCircle.getHeight() * 0.5;

		outerCircle.setOffset(
				background.getBounds().getX() + background.getWidth()
						- outerCircle.getWidth(), centreY);
		
		// (14 - 10) / 2 = 2, so this offset centres the dot inside the ring.
		float selectionCircleOffset = 2.0f;
		selectionCircle.setOffset(background.getBounds().getX()
				+ background.getWidth() - outerCircle.getWidth()+selectionCircleOffset,
				centreY+ selectionCircleOffset);
		
		label.setOffset(0, background.getY() + background.getHeight() * 0.5
				- label.getHeight() * 0.5);
		
		

		
	}



	/**
	 * Widens the control to label + ring + 20 when narrower: a 60-wide label gives 94. It never
	 * narrows the control.
	 */
	private void constrainWidth() {
		if (label.getWidth() + outerCircle.getWidth()
				+ MIN_DIST_BETWEEN_CIRCLE_AND_LABEL > getWidth()) {
			setWidth(label.getWidth() + outerCircle.getWidth()
					+ MIN_DIST_BETWEEN_CIRCLE_AND_LABEL);
		}
	}

	private void constrainHeight() {
		if (getHeight() != HEIGHT) {
			setHeight(HEIGHT);
		}
	}

	@Override
	public void onMouseEvent(GxUIControl.MouseEventType _type, GxInputEvent _event, boolean _insideControl) {

			// Ignored outside user mode or when already checked, so a click cannot uncheck a radio
			// button.
			if (!userMode ||isChecked)return;
			switch (_type) {
			case DRAG_START:
				glow(true);
				break;
			case DRAG_END:
				if (_insideControl){
					toggleCheck();
				}
				
				glow(false);
				break;
			default:
				break;
			}


	}
	
	private void toggleCheck(){
		setCheck( ! isChecked );
		
	}
	boolean getIsChecked(){
		return isChecked; 
	}
	
	/**
	 * The group's addRadioButton calls back here; by then group equals the caller, so the
	 * recursion stops.
	 */
	void addToGroup(GxUIRadioGroup gxRadioGroup){
		if(this.group==null){
			group = gxRadioGroup;
			group.addRadioButton(this); 
		} else {
			if(this.group.equals(gxRadioGroup)) return; 
			group = gxRadioGroup;
			group.addRadioButton(this); 
		}
	}
	
	/**
	 * The glow is left out so its blur does not enlarge the control's bounds; a supplied bounds
	 * object is reset and reused.
	 */
	@Override
	public GxBounds2d getUnionOfChildrenBounds(GxBounds2d dstBounds) {
		GxBounds2d resultBounds;
		if (dstBounds == null) {
			resultBounds = new GxBounds2d();
		} else {
			resultBounds = dstBounds;
			resultBounds.resetToZero();
		}

		GxPrim each;
		int count = getChildrenCount();
		for (int i = 0; i < count; i += 1) {
			each = getChildrenReference().get(i);
			if(each.equals(glowPrim)) continue; 
			resultBounds.add(each.getFullBoundsReference());
		}

		return resultBounds;
	}
	
	/**
	 * Lays out again at once so the new label width can widen the control.
	 */
	public void setLabel(String _label) {
		label.setText(_label);
		layout();
	}

	
	
	void removeFromGroup(GxUIRadioGroup gxRadioGroup) {
		if(this.group.equals(gxRadioGroup)){
			group = null; 
		}
		
	}

	
	
}
