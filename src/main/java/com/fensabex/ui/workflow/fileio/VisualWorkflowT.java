/*
 * Holds the saved view state of one visual workflow, bound to and from JSON by Jackson, and
 * applies it to a live VisualWorkflow. Two fields are bound under other JSON names.
 * setVisualWorkflowProperties copies the flags and view geometry, then loads the decoration images
 * and SVGs from the project archive's media folder on the Swing event thread.
 */
package com.fensabex.ui.workflow.fileio;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fensabex.core.app.fileio.OCZipFile;
import com.fensabex.core.lib.Logging;
import com.fensabex.core.workflow.model.Asset;
import com.fensabex.ui.workflow.VisualWorkflow;

import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class VisualWorkflowT {
	public String id;
	public boolean visible;
	public boolean active;
	public boolean portvalues;
	public boolean cablevalues;
	/**
	 * Bound under the JSON names "dataFlow" and "hideNonWiredPorts" rather than the field names.
	 */
	@JsonProperty("dataFlow")
	public boolean dataFlowVisualization;
	@JsonProperty("hideNonWiredPorts")
	public boolean nonWiredHidden;
	public int cableHighlight;
	public ArrayList<NodeT> nodes = new ArrayList<NodeT>();
	/**
	 * Each decoration entry's id is used as a project asset id, with its position and size giving
	 * where the asset is drawn.
	 */
	public ArrayList<NodeT> decoration = new ArrayList<NodeT>();
	/**
	 * Used when the JSON omits them: scale 1.0 with the view at the origin.
	 */
	public double viewScale = 1.0;
	public double viewPositionX = 0.0;
	public double viewPositionY = 0.0;
	
	public ArrayList<NodeT> getNodes() {
		return nodes;
	}
	
	public String getId() {
		return id;
	}
	
	public ArrayList<NodeT> getDecoration(){
		return decoration;
	}
	
	public boolean isActive() {
		return active;
	}
	
	public boolean getVisible() {
		return visible;
	}

	public void setVisualWorkflowProperties(VisualWorkflow _vwf) {
		_vwf.setVisible(visible);
		_vwf.showPortCableLabels(cablevalues);
		_vwf.showPortValueLabels(portvalues);
		_vwf.setViewScale(viewScale);
		_vwf.setViewPosition(viewPositionX, viewPositionY);
		_vwf.setCableHighlight(cableHighlight);
		_vwf.setActive(active);
		_vwf.setNonWiredHidden(nonWiredHidden);
		// VisualWorkflow offers only a toggle, so it is called only when the shown state differs
		// from the saved one; for example, shown with saved false toggles once to hidden.
		if((!_vwf.dataflowVisualizationShown() && dataFlowVisualization) || (_vwf.dataflowVisualizationShown() && !dataFlowVisualization)) {
			_vwf.toggleDataflowVisualization();
		}
		
		// load the decoration assets from the project archive on the event dispatch thread
		for(NodeT nodeT : getDecoration()) {
			// The asset is looked up in the project that owns this workflow.
			Asset<?> asset = _vwf.getWorkflow().getProject().getAssetWithId(nodeT.getId());
			if(asset!=null) {
				SwingUtilities.invokeLater(() -> {
					// Runs later on the event dispatch thread; each decoration opens the archive
					// at the project's location.
					OCZipFile zipfile = new OCZipFile(_vwf.getWorkflow().getProject().getLocation());
					try {
						// The file is read from the archive under "media" plus the asset's name,
						// joined with the platform separator.
						File assetFile = zipfile.getFile("media" + File.separator + asset.getName());
						if (assetFile != null) {
							Point2D.Double location = new Point2D.Double(nodeT.getX(), nodeT.getY());
							Point2D.Double size = new Point2D.Double(nodeT.getWidth(), nodeT.getHeight());
		
							// Image extensions go to processImage, names ending in "svg" to
							// processSVG; other files are ignored.
							if (VisualWorkflow.hasImageFileExtension(assetFile)) {
								_vwf.processImage(assetFile, location, size);
		
							} else if (assetFile.getName().endsWith("svg")) {
								_vwf.processSVG(assetFile, location, size);
							}
						}
					} catch (IOException e) {
						Logging.logException("could not load decoration-asset: ", e);
					}
				});
		
			}else {
				// A missing asset is logged and the remaining decorations are still processed.
				Logger.getRootLogger().error("could not find asset with id: " + nodeT.getId());
			}
		}

	}
}
