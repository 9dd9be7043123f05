/*
 * Holds the shared fixtures for the workflow view tests and checks how the view shows the example
 * workflow and how cables are made, replaced and refused. open builds the example workflow, starts
 * it, wraps it in an ExampleVisualWorkflow with a Recorder editor and lays it out, all inside one
 * onEdt call. The lookup helpers go through ui, so they work both from the test thread and inside
 * onEdt blocks. Recorder turns the view's connection, drop and drag callbacks into strings, so
 * tests can assert the exact sequence of editor requests.
 */
package com.fensabex.ui.workflow;

import static com.fensabex.UiTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.bbg.jgx.event.GxInputEvent;
import com.bbg.jgx.swing.GxCanvas;
import com.fensabex.core.workflow.model.Port;
import com.fensabex.core.workflow.model.PortConnection;
import com.fensabex.core.workflow.model.Workflow;
import com.fensabex.example.ExampleEditor;
import com.fensabex.example.ExampleVisualWorkflow;
import com.fensabex.example.ExampleWorkflow;
import com.fensabex.ui.util.Cable;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class ViewShowAndConnectTest {

    /** The example's editor, logging the view's requests. */
    static final class Recorder extends ExampleEditor {
        /**
         * Entries are appended in call order, and tests compare the whole list, so an unexpected
         * extra callback fails them.
         */
        final List<String> log = new ArrayList<>();

        @Override
        public void requestPortConnection(Port<?> _a, Port<?> _b) {
            log.add("connect " + _a.getName() + ">" + _b.getName());
            // After logging, the request is passed on to the example editor so that the connection
            // is actually made.
            super.requestPortConnection(_a, _b);
        }

        @Override
        public void cableDroppedOutsidePins(Pin _pin, GxInputEvent _e) {
            // Only logged, with no super call, so a drop away from pins has no further effect
            // through the editor.
            log.add("outside " + _pin.getPort().getName());
        }

        @Override
        public void unitNodeStartDrag(ArrayList<UnitNode> _n) {
            // Only the number of dragged nodes is logged.
            log.add("startDrag " + _n.size());
        }

        @Override
        public void unitNodeEndDrag(ArrayList<UnitNode> _n) {
            log.add("endDrag " + _n.size());
        }
    }

    /** The example workflow, started and laid out, in a view with the given editor. */
    static VisualWorkflow open(Recorder _editor) {
        return onEdt(() -> {
            final Workflow wf = ExampleWorkflow.create();
            wf.startUp();
            final VisualWorkflow view = new ExampleVisualWorkflow(wf, newCanvas(), _editor);
            // Editor and view refer to each other, and the back link is set before layout runs.
            _editor.setVisualWorkflow(view);
            ExampleWorkflow.layout(view);
            return view;
        });
    }

    /** Runs on the EDT, also when already there. */
    static <T> T ui(Callable<T> _call) {
        // Off the EDT, onEdt takes over the call.
        if (!SwingUtilities.isEventDispatchThread()) {
            return onEdt(_call);
        }
        // Already on the EDT, the call runs directly, so helpers such as node and pin also work
        // inside onEdt blocks.
        try {
            return _call.call();
        } catch (Exception e) {
            // Checked exceptions from the callable are wrapped so that callers need no throws
            // clause.
            throw new IllegalStateException(e);
        }
    }

    static UnitNode node(VisualWorkflow _v, String _unit) {
        // Finds the model unit by name, then asks the view for that unit's node.
        return ui(() -> _v.getUnitNodeOfUnit(unit(_v.getWorkflow(), _unit)));
    }

    static Pin pin(VisualWorkflow _v, String _unit, String _port, boolean _input) {
        return ui(() -> {
            // Input and output pins are searched separately, so a port name only has to be unique
            // on the requested side.
            for (Pin p : node(_v, _unit).getPins(_input ? Pin.PinType.INPUT : Pin.PinType.OUTPUT)) {
                if (p.getPort().getName().equals(_port)) {
                    return p;
                }
            }
            // Null when no pin on that side carries the port name.
            return null;
        });
    }

    static Point2D socket(Pin _pin) {
        // The pin's global centre, the point where presses and drags land on it.
        return ui(_pin::getGlobalCenter);
    }

    static Point2D shifted(Point2D _p, double _dx, double _dy) {
        return new Point2D.Double(_p.getX() + _dx, _p.getY() + _dy);
    }

    static PortConnection connection(VisualWorkflow _v, Port<?> _src, Port<?> _dst) {
        // Ports are matched by identity, not by name, and direction counts: swapping _src and _dst
        // finds nothing.
        return ui(() -> _v.getWorkflow().getPortConnections().stream()
                .filter(pc -> pc.getSourcePort() == _src && pc.getTargetPort() == _dst).findFirst().orElse(null));
    }

    static boolean glows(Pin _pin) {
        // The glow is the first child of the pin's first child; the tests use its visibility to
        // see whether the pin is offered as a drop target.
        return ui(() -> _pin.getChildrenReference().get(0).getChildrenReference().get(0).getVisible());
    }

    /** A key press through the canvas's key listeners (dispatchEvent drops keys outside a focused window). */
    static void press(GxCanvas _canvas, int _keyCode) {
        onEdt(() -> {
            // Modifiers are 0 and there is no key char, so listeners see only the key code.
            final KeyEvent e = new KeyEvent(_canvas, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, _keyCode,
                    KeyEvent.CHAR_UNDEFINED);
            for (KeyListener l : _canvas.getKeyListeners()) {
                l.keyPressed(e);
            }
        });
    }

    static long rubberCables(VisualWorkflow _v) {
        // A Cable that is not a PortCable is the temporary cable that follows the pointer while a
        // connection is being drawn.
        return ui(() -> _v.getChildrenReference().stream().filter(p -> p instanceof Cable && !(p instanceof PortCable)).count());
    }

    static long cableCount(VisualWorkflow _v) {
        // Each model connection is shown as a PortCable child of the view.
        return ui(() -> _v.getChildrenReference().stream().filter(p -> p instanceof PortCable).count());
    }

    @Test
    void showsWorkflow() {
        final VisualWorkflow v = openExample();
        final UnitNode gen = node(v, "Generator");
        onEdt(() -> {
            // There is one node for each model unit.
            assertEquals(v.getWorkflow().getUnitsReference().size(), v.getUnitNodes().size());
            assertEquals("Generator", gen.nodeContainer.getTitleText().getText());
            assertEquals(4, gen.getPins(Pin.PinType.INPUT).size());
            assertEquals(4, gen.getPins(Pin.PinType.OUTPUT).size());
            final double mid = gen.getPrim().getGlobalFullBounds().getCenterX();
            // Inputs sit left of the node's horizontal centre and outputs right of it.
            gen.getPins(Pin.PinType.INPUT).forEach(p -> assertTrue(p.getGlobalCenter().getX() < mid));
            gen.getPins(Pin.PinType.OUTPUT).forEach(p -> assertTrue(p.getGlobalCenter().getX() > mid));
        });
        final Pin count = pin(v, "Viewer", "Count", true);
        final Pin out = pin(v, "Generator", "Out", false);
        onEdt(() -> {
            final Color integer = ColorCoding.PortColors.INTEGER.getColor();
            // The Count input is drawn in the integer port colour at alpha 64 rather than fully
            // opaque.
            assertEquals(new Color(integer.getRed(), integer.getGreen(), integer.getBlue(), 64), count.getChildrenReference().get(0).getPaint());
            assertEquals(ColorCoding.DEFAULT_TRIGGER_OUT_COLOR, out.getChildrenReference().get(0).getPaint());
            // Node fills depend on the kind of unit: Start gets the event gradient, Published
            // Inputs the published-IO gradient, and Generator the shared UNIT_NODE_PAINT instance
            // itself.
            final GradientPaint start = (GradientPaint) node(v, "Start").getPrim().getPaint();
            assertEquals(Skin.UNIT_NODE_GRADIENT_EVENT, start.getColor1());
            final GradientPaint pubIn = (GradientPaint) node(v, "Published Inputs").getPrim().getPaint();
            assertEquals(Skin.PUBLISHED_IO_UNIT_NODE_C1, pubIn.getColor1());
            assertSame(Skin.UNIT_NODE_PAINT, gen.getPrim().getPaint());
            // Each connection has a cable whose end pins belong to exactly its source and target
            // ports.
            for (PortConnection pc : v.getWorkflow().getPortConnections()) {
                final PortCable cable = v.getPortCable(pc);
                assertNotNull(cable);
                assertSame(pc.getSourcePort(), cable.getSourcePin().getPort());
                assertSame(pc.getTargetPort(), cable.getTargetPin().getPort());
            }
            // Layer 0 of the viewport is the background grid, and after a scale change its bounds
            // must still equal the view bounds.
            final BackgroundLayer grid = (BackgroundLayer) v.getCanvas().getViewport().getLayer(0);
            v.setViewScale(2);
            assertEquals(v.getCanvas().getViewport().getViewBounds(), grid.getBounds());
        });
        assertEquals(4, cableCount(v));
    }

    @Test
    void dragsCableBetweenCompatiblePins() {
        final Recorder ed = new Recorder();
        final VisualWorkflow v = open(ed);
        final Pin from = pin(v, "Generator", "Count", false);
        final Pin to = pin(v, "Viewer", "Count", true);
        final Point2D a = socket(from);
        final Point2D b = socket(to);
        // Move, press and drags are sent one by one so the glow can be checked in the middle of
        // the drag.
        mouse(v.getCanvas(), MouseEvent.MOUSE_MOVED, a, 0, 0);
        mouse(v.getCanvas(), MouseEvent.MOUSE_PRESSED, a, 0, 1);
        mouse(v.getCanvas(), MouseEvent.MOUSE_DRAGGED, shifted(a, 40, 100), 0, 0);
        // Mid-drag, Viewer's Count and Text inputs glow as targets, while Visible and the trigger
        // In do not.
        assertTrue(glows(to));
        assertTrue(glows(pin(v, "Viewer", "Text", true)));
        assertFalse(glows(pin(v, "Viewer", "Visible", true)));
        assertFalse(glows(pin(v, "Viewer", "In", true)));
        mouse(v.getCanvas(), MouseEvent.MOUSE_DRAGGED, b, 0, 0);
        mouse(v.getCanvas(), MouseEvent.MOUSE_RELEASED, b, 0, 1);

        // Exactly one request, with the source port name before the target's.
        assertEquals(List.of("connect Count>Count"), ed.log);
        final PortConnection pc = connection(v, from.getPort(), to.getPort());
        assertNotNull(pc);
        final PortCable cable = onEdt(() -> v.getPortCable(pc));
        assertNotNull(cable);
        assertSame(to, cable.getTargetPin());
        assertTrue(to.isWired());
        // The glow is cleared once the drop is done, and the new connection makes five cables.
        assertFalse(glows(to));
        assertEquals(5, cableCount(v));
    }

    @Test
    void snapsOnlyWithinFortyUnits() {
        final Recorder ed = new Recorder();
        final VisualWorkflow v = open(ed);
        final Pin from = pin(v, "Generator", "Count", false);
        final Pin to = pin(v, "Viewer", "Count", true);
        // A drop 44 units left of the target socket is beyond the forty-unit snap distance, so the
        // editor hears of a drop outside pins; at 36 units it connects.
        drag(v.getCanvas(), socket(from), shifted(socket(to), -44, 0), 0);
        assertEquals(List.of("outside Count"), ed.log);
        assertFalse(to.isWired());
        drag(v.getCanvas(), socket(from), shifted(socket(to), -36, 0), 0);
        assertNotNull(connection(v, from.getPort(), to.getPort()));
    }

    @Test
    void newCableReplacesDataInputAndTriggerRewireDropsOldLinks() {
        final VisualWorkflow v = openExample();
        final Port<?> genText = pin(v, "Generator", "Text", false).getPort();
        final Port<?> genCount = pin(v, "Generator", "Count", false).getPort();
        final Port<?> viewText = pin(v, "Viewer", "Text", true).getPort();
        // Viewer's Text input is fed by Generator.Text at the start.
        final PortConnection old = connection(v, genText, viewText);
        // A data input takes one source: wiring Count to it removes the Text connection and its
        // cable, leaving Generator.Text unwired.
        assertNotNull(onEdt(() -> v.establishPortConnection(genCount, viewText)));
        assertNull(connection(v, genText, viewText));
        assertNull(onEdt(() -> v.getPortCable(old)));
        assertFalse(genText.isWired());
        assertNotNull(onEdt(() -> v.getPortCable(connection(v, genCount, viewText))));
        // the same connection again is refused and kept
        assertNull(onEdt(() -> v.establishPortConnection(genCount, viewText)));
        assertNotNull(connection(v, genCount, viewText));

        final Port<?> signal = pin(v, "Start", "Signal", false).getPort();
        final Port<?> genIn = pin(v, "Generator", "In", true).getPort();
        final Port<?> genOut = pin(v, "Generator", "Out", false).getPort();
        final Port<?> viewIn = pin(v, "Viewer", "In", true).getPort();
        // Wiring Start.Signal straight to Viewer.In drops both old trigger links, Start to
        // Generator.In and Generator.Out to Viewer.In, so the count goes from 4 to 4 - 2 + 1 = 3.
        assertNotNull(onEdt(() -> v.establishPortConnection(signal, viewIn)));
        assertNull(connection(v, signal, genIn));
        assertNull(connection(v, genOut, viewIn));
        assertFalse(genIn.isWired());
        assertEquals(3, onEdt(() -> v.getWorkflow().getPortConnections().size()));
        assertEquals(3, cableCount(v));
    }

    @Test
    void refusesIncompatibleSameUnitAndSamePin() {
        final Recorder ed = new Recorder();
        final VisualWorkflow v = open(ed);
        final Pin count = pin(v, "Generator", "Count", false);
        final Port<?> visible = pin(v, "Viewer", "Visible", true).getPort();
        // An integer output to the Visible input is refused as incompatible, and so is a port
        // wired to itself.
        assertNull(onEdt(() -> v.establishPortConnection(count.getPort(), visible)));
        assertNull(onEdt(() -> v.establishPortConnection(count.getPort(), count.getPort())));
        assertFalse(visible.isWired());

        final Pin genOut = pin(v, "Generator", "Out", false);
        final Pin genIn = pin(v, "Generator", "In", true);
        // Out to In on the same unit is refused by drag as well: the editor hears of a drop
        // outside pins, and Generator's In keeps its link from Start.
        drag(v.getCanvas(), socket(genOut), socket(genIn), 0);
        assertEquals(List.of("outside Out"), ed.log);
        assertNotNull(connection(v, pin(v, "Start", "Signal", false).getPort(), genIn.getPort()));

        // a press and release on one pin starts click mode; a click back on it is no connection
        click(v.getCanvas(), socket(count), 0, 1);
        // After the first click, one rubber cable follows the pointer.
        assertEquals(1, rubberCables(v));
        click(v.getCanvas(), socket(count), 0, 1);
        assertEquals(0, rubberCables(v));
        // Ending click mode with no target also reports Count as dropped outside pins, and the
        // count stays at four connections.
        assertEquals(List.of("outside Out", "outside Count"), ed.log);
        assertEquals(4, onEdt(() -> v.getWorkflow().getPortConnections().size()));
    }

    @Test
    void clickModeEscapeCloneAndLift() {
        final Recorder ed = new Recorder();
        final VisualWorkflow v = open(ed);
        final Pin count = pin(v, "Generator", "Count", false);
        final Pin viewCount = pin(v, "Viewer", "Count", true);
        click(v.getCanvas(), socket(count), 0, 1);
        // Escape ends click mode and removes the rubber cable.
        onEdt(v::handleEscapeKey);
        assertEquals(0, rubberCables(v));
        // an Alt-click back on the source pin, with no target, ends click mode too
        click(v.getCanvas(), socket(count), 0, 1);
        mouse(v.getCanvas(), MouseEvent.MOUSE_MOVED, shifted(socket(count), 0, 200), 0, 0);
        click(v.getCanvas(), socket(count), InputEvent.ALT_DOWN_MASK, 1);
        assertEquals(0, rubberCables(v));

        click(v.getCanvas(), socket(count), 0, 1);
        // A click 20 units left of the target socket is within snap range, so click mode connects
        // to the target.
        final Point2D near = shifted(socket(viewCount), -20, 0);
        mouse(v.getCanvas(), MouseEvent.MOUSE_MOVED, near, 0, 0);
        click(v.getCanvas(), near, 0, 1);
        assertNotNull(connection(v, count.getPort(), viewCount.getPort()));
        assertEquals(0, rubberCables(v));

        final Pin genText = pin(v, "Generator", "Text", false);
        final Pin viewText = pin(v, "Viewer", "Text", true);
        // An empty spot 60 units left of and 280 below Viewer's Text socket.
        final Point2D empty = shifted(socket(viewText), -60, 280);
        // Alt-dragging from a wired input lifts a copy of its cable, so dropping it on empty space
        // leaves the original link in place.
        drag(v.getCanvas(), socket(viewText), empty, InputEvent.ALT_DOWN_MASK);
        assertNotNull(connection(v, genText.getPort(), viewText.getPort()));
        // A plain drag lifts the cable itself: dropped on empty space, the connection is removed
        // and Text is reported as outside.
        drag(v.getCanvas(), socket(viewText), empty, 0);
        assertNull(connection(v, genText.getPort(), viewText.getPort()));
        assertFalse(viewText.isWired());
        // The escape and the Alt-click back on the source add a single outside Count entry between
        // them.
        assertEquals(List.of("outside Count", "connect Count>Count", "outside Text"), ed.log);
    }
}
