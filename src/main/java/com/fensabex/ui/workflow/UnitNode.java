/*
 * Draws one workflow unit as a canvas node and keeps that node in step with the unit. The
 * constructor builds a prim tree: a UnitNodePrim path holding a UnitNodeContainer with input and
 * output PinGroups. Beside it sits an OverlayPrim that mirrors the node on left and right glues,
 * where pin overlay labels go. The node observes its unit, and update routes each notification
 * onto the event dispatch thread. There, name changes retitle the node, and port rebuilds remove
 * stale pins, add missing ones and reorder them to match the ports. Callers run initialSetup after
 * construction to add mouse handling and gradients; dispose detaches the node and nulls its
 * fields, ending its use.
 */
package com.fensabex.ui.workflow;

import com.bbg.jgx.core.GxBounds2d;
import com.bbg.jgx.core.GxPath;
import com.bbg.jgx.core.GxPrim;
import com.bbg.jgx.core.GxUtil;
import com.bbg.jgx.core.GxViewport;
import com.bbg.jgx.event.GxInputEvent;
import com.bbg.jgx.event.GxInputEventTarget;
import com.bbg.jgx.handles.GxPrimHandleGroup;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fensabex.core.lib.Logging;
import com.fensabex.core.lib.Observable;
import com.fensabex.core.workflow.model.IUnitVisualizer;
import com.fensabex.core.workflow.model.IWorkflowObserver;
import com.fensabex.core.workflow.model.Port;
import com.fensabex.core.workflow.model.Unit;
import com.fensabex.core.workflow.model.UnitCategory;
import com.fensabex.core.workflow.model.UnitObserver;
import com.fensabex.core.workflow.model.VariableObserver;
import com.fensabex.core.workflow.model.builtin.LocalVariableUnit;
import com.fensabex.core.workflow.model.builtin.PublishedInputs;
import com.fensabex.core.workflow.model.builtin.PublishedOutputs;
import com.fensabex.core.workflow.model.builtin.VariableUnit;
import com.fensabex.ui.gxui.layout.GxBoxLayout;
import com.fensabex.ui.gxui.layout.GxLayoutOperation;
import com.fensabex.ui.gxui.layout.GxLayoutPrim;
import com.fensabex.ui.gxui.layout.GxReplicaLayoutPrim;
import com.fensabex.ui.gxui.layout.GxTableLayout;
import com.fensabex.ui.gxui.layout.GxTableLayoutConstraints;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.GradientPaint;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeMap;

import javax.swing.SwingUtilities;

/**
 * Fixes the JSON field order of the saved node layout; the values come from the annotated getters,
 * which read nodePrim, and from the selected and collapsed fields.
 */
@JsonPropertyOrder({ "id", "x", "y", "width", "height", "selected", "collapsed" })
public abstract class UnitNode implements IUnitVisualizer, VariableObserver, UnitObserver {
	
	// Bit flags ORed into flags; each is a distinct power of two, so IS_RESIZABLE | NO_UNIT_TITLE
	// gives 9 and both tests pass.
	protected static final int IS_RESIZABLE = 1;
	private static final int AUTO_SIZE = 2;
	protected static final int IN_BACKGROUND = 4;
	protected static final int NO_UNIT_TITLE = 8;
	
	// Placeholder title used by init, doTitleText and setTitle whenever the unit name is empty and
	// the title is not hidden.
	private static final String EMPTY_NAME = "[no name]";
	
	// Vertical distance from the top of the node's global bounds to the point that getPinPosition
	// returns.
	private static final double PIN_Y_OFFSET = 20.0;
	
	final VisualWorkflow visualWorkflow;
	
	protected UnitNodePrim nodePrim;
	protected GxBoxLayout layoutManager;
	
	private PinGroup inputPinGroup;
	private PinGroup outputPinGroup;
	protected UnitNodeContainer nodeContainer;
	
	// Set to null by dispose, after which unitUpdated no longer matches changes to the old unit
	// and rebuildUnitPorts skips its pin work.
	protected Unit unit;  // TODO: make private
	// Mirror of nodePrim on the canvas layer that carries the pin overlay labels; it is removed
	// and disposed together with nodePrim.
	private OverlayPrim overlayPrim;
	
	// Lets code outside this class recognise the private overlay type among canvas prims.
	public static boolean isOverlayPrim(GxPrim _prim) {
		return _prim instanceof OverlayPrim;
	}
	
	// Passes AUTO_SIZE alone, so the node is not resizable, not in background and shows its unit
	// title.
	public UnitNode(VisualWorkflow _visualWorkflow, Unit _unit) {
		this(_visualWorkflow, _unit, AUTO_SIZE);
	}
	
	// Pins in the order they were added; addPin and removePortPins keep these lists and the
	// matching PinGroups in step, and dispose nulls both lists.
	private ArrayList<Pin> inputPins = new ArrayList<Pin>();
	private ArrayList<Pin> outputPins = new ArrayList<Pin>();
	private final int flags;
	@JsonProperty("selected")
	private boolean selected;
	@JsonProperty("collapsed")
	private boolean collapsed;
	
	// flags must be assigned before init, because init reads it through isResizeable and
	// isTitleHidden.
	public UnitNode(VisualWorkflow _visualWorkflow, Unit _unit, int _flags) {
		flags = _flags;
		visualWorkflow = _visualWorkflow;
		unit = _unit;
	    init();
	    // Runs after init so that nodePrim exists; before that, doHightlight does nothing.
	    doHightlight(false, SelectionType.SELECT);
	}
	  
