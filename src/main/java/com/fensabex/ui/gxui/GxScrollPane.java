package com.fensabex.ui.gxui;

import com.bbg.jgx.core.GxBounds2d;
import com.bbg.jgx.core.GxClip;
import com.bbg.jgx.core.GxPath;
import com.bbg.jgx.core.GxPrim;
import com.bbg.jgx.event.GxInputEvent;
import com.bbg.jgx.event.GxMouseDragger;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.SwingUtilities;

/**
 * This class creates a scroll pane that will scroll content that it is
 * passed if the width or height of the passed content is greater than the 
 * given viewing area.  By default it will add scroll bars if necessary.
 * However, the scroll bars can be removed by using the isHorizontalScrollable
 * or isVerticalScrollable methods and passing a false.
 * <br><br>
 * Resizing the display area of the scroll pane will result in the addition or
 * removal of scroll bars.
 * <br><br>
 * Resizing and moving by code is not supported.
 */
public class GxScrollPane extends GxPrim {

	
	/**
	 * Constructor which accepts the content to be scrolled.  The display area will 
	 * default to the content's width and height.
	 * @param _prim the content to be scrolled.
	 */
	public GxScrollPane(GxPrim _prim) {
		// The display area starts at the content's size, so no scroll bar is created until the
		// content grows past it.
		this(_prim, _prim.getWidth(), _prim.getHeight());
	}


	/**
	 * Constructor which accepts the content to be scrolled and the
	 * width and height of the display area.  If either width or
	 * height are zero or negative, they will be initialized to
	 * one.
	 * @param _prim the content to be scrolled.
	 * @param _width the width of the display area.
	 * @param _height the height of the display area.
	 */
	public GxScrollPane(GxPrim _prim, double _width, double _height) {
		super();
		content = _prim;
		// The pane takes the content's original bounds, and rememberedBounds records the starting
		// size so the listener can detect later height or width changes.
		setBounds(_prim.getBounds());
		attachPropertyChangeListener();
		clipBounds = new GxClip();
		// Width and height are clamped to 1 so the clip is never empty and doScrollers never
		// divides by a zero clip size.
		if (_height <= 0.0) {
			_height = 1.0;
		}
		
		if (_width <= 0) {
			_width = 1.0;
		}
		clipBounds.setPathToRectangle(0.0, 0.0, _width, _height);
		clipBounds.setStroke(null);
		rememberedBounds = _prim.getBounds();
		preferredWidth = _width;
		preferredHeight = _height;
		// The content is pinned to the clip origin; from here on, scrolling moves only the
		// content's offset.
		_prim.setX(0);
		_prim.setY(0);
		_prim.setOffset(0, 0);
		addChild(clipBounds);
		clipBounds.addChild(_prim);
		doScrollers();
		// Wheel events over the content area reach the scrubbers through this target; dragging is
		// not accepted on the clip.
		clipBounds.addInputEventListener(new ScrollPaneEventTarget());
		
	}
	
