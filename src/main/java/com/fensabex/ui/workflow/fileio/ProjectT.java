/*
 * Project UI state as bound from JSON: its visual workflows and active tab, with lookup of a
 * workflow by id.
 */
package com.fensabex.ui.workflow.fileio;

import java.util.ArrayList;

public class ProjectT {
	public ArrayList<VisualWorkflowT> visualWorkflows = new ArrayList<VisualWorkflowT>();
	public String activeTab;
	
	public VisualWorkflowT getVisualWorkflowWithId(String id) {
		if(visualWorkflows==null) {
			return null;
		} else {
		for(VisualWorkflowT vwT : visualWorkflows) {
			// The first entry whose id matches is returned.
			if(vwT.getId().equals(id)) {
				return vwT;
			}
		}
		return null;
	}
	}
}