	// These getters all read nodePrim, so they need a node that has not been disposed.
	@JsonProperty("id")
	public String getUnitUuid() {
		return unit.getUuid();
	}
	
	@JsonProperty("x")
	public double getXOffset() {
		return nodePrim.getXOffset();
	}
	
	@JsonProperty("y")
	public double getYOffset() {
		return nodePrim.getYOffset();
	}
	
	// The assert only fires when assertions are enabled; otherwise a null nodePrim fails on the
	// call.
	public void setOffset(Point2D pt) {
		assert nodePrim != null;
		nodePrim.setOffset(pt);
	}
	
	public void setOffset(double _x, double _y) {
		assert nodePrim != null;
		nodePrim.setOffset(_x, _y);
	}
	
	@JsonProperty("width")
	public double getWidth() {
		assert nodePrim != null;
	    return nodePrim.getWidth();
	}
	
	@JsonProperty("height")
	public double getHeight() {
		assert nodePrim != null;
	    return nodePrim.getHeight();
	}
	
	// Update node
	private void init() {
		// Creates the inner prim first because later steps, and OverlayPrim, attach to it.
		nodePrim = new UnitNodePrim(this);
		
		// Vertical box layout with centred children and a 10 px margin on every side; its
		// operation is set later by setResizeable.
		layoutManager = new GxBoxLayout();
		layoutManager.setAxis( GxBoxLayout.Axis.Y_AXIS);
		layoutManager.setAllignment((float) .5);
		layoutManager.setInsets(new Insets(10, 10, 10, 10));
		
		nodePrim.setLayoutManager(layoutManager);
	    
	    // Registers as an observer so that changes to the unit reach update.
	    unit.addObserver(this);
	    String name = unit.getName();
	    
	    // If we're changing this to NOT show for vars but for showing for others,
	    // change the name
	    if (name.isEmpty() && !isTitleHidden()) {
	    	name = EMPTY_NAME;
	    }
	    
	    // Must follow the layout manager assignment, because setResizeable picks the layout
	    // operation only when layoutManager is non-null.
	    nodePrim.setResizeable(isResizeable());
	    nodePrim.setPaint(Skin.UNIT_NODE_PAINT);
	    nodePrim.setStroke(Skin.DEFAULT_STROKE);
	    nodePrim.setName(name);
	    
	    this.inputPinGroup = new PinGroup(PinGroup.PinContainerType.INPUT, this);
	    this.outputPinGroup = new PinGroup(PinGroup.PinContainerType.OUTPUT, this);
	    
	    // The container holds both pin groups and becomes the child of nodePrim; OverlayPrim
	    // depends on all three existing.
	    this.nodeContainer = new UnitNodeContainer(this);
	    this.nodeContainer.addInputPinGroup(inputPinGroup);
	    this.nodeContainer.addOutputPinGroup(outputPinGroup);
	    this.nodePrim.addChild(this.nodeContainer);
	    
	    // Built after the container and pin groups because its constructor reads their replicas to
	    // set up the overlay layout.
	    overlayPrim = new OverlayPrim(nodePrim);
	    // On each "chil" property change of the container, reapplies the replica layout so that
	    // newly added children also get overlay constraints.
	    nodeContainer.addPropertyChangeListener("chil", (x) -> overlayPrim.addCustomLayoutToNodeContainerReplica());
	    doTitleText();
	    // Follows doTitleText because the visibility check compares the title and unit name texts
	    // just set.
	    updateUnitNameText();
	    
	    checkDepricated();
	}
	
	void toggleCollapsed() {
	    setCollapsed(!collapsed);
	}
	
	public boolean isCollapsed() {
	    return collapsed;
	}
	
	// Only hides or shows the two pin groups; it does not change the node's size or cables here.
	public void setCollapsed(boolean _collapsed) {
	    collapsed = _collapsed;
	    
	    inputPinGroup.setVisible(!collapsed);
	    outputPinGroup.setVisible(!collapsed);
	}
	
	/** Get the global 'position' in the workspace of a Pin of a certain type
	 * 
	 * Input pins will be overlays on the left, and Output pins
	 * will be overlays on the right
	 * 
	 * @param _pinType The type of pin (i.e. Input or Output) to get the global position of
	 * @return (Point2D) The global location pins of that type
	 */
	Point2D getPinPosition(Pin.PinType _pinType) {
		GxBounds2d bounds = nodePrim.getGlobalBounds();
		double x = bounds.getX();
		if (_pinType == Pin.PinType.OUTPUT) {
			x += bounds.getWidth();
		}
		
		return new Point2D.Double(x, bounds.getY() + PIN_Y_OFFSET);
	}
	
	// Adds the deprecated decorator once, at init; a unit that becomes deprecated later does not
	// get it from here.
	private void checkDepricated() {
		if (unit.isDeprecated()) {
			this.addDecorator(UnitNodeDecoratorFactory.getDecorator(UnitNodeDecoratorFactory.DECORATOR_DEPRICATED));
		}
	}
	
	// Sets both labels; when the title is hidden, the unit name label gets an empty string while
	// the title keeps the raw name.
	protected void doTitleText() {
		String name = unit.getName();
	    
	    // If we're changing this to NOT show for vars but for showing for others,
	    // change the name
	    if (name.isEmpty() && !isTitleHidden()) {
	    	name = EMPTY_NAME;
	    }
		
		// The unit name text is blanked when the title is hidden, so the replica overlays show
		// nothing in that row.
		String unit_name = isTitleHidden() ? "" : unit.getUnitName();
		this.nodeContainer.setUnitNameText(unit_name);
		this.nodeContainer.setTitleText(name);
	}
	
