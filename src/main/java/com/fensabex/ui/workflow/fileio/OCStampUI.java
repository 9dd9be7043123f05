/*
 * Writes the UI side of a Stamp as JSON and reads it back. The stamp methods look up each
 * workflow's VisualWorkflow through the OnCoreUIBase singleton, wrap what they collect in a
 * one-key map and store the JSON string on the stamp. The resolve methods parse that string,
 * replace old ids through the _newIds map and pass each entry to OnCoreUIBase's temporary storage.
 * Writing and reading share one static serializer, so the wrapper keys and the T classes must
 * match on both sides.
 */
package com.fensabex.ui.workflow.fileio;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fensabex.core.app.fileio.IUIStamp;
import com.fensabex.core.app.fileio.Stamp;
import com.fensabex.core.lib.Logging;
import com.fensabex.core.workflow.model.Project;
import com.fensabex.core.workflow.model.Unit;
import com.fensabex.core.workflow.model.Workflow;
import com.fensabex.ui.OnCoreUIBase;
import com.fensabex.ui.workflow.UnitNode;
import com.fensabex.ui.workflow.VisualWorkflow;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class OCStampUI implements IUIStamp {
	/**
	 * JSON keys of the wrapper object; a stamp written under one key is only found by the resolve
	 * method that checks the same key.
	 */
	private static final String VISUAL_WORKFLOWS = "visualWorkflow";
	private static final String UNIT_NODES = "unitNodes";

	/**
	 * Shared by every instance; its mapper both writes the stamps and binds them back to NodeT and
	 * VisualWorkflowT.
	 */
	private static final OCPJSONV1UISerializerDeserializer serializer = new OCPJSONV1UISerializerDeserializer();

	@Override
	public void stampUnitNodes(ArrayList<Unit> _units, Stamp _stamp) {
		ArrayList<UnitNode> nodes = new ArrayList<UnitNode>();
		// Each unit is mapped to its UnitNode in the visual workflow of its own workflow; units
		// whose workflow has no visual workflow are logged and skipped.
		for (Unit unit : _units) {
			VisualWorkflow viswf = OnCoreUIBase.getInstance().getVisualWorkflow(unit.getWorkflow().getUuid());
			if (viswf != null) {
				UnitNode node = viswf.getUnitNodeOfUnit(unit);
				nodes.add(node);
			} else {
				Logging.fatal("could not get visual workflow for: " + unit.getWorkflow().getName());
			}
		}

		// With nothing collected the stamp's UI data is left as it was; otherwise the result has
		// the shape {"unitNodes":[...]}.
		if (!nodes.isEmpty()) {
			HashMap<String, Object> wrapper = new HashMap<String, Object>();
			wrapper.put(UNIT_NODES, nodes);

			try {
				String jsonData = serializer.mapper.writeValueAsString(wrapper);
				_stamp.setUiData(jsonData);
			} catch (JsonProcessingException _e) {
				Logging.logException(_e);
			}
		}

	}

	@Override
	public void stampVisualWorkflows(ArrayList<Workflow> _workflows, Stamp _stamp) {
		ArrayList<VisualWorkflow> visualWorkflows = new ArrayList<>();

		_workflows.forEach((Workflow _workflow) -> {
			VisualWorkflow viswf = OnCoreUIBase.getInstance().getVisualWorkflow(_workflow.getUuid());
			if (viswf != null) {
				visualWorkflows.add(viswf);
			}
		});

		// Workflows without a visual workflow are left out; if none is left, the stamp's UI data
		// is untouched.
		if (!visualWorkflows.isEmpty()) {
			HashMap<String, Object> wrapper = new HashMap<String, Object>();
			wrapper.put(VISUAL_WORKFLOWS, visualWorkflows);

			try {
				String jsonData = serializer.mapper.writeValueAsString(wrapper);
				_stamp.setUiData(jsonData);
			} catch (JsonProcessingException _e) {
				Logging.logException(_e);
			}
		}
	}

	@Override
	public void stampVisualProject(ArrayList<Project> _projects, Stamp _stamp) {
		// Stamping projects is not supported and fails at once.
		throw new UnsupportedOperationException();
	}

	@Override
	public void resolveUnitNodeStamp(Stamp _stamp, HashMap<String, String> _newIds) {

		String uistamp = _stamp.getUIString();
		// A missing or empty UI string means there is nothing to resolve.
		if (uistamp == null || uistamp.isEmpty())
			return;

		JsonFactory factory = serializer.mapper.getFactory();
		try (JsonParser parser = factory.createParser(uistamp)) {

			JsonNode node = serializer.mapper.readTree(parser);
			// A missing key or a value that is not an array stores nothing and raises no error.
			if (node.has(UNIT_NODES)) {

				JsonNode unitNodesValue = node.get(UNIT_NODES);
				if (unitNodesValue.isArray()) {

					NodeT[] nodeTs = serializer.mapper.treeToValue(unitNodesValue, NodeT[].class);

					for (NodeT nodeT : nodeTs) {

						// replace the node id with its new id, if there is one
						if (_newIds != null) {
							// Example: if _newIds maps "a1" to "b7", the node saved as "a1" is
							// stored as "b7"; ids without an entry keep their saved value.
							String newId = _newIds.get(nodeT.getId());
							if (newId != null) {
								nodeT.id = newId;
							}
						}

						// now we have the position data for the units within a
						// workflow, but no hook yet, so we store it in a
						// temporary container
						OnCoreUIBase.getInstance().addTempNodeData(nodeT);
					}
				}
			}
		} catch (IOException _e) {
			// Parsing and binding both finish before the loop starts, so malformed JSON or a
			// failed binding stores nothing and is only logged.
			Logging.logException(_e);
		}
	}

	@Override
	public void resolveVisualWorkflowStamp(Stamp _stamp, HashMap<String, String> _newIds) {

		String uistamp = _stamp.getUIString();
		if (uistamp == null || uistamp.isEmpty())
			return;

		JsonFactory factory = serializer.mapper.getFactory();
		try (JsonParser parser = factory.createParser(uistamp)) {

			JsonNode node = serializer.mapper.readTree(parser);
			if (node.has(VISUAL_WORKFLOWS)) {

				JsonNode visualWorkflowValue = node.get(VISUAL_WORKFLOWS);
				if (visualWorkflowValue.isArray()) {

					VisualWorkflowT[] vwfTs = serializer.mapper.treeToValue(visualWorkflowValue, VisualWorkflowT[].class);

					for (VisualWorkflowT vwfT : vwfTs) {
						
						// replace the ids of the workflow and of its nodes; ids with no entry are kept
						if (_newIds != null) {

							// The workflow id and its node ids are looked up in the same map.
							String newId = _newIds.get(vwfT.getId());
							if (newId != null) {
								vwfT.id = newId;
							}

							// Only nodes are remapped; decoration entries keep their saved ids.
							for (NodeT nodeT : vwfT.getNodes()) {
								newId = _newIds.get(nodeT.getId());
								if (newId != null) {
									nodeT.id = newId;
								}
							}
						}					
						// Entries are stored even when _newIds is null, with their ids unchanged.
						OnCoreUIBase.getInstance().addTempVisualWorkflowData(vwfT);
					}
				}
			}
		} catch (IOException _e) {
			Logging.logException(_e);
		}
	}

	@Override
	public void resolveVisualProjectStamp(Stamp _stamp) {
		// nothing to do
	}
}
