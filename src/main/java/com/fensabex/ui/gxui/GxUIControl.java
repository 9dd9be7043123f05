package com.fensabex.ui.gxui;

import com.bbg.jgx.core.GxBounds2d;
import com.bbg.jgx.core.GxPrim;
import com.bbg.jgx.core.GxSize2d;
import com.bbg.jgx.event.GxEventFilter;
import com.bbg.jgx.event.GxInputEvent;
import com.bbg.jgx.event.GxMouseDragger;
import com.bbg.jgx.event.GxPrimSelection;

import java.awt.Color;
import java.awt.Component;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Base for controls that, in user mode, capture mouse picks themselves and can take over keyboard
 * input while active.
 */
public abstract class GxUIControl extends GxPrim {

	public enum MouseEventType {
		ENTERED,
		EXITED,
		DRAG_START,
		DRAGGING,
		DRAG_END,
		CLICKED
	}

	/**
	 * While true, the key dispatcher consumes every key event, even when no key handler is set.
	 */
	protected boolean isActive=false;
	Paint defaultPaint;
	/** handler for the key events */
	private KeyEventDispatcher keydispatcher;
	/** handler for clicks */
	GxUIControlMouseHandler mouseHandler;


	/**
	 * Created on the first addActionListener; null means no listeners.
	 */
	private List<ActionListener> actionListeners;
	/**
	 * Starts true and, unlike setUserMode, the constructor never calls onUserModeChanged, so
	 * subclasses start in the enabled look.
	 */
	boolean userMode=true;
	boolean eventsEnabled = true;
	private Component currentKeyHandler;

	protected Color activeBgColor = GxColor.activeBgColor;
	protected Color inactiveBgColor = GxColor.inactiveBgColor;
	protected Color highlightBgColor = GxColor.highlightBgColor;

	protected Color activeLabelColor = GxColor.activeLabelColor;
	protected Color inactiveLabelColor = GxColor.inactiveLabelColor;
	protected Color highlightLabelColor = GxColor.highlightLabelColor;

	public GxUIControl() {
		initMouseHandler();
		initKeyDispatcher();
	}

	private void initMouseHandler() {
		mouseHandler = new GxUIControlMouseHandler();
		mouseHandler.setEventFilter(new GxEventFilter(InputEvent.BUTTON1_MASK));
		mouseHandler.getEventFilter().setMarksAcceptedEventsAsHandled(false);
		mouseHandler.getEventFilter().setAcceptsMouseEntered(true);
		mouseHandler.getEventFilter().setAcceptsMouseExited(true);
		mouseHandler.getEventFilter().setAcceptsMouseMoved(true);
		mouseHandler.getEventFilter().setAcceptsMouseWheelRotated(false);
		addInputEventListener(mouseHandler);
	}

	/* react on user mode change */
	protected abstract void onUserModeChanged();


	/** Inits the key event dispatcher. While this control is active, key events are consumed
	 * and redispatched to the current key handler.
	 */
	private void initKeyDispatcher(){

		// Returning true tells the focus manager the event is handled, so it is not delivered
		// normally; the event is sent only to the current key handler.
		keydispatcher = (KeyEvent e) -> {
			if(isActive){
				if(currentKeyHandler != null){
					KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(currentKeyHandler, e);
				}
				return true;
			} else{
				return false;
			}
		};

		// Registered with the global focus manager at construction and removed by
		// setUserMode(false) and dispose.
		KeyboardFocusManager
		.getCurrentKeyboardFocusManager()
		.addKeyEventDispatcher(keydispatcher);
	}

	@Override
	public void dispose() {
		// Otherwise the focus manager keeps the dispatcher, and with it this control.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keydispatcher);
		super.dispose();
	}

	/** Sets the current component which is handling keyevents.
	 * @param _currentKeyHandler
	 */
	void setCurrentKeyHandler(final Component _currentKeyHandler) {
		currentKeyHandler = _currentKeyHandler;
	}

	/**
	 * Removes the current component handling keyevents.
	 */
	void removeCurrentKeyHandler() {
		currentKeyHandler = null;
	}

	public void enableEventHandling(boolean _enable){
		eventsEnabled = _enable;
	}

	@Override
	protected void layoutChildren() {
		if(isUserMode()) {
			// In user mode this control's bounds are exactly the union of its children's bounds.
			this.getBoundsReference().setRect(this.getUnionOfChildrenBounds(null));
		} else {
			super.layoutChildren();
		}
	}

	@Override
	public boolean fullPick(GxPrimSelection _path) {
		if(isUserMode()) {
			if(super.fullPick(_path)) {
				GxPrim picked=_path.getPickedPrim();
				// Pop every child the pick descended into, so this control stays the picked prim
				// and receives the mouse events instead of its children.
				while(picked!=this) {
					// pop the child and its transform so we return this control and it is the head item in the stack
					_path.popTransform(picked.getTransformReference(false));
					_path.popPrim(picked);
					picked=_path.getPickedPrim();
				}
				return true;
			} else {
				return false;
			}
		} else {
			return super.fullPick(_path);
		}
	}


	private boolean isUserMode() {
		return userMode;
	}