	/**
	 * Attach an implicitly defined property change listener
	 * to the content.  This is used when the content changes
	 * bounds.
	 */
	private void attachPropertyChangeListener() {
		// On every "fbnd" change of the content, this keeps the clip size, the pane size and the
		// scrubbers in step with the new content size.
		content.addPropertyChangeListener("fbnd", new PropertyChangeListener() {

			public void propertyChange(PropertyChangeEvent evt) {
				// With horizontal scrolling on, a content narrower than preferredWidth sets the
				// clip to the content width, otherwise the clip is capped and the scrubbers are
				// redone.
				if (isHorizontalScrollable) {
					if (content.getWidth() < preferredWidth) {
						if (clipBounds.getWidth() != content.getWidth()) {
							clipBounds.setBounds(0, 0, content.getWidth(), clipBounds.getHeight());
						}
					} else {
						if (clipBounds.getWidth() != preferredWidth) {
							clipBounds.setBounds(0, 0, preferredWidth, clipBounds.getHeight());
							doScrollers();
						}
					}
				}
				
				// With horizontal scrolling off, the clip and the pane always take the full
				// content width, so no horizontal bar can appear.
				if (isHorizontalScrollable == false && clipBounds.getWidth() != content.getWidth()) {
					clipBounds.setBounds(0, 0, content.getWidth(), clipBounds.getHeight());
					setBounds(getX(), getY(), clipBounds.getWidth(), getHeight());
				} else if (isHorizontalScrollable == true && content.getWidth() != getWidth()){
					setBounds(getX(), getY(), clipBounds.getWidth(), getHeight());
					doScrollers();
				}
				
				// With vertical scrolling on, a content shorter than preferredHeight sets the clip
				// to the content height, otherwise the clip is capped at preferredHeight.
				if (isVerticalScrollable) {
					if (content.getHeight() < preferredHeight) {
						if (clipBounds.getHeight() != content.getHeight()) {
							clipBounds.setBounds(0,0,clipBounds.getWidth(), content.getHeight());
						}
					} else {
						if (clipBounds.getHeight() != preferredHeight) {
							clipBounds.setBounds(0,0,clipBounds.getWidth(), preferredHeight);
							doScrollers();
						}
					}
				}
			
				
				
				if (isVerticalScrollable == false && clipBounds.getHeight() != content.getHeight()) {
					clipBounds.setBounds(0, 0, clipBounds.getWidth(), content.getHeight());
					setBounds(getX(), getY(), getWidth(), clipBounds.getHeight());
				} else if (isVerticalScrollable == true && clipBounds.getHeight() != getBounds().getHeight()) {
					setBounds(getX(), getY(), getWidth(), clipBounds.getHeight());
					doScrollers();
				}
				
				
				// Any size change since the last event rebuilds the scrubbers so their length
				// follows the new content size.
				if (content.getBounds().getHeight() != rememberedBounds.getHeight()) {
					doScrollers();
					rememberedBounds.height = content.getBounds().getHeight();
				}
				if (content.getBounds().getWidth() != rememberedBounds.getWidth()) {
					doScrollers();
					rememberedBounds.width = content.getBounds().getWidth();
				}
			}
		});
		
	}
			
	/**
	 * Compares the clip area with the content size and creates, shows or
	 * removes the scroll bars accordingly.
	 */
	private void doScrollers() {

		if (clipBounds.getWidth() < content.getWidth() && isHorizontalScrollable) {
			if (horizontalScrubber == null) {
				horizontalScrubber = new GxScrubber(ScrubberOrientation.HORIZONTAL, (clipBounds.getWidth() / content.getWidth()) * clipBounds.getWidth(), this);
				addChild(horizontalScrubber);
			} else {
				horizontalScrubber.setVisible(true);
				horizontalScrubber.setLength((clipBounds.getWidth() / content.getWidth()) * clipBounds.getWidth());  
			}
			// The bar sits SCRUBBER_WIDTH plus 1 inside the bottom edge. Both the bar and the
			// content return to offset 0, so any rebuild scrolls back to the start.
			horizontalScrubber.setOffset(0, clipBounds.getHeight() - GxScrubber.SCRUBBER_WIDTH - 1);
			content.setOffset(0, 0);
		} else if (horizontalScrubber != null) {
			horizontalScrubber.setVisible(false);
			// The bar is hidden at once, but it is removed and nulled later on the Swing event
			// queue, unless it has been shown again by then. Until then the field holds a hidden
			// bar, which the wheel handler skips by its visibility check.
			SwingUtilities.invokeLater(new Runnable(){

				public void run() {
					if (horizontalScrubber != null && horizontalScrubber.getVisible()) return;
					removeChild(horizontalScrubber);
					horizontalScrubber = null;
				}});
		}
		
		
		if (clipBounds.getHeight() < content.getHeight() && isVerticalScrollable) {
			if (verticalScrubber == null) {
				verticalScrubber = new GxScrubber(ScrubberOrientation.VERTICAL, (clipBounds.getHeight() / content.getHeight()) * clipBounds.getHeight(), this);
				addChild(verticalScrubber);
			} else {
				verticalScrubber.setVisible(true);
				verticalScrubber.setLength((clipBounds.getHeight() / content.getHeight()) * clipBounds.getHeight());
			}
			verticalScrubber.setOffset(clipBounds.getWidth() - GxScrubber.SCRUBBER_WIDTH - 1, 0);
			content.setOffset(0, 0);
		} else if (verticalScrubber != null) {
			verticalScrubber.setVisible(false);
			SwingUtilities.invokeLater(new Runnable(){

				public void run() {
					if (verticalScrubber != null && verticalScrubber.getVisible()) return;
					removeChild(verticalScrubber);
					verticalScrubber = null;
				}});
		}
		
	}
	
