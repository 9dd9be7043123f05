/*
 * Drives a VisualWorkflow through simulated mouse and key input on its canvas and through direct
 * calls. It checks selection sets, unit deletion, keyboard navigation along trigger cables, cable
 * transparency modes, grid-snapped dragging, resize handles and view fitting. Each test opens its
 * own view, either plainly or with a Recorder editor that logs drag callbacks. State is read back
 * through small helpers that wrap each query in onEdt. Helpers imported from
 * ViewShowAndConnectTest look up nodes, pins and connections by unit and port name.
 */
package com.fensabex.ui.workflow;

import static com.fensabex.UiTestSupport.*;
import static com.fensabex.ui.workflow.ViewShowAndConnectTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.bbg.jgx.core.GxBounds2d;
import com.bbg.jgx.core.GxPath;
import com.bbg.jgx.core.GxPrim;
import com.bbg.jgx.handles.GxPrimHandleGroup;
import com.fensabex.core.workflow.model.IUnitVisualizer;
import com.fensabex.core.workflow.model.IWorkflowVisualizer;
import com.fensabex.core.workflow.model.Unit;
import com.fensabex.core.workflow.model.SyntheticUnit;
import com.fensabex.core.workflow.model.Workflow;
import com.fensabex.core.workflow.model.unit.exposing.ExposedFunction;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.lang.reflect.Field;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ViewSelectMoveNavigateTest {

    /**
     * Names are compared rather than nodes, so each assertion can use a plain Set.of literal and
     * the order of selection does not matter.
     */
    static Set<String> selected(VisualWorkflow _v) {
        return onEdt(() -> _v.getSelectedUnits().stream().map(u -> u.getName()).collect(Collectors.toSet()));
    }

    /**
     * Centre of the node's title container, the point the tests click or drag on to select or move
     * a whole node.
     */
    static Point2D title(UnitNode _node) {
        return centre(onEdt(() -> _node.nodeContainer.getTitleContainer()));
    }

    /** A field of the scene-graph stand-in, which has no getter for it. */
    static Object field(Object _prim, Class<?> _type, String _name) {
        try {
            // getDeclaredField looks only at the given class, so _type must be the class that
            // declares the field (GxPrim for transparency, GxPath for strokePaint), not a subclass
            // of it.
            final Field f = _type.getDeclaredField(_name);
            // Opened because the field has no getter and may not be accessible from this package.
            f.setAccessible(true);
            // Only the read goes through onEdt; the reflective lookup needs no UI thread.
            return onEdt(() -> f.get(_prim));
        } catch (ReflectiveOperationException e) {
            // A missing or renamed field fails the test with the reflection error as its cause
            // instead of yielding null.
            throw new IllegalStateException(e);
        }
    }

    static float alpha(GxPrim _prim) {
        // Cable transparency: 1 on a freshly opened view, and 0.2 for cables that a highlight mode
        // dims.
        return (Float) field(_prim, GxPrim.class, "transparency");
    }

    static PortCable cable(VisualWorkflow _v, String _src, String _srcPort, String _dst, String _dstPort) {
        // The source is looked up among output pins and the destination among input pins, matching
        // the source/target order that connection checks.
        return onEdt(() -> _v.getPortCable(connection(_v, pin(_v, _src, _srcPort, false).getPort(),
                pin(_v, _dst, _dstPort, true).getPort())));
    }

    /**
     * Pauses one second before flushing, for view commands whose effect is only read back after
     * this pause.
     */
    static void settle() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        flush();
    }

    @Test
    void selectsByClickShiftClickMarqueeAndDeletesWithKey() {
        final VisualWorkflow v = openExample();
        final Workflow wf = v.getWorkflow();
        // Modifier 0 and click count 1: a plain single click replaces the selection with
        // Generator.
        click(v.getCanvas(), title(node(v, "Generator")), 0, 1);
        assertEquals(Set.of("Generator"), selected(v));
        click(v.getCanvas(), title(node(v, "Viewer")), InputEvent.SHIFT_DOWN_MASK, 1);
        assertEquals(Set.of("Generator", "Viewer"), selected(v));
        // Shift-clicking a node that is already selected toggles it out, leaving only Viewer.
        click(v.getCanvas(), title(node(v, "Generator")), InputEvent.SHIFT_DOWN_MASK, 1);
        assertEquals(Set.of("Viewer"), selected(v));

        // Marquee from (150,350) to (280,200) in canvas pixels, dragged up and to the right; in
        // the example layout it encloses Generator and Missing but not Viewer, and it replaces the
        // current selection.
        drag(v.getCanvas(), new Point2D.Double(150, 350), new Point2D.Double(280, 200), 0);
        assertEquals(Set.of("Generator", "Missing"), selected(v));
        // Delete removes the selected units from the workflow model, not only their nodes, and
        // their cables go with them, so Viewer's In pin is left unwired.
        press(v.getCanvas(), KeyEvent.VK_DELETE);
        onEdt(() -> {
            assertEquals(Set.of("Published Inputs", "Published Outputs", "Start", "Viewer"),
                    wf.getUnitsReference().stream().map(u -> u.getName()).collect(Collectors.toSet()));
            // Four of the example's six nodes remain after two are deleted.
            assertEquals(4, v.getUnitNodes().size());
            assertFalse(pin(v, "Viewer", "In", true).isWired());
        });
        // No cable survives, so each of the example's four cables ended at Generator or Missing.
        assertEquals(0, cableCount(v));
    }

    @Test
    void selectionCommandsFollowCables() {
        // A Recorder is used here so that createExposedFunctionUnit can be called on the editor
        // further down.
        final Recorder ed = new Recorder();
        final VisualWorkflow v = open(ed);
        final Workflow wf = v.getWorkflow();
        onEdt(() -> v.selectUnitNode(node(v, "Viewer")));
        // Upstream selection follows incoming cables transitively, Viewer to Generator to Start,
        // and keeps the starting node selected.
        onEdt(v::selectUpStreamUnits);
        assertEquals(Set.of("Viewer", "Generator", "Start"), selected(v));
        onEdt(v::selectNone);
        onEdt(() -> v.selectUnitNode(node(v, "Generator")));
        onEdt(v::selectDownStreamUnits);
        // Downstream from Generator reaches only Viewer, plus Generator itself.
        assertEquals(Set.of("Viewer", "Generator"), selected(v));

        onEdt(v::selectAll);
        // All six units of the example.
        assertEquals(6, selected(v).size());
        // With false the existing selection is kept, so all six stay selected and the inverse
        // below comes out empty.
        onEdt(() -> v.selectUnitNode(node(v, "Start"), false));
        onEdt(v::selectInverse);
        assertTrue(selected(v).isEmpty());
        onEdt(() -> v.selectUnitNode(node(v, "Missing")));
        // With only Missing selected, the inverse is the other five.
        onEdt(v::selectInverse);
        assertEquals(5, selected(v).size());
        onEdt(v::selectNone);
        assertTrue(selected(v).isEmpty());

        // In the example only Published Outputs counts as untriggered; unwiring Generator's
        // trigger input below adds Generator.
        onEdt(v::selectUntriggeredUnits);
        assertEquals(Set.of("Published Outputs"), selected(v));
        onEdt(() -> wf.removePortConnections(pin(v, "Generator", "In", true).getPort()));
        onEdt(v::selectUntriggeredUnits);
        assertEquals(Set.of("Published Outputs", "Generator"), selected(v));

        // Exposing a function on Generator adds a synthetic unit named Func tied to it, and the
        // view gives it a node of its own.
        onEdt(() -> ed.createExposedFunctionUnit(new ExposedFunction("f", "Func"), unit(wf, "Generator")));
        final SyntheticUnit syn = onEdt(() -> wf.getSyntheticUnits(unit(wf, "Generator")).get(0));
        assertNotNull(onEdt(() -> v.getUnitNodeOfUnit(syn)));
        onEdt(v::selectNone);
        onEdt(() -> v.selectUnitNode(node(v, "Generator")));
        // With the parent selected, the command replaces the selection with the parent's synthetic
        // units.
        onEdt(v::selectSyntheticUnits);
        assertEquals(Set.of("Func"), selected(v));
        final GxPrim parent = node(v, "Generator").getPrim();
        // While its synthetic units are selected, the parent is outlined in the synthetic
        // highlight colour; strokePaint is read through GxPath, the class that declares it.
        assertEquals(Skin.SYNTHETIC_HIGHTLIGHT_COLOR, field(parent, GxPath.class, "strokePaint"));
        onEdt(v::selectNone);
        // Clearing the selection restores the plain outline.
        assertEquals(Skin.UNSELECT_COLOR, field(parent, GxPath.class, "strokePaint"));
        onEdt(() -> v.selectUnitNode(node(v, "Viewer")));
        onEdt(v::selectSyntheticUnits);
        // A unit with no synthetic units keeps itself selected.
        assertEquals(Set.of("Viewer"), selected(v));
    }

    @Test
    void arrowKeysFollowTriggerCablesOnly() {
        final VisualWorkflow v = openExample();
        onEdt(() -> v.selectUnitNode(node(v, "Start")));
        // Right moves the selection one step along the outgoing trigger cable, from Start.Signal
        // to Generator.In.
        press(v.getCanvas(), KeyEvent.VK_RIGHT);
        assertEquals(Set.of("Generator"), selected(v));
        press(v.getCanvas(), KeyEvent.VK_RIGHT);
        assertEquals(Set.of("Viewer"), selected(v));
        press(v.getCanvas(), KeyEvent.VK_LEFT);
        assertEquals(Set.of("Generator"), selected(v));
        // With Generator's trigger output unwired, Right has nowhere to go and the selection stays
        // put, even though Generator still has data cables to Viewer.
        onEdt(() -> v.getWorkflow().removePortConnections(pin(v, "Generator", "Out", false).getPort()));
        press(v.getCanvas(), KeyEvent.VK_RIGHT);
        assertEquals(Set.of("Generator"), selected(v));
    }

    @Test
    void cableHighlightModes() {
        final VisualWorkflow v = openExample();
        final PortCable start = cable(v, "Start", "Signal", "Generator", "In");
        final PortCable text = cable(v, "Generator", "Text", "Viewer", "Text");
        assertEquals(1f, alpha(text));
        onEdt(() -> v.selectUnitNode(node(v, "Start")));
        // Mode 2 keeps the cables of selected units opaque and dims the rest to 0.2; changing the
        // selection reapplies this at once.
        onEdt(() -> v.setCableHighlight(2));
        assertEquals(1f, alpha(start));
        assertEquals(0.2f, alpha(text));
        onEdt(() -> v.selectUnitNode(node(v, "Viewer")));
        assertEquals(0.2f, alpha(start));
        assertEquals(1f, alpha(text));

        // Mode 1 follows the hovered node instead: Text stays dimmed until the pointer rests on
        // Start, which lights only Start's cable.
        onEdt(() -> v.setCableHighlight(1));
        assertEquals(0.2f, alpha(text));
        mouse(v.getCanvas(), java.awt.event.MouseEvent.MOUSE_MOVED, title(node(v, "Start")), 0, 0);
        assertEquals(1f, alpha(start));
        assertEquals(0.2f, alpha(text));
        // Mode 0 turns highlighting off and restores full opacity.
        onEdt(() -> v.setCableHighlight(0));
        assertEquals(1f, alpha(text));
    }

    @Test
    void dragMovesSelectionSnappedToGrid() {
        final Recorder ed = new Recorder();
        final VisualWorkflow v = open(ed);
        final UnitNode gen = node(v, "Generator");
        final Point2D at = title(gen);
        // Drags the node by (100,37) from its title centre; with snapping on, the node lands on
        // the grid rather than on the raw offset.
        drag(v.getCanvas(), at, shifted(at, 100, 37), 0);
        assertEquals(364, onEdt(gen::getXOffset), 1e-6);
        assertEquals(28, onEdt(gen::getYOffset), 1e-6);
        // One node was dragged, and the editor hears about it once at the start and once at the
        // end.
        assertTrue(ed.log.containsAll(java.util.List.of("startDrag 1", "endDrag 1")));
        // snapTo is static and shared by every view, so it is switched off for one drag only and
        // restored in finally, or later tests would run unsnapped.
        LayoutParams.snapTo = false;
        try {
            final Point2D now = title(gen);
            drag(v.getCanvas(), now, shifted(now, 10, 5), 0);
        } finally {
            LayoutParams.snapTo = true;
        }
        // Without snapping, the offsets move by exactly the drag: 364 + 10 = 374 and 28 + 5 = 33.
        assertEquals(374, onEdt(gen::getXOffset), 1e-6);
        assertEquals(33, onEdt(gen::getYOffset), 1e-6);
    }

    @Test
    void resizeableNodeGetsHandlesThatResizeIt() {
        final VisualWorkflow v = openExample();
        // A unit made only for this test, whose visualizer is a UnitNode created with
        // IS_RESIZABLE, the flag under test.
        final Unit box = new Unit(null, "Box") {
            @Override
            public IUnitVisualizer getUnitNode(IWorkflowVisualizer _view, Unit _unit) {
                return new UnitNode((VisualWorkflow) _view, _unit, UnitNode.IS_RESIZABLE) { };
            }
        };
        // addUnit returns the added unit, and the view builds its node through getUnitNode above.
        final UnitNode node = onEdt(() -> v.getUnitNodeOfUnit(v.getWorkflow().addUnit(box)));
        // The node is placed at (0,400) before its width is read and it is clicked.
        onEdt(() -> node.setOffset(0, 400));
        final double width = onEdt(() -> node.getPrim().getWidth());
        click(v.getCanvas(), title(node), 0, 1);
        // Selecting a resizable node adds a handle group to the viewport, and that group targets
        // the node's prim.
        final GxPrimHandleGroup group = onEdt(() -> (GxPrimHandleGroup) v.getCanvas().getViewport().getChildrenReference()
                .stream().filter(p -> p instanceof GxPrimHandleGroup).findFirst().orElse(null));
        assertSame(node.getPrim(), group.getTarget());
        // the handle furthest right and down, from canvas pixels to global coordinates
        final Point2D corner = onEdt(() -> {
            // Ranks the handles by maxX + maxY of their global bounds, so the one at the
            // bottom-right corner comes out highest.
            GxPrim h = group.getChildrenReference().stream()
                    .max((a, b) -> Double.compare(a.getGlobalFullBounds().getMaxX() + a.getGlobalFullBounds().getMaxY(),
                            b.getGlobalFullBounds().getMaxX() + b.getGlobalFullBounds().getMaxY())).get();
            // localToView turns the handle's global centre into canvas pixels, the space that drag
            // works in.
            return v.getCanvas().getViewport().localToView(h.getGlobalFullBounds().getCenter2D());
        });
        drag(v.getCanvas(), corner, shifted(corner, 60, 0), 0);
        // The width grows by the 60-pixel drag, within a tolerance of 1.5.
        assertEquals(width + 60, onEdt(() -> node.getPrim().getWidth()), 1.5);
        assertEquals(0, onEdt(() -> node.getPrim().getX()), 1e-9, "origin moved into the offset");
    }

    @Test
    void navigatesTheView() {
        final VisualWorkflow v = openExample();
        onEdt(() -> {
            v.setViewScale(2);
            v.setViewPosition(10, 20);
            assertEquals(2, v.getViewScale());
            assertEquals(10, v.getViewPositionX());
            assertEquals(20, v.getViewPositionY());
        });
        // Fitting takes effect only after a delay, so the test settles before reading the
        // viewport.
        onEdt(v::onFitToWorkflow);
        settle();
        onEdt(() -> {
            final GxBounds2d view = v.getCanvas().getViewport().getViewBounds();
            final GxBounds2d all = v.getUnitNodesFullBounds();
            assertTrue(view.contains(all), view + " " + all);
            // Fitting means one dimension fills more than 90% of the view, not merely that
            // everything is visible.
            assertTrue(all.getWidth() > view.getWidth() * 0.9 || all.getHeight() > view.getHeight() * 0.9);
        });
        final UnitNode missing = node(v, "Missing");
        onEdt(() -> v.selectUnitNode(missing));
        // After centring on the selection, the view scale is exactly 1.
        onEdt(v::onCenterOnSelection);
        settle();
        onEdt(() -> {
            final GxBounds2d view = v.getCanvas().getViewport().getViewBounds();
            final GxBounds2d node = v.getSelectedUnitNodesFullBounds();
            // The centres must agree within one unit.
            assertEquals(view.getCenterX(), node.getCenterX(), 1);
            assertEquals(view.getCenterY(), node.getCenterY(), 1);
            assertEquals(1, v.getViewScale(), 1e-6);
        });
        onEdt(v::onFitToSelection);
        settle();
        onEdt(() -> {
            final GxBounds2d view = v.getCanvas().getViewport().getViewBounds();
            final GxBounds2d node = v.getSelectedUnitNodesFullBounds();
            assertTrue(view.contains(node));
            // Fitting the selection leaves a margin: the smaller view-to-node ratio is 1.04, so
            // the node fills about 1 / 1.04 = 96% of the tighter dimension.
            assertEquals(1, Math.min(view.getWidth() / node.getWidth(), view.getHeight() / node.getHeight()) / 1.04, 0.01);
        });
    }
}
