/*
 * Renders one port of a unit node as a socket shape plus either a name label or an input control:
 * checkbox, text field, popup menu or image. The constructor builds these children, places them in
 * table columns that depend on pin direction, and registers this pin and the control's observer on
 * the port. User edits travel from control action listeners to the workflow's editorDelegate,
 * while port notifications come back through observers that update the controls on the Swing event
 * thread. Cable drags start on the socket through PinCableDragger, and published ports also get a
 * remove button and Ctrl-drag reordering. dispose() detaches the observers and listeners and drops
 * the references.
 */
package com.fensabex.ui.workflow;

import com.bbg.jgx.core.GxBounds2d;
import com.bbg.jgx.core.GxPath;
import com.bbg.jgx.core.GxPrim;
import com.bbg.jgx.core.GxSize2d;
import com.bbg.jgx.event.GxInputEvent;
import com.bbg.jgx.event.GxMouseDragger;
import com.fensabex.core.lib.Logging;
import com.fensabex.core.lib.Observable;
import com.fensabex.core.workflow.model.Port;
import com.fensabex.core.workflow.model.Unit;
import com.fensabex.core.workflow.model.VariableObserver;
import com.fensabex.core.workflow.model.VariableType;
import com.fensabex.core.workflow.model.builtin.PublishedInputs;
import com.fensabex.core.workflow.model.builtin.PublishedOutputs;
import com.fensabex.core.workflow.model.port.ImagePort;
import com.fensabex.core.workflow.model.port.index.IndexPort;
import com.fensabex.core.workflow.model.port.index.IndexPortModel;
import com.fensabex.core.workflow.model.unit.exposing.ExposedFunction;
import com.fensabex.ui.gxui.GxUIActionEventType;
import com.fensabex.ui.gxui.GxUIButton;
import com.fensabex.ui.gxui.GxUIButtonPopupMenu;
import com.fensabex.ui.gxui.GxUIControl;
import com.fensabex.ui.gxui.GxUIImage;
import com.fensabex.ui.gxui.GxUILabel;
import com.fensabex.ui.gxui.GxUILabelCheckbox;
import com.fensabex.ui.gxui.GxUIPopupMenu;
import com.fensabex.ui.gxui.GxUITextField;
import com.fensabex.ui.gxui.layout.GxLayoutPrim;
import com.fensabex.ui.gxui.layout.GxTableLayout;
import com.fensabex.ui.gxui.layout.GxTableLayoutConstraints;
import com.fensabex.ui.util.PolylineShape;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.SwingUtilities;

/**
 * Graphics element of a unit node representing one port: a socket for cables, plus a label or an
 * input control for the port value.
 */

public class Pin extends GxLayoutPrim implements VariableObserver, GxUITextField.EditListener {

	/**
	 * Direction of the pin; it chooses the column layout and, together with the unit kind, whether
	 * an input control is built.
	 */
	enum PinType {
		INPUT, OUTPUT
	}

	/** Returns the pin participating in a connection that is an input pin.
	 * @param _source
	 * @param _target
	 * @return one of {@code _source} or {@code _target} that is an input pin, or null if there is none.
	 */
	public static Pin getInputPin(final Pin _source, final Pin _target) {
		// When both are null this returns without logging. The target is checked first, so if both
		// are inputs the target is returned.
		if (_source == null && _target == null)
			return null;

		if (_target != null && _target.type == PinType.INPUT)
			return _target;

		if (_source != null && _source.type == PinType.INPUT)
			return _source;

		// Reached when neither of the non-null arguments is an input pin.
		Logging.error("no input pin");
		return null;
	}

	/**
	 * May be null. Most uses guard against that, but getCablePosition and PinPosDragger
	 * dereference it directly.
	 */
	private PinGroup pinGroup;
	PinType type;

	/**
	 * Set at most once, by createInputUI. It stays null when the port is hidden from the inspector
	 * or its type has no matching control.
	 */
	GxUIControl uiControl = null; // input UI, kept up to date through a port observer
	/**
	 * Stays null until createOverlayLabel runs.
	 */
	PinLabel valueLabel; // for monitoring the model value