	/**
	 * Enables or disables the horizontal scroll bar.
	 * @param _scrollable
	 */
	public void isHorizontalScrollable(boolean _scrollable) {
		// This only sets the flag; bars change at the next doScrollers call, which runs from a
		// content bounds change.
		this.isHorizontalScrollable = _scrollable;
	}
	
	/**
	 * Enables or disables the vertical scroll bar.
	 * @param _scrollable
	 */
	public void isVerticalScrollable(boolean _scrollable) {
		this.isVerticalScrollable = _scrollable;
	}
	
	
	
	private GxPrim content;
	private GxClip clipBounds;
	
	/**
	 * These booleans will allow you to disable the creating of
	 * scroll bars.  Note these are set to true to enable scroll
	 * bars by default.
	 */
	private boolean isHorizontalScrollable = true;
	private boolean isVerticalScrollable = true;
	private GxScrubber horizontalScrubber;
	private GxScrubber verticalScrubber;
	private GxBounds2d rememberedBounds;
	
	/**
	 * Both start at the display area's size. While an axis is scrollable, they cap the clip size on
	 * that axis.
	 */
	private double preferredHeight;
	private double preferredWidth;
	
	public void setPreferredHeight(double preferredHeight) {
		this.preferredHeight = preferredHeight;
	}

	
	enum ScrubberOrientation {
		VERTICAL,
		HORIZONTAL;
	}
	
	/**
	 * This class is the visual scroller that is attached to the scroll pane.
	 */
	private class GxScrubber extends GxPath {	
		
		public static final double SCRUBBER_WIDTH = 10;
		private final Color SCRUBBER_PAINT = new Color(89, 89, 89, 180);
		private static final double ARC_RATIO = 0.909;
		
		double width;
		double height;
		
		GxScrollPane parentPane;
		ScrubberOrientation orientation;
		
		/**
		 * Constructor which requires an orientation (i.e. horizontal or vertical)
		 * and a positive length for the scroller.  This class will need a link to
		 * the parent scroll pane in order to resize and move the content accordingly.
		 * @param _orientation
		 * @param length
		 * @param _parentPane
		 */
		public GxScrubber(ScrubberOrientation _orientation, double length, GxScrollPane _parentPane) {
			
			if (_orientation == ScrubberOrientation.HORIZONTAL) {
				width = length;
				height = SCRUBBER_WIDTH;
			} else if (_orientation == ScrubberOrientation.VERTICAL) {
				height = length;
				width = SCRUBBER_WIDTH;
			}
			parentPane = _parentPane;
			orientation = _orientation;
			redoShape();
			setPaint(SCRUBBER_PAINT);
			setStroke(null);
			addInputEventListener(new ScrubberEventTarger());			
				
			
		}
		
		
		protected void redoShape() {
			reset();
			// Each arc is about 1.1 times the opposite side. RoundRectangle2D clamps arcs to the
			// rectangle, so a 50x10 bar gets 11 by 10 arcs and nearly round ends.
			Shape shape = new RoundRectangle2D.Double(0, 0, width, height, height / ARC_RATIO, width / ARC_RATIO);
			append(shape, false);
		}

		protected void setLength(double _length) {
			if (orientation == ScrubberOrientation.HORIZONTAL) {
				this.width = _length;
			} else if (orientation == ScrubberOrientation.VERTICAL) {
				this.height = _length;
			}
			redoShape();
		}
	
		/**
		 * Wheel rotated works over both scroll bars and over the content area of
		 * the scroll pane.
		 * @param event
		 */
		protected void mouseWheelRotated(GxInputEvent event) {
			// Wheel rotation with Alt held is ignored.
			if (event.isAltDown()) return;
			if (orientation == ScrubberOrientation.VERTICAL) {
				// The vertical bar is kept within 0 and clip height minus bar length. One wheel
				// unit moves it one unit.
				if ((getYOffset() + event.getWheelRotation()) < 0) {
					setOffset(getXOffset(), 0);
					changeContentPosition();
					return;
				}
				if ((getYOffset() + height + event.getWheelRotation())
						> parentPane.clipBounds.getHeight()) {
					setOffset(getXOffset(), parentPane.clipBounds.getHeight() - height);
					changeContentPosition();
					return;
				}
			}
			
			if (orientation == ScrubberOrientation.HORIZONTAL) {
				// The horizontal bar moves along x, kept within 0 and clip width minus bar length.
				setOffset(Math.max(0, Math.min(getXOffset() + event.getWheelRotation(),
						parentPane.clipBounds.getWidth() - width)), getYOffset());
			} else {
				this.offset(0, event.getWheelRotation());
			}
			changeContentPosition();
			
		}

		
		/**
		 * Content offset is minus the bar offset divided by clip/content. With clip 200 and
		 * content 800 the ratio is 0.25, so a bar at 150 (its maximum) puts the content at -600,
		 * exactly 800 - 200.
		 */
		private void changeContentPosition() {
			Point2D offset = getOffset();
			if (orientation == ScrubberOrientation.VERTICAL) {
				double scrollPercent = parentPane.clipBounds.getHeight() / parentPane.content.getHeight();
				double scrollPosition = offset.getY() / scrollPercent;
				parentPane.content.setOffset(parentPane.content.getXOffset(), scrollPosition * -1.0);
			} 
			if (orientation == ScrubberOrientation.HORIZONTAL) {
				double scrollPercent = parentPane.clipBounds.getWidth() / parentPane.content.getWidth();
				double scrollPosition = offset.getX() / scrollPercent;
				parentPane.content.setOffset(scrollPosition * -1.0, parentPane.content.getYOffset());
				
			}
			
		}
		