	/**
	 * sets whether this is a control for the end user, or for development. In development, clicks are passed onto the
	 * children otherwise they are captured here.
	 * @param _userMode
	 */
	public void setUserMode(boolean _userMode) {
		if(_userMode) {
			if(mouseHandler!=null)
				addInputEventListener(mouseHandler);
			if(keydispatcher!=null)
				KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keydispatcher);
		} else {
			if(mouseHandler!=null)
				removeInputEventListener(mouseHandler);
			if(keydispatcher!=null)
				KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keydispatcher);
		}
		// eventsEnabled follows the mode, overriding any earlier enableEventHandling call.
		userMode=_userMode;
		eventsEnabled = userMode;
		// Called after userMode is updated so subclasses read the new value.
		onUserModeChanged();
	}

	/**
	 * returns whether a point is inside this control
	 * @param _point a point (local to this control)
	 * @return boolean
	 */
	boolean isPointInside(Point2D _point) {
		double x= _point.getX();
		double y= _point.getY();

		// Bounds are inclusive, in local coordinates: for a 10 by 10 control, (10,10) is inside
		// and (10.5,0) is not.
		return x>=0 && y>=0 && x<=getWidth() && y<=getHeight();
	}

	/**
	 * button listener
	 * @param _listener
	 */
	public void addActionListener(ActionListener _listener) {
		if(actionListeners==null) actionListeners=new ArrayList<ActionListener>();
		// Duplicates are kept; a listener added twice is called twice.
		actionListeners.add(_listener);
	}

	protected void invokeActionListener(ActionEvent _event) {
		// Listeners run in the order they were added.
		if(actionListeners!=null)
			for(ActionListener al:actionListeners) al.actionPerformed(_event);
	}


	public abstract void onMouseEvent(MouseEventType _type, GxInputEvent _event, boolean _insideControl);

	/**
	 * forwards the mouse events to {@link GxUIControl#onMouseEvent} while events are enabled
	 */
	class GxUIControlMouseHandler extends GxMouseDragger {

		public GxUIControlMouseHandler() {
			// Runs inside the GxUIControl constructor, so it captures the paint before any
			// subclass constructor changes it.
			defaultPaint=getPaint();
		}

		@Override
		protected void startDrag(GxInputEvent event) {
			// Returns before super as well, so the dragger's own state is not updated while events
			// are disabled.
			if (!eventsEnabled) return;
			super.startDrag(event);
			onMouseEvent(MouseEventType.DRAG_START, event, isPointInside(event.getPositionRelativeTo(GxUIControl.this)));
		}

		@Override
		protected void drag(GxInputEvent event) {
			if (!eventsEnabled) return;
			super.drag(event);
			onMouseEvent(MouseEventType.DRAGGING, event, isPointInside(event.getPositionRelativeTo(GxUIControl.this)));
		}

		@Override
		protected void endDrag(GxInputEvent event) {
			if (!eventsEnabled) return;
			super.endDrag(event);
			onMouseEvent(MouseEventType.DRAG_END, event, isPointInside(event.getPositionRelativeTo(GxUIControl.this)));
		}

		@Override
		public void mouseClicked(GxInputEvent event) {
			if (!eventsEnabled) return;
			super.mouseClicked(event);
			onMouseEvent(MouseEventType.CLICKED, event, isPointInside(event.getPositionRelativeTo(GxUIControl.this)));
		}

		@Override
		public void mouseEntered(GxInputEvent event) {
			if (!eventsEnabled) return;
			super.mouseEntered(event);
			onMouseEvent(MouseEventType.ENTERED, event, isPointInside(event.getPositionRelativeTo(GxUIControl.this)));
		}

		@Override
		public void mouseExited(GxInputEvent event) {
			if (!eventsEnabled) return;
			super.mouseExited(event);
			onMouseEvent(MouseEventType.EXITED, event, isPointInside(event.getPositionRelativeTo(GxUIControl.this)));
		}
	}

	public void getPreferredSize(GxSize2d _size) {
		_size.width= this.getFullBounds().width;
		_size.height= this.getFullBounds().height;
	}

	/**
	 * convenience method used for layout.  Not a public  property.
	 * @param _margin the margin bounds
	 */
	public void getMargins(GxBounds2d _margin) {
		// Controls have no margins unless a subclass overrides this.
		_margin.resetToZero();
	}

	/**
	 * used to change focus to subclass, currently used to give text focus
	 */
	public void focusControl(boolean _focus) {

	}

	/**
	 * sets the active background color for this component
	 * @param _color color
	 */

	public void setActiveBgColor(Color _color){

		activeBgColor = _color;
	}

	/**
	 * sets the active label color for this component
	 * @param _color color
	 */

	public void setActiveLabelColor(Color _color){

		activeLabelColor = _color;
	}

	/**
	 * sets the inactive background color for this component
	 * @param _color color
	 */

	public void setInactiveBgColor(Color _color){

		inactiveBgColor = _color;
	}

	/**
	 * sets the inactive label color for this component
	 * @param _color color
	 */

	public void setInactiveLabelColor(Color _color){

		inactiveLabelColor = _color;
	}

	/**
	 * sets the highlight background color for this component
	 * @param _color color
	 */

	public void setHighlightBgColor(Color _color){

		highlightBgColor = _color;
	}

	/**
	 * sets the highlight label color for this component
	 * @param _color color
	 */

	public void setHighlightLabelColor(Color _color){

		highlightLabelColor = _color;
	}
}