	private VisualWorkflow visualWorkflow;
	private UnitNode unitNode;
	private GxPath socketPrim;
	private GxPath compatibleSocketPrim;
	private GxUILabel labelText; // for pins without UI or of published ports
	private PinCableDragger cableDragger;
	/**
	 * Observer belonging to the single control built by createInputUI, kept so dispose can
	 * unregister it from the port.
	 */
	private VariableObserver varObserver;
	private final GxTableLayout layoutManager;
	private GxTableLayoutConstraints constraints;
	private UnitNode.UnitNodePrim unitNodePrim;
	private Port<?> port;
	private GxUIButton removePortButton; // for ports in published input/outputs
	/**
	 * Both flags start true, so setEditable and setEnabled only act on a real change; an enabled
	 * port at construction therefore keeps its initial stroke.
	 */
	private boolean editable = true;
	private boolean enabled = true;

	public Pin(final VisualWorkflow _visualWorkflow, final UnitNode _unitNode, final Port<?> _port,
			final PinType _type, final UnitNode.UnitNodePrim _unitNodePrim, final PinGroup _pinGroup) {

		super(new Rectangle2D.Double(0, 0, 1, 1));

		visualWorkflow = _visualWorkflow;
		unitNode = _unitNode;
		port = _port;
		this.type = _type;
		unitNodePrim = _unitNodePrim;
		pinGroup = _pinGroup;
		if (pinGroup != null) {
			pinGroup.addPin(this);
		}
		layoutManager = new GxTableLayout();
		constraints = new GxTableLayoutConstraints();

		super.setLayoutManager(layoutManager);
		// Fully transparent fill and no stroke, so only the children are drawn.
		super.setPaint(new Color(0, 0, 0, 0));
		super.setStroke(null);

		// if it is a trigger port use a triangular handle display
		if (_port.isTrigger()) {
			// getPinColor may read getUnitNode().getPins, so this must run after unitNode is
			// assigned above.
			final Paint p = getPinColor(_port);
			socketPrim = new GxPath(TRIGGER_PORT_SHAPE, Skin.DEFAULT_STROKE, p);
			compatibleSocketPrim = new GxPath(TRIGGER_PORT_SHAPE_GLOW, Skin.THIN_STROKE, p);
			// The glow triangle is 16 units tall against the socket's 10, so shifting it up by 3
			// and left by 2 makes it surround the socket.
			compatibleSocketPrim.setOffset(-2, -3);
		} else {
			socketPrim = new GxPath(Skin.DEFAULT_HANDLE_SHAPE, Skin.DEFAULT_STROKE,
					ColorCoding.PortColors.typeColor(_port));
			compatibleSocketPrim = new GxPath(Skin.DEFAULT_COMP_SHAPE, Skin.THIN_STROKE,
					ColorCoding.PortColors.typeColor(_port));
			compatibleSocketPrim.setOffset(-3, -3);
		}

		// An alpha of 64 out of 255 gives the translucent fill of an unwired socket; setIsWired
		// switches it to opaque once a cable is attached.
		final Color c = getPinColor(_port);
		socketPrim.setPaint(new Color(c.getRed(), c.getGreen(), c.getBlue(), 64));

		// Create a UI element for INPUT pins (except PublishedOutputs units which
		// represent
		// their ports more like OUTPUT pins), OUTPUT pins owned by PublishedInputs
		if (_type == PinType.INPUT && !(unitNode.getUnit() instanceof PublishedOutputs))
			createInputUI();
		// Outputs of a PublishedInputs unit are edited like inputs, so they get a control too.
		if (_type == PinType.OUTPUT && unitNode.getUnit() instanceof PublishedInputs)
			createInputUI();

		// if there is no input UI or if it's a pin related to a published port
		// add a label
		if (uiControl == null || unitNode.getUnit() instanceof PublishedInputs
				|| unitNode.getUnit() instanceof PublishedOutputs) {
			// Leaving label edit mode through the cancel callback writes the label text back as
			// the port name, which is how published ports are renamed.
			labelText = new GxUILabel(new GxUILabel.EditListener() {
				public void onStartTextEditing() {
				}

				public void onCancelTextEditing() {
					port.setName(labelText.getText());
				}
			}, _port.getName());

			// if unit is PublishedInputs or PublishedOutputs make the label editable
			if (unitNode.getUnit() instanceof PublishedOutputs || unitNode.getUnit() instanceof PublishedInputs)
				labelText.setEditable(true);
			else
				labelText.setEditable(false);
		}

		super.addChild(socketPrim);

		if (labelText != null)
			super.addChild(labelText);

		// Attach UI (if any)
		// it will be the responsibility of the UI to respond to notifications
		// from the underlying model port
		if (uiControl != null)
			addChild(uiControl);

		// Add fatter path to socket Prim for compatibility feedback while moving socket
		socketPrim.addChild(compatibleSocketPrim);
		// The glow stays hidden until setSocketPrimFatStroke(true). It is not pickable, so mouse
		// events still reach the socket's cable dragger.
		compatibleSocketPrim.setVisible(false);
		compatibleSocketPrim.moveInFrontOf(socketPrim);
		compatibleSocketPrim.setPickable(false);

		installMouseHandler();

		// If this is a published port pin, add a remove button next to the port pin
		if (_port.isPublished()) {
			removePortButton = new GxUIButton("-");
			removePortButton.setWidth(REMOVE_BUTTON_SIZE);
			removePortButton.setHeight(REMOVE_BUTTON_SIZE);
			removePortButton.addActionListener((e) -> {
				// Removal is delegated to the workflow; the pin itself does not detach anything
				// here.
				_visualWorkflow.removePublisthedPort(_port);
			});
			addChild(removePortButton);
		}

		// Layout contents of pin
		if (type == PinType.INPUT) {
			// remove-button goes right
			if (removePortButton != null) {
				// Input layout: socket in column 0, control or label in column 1, remove button in
				// column 2 anchored east.
				constraints.anchor = GridBagConstraints.EAST;
				constraints.gridx = 2;
				constraints.insets = new Insets(2, 2, 0, 2);
				layoutManager.setConstraints(removePortButton, constraints);
			}

			// socket goes left
			constraints.anchor = GridBagConstraints.WEST;
			constraints.gridx = 0;
			constraints.insets = new Insets(2, 0, 0, 0);
			layoutManager.setConstraints(socketPrim, constraints);

			// label or control goes next to the socket
			constraints.gridx = 1;
			constraints.insets = new Insets(5, 3, 0, 0);
			if (uiControl != null) {
				layoutManager.setConstraints(uiControl, constraints);
			} else if (labelText != null) {
				// Published labels get a right inset of 5 so the name does not touch the remove
				// button.
				if (port.isPublished())
					constraints.insets = new Insets(0, 2, 0, 5);
				else
					constraints.insets = new Insets(0, 0, 0, 0);
				layoutManager.setConstraints(labelText, constraints);
			}
		} else if (type == PinType.OUTPUT) {
			// Output layout mirrors the input layout: remove button in column 0, label in 1,
			// control in 2, socket in 3 anchored east.
			if (removePortButton != null) {
				constraints.anchor = GridBagConstraints.WEST;
				constraints.gridx = 0;
				constraints.insets = new Insets(2, 2, 0, 2);
				layoutManager.setConstraints(removePortButton, constraints);
			}

			constraints.anchor = GridBagConstraints.EAST;
			constraints.gridx = 1;
			if (labelText != null) {
				if (port.isPublished())
					constraints.insets = new Insets(0, 2, 0, 5);
				else
					constraints.insets = new Insets(0, 0, 0, 0);
				layoutManager.setConstraints(labelText, constraints);
			}
			constraints.gridx = 2;
			constraints.insets = new Insets(5, 0, 0, 0);
			if (uiControl != null) {
				layoutManager.setConstraints(uiControl, constraints);
			}
			constraints.gridx = 3;
			constraints.insets = new Insets(2, 3, 0, 0);
			layoutManager.setConstraints(socketPrim, constraints);
		}

		// Registers this pin for name and status changes, which update() handles separately from
		// the control's own observer.
		_port.addObserver(this);

		// Only published ports can be reordered by Ctrl-drag.
		if (_port.isPublished())
			addInputEventListener(new PinPosDragger());

		// The pin itself is not pickable; mouse input reaches its children such as the socket and
		// the control.
		setPickable(false);
		setEnabled(_port.isEnabled());
	}

