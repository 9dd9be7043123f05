/*
 * Converts unit nodes and visual workflows to JSON text with a Jackson ObjectMapper, and reads the
 * text back as NodeT and VisualWorkflowT. The single-object methods log any Jackson failure and
 * return null, while the list methods pass the exception to the caller. The string constants hold
 * the format name and key names.
 */
package com.fensabex.ui.workflow.fileio;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fensabex.core.lib.Logging;
import com.fensabex.ui.workflow.UnitNode;
import com.fensabex.ui.workflow.VisualWorkflow;

import java.io.IOException;
import java.util.List;

public class OCPJSONV1UISerializerDeserializer implements OCPUISerializerDeserializer<String> {
	
	public static final String FORMAT = "json";
	public final static String VISIBLE = "visible";
	public static final String SHOW_PORTVALUES = "portvalues";
	public static final String SHOW_CABLEVALUES = "cablevalues";
	public static final String SHOW_DATA_FLOW = "dataFlow";
	public static final String CABLE_HIGHLIGHT = "cableHighlight";
	public static final String NODES = "nodes";
	public static final String DECORATION = "decoration";
	public static final String ACTIVE = "active";
	public final static String VIEW_SCALE="viewScale";
	public final static String VIEW_POSITION_X="viewPositionX";
	public final static String VIEW_POSITION_Y="viewPositionY";
	public final static String VISUAL_WORKFLOWS="visualWorkflows";
	public static final String HIDE_NON_WIRED_PORTS = "hideNonWiredPorts";
	public static final String ID = "id";
	
	
	
	/**
	 * One mapper, configured once in the constructor, serves every method.
	 */
	ObjectMapper mapper = new ObjectMapper();
	
	public OCPJSONV1UISerializerDeserializer() {
		// With getter detection off, properties come from fields and annotations, not from get or
		// is methods.
		mapper.disable(MapperFeature.AUTO_DETECT_GETTERS);
		mapper.disable(MapperFeature.AUTO_DETECT_IS_GETTERS);
		// Objects with no properties are written as {} instead of failing, and unknown keys in the
		// input are skipped rather than rejected.
		mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
		mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
		mapper.disable(SerializationFeature.WRITE_NULL_MAP_VALUES);
		// Each setSerializationInclusion call replaces the one before, so NON_DEFAULT is the
		// setting in effect; it omits null values, empty values and defaults such as false or 0.
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
		mapper.setSerializationInclusion(JsonInclude.Include.NON_DEFAULT);
	}
	
	@Override
	public String serializeUnitNode(final UnitNode _node) {
		try {
			return mapper.writeValueAsString(_node);
		} catch (JsonProcessingException _e) {
			Logging.logException(_e);
			return null;
		}
	}
	
	@Override
	public NodeT deserializeUnitNode(final String _serializedUnitNodeT) {
		try {
			// On malformed JSON or a mapping failure this logs and returns null, so callers must
			// check the result.
			return mapper.readValue(_serializedUnitNodeT, NodeT.class);
		} catch (IOException _e) {
			Logging.logException(_e);
			return null;
		}
	}
	
	@Override
	public String serializeVisualWorkflow(final VisualWorkflow _visualWorkflow) {
		try {
			return mapper.writeValueAsString(_visualWorkflow);
		} catch (JsonProcessingException _e) {
			Logging.logException(_e);
			return null;
		}
	}
	
	/**
	 * Unlike the single-object methods this throws, leaving error handling to the caller.
	 */
	public String serializeVisualWorkflows(final List<VisualWorkflow> _vwfs) throws JsonProcessingException {
		return mapper.writeValueAsString(_vwfs);
	}

	
	@Override
	public VisualWorkflowT deserializeVisualWorkflow(final String _serializedVisualWorkflowT) {
		try {
			return mapper.readValue(_serializedVisualWorkflowT, VisualWorkflowT.class);
		} catch (IOException _e) {
			Logging.logException(_e);
			return null;
		}
	}
	
	public List<VisualWorkflowT> deserializeVisualWorkflows(final String _serializedVisualWorkflowT) throws IOException{
				// The anonymous TypeReference keeps the element type, so each array entry becomes
				// a VisualWorkflowT rather than a map.
				return mapper.readValue(_serializedVisualWorkflowT, new TypeReference<List<VisualWorkflowT>>() {});
	}
}
