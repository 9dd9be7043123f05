/*
 * Tests publishing Viewer inputs by dragging them onto the Published Inputs node, removing a
 * published port with its minus button and reordering published ports with Ctrl-drag. It also
 * tests removing connections, cables, units and variable units from a view. publish is shared with
 * ViewDisplayOptionsTest. Output 0 of Published Inputs is the trigger In, so the first published
 * port is at index 1.
 */
package com.fensabex.ui.workflow;

import static com.fensabex.UiTestSupport.*;
import static com.fensabex.ui.workflow.ViewShowAndConnectTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.bbg.jgx.core.GxPrim;
import com.fensabex.core.workflow.model.Port;
import com.fensabex.core.workflow.model.PortConnection;
import com.fensabex.core.workflow.model.Unit;
import com.fensabex.core.workflow.model.Variable;
import com.fensabex.core.workflow.model.VariableType;
import com.fensabex.core.workflow.model.Workflow;
import com.fensabex.core.workflow.model.builtin.LocalVariableUnit;
import com.fensabex.core.workflow.model.builtin.VariableUnit;
import com.fensabex.ui.gxui.GxUIButton;
import com.fensabex.ui.gxui.GxUILabel;

import java.awt.event.InputEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ViewPublishAndRemoveTest {

    private static GxPrim child(Pin _pin, Class<?> _type) {
        return ui(() -> _pin.getChildrenReference().stream().filter(_type::isInstance).findFirst().orElse(null));
    }

    /**
     * Drags with no modifiers from Viewer's input socket to the centre of Published Inputs, and
     * returns that drop point.
     */
    static Point2D publish(VisualWorkflow _v, String _port) {
        final Point2D target = centre(node(_v, "Published Inputs").getPrim());
        drag(_v.getCanvas(), socket(pin(_v, "Viewer", _port, true)), target, 0);
        return target;
    }

    @Test
    void publishesByDropAndRemovesWithMinusButton() {
        final VisualWorkflow v = openExample();
        final Unit pubIn = onEdt(() -> v.getWorkflow().getPublishedInputs());
        final Port<?> viewCount = pin(v, "Viewer", "Count", true).getPort();
        publish(v, "Count");
        final Port<?> published = onEdt(() -> pubIn.getOutputPorts().get(1));
        assertTrue(published.isPublished());
        // The published port takes Viewer's INTEGER type and is wired to the Viewer port by a
        // connection that has a cable.
        assertEquals(VariableType.INTEGER, published.getType());
        final PortConnection pc = connection(v, published, viewCount);
        assertNotNull(pc);
        assertNotNull(onEdt(() -> v.getPortCable(pc)));

        final Pin pin = pin(v, "Published Inputs", "Count", false);
        // The pin's GxUIButton is its minus button. One click removes the port, its pin, the
        // connection and its cable, leaving only In.
        click(v.getCanvas(), centre(child(pin, GxUIButton.class)), 0, 1);
        assertEquals(1, onEdt(() -> pubIn.getOutputPorts().size()));
        assertNull(pin(v, "Published Inputs", "Count", false));
        assertFalse(viewCount.isWired());
        assertNull(onEdt(() -> v.getPortCable(pc)));
    }

    @Test
    void ctrlDragReordersPublishedPinsButNotIntoTriggerSlot() {
        final VisualWorkflow v = openExample();
        final Unit pubIn = onEdt(() -> v.getWorkflow().getPublishedInputs());
        publish(v, "Count");
        publish(v, "Visible");
        onEdt(() -> v.showPortValueLabels(true));
        final Pin visible = pin(v, "Published Inputs", "Visible", false);
        // Value labels were turned on first so the pin has a GxUILabel to grab.
        final Point2D label = centre(child(visible, GxUILabel.class));
        // A Ctrl-drag 30 units up moves Visible above Count.
        drag(v.getCanvas(), label, shifted(label, 0, -30), InputEvent.CTRL_DOWN_MASK);
        assertEquals(List.of("In", "Visible", "Count"),
                onEdt(() -> pubIn.getOutputPorts().stream().map(Port::getName).toList()));
        // the label the move left behind stays quiet; the one made afresh shows the new value
        final List<Throwable> raised = new ArrayList<>();
        // A temporary handler collects any exception raised on the EDT while the value changes,
        // and is removed afterwards; the list must stay empty.
        onEdt(() -> Thread.currentThread().setUncaughtExceptionHandler((t, e) -> raised.add(e)));
        onEdt(() -> visible.getPort().setBooleanValue(true));
        onEdt(() -> Thread.currentThread().setUncaughtExceptionHandler(null));
        assertEquals(List.of(), raised);
        assertEquals("true", ViewDisplayOptionsTest.text(visible.valueLabel));
        final Point2D moved = centre(child(visible, GxUILabel.class));
        // A second drag up would move Visible into the trigger slot; In must stay first.
        drag(v.getCanvas(), moved, shifted(moved, 0, -30), InputEvent.CTRL_DOWN_MASK);
        assertEquals("In", onEdt(() -> pubIn.getOutputPorts().get(0).getName()));
    }

    @Test
    void removesConnectionsCablesAndUnits() {
        final VisualWorkflow v = openExample();
        final Workflow wf = v.getWorkflow();
        final Pin genText = pin(v, "Generator", "Text", false);
        final Pin viewText = pin(v, "Viewer", "Text", true);
        final PortConnection text = connection(v, genText.getPort(), viewText.getPort());
        // removePortConnection drops the model connection and its cable, and the Viewer port is no
        // longer wired.
        onEdt(() -> v.removePortConnection(v.getPortCable(text)));
        assertNull(connection(v, genText.getPort(), viewText.getPort()));
        assertNull(onEdt(() -> v.getPortCable(text)));
        assertFalse(viewText.isWired());

        final PortConnection picture = connection(v, pin(v, "Generator", "Picture", false).getPort(),
                pin(v, "Viewer", "Picture", true).getPort());
        // removeCable removes only the cable; the connection stays in the workflow.
        onEdt(() -> v.removeCable(picture));
        assertNull(onEdt(() -> v.getPortCable(picture)));
        assertTrue(onEdt(() -> wf.getPortConnections().contains(picture)));

        final UnitNode viewer = node(v, "Viewer");
        // The node is selected first so the test can check that removing its unit also clears the
        // selection.
        onEdt(() -> v.selectUnitNode(viewer));
        onEdt(() -> wf.removeUnit(unit(wf, "Viewer")));
        onEdt(() -> {
            assertFalse(v.getUnitNodes().contains(viewer));
            assertFalse(v.getChildrenReference().contains(viewer.getPrim()));
            assertTrue(v.getSelectedUnitNodes().isEmpty());
        });
        assertEquals(1, cableCount(v));

        final Variable<Integer> var = new Variable<>("x", VariableType.INTEGER, 1);
        final VariableUnit global = onEdt(() -> wf.addUnit(new VariableUnit(null, var)));
        final LocalVariableUnit local = onEdt(() -> wf.addUnit(new LocalVariableUnit(null, var)));
        assertNotNull(onEdt(() -> v.getUnitNodeOfUnit(global)));
        // The global VariableUnit of var leaves the workflow, while the LocalVariableUnit keeps
        // its node.
        onEdt(() -> v.deleteVariableUnitNodes(var));
        assertFalse(onEdt(() -> wf.getUnitsReference().contains(global)));
        assertNotNull(onEdt(() -> v.getUnitNodeOfUnit(local)));

        // After dispose, the view holds no cables and makes no node for a unit added later.
        onEdt(v::dispose);
        assertEquals(0, cableCount(v));
        final Unit late = onEdt(() -> wf.addUnit(new Unit(null, "Late")));
        assertNull(onEdt(() -> v.getUnitNodeOfUnit(late)));
    }
}