	Color getPinColor(final Port<?> _port) {
		// On a PublishedOutputs unit the input pins are scanned in order, and only the first
		// trigger port found decides the outcome. Example: with triggers A then B, A gets the
		// default output colour; for B the loop breaks at A and B falls through to the rules
		// below.
		if (_port.isTrigger() && _port.getUnitReference() instanceof PublishedOutputs) {
			// only the first trigger input pin counts as the default output trigger
			for (final Pin pin : getUnitNode().getPins(PinType.INPUT)) {
				final Port<?> pinPort = pin.getPort();
				if (pinPort.isTrigger()) {
					if (pinPort.getUID() == _port.getUID())
						return ColorCoding.DEFAULT_TRIGGER_OUT_COLOR;
					break;
				}
			}
		}
		if (_port.isDefaultOutputTrigger()) {
			return ColorCoding.DEFAULT_TRIGGER_OUT_COLOR;
		} else if (_port.isDefaultFailTrigger()) {
			return ColorCoding.DEFAULT_TRIGGER_FAIL_COLOR;
		} else {
			return ColorCoding.PortColors.typeColor(_port);
		}
	}

	/**
	 * Recolours the stroke, then updateWired reapplies the fill and, for a wired pin, the stroke.
	 */
	void updateColor() {
		socketPrim.setStrokePaint(getPinColor(port));
		updateWired();
	}

