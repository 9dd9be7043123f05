/*
 * Forwards left-button mouse events on one pin to VisualWorkflow.onPinMouseEvent, tagged with the
 * unit node, the pin and a MouseEventType. Enter and exit events are relayed directly. The three
 * drag stages come from GxMouseDragger's drag cycle and are sent after the superclass has
 * processed each one.
 */
package com.fensabex.ui.workflow;

import com.bbg.jgx.event.GxEventFilter;
import com.bbg.jgx.event.GxInputEvent;
import com.bbg.jgx.event.GxMouseDragger;

import java.awt.event.InputEvent;

/**
 * This handles mouse events over pins and relays them to the VisualWorkflow.
 * Mouse move and wheel events are not accepted.
 *
 */
public class PinCableDragger extends GxMouseDragger {


    public enum MouseEventType {
        MOUSEEVENT_ENTERED,
        MOUSEEVENT_EXITED,

        MOUSEEVENT_DRAG_START,
        MOUSEEVENT_DRAGGING,
        MOUSEEVENT_DRAG_END
    }


    PinCableDragger(VisualWorkflow _visualWorkflow, UnitNode _unitNode, Pin _pin) {
        visualWorkfow = _visualWorkflow;
        unitNode = _unitNode;
        pin = _pin;
        setEventFilter(new GxEventFilter(InputEvent.BUTTON1_MASK));
        // Accepted events are marked handled by the filter; enter and exit are opted into here,
        // while moves and wheel turns are turned away.
        getEventFilter().setMarksAcceptedEventsAsHandled(true);
        getEventFilter().setAcceptsMouseEntered(true);
        getEventFilter().setAcceptsMouseExited(true);
        getEventFilter().setAcceptsMouseMoved(false);
        getEventFilter().setAcceptsMouseWheelRotated(false);
    }

    private VisualWorkflow visualWorkfow;
    private UnitNode unitNode;
    private Pin pin;


    /**
     * relay it on to the visual workflow
     */
    private void send(MouseEventType _type, GxInputEvent _evt) {
        visualWorkfow.onPinMouseEvent(unitNode, pin, _type, _evt);
    }

    @Override
    public void mouseEntered(GxInputEvent _evt) {
        send(MouseEventType.MOUSEEVENT_ENTERED, _evt);
    }

    @Override
    public void mouseExited(GxInputEvent _evt) {
        send(MouseEventType.MOUSEEVENT_EXITED, _evt);
    }

    @Override
    protected void startDrag(GxInputEvent _evt) {
        // Each drag stage calls super first and relays afterwards, so the workflow hears of a
        // stage only after GxMouseDragger has processed it.
        super.startDrag(_evt);
        send(MouseEventType.MOUSEEVENT_DRAG_START, _evt);
    }

    @Override
    protected void drag(GxInputEvent _evt) {
        super.drag(_evt);
        send(MouseEventType.MOUSEEVENT_DRAGGING, _evt);
    }

    @Override
    protected void endDrag(GxInputEvent _evt) {
        super.endDrag(_evt);
        send(MouseEventType.MOUSEEVENT_DRAG_END, _evt);
    }
}
