/*
 * Draws a labelled on/off switch: a transparent background, a left-aligned caption and a
 * right-aligned "On"/"Off" text, none of them pickable, so mouse events reach the control itself.
 * A drag that starts on the control shows a white glow around the state text. Ending the drag
 * inside the control flips the state through setCheck, which updates the text, repositions the
 * glow and calls the onCheck hook. Layout pins the height to HEIGHT and widens the control to fit
 * both texts plus MIN_TEXT_GAP. While user mode is off, the texts take the inactive colour and
 * mouse events are ignored.
 */
package com.fensabex.ui.gxui;

import com.bbg.jgx.core.GxBounds2d;
import com.bbg.jgx.core.GxPrim;
import com.bbg.jgx.core.GxText;
import com.bbg.jgx.event.GxInputEvent;
import com.fensabex.ui.gxext.GxShadowPrim;

import java.awt.Color;

public class GxUITextCheckbox extends GxUIControl {

    private static final double MIN_TEXT_GAP = 20;
    private static final int glowRadius = 2;
    private final static double HEIGHT = 20.0f;

    private final GxText label;
    private final GxText boolLabel;
    private final GxPrim backgroundPrim;
    /**
     * Stays false until the constructor's first setCheck has run, so that call is not skipped as a
     * no-op, and setActive skips painting until then.
     */
    private final boolean isInit;

    private boolean isChecked;
    /**
     * Zero means no preferred width has been given; constrainWidth then only enforces the minimum.
     */
    private double definedWidth;
    private boolean isActive = false;
    private GxShadowPrim glowPrim;

    public GxUITextCheckbox(final String _label) {

        this.label = new GxText();
        this.label.setText(_label);

        this.boolLabel = new GxText();

        this.backgroundPrim = new GxPrim();
        reloadColors();

        this.backgroundPrim.setPaint(new Color(0, 0, 0, 0));

        this.addChild(this.backgroundPrim);
        this.addChild(this.label);
        this.addChild(this.boolLabel);
        this.backgroundPrim.setPickable(false);
        this.label.setPickable(false);
        this.boolLabel.setPickable(false);

        // Runs in full even though isChecked is already false, because isInit is still false; this
        // sets the "Off" text before layout measures it.
        setCheck(false);
        this.isInit = true;

        // Called after isInit is set, so the text colours are actually applied.
        setActive(true);
        layout();

    }

    private void reloadColors() {

        this.label.setFont(GxColor.font);
        this.boolLabel.setFont(GxColor.font);
    }

    public void setCheck(final boolean _check) {

        if (this.isChecked == _check && this.isInit) {
            return;
        }

        this.boolLabel.setText(_check ? "On" : "Off");

        // Set before the glow is relocated, since relocate places it by the new state.
        this.isChecked = _check;

        if (this.glowPrim != null) {
            this.glowPrim.updateShadow();
            this.glowPrim.relocate();

        }

        onCheck(_check);

        this.repaint();
    }

    private void setActive(final boolean _active) {

        this.isActive = _active;
        if (this.isInit) {
            this.label.setTextPaint(_active ? activeLabelColor : inactiveLabelColor);
            this.boolLabel.setTextPaint(_active ? activeLabelColor : inactiveLabelColor);
        }

    }

    private void layout() {

        this.constrainHeight();
        this.constrainWidth();

        this.backgroundPrim.setBounds(this.getBounds());
        // The caption sits at the left edge, vertically centred: with a 20-high background at y 0
        // and a 14-high label it lands at y 3. The state text is right-aligned and centred the
        // same way.
        this.label.setOffset(this.backgroundPrim.getX(), this.backgroundPrim.getY() + this.backgroundPrim.getHeight() * 0.5f - this.label.getHeight() * 0.5f);
        this.boolLabel.setOffset(this.backgroundPrim.getBounds().getX() + this.backgroundPrim.getWidth() - this.boolLabel.getWidth(), this.backgroundPrim.getBounds().getY() + this.backgroundPrim.getHeight() * 0.5f -
                this.boolLabel.getHeight() * 0.5f);
    }

    public void onCheck(final boolean checked) {
    }