	private void createInputUI() {
		// A port hidden from the inspector gets no control, so the constructor adds a name label
		// for it instead.
		if (!port.isInspectorVisible())
			return;

		// Types not listed here, such as TRIGGER, leave uiControl null.
		if (port.getType() == VariableType.BOOLEAN) {
			uiControl = createBooleanControl(port);
		} else if (port.getType() == VariableType.STRING) {
			uiControl = createStringControl(port);
		} else if (port.getType() == VariableType.URL) {
			uiControl = createStringControl(port);
		} else if (port.getType() == VariableType.DOUBLE) {
			uiControl = createStringControl(port);
		} else if (port.getType() == VariableType.INTEGER) {
			uiControl = createStringControl(port);
		} else if (port.getType() == VariableType.LONG) {
			uiControl = createStringControl(port);
		} else if (port.getType() == VariableType.INDEX) {
			uiControl = createPopupControl(port);
		} else if (port.getType() == VariableType.IMAGE) {
			uiControl = createImageControl(port);
		}
	}

	/**
	 * A 10 by 10 outline whose right side narrows to a point at (10, 5); the glow below is the
	 * same outline at 16 by 16.
	 */
	public static final Shape TRIGGER_PORT_SHAPE = new PolylineShape(
			new double[] { 0, 0, 2.5, 0, 10, 5, 2.5, 10, 0, 10 });

	private static final Shape TRIGGER_PORT_SHAPE_GLOW = new PolylineShape(
			new double[] { 0, 0, 4, 0, 16, 8, 4, 16, 0, 16 });

	void installMouseHandler() {
		// at the moment we use the class VisualWorkflow as cable dragging receiver
		cableDragger = new PinCableDragger(visualWorkflow, unitNode, this);
		// Listens on the socket only, so cable drags start from the socket and not from the label
		// or the control.
		socketPrim.addInputEventListener(cableDragger);
	}

	public void setEnabled(final boolean _enabled) {
		if (_enabled == enabled)
			return;
		enabled = _enabled;
		socketPrim.setStrokePaint(_enabled ? getPinColor(port) : Skin.PATH_DISABLED_COLOR);
	}

	private GxUIControl createBooleanControl(final Port<?> _port) {
		GxUILabelCheckbox pinCheckbox;
		// Published ports leave the checkbox label empty because a separate editable label shows
		// the name.
		if (_port.isPublished())
			pinCheckbox = new GxUILabelCheckbox(null);
		else
			pinCheckbox = new GxUILabelCheckbox(null, _port.getName());

		final GxUILabel.EditListener el = new GxUILabel.EditListener() {
			public void onStartTextEditing() {
			}

			public void onCancelTextEditing() {
				_port.setName(pinCheckbox.getText());
			}
		};

		pinCheckbox.getLabel().setEditListener(el);
		pinCheckbox.setEditable(false);
		pinCheckbox.setPickable(false);
		pinCheckbox.getControl().setChecked(_port.getBooleanValue());

		// Mirrors name and value changes into the checkbox. Notifications can arrive off the event
		// thread, so in that case the update is posted with invokeLater.
		varObserver = (o, arg) -> {
			final ChangeData data = (ChangeData) arg;
			switch (data.getType()) {
			case NAME_CHANGED:
				if (SwingUtilities.isEventDispatchThread()) {
					pinCheckbox.setLabel(data.getVariable().getName());
				} else {
					SwingUtilities.invokeLater(() -> {
						pinCheckbox.setLabel(data.getVariable().getName());
					});
				}
				break;
			case VALUE_CHANGED:
				if (SwingUtilities.isEventDispatchThread()) {
					pinCheckbox.getControl().setChecked(data.getVariable().getBooleanValue());
				} else {
					SwingUtilities.invokeLater(() -> {
						pinCheckbox.getControl().setChecked(data.getVariable().getBooleanValue());
					});
				}
				break;
			default:
				break;
			}
		};
		_port.addObserver(varObserver);

		// Each checkbox action goes to fireCheckboxUpdate, which records the value in the model,
		// and also to visualWorkflow as a listener.
		pinCheckbox.getControl().addActionListener((e) -> {
			fireCheckboxUpdate(e);
		});
		pinCheckbox.getControl().addActionListener(visualWorkflow);

		return pinCheckbox;
	}