	public void addDecorator(GxPrim _prim) {
		nodeContainer.addDecorator(_prim);
	}
	
	// && binds tighter than ||, so this is true for a VariableUnit that is not a
	// LocalVariableUnit, or whenever NO_UNIT_TITLE is set; a LocalVariableUnit without the flag
	// gives false.
	protected boolean isTitleHidden() {
		return (unit instanceof VariableUnit) && !(unit instanceof LocalVariableUnit) || hideUnitTitle(); 
	}
	
	// Shows the unit name label only when the title is not hidden and its text differs from the
	// title; title "Add" with unit name "Add" hides the label, so the text is not shown twice.
	protected void updateUnitNameText() {
		boolean vis = !isTitleHidden();
		if (vis) {
			vis = !this.nodeContainer.getTitleText().getText().equals(nodeContainer.unitNameText.getText());
		}
		
		nodeContainer.unitNameText.setVisible(vis);
	}
	
	// Must be called after construction. It adds the mouse listener to nodePrim and then paints
	// gradients, which read the prim's bounds at that moment.
	public void initialSetup() {
		// Shouldn't the VisualWorkflow handle this?
		nodePrim.addInputEventListener(new GxInputEventTarget() {
			@Override
			public void mouseClicked(GxInputEvent _event) {
				// Only a click count of exactly 2 is forwarded; a single or triple click is not.
				if (_event.getClickCount() == 2) {
					visualWorkflow.onNodeDoubleClicked(UnitNode.this, _event);
				}
				// Every click is marked handled, whether or not it was forwarded.
				_event.setHandled(true);
			};
			
			@Override
			public void mouseEntered(GxInputEvent _event) {
				// The workflow keeps the hovered node; exit clears it to null, so enter and exit
				// must pair up.
				visualWorkflow.setMouseOverNode(UnitNode.this);
				super.mouseEntered(_event);
			};
			
			@Override
			public void mouseExited(GxInputEvent _event) {
				visualWorkflow.setMouseOverNode(null);
				super.mouseExited(_event);
			};
		});
		
		setupGradients();
	}
	
	protected void onNodeDoubleClicked(GxInputEvent _event) {
		
	}
	
	// Deprecated units keep the flat skin paint. The others get a diagonal gradient from top-left
	// to bottom-right of the bounds as they stand at call time.
	private void setupGradients() {
		if (unit.isDeprecated()) {
			return;
		}
		GradientPaint gradientPaint;
		if (unit instanceof VariableUnit && !(unit instanceof LocalVariableUnit)) {
			VariableUnit varUnit = (VariableUnit) unit;
			
			Color c1 = ColorCoding.PortColors.typeColor(varUnit.getVariablePort());
			// Same hue as the port type colour at alpha 130 of 255, so the gradient starts
			// translucent.
			Color c2 = new Color(c1.getRed(), c1.getGreen(), c1.getBlue(), 130);
			GxBounds2d b = nodePrim.getFullBoundsReference();
			gradientPaint = new GradientPaint((float)b.x, (float)b.y, c2,
  				  (float)(b.x + b.width), (float)(b.y +b.height), Skin.UNIT_NODE_GRADIENT_TARGET);
			nodePrim.setPaint(gradientPaint);
		}
        else if (unit instanceof PublishedInputs || unit instanceof PublishedOutputs ) {
        	GxBounds2d b = nodePrim.getFullBoundsReference();
			gradientPaint = new GradientPaint((float)b.x, (float)b.y, Skin.PUBLISHED_IO_UNIT_NODE_C1,
				(float)(b.x + b.width), (float)(b.y +b.height), Skin.PUBLISHED_IO_UNIT_NODE_C2);
			nodePrim.setPaint(gradientPaint);
        }
		else {
			// The first category named "Event" or "Flow Control" wins because of the breaks, so a
			// unit with both is coloured by whichever comes first in getCategories.
			for (UnitCategory cat : unit.getCategories()) {
		    	if (cat.getName().equals("Event")) {
			    	GxBounds2d b = nodePrim.getFullBoundsReference();
			    	gradientPaint = new GradientPaint((float)b.x, (float)b.y, Skin.UNIT_NODE_GRADIENT_EVENT,
		    		   (float)(b.x + b.width), (float)(b.y +b.height), Skin.UNIT_NODE_GRADIENT_TARGET);
					nodePrim.setPaint(gradientPaint);
					break;
		    	}
		    	else if (cat.getName().equals("Flow Control")) {
		    		// Flow control gradients span the path's bounds rather than the full bounds
		    		// used by the other branches.
		    		GeneralPath path = nodePrim.getPathReference();
			    	final Rectangle2D b = path.getBounds2D();
			    	
			    	gradientPaint = new GradientPaint((float)b.getX(), (float)b.getY(), Skin.UNIT_NODE_GRADIENT_FLOW_CONTROL,
		    		   (float)b.getMaxX(), (float)b.getMaxY(), Skin.UNIT_NODE_GRADIENT_TARGET);
					nodePrim.setPaint(gradientPaint);
					break;
		    	}
			}
		}
	}
	
	// Observer callback for the unit's disposal; the argument is ignored and the node tears itself
	// down.
	public void unitDispose(Unit _unit) {
		dispose();
	}
	
