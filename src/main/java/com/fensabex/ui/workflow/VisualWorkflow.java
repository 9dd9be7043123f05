/*
 * Connects a Workflow model to a canvas scene graph. It builds one UnitNode per unit and one
 * PortCable per port connection, then keeps the two in step as the user draws cables, selects and
 * moves nodes, and drops files. Cable drawing is a small state machine held in newCable,
 * sourcePin, targetPin and compatiblePins. A pin drag or click starts it, pin enter/exit and
 * snapping choose the target, and cableDraggingEnd or cancelCableDragging close it, with the
 * editor delegate asked to make the model connection. The selection handler, the click-mode cable
 * dragger and the wheel handler are input listeners that are added to and removed from the canvas
 * as the mode changes. View flags are serialized with Jackson, and the view scale and position are
 * read straight from the canvas viewport.
 */
package com.fensabex.ui.workflow;

import com.bbg.jgx.core.GxBounds2d;
import com.bbg.jgx.core.GxImage;
import com.bbg.jgx.core.GxPrim;
import com.bbg.jgx.core.GxText;
import com.bbg.jgx.core.GxViewport;
import com.bbg.jgx.event.GxInputEvent;
import com.bbg.jgx.event.GxMouseDragger;
import com.bbg.jgx.event.GxPrimSelectHandler;
import com.bbg.jgx.handles.GxPrimBoundsHandle;
import com.bbg.jgx.handles.GxPrimHandleGroup;
import com.bbg.jgx.swing.GxCanvas;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fensabex.core.lib.Logging;
import com.fensabex.core.workflow.model.IWorkflowObserver;
import com.fensabex.core.workflow.model.IWorkflowVisualizer;
import com.fensabex.core.workflow.model.PendingConnection;
import com.fensabex.core.workflow.model.Port;
import com.fensabex.core.workflow.model.PortConnection;
import com.fensabex.core.workflow.model.SyntheticUnit;
import com.fensabex.core.workflow.model.Unit;
import com.fensabex.core.workflow.model.Variable;
import com.fensabex.core.workflow.model.VariableType;
import com.fensabex.core.workflow.model.Workflow;
import com.fensabex.core.workflow.model.accessors.InputPortAccessor;
import com.fensabex.core.workflow.model.accessors.OutputPortAccessor;
import com.fensabex.core.workflow.model.accessors.UnitPortAccessor;
import com.fensabex.core.workflow.model.builtin.LocalVariableUnit;
import com.fensabex.core.workflow.model.builtin.PublishedInputs;
import com.fensabex.core.workflow.model.builtin.PublishedOutputs;
import com.fensabex.core.workflow.model.builtin.VariableUnit;
import com.fensabex.ui.OnCoreUIBase;
import com.fensabex.ui.gxui.GxUIUtils;
import com.fensabex.ui.util.Cable;
import com.fensabex.ui.util.GxImageFile;
import com.fensabex.ui.util.GxSVGImage;
import com.fensabex.ui.workflow.accessors.portcableunit.PortCableUnitAccessor;
import com.fensabex.ui.workflow.accessors.portcableunit.SourceUnitAccessorPort;
import com.fensabex.ui.workflow.accessors.portcableunit.TargetUnitAccessorPort;
import com.fensabex.ui.workflow.accessors.portpin.InputPinAccessor;
import com.fensabex.ui.workflow.accessors.portpin.OutputPinAccessor;
import com.fensabex.ui.workflow.accessors.portpin.PortPinAccessor;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;
import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

/**
 * Jackson writes the view state in this order. The "nodes" property from getUnitNodes is annotated
 * but not listed, so Jackson places it after the listed properties.
 */
@JsonPropertyOrder({"id", "portvalues", "cablevalues", "dataFlow", "cableHighlight", "viewScale", "viewPositionX",
        "viewPositionY", "visible", "active", "hideNonWiredPorts"})
public abstract class VisualWorkflow implements IWorkflowVisualizer, IWorkflowObserver, ActionListener {

    // ------------------------------------------------------------------------
    // behaviours
    private static final int CABLE_HIGHLIGHT_ALWAYS = 0;
    // Mouseover mode: updateSelectedCables keeps only the cables of the hovered node and the
    // hovered pin fully opaque.
    private static final int CABLE_HIGHLIGHT_MOUSEOVER = 1;
    // Selected mode: only cables touching selected unit nodes stay opaque. Any other int value
    // leaves every cable at 0.2 transparency.
    private static final int CABLE_HIGHLIGHT_SELECTED = 2;

    // Serialized as hideNonWiredPorts. recalculateUnits and setNonWiredHidden write it, and
    // isNonWiredHidden exposes it. recalculateUnits also rebuilds every node's ports, while
    // setNonWiredHidden only stores the value.
    @JsonProperty("hideNonWiredPorts")
    private boolean hideNotConnectedPorts;
    // ------------------------------------------------------------------------
    // layout parameters
    private static final double SNAP_DISTANCE = 40.0;
    // ------------------------------------------------------------------------
    //	FIELDS

    protected IVisualWorkflowEditor editorDelegate;
    // Unit nodes, their overlays, cables, images and the drag cable are all children of
    // canvas.getLayer(). Every node lookup in this class is a linear scan of that child list in
    // stacking order.
    private GxCanvas canvas;
    private Workflow workflow;
    // Listens on the canvas except in click-mode cable drawing, where installClickCableDragger
    // takes it off so canvas clicks reach the cable dragger instead.
    private GxPrimSelectHandler selectionEventHandler;
    // Pins whose sockets are drawn with a fat stroke during a drag. They are also the only
    // candidates calculateSnap will snap to, so the list must be refilled at each drag start and
    // emptied in cancelCableDragging.
    private final Collection<Pin> compatiblePins = new ArrayList<Pin>();
    // Added to the canvas only after a drag ends on its own source pin. In that mode the cable
    // follows plain mouse moves, and the next left release finishes it.
    private CanvasMouseHandler clickCableDragger;
    // Added at each drag start so that rotating the wheel ends the drag. Removed again at the top
    // of cableDraggingEnd and in cancelCableDragging.
    private CanvasMouseWheelHandler wheelListener;
    private BackgroundLayer backLayer;

    // Serialized as cablevalues. createPortCable also reads it so new cables show or hide their
    // value labels to match.
    @JsonProperty("cablevalues")
    private boolean showPortCableLabels;

    // Serialized as portvalues. It is applied to the nodes present when showPortValueLabels runs.
    @JsonProperty("portvalues")
    private boolean showPortValueLabels;

    // Serialized as dataFlow. It is pushed to cable prims found on the layer when the flag is
    // toggled.
    @JsonProperty("dataFlow")
    private boolean showDataflowVisualization;

    // Holds one of the CABLE_HIGHLIGHT_* ints and is serialized as that number. The constructor
    // starts it at the always-opaque mode.
    @JsonProperty("cableHighlight")
    private int cableHighlight;

    // Stored and serialized only. Nothing here hides the canvas when it changes.
    @JsonProperty("visible")
    private boolean isVisible = true;

    // Stored and serialized only, through setActive and isActive.
    @JsonProperty("active")
    private boolean active;

    // View-side record of drawn cables in insertion order. All pin and node cable lookups stream
    // over this list, so code that removes cables while looking them up first copies the matches
    // into a new list.
    private final ArrayList<PortCable> portCables = new ArrayList<PortCable>();

    // entities in drag connect mode
    private Cable newCable;
    // Anchor of the cable being drawn. When the drag starts on an already wired input pin, it is
    // replaced by that cable's output pin.
    private Pin sourcePin;
    // Candidate end of the drag. It starts equal to sourcePin, which cableDraggingEnd reads as a
    // click without a drop elsewhere. Pin enter/exit, each snap calculation and published-port
    // creation overwrite it.
    private Pin targetPin;
    // Hover state used only by updateSelectedCables in mouseover highlight mode.
    // cancelCableDragging does not reset it.
    private Pin mouseOverPin;
    private UnitNode mouseOverNode;

    // When false, keyPressed ignores Delete and Backspace even if the handler has them active.
    private boolean keyProcessingEnabled;
    // True only while clickCableDragger is on the canvas. It tells onPinMouseEvent to leave
    // drag-end handling to CanvasMouseHandler, and it decides whether uninstallClickCableDragger
    // re-adds the selection handler.
    private boolean clickCableDraggerInstalled;

    // Pairs unitNodeStartDrag with exactly one unitNodeEndDrag. An end with no matching start
    // sends nothing.
    private boolean isUnitNodeDragging;

    // drag & drop related flags
    private boolean relocatingExistingCable;

    // ------------------------------------------------------------------------

    public VisualWorkflow() {
    }

    // Order matters. setLayer must run first because it creates the selection handler and gives
    // buildUnitNodes a canvas layer to add node prims to. setWorkflow must precede the
    // OnCoreUIBase calls and buildUnitNodes, which read the workflow.
    public VisualWorkflow(final Workflow _workflow, final GxCanvas _canvas, final IVisualWorkflowEditor _editorDelegate) {
        super();

        this.setEditorDelegate(_editorDelegate);

        this.keyProcessingEnabled = true;
        this.showPortCableLabels = false;
        this.showPortValueLabels = false;
        this.cableHighlight = CABLE_HIGHLIGHT_ALWAYS;
        this.setLayer(_canvas);
        this.setWorkflow(_workflow);
        // Registers with the application-wide instance before nodes exist. dispose undoes the
        // registration.
        OnCoreUIBase.getInstance().addVisualWorkflow(this);
        OnCoreUIBase.getInstance().resolveVisualWorkflowT(this);
        this.buildUnitNodes();
        // Cables are created on a later event-dispatch turn, once the node pins built above exist.
        // createPortCable skips any connection that already has a cable, so it is harmless if a
        // connection also arrives another way.
        SwingUtilities.invokeLater(() -> workflow.getPortConnections().forEach(VisualWorkflow.this::createPortCable));
    }

    @JsonProperty("id")
    public String getWorkflowId() {
        // Serialized first as id. It ties the saved view state to the model's UUID.
        return this.workflow.getUuid();
    }

    // ------------------------------------------------------------------------
    // UTILITY INITIALIZATION

