/*
 * Declares the calls a workflow editor offers to the visual workflow scene: starting and ending
 * prim, unit-node, cable and selection interactions, creating units, opening dropped files,
 * changing port values, deleting, publishing ports and rendering the workflow to an image. Only
 * the contract is defined here; each implementation decides what every call does.
 */
package com.fensabex.ui.workflow;

import com.bbg.jgx.core.GxPrim;
import com.bbg.jgx.event.GxInputEvent;
import com.fensabex.core.workflow.model.Port;
import com.fensabex.core.workflow.model.Unit;
import com.fensabex.core.workflow.model.UnitIdentifier;
import com.fensabex.core.workflow.model.unit.exposing.ExposedFunction;

import java.awt.Color;
import java.awt.Image;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Interface between VisualWorkflow and Editor
 *
 */
public interface IVisualWorkflowEditor {


    void draggingPrim(GxInputEvent _event);

    void endDraggingPrim();

    void createNewUnitNode(UnitIdentifier _uid, double _x, double _y);

    void openProjectFile(String _filename);

    void openWorkflowFile(File _inputFile, DropTargetDropEvent _event);

    void startStandardSelection();

    void endStandardSelection();

    /**
     * Port values change through one method per Java value kind instead of a single generic
     * setter.
     */
    void changePortBooleanValue(Port<?> _port, boolean _val);

    void changePortStringValue(Port<?> _port, String _val);

    void changePortIntValue(Port<?> _port, int _val);

    void changePortLongValue(Port<?> _port, long _val);

    void changePortDoubleValue(Port<?> _port, double _val);

    void changePortColorValue(Port<?> _port, Color _val);

    void closeAllPopups();

    String getWorkflowID();

    VisualWorkflow getVisualWorkflow();

    void initiateDeleteCommand(Collection<GxPrim> _roots);

    /**
     * Returns views as editors of this same interface, in an ArrayList.
     */
    ArrayList<IVisualWorkflowEditor> getWorkflowViews();

    Image renderToImageFitToWorkflow(double _imageWidth, double _imageHeight);

    void requestTabFocus();

    void createExposedFunctionUnit(ExposedFunction _ef, Unit _parentUnit);

    void unitNodeStartDrag(ArrayList<UnitNode> _unitNodes);

    void unitNodeEndDrag(ArrayList<UnitNode> _unitNodes);

    void requestPortConnection(Port<?> _startPort, Port<?> _endPort);

    void onCableRelocate(PortCable _cable);

    void onCableDropped();

    void onPublishedPortDropEvent(Port<?> _portToPublish, Port<?> _publishedPort);

    void startCableDrag();

    void cableDragEnd();

    void initiateRemovePublishedPortCommand(Port<?> _port);


    /**
     * Takes the starting pin and the input event, so an implementation can read the drop location
     * from the event.
     */
    void cableDroppedOutsidePins(Pin _startPin, GxInputEvent _event);
}