	private GxUIControl createStringControl(final Port<?> _port) {
		GxUITextField ctrl;
		// This pin is passed as the text field's edit listener, so onStartTextEditing and
		// onCancelTextEditing below toggle the workflow's key handling.
		if (_port.isPublished())
			ctrl = new GxUITextField(this, _port.getStringValue(), _port.isPasswordStringPort());
		else
			ctrl = new GxUITextField(this, _port.getName(), _port.getStringValue(), _port.isPasswordStringPort());

		varObserver = (final Observable o, final Object arg) -> {
			final ChangeData data = (ChangeData) arg;
			switch (data.getType()) {
			case NAME_CHANGED:
				if (SwingUtilities.isEventDispatchThread()) {
					ctrl.setLabelContent(data.getVariable().getName());
				} else {
					SwingUtilities.invokeLater(() -> {
						ctrl.setLabelContent(data.getVariable().getName());
					});
				}
				break;
			case VALUE_CHANGED:
				if (SwingUtilities.isEventDispatchThread()) {
					// Skips the update once the field has been removed from the scene.
					if (ctrl.getParent() != null)
						ctrl.setText(_port.getStringValue());
				} else {
					SwingUtilities.invokeLater(() -> {
						if (ctrl.getParent() != null)
							ctrl.setText(_port.getStringValue());
					});
				}
				break;
			default:
				break;
			}
		};

		_port.addObserver(varObserver);

		ctrl.addActionListener((e) -> {
			fireStringUpdate(e);
		});
		ctrl.addActionListener(visualWorkflow);

		return ctrl;
	}

	private GxUIControl createPopupControl(final Port<?> _port) {
		GxUIControl ctrl;

		// special functions port
		if (_port.getUID() == Unit.EXPOSED_FUNCTION_PORT_UID) {

			// function name popup; the socket is hidden
			ctrl = new GxUIButtonPopupMenu(_port.getName(), ((IndexPort) _port).getModel(), _port.getIntValue());
			setEnableSocketPrim(false);

			// add a header above this pin
			addPortHeader("Exposed Functions");
		} else if (_port.isPublished())
			ctrl = new GxUIPopupMenu(((IndexPort) _port).getModel(), _port.getIntValue());
		else
			ctrl = new GxUIPopupMenu(_port.getName(), ((IndexPort) _port).getModel(), _port.getIntValue());

		((GxUIPopupMenu) ctrl).setNodeLayer(unitNode.getPrim());

		// Update popup prim when the full bounds of the pin change
		addPropertyChangeListener("fbnd", new PropertyChangeListener() {

			@Override
			public void propertyChange(final PropertyChangeEvent evt) {
				((GxUIPopupMenu) ctrl).updatePopUpPrim();
			}
		});

		// Only value changes are mirrored here: the new index is selected and then applied with
		// doLastSelection. Name changes are not shown in popups.
		varObserver = (o, arg) -> {
			final ChangeData data = (ChangeData) arg;
			switch (data.getType()) {
			case VALUE_CHANGED:
				if (SwingUtilities.isEventDispatchThread()) {
					((GxUIPopupMenu) ctrl).setSelection(data.getVariable().getIntValue());
					((GxUIPopupMenu) ctrl).doLastSelection();
				} else {
					SwingUtilities.invokeLater(() -> {
						((GxUIPopupMenu) ctrl).setSelection(data.getVariable().getIntValue());
						((GxUIPopupMenu) ctrl).doLastSelection();
					});
				}
				break;
			default:
				break;
			}
		};

		_port.addObserver(varObserver);

		/* add listeners */
		ctrl.addActionListener((e) -> {
			firePopupMenuUpdate(e);
		});
		ctrl.addActionListener(visualWorkflow);

		return ctrl;
	}

