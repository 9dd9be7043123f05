/*
 * Node for a workflow unit that can show a thumbnail of another open workflow editor, chosen by
 * the ID held in the unit's workflow ID port. Listeners on the show-thumbnail port and on the
 * thumbnail-change port re-run doImageThumbnail. That method finds or re-finds the matching editor
 * view and schedules rendering on the Swing event thread. Hiding the thumbnail, or having no
 * matching view, removes the image. The cached view and the image are shared state, and dispose
 * clears both.
 */
package com.fensabex.ui.workflow.builtin;

import com.bbg.jgx.core.GxImage;
import com.bbg.jgx.event.GxInputEvent;
import com.bbg.jgx.event.GxMouseDragger;
import com.fensabex.core.workflow.model.Port;
import com.fensabex.core.workflow.model.Unit;
import com.fensabex.core.workflow.model.builtin.WorkflowUnit;
import com.fensabex.core.workflow.model.port.BooleanPort;
import com.fensabex.ui.workflow.IVisualWorkflowEditor;
import com.fensabex.ui.workflow.UnitNode;
import com.fensabex.ui.workflow.VisualWorkflow;

import java.awt.Image;
import java.util.Objects;

import javax.swing.SwingUtilities;

public class WorkflowUnitNode extends UnitNode {

	/**
	 * Width and height handed to renderToImageFitToWorkflow for each thumbnail render.
	 */
	private static final double THUMBNAIL_WIDTH = 300.0;
	private static final double THUMBNAIL_HEIGHT = 150.0;

	/**
	 * Last value seen on the show-thumbnail port; doImageThumbnail returns at once while it is
	 * false.
	 */
	private boolean showThumbnail;
	/**
	 * Editor view cached by findWorkflowView and reused while its ID still matches the port value.
	 */
	private IVisualWorkflowEditor selectedWorkflowView;
	private Port<?> workflowIDPort;
	private GxImage image;

	public WorkflowUnitNode(VisualWorkflow _visualWorkflow, Unit _unit) {
		super(_visualWorkflow, _unit);
		
		initAndWireToWorkflowUnit((WorkflowUnit)_unit);
	}
	
	private void initAndWireToWorkflowUnit(final WorkflowUnit _unit) {
		workflowIDPort = _unit.getWorkflowIDPort();

		Port<?> showThumbnailPort = _unit.getShowThumbnailPort();
		unit.setValueChangeListener(showThumbnailPort, _var -> showThumbnailValueChanged(showThumbnailPort.getBooleanValue()));
		// Applies the port's current value now instead of waiting for a change.
		showThumbnailValueChanged(showThumbnailPort.getBooleanValue());

		// Runs before the change-port listener is attached, and does nothing when thumbnails are
		// off.
		doImageThumbnail();
		BooleanPort imageThumbnailChangePort = _unit.getImageThumbnailChangePort();
		unit.setValueChangeListener(imageThumbnailChangePort, _var -> doImageThumbnail());
	}
	
	private void showThumbnailValueChanged(final boolean _show) {
		showThumbnail = _show;
		if (_show) {
			doImageThumbnail();
		} else {
			removeImageThumbnail();
		}
	}
	
	@Override
	protected void dispose() {
		// Done directly rather than through invokeLater, so the image is already gone when
		// super.dispose runs.
		if (image != null) {
			nodeContainer.removeCustomPrim(image);
			image.dispose();
			image = null;
		}
		workflowIDPort = null;
		selectedWorkflowView = null;
		super.dispose();
	}

	private void doImageThumbnail() {
		if (!showThumbnail) {
			return;
		}
		// A failed lookup removes any existing thumbnail, because no matching editor view is open.
		if (!findWorkflowView()) {
			removeImageThumbnail();
			return;
		}
		// Rendering and all image changes except in dispose run on the Swing event thread, with
		// the view found now.
		final IVisualWorkflowEditor workflowView = selectedWorkflowView;
		SwingUtilities.invokeLater(() -> {
			Image img = workflowView.renderToImageFitToWorkflow(THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
			// A null render keeps the current thumbnail. The first image creates the prim, and
			// later images replace its contents.
			if (img == null) {
			} else {
				if (image == null) {
					initializeImage(img);
				} else {
					image.setImage(img, true);
				}
			}
		});
	}
	
	private void removeImageThumbnail() {
		// Deferred to the event thread so it runs after any render that was queued earlier.
		SwingUtilities.invokeLater(() -> {
			if (image != null) {
				nodeContainer.removeCustomPrim(image);
				image.dispose();
				image = null;
			}
		});
	}

	private boolean findWorkflowView() {
		if (selectedWorkflowView != null) {
			// we have to validate that the workflow id is still the same. the user might
			// have changed it.
			if (Objects.equals(selectedWorkflowView.getWorkflowID(), workflowIDPort.getStringValue())) {
				// the view is still valid
				return true;
			}
		}
		// Both an empty cache and an ID mismatch fall through to a full search of the open views.
		return selectNewWorkflowView();
	}
	
	private void initializeImage(final Image _img) {
		// Sized to the rendered image, so the thumbnail takes whatever size the render returned.
		image = new GxImage(_img, _img.getWidth(null), _img.getHeight(null));
		nodeContainer.addCustomPrim(image);
		image.addInputEventListener(new GxMouseDragger() {
			@Override
			public void mouseClicked(GxInputEvent event) {
				super.mouseClicked(event);
				// A double click focuses the tab of whichever view is cached at the time of the
				// click.
				if (event.getClickCount() == 2) {
					selectedWorkflowView.requestTabFocus();
				}
			}

		});

	}

	private boolean selectNewWorkflowView() {
		// workflowIDPort is cleared by dispose, so a lookup after that finds nothing.
		if (workflowIDPort == null) {
			return false;
		}
		Iterable<IVisualWorkflowEditor> workflowViews = getVisualWorkflow().getWorkflowView().getWorkflowViews();
		for (IVisualWorkflowEditor workflowView : workflowViews) {
			// The first open view whose ID equals the port's string value wins; Objects.equals
			// also treats two null IDs as a match.
			if (Objects.equals(workflowView.getWorkflowID(), workflowIDPort.getStringValue())) {
				selectedWorkflowView = workflowView;
				return true;
			}
		}
		// No match also clears the cache, so a stale view is not kept.
		selectedWorkflowView = null;
		return false;
	}
}