	// Unselects the node and drops its port connections while nodePrim and the pins still exist.
	// It then removes the node from the workflow and nulls every field, so later calls on this
	// node that use those fields throw.
	protected void dispose() {
		visualWorkflow.getSelectionEventHandler().unselect(nodePrim);
		visualWorkflow.removeUnitNodePortConnections(this);
		
		if (inputPins != null)
			inputPins.clear();
		if (outputPins != null)
			outputPins.clear();
		
		visualWorkflow.getUnitNodes().remove(this);
		// Both prims are removed from the layer and disposed only when nodePrim is among the
		// workflow's children; otherwise the fields are just nulled.
		if (visualWorkflow.getChildrenReference().contains(nodePrim)) {
			visualWorkflow.getCanvas().getLayer().removeChild(nodePrim);
			visualWorkflow.getCanvas().getLayer().removeChild(overlayPrim);
			
			nodePrim.dispose();
			overlayPrim.dispose();
		}
		unit = null; // unit node is still in map during removal. so we are nulling the reference
		nodePrim = null;
		overlayPrim = null;
		layoutManager = null;
		inputPinGroup = null;
		outputPinGroup = null;
		nodeContainer = null;
		inputPins = null;
		outputPins = null;
	}
	
	public Unit getUnit() {
		return unit;
	}
	
	/** Sets the Title/Name of the node
	 * 
	 * If the unit title is hidden, then set the Title to the assigned name,
	 * otherwise use '[no name]' if the assigned name is empty.
	 * 
	 * @param _name	(String) the name of the node
	 * 
	 * @see isTitleHidden
	 */
	public void setTitle(String _name) {
		String new_name = _name;
		if (_name.isEmpty() && !isTitleHidden()) {
			new_name = EMPTY_NAME;
		}
		// Calling updateUnitNameText afterwards hides the unit name label again when the new title
		// equals it.
		nodeContainer.setTitleText(new_name);
		updateUnitNameText();
	}
	
	public void layoutCustomElements() {
		// override for custom children resizing
	}
	
	// The corner arc width and height are both 0x12, which is 18; layoutChildren calls this with
	// lastSize, and subclasses can override it for another outline.
	public Shape setupShape(Rectangle2D.Double size) {
	    return new RoundRectangle2D.Double(size.x, size.y, size.width, size.height, 0x12, 0x12);
	  }
	  
	// Each of these tests reads one bit of the flags fixed at construction.
	public final boolean isInBackground() {
		return (flags&IN_BACKGROUND) != 0;
	}
	
	  public final boolean isAutoSize() {
	    return (flags & AUTO_SIZE) != 0;
	  }
	  
	  public final boolean hideUnitTitle() {
	    return (flags & NO_UNIT_TITLE) != 0;
	  }
	  
	  public final boolean isStatic() {
	    return unit.isStatic();
	  }
	  
	  // Returns the live list field, not a copy; any type other than INPUT yields the output list,
	  // and after dispose it yields null.
	  public final ArrayList<Pin> getPins(Pin.PinType _type) {
	    return _type == Pin.PinType.INPUT ? inputPins : outputPins;
	  }
	  
	  public Pin addInputPin(Port<?> _port) {
	    return addPin(_port, Pin.PinType.INPUT);
	  }
	  
	  public Pin addOutputPin(Port<?> _port) {
	    return addPin(_port, Pin.PinType.OUTPUT);
	  }
	  
	  // Creates the pin inside the matching group, gives it an overlay label from the glue replica
	  // for that side, and appends it to the list; any other type returns null.
	  public Pin addPin(Port<?> _port, Pin.PinType _type) {
	    Pin pin = null;
	    
	    if (_type == Pin.PinType.INPUT) {
	    	pin = createPin(_port, _type, inputPinGroup);
	    	pin.createOverlayLabel(this.requestReplicaOverlay(pin));
	    	inputPins.add(pin);
	    }
	    else if (_type == Pin.PinType.OUTPUT) {
	    	pin = createPin(_port, _type, outputPinGroup);
	    	pin.createOverlayLabel(this.requestReplicaOverlay(pin));
	    	outputPins.add(pin);
	    }
	    	
	    return pin;
	  }
	  
	  // Factory that subclasses can override to supply their own pin type; addPin uses it for both
	  // sides.
	  public Pin createPin(Port<?> _port, Pin.PinType _type, PinGroup _pinContainer) {
	    return new Pin(visualWorkflow, this, _port, _type, nodePrim, _pinContainer);
	  }
	  
	  public void addCustomElements(VisualWorkflow _visualWorkflow) {
	    // override to draw custom elements
	  }
	  
	  // Searches input pins first, so a port present in both lists returns its input pin.
	  public Pin getPin(Port<?> _port) {
	    Pin pin = getInputPin(_port);
	    if (pin == null)
	      pin = getOutputPin(_port);
	    
	    return pin;
	  }
	  
	  public Pin getInputPin(Port<?> _port) {
	    return findPin(inputPins, _port);
	  }
	  
	  public Pin getOutputPin(Port<?> _port) {
	    return findPin(outputPins, _port);
	  }
	  
	  
	  // Matches by reference (==), not equals, and returns the first match or null.
	  private static Pin findPin(ArrayList<Pin> _pins, Port<?> _port) {
	    for (Pin pin : _pins)
	      if (pin.getPort() == _port)
	        return pin;
	    
	    return null;
	  }
	  