	private GxUIControl createImageControl(final Port<?> _port) {
		// Assumes every IMAGE-typed port is an ImagePort; any other class would throw
		// ClassCastException here.
		final ImagePort imagePort = (ImagePort) _port;

		final GxUIControl ctrl = new GxUIImage(imagePort.getImageValue(), _port.getName());

		varObserver = (o, arg) -> {
			final ChangeData data = (ChangeData) arg;
			switch (data.getType()) {
			case VALUE_CHANGED:
				if (SwingUtilities.isEventDispatchThread()) {
					((GxUIImage) ctrl).setImage(imagePort.getImageValue());
				} else {
					SwingUtilities.invokeLater(() -> {
						((GxUIImage) ctrl).setImage(imagePort.getImageValue());
					});
				}
				break;
			default:
				break;
			}
		};

		_port.addObserver(varObserver);

		/* add listeners */
		ctrl.addActionListener((e) -> {
			// The image goes straight into the port rather than through editorDelegate as the
			// other controls do.
			imagePort.setImageValue(((GxUIImage) ctrl).getImage());
		});
		ctrl.addActionListener(visualWorkflow);

		return ctrl;
	}

	// criteria to fire a port update event
	// i.e. when user toggles a checkbox
	private void fireCheckboxUpdate(final ActionEvent _e) {
		// Other checkbox actions are ignored. The checked state is read from uiControl, which is
		// the checkbox built by createBooleanControl.
		if (_e.getActionCommand() == GxUIActionEventType.BOOLEAN_CHANGED) {
			visualWorkflow.editorDelegate.changePortBooleanValue(port, ((GxUILabelCheckbox) uiControl).getControl().isChecked());
		}
	}

	private void fireStringUpdate(final ActionEvent _e) {
		if (_e.getActionCommand() == GxUIActionEventType.TEXTFIELD_SUBMITTED) {
			// Only a submit commits text; typing alone does not change the port.
			visualWorkflow.editorDelegate.changePortStringValue(port, ((GxUITextField) uiControl).getText());
		}
	}

	private void setEnableSocketPrim(final boolean _b) {
		if (socketPrim != null && compatibleSocketPrim != null) {
			if (_b) {
				socketPrim.setVisible(true);
				compatibleSocketPrim.setVisible(true);
			} else {
				socketPrim.setVisible(false);
				compatibleSocketPrim.setVisible(false);
			}
		}
	}

	/**
	 * Without a pin group no header is shown.
	 */
	private void addPortHeader(final String _s) {
		if (pinGroup != null)
			pinGroup.requestPinHeader(this, _s);

	}

	private void firePopupMenuUpdate(final ActionEvent _e) {
		// The popup's selected index becomes the port's int value.
		if (_e.getActionCommand() == GxUIActionEventType.ITEM_SELECTED) {
			visualWorkflow.editorDelegate.changePortIntValue(port, ((GxUIPopupMenu) uiControl).getSelection());
		}

		// create a unit for the chosen exposed function
		if (_e.getActionCommand() == GxUIActionEventType.POPUP_BUTTON_FIRED && port.getUID() == Unit.EXPOSED_FUNCTION_PORT_UID) {
			final GxUIButtonPopupMenu menu = (GxUIButtonPopupMenu) _e.getSource();
			final IndexPortModel model = ((IndexPort) port).getModel();
			final ExposedFunction func = (ExposedFunction) model.getElementAt(menu.getSelection());
			visualWorkflow.editorDelegate.createExposedFunctionUnit(func, unitNode.getUnit());
		}
	}

	@Override
	public GxBounds2d getUnionOfChildrenBounds(final GxBounds2d dstBounds) {
		final GxBounds2d resultBounds;
		if (dstBounds == null)
			resultBounds = new GxBounds2d();
		else {
			resultBounds = dstBounds;
			resultBounds.resetToZero();
		}

		final int count = getChildrenCount();

		for (int i = 0; i < count; i++) {
			final GxPrim child = getChildrenReference().get(i);
			if (!child.equals(compatibleSocketPrim)) {
				resultBounds.add(child.getFullBoundsReference());
			}
		}

		return resultBounds;
	}

