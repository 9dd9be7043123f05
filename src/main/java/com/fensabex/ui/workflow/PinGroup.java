/*
 * Stacks a unit node's pins vertically, wrapping each one in a PinContainer that can also hold a
 * titled separator. Input groups align their children left and output groups align them right. A
 * pin-to-container map lets the add, remove, header and move requests find each wrapper, and a
 * pin's position is its container's index among the group's children. A move can also swap the
 * matching port in a PublishedInputs or PublishedOutputs unit. It then re-inserts the container,
 * recalculates the node's cables for this group's type and refreshes the pin's overlay label on
 * the Swing event thread.
 */
package com.fensabex.ui.workflow;

import com.fensabex.core.workflow.model.Unit;
import com.fensabex.core.workflow.model.builtin.PublishedInputs;
import com.fensabex.core.workflow.model.builtin.PublishedOutputs;
import com.fensabex.ui.gxui.GxTitledSeparator;
import com.fensabex.ui.gxui.layout.GxBoxLayout;
import com.fensabex.ui.gxui.layout.GxLayoutOperation;
import com.fensabex.ui.gxui.layout.GxLayoutPrim;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

class PinGroup extends GxLayoutPrim {

    private static final float ALIGN_RIGHT = 1f;
    private static final float ALIGN_LEFT = 0f;
    private static final int H_GAP = 4;
    /**
     * Width given to every separator that showSeparator creates.
     */
    private static final double TITLESEPARATOR_WIDTH = 70d;

    private GxBoxLayout boxLayout;
    private final PinContainerType type;
    /**
     * HashMap keys have no display order, so on-screen order lives only in the child list and is
     * read with getPinPosition.
     */
    private Map<Pin, PinContainer> containers;
    private final UnitNode node;

    PinGroup(PinContainerType _type, UnitNode _unitNode) {
        node = _unitNode;
        type = _type;
        init();
    }

    @Override
    public void dispose() {
        boxLayout.dispose();
        super.dispose();
    }

    private void init() {
        boxLayout = new GxBoxLayout();
        setLayoutManager(boxLayout);
        containers = new HashMap<>();

        boxLayout.setAxis(GxBoxLayout.Axis.Y_AXIS);
        boxLayout.setOperation(GxLayoutOperation.FIT_TO_CHILDREN);
        switch (type) {
        case INPUT:
            boxLayout.setAllignment(ALIGN_LEFT);
            break;
        case OUTPUT:
            boxLayout.setAllignment(ALIGN_RIGHT);
            break;
        }
        setStroke(null);
    }

    /**
     * The new container is appended, so a freshly added pin appears at the bottom of the group.
     */
    void addPin(Pin _pin) {
        PinContainer container = new PinContainer(_pin);
        containers.put(_pin, container);
        addChild(container);
        _pin.invalidateLayout();
    }

    /**
     * Dropping the map entry, detaching and disposing the container, then invalidating the group's
     * layout lets the remaining containers close the gap.
     */
    void removePin(Pin _pin) {
        PinContainer container = containers.get(_pin);
        containers.remove(_pin);
        removeChild(container);
        container.dispose();
        invalidateLayout();
    }

    void requestPinHeader(Pin _pin, String _s) {
        // Each call adds another separator to the pin's container.
        containers.get(_pin).showSeparator(_s);
    }

    private int getPinPosition(Pin _pin) {
        PinContainer container = containers.get(_pin);
        // Returns -1 when the container is not a child of this group.
        return getChildrenReference().indexOf(container);
    }

    /**
     * At the top the requested index is -1, which requestMoveTo rejects, so the call does nothing.
     */
    void requestMoveUp(Pin _pin) {
        requestMoveTo(_pin, getPinPosition(_pin) - 1, true);
    }

    void requestMoveDown(Pin _pin) {
        requestMoveTo(_pin, getPinPosition(_pin) + 1, true);
    }

    /** With _movePort false only the pin moves (re-sync to the unit's port order); the port lists stay. */
    void requestMoveTo(final Pin _pin, int _position, boolean _movePort) {
        // Valid targets run from 0 to childCount-1; with three pins, moving down from index 2 asks
        // for 3 and returns unchanged.
        if (_position < 0 || _position > getChildrenReference().size() - 1) {
            return;
        }

        PinContainer container = containers.get(_pin);
        int currPosition = getChildrenReference().indexOf(container);

        if (currPosition == _position) {
            return;
        }

        // When _movePort is false, unit is null, both instanceof branches fail and only the visual
        // order changes.
        Unit unit = _movePort ? _pin.getPort().getUnitReference() : null;

        // Pins of a PublishedInputs unit stand for its output ports, and the swap uses the
        // container indices as port indices.
        if (unit instanceof PublishedInputs) {
            // If the first port is a trigger, nothing may move into or out of index 0; moving from
            // 1 to 0 then returns with no change.
            if ((_position == 0 || currPosition == 0) && unit.getOutputPorts().get(0).isTrigger()) {
                return;
            }
            // Holding the unit's monitor keeps the swap from interleaving with other code that
            // synchronizes on the same unit.
            synchronized (unit) {
                Collections.swap(unit.getOutputPorts(), currPosition, _position);
            }
        } else if (unit instanceof PublishedOutputs) {
            if ((_position == 0 || currPosition == 0) && unit.getInputPorts().get(0).isTrigger()) {
                return;
            }
            synchronized (unit) {
                Collections.swap(unit.getInputPorts(), currPosition, _position);
            }
        }

        // The insertion index refers to the list after removal: with children [a,b], moving b from
        // 1 to 0 leaves [a], then inserts at 0, giving [b,a].
        removeChild(container);
        addChild(_position, container);
        node.recalculateCables(type);

        // The overlay label is rebuilt later on the event thread, after the reorder and the cable
        // recalculation.
        SwingUtilities.invokeLater(() -> {
            _pin.createOverlayLabel(node.requestReplicaOverlay(_pin));
        });
    }

    /**
     * Builds a new list in map iteration order, which need not match the on-screen order; editing
     * the list leaves the group untouched.
     */
    ArrayList<Pin> getPins() {
        ArrayList<Pin> pins = new ArrayList<>();

        for (Pin pin : containers.keySet()) {
            pins.add(pin);
        }

        return pins;
    }

    enum PinContainerType {
        INPUT,
        OUTPUT
    }

    /**
     * Each wrapper is a fit-to-children vertical box whose top inset of H_GAP (4) spaces one pin
     * from the one above.
     */
    class PinContainer extends GxLayoutPrim {

        PinContainer(final Pin _pin) {
            GxBoxLayout layoutManager = new GxBoxLayout();
            layoutManager.setOperation(GxLayoutOperation.FIT_TO_CHILDREN);
            layoutManager.setAxis(GxBoxLayout.Axis.Y_AXIS);
            setLayoutManager(layoutManager);
            layoutManager.setInsets(new Insets(H_GAP, 0, 0, 0));
            addChild(_pin);
        }

        void showSeparator(String _s) {
            GxTitledSeparator separator = new GxTitledSeparator(_s, TITLESEPARATOR_WIDTH);
            addChild(separator);
            // The separator is added after the pin and then sent to the back of the container's
            // children.
            separator.moveToBack();
        }

    }

}