	  // Ignores changes for any other unit. NAME_CHANGED retitles the node; PORTS_REBUILT diffs
	  // pins against ports; PORT_NAMES_CHANGED refreshes the label text on every pin.
	  public void unitUpdated(ChangeData _changeData) {
	    if (_changeData.getUnit() == unit) {
	      switch (_changeData.getType()) {
	      case NAME_CHANGED: {
	    	  	this.setTitle(unit.getName());
	    	  	break;
	      }
	      case PORTS_CHANGED: {
	        updateUnitPorts();
	        break;
	      }
	      case PORTS_REBUILT: {
	        rebuildUnitPorts();
	        break;
	      }
	      case PORT_NAMES_CHANGED:
	        for (Pin pin : inputPins)
	          pin.updateLabelText();
	        for (Pin pin : outputPins)
	          pin.updateLabelText();
	        if (isAutoSize()) {
	        }
	      }
	    }
	  }
	  
	  private void workflowUpdated(IWorkflowObserver.UpdateData _changeData) {
	  }
	  
	// Keeps handling on the event dispatch thread: it calls directly when already there, otherwise
	// it queues with invokeLater, so off-thread changes are applied after the caller returns.
	// Other argument types are ignored.
	@Override
	public final void update(Observable o, Object arg) {
		if (arg instanceof ChangeData) {
			if(EventQueue.isDispatchThread()) {
				unitUpdated((ChangeData) arg);
			} else {
			    SwingUtilities.invokeLater(() -> unitUpdated((ChangeData) arg));
			}
		    		
		} else if (arg instanceof IWorkflowObserver.UpdateData) {
			if(EventQueue.isDispatchThread()) {
				workflowUpdated((IWorkflowObserver.UpdateData) arg);
			} else {
			    SwingUtilities.invokeLater(() -> workflowUpdated((IWorkflowObserver.UpdateData) arg));
			}
		}
	}
	  
	  // Marks a pin for removal when its port is not among the workflow-visible ports, or when
	  // unwired pins are hidden and its port is unwired. Example: ports A (visible) and B (hidden)
	  // with pins for both removes B's pin.
	  private void removePortPins(ArrayList<Port<?>> _ports, ArrayList<Pin> pins) {
	    ArrayList<Pin> pins_to_remove = new ArrayList<Pin>();
	    
	    ArrayList<Port<?>> adjustedPorts = new ArrayList<Port<?>>();
	    for (Port<?> port : _ports) {
	    	if (port.isWorkflowVisible()) {
	    		adjustedPorts.add(port);
	    	}
	    }
	    
	    for (Pin pin : pins) {
	      if (!adjustedPorts.contains(pin.getPort())) {
	        pins_to_remove.add(pin);
	      }
	      // if the port is not wired and non wired are hidden, remove the pin regardless 
	      if (visualWorkflow.isNonWiredHidden() && !pin.getPort().isWired()) {
	    	  pins_to_remove.add(pin);
	      }
	    }
	    if (pins_to_remove.size() > 0) {
	      for (Pin pin : pins_to_remove) {
	    	// The value label is detached before the pin leaves its group.
	    	if (pin.valueLabel != null) {
	    		pin.valueLabel.removeFromParent();
	    	}
	        if (pin.getType() == Pin.PinType.INPUT) {
	          inputPinGroup.removePin(pin);
	        }
	        if (pin.getType() == Pin.PinType.OUTPUT) {
	          outputPinGroup.removePin(pin);
	        }
	      }
	      // removeAll drops every occurrence, so a pin marked by both conditions still leaves the
	      // list.
	      pins.removeAll(pins_to_remove);
	    }
	  }
	  
	  // Runs under the unit's lock: it removes stale pins, adds missing ones and then reorders
	  // both groups to port order. The workflow is notified even when unit is null.
	  public void rebuildUnitPorts() {
	    if (unit != null) {
	    	synchronized (unit) {
	    	  removePortPins(unit.getInputPorts(), inputPins);
		      removePortPins(unit.getOutputPorts(), outputPins);
		      
		      for (Port<?> port : unit.getInputPorts()) {
		        Pin pin = findPin(inputPins, port);
		        if (pin == null) {
		          // A missing pin is added only for a visible port; when unwired pins are hidden,
		          // the port must be wired unless the unit is a VariableUnit, whose ports are
		          // always added.
		          if (port.isWorkflowVisible()) {
		        	  if (visualWorkflow.isNonWiredHidden()) {
		        		  if (port.isWired() || unit instanceof VariableUnit) {
		        	          addInputPin(port);
		        		  }
		        	  }
		        	  else {
			        	  addInputPin(port);
			          }
		          }
		        } else if (unit instanceof PublishedOutputs) {
		          if (port.isTrigger()) {
		            pin.updateColor();
		          }
		        }
		      }
		      
		      for (Port<?> port : unit.getOutputPorts()) {
		        Pin pin = findPin(outputPins, port);
		        if (pin == null && port.isWorkflowVisible()) {
		          if (visualWorkflow.isNonWiredHidden()) {
		        	  if (port.isWired() || unit instanceof VariableUnit) {
		                  addOutputPin(port);
		        	  } 
		          }
		          else {
		        	  addOutputPin(port);
			      }
		        }
		       }

		      checkReorderedPortsAndPins(unit.getInputPorts(), inputPinGroup);
		      checkReorderedPortsAndPins(unit.getOutputPorts(), outputPinGroup);
	    	}
	    }
	    this.visualWorkflow.unitPortsRebuilt(this);
	  }
	  