		/**
		 * This handles scrolling by dragging
		 */
		class ScrubberEventTarger extends GxMouseDragger {

			Point2D grabPoint;
			public ScrubberEventTarger() {
				super();
				getEventFilter().setMarksAcceptedEventsAsHandled(true);
				getEventFilter().setAcceptsMouseDragged(true);
			}
			
					
			
			@Override
			protected void startDrag(GxInputEvent event) {
				// The grab point inside the bar is kept, so the bar does not jump to put its
				// origin under the pointer.
				grabPoint = event.getPositionRelativeTo(GxScrubber.this);
				super.startDrag(event);
			}
			@Override
			protected void drag(GxInputEvent event) {
				Point2D p = event.getPositionRelativeTo(parentPane);
				// The new bar origin is the pointer position in the pane minus the grab point,
				// clamped to the clip.
				p = new Point2D.Double(p.getX() - grabPoint.getX(), p.getY() - grabPoint.getY());
				if (orientation == ScrubberOrientation.VERTICAL) {
					if (p.getY() < 0) {
						setOffset(getXOffset(), 0);
						changeContentPosition();
						return;
					} else if (p.getY() > (parentPane.clipBounds.getHeight() - height)) {
						setOffset(getXOffset(), parentPane.clipBounds.getHeight() - height);
						changeContentPosition();
						return;
					}
					setOffset(getXOffset(), p.getY());
					changeContentPosition();
				} if (orientation == ScrubberOrientation.HORIZONTAL) {
					if (p.getX() < 0) {
						setOffset(0, getYOffset());
						changeContentPosition();
						return;
					} else if (p.getX() > (parentPane.clipBounds.getWidth() - width)) {
						setOffset(parentPane.clipBounds.getWidth() - width, getYOffset());
						changeContentPosition();
						return;
					}
					setOffset(p.getX(), getYOffset());
					changeContentPosition();
				}
				super.drag(event);
			}
			// event type 0 is the mouse wheel
			public void processEvent(GxInputEvent e, int eventId) {
				// A hidden scrubber ignores every event; id 0 goes to the wheel handler.
				if (getVisible()) {
					if (eventId == GxInputEvent.MOUSE_WHEEL) 
						mouseWheelRotated(e);
					else
						super.processEvent(e, eventId);
				}
			}

			public void mouseWheelRotated(GxInputEvent event){
				GxScrubber.this.mouseWheelRotated(event);
			}
		}
		
		
	}
	
	class ScrollPaneEventTarget extends GxMouseDragger {

		/**
		 * Set mouse wheel rotation to true
		 */
		public ScrollPaneEventTarget() {
			super();
			getEventFilter().setAcceptsMouseDragged(false);
			getEventFilter().setAcceptsMouseWheelRotated(true);
		}
		@Override
		public void mouseWheelRotated(GxInputEvent event) {
			if (event.isAltDown()) return;
			// The wheel acts only with the pointer inside the clip, and each visible bar gets the
			// same rotation.
			if (clipBounds.getBounds().contains(event.getPositionRelativeTo(GxScrollPane.this))) {
				if (verticalScrubber != null && verticalScrubber.getVisible())
					verticalScrubber.mouseWheelRotated(event);
				if (horizontalScrubber != null && horizontalScrubber.getVisible())
					horizontalScrubber.mouseWheelRotated(event);
			}
			
		}
		
	}
	
}