    private void createHandlers(final GxCanvas _canvas) {
        // The layer is passed both as the marquee parent and as the prim parent, so rubber-band
        // selection works in layer coordinates.
        this.selectionEventHandler = new PrimSelectHandler(_canvas.getLayer(), _canvas.getLayer());
        // Events carrying the platform menu-shortcut modifier are filtered out of selection
        // handling.
        this.selectionEventHandler.getEventFilter()
                .setNotMask(Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
        this.selectionEventHandler.setMarqueeStrokePaint(Skin.PATH_ENABLED_COLOR);
        _canvas.addInputEventListener(this.selectionEventHandler);
        // Keyboard focus goes to the selection handler so that its keyPressed receives Delete,
        // Backspace and the arrow keys.
        _canvas.getRoot().getDefaultInputManager().setKeyboardFocus(this.selectionEventHandler);
        // click dragger at canvas level
        this.clickCableDragger = new CanvasMouseHandler(this);
        // wheel listener at canvas level
        this.wheelListener = new CanvasMouseWheelHandler(this);
    }

    private void setEditorDelegate(IVisualWorkflowEditor _editorDelegate) {
        this.editorDelegate = _editorDelegate;
    }

    public static boolean hasImageFileExtension(final File _file) {
        if (_file == null) {
            return false;
        }
        // Matches on the lower-cased suffix with no dot required, so "photo.PNG" gives true. A
        // null file gives false.
        final String file_name = _file.getName().toLowerCase();
        return file_name.endsWith("jpg") || file_name.endsWith("jpeg") || file_name.endsWith("png")
                || file_name.endsWith("gif") || file_name.endsWith("giff");
    }

    // ------------------------------------------------------------------------
    // INQUIRY METHODS

    public void dispose() {
        // Stops model notifications first, so removing cables below does not trigger observer
        // callbacks back into this view.
        workflow.deleteObserver(this);
        OnCoreUIBase.getInstance().removeVisualWorkflow(this);
        // Each pass removes the cables on the input pin of the cable at index 0. The count is
        // re-read every time, and the loop stops once portCables is empty.
        while (getPortCablesCount() > 0) {
            removePortConnection(getPortCable(0));
        }
    }

    private void installClickCableDragger() {
        // The selection handler is taken off so a canvas click finishes the cable instead of
        // starting a marquee.
        enableSelectionEventHandler(false);
        canvas.addInputEventListener(clickCableDragger);
        clickCableDraggerInstalled = true;
    }

    private void uninstallClickCableDragger() {
        // The selection handler is re-added only if it was actually removed. cancelCableDragging
        // calls this after every drag, including drags that never entered click mode.
        if (clickCableDraggerInstalled) {
            enableSelectionEventHandler(true);
        }
        clickCableDraggerInstalled = false;
        canvas.removeInputEventListener(clickCableDragger);
    }

    private void installWheelListener() {
        canvas.addInputEventListener(wheelListener);
    }

    private void uninstallWheelListener() {
        canvas.removeInputEventListener(wheelListener);
    }

    /**
     * Returns the actual list of children of the canvas layer.
     *
     * @return the list of children of this layer.
     */

    public List<GxPrim> getChildrenReference() {
        return getCanvas().getLayer().getChildrenReference();
    }

    // Walks the live child list, so the consumer must not add or remove layer children.
    private void forEachChild(final Consumer<GxPrim> _consumer) {
        this.getChildrenReference().forEach(_consumer);
    }

    /**
     * Returns the selection Collection of the selection handler. Do not modify it,
     * use selectionHandler.select(prim) only.
     *
     * @return the Collection of the selected nodes of the layer
     */

    private Collection<GxPrim> getSelectionReference() {
        return selectionEventHandler.getSelectionReference();
    }

    public final Workflow getWorkflow() {
        return workflow;
    }

    private PortCable getPortCable(int _index) {
        // Index into the insertion-ordered cable list. Used by dispose to drain it from the front.
        return portCables.get(_index);
    }

    /**
     * Returns the port cable corresponding to the given portRef, could be
     * <code>null</code> if it does not exists
     *
     * @param _pc port reference
     * @return port cable, could be <code>null</code> if it does not exists
     */
    @Nullable
    public PortCable getPortCable(PortConnection _pc) {
        if (_pc == null) {
            return null;
        }
        // try to find a direct match
        for (PortCable cable : portCables) {
            if (Objects.equals(cable.getPortConnection(), _pc)) {
                return cable;
            }
        }

        // check whether ports match
        for (PortCable cable : portCables) {
            // Second pass: falls back to PortCable.matchesPortConnection for a different
            // connection object describing the same link.
            if (cable.matchesPortConnection(_pc)) {
                return cable;
            }
        }

        return null;
    }

    private GxViewport getCanvasViewport() {
        return getCanvas().getViewport();
    }

    // Read and written under the same property name, so the saved scale round-trips through the
    // canvas viewport.
    @JsonProperty("viewScale")
    public double getViewScale() {
        return getCanvasViewport().getViewScale();
    }

    @JsonProperty("viewScale")
    public void setViewScale(final double _scale) {
        getCanvasViewport().setViewScale(_scale);
    }

    // The translation of the viewport's view transform. These have no annotated setter here;
    // restoring the position goes through setViewPosition.
    @JsonProperty("viewPositionX")
    public double getViewPositionX() {
        return getCanvasViewport().getViewTransform().getTranslateX();
    }

    @JsonProperty("viewPositionY")
    public double getViewPositionY() {
        return getCanvasViewport().getViewTransform().getTranslateY();
    }

    public void setViewPosition(final double _x, final double _y) {
        getCanvasViewport().setViewOffset(_x, _y);
    }

    void removeStickyHandleManager(final GxViewport _viewport, final GxPrim _prim) {
        // Handle groups are collected first and removed after the loop, because removing viewport
        // children while iterating that same list would disturb the iteration.
        final Collection<GxPrim> handles = new ArrayList<GxPrim>();
        _viewport.getChildrenReference().forEach(p ->

        {
            if (p instanceof GxPrimHandleGroup) {
                final GxPrimHandleGroup mgr = (GxPrimHandleGroup) p;
                // Only groups targeting this prim are stripped of bounds handles and dropped.
                // Handles of other selected prims stay.
                if (Objects.equals(mgr.getTarget(), _prim)) {
                    GxPrimBoundsHandle.removeBoundsHandlesFrom(mgr);
                    handles.add(mgr);
                }
            }
        });
        _viewport.removeChildren(handles);
    }

    private void enableSelectionEventHandler(boolean _enable) {
        if (_enable) {
            // Adds or removes the handler as an input listener. Only the click-mode dragger pair
            // calls this.
            canvas.addInputEventListener(selectionEventHandler);
        } else {
            canvas.removeInputEventListener(selectionEventHandler);
        }
    }

    // ------------------------------------------------------------------------
    // PROPERTIES

    public final GxCanvas getCanvas() {
        return canvas;
    }

    public void alignPublishedOutputsUnitNode() {
        // Deferred to a later event turn so canvas.getWidth() reflects the current layout.
        SwingUtilities.invokeLater(() ->

        {
            final double w = canvas.getWidth();
            final UnitNode po_node = publishedOutputsUnitNode();

            if (po_node != null) {
                // Puts the node's right edge on the canvas's right edge at the top. For example,
                // an 800-wide canvas and a 120-wide node give offset (680, 0).
                po_node.setOffset(w - po_node.getWidth(), 0.0);
            } else {
                Logging.error("po_node == null");
            }
        });
    }

    // ------------------------------------------------------------------------
    // MISC GET functions

    private UnitNode publishedInputsUnitNode() {
        return getUnitNodeOfUnit(getWorkflow().getPublishedInputs());
    }

    private UnitNode publishedOutputsUnitNode() {
        return getUnitNodeOfUnit(getWorkflow().getPublishedOutputs());
    }

    @Nullable
    private UnitNode getPublishedUnitNodeAt(GxInputEvent _event) {
        // Hit-tests a 1×1 rectangle at the event position. The published-inputs node is tested
        // before the published-outputs node, so the inputs node wins where they overlap.
        final Point2D position = _event.getPosition();
        final Rectangle2D hit_rect = new Rectangle2D.Double(position.getX(), position.getY(), 1.0, 1.0);
        final UnitNode pi_node = publishedInputsUnitNode();

        if (pi_node.getPrim().fullIntersects(hit_rect)) {
            // create new input port: from Source
            return pi_node;
        } else {
            final UnitNode po_node = publishedOutputsUnitNode();
            if (po_node.getPrim().fullIntersects(hit_rect)) {
                // create new output port: to Target
                return po_node;
            }
        }
        return null;
    }

    @Nullable
    private Pin createPublishedPort(UnitNode _node) {
        // exit early
        if (sourcePin == null || sourcePin.getPort() == null || sourcePin.getPort().isOfType(VariableType.ANY)) {
            return null;
        }

        // An input pin dropped on the published-inputs node gets a new published input modelled on
        // it. Ports are rebuilt so the new port has an output pin, which becomes the cable's
        // target.
        if (sourcePin.isInput() && _node.getUnit() instanceof PublishedInputs) {
            // create new input port: from Source
            final Port<?> publishedInput = getWorkflow().addPublishedInput(sourcePin.getPort());
            _node.rebuildUnitPorts();
            Pin new_pin = _node.getOutputPin(publishedInput);
            if (new_pin != null) {
                // The editor is told which new published port feeds which original port, in
                // source-to-target order.
                this.editorDelegate.onPublishedPortDropEvent(new_pin.getPort(), sourcePin.getPort());
            }
            return new_pin;
        } else if (sourcePin.isOutput() && _node.getUnit() instanceof PublishedOutputs) {
            Port<?> publishedOutput = getWorkflow().addPublishedOutput(sourcePin.getPort());
            if (publishedOutput != null) {
                _node.rebuildUnitPorts();
                Pin new_pin = _node.getInputPin(publishedOutput);
                if (new_pin != null) {
                    this.editorDelegate.onPublishedPortDropEvent(sourcePin.getPort(), new_pin.getPort());
                }
                return new_pin;
            }
        }

        // Wrong pairings, such as an output pin dropped on published inputs, end up here. A null
        // result makes both callers cancel the drag.
        return null;
    }

    // ------------------------------------------------------------------------
    // EVENT HANDLING

    protected void checkCompatiblePins(final UnitNode node) {
        // Highlight all compatible sockets
        if (newCable == null) {
            // Only meaningful while a cable is being drawn. Otherwise there is no source to
            // compare against.
            return;
        }
        // Only opposite-direction pins are candidates. Pins on the source's own unit are skipped
        // so a unit cannot be wired to itself.
        if (sourcePin.isOutput()) {
            node.getPins(Pin.PinType.INPUT).forEach(otherPin ->

            {
                if (!Objects.equals(otherPin.getPort().getUnitReference(),
                        sourcePin.getPort().getUnitReference())) {
                    // Compatibility is always asked of the input side with the output side as
                    // argument, the same order establishPortConnection uses.
                    if (otherPin.compatibleWith(sourcePin)) {
                        otherPin.setSocketPrimFatStroke(true);
                        compatiblePins.add(otherPin);
                    }
                }
            });
        } else {
            node.getPins(Pin.PinType.OUTPUT).forEach(otherPin ->

            {
                if (!Objects.equals(otherPin.getPort().getUnitReference(),
                        sourcePin.getPort().getUnitReference())) {
                    if (sourcePin.compatibleWith(otherPin)) {
                        otherPin.setSocketPrimFatStroke(true);
                        compatiblePins.add(otherPin);
                    }
                }
            });
        }
    }

    private void highlightAllCompatiblePins() {
        // Adds matches to compatiblePins without clearing it. startCableDragging clears the list
        // first.
        getUnitNodes().forEach((node) -> checkCompatiblePins(node));
    }

    public void onPinMouseEvent(final UnitNode _node, final Pin _pin, final PinCableDragger.MouseEventType _type,
                                final GxInputEvent _event) {
        // Dispatches pin events into the cable state machine. Drag start begins drawing or, when a
        // cable already exists, finishes it.
        switch (_type) {
            case MOUSEEVENT_DRAG_START:
                startCableDragging(_pin, _event);
                break;
            case MOUSEEVENT_DRAGGING: {
                if (newCable == null) {
                    // Covers a dragging event that arrives without a preceding drag start, so a
                    // cable is still created.
                    startCableDragging(_pin, _event);
                }
                final boolean is_target_port = _node.getUnit().getOutputPorts().contains(_pin.getPort());
                // Moves the cable end through calculateSnap, which also resets targetPin on every
                // move.
                updateDraggingCableEnd(_event.getPosition());
                break;
            }
            case MOUSEEVENT_DRAG_END:
                // In click mode the button release belongs to CanvasMouseHandler, so the pin's own
                // drag end is ignored to avoid ending the drag twice.
                if (!clickCableDraggerInstalled) {
                    cableDraggingEnd(_event);
                }
                break;
            case MOUSEEVENT_ENTERED:
                setMouseOverPin(_pin);
                // Entering a pin sets it as target only while a cable exists and the pin is not
                // the source itself.
                if (newCable != null && !Objects.equals(sourcePin, _pin)) {
                    targetPin = _pin;
                }
                break;
            case MOUSEEVENT_EXITED:
                setMouseOverPin(null);
                // Leaving any pin clears the target, so a release over empty canvas counts as a
                // drop outside pins.
                targetPin = null;
                break;
        }
    }

    public void handleEscapeKey() {
        // Escape cancels drawing only in click mode. During a held-button drag it just closes
        // popups.
        if (clickCableDraggerInstalled) {
            cancelCableDragging();
        }
        this.editorDelegate.closeAllPopups();
    }

    // ------------------------------------------------------------------------
    // CABLE MANAGEMENT AND ROUTING

    private void startCableDragging(Pin _pin, GxInputEvent _event) {
        // end cable dragging if we click pin in drag mode
        if (newCable != null) {
            // A press on a pin while a cable is already being drawn completes the drag instead of
            // starting a second one.
            cableDraggingEnd(_event);
            return;
        }

        // ------------------------------------------------------------------------
        // create a new cable to drag around
        // ==
        sourcePin = _pin;
        // Target equal to source marks a cable that has not yet reached another pin.
        // cableDraggingEnd uses this to switch to click mode.
        targetPin = _pin;

        // initialize cable drag mode flags
        relocatingExistingCable = false;

        // take cable from old pin if connected cable is an input cable
        if (_pin.getPort().isInput()) {
            List<PortCable> pclist = getPinCables(_pin).collect(Collectors.toList());
            if (!pclist.isEmpty()) {
                // Only the first cable on the pin is taken.
                PortCable cable = pclist.get(0);

                if (cable != null) {
                    final Pin srcPin = cable.getSourcePin();

                    // With Alt held the old connection stays and a copy is drawn. Otherwise the
                    // connection is removed now and relocatingExistingCable makes a drop outside
                    // pins report onCableDropped.
                    if (isPinCloneEvent(_pin, _event)) {
                        relocatingExistingCable = false;
                    } else {
                        relocatingExistingCable = true;
                        editorDelegate.onCableRelocate(cable);
                        removePortConnection(cable);
                    }
                    // The drag is re-anchored at the old cable's output pin, so the new cable
                    // starts from the same source as before.
                    this.sourcePin = srcPin;
                    this.targetPin = srcPin;
                    _pin = srcPin;
                }
            }
        }

        // create new cable
        newCable = new Cable(_pin.getGlobalCenter(), _event.getPosition(), Color.GRAY, true);
        canvas.getLayer().addChild(newCable);

        // highlight compatible pins
        compatiblePins.clear();
        // Highlights candidates before any move so that snapping works from the first dragging
        // event.
        highlightAllCompatiblePins();

        // add wheel listener to end cable dragging if the mouse wheel is rotated
        installWheelListener();

        editorDelegate.startCableDrag();
    }

    private boolean isPinCloneEvent(Pin _pin, GxInputEvent _event) {
        // Only input pins can be cloned, and only with Alt held.
        return (_pin.isInput() && isCloneKeyDown(_event));
    }

    private boolean isCloneKeyDown(GxInputEvent _event) {
        return _event.isAltDown();
    }

    // Full reset of the drag state. Listeners are removed and the editor is told the cable was
    // dropped and the drag ended, in that order.
    private void cancelCableDragging() {
        if (newCable != null) {
            canvas.getLayer().removeChild(newCable);
            newCable = null;
        }
        for (Pin pin : compatiblePins) {
            // Undoes the fat socket stroke set by checkCompatiblePins before the list is emptied.
            pin.setSocketPrimFatStroke(false);
        }
        compatiblePins.clear();
        sourcePin = null;
        targetPin = null;

        editorDelegate.onCableDropped();

        uninstallClickCableDragger();
        uninstallWheelListener();
        editorDelegate.cableDragEnd();
    }

    private void cableDraggingEnd(GxInputEvent _event) {
        // The wheel listener comes off first, so once click mode starts below, the wheel no longer
        // ends the drag.
        uninstallWheelListener();

        // Released on the starting pin, or never off it: switch to click mode and keep drawing.
        // Nothing is cancelled, so the cable keeps following the mouse.
        if (sourcePin != null && targetPin != null && Objects.equals(sourcePin, targetPin)) {
            installClickCableDragger();
            return;
        }

        // create new published port when dropping within an area of a publish unit node
        if (targetPin == null) {
            final UnitNode publishedNode = getPublishedUnitNodeAt(_event);

            if (publishedNode != null) {
                targetPin = createPublishedPort(publishedNode);
                if (targetPin == null) {
                    cancelCableDragging();
                    return;
                }
            }
        }

        if (targetPin == null && sourcePin != null) {
            // The connection of a relocated cable was already removed at drag start, so the editor
            // only hears that it was dropped. A fresh cable is reported with its source pin and
            // the event.
            if (relocatingExistingCable) {
                editorDelegate.onCableDropped();
            } else {
                editorDelegate.cableDroppedOutsidePins(sourcePin, _event);
            }
        } else if (sourcePin != null && targetPin != null) {
            // create new connection
            editorDelegate.requestPortConnection(this.sourcePin.getPort(), this.targetPin.getPort());
        }

        // reset state
        if (!isCloneKeyDown(_event) || !clickCableDraggerInstalled || isDestinationPinOutputPort()) {
            cancelCableDragging();
        }
    }

    private void updateDraggingCableEnd(Point2D _position) {
        if (newCable != null) {
            // Snapping replaces the mouse position with a compatible pin's centre when one is near
            // enough.
            _position = calculateSnap(_position);
            newCable.setEndPoint(_position);
        }
    }

    // adjust the position depending on the compatible pins
    private Point2D calculateSnap(Point2D _position) {
        // Picks the nearest compatible pin strictly closer than SNAP_DISTANCE. For example, pins
        // at distances 25 and 30 give the 25 one, and a pin at exactly 40 is not taken.
        Pin shortestPin = null;
        double shortestDistance = Double.MAX_VALUE;
        for (Pin pin : compatiblePins) {

            // Pins whose node or node prim is gone are logged and skipped rather than measured.
            if (pin.getUnitNode() == null) {
                Logging.error("calculate Snap: could not get UnitNode");
                continue;
            }

            if (pin.getUnitNode().getPrim() == null) {
                Logging.error("calculate Snap: could not prim of UnitNode: " + pin.getUnitNode().getUnit().getName());
                continue;
            }

            double distance = pin.getGlobalCenter().distance(_position);
            if (distance < SNAP_DISTANCE) {
                if (distance < shortestDistance) {
                    shortestDistance = distance;
                    shortestPin = pin;
                }
            }
        }

        if (shortestPin != null) {
            // The snapped pin becomes the target. With no pin in range the target is cleared,
            // which overrides an earlier pin-enter event until the next one arrives.
            targetPin = shortestPin;
            return shortestPin.getGlobalCenter();
        } else {
            targetPin = null;
            return _position;
        }
    }

    // -------------------------------------------------------------------
    // ESTABLISHING PortConnection(s)

    @Nullable
    private PortConnection establishPortConnection(final Pin _sourcePin, final Pin _targetPin) {

        // don't create ConnectionModel if source and target pins are invalid
        if (_sourcePin == null || _targetPin == null) {
            return null;
        }
        // don't create ConnectionModel if source and target pins identical
        if (Objects.equals(_sourcePin, _targetPin)) {
            return null;
        }
        // don't create ConnectionModel if source and target pins are of the
        // same Type
        if (_sourcePin.type == _targetPin.type) {
            return null;
        }
        // make sure the source is an output pin
        Pin src_c = _sourcePin;
        Pin dst_c = _targetPin;
        // Reorders so src_c is the output and dst_c the input, whichever end the user dragged
        // from.
        if (_sourcePin.type == Pin.PinType.INPUT) {
            src_c = _targetPin;
            dst_c = _sourcePin;
        }
        // don't create ConnectionModel if pins are incompatible
        if (!dst_c.compatibleWith(src_c)) {
            return null;
        }

        // A non-trigger input takes one connection. An existing cable into dst_c is removed first,
        // unless it already comes from src_c, in which case nothing changes and null is returned.
        if (!src_c.isTriggerPort()) {
            // remove existing connections to the destination pin
            Pin existing_pin = null;
            for (PortCable cable : portCables) {
                if (Objects.equals(cable.targetPin, dst_c)) {
                    if (Objects.equals(cable.sourcePin, src_c)) // we tried to move the same connection
                    {
                        return null; // abort
                    }
                    existing_pin = cable.targetPin; // store for later removal
                    break;
                }
            }

            if (existing_pin != null) {
                // remove cable from model and view
                removePortConnection(dst_c, null, false);
            }
        } else {
            // remove all connections which this ports are connected to, but don't remove the actual ports
            // as we are just adding a new cable
            workflow.removePortConnections(src_c.getPort());
            workflow.removePortConnections(dst_c.getPort());
        }

        // ------------------------------------------------------------------------
        // --- create ConnectionModel
        // ------------------------------------------------------------------------
        final PortConnection pc = workflow.createPortConnection(_sourcePin.getPort(), _targetPin.getPort(), true);

        if (pc != null) {
            // create PortCable
            createPortCable(src_c, dst_c, pc);
        }

        return pc;
    }

    private void createPortCable(final Pin _sourcePin, final Pin _targetPin, final PortConnection _pc) {
        if (_sourcePin == null || _targetPin == null || _pc == null) {
            return;
        }

        // ------------------------------------------------------------------------
        // create cable
        // ------------------------------------------------------------------------
        final PortCable cable = new PortCable(this, _sourcePin, _targetPin, _pc);
        // New cables take the current cable-label setting.
        cable.showValueLabel(showPortCableLabels);
        canvas.getLayer().addChild(cable);

        // Stacks the cable just in front of the topmost leading background node, or at the very
        // back when there is none. Background nodes draw behind it and other nodes in front.
        UnitNode last_bg_node = getLastBackgroundUnitNode();
        if (last_bg_node != null) {
            cable.moveInFrontOf(last_bg_node.getPrim());
        } else {
            cable.moveToBack();
        }

        _sourcePin.updateWired();
        _targetPin.updateWired();

        // Outside always-highlight mode a new cable starts faint at 0.2 until the next
        // updateSelectedCables.
        cable.setTransparency(cableHighlight == CABLE_HIGHLIGHT_ALWAYS ? 1.0F : 0.2F);
        addPortCable(cable);
    }

    public void createPortCable(final PortConnection _pc) {
        if (_pc == null) {
            return;
        }
        // Already drawn, whether by an exact or a port match, so no duplicate cable is made.
        if (getPortCable(_pc) != null) {
            return;
        }
        final UnitNode srcNode = getUnitNodeOfUnit(_pc.getSourceUnit());
        final UnitNode dstNode = getUnitNodeOfUnit(_pc.getTargetUnit());
        if (srcNode == null || dstNode == null) {
            return;
        }

        Pin srcPin = srcNode.getPin(_pc.getSourcePort());
        Pin dstPin = dstNode.getPin(_pc.getTargetPort());
        // A missing pin may mean the port was added after the node built its pins. One rebuild is
        // tried before giving up.
        if (srcPin == null) {
            srcNode.rebuildUnitPorts();
            srcPin = srcNode.getPin(_pc.getSourcePort());
        }

        if (dstPin == null) {
            dstNode.rebuildUnitPorts();
            dstPin = dstNode.getPin(_pc.getTargetPort());
        }

        if (srcPin == null || dstPin == null) {
            Logging.error("src pin or dst pin does not exist or does not exist yet");
            return;
        }

        createPortCable(srcPin, dstPin, _pc);
    }

    /**
     * Finds the source and target unit nodes corresponding to the given source and
     * target port, and creates a new connection between the two pins corresponding
     * to those ports. Prevents existing connections and model duplication.
     *
     * @param _srcPort source unit port to be connected
     * @param _dstPort destination unit port to be connected
     */
    @Nullable
    public PortConnection establishPortConnection(final Port<?> _srcPort, final Port<?> _dstPort) {
        if (_srcPort == null || _dstPort == null) {
            return null;
        }

        final UnitNode srcNode = getUnitNodeOfUnit(_srcPort.getUnitReference());
        final UnitNode dstNode = getUnitNodeOfUnit(_dstPort.getUnitReference());
        if (srcNode != null && dstNode != null) {
            final Pin src_pin = srcNode.getOutputPin(_srcPort);
            final Pin dst_pin = dstNode.getInputPin(_dstPort);
            if (src_pin != null && dst_pin != null) {
                return establishPortConnection(src_pin, dst_pin);
            }

            // Both nodes exist but a pin does not yet, so the link is stored on the workflow as a
            // pending connection keyed by unit UUIDs and port UIDs.
            workflow.addPendingConnection(PendingConnection.create(srcNode.getUnit().getWorkflow(),
                    srcNode.getUnit().getUuid(), _srcPort.getUID(), dstNode.getUnit().getUuid(),
                    _dstPort.getUID()));

            return null;
        }
        return null;
    }

    /**
     * Finds the source and target unit nodes corresponding to the source and target
     * pins of the connection, and creates a new connection between the two pins
     * corresponding to those ports. Prevents existing connections and model
     * duplication.
     *
     * @param _connection model connection to recreate
     */
    public PortConnection establishPortConnection(final PortConnection _connection) {
        // The result comes from workflow.createPortConnection through the port-based overload, not
        // from the argument object.
        return establishPortConnection(_connection.getSourcePort(), _connection.getTargetPort());
    }

    /**
     * Evaluates whether connection between source and target pin exists, and if it
     * does, removes both the corresponding model and view of this connection.
     *
     * @param _source source pin / output pin of connection
     * @param _target target pin / input pin of connection
     */
    private boolean removePortConnection(final Pin _source, final Pin _target, final boolean removePort) {
        // Either argument may be the input. Pin.getInputPin picks the input end, and without one
        // nothing is removed.
        final Pin pin = Pin.getInputPin(_source, _target);
        if (pin == null) {
            return false;
        }

        // remove all connections this port is connected to; don't remove the actual
        // port as we're removing the input port
        this.workflow.removePortConnections(pin.getPort(), false);

        // Matches are copied into a list first, because removeCable removes from portCables and
        // changing that list during its stream would throw ConcurrentModificationException.
        for (PortCable cable : getPinCables(pin).collect(Collectors.toCollection(ArrayList::new))) {
            removeCable(cable, removePort);
        }
        return true;
    }

    /**
     * Removes all cables associated with the given Pin
     *
     * @param _pin pin of which its cables will be removed
     */
    public void removePortConnection(final Pin _pin) {
        for (PortCable cable : getPinCables(_pin).collect(Collectors.toCollection(ArrayList::new))) {
            removeCable(cable, true);
        }
    }

    /**
     * Removes the given cable from the model and dispose it completely
     *
     * @param _cable            cable to be removed
     */
    private void removeCable(final PortCable _cable, final boolean removePort) {
        final Pin src_c = _cable.sourcePin;
        final Pin dst_c = _cable.targetPin;

        // Order: off the canvas, out of portCables, disposed, and only then are both pins told to
        // refresh their wired state, once the cable is gone.
        canvas.getLayer().removeChild(_cable);

        removePortCable(_cable);

        _cable.dispose();

        if (src_c != null) {
            src_c.updateWired();
        }
        if (dst_c != null) {
            dst_c.updateWired();
        }
    }

    public void removeCable(final PortConnection _pc) {
        // View-only removal. Nothing happens when the connection has no cable.
        final PortCable cable = getPortCable(_pc);
        if (cable == null) {
            return;
        }
        removeCable(cable, true);
    }

    public void removePortConnection(final PortCable _portCable) {
        // Removes the model connections on the cable's input pin as well as every cable on that
        // pin.
        removePortConnection(_portCable.sourcePin, _portCable.targetPin, true);
    }

    void removeUnitNodePortConnections(final UnitNode _node) {
        // Copied before iterating because each removal shrinks portCables.
        final Iterable<PortCable> cables = getUnitNodePortCables(_node).collect(Collectors.toCollection(ArrayList::new));
        cables.forEach(c -> removePortConnection(c));
    }

    public void unitPortsRebuilt(UnitNode _node) {
        // Deferred until the rebuild has replaced the node's pins. Only a drag whose source pin
        // lost its port is repaired.
        SwingUtilities.invokeLater(() ->

        {
            if (sourcePin != null && sourcePin.getPort() == null) {
                // The port is found again by its UID on the rebuilt unit, and the drag continues
                // from the new pin for it. Any missing step cancels the drag.
                final Port<?> port = _node.getUnit().findPortByUID(sourcePin.getPortUID());
                if (port != null) {
                    final UnitNode node = getUnitNodeOfUnit(_node.getUnit());
                    if (node != null) {
                        final Pin pin = node.getPin(port);
                        if (pin != null) {
                            sourcePin = pin;
                        } else {
                            Logging.error("Pin was disposed while dragging..");
                            cancelCableDragging();
                        }
                    } else {
                        Logging.error("did not find unitNode for unit: " + _node.getUnit().getName());
                        cancelCableDragging();
                    }
                } else {
                    Logging.info("Port was disposed while dragging.");
                    cancelCableDragging();
                }
            }
        });
    }

    // ------------------------------------------------------------------------
    // LIST Manipulation

    private int getPortCablesCount() {
        return portCables.size();
    }

    private void removePortCable(final PortCable _cable) {
        portCables.remove(_cable);
    }

    private void addPortCable(final PortCable _cable) {
        portCables.add(_cable);
    }

    private void addUnitNode(UnitNode _node) {
        // The overlay prim is added after the node prim, so it draws above it.
        GxPrim layer = canvas.getLayer();
        layer.addChild(_node.getPrim());
        layer.addChild(_node.getOverlayPrim());
        if (_node.isInBackground()) {
            // Background nodes go to the bottom of the stack, which getLastBackgroundUnitNode
            // relies on when it reads them from the front of the child list.
            _node.getPrim().moveToBack();
        }
    }

    /**
     * Create UnitNode on current thread
     *
     * @param _unit unit
     * @return unitnode
     */
    private UnitNode createUnitNode(Unit _unit, boolean threaded) {
        // A custom node from the factory wins. The standard node is the fallback.
        UnitNode unitNode = UnitNodeFactory.createCustomUnitNode(this, _unit);
        if (unitNode == null) {
            unitNode = UnitNodeFactory.createStandardUnitNode(this, _unit);
        }

        // When threaded is true the node is built but not put on the canvas, so the caller must
        // add it later.
        if (!threaded) {
            addUnitNode(unitNode);
        }
        return unitNode;
    }

    @Nullable
    public UnitNode addUnitNode(final Unit _unit, boolean threaded) {
        UnitNode node = createUnitNode(_unit, threaded);
        if (!threaded) {
            // Resolution happens only for nodes already on the canvas. The unit is observed in
            // both cases.
            OnCoreUIBase.getInstance().resolveNode(node);
        }
        _unit.addObserver(this);
        return node;
    }

    public void recalculateUnits(final boolean hidePorts) {

        // The flag is stored before every node's ports are rebuilt.
        hideNotConnectedPorts = hidePorts;

        this.getUnitNodes().forEach(UnitNode::rebuildUnitPorts);

        // Prims are invalidated on a later event turn, after the rebuilds above.
        SwingUtilities.invokeLater(() -> GxUIUtils.invalidatePrims(this.getCanvas().getRoot()));
    }

    @JsonProperty("nodes")
    public ArrayList<UnitNode> getUnitNodes() {
        // A fresh list in stacking order, back to front, built from the layer's node prims. It is
        // also serialized as "nodes".
        final ArrayList<UnitNode> unitNodes = new ArrayList<>();

        this.forEachChild(p -> {
            if (p instanceof UnitNode.UnitNodePrim) {
                UnitNode.UnitNodePrim prim = (UnitNode.UnitNodePrim) p;
                unitNodes.add(prim.getNode());

            }
        });
        return unitNodes;
    }

    public void onFitToWorkflow() {
        final GxBounds2d target = this.getUnitNodesFullBounds();
        // A negative inset enlarges the bounds by 2% of width and height. For example, a 1000 by
        // 500 box is inset by -20 and -10 before the animated fit.
        target.inset(-target.getWidth() * 0.02, -target.getHeight() * 0.02);
        this.canvas.getViewport().animateViewToCenterBounds(target, true, 400L);
    }

    public void onFitToSelection() {
        final GxBounds2d target = this.getSelectedUnitNodesFullBounds();
        target.inset(-target.getWidth() * 0.02, -target.getHeight() * 0.02);
        this.canvas.getViewport().animateViewToCenterBounds(target, true, 400L);
    }

    public void onCenterOnSelection() {
        final GxBounds2d target = this.getSelectedUnitNodesFullBounds();
        // Nothing moves when no unit node is selected.
        if (!target.isEmpty()) {
            target.inset(-target.getWidth() * 0.02, -target.getHeight() * 0.02);
            this.canvas.getViewport()
                    .animateViewToCenterBounds(target, 1.0 / this.canvas.getViewport().getViewScale(), 400L);
        }
    }

    /**
     * Returns a node that contains unit of given id or null
     */

    @Nullable
    public UnitNode getUnitNodeWithUnitID(final String id) {
        final GxPrim layer = this.canvas.getLayer();
        // Returns the first node in stacking order whose unit UUID equals id, or null.
        for (final GxPrim child : layer.getChildrenReference()) {
            if (child instanceof UnitNode.UnitNodePrim) {
                final UnitNode.UnitNodePrim prim = (UnitNode.UnitNodePrim) child;
                if (Objects.equals(prim.getNode().getUnit().getUuid(), id)) {
                    return prim.getNode();
                }
            }
        }
        return null;
    }

    public Stream<PortCable> getPinCables(final Pin _pin) {
        // Lazy stream over portCables. A caller that removes cables must collect the matches
        // first.
        return portCables.stream().filter(c -> c.connectsPin(_pin));
    }

    public Stream<PortCable> getUnitNodePortCables(final UnitNode _node) {
        return portCables.stream().filter(c -> c.connectsUnitNode(_node));
    }

    // ------------------------------------------------------------------------
    // UI BUILDING

    private void buildUnitNodes() {
        for (final Unit unit : workflow.getUnitsReference()) {
            // Nodes are made through UnitNodeBuilder, each added to the canvas immediately.
            UnitNodeBuilder.createUnitNode(this, unit, false);
        }
    }

    /**
     * Called when this VisualWorkflow's rep node was double clicked...
     *
     * @param _node  GxNode
     * @param _event GxEvent
     */
    protected void onNodeDoubleClicked(final UnitNode _node, final GxInputEvent _event) {
        // the node's own reaction (e.g. an external workflow node opens its file)
        _node.onNodeDoubleClicked(_event);
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(final boolean _visible) {
        isVisible = _visible;
    }

    // ------------------------------------------------------------------------
    // SELECTION

    public GxPrimSelectHandler getSelectionEventHandler() {
        return selectionEventHandler;
    }

    public void selectAll() {
        // Each child goes through the overridden select, which skips null, invisible and overlay
        // prims.
        this.forEachChild(p -> selectionEventHandler.select(p));
    }

    public void selectNone() {
        selectionEventHandler.unselectAll();
    }

    public void selectInverse() {
        this.forEachChild(p -> selectionEventHandler.toggleSelect(p));
    }

    @Nullable
    public UnitNode getSingleSelectedUnitNode() {
        final Collection<?> sel_nodes = getSelectionReference();
        // A single selected prim that is not a unit node, such as a cable or image, gives null
        // like an empty or multiple selection.
        if (sel_nodes.size() == 1) {
            final Object selected = sel_nodes.iterator().next();
            if (selected instanceof UnitNode.UnitNodePrim) {
                return ((UnitNode.UnitNodePrim) selected).getNode();
            }
        }
        return null;
    }

    public boolean isUnitNodeSelected(final UnitNode _unitNode) {
        return getSelectionReference().contains(_unitNode.getPrim());
    }

    public boolean selectUnitNode(final UnitNode _unitNode, final boolean _unselect) {
        if (_unitNode == null) {
            return false;
        }
        // True only when the node was newly selected. An already selected node leaves the
        // selection alone even with _unselect.
        if (!isUnitNodeSelected(_unitNode)) {
            if (_unselect) {
                selectionEventHandler.unselectAll();
            }
            selectionEventHandler.select(_unitNode.getPrim());
            return true;
        }
        return false;
    }

    public boolean selectUnitNode(final UnitNode _unitNode) {
        return selectUnitNode(_unitNode, true);
    }

    public ArrayList<UnitNode> getSelectedUnitNodes() {
        final ArrayList<UnitNode> sel_unit_nodes = new ArrayList<>();
        // Walks the selection and keeps unit node prims only. Cables, images and overlays are
        // skipped.
        getSelectionReference().forEach(node -> {
            if (node instanceof UnitNode.UnitNodePrim) {
                sel_unit_nodes.add(((UnitNode.UnitNodePrim) node).getNode());
            }
        });
        return sel_unit_nodes;
    }

    public ArrayList<Unit> getSelectedUnits() {
        final ArrayList<Unit> sel_units = new ArrayList<>();
        getSelectionReference().forEach(node -> {
            if (node instanceof UnitNode.UnitNodePrim) {
                sel_units.add(((UnitNode.UnitNodePrim) node).getNode().getUnit());
            }
        });
        return sel_units;
    }

    public ArrayList<GxPrim> getSelectedPrimsExcludingCables() {
        final ArrayList<GxPrim> selected_prims = new ArrayList<GxPrim>();
        // Excludes cables only, so images, overlays and node prims stay.
        getSelectionReference().forEach(node -> {
            if (!(node instanceof PortCable)) {
                selected_prims.add(node);
            }
        });
        return selected_prims;
    }

    public ArrayList<GxPrim> getPrimsExcludingCables() {
        final ArrayList<GxPrim> all_prims = new ArrayList<GxPrim>();
        // Walks every layer child, selected or not, and keeps everything except cables.
        ListIterator<GxPrim> prims = this.getCanvas().getLayer().getChildrenIterator();
        while (prims.hasNext()) {
            final GxPrim node = prims.next();
            if (!(node instanceof PortCable)) {
                all_prims.add(node);
            }
        }
        return all_prims;
    }

    // ------------------------------------------------------------------------
    // ACTIONS

    public void showPortCableLabels(final boolean _show) {
        showPortCableLabels = _show;
        // Applied to existing cables now. The stored flag covers cables created later.
        portCables.forEach(pc -> pc.showValueLabel(_show));
    }

    public void togglePortCableLabels() {
        this.showPortCableLabels(!this.showPortCableLabels);
    }

    public void showPortValueLabels(final boolean _show) {
        showPortValueLabels = _show;
        // Applied to the node prims on the layer when called.
        this.getChildrenReference().forEach(p ->

        {
            if (p instanceof UnitNode.UnitNodePrim) {
                UnitNode.UnitNodePrim prim = (UnitNode.UnitNodePrim) p;
                prim.getNode().showPortValueLabels(showPortValueLabels);
            }
        });
    }

    public boolean portValueLabelsShown() {
        return showPortValueLabels;
    }

    public boolean portCableLabelsShown() {
        return showPortCableLabels;
    }

    public void togglePortValueLabels() {
        this.showPortValueLabels(!this.showPortValueLabels);
    }

    public void setCableHighlight(final int highlight) {
        // Re-evaluates cable transparency at once for the new mode.
        cableHighlight = highlight;
        updateSelectedCables();
    }

    public int getCableHighlight() {
        return cableHighlight;
    }

    public boolean dataflowVisualizationShown() {
        return showDataflowVisualization;
    }

    private void showDataflowVisualization(final boolean _show) {
        showDataflowVisualization = _show;
        // Cables are found among the layer's children rather than in portCables.
        this.getChildrenReference().forEach(p ->

        {
            if (p instanceof PortCable) {
                ((PortCable) p).showDataflowVisualization(showDataflowVisualization);
            }
        });
    }

    /**
     * This switches between the two modes of the unit node.
     *
     * @param _node        the unit node which caused this event.
     * @param _title       the title button of the unit node that caused the event.
     * @param _event       the event point in the unit node title button.
     */
    public void nodeTitleDoubleClicked(final UnitNode _node, final GxText _title, final GxInputEvent _event) {
        _node.toggleCollapsed();
        // The repaint is deferred so it runs after the node has changed its shape.
        SwingUtilities.invokeLater(() ->

        {
            GxUIUtils.invalidatePrims(this.getCanvas().getRoot());
        });
    }

    public void toggleDataflowVisualization() {
        this.showDataflowVisualization(!this.showDataflowVisualization);
    }

    public GxBounds2d getUnitNodesFullBounds() {
        final GxBounds2d bounds = new GxBounds2d();
        final List<GxPrim> children = this.getChildrenReference();
        // Min/max over node prim offsets and sizes. For example, nodes at (10,20) 100×50 and
        // (200,5) 80×40 give the rectangle (10, 5, 270, 65). With no children the bounds stay
        // empty.
        if (!children.isEmpty()) {
            double x0, y0, x1, y1;
            x0 = y0 = Double.MAX_VALUE;
            x1 = y1 = -Double.MAX_VALUE;

            for (final GxPrim p : this.getChildrenReference()) {
                if (p instanceof UnitNode.UnitNodePrim) {

                    if (p.getXOffset() < x0) {
                        x0 = p.getXOffset();
                    }
                    if (p.getXOffset() + p.getWidth() > x1) {
                        x1 = p.getXOffset() + p.getWidth();
                    }
                    if (p.getYOffset() < y0) {
                        y0 = p.getYOffset();
                    }
                    if (p.getYOffset() + p.getHeight() > y1) {
                        y1 = p.getYOffset() + p.getHeight();
                    }
                }
            }
            bounds.setRect(x0, y0, x1 - x0, y1 - y0);
        }
        return bounds;
    }

    public GxBounds2d getSelectedUnitNodesFullBounds() {
        final GxBounds2d bounds = new GxBounds2d();
        final List<UnitNode> selection = this.getSelectedUnitNodes();
        // Same min/max as above, over the selected nodes' prims only. An empty selection leaves
        // empty bounds, which onCenterOnSelection checks.
        if (!selection.isEmpty()) {
            double x0, y0, x1, y1;
            x0 = y0 = Double.MAX_VALUE;
            x1 = y1 = -Double.MAX_VALUE;

            // x0, y0 = upper left
            // x1, y1 = lower right

            for (final UnitNode un : this.getSelectedUnitNodes()) {
                final GxPrim p = un.nodePrim;
                if (p.getXOffset() < x0) {
                    x0 = p.getXOffset();
                }
                if (p.getXOffset() + p.getWidth() > x1) {
                    x1 = p.getXOffset() + p.getWidth();
                }
                if (p.getYOffset() < y0) {
                    y0 = p.getYOffset();
                }
                if (p.getYOffset() + p.getHeight() > y1) {
                    y1 = p.getYOffset() + p.getHeight();
                }
            }
            bounds.setRect(x0, y0, x1 - x0, y1 - y0);
        }
        return bounds;
    }

    private UnitNode getLastBackgroundUnitNode() {
        UnitNode last_bg_node = null;
        // Walks back to front past non-node prims and stops at the first node not in the
        // background. The result is the topmost of the leading run of background nodes, or null.
        final ListIterator<GxPrim> children = this.getCanvas().getLayer().getChildrenIterator();
        while (children.hasNext()) {
            final GxPrim node = children.next();
            if (!(node instanceof UnitNode.UnitNodePrim)) {
                continue;
            }

            if (!((UnitNode.UnitNodePrim) node).getNode().isInBackground()) {
                break;
            }
            last_bg_node = ((UnitNode.UnitNodePrim) node).getNode();
        }

        return last_bg_node;
    }

    private UnitNode getBottomUnitNode() {
        UnitNode bottom_node = null;
        // The first node prim from the back. Dropped images are moved behind it so every node
        // draws over them.
        final ListIterator<GxPrim> children = this.getCanvas().getLayer().getChildrenIterator();
        while (children.hasNext()) {
            final GxPrim node = children.next();
            if (node instanceof UnitNode.UnitNodePrim) {
                bottom_node = ((UnitNode.UnitNodePrim) node).getNode();
                break;
            }
        }
        return bottom_node;
    }

    // ACTIONS on selection
    public void selectUntriggeredUnits() {
        final Collection<UnitNode> sel_nodes = new ArrayList<UnitNode>();

        // Picks units that have a default input trigger with nothing connected to it, then selects
        // and frames them.
        this.workflow.getUnitsReference().forEach(_unit ->

        {
            if (_unit.hasDefaultInputTrigger()) {
                if (!_unit.isDefaultInputTriggerConnected()) {
                    sel_nodes.add(getUnitNodeOfUnit(_unit));
                }
            }
        });

        if (!sel_nodes.isEmpty()) {
            selectUnitNodes(sel_nodes, true);
            this.onFitToSelection();
        }
        sel_nodes.clear();
    }

    public void selectSyntheticUnits() {
        UnitNode root = getSingleSelectedUnitNode();
        if (root == null) {
            return;
        }

        final ArrayList<UnitNode> sel_nodes = new ArrayList<UnitNode>();

        // Selects the selected unit's synthetic units. The root itself loses its selection because
        // the selection is replaced.
        workflow.getSyntheticUnits(root.getUnit())
                .forEach(_syntheticUnit -> sel_nodes.add(getUnitNodeOfUnit(_syntheticUnit)));

        if (!sel_nodes.isEmpty()) {
            this.selectUnitNodes(sel_nodes, true);
            this.onFitToSelection();
        }
    }

    public void selectDownStreamUnits() {
        final UnitNode root = getSingleSelectedUnitNode();
        if (root == null) {
            return;
        }

        final ArrayList<UnitNode> sel_nodes = new ArrayList<>();
        // The root is seeded into the list so the recursive walk below never adds it again.
        sel_nodes.add(root);
        selectDownStreamUnits(sel_nodes, root);
        selectUnitNodes(sel_nodes, true);
        sel_nodes.clear();
    }

    public void selectUpStreamUnits() {
        final UnitNode root = getSingleSelectedUnitNode();
        if (root == null) {
            return;
        }

        final ArrayList<UnitNode> sel_nodes = new ArrayList<>();
        sel_nodes.add(root);
        // Same as the downstream walk, but following input cables back to their sources.
        selectUpStreamUnits(sel_nodes, root);
        selectUnitNodes(sel_nodes, true);
        sel_nodes.clear();
    }

    private void selectUpStreamUnits(final ArrayList<UnitNode> _selection, final UnitNode _from) {
        _from.getUnit().getInputPorts().forEach(port ->

        {
            final Pin pin = _from.getInputPin(port);
            if (pin != null) {
                Stream<PortCable> cables = getPinCables(pin);
                try {
                    cables.forEach(cable -> {
                        final UnitNode node = getUnitNodeOfUnit(cable.getSourcePinUnit());
                        // The contains check stops both revisits and cycles. For example, with
                        // A→B→C and B→A, starting at C gives C, B, A.
                        if (node != null && !_selection.contains(node)) {
                            _selection.add(node);
                            selectUpStreamUnits(_selection, node);
                        }
                    });
                } finally {
                    if (cables != null) {
                        // The stream is closed in finally whether the walk finishes or throws.
                        cables.close();
                    }
                }
            }
        });
    }

    private void selectDownStreamUnits(final ArrayList<UnitNode> _selection, final UnitNode _from) {
        _from.getUnit().getOutputPorts().forEach(port ->

        {
            final Pin pin = _from.getOutputPin(port);
            if (pin != null) {
                getPinCables(pin).forEach(cable ->

                {
                    final UnitNode node = getUnitNodeOfUnit(cable.getTargetPinUnit());
                    // Follows output cables to target units depth-first. Already collected nodes
                    // are skipped, so loops end.
                    if (node != null && !_selection.contains(node)) {
                        _selection.add(node);
                        selectDownStreamUnits(_selection, node);
                    }
                });
            }
        });
    }

    // -------------------------------------------------------------------
    // FILE DROP HANDLING
    public void processDroppedFiles(final File[] _fileArray, final DropTargetDropEvent _event) {
        for (final File dropped_file : _fileArray) {
            // Each file is dispatched on its own, later on the event thread.
            processDroppedFile(dropped_file, _event);
        }
    }

    private void processDroppedFile(final File _file, final DropTargetDropEvent _event) {
        SwingUtilities.invokeLater(() -> {
            // Dispatch is by name ending: ".jcw" or "ocp" opens a project, "ocw" opens a workflow,
            // and anything else goes to processCustomFile.
            if (_file.getName().endsWith(".jcw") || _file.getName().endsWith("ocp")) {
                editorDelegate.openProjectFile(_file.getPath());
            } else if (_file.getName().endsWith("ocw")) {
                this.editorDelegate.openWorkflowFile(_file, _event);
            } else {
                // any other file is handed to processCustomFile
                processCustomFile(_file, _event);

                // Runs after processCustomFile returns and reports the drop as not completed.
                _event.getDropTargetContext().dropComplete(false);
            }
        });
    }

    // Hook for subclasses. The base class ignores the file.
    protected void processCustomFile(final File _file, final DropTargetDropEvent _event) {
        // do nothing....
    }

    /**
     * A Method to add jpg and png image files to the current workflow
     *
     * @param _file        - the image file itself
     * @param _event
     * @return - boolean, true if image was added to the workflow
     */
    public boolean processImage(File _file, DropTargetDropEvent _event) {
        try {
            // An IOException is logged and gives false. The drop point is converted from
            // canvas-local to view coordinates in place.
            final Image image = ImageIO.read(_file);
            final Point2D.Double drop_pos = new Point2D.Double(_event.getLocation().x,
                    _event.getLocation().y);
            canvas.getViewport().localToView(drop_pos);
            return processImage(image, _file, drop_pos, null);
        } catch (IOException e) {
            Logging.traceAndPrint("error loading image", e);
        }
        return false;
    }

    /**
     * A Method to add jpg and png image files to the current workflow
     *
     * @param _image       the image itself
     * @param _file        the image file itself
     * @param _event
     * @return - boolean, true if image was added to the workflow
     */
    public boolean processImage(final Image _image, final File _file, final DropTargetDropEvent _event) {
        // Position in Canvas Coords!

        Point2D.Double drop_pos = new Point2D.Double(_event.getLocation().x,
                _event.getLocation().y);

        // Converts the drop point in place from canvas-local to view coordinates, so the image
        // lands under the cursor at any zoom or pan.
        canvas.getViewport().localToView(drop_pos);

        return processImage(_image, _file, drop_pos, null);
    }

    /**
     * A Method to add jpg and png image files to the current workflow
     *
     * @param _file       - the image file itself
     * @param _dropPosition - the adjusted point in canvas coords
     * @param _imageSize    the scaled width-height values of a jpg/png image
     * @return - boolean, true if image was added to the workflow
     */
    public boolean processImage(File _file, Point2D.Double _dropPosition, Point2D.Double _imageSize) {
        try {
            // Unlike the drop-event overloads, the position is taken as already in view
            // coordinates, and the size may be null.
            final Image image = ImageIO.read(_file);
            return processImage(image, _file, _dropPosition, _imageSize);
        } catch (IOException e) {
            Logging.traceAndPrint("error loading image", e);
        }
        return false;
    }

    private boolean processImage(final Image _image, final File _file, final Point2D.Double _dropPosition,
                                 final Point2D.Double _imageSize) {
        final GxImageFile new_image = new GxImageFile(_image, _file);
        canvas.getLayer().addChild(new_image);

        // move image to back
        UnitNode bottom_node = getBottomUnitNode();
        if (bottom_node != null) {
            new_image.moveInBackOf(bottom_node.getPrim());
        }

        new_image.setOffset(_dropPosition);
        // A null size keeps the image's own size. Otherwise the given width and height are
        // applied. This overload returns true whenever it is reached.
        if (_imageSize != null) {
            new_image.setWidth(_imageSize.getX());
            new_image.setHeight(_imageSize.getY());
        }
        return true;
    }

    public boolean processSVG(final File _file, DropTargetDropEvent event) {
        // Position in Canvas Coords!

        Point2D.Double drop_pos = new Point2D.Double(event.getLocation().x, event.getLocation().y);

        canvas.getViewport().localToView(drop_pos);

        return processSVG(_file, drop_pos, null);
    }

    public boolean processSVG(final File _file, final Point2D.Double dropPosition, final Point2D.Double imageSize) {
        // Position in Canvas Coords!

        boolean success = false;

        final GxSVGImage new_image = new GxSVGImage(_file);

        // Added only when the SVG loaded. Otherwise nothing touches the canvas and false is
        // returned.
        if (new_image.getImage() != null) {
            canvas.getLayer().addChild(new_image);
            // The watcher is installed after the image joins the layer.
            new_image.installWatcher();

            // move image to back
            UnitNode bottom_node = getBottomUnitNode();
            if (bottom_node != null) {
                new_image.moveInBackOf(bottom_node.getPrim());

            }

            new_image.setOffset(dropPosition);
            if (imageSize != null) {
                new_image.setWidth(imageSize.getX());
                new_image.setHeight(imageSize.getY());
            }

            success = true;
        }

        return success;
    }

    public final List<GxPrim> getDecorationChildren() {
        final List<GxPrim> children = this.canvas.getLayer().getChildrenReference();
        final List<GxPrim> decoChildren = new ArrayList<>();
        for (final GxPrim child : children) {
            // Collects both image kinds in stacking order. These are the non-node, non-cable
            // decorations.
            if (child instanceof GxSVGImage || child instanceof GxImage) {
                decoChildren.add(child);
            }
        }
        return decoChildren;
    }

    @Nullable
    public UnitNode getUnitNodeOfUnit(final Unit _unit) {
        // Linear scan with equals on the unit. Returns the first match in stacking order, or null
        // when the unit has no node.
        final ListIterator<GxPrim> children = this.getCanvas().getLayer().getChildrenIterator();
        while (children.hasNext()) {
            final GxPrim node = children.next();
            if (node instanceof UnitNode.UnitNodePrim) {
                if (Objects.equals(((UnitNode.UnitNodePrim) node).getNode().getUnit(), _unit)) {
                    return ((UnitNode.UnitNodePrim) node).getNode();
                }
            }
        }
        return null;
    }

    public void enableKeyProcessing(final UnitNode _unitNode, final boolean _enable) {
        keyProcessingEnabled = _enable;
        if (_enable) {
            // Delete and Backspace are switched together. Disabling also selects the given node
            // when there is one.
            selectionEventHandler.setBackspaceKeyActive(true);
            selectionEventHandler.setDeleteKeyActive(true);
        } else {
            selectionEventHandler.setBackspaceKeyActive(false);
            selectionEventHandler.setDeleteKeyActive(false);
            if (_unitNode != null) {
                selectUnitNode(_unitNode);
            }
        }
    }

    public boolean keyProcessingEnabled() {
        return keyProcessingEnabled;
    }

    public void selectUnitNodes(final Iterable<UnitNode> _selection, final boolean _unselect) {
        if (_unselect) {
            // With _unselect the old selection is cleared once. Each node is then added without
            // clearing, so all of them end up selected.
            this.selectNone();
        }
        _selection.forEach(p -> selectUnitNode(p, false));
    }

    public void recalculateCables() {
        // Each cable recomputes its own path. Cable membership does not change.
        portCables.forEach(c -> c.recalculatePath());
    }

    public void getVariableUnitNodes(final Variable<?> _var, final Collection<UnitNode> _varRefs) {
        for (final UnitNode node : this.getUnitNodes()) {
            // Global variable nodes referencing _var are appended to the caller's collection.
            // LocalVariableUnit nodes are excluded.
            if (node.getUnit() instanceof VariableUnit) {
                if (!(node.getUnit() instanceof LocalVariableUnit)) {
                    VariableUnit vu = (VariableUnit) node.getUnit();
                    if (Objects.equals(vu.getVariableRef(), _var)) {
                        _varRefs.add(node);
                    }
                }
            }
        }
    }

    public void deleteVariableUnitNodes(final Variable<?> _var) {
        final Collection<UnitNode> nodes_to_remove = new ArrayList<UnitNode>();
        for (final UnitNode node : this.getUnitNodes()) {
            if (node.getUnit() instanceof VariableUnit) {
                if (!(node.getUnit() instanceof LocalVariableUnit)) {
                    VariableUnit vu = (VariableUnit) node.getUnit();
                    if (Objects.equals(vu.getVariableRef(), _var)) {
                        nodes_to_remove.add(node);
                    }
                }
            }
        }
        // Nodes are collected first, then removed through the model of each unit's own workflow,
        // not from the view directly.
        if (!nodes_to_remove.isEmpty()) {
            for (final UnitNode node : nodes_to_remove) {
                node.getUnit().getWorkflow().removeUnit(node.getUnit());
            }
        }
    }

    public IVisualWorkflowEditor getWorkflowView() {
        return this.editorDelegate;
    }

    // ------------------------------------------------------------------------
    // Active state

    public void setActive(final boolean _active) {
        this.active = _active;
    }

    public boolean isActive() {
        return active;
    }

    // ------------------------------------------------------------------------
    // PROPERTIES

    private void setLayer(final GxCanvas _canvas) {
        this.canvas = _canvas;
        // Creates the background layer and all input handlers. Must run before anything uses
        // selectionEventHandler or the drag listeners.
        this.backLayer = new BackgroundLayer(this.canvas);
        this.createHandlers(this.canvas);
    }

    private void setWorkflow(final Workflow _workflow) {
        // Stops observing the previous workflow, so a re-set view does not get events from two
        // models.
        if (this.workflow != null) {
            this.workflow.deleteObserver(this);
        }
        this.workflow = _workflow;
        this.workflow.addObserver(this);
    }

    void updateSelectedCables() {
        final Collection<PortCable> selectedCables = new ArrayList<>();
        // Works out which cables stay opaque and fades the rest to 0.2. For example, in mouseover
        // mode hovering a pin with 2 of 5 cables leaves 2 opaque and 3 faint.
        if (cableHighlight == CABLE_HIGHLIGHT_ALWAYS) {
            selectedCables.addAll(portCables);
        } else if (cableHighlight == CABLE_HIGHLIGHT_MOUSEOVER) {
            for (final UnitNode node : this.getUnitNodes()) {
                if (Objects.equals(node, mouseOverNode)) {
                    // Cables of the hovered node are added before those of the hovered pin. A
                    // cable in both sets may appear twice, which only affects the contains test.
                    selectedCables.addAll(getUnitNodePortCables(node).collect(Collectors.toCollection(ArrayList::new)));
                }
            }

            if (mouseOverPin != null) {
                for (final PortCable cable : portCables) {
                    if (cable.connectsPin(mouseOverPin)) {
                        selectedCables.add(cable);
                    }
                }
            }
        } else if (cableHighlight == CABLE_HIGHLIGHT_SELECTED) {
            for (final UnitNode node : this.getUnitNodes()) {
                if (node.isSelected()) {
                    selectedCables.addAll(getUnitNodePortCables(node).collect(Collectors.toCollection(ArrayList::new)));
                }
            }
        }

        for (final PortCable cable : portCables) {
            cable.setTransparency(selectedCables.contains(cable) ? 1.0F : 0.2F);
        }
    }

    private void setMouseOverPin(final Pin pin) {
        // Any hover change re-runs the highlight pass, even outside mouseover mode.
        mouseOverPin = pin;
        updateSelectedCables();
    }

    void setMouseOverNode(final UnitNode node) {
        mouseOverNode = node;
        updateSelectedCables();
    }

    // ------------------------------------------------------------------------

    public boolean isNonWiredHidden() {
        return hideNotConnectedPorts;
    }

    public void setNonWiredHidden(boolean _nonWiredHidden) {
        this.hideNotConnectedPorts = _nonWiredHidden;
    }

    private void selectAdjacentUnitNodes(/* from */final UnitPortAccessor _unitPortAccessor,
                                         final PortPinAccessor _portPinAccessor,
                                         /* to */final PortCableUnitAccessor _portCableUnitAccessor) {
        // Selection is moved to neighbours reached through trigger ports, using the three
        // accessors to pick direction.
        final Iterable<UnitNode> sel_nodes = getSelectedUnitNodes();
        if (sel_nodes == null) {
            return;
        }

        Collection<UnitNode> new_selection = new ArrayList<UnitNode>();
        for (final UnitNode node : sel_nodes) {
            this.selectAdjacentUnitNode(node, new_selection, _unitPortAccessor, _portPinAccessor, _portCableUnitAccessor);
        }

        // With no neighbours found the current selection is kept.
        if (!new_selection.isEmpty()) {
            this.selectUnitNodes(new_selection, true);
        }
    }

    private void selectAdjacentUnitNode(final UnitNode _unitNode, final Collection<UnitNode> _selection, /* from */
                                         final UnitPortAccessor _unitPortAccessor, final PortPinAccessor _portPinAccessor, /* to */
                                         final PortCableUnitAccessor _portCableUnitAccessor) {
        final Unit unit = _unitNode.getUnit();
        for (final Port<?> port : _unitPortAccessor.portsOf(unit)) {
            // Only trigger ports are followed. Data ports never move keyboard selection.
            if (!port.isTrigger()) {
                continue;
            }
            final Pin pin = _portPinAccessor.pinOf(_unitNode, port);
            if (pin != null) {
                final Stream<PortCable> cables = getPinCables(pin);

                try {
                    cables.forEach(cable ->

                    {
                        final Unit adj_unit = _portCableUnitAccessor.unitOf(cable);
                        if (adj_unit != null) {
                            final UnitNode adj_node = getUnitNodeOfUnit(adj_unit);
                            if (adj_node != null) {
                                _selection.add(adj_node);
                            }
                        }
                    });
                } finally {
                    if (cables != null) {
                        cables.close();
                    }
                }
            }
        }
    }

    private void selectNextUnitNodes() {
        // Right arrow: from output triggers along cables to their target units.
        selectAdjacentUnitNodes(OutputPortAccessor.create(), OutputPinAccessor.create(),
                TargetUnitAccessorPort.create());
    }

    private void selectPrevUnitNodes() {
        // Left arrow: from input triggers along cables to their source units.
        selectAdjacentUnitNodes(InputPortAccessor.create(), InputPinAccessor.create(),
                SourceUnitAccessorPort.create());
    }

    public void removePublisthedPort(Port<?> _port) {
        // Removal of a published port is left to the editor as a command.
        editorDelegate.initiateRemovePublishedPortCommand(_port);
    }

    // Only evaluated last in the reset condition in cableDraggingEnd, after the Alt key and
    // click-mode checks have both passed. A cable that ended on no pin counts as not ending on an
    // input, so it is reset too.
    private boolean isDestinationPinOutputPort() {
        return targetPin == null || targetPin.isOutput();
    }

    // ------------------------------------------------------------------------
    // NESTED STUFF

    private final class PrimSelectHandler extends GxPrimSelectHandler
    {
        /**
         * Reused buffer for each prim's new offset during a drag.
         */
        final Point2D dstPos = new Point2D.Double();
        /**
         * Offsets of the selected prims at press time, keyed by prim. Drag moves are measured from
         * these, and endStandardSelection clears them.
         */
        private final Map<GxPrim, Point2D> nodeStarts = new HashMap<GxPrim, Point2D>();
        Point2D curPos = new Point2D.Double();

        // ----------------------------------------------------------------------

        PrimSelectHandler(final GxPrim _marquee, final GxPrim _parent) {
            super(_marquee, _parent);
        }

        // notify the editor when selected unit nodes start and stop being dragged
        @Override
        protected void startDrag(final GxInputEvent _event) {
            super.startDrag(_event);
            // The editor hears about node drags only when unit nodes are selected. Marquee or
            // image-only drags send nothing.
            if (!getSelectedUnitNodes().isEmpty()) {
                startUnitNodeDrag();
            }
        }

        @Override
        protected void endDrag(final GxInputEvent _event) {
            super.endDrag(_event);
            if (!getSelectedUnitNodes().isEmpty()) {
                endUnitNodeDrag();
            }
        }

        private void startUnitNodeDrag() {
            isUnitNodeDragging = true;
            editorDelegate.unitNodeStartDrag(getSelectedUnitNodes());
        }

        private void endUnitNodeDrag() {
            // The end notice is sent only after a matching start.
            if (isUnitNodeDragging) {
                editorDelegate.unitNodeEndDrag(getSelectedUnitNodes());
                isUnitNodeDragging = false;
            }
        }

        protected void dragStandardSelection(final GxInputEvent e) {
            // Shift-drags and drags during cable drawing do not move nodes.
            if (e.isShiftDown()) {
                return;
            }

            if (newCable != null) {
                return;
            }

            VisualWorkflow.this.editorDelegate.draggingPrim(e);

            curPos = e.getPosition();

            // corner of selection marquee in view at mouse press
            final Point2D start = getCanvasViewport().localToView((Point2D) getMousePressedCanvasPoint().clone());
            getSelection().forEach(p ->

            {
                if (!(p instanceof PortCable) && !UnitNode.isOverlayPrim(p)) {
                    // move the node to its new location
                    final Point2D node_pos = nodeStarts.get(p);
                    if (node_pos != null) {
                        // New offset equals start offset plus mouse movement since the press. For
                        // example, a start of (100,60), a press at (300,200) and a current
                        // position of (345,230) give (145,90).
                        dstPos.setLocation(node_pos.getX() + curPos.getX() - start.getX(),
                                node_pos.getY() + curPos.getY() - start.getY());
                    }

                    if (LayoutParams.snapTo) {
                        // Subtracting the remainder snaps down to the minor grid. With spacing 10,
                        // 145 becomes 140. Java's % keeps the sign, so -15 becomes -10.
                        dstPos.setLocation(dstPos.getX() - (dstPos.getX() % LayoutParams.minorHSpacing),
                                dstPos.getY() - (dstPos.getY() % LayoutParams.minorVSpacing));
                    }
                    p.setOffset(dstPos.getX(), dstPos.getY());
                }
            });
        }

        @Override
        public void mousePressed(final GxInputEvent event) {
            // Popups close before the base handler sees the press.
            removePopUps();
            super.mousePressed(event);
        }

        private void removePopUps() {
            VisualWorkflow.this.editorDelegate.closeAllPopups();
        }

        @Override
        protected void startMarqueeSelection(final GxInputEvent _event) {
            VisualWorkflow.this.editorDelegate.startStandardSelection();
            super.startMarqueeSelection(_event);
        }

        @Override
        protected void endMarqueeSelection(final GxInputEvent _event) {
            super.endMarqueeSelection(_event);
            VisualWorkflow.this.editorDelegate.endStandardSelection();
        }

        @Override
        protected void endStandardSelection(final GxInputEvent e) {
            // The editor is told the prim drag ended before the base handler finishes the
            // selection.
            VisualWorkflow.this.editorDelegate.endDraggingPrim();
            super.endStandardSelection(e);

            if (e.getPickedNode() instanceof UnitNode.UnitNodePrim) {
                VisualWorkflow.this.editorDelegate.endStandardSelection();
            }
            nodeStarts.clear();
        }

        @Override
        protected void startStandardSelection(final GxInputEvent _event) {
            // Only presses on unit nodes start an editor selection.
            if (_event.getPickedNode() instanceof UnitNode.UnitNodePrim) {
                VisualWorkflow.this.editorDelegate.startStandardSelection();
            }

            // Start offsets are recorded after the base call, so they cover the selection as the
            // base handler leaves it. Cables are not recorded.
            super.startStandardSelection(_event);
            nodeStarts.clear();
            getSelection().forEach(p ->

            {
                if (!(p instanceof PortCable))
                {
                    nodeStarts.put(p, p.getOffset());
                }
            });
        }

        @Override
        protected void startStandardOptionSelection(final GxInputEvent _event) {
            VisualWorkflow.this.editorDelegate.startStandardSelection();
            super.startStandardOptionSelection(_event);
        }

        // ----------------------------------------------------------------------

        public void decorateForSyntheticSelection(final GxPrim _prim) {
            // Synthetic relatives get a distinct highlight instead of a normal selection look.
            if (_prim instanceof UnitNode.UnitNodePrim) {
                ((UnitNode.UnitNodePrim) _prim).getNode()
                        .doHightlight(true, UnitNode.SelectionType.SYNTHETIC_HIGHLIGHT);
            }
        }

        public void decorateSelectedPrim(final GxPrim _prim) {
            // Unit nodes mark themselves, cables use doSelect, and other non-overlay prims get
            // bounds handles in the viewport.
            if (_prim instanceof UnitNode.UnitNodePrim) {
                ((UnitNode.UnitNodePrim) _prim).getNode().nodeSelected(true, VisualWorkflow.this,
                        getCanvasViewport());
            } else if (_prim instanceof PortCable) {
                ((PortCable) _prim).doSelect(true);
            } else if (!UnitNode.isOverlayPrim(_prim))
            {
                // here we add bounds handles
                new GxPrimHandleGroup(getCanvasViewport(), _prim);
            }
        }

        public void undecorateSelectedPrim(final GxPrim _prim) {
            // Mirrors decorateSelectedPrim. Bounds handles are removed through
            // removeStickyHandleManager.
            if (_prim instanceof UnitNode.UnitNodePrim) {
                ((UnitNode.UnitNodePrim) _prim).getNode().nodeSelected(false, VisualWorkflow.this,
                        getCanvasViewport());
            } else if (_prim instanceof PortCable) {
                ((PortCable) _prim).doSelect(false);
            } else if (!UnitNode.isOverlayPrim(_prim))
            {
                removeStickyHandleManager(getCanvasViewport(), _prim);
            }
        }

        public void keyPressed(final GxInputEvent _event) {
            // Delete and Backspace count only when active on the handler, and enableKeyProcessing
            // switches them together.
            final boolean do_delete = (_event.getKeyCode() == KeyEvent.VK_DELETE && isDeleteKeyActive()) ||
                    _event.getKeyCode() == KeyEvent.VK_BACK_SPACE && isBackspaceKeyActive();

            if (do_delete) {
                // The editor receives the whole selection to delete. Deletion is not done here.
                if (keyProcessingEnabled) {
                    VisualWorkflow.this.editorDelegate.initiateDeleteCommand(getSelection());
                }
            } else {
                switch (_event.getKeyCode()) {
                    case KeyEvent.VK_RIGHT:
                        selectNextUnitNodes();
                        break;
                    case KeyEvent.VK_LEFT:
                        selectPrevUnitNodes();
                        break;
                }
            }
        }

        @Override
        public void select(final GxPrim _prim) {
            // Null, invisible and overlay prims are never selected. After a successful select,
            // synthetic relatives of all selected nodes are highlighted again.
            if (_prim != null && _prim.getVisible() && isPrimValidForSelectAll(_prim)) {
                super.select(_prim);
                checkForSyntheticUnitSelection(true, getSelectedUnitNodes());
            }
        }

        @Override
        public void unselectAll() {
            // first store the selection
            final Iterable<UnitNode> nodes = getSelectedUnitNodes();
            super.unselectAll();

            checkForSyntheticUnitSelection(false, nodes);
        }

        private void checkForSyntheticUnitSelection(final boolean _highlight, final Iterable<UnitNode> selection) {
            // Deferred to a later event turn. For a synthetic unit the parent is decorated, and
            // for any other unit its synthetic units are.
            SwingUtilities.invokeLater(() ->

            {
                for (final UnitNode node : selection) {
                    final Unit unit = node.getUnit();
                    if (unit != null) {
                        if (unit instanceof SyntheticUnit) {
                            final Unit parentUnit = ((SyntheticUnit) unit).getParentUnit();
                            final UnitNode parent = getUnitNodeOfUnit(parentUnit);
                            if (parent != null) {
                                if (_highlight) {
                                    decorateForSyntheticSelection(parent.getPrim());
                                } else {
                                    // When unhighlighting, a relative that is itself selected
                                    // keeps its decoration.
                                    if (!parent.isSelected()) {
                                        undecorateSelectedPrim(parent.getPrim());
                                    }
                                }
                            } else {
                                Logging.error("could not get parentNode for: " + unit.getName());
                            }
                        } else {
                            final Iterable<SyntheticUnit> connectedSynUnits = workflow.getSyntheticUnits(unit);
                            for (final SyntheticUnit synUnit : connectedSynUnits) {
                                final UnitNode synNode = getUnitNodeOfUnit(synUnit);
                                if (synNode != null) {
                                    if (_highlight) {
                                        decorateForSyntheticSelection(synNode.getPrim());
                                    } else {
                                        if (!synNode.isSelected()) {
                                            undecorateSelectedPrim(synNode.getPrim());
                                        }
                                    }
                                } else {
                                    Logging.error(
                                            "could not get unitNode for Synthetic unit: " + synUnit.getName());
                                }
                            }
                        }
                    }
                }
            });
        }

        private boolean isPrimValidForSelectAll(final GxPrim _gxPrim) {
            // Only overlay prims are rejected here. Visibility is tested separately by callers.
            return !UnitNode.isOverlayPrim(_gxPrim);

        }

        private Collection<GxPrim> removeInvisiblePrims(Collection<GxPrim> _items) {
            final ArrayList<GxPrim> itemsToRemove = new ArrayList<GxPrim>();
            // Edits the caller's collection in place and returns that same collection.
            for (GxPrim prim : _items) {
                if (!prim.getVisible() && !isPrimValidForSelectAll(prim)) {
                    itemsToRemove.add(prim);
                }
            }
            _items.removeAll(itemsToRemove);
            return _items;
        }

        @Override
        public void select(Collection<GxPrim> _items) {
            _items = removeInvisiblePrims(_items);
            super.select(_items);
        }

        @Override
        public void removePrim(final GxPrim _prim) {
            // Unselects first so the prim's decoration is removed before the base drops it.
            unselect(_prim);
            super.removePrim(_prim);
        }
    }

    private final class CanvasMouseHandler extends GxMouseDragger {
        final VisualWorkflow visualWorkflow;

        // ------------------------------------------------------------------------
        // CLASS IMPLEMENTATION
        // ------------------------------------------------------------------------

        public CanvasMouseHandler(final VisualWorkflow _vwf) {
            super();
            // Holds the view explicitly. The handler is only active while on the canvas in click
            // mode.
            visualWorkflow = _vwf;
        }

        // we're not dragging, but connecting a port - online feedback if
        // compatible
        // connectable ports are being overflown by mouse cursor with newCable created
        @Override
        public void mouseMoved(final GxInputEvent event) {
            // only update cable position if it exists
            visualWorkflow.updateDraggingCableEnd(event.getPosition());
        }

        // active release of mouse in click modus
        @Override
        public void mouseReleased(final GxInputEvent event) {
            // only perform this in case of release of left mouse
            if (event.isLeftMouseButton()) {

                // With no target, a release over a published node tries to create a published
                // port. A failure cancels the drag.
                if (targetPin == null) {
                    final UnitNode publishedNode = getPublishedUnitNodeAt(event);

                    if (publishedNode != null) {
                        targetPin = visualWorkflow.createPublishedPort(publishedNode);

                        if (targetPin == null) {
                            cancelCableDragging();
                            return;
                        }
                    }

                    if (targetPin != null) {
                        visualWorkflow.cableDraggingEnd(event);
                    } else {
                        // Released on empty canvas in click mode: the editor hears of it and the
                        // drag is cancelled.
                        visualWorkflow.cableDroppedOutsidePins(event);
                    }
                } else {
                    // With a target already set by hover or snapping, the normal end path decides
                    // whether to connect and whether to keep drawing.
                    visualWorkflow.cableDraggingEnd(event);
                }
            }
        }

    }

    /**
     * Interpret event for presentation to editors delegate, perform any required
     * cleanup and cancel this command
     *
     * @param event event to be interpreted
     */
    private void cableDroppedOutsidePins(GxInputEvent event) {
        // Reports the drop with its source pin, then cancels. This holds for relocated cables too,
        // unlike the relocation branch in cableDraggingEnd.
        if (sourcePin != null) {
            this.editorDelegate.cableDroppedOutsidePins(sourcePin, event);
        }
        cancelCableDragging();
    }

    private final static class CanvasMouseWheelHandler extends GxMouseDragger {
        private final VisualWorkflow visualWorkflow;

        // ------------------------------------------------------------------------
        // CLASS IMPLEMENTATION
        // ------------------------------------------------------------------------

        CanvasMouseWheelHandler(final VisualWorkflow _vwf) {
            super();
            visualWorkflow = _vwf;
            // Accepts wheel events only. Mouse moves and key presses pass through to other
            // handlers.
            getEventFilter().setAcceptsMouseWheelRotated(true);
            getEventFilter().setAcceptsMouseMoved(false);
            getEventFilter().setAcceptsKeyPressed(false);
        }

        // wheel scrolling event --> end cable dragging
        @Override
        public void mouseWheelRotated(final GxInputEvent event) {
            // Wheel rotation ends the drag as a drop at the event position before the base wheel
            // handling runs.
            visualWorkflow.cableDraggingEnd(event);
            super.mouseWheelRotated(event);
        }
    }
}