	  // Builds the target index of each pin from its port's position among the ports that have
	  // pins. Example: ports [A, B, C] with pins in order [C, A, B] gives the map {2:C, 1:B, 0:A}.
	  private void checkReorderedPortsAndPins(ArrayList<Port<?>> _ports, PinGroup _pinGroup) {
		  // Reverse key order makes the moves run from the highest target index down to 0.
		  TreeMap<Integer, Pin> pinsToReorder = new TreeMap<Integer, Pin>(Collections.reverseOrder());
		  ArrayList<Pin> pins = _pinGroup.getPins();
		  ArrayList<Port> adjustedPorts = new ArrayList<Port>();
		  for (Port<?> port : _ports) {
			  if (findPin(pins, port) != null) {
				  adjustedPorts.add(port);
			  }
		  }
		  for (int j = 0; j < adjustedPorts.size(); j++) {
			  for (int k = 0; k < pins.size(); k++) {
				  // Uses equals here, unlike findPin; if two pins share a port, the later one
				  // overwrites the earlier at that index.
				  if (adjustedPorts.get(j).equals(pins.get(k).getPort())) {
					  pinsToReorder.put(j, pins.get(k));
				  }
			  }
		  }
		  for (Integer targetIndex : pinsToReorder.keySet()) {
			  _pinGroup.requestMoveTo(pinsToReorder.get(targetIndex), targetIndex, false);
		  }
	  }

	  public void updateUnitPorts() {		  
	  }
	  
	  /** Shows or hides the port value labels on all input and output pins on this node */
	  public void showPortValueLabels(boolean _show) {
		  inputPins.forEach((p) -> p.showPortValueLabel(_show));
		  outputPins.forEach((p) -> p.showPortValueLabel(_show));
	  }
	  
	  public GxPath getPrim() {
		  return nodePrim;
	  }
	  
	  /** Marks this node as (un)selected
	   * 
	   * @param _selected	(boolean) True if the node should be selected
	   * @param _workflow	(VisualWorkflow) The whole VisualWorkflow this node belongs to
	   * @param _viewport	(GxViewport)
	   */
	  public void nodeSelected(boolean _selected, VisualWorkflow _workflow, GxViewport _viewport) {
		  if (isResizeable()) {
			  if (_selected) {
				  // The group is not kept here; on unselect, the workflow's
				  // removeStickyHandleManager takes it down for this prim and viewport.
				  new GxPrimHandleGroup(_viewport, this.nodePrim);
			  }
			  else {
				  _workflow.removeStickyHandleManager(_viewport, this.nodePrim);
			  }
		  }
		  else {
			  selected = _selected;
			  doHightlight(_selected, SelectionType.SELECT);
			  getVisualWorkflow().updateSelectedCables();
		  }
	  }
	  
	  enum SelectionType {
		  SELECT,
		  SYNTHETIC_HIGHLIGHT;
	  }

	  public boolean isResizeable() {
		  return (flags & IS_RESIZABLE) != 0;
	  }
	  
	  // A synthetic highlight changes the stroke only while the node is not selected, so it never
	  // covers the selection colour; SELECT always sets it. Nothing happens once nodePrim is null.
	  protected void doHightlight(boolean _select, SelectionType _selectionType) {
		  if (nodePrim != null) {
			  if (!selected && _selectionType == SelectionType.SYNTHETIC_HIGHLIGHT) {
				  nodePrim.setStrokePaint(_select ? Skin.SYNTHETIC_HIGHTLIGHT_COLOR : Skin.UNSELECT_COLOR);
			  }
			  if (_selectionType == SelectionType.SELECT) {
				  nodePrim.setStrokePaint(_select ? Skin.PATH_ENABLED_COLOR : Skin.UNSELECT_COLOR);
			  }
		  }
	  }

	  

	public VisualWorkflow getVisualWorkflow() {
		return visualWorkflow;
	}
	
	public GxPrim getOverlayPrim() {
		return overlayPrim;
	}

	/** Recalculate all the cables under this node and update them
	 * 
	 * @param _type the type of cable in the node these pins belong to
	 */
	public void recalculateCables(PinGroup.PinContainerType _type) {
		if (_type.equals(PinGroup.PinContainerType.INPUT)) {
			for (Pin pin : inputPins) {
				SwingUtilities.invokeLater(() -> visualWorkflow.getPinCables(pin).forEach((pc) -> pc.recalculatePath()));
			}
		}
		else {
			for (Pin pin : outputPins) {
				SwingUtilities.invokeLater(() -> visualWorkflow.getPinCables(pin).forEach((pc) -> pc.recalculatePath()));
			}
		}
	}
	
	public boolean isSelected() {
		return selected;
	}
	
	
	// Input pins take their replica from the left glue and output pins from the right; a pin that
	// is neither is logged and gets null.
	GxPrim requestReplicaOverlay(Pin pin) {
		if (pin.isInput()) {
			return this.overlayPrim.leftGlue.getReplica(pin);
		}
		else if (pin.isOutput()) {
			return this.overlayPrim.rightGlue.getReplica(pin);
		}
		else {
			Logging.debug("didn't find replica overlay for pin: " + pin.getName());
			return null;
		}
	}
	
	private Pin focussedPin;
	
	// Moves focus among input pins only: 1 searches forward, any other non-zero value backward,
	// and non-focusable pins are skipped. With pins [a, b, c] where b is not focusable,
	// focusNextPin(a, 1) focuses c. It returns false when no pin is found.
	boolean focusNextPin(Pin _pin, int _focus) {
		if (_focus == 0) {
			return false;
		}
		
		int index = this.inputPins.indexOf(_pin);
		if (index == -1) {
			return false;
		}
		
		if (_focus == 1) {
			for (var i = index+1; i < this.inputPins.size(); i++) {
				var next_pin = this.inputPins.get(i);
				if (next_pin.isFocusable()) {
					focusPin(next_pin);
					return true;
				}
			}
		}
		else {
			for (var i = index-1; i >= 0; i--) {
				var next_pin = this.inputPins.get(i);
				if (next_pin.isFocusable()) {
					focusPin(next_pin);
					return true;
				}
			}
		}
		
		return false;
	}
	
