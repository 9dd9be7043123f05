/*
 * Implements the editor side that the view calls into: value edits go straight to the port
 * setters, and connect, create and delete requests become calls on the workflow the view holds.
 * The view then builds or drops nodes and cables from the workflow's notifications, and placeNode
 * depends on that. It also paints the canvas layer into an image that fits the workflow and closes
 * popup panes. Drag, selection and cable-drop callbacks do nothing. setVisualWorkflow must run
 * before any method that reads the view.
 */
package com.fensabex.example;

import com.bbg.jgx.core.GxBounds2d;
import com.bbg.jgx.core.GxPrim;
import com.bbg.jgx.core.GxRenderContext;
import com.bbg.jgx.event.GxInputEvent;
import com.fensabex.core.workflow.model.Port;
import com.fensabex.core.workflow.model.SyntheticUnit;
import com.fensabex.core.workflow.model.Unit;
import com.fensabex.core.workflow.model.UnitIdentifier;
import com.fensabex.core.workflow.model.Workflow;
import com.fensabex.core.workflow.model.unit.exposing.ExposedFunction;
import com.fensabex.ui.OnCoreUIBase;
import com.fensabex.ui.gxui.GxPopupScrollPane;
import com.fensabex.ui.workflow.IVisualWorkflowEditor;
import com.fensabex.ui.workflow.Pin;
import com.fensabex.ui.workflow.PortCable;
import com.fensabex.ui.workflow.UnitNode;
import com.fensabex.ui.workflow.VisualWorkflow;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

/**
 * Carries out the view's requests on the model. The view is set after construction, since the
 * view needs its editor first.
 */
public class ExampleEditor implements IVisualWorkflowEditor {

    /**
     * Null until setVisualWorkflow runs; every method that goes through the view or workflow()
     * throws NullPointerException before then.
     */
    private VisualWorkflow view;

    public void setVisualWorkflow(VisualWorkflow _view) {
        view = _view;
    }

    @Override
    public VisualWorkflow getVisualWorkflow() {
        return view;
    }

    /**
     * Read through the view on each call, so the editor always acts on the workflow the view holds
     * at that moment.
     */
    private Workflow workflow() {
        return view.getWorkflow();
    }

    @Override
    public String getWorkflowID() {
        return workflow().getUuid();
    }

    @Override
    public ArrayList<IVisualWorkflowEditor> getWorkflowViews() {
        // A fresh, mutable one-element list, so a caller can change it without touching the
        // editor.
        return new ArrayList<>(Collections.singletonList(this));
    }

    // ------------------------------------------------------------------------
    // connections and values

    @Override
    public void requestPortConnection(Port<?> _startPort, Port<?> _endPort) {
        // a cable may be dragged from an input to an output; the view wants (output, input)
        if (_startPort.isInput()) {
            // Example: dragging from Viewer's Text input to Generator's Text output arrives as
            // (input, output) and is swapped here to (output, input).
            view.establishPortConnection(_endPort, _startPort);
        } else {
            view.establishPortConnection(_startPort, _endPort);
        }
    }

    @Override
    public void changePortBooleanValue(Port<?> _port, boolean _val) {
        _port.setBooleanValue(_val);
    }

    @Override
    public void changePortStringValue(Port<?> _port, String _val) {
        _port.setStringValue(_val);
    }

    @Override
    public void changePortIntValue(Port<?> _port, int _val) {
        _port.setIntValue(_val);
    }

    @Override
    public void changePortLongValue(Port<?> _port, long _val) {
        _port.setLongValue(_val);
    }

    @Override
    public void changePortDoubleValue(Port<?> _port, double _val) {
        _port.setDoubleValue(_val);
    }

    @Override
    public void changePortColorValue(Port<?> _port, Color _val) {
        _port.setColorValue(_val);
    }

    // ------------------------------------------------------------------------
    // units

    @Override
    public void initiateDeleteCommand(Collection<GxPrim> _roots) {
        // Both passes iterate this snapshot, so changes to the caller's collection during removal
        // cannot disturb the loops.
        final ArrayList<GxPrim> roots = new ArrayList<>(_roots);
        // cables first: a removed unit takes its cables with it
        for (GxPrim prim : roots) {
            if (prim instanceof PortCable) {
                final PortCable cable = (PortCable) prim;
                // Only the cable the view currently keeps for this connection is removed; any
                // other prim for the same connection is skipped.
                if (view.getPortCable(cable.getPortConnection()) == cable) {
                    view.removePortConnection(cable);
                }
            }
        }
        for (GxPrim prim : roots) {
            if (prim instanceof UnitNode.UnitNodePrim) {
                final Unit unit = ((UnitNode.UnitNodePrim) prim).getNode().getUnit();
                // A node prim may have no unit, and then there is nothing to remove from the
                // model.
                if (unit != null) {
                    workflow().removeUnit(unit);
                }
            }
        }
    }

    @Override
    public void createNewUnitNode(UnitIdentifier _uid, double _x, double _y) {
        // The new unit gets a random UUID id, and the identifier's display name fills both text
        // arguments.
        final Unit unit = workflow().addUnit(
                new Unit(UUID.randomUUID().toString(), _uid.getDisplayName(), _uid.getDisplayName()));
        // addUnit notifies the view, and placeNode only finds a node if the view built it during
        // that call.
        placeNode(unit, _x, _y);
    }

