package com.fensabex.core.workflow.model.builtin;

import com.fensabex.core.workflow.model.Port;
import com.fensabex.core.workflow.model.Unit;
import com.fensabex.core.workflow.model.VariableObserver;
import com.fensabex.core.workflow.model.VariableObserver.ChangeData;
import com.fensabex.core.workflow.model.VariableObserver.ChangeType;
import com.fensabex.core.workflow.model.port.BooleanPort;
import com.fensabex.core.workflow.model.port.StringPort;

/**
 * Refers to another workflow by its uuid and can show its picture. The hidden
 * "Thumbnail Changed" port flips whenever the picture should be redrawn: when the workflow id
 * changes, and on {@link #refreshThumbnail()}.
 */
public class WorkflowUnit extends Unit {

    private final StringPort workflowIDPort;
    private final BooleanPort showThumbnailPort;
    private final BooleanPort imageThumbnailChangePort;

    public WorkflowUnit(String _uuid, String _name) {
        super(_uuid, _name, "Workflow");
        workflowIDPort = addInputPort(new StringPort("Workflow ID", ""));
        showThumbnailPort = addInputPort(new BooleanPort("Show Thumbnail", false));
        imageThumbnailChangePort = addOutputPort(new BooleanPort("Thumbnail Changed", false));
        imageThumbnailChangePort.setWorkflowVisible(false);
        imageThumbnailChangePort.setInspectorVisible(false);
        workflowIDPort.addObserver((VariableObserver) (o, arg) -> {
            if (((ChangeData) arg).getType() == ChangeType.VALUE_CHANGED) {
                refreshThumbnail();
            }
        });
    }

    /** STRING port holding the uuid of the referenced workflow. */
    public Port<?> getWorkflowIDPort() {
        return workflowIDPort;
    }

    /** BOOLEAN port: whether the node shows the referenced workflow's picture. */
    public Port<?> getShowThumbnailPort() {
        return showThumbnailPort;
    }

    public BooleanPort getImageThumbnailChangePort() {
        return imageThumbnailChangePort;
    }

    /** Tells the views to redraw the referenced workflow's picture. */
    public void refreshThumbnail() {
        imageThumbnailChangePort.set(!imageThumbnailChangePort.getBooleanValue());
    }
}