	// Unfocuses the previous pin's control before focusing the new one; passing null just clears
	// the focus.
	private void focusPin(Pin _pin) {
		if (focussedPin != null) {
			if (focussedPin.uiControl != null) {
				focussedPin.uiControl.focusControl(false);
			}
		}
		focussedPin = _pin;
		if (focussedPin == null) {
			return;
		}
		if (focussedPin.uiControl != null) {
			focussedPin.uiControl.focusControl(true);
		}
	}
	
    // Inner class, so it uses the outer node's layoutManager, nodeContainer and setupShape; it
    // starts as a 256 by 128 rounded rectangle with 0x20 (32) arcs.
    public class UnitNodePrim extends GxLayoutPrim {
        private final UnitNode node;
        private boolean isResizeable;
        private Rectangle2D.Double lastSize;

        public UnitNodePrim(UnitNode _node) {
            super(new RoundRectangle2D.Double(0, 0, 256, 128, 0x20, 0x20));
            node = _node;
        }

        public UnitNode getNode() {
            return node;
        }

        /**
         * Runs the custom hook, then the box layout, then rebuilds the outline from setupShape.
         * Resizable nodes keep their x/y origin, while others draw from (0, 0). When GxUtil.cmpd
         * reports all four values unchanged, it returns early and the path is not reset.
         */
        @Override
        protected void layoutChildren() {
            layoutCustomElements();
            super.layoutChildren();
            double x, y;
            if (isResizeable) {
                x = getX();
                y = getY();
            } else {
                x = 0;
                y = 0;
            }
            final double w = getWidth();
            final double h = getHeight();
            if (lastSize != null) {
                if (GxUtil.cmpd(lastSize.getHeight(), h) && GxUtil.cmpd(lastSize.getWidth(), w) && GxUtil.cmpd(lastSize.getX(), x) && GxUtil.cmpd(lastSize.getY(), y)) {
                    return;
                }
            }
            lastSize = new Rectangle2D.Double(x, y, w, h);
            GeneralPath p = getPathReference();
            p.reset();
            p.append(setupShape(lastSize), false);
            updateBoundsFromPath();
        }

        @Override
        public void dispose() {
            super.dispose();
            // Clearing lastSize makes the next layout rebuild the path unconditionally.
            lastSize = null;
        }

        /**
         * Non-resizable nodes shrink to fit their children; resizable ones spread their children
         * over the bounds. If the outer layoutManager is not yet set, only the flag is stored.
         */
        public void setResizeable(boolean _resizeable) {
            this.isResizeable = _resizeable;
            if (layoutManager != null) {
                if (!_resizeable) {
                    layoutManager.setOperation(GxLayoutOperation.FIT_TO_CHILDREN);
                } else {
                    layoutManager.setOperation( GxLayoutOperation.DISTRIBUTE_CHILDREN);
                }
            }
        }

        /**
         * Clamps width and height to at least 1, so a width of 0.4 becomes 1; the caller's
         * rectangle is changed in place.
         */
        @Override
        public boolean setBounds(Rectangle2D _newBounds) {
            double width = _newBounds.getWidth();
            double x = _newBounds.getX();
            double height = _newBounds.getHeight();
            double y = _newBounds.getY();
            if (_newBounds.getWidth() < 1)
                width = 1;
            if (_newBounds.getHeight() < 1)
                height = 1;
            _newBounds.setRect(x, y, width, height);
            return super.setBounds(_newBounds);
        }

        /**
         * Leaves nodeContainer out of the union; it reuses _dst after resetting it to zero, or
         * allocates when _dst is null.
         */
        @Override
        public GxBounds2d getUnionOfChildrenBounds(GxBounds2d _dst) {
            GxBounds2d resultBounds;
            if (_dst == null) {
                resultBounds = new GxBounds2d();
            } else {
                resultBounds = _dst;
                resultBounds.resetToZero();
            }
            final int count = this.getChildrenCount();
            for (int i = 0; i < count; i++) {
                GxPrim each = this.getChildrenReference().get(i);
                if (!each.equals(nodeContainer)) {
                    resultBounds.add(each.getFullBoundsReference());
                }
            }
            return resultBounds;
        }

        /**
         * Folds the local origin left by a resize into the offset: bounds starting at (15, -5)
         * become x = y = 0, with the offset moved by (15, -5).
         */
        public void endResizeBounds() {
            // Move the local origin into the offset
            GxBounds2d b = this.getBounds();
            this.setX(0);
            this.setY(0);
            this.offset(b.x, b.y);
        }
    }

    // A horizontal box of three replicas of the node prim: left and right replicate to depth 4,
    // centre to depth 0. It is not pickable, so the replica copies do not take mouse input.
    private class OverlayPrim extends GxLayoutPrim {
    	GxBoxLayout mngr = new GxBoxLayout();
        GxTableLayout replicaManager;
        GxTableLayoutConstraints overlayConstraints;
        
        GxReplicaLayoutPrim leftGlue;
        GxReplicaLayoutPrim centerGlue;
        GxReplicaLayoutPrim rightGlue;

