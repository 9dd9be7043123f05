package com.fensabex.example;

import com.bbg.jgx.core.GxPrim;
import com.bbg.jgx.event.GxInputEvent;
import com.bbg.jgx.swing.GxCanvas;
import com.fensabex.core.lib.Observable;
import com.fensabex.core.workflow.model.IWorkflowObserver;
import com.fensabex.core.workflow.model.PortConnection;
import com.fensabex.core.workflow.model.Workflow;
import com.fensabex.ui.workflow.IVisualWorkflowEditor;
import com.fensabex.ui.workflow.UnitNode;
import com.fensabex.ui.workflow.UnitNodeBuilder;
import com.fensabex.ui.workflow.UnitNodeContainer;
import com.fensabex.ui.workflow.VisualWorkflow;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

/**
 * The concrete view: passes the workflow's notifications on to the view, on the EDT, and
 * collapses a node on a double click on its title.
 */
public class ExampleVisualWorkflow extends VisualWorkflow {

    public ExampleVisualWorkflow(Workflow _workflow, GxCanvas _canvas, IVisualWorkflowEditor _editor) {
        super(_workflow, _canvas, _editor);
    }

    @Override
    public void update(Observable _o, Object _arg) {
        // units observed by the view send their own ChangeData too; only workflow updates matter here
        if (!(_arg instanceof IWorkflowObserver.UpdateData)) {
            return;
        }
        final IWorkflowObserver.UpdateData data = (IWorkflowObserver.UpdateData) _arg;
        final PortConnection pc = data.getPortConnection();
        switch (data.getType()) {
            case CONNECTION_ADDED:
                // deferred and idempotent: a cable the view drew itself in the meantime is kept
                SwingUtilities.invokeLater(() -> createPortCable(pc));
                break;
            case CONNECTION_REMOVED:
                onEdt(() -> removeCable(pc));
                break;
            case UNIT_ADDED:
                onEdt(() -> UnitNodeBuilder.createUnitNode(this, data.getUnit(), false));
                break;
            case UNIT_REMOVED:
                // the node has already disposed itself through unitDispose
                break;
        }
    }

    private static void onEdt(Runnable _r) {
        if (SwingUtilities.isEventDispatchThread()) {
            _r.run();
        } else {
            SwingUtilities.invokeLater(_r);
        }
    }

    // a double click on a node's title row collapses or expands the node
    @Override
    protected void onNodeDoubleClicked(UnitNode _node, GxInputEvent _event) {
        super.onNodeDoubleClicked(_node, _event);
        for (GxPrim child : _node.getPrim().getChildrenReference()) {
            if (child instanceof UnitNodeContainer) {
                final UnitNodeContainer container = (UnitNodeContainer) child;
                if (container.getTitleContainer().getGlobalFullBounds().contains(_event.getPosition())) {
                    nodeTitleDoubleClicked(_node, container.getTitleText(), _event);
                }
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent _e) {
        // the view registers no actions of its own
    }
}
