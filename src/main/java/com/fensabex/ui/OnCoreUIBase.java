/*
 * Holds the UI-side list of visual workflows, plus staging lists of layout records read while
 * loading, and applies those records to live workflows and nodes as they are created.
 * addTempVisualWorkflowData splits each loaded workflow record into node records kept in two
 * lists: one that resolveNode consumes, and one kept in load order for sortNodes.
 * resolveVisualWorkflowT and resolveNode look up records by UUID and remove each one once applied,
 * so a record is used at most once. clearTempData empties the staging lists afterwards but leaves
 * the active workflow ID set.
 */
package com.fensabex.ui;

import com.fensabex.core.app.OnCoreSharedBase;
import com.fensabex.core.app.fileio.OCStampCore;
import com.fensabex.ui.workflow.UnitNode;
import com.fensabex.ui.workflow.VisualWorkflow;
import com.fensabex.ui.workflow.fileio.NodeT;
import com.fensabex.ui.workflow.fileio.OCPV1FormatUI;
import com.fensabex.ui.workflow.fileio.OCStampUI;
import com.fensabex.ui.workflow.fileio.OCWV1FormatUI;
import com.fensabex.ui.workflow.fileio.VisualWorkflowT;

import java.util.ArrayList;
import java.util.Objects;

import javax.annotation.Nullable;

public class OnCoreUIBase extends OnCoreSharedBase<ArrayList<VisualWorkflow>> {

    static OnCoreUIBase instance = null;
    ArrayList<VisualWorkflowT> tempVisualWorkflowData = new ArrayList<>();
    ArrayList<NodeT> tempNodeData = new ArrayList<>();
    /**
     * Holds every node record in the order it was added; unlike tempNodeData, resolveNode never
     * removes from it, so sortNodes can replay the full load order.
     */
    ArrayList<NodeT> tempSortNodeData = new ArrayList<>();
    String tempActiveVisWfID;
    OCStampUI uiStamp;

    public static OnCoreUIBase getInstance(){
        if(instance == null){
            instance = new OnCoreUIBase();
        }
        return instance;
    }

    public OnCoreUIBase(){
        // The unchecked raw cast is needed because a class literal cannot carry the VisualWorkflow
        // type argument of the base class's type parameter.
        super((Class) ArrayList.class);
        uiStamp = new OCStampUI();
        // Hands the UI stamp to OCStampCore through its static setter, so every instance created
        // replaces the stamp that class holds.
        OCStampCore.setUIInterface(uiStamp);
    }

    @Override
    protected void initFormats() {
        formats.add(new OCPV1FormatUI());
        formats.add(new OCWV1FormatUI());
    }

    @Override
    public ArrayList<VisualWorkflow> getVisualWorkflows() {
        return visualWorkflows;
    }

    ArrayList<VisualWorkflow> visualWorkflows = new ArrayList<>();

    @Override
    public void addVisualWorkflow(VisualWorkflow _visualWorkflow) {visualWorkflows.add(_visualWorkflow);}

    public void removeVisualWorkflow(VisualWorkflow _visualWorkflow){ visualWorkflows.remove(_visualWorkflow); }


    @Override
    public void addTempVisualWorkflowData(VisualWorkflowT _visData) {
        // Node records are moved into the flat lists and then cleared from the workflow record, so
        // the stored record keeps only workflow-level properties.
        _visData.getNodes().forEach(this::addTempNodeData);
        _visData.getNodes().clear();
        tempVisualWorkflowData.add(_visData);
        // If several records are marked active, the one added last wins.
        if(_visData.isActive()){tempActiveVisWfID = _visData.getId();}
    }

    public void addTempNodeData(NodeT _nodeData) {
        tempNodeData.add(_nodeData);
        tempSortNodeData.add(_nodeData);
    }

    @Override
    public void resolveNode(UnitNode _unitNode) {
        if(_unitNode == null){
            return;
        }
        // The node is matched by its unit's UUID against NodeT.id, and the first matching record
        // is taken.
        String id = _unitNode.getUnit().getUuid();
        NodeT nodeT = null;
        for(NodeT nT: tempNodeData){
            if(Objects.equals(nT.id, id)){
                nodeT = nT;
                break;
            }
        }

        if(nodeT != null){
            // Removing the record stops it being applied twice and shortens later searches.
            tempNodeData.remove(nodeT);
            _unitNode.setOffset(nodeT.getX(), nodeT.getY());
            // Stored size is applied only to resizable nodes with both dimensions positive; a zero
            // or negative width or height keeps the node's current size.
            if (_unitNode.isResizeable() && nodeT.width > 0 && nodeT.height > 0){
            	_unitNode.getPrim().setWidth(nodeT.width);
            	_unitNode.getPrim().setHeight(nodeT.height);
            }
            if(nodeT.selected)_unitNode.getVisualWorkflow().selectUnitNode(_unitNode, false);
            _unitNode.setCollapsed(nodeT.collapsed);

        }
    }

    @Override
    public void resolveVisualWorkflowT(VisualWorkflow _visWf) {
        String id = _visWf.getWorkflow().getUuid();
        VisualWorkflowT viswft = null;
        for(VisualWorkflowT vis: tempVisualWorkflowData){
            if(Objects.equals(vis.id, id)){
                viswft = vis;
                break;
            }
        }
        if(viswft != null){
            tempVisualWorkflowData.remove(viswft);
            // Copies the stored workflow-level properties onto the live workflow, after the record
            // has been taken out of the staging list.
            viswft.setVisualWorkflowProperties(_visWf);
        }
    }

    public String getActiveVwf(){ return tempActiveVisWfID; }

    /**
     * Returns null when no workflow's UUID matches, including when the list is empty.
     */
    @Nullable
    public VisualWorkflow getVisualWorkflow(String _workflowId){
        for(VisualWorkflow viswf: visualWorkflows){
            if(Objects.equals(viswf.getWorkflow().getUuid(), _workflowId)){
                return viswf;
            }
        }
        return null;
    }

    /**
     * Method that sorts the nodes according to UnitNode's z order
     * @param _visualWorkflow the visual workflow whose unit nodes are brought to front in stored order
     */
    public void sortNodes(VisualWorkflow _visualWorkflow) {
        // Records are replayed in load order, and each one brings its node to the front, so the
        // last record ends on top. For example, records A, B, C leave C above B above A. Nodes
        // with no matching ID are skipped, and so are background nodes.
        tempSortNodeData.forEach(_nodeT -> {
            UnitNode node = _visualWorkflow.getUnitNodeWithUnitID(_nodeT.getId());
                if(node != null && !node.isInBackground()){
                    node.getPrim().moveToFront();
                }
        });
    }

    /**
     * tempActiveVisWfID is not reset here, so getActiveVwf still returns the last active ID.
     */
    public void clearTempData(){
        tempVisualWorkflowData.clear();
        tempNodeData.clear();
        tempSortNodeData.clear();
    }
}