        public OverlayPrim(UnitNodePrim _prim) {
        	mngr.setAxis(GxBoxLayout.Axis.X_AXIS);
        	mngr.setOperation(GxLayoutOperation.FIT_TO_CHILDREN);
        	
        	replicaManager = new GxTableLayout();
    		overlayConstraints = new GxTableLayoutConstraints();
        	
        	this.setLayoutManager(mngr);
        	
        	leftGlue = new GxReplicaLayoutPrim();
        	leftGlue.setReplicaDepth(4);
        	
        	centerGlue = new GxReplicaLayoutPrim();
        	centerGlue.setReplicaDepth(0);
        	
        	rightGlue = new GxReplicaLayoutPrim();
        	rightGlue.setReplicaDepth(4);
        	
        	leftGlue.replicate(_prim);
        	centerGlue.replicate(_prim);
        	rightGlue.replicate(_prim);
        	
        	addCustomLayoutToNodeContainerReplica();
        	
        	this.addChild(leftGlue);
        	this.addChild(centerGlue);
        	this.addChild(rightGlue);
        	
        	attachListener(_prim);
        	
        	this.setPickable(false);
        	this.setChildrenPickable(false);
        }
        
        /**
         * Copies each container child's table constraints onto its left and right replicas, then
         * overrides the unit name and pin group rows. Right replicas anchor west and left replicas
         * anchor east. It runs at construction and again on each "chil" change.
         */
        public void addCustomLayoutToNodeContainerReplica() {
        	leftGlue.getReplica(nodeContainer).setLayoutManager(replicaManager);
        	rightGlue.getReplica(nodeContainer).setLayoutManager(replicaManager);
        	
        	for (GxPrim child : nodeContainer.getChildrenReference()) {
        		GxTableLayoutConstraints constraints = nodeContainer.tableLayout.getConstraints(child);
    			replicaManager.setConstraints(leftGlue.getReplica(child), constraints);
    			replicaManager.setConstraints(rightGlue.getReplica(child), constraints);
        	}
        	overlayConstraints.gridy = UnitNodeContainer.UNIT_NAME_Y;
        	overlayConstraints.anchor = GridBagConstraints.WEST;
			replicaManager.setConstraints(rightGlue.getReplica(nodeContainer.unitNameText), overlayConstraints);
			overlayConstraints.anchor = GridBagConstraints.EAST;
			replicaManager.setConstraints(leftGlue.getReplica(nodeContainer.unitNameText), overlayConstraints);
			
			overlayConstraints.gridy = UnitNodeContainer.INPUT_PORT_CONTAINER_Y;
			overlayConstraints.gridx = 0;
			overlayConstraints.anchor = GridBagConstraints.WEST;
			overlayConstraints.gridwidth = 1;
			replicaManager.setConstraints(rightGlue.getReplica(inputPinGroup), overlayConstraints);
			overlayConstraints.gridy = UnitNodeContainer.OUTPUT_PORT_CONTAINER_Y;
			replicaManager.setConstraints(rightGlue.getReplica(outputPinGroup), overlayConstraints);
			
			overlayConstraints.gridy = UnitNodeContainer.INPUT_PORT_CONTAINER_Y;
			overlayConstraints.gridx = 0;
			overlayConstraints.anchor = GridBagConstraints.EAST;
			overlayConstraints.gridwidth = 1;
			replicaManager.setConstraints(leftGlue.getReplica(inputPinGroup), overlayConstraints);
			overlayConstraints.gridy = UnitNodeContainer.OUTPUT_PORT_CONTAINER_Y;
			replicaManager.setConstraints(leftGlue.getReplica(outputPinGroup), overlayConstraints);
			
			// Input pin replicas on the left are right-aligned and output pin replicas on the
			// right are left-aligned, so the overlay labels line up with their side of the node.
			GxBoxLayout alignRight = new GxBoxLayout();
			alignRight.setAllignment(1.0F);
			alignRight.setAxis(GxBoxLayout.Axis.Y_AXIS);
			leftGlue.getReplica(inputPinGroup).setLayoutManager(alignRight);
			
			GxBoxLayout alignLeft = new GxBoxLayout();
			alignLeft.setAllignment(0.0F);
			alignLeft.setAxis(GxBoxLayout.Axis.Y_AXIS);
			rightGlue.getReplica(outputPinGroup).setLayoutManager(alignLeft);
        }
        
        /**
         * On each "fbnd" change of the node prim, copies its origin and sets the overlay offset
         * shifted left by the centre glue's width. With the prim offset at (300, 120) and a centre
         * width of 256, the overlay offset becomes (44, 120).
         */
        private void attachListener(UnitNodePrim prim) {
        	prim.addPropertyChangeListener("fbnd", (x) -> {
        		// Updates only when a value differs according to GxUtil.cmpd, so an unchanged prim
        		// does not invalidate the overlay layout.
        		if (!GxUtil.cmpd(prim.getX(), this.getX()) || !GxUtil.cmpd(prim.getY(), this.getY())
        				|| !GxUtil.cmpd(prim.getXOffset() - centerGlue.getWidth(), this.getXOffset()) 
        				|| !GxUtil.cmpd(prim.getYOffset(), this.getYOffset())) {
        			this.setX(prim.getX());
        			this.setY(prim.getY());
        			this.setOffset(prim.getXOffset() - centerGlue.getWidth(), prim.getYOffset());
        			this.invalidateLayout();
        		}
        	});
        }
        
        @Override
        public void dispose() {
           // Disposes the base prim first, then drops the layout helpers and glue references.
           super.dispose();
           overlayConstraints = null;
           replicaManager = null;
           mngr = null;
           leftGlue = null;
           rightGlue = null;
           centerGlue = null;
        }

    }

  }