	public void updateLabelText() {
		if (labelText != null) {
			labelText.setText(port.getName());
		}
	}

	public boolean isWired() {
		if (port == null)
			return false;

		return port.isWired();
	}

	public void updateWired() {
		if (port != null)
			setIsWired(port.isWired());
	}

	public void setIsWired(final boolean _isWired) {
		// editable
		if (port.isInput())
			setEditable(!port.isWired());

		final Color c = getPinColor(port);
		// Wired sockets get an opaque fill and stroke. Unwiring restores only the translucent fill
		// and leaves the stroke as it was.
		if (_isWired) {
			socketPrim.setPaint(c);
			socketPrim.setStrokePaint(c);
		} else {
			socketPrim.setPaint(new Color(c.getRed(), c.getGreen(), c.getBlue(), 64));
		}
	}

	private void setEditable(final boolean _editable) {
		// Avoids repeated setUserMode calls when nothing changed.
		if (_editable != editable) {
			editable = _editable;

			if (uiControl != null)
				uiControl.setUserMode(editable);
		}
	}

	public void setSocketPrimFatStroke(final boolean _state) {
		if (compatibleSocketPrim != null) {
			compatibleSocketPrim.setVisible(_state);
		}
	}

	@Override
	public void dispose() {
		// Only a control that is no longer parented by this pin is disposed here; one still
		// parented remains a child when super.dispose() runs.
		if (uiControl != null && uiControl.getParent() != this)
			uiControl.dispose();

		// These steps must run before the fields are nulled, since they need visualWorkflow,
		// socketPrim and port.
		visualWorkflow.removePortConnection(this);
		visualWorkflow = null;
		socketPrim.removeInputEventListener(cableDragger);
		port.removeObserver(varObserver);
		port.removeObserver(valueLabel);
		port.removeObserver(this);

		port = null;
		varObserver = null;
		cableDragger = null;
		labelText = null;
		socketPrim = null;
		unitNode = null;
		type = null;
		compatibleSocketPrim = null;
		uiControl = null;
		valueLabel = null;
		constraints = null;
		unitNodePrim = null;
		if (pinGroup != null)
			pinGroup = null;

		super.dispose(); // via GxLayoutPrim
	}

	boolean isTriggerPort() {
		return getPortType() == VariableType.TRIGGER;
	}

	private long getPortType() {
		return port.getType();
	}

	public final PinType getType() {
		return type;
	}

	public boolean isInput() {
		return type == PinType.INPUT;
	}

	public boolean isOutput() {
		return type == PinType.OUTPUT;
	}

	public double getFullWidth() {
		return getFullBoundsReference().getWidth();
	}

	final Point2D getGlobalCenter() {
		// A hidden socket, as on the exposed-function port, yields the origin (0, 0) instead of a
		// real position.
		if (socketPrim == null || !socketPrim.getVisible())
			return new Point2D.Double();
		// else
		return socketPrim.getGlobalFullBounds().getCenter2D();
	}

	boolean compatibleWith(final Pin _pin) {
		return compatibleWith(_pin.getPort());
	}

	private boolean compatibleWith(final Port<?> _port) {
		return getPort().isCompatible(_port);
	}

	public final Port<?> getPort() {
		return port;
	}

	@Override
	public void onStartTextEditing() {
		visualWorkflow.enableKeyProcessing(unitNode, false);
	}

	@Override
	public void onCancelTextEditing(final int _focus) {
		((GxUITextField) uiControl).setText(port.getStringValue());

		boolean focussed = false;
		// A non-zero focus value asks the unit node to move focus to another pin; key processing
		// is only re-enabled when no pin takes focus.
		if (_focus != 0) {
			// unselect text field
			focussed = unitNode.focusNextPin(this, _focus);
		}

		if (!focussed) {
			visualWorkflow.enableKeyProcessing(unitNode, true);
		}
	}

	public GxSize2d getPreferredSize() {
		// Returns the shared sizeCache, so callers should copy the values rather than keep the
		// object. Without a control the size is the socket plus 4 units of height; for example, a
		// 10 by 10 socket gives 10 by 14.
		sizeCache.height = sizeCache.width = 0;
		if (uiControl != null) {
			uiControl.getPreferredSize(sizeCache);
			uiControl.getMargins(marginCache);
		} else if (socketPrim != null) {
			sizeCache.width += socketPrim.getWidth();
			sizeCache.height += socketPrim.getHeight() + 4;
		}
		return sizeCache;
	}

