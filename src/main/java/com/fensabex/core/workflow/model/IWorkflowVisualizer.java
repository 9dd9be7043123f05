package com.fensabex.core.workflow.model;

/**
 * Marker for a view of a workflow.
 */
public interface IWorkflowVisualizer {
}
