/*
 * Checks the view's display options. These are value labels on pins and labels on cables, hiding
 * unwired ports when units are recalculated, the flash on a cable whose source value changes while
 * dataflow visualization is on, and collapsing a node by double-clicking its title. The static
 * helpers read label text, pin names, on-screen pin order and a cable's flash overlay; text is
 * also used by ViewPublishAndRemoveTest.
 */
package com.fensabex.ui.workflow;

import static com.fensabex.UiTestSupport.*;
import static com.fensabex.ui.workflow.ViewSelectMoveNavigateTest.*;
import static com.fensabex.ui.workflow.ViewShowAndConnectTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.bbg.jgx.core.GxPrim;
import com.bbg.jgx.core.GxText;
import com.fensabex.core.workflow.model.Port;
import com.fensabex.ui.util.Cable;

import java.awt.geom.Point2D;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ViewDisplayOptionsTest {

    /**
     * Returns null for a hidden label, so assertNull means not shown; a shown label must have a
     * GxText as its first child.
     */
    static String text(GxPrim _label) {
        return onEdt(() -> _label.getVisible() ? ((GxText) _label.getChildrenReference().get(0)).getText() : null);
    }

    private static List<String> pinNames(UnitNode _node, Pin.PinType _type) {
        return onEdt(() -> _node.getPins(_type).stream().map(p -> p.getPort().getName()).collect(Collectors.toList()));
    }

    /** The names of the node's output pins from top to bottom on screen. */
    private static List<String> shownOutputs(UnitNode _node) {
        // The returned point is unused; the call is made before reading pin bounds so the sort
        // sees the current layout.
        centre(_node.getPrim());
        return onEdt(() -> _node.getPins(Pin.PinType.OUTPUT).stream()
                .sorted(Comparator.comparingDouble(p -> p.getGlobalFullBounds().getY()))
                .map(p -> p.getPort().getName()).toList());
    }

    /**
     * The overlay is the cable's Cable child, or null when there is none.
     */
    private static GxPrim flash(PortCable _cable) {
        return onEdt(() -> _cable.getChildrenReference().stream().filter(p -> p instanceof Cable).findFirst().orElse(null));
    }

    /** Whether the cable's flash overlay starts fading within half a second. */
    private static boolean flashes(PortCable _cable) throws InterruptedException {
        // Polls up to 50 times with 10 ms sleeps, about half a second. An alpha above 0 and at
        // most 0.8 counts as fading; 0 or above 0.8 does not.
        for (int i = 0; i < 50; i++) {
            final GxPrim f = flash(_cable);
            if (f != null && alpha(f) > 0 && alpha(f) <= 0.8f) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    @Test
    void showsValueAndCableLabels() {
        final VisualWorkflow v = openExample();
        final Pin genText = pin(v, "Generator", "Text", false);
        final PortCable cable = cable(v, "Generator", "Text", "Viewer", "Text");
        final GxPrim cableLabel = onEdt(() -> cable.getChildrenReference().stream()
                .filter(p -> p instanceof PinLabel).findFirst().orElse(null));
        assertNull(text(genText.valueLabel));
        assertNull(text(cableLabel));
        onEdt(() -> v.showPortValueLabels(true));
        onEdt(() -> v.showPortCableLabels(true));
        assertEquals("hello", text(genText.valueLabel));
        assertEquals("hello", text(cableLabel));
        onEdt(() -> genText.getPort().setStringValue("two\nlines"));
        // A newline is shown as U+00AC in both labels, so the label text keeps to one line.
        assertEquals("two\u00AClines", text(genText.valueLabel));
        assertEquals("two\u00AClines", text(cableLabel));
        // Turning value labels off leaves the cable label shown; the two options are independent.
        onEdt(() -> v.showPortValueLabels(false));
        assertNull(text(genText.valueLabel));
        assertEquals("two\u00AClines", text(cableLabel));
    }

    @Test
    void hidesUnwiredPortsOnRecalculate() {
        final VisualWorkflow v = openExample();
        final UnitNode gen = node(v, "Generator");
        // With unwired ports hidden, Generator keeps only its wired input In and three outputs,
        // and all four cables stay.
        onEdt(() -> v.recalculateUnits(true));
        assertEquals(List.of("In"), pinNames(gen, Pin.PinType.INPUT));
        assertEquals(List.of("Out", "Text", "Picture"), pinNames(gen, Pin.PinType.OUTPUT));
        assertEquals(4, cableCount(v));
        // Showing them again brings back Enabled, Ratio and Mode after In, and the fourth output.
        onEdt(() -> v.recalculateUnits(false));
        assertEquals(List.of("In", "Enabled", "Ratio", "Mode"), pinNames(gen, Pin.PinType.INPUT));
        assertEquals(4, pinNames(gen, Pin.PinType.OUTPUT).size());

        // the unwired trigger of Published Inputs is hidden and shown again: ports and pins keep their order
        centre(node(v, "Viewer").getPrim()); // lays out the pins shown again
        ViewPublishAndRemoveTest.publish(v, "Count");
        ViewPublishAndRemoveTest.publish(v, "Visible");
        final UnitNode pubIn = node(v, "Published Inputs");
        onEdt(() -> v.recalculateUnits(true));
        // Published Inputs' trigger In is unwired, so it is the only one of its outputs hidden.
        assertEquals(List.of("Count", "Visible"), shownOutputs(pubIn));
        onEdt(() -> v.recalculateUnits(false));
        assertEquals(List.of("In", "Count", "Visible"),
                onEdt(() -> pubIn.getUnit().getOutputPorts().stream().map(Port::getName).toList()));
        // After showing In again, the model order and the on-screen order are both In, Count,
        // Visible.
        assertEquals(List.of("In", "Count", "Visible"), shownOutputs(pubIn));
    }

    @Test
    void cableFlashesWhenSourceValueChanges() throws InterruptedException {
        final VisualWorkflow v = openExample();
        final PortCable text = cable(v, "Generator", "Text", "Viewer", "Text");
        final Port<?> genText = text.getSourcePinPort();
        onEdt(() -> genText.setStringValue("a"));
        // Dataflow visualization is still off, so a value change gives no flash.
        assertFalse(flashes(text));
        onEdt(v::toggleDataflowVisualization);
        onEdt(() -> genText.setStringValue("b"));
        assertTrue(flashes(text));
        settle();
        // After settle the overlay is still there but fully faded.
        assertEquals(0f, alpha(flash(text)));

        final PortCable trigger = cable(v, "Generator", "Out", "Viewer", "In");
        final Port<?> out = trigger.getSourcePinPort();
        onEdt(() -> out.setBooleanValue(true));
        assertTrue(flashes(trigger));
        settle();
        // For the boolean source, true flashes and going back to false does not.
        onEdt(() -> out.setBooleanValue(false));
        assertFalse(flashes(trigger));
        // Toggling again turns visualization off, so the next change gives no flash.
        onEdt(v::toggleDataflowVisualization);
        onEdt(() -> genText.setStringValue("c"));
        assertFalse(flashes(text));
    }

    @Test
    void doubleClickOnTitleCollapsesNode() {
        final VisualWorkflow v = openExample();
        final UnitNode gen = node(v, "Generator");
        final PortCable in = cable(v, "Start", "Signal", "Generator", "In");
        click(v.getCanvas(), title(gen), 0, 2);
        assertTrue(onEdt(gen::isCollapsed));
        centre(gen.getPrim());
        // While collapsed, the incoming cable must end within 0.5 of the node's input pin
        // position, and the In pin's grandparent is hidden.
        final Point2D end = onEdt(() -> in.getPathReference().getCurrentPoint());
        final Point2D edge = onEdt(() -> gen.getPinPosition(Pin.PinType.INPUT));
        assertEquals(edge.getX(), end.getX(), 0.5);
        assertEquals(edge.getY(), end.getY(), 0.5);
        assertFalse(onEdt(() -> pin(v, "Generator", "In", true).getParent().getParent().getVisible()));
        click(v.getCanvas(), title(gen), 0, 2);
        assertFalse(onEdt(gen::isCollapsed));
        centre(gen.getPrim());
        // Once expanded, the cable ends exactly at the pin's socket again.
        assertEquals(socket(pin(v, "Generator", "In", true)), onEdt(() -> in.getPathReference().getCurrentPoint()));
    }
}