    private void constrainHeight() {
        if (this.getHeight() != HEIGHT) {
            this.setHeight(HEIGHT);
        }

    }

    /**
     * Width never drops below label width + state width + MIN_TEXT_GAP. With texts 60 and 20 wide
     * the floor is 100, so a preferred width of 80 gives 100 and 150 gives 150. Without a
     * preferred width the control only grows to the floor and never shrinks.
     */
    private void constrainWidth() {

        if (this.definedWidth != 0) {
            if (this.label.getWidth() + this.boolLabel.getWidth() + MIN_TEXT_GAP > this.definedWidth) {
                this.setWidth(this.label.getWidth() + this.boolLabel.getWidth() + MIN_TEXT_GAP);
            } else {
                this.setWidth(this.definedWidth);
            }
        } else {
            if (this.label.getWidth() + this.boolLabel.getWidth() + MIN_TEXT_GAP > this.getWidth()) {
                this.setWidth(this.label.getWidth() + this.boolLabel.getWidth() + MIN_TEXT_GAP);
            }

        }
    }

    public boolean getState() {
        return this.isChecked;
    }

    /**
     * Only stores the value; it takes effect at the next layout.
     */
    public void setPrefferecWidth(final double _width) {
        this.definedWidth = _width;
    }

    @Override
    protected void onUserModeChanged() {
        this.setActive(this.userMode);
    }

    @Override
    protected void layoutChildren() {
        this.layout();
        super.layoutChildren();
    }

    @Override
    public void setUserMode(final boolean _userMode) {
        if (this.isInit) {
            this.setActive(_userMode);
        }

        super.setUserMode(_userMode);
    }

    @Override
    public void onMouseEvent(MouseEventType _type, final GxInputEvent _event, final boolean _insideControl) {

        if (!isActive) {
            return;
        }

        switch (_type) {
            // The state changes only at DRAG_END, and only if the pointer is still inside; the
            // glow is hidden either way.
            case DRAG_START:
                glow(true);
                break;
            case DRAG_END:
                if (_insideControl)
                    this.toggleCheck();
                glow(false);
                break;
            default:
                break;
        }

    }

    private void glow(boolean show) {

        if (glowPrim == null) {

            // Created on first use and reused afterwards. Its offset from the state text depends
            // on the state: with glowRadius 2 it sits 4 left and 5 up when unchecked, and 5 left
            // and 5 up when checked.
            glowPrim = new GxShadowPrim(this.boolLabel, new Color(255, 255, 255, 255), glowRadius) {
                public void relocate() {
                    if (GxUITextCheckbox.this.getIsChecked()) {
                        this.setOffset(this.getSourcePrim().getOffset().getX() - (glowRadius * 2) - 1, this.getSourcePrim().getOffset().getY() - (glowRadius * 2) - 1);
                    } else {
                        this.setOffset(this.getSourcePrim().getOffset().getX() - (glowRadius * 2), this.getSourcePrim().getOffset().getY() - (glowRadius * 2) - 1);
                    }
                }
            };

            this.addChild(glowPrim);
            glowPrim.relocate();
            glowPrim.moveInFrontOf(boolLabel);
            glowPrim.setPickable(false);

        }
        if (show == glowPrim.getVisible()) return;
        glowPrim.setVisible(show);

    }

    private void toggleCheck() {

        this.setCheck(!this.isChecked);

    }

    private boolean getIsChecked() {

        return isChecked;
    }


    /**
     * Leaves the glow out, so showing it does not grow the reported bounds. A passed dstBounds is
     * zeroed and filled in place; null yields a new object.
     */
    public GxBounds2d getUnionOfChildrenBounds(GxBounds2d dstBounds) {

        GxBounds2d resultBounds;
        if (dstBounds == null) {
            resultBounds = new GxBounds2d();
        } else {
            resultBounds = dstBounds;
            resultBounds.resetToZero();
        }

        final int count = getChildrenCount();
        for (int i = 0; i < count; ++i) {
            final GxPrim each = getChildrenReference().get(i);
            if (!each.equals(glowPrim))
                resultBounds.add(each.getFullBoundsReference());
        }

        return resultBounds;

    }

    public void setLabelText(String _text) {
        this.label.setText(_text);
    }



}