    @Override
    public void createExposedFunctionUnit(ExposedFunction _ef, Unit _parentUnit) {
        // Example of the placement below: a parent at y 100 that is 80 high puts the new node at y
        // 220, 40 below the parent's bottom edge. Without a parent node, the unit is added but not
        // placed.
        final Unit unit = workflow().addUnit(new SyntheticUnit(UUID.randomUUID().toString(), _parentUnit, _ef));
        final UnitNode parent = view.getUnitNodeOfUnit(_parentUnit);
        if (parent != null) {
            placeNode(unit, parent.getXOffset(), parent.getYOffset() + parent.getHeight() + 40);
        }
    }

    // the node is built by the view's UNIT_ADDED handler, at once when on the EDT
    private void placeNode(Unit _unit, double _x, double _y) {
        final UnitNode node = view.getUnitNodeOfUnit(_unit);
        // The node is null when UNIT_ADDED was deferred to the EDT, and then the offset is
        // skipped.
        if (node != null) {
            node.setOffset(_x, _y);
        }
    }

    @Override
    public void initiateRemovePublishedPortCommand(Port<?> _port) {
        // drops the port's connections and the port itself; the node rebuilds on PORTS_REBUILT
        workflow().removePortConnections(_port, true);
    }

    // ------------------------------------------------------------------------
    // files and pictures

    @Override
    public void openProjectFile(String _filename) {
        OnCoreUIBase.getInstance().load(_filename);
    }

    @Override
    public void openWorkflowFile(File _inputFile, DropTargetDropEvent _event) {
        // Loading runs first and the drop is reported complete afterwards. The event is null when
        // no drag and drop is involved.
        OnCoreUIBase.getInstance().load(_inputFile.getPath());
        if (_event != null) {
            _event.getDropTargetContext().dropComplete(true);
        }
    }

    @Override
    public Image renderToImageFitToWorkflow(double _imageWidth, double _imageHeight) {
        // The sizes are rounded and clamped to at least 1 because BufferedImage rejects zero or
        // negative sizes; 0.4 rounds to 0 and becomes 1.
        final int w = Math.max(1, (int) Math.round(_imageWidth));
        final int h = Math.max(1, (int) Math.round(_imageHeight));
        final BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        final GxBounds2d bounds = view.getUnitNodesFullBounds();
        // Empty bounds return a blank transparent image and avoid dividing by a zero width or
        // height.
        if (bounds.isEmpty()) {
            return image;
        }
        // A uniform scale taken from the tighter axis: an 800x300 workflow in a 400x300 image
        // gives min(0.5, 1.0) = 0.5.
        final double scale = Math.min(w / bounds.getWidth(), h / bounds.getHeight());
        final Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setClip(0, 0, w, h);
            // The transforms apply to points in reverse order: shift the bounds' corner to the
            // origin, then scale, then centre. In the example above the scaled 400x150 content
            // gets the offset (0, 75).
            g.translate((w - bounds.getWidth() * scale) / 2, (h - bounds.getHeight() * scale) / 2);
            g.scale(scale, scale);
            g.translate(-bounds.getX(), -bounds.getY());
            view.getCanvas().getLayer().fullPaint(new GxRenderContext(g, scale));
        } finally {
            // In finally, so the graphics context is released even if painting throws.
            g.dispose();
        }
        return image;
    }

    /** Closes the open popup menus: an open menu's list is a pane on the canvas layer. */
    @Override
    public void closeAllPopups() {
        // Iterates a copy so that closing a popup can change the layer's children without breaking
        // the loop.
        for (GxPrim prim : new ArrayList<>(view.getCanvas().getLayer().getChildrenReference())) {
            if (prim instanceof GxPopupScrollPane) {
                ((GxPopupScrollPane) prim).getPopupMenu().closePopup();
            }
        }
    }

    // ------------------------------------------------------------------------
    // notifications with no job behind them in this example

    @Override
    public void requestTabFocus() {
        // Gives the canvas keyboard focus so its key listeners receive keys.
        view.getCanvas().requestFocusInWindow();
    }

    /**
     * This and the callbacks below are left empty and change nothing in the model.
     */
    @Override
    public void draggingPrim(GxInputEvent _event) {
    }

    @Override
    public void endDraggingPrim() {
    }

    @Override
    public void startStandardSelection() {
    }

    @Override
    public void endStandardSelection() {
    }

    @Override
    public void unitNodeStartDrag(ArrayList<UnitNode> _unitNodes) {
    }

    @Override
    public void unitNodeEndDrag(ArrayList<UnitNode> _unitNodes) {
    }

    @Override
    public void onCableRelocate(PortCable _cable) {
    }

    @Override
    public void onCableDropped() {
    }

    @Override
    public void onPublishedPortDropEvent(Port<?> _portToPublish, Port<?> _publishedPort) {
    }

    @Override
    public void startCableDrag() {
    }

    @Override
    public void cableDragEnd() {
    }

    @Override
    public void cableDroppedOutsidePins(Pin _startPin, GxInputEvent _event) {
    }
}