	void addUnitPrimListener(final String _name, final PropertyChangeListener _listener) {
		if (getUnitPrim() != null)
			getUnitPrim().addPropertyChangeListener(_name, _listener);
	}

	final UnitNode.UnitNodePrim getUnitPrim() {
		// Prefers the grandparent prim when it is a UnitNodePrim and otherwise falls back to the
		// one given to the constructor.
		if (getParent() != null && getParent().getParent() != null && getParent().getParent() instanceof UnitNode.UnitNodePrim) {
			return (UnitNode.UnitNodePrim) getParent().getParent();
		} else {
			return unitNodePrim;
		}
	}

	UnitNode getUnitNode() {
		return unitNode;
	}

	void remUnitPrimListener(final String _name, final PropertyChangeListener _listener) {
		if (getUnitPrim() != null)
			getUnitPrim().removePropertyChangeListener(_name, _listener);
	}

	@Override
	public void update(final Observable o, final Object arg) {
		// Handles name and status changes at pin level. The label update is always posted with
		// invokeLater, even on the event thread.
		final ChangeData data = (ChangeData) arg;

		switch (data.getType()) {
		case NAME_CHANGED:
			if (labelText != null) {
				SwingUtilities.invokeLater(() -> {
					labelText.setText(data.getVariable().getName());
				});
			}
			break;
		case STATUS_CHANGED:
			// Swaps the socket stroke between the pin colour and the disabled colour.
			setEnabled(data.getVariable().isEnabled());
			break;
		default:
			break;
		}
	}

	long getPortUID() {
		return port.getUID();
	}

	void createOverlayLabel(final GxPrim glueContainer) {
		// Input values are aligned left and output values right. Visibility follows the workflow's
		// current setting, and the label observes the port so it tracks the value; dispose
		// unregisters it.
		valueLabel = new PinLabel(port, this,
				port.isInput() ? PinLabel.Alignment.ALIGN_TO_LEFT : PinLabel.Alignment.ALIGN_TO_RIGHT, glueContainer);
		showPortValueLabel(visualWorkflow.portValueLabelsShown());
		port.addObserver(valueLabel);
	}

	void showPortValueLabel(final boolean _show) {
		if (valueLabel != null) {
			valueLabel.show(_show);
		}
	}

	boolean isFocusable() {
		return uiControl instanceof GxUITextField;
	}

	Point2D getCablePosition() {
		// When the group is collapsed, cables attach to the unit node's shared position for this
		// pin direction.
		if (pinGroup.getVisible())
			return getGlobalCenter();
		else {
			return unitNode.getPinPosition(type);
		}
	}

	class PinPosDragger extends GxMouseDragger {
		/**
		 * Accepts events already handled elsewhere and does not mark them handled, so other
		 * listeners still receive the same drag.
		 */
		PinPosDragger() {
			getEventFilter().setAcceptsAlreadyHandledEvents(true);
			getEventFilter().setMarksAcceptedEventsAsHandled(false);
		}

		@Override
		public void mouseDragged(final GxInputEvent event) {
			// Ctrl-drag reorders a published pin, but default trigger ports stay in place. The
			// threshold is 13 units from the pin's origin: a drag at y = -20 requests a move up,
			// while y = 5 does nothing.
			if (event.isControlDown() && !port.isDefaultOutputTrigger() && !port.isDefaultInputTrigger()
					&& !port.isDefaultFailTrigger()) {
				final Point2D relPoint = event.getPositionRelativeTo(Pin.this);
				if (relPoint.getY() < -13) {
					pinGroup.requestMoveUp(Pin.this);
				} else if (relPoint.getY() > 13) {
					pinGroup.requestMoveDown(Pin.this);
				}
			}

			super.mouseDragged(event);
		}
	}

	/**
	 * Side length of the square remove button on published ports.
	 */
	private static final double REMOVE_BUTTON_SIZE = 15;
	/**
	 * Scratch objects reused by getPreferredSize so no new objects are allocated on each layout
	 * pass.
	 */
	private final GxSize2d sizeCache = new GxSize2d();
	private final GxBounds2d marginCache = new GxBounds2d();
}
