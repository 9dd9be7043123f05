package com.fensabex.core.app.fileio;

import com.fensabex.core.workflow.model.Project;
import com.fensabex.core.workflow.model.Unit;
import com.fensabex.core.workflow.model.Workflow;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The UI half of stamping: it writes the layout of stamped units or workflows into a Stamp and
 * reads it back when the stamp is resolved. The maps give old id to new id; null keeps stored ids.
 */
public interface IUIStamp {

    void stampUnitNodes(ArrayList<Unit> _units, Stamp _stamp);

    void stampVisualWorkflows(ArrayList<Workflow> _workflows, Stamp _stamp);

    void stampVisualProject(ArrayList<Project> _projects, Stamp _stamp);

    void resolveUnitNodeStamp(Stamp _stamp, HashMap<String, String> _newIds);

    void resolveVisualWorkflowStamp(Stamp _stamp, HashMap<String, String> _newIds);

    void resolveVisualProjectStamp(Stamp _stamp);
}
