/*
 * Checks the editor's built-in unit nodes against views opened on the example workflow. Each test
 * builds a Workflow, opens a VisualWorkflow through the support helper and records it in views, so
 * the AfterEach method disposes it. It then checks which UnitNode subclass the view creates for
 * each kind of unit, and how those nodes react to model changes, clicks and double-clicks. Reads
 * of the scene and model edits the view reacts to go through onEdt, while find walks prim trees to
 * locate buttons and images.
 */
package com.fensabex.ui.workflow;

import static com.fensabex.UiTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.bbg.jgx.core.GxImage;
import com.bbg.jgx.core.GxPrim;
import com.bbg.jgx.swing.GxCanvas;
import com.fensabex.core.app.OnCoreApplicationBase;
import com.fensabex.core.app.events.OnCoreWorkflowEvent;
import com.fensabex.core.app.fileio.OCZipFile;
import com.fensabex.core.workflow.model.Project;
import com.fensabex.core.workflow.model.SyntheticUnit;
import com.fensabex.core.workflow.model.Unit;
import com.fensabex.core.workflow.model.Workflow;
import com.fensabex.core.workflow.model.builtin.ExternalWorkflowUnit;
import com.fensabex.core.workflow.model.builtin.OnSignalUnit;
import com.fensabex.core.workflow.model.builtin.WorkflowUnit;
import com.fensabex.core.workflow.model.unit.exposing.ExposedFunction;
import com.fensabex.example.ExampleWorkflow;
import com.fensabex.example.WorkflowExample;
import com.fensabex.ui.OnCoreUIBase;
import com.fensabex.ui.gxui.GxColor;
import com.fensabex.ui.gxui.GxUIButton;
import com.fensabex.ui.gxui.GxUIButtonPopupMenu;
import com.fensabex.ui.workflow.builtin.DummyUnitNode;
import com.fensabex.ui.workflow.builtin.ExternalWorkflowUnitNode;
import com.fensabex.ui.workflow.builtin.OnSignalUnitNode;
import com.fensabex.ui.workflow.builtin.SyntheticUnitNode;
import com.fensabex.ui.workflow.builtin.WorkflowUnitNode;
import com.fensabex.ui.workflow.unit.StandardUnitNode;

import java.awt.Component;
import java.awt.geom.Point2D;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.JButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BuiltinNodesTest {
    @TempDir
    Path dir;
    /**
     * Every view a test opens, all disposed together after the test.
     */
    private final List<VisualWorkflow> views = new ArrayList<>();

    /**
     * Disposes the views on the event thread, then clears the application's temporary data, so no
     * state carries into the next test.
     */
    @AfterEach
    void close() {
        onEdt(() -> views.forEach(VisualWorkflow::dispose));
        OnCoreUIBase.getInstance().clearTempData();
    }

    /**
     * Builds the example workflow, starts it only when asked, opens a view, applies the example's
     * layout on the event thread and registers the view for disposal.
     */
    private VisualWorkflow example(boolean _started) {
        final Workflow wf = ExampleWorkflow.create();
        if (_started) {
            wf.startUp();
        }
        final VisualWorkflow v = open(wf);
        onEdt(() -> ExampleWorkflow.layout(v));
        views.add(v);
        return v;
    }

    /**
     * Depth-first search that includes the root itself and returns matches in pre-order; the tests
     * call it only inside onEdt.
     */
    private static <T extends GxPrim> List<T> find(GxPrim _root, Class<T> _type) {
        final List<T> found = new ArrayList<>();
        if (_type.isInstance(_root)) {
            found.add(_type.cast(_root));
        }
        for (GxPrim child : _root.getChildrenReference()) {
            found.addAll(find(child, _type));
        }
        return found;
    }

    /** Clicks the Trigger button of the view's Start node the way Swing does. */
    private static void trigger(VisualWorkflow _view) {
        onEdt(() -> {
            // Every JButton labelled "Trigger" on the canvas is clicked, not only the first one.
            for (Component c : _view.getCanvas().getComponents()) {
                if (c instanceof JButton && "Trigger".equals(((JButton) c).getText())) {
                    ((JButton) c).doClick();
                }
            }
        });
    }

    @Test
    void eachUnitKindGetsItsNode() {
        final VisualWorkflow v = example(true);
        final Workflow wf = v.getWorkflow();
        // The unit named Missing gets a DummyUnitNode painted in the alert colour.
        final UnitNode missing = onEdt(() -> v.getUnitNodeOfUnit(unit(wf, "Missing")));
        assertEquals(DummyUnitNode.class, missing.getClass());
        assertEquals(GxColor.activeAlertColor, onEdt(() -> missing.getPrim().getPaint()));
        assertEquals(StandardUnitNode.class, onEdt(() -> v.getUnitNodeOfUnit(unit(wf, "Generator"))).getClass());
        assertEquals(OnSignalUnitNode.class, onEdt(() -> v.getUnitNodeOfUnit(unit(wf, "Start"))).getClass());
        // An anonymous subclass of OnSignalUnit gets a StandardUnitNode, so the node type is
        // chosen by the unit's exact class, not by its superclasses.
        final Unit sub = onEdt(() -> wf.addUnit(new OnSignalUnit(null, "Sub") { }));
        assertEquals(StandardUnitNode.class, onEdt(() -> v.getUnitNodeOfUnit(sub)).getClass(), "exact class only");
        final Unit old = new Unit(null, "Old");
        old.setDeprecated(true);
        // A deprecated unit's node carries exactly one decorator.
        final UnitNode oldNode = onEdt(() -> v.getUnitNodeOfUnit(wf.addUnit(old)));
        assertEquals(1, (int) onEdt(() -> oldNode.nodeContainer.decoratorContainer.getChildrenCount()), "depricated");

        // Trigger runs the flow from Start: Generator's text reaches Viewer
        final Unit viewer = unit(wf, "Viewer");
        // Viewer's input port 1 starts empty and holds "hello" after Trigger, but only in a
        // started workflow; in the unstarted copy it stays empty.
        assertEquals("", viewer.getInputPorts().get(1).get());
        trigger(v);
        assertEquals("hello", viewer.getInputPorts().get(1).get());
        final VisualWorkflow stopped = example(false);
        trigger(stopped);
        assertEquals("", unit(stopped.getWorkflow(), "Viewer").getInputPorts().get(1).get());
    }

    @Test
    void exposedFunctionMakesASyntheticNode() {
        final VisualWorkflow v = example(true);
        final Workflow wf = v.getWorkflow();
        final Unit host = new Unit(null, "Host", "Mixer");
        // The host exposes one function, with id "f" and label "Mix".
        host.addExposedFunctionPort(List.of(new ExposedFunction("f", "Mix")));
        onEdt(() -> wf.addUnit(host));
        final UnitNode hostNode = onEdt(() -> {
            UnitNode n = v.getUnitNodeOfUnit(host);
            // The node is moved to y 380 and its layout settled before the click.
            n.setOffset(0, 380);
            n.getPrim().getGlobalFullBounds(); // settles the layout
            return n;
        });
        // The plus button is the first GxUIButton inside the node's first popup menu; clicking it
        // creates a SyntheticUnit for the host.
        final GxPrim plus = onEdt(() -> find(find(hostNode.getPrim(), GxUIButtonPopupMenu.class).get(0), GxUIButton.class).get(0));
        click(v.getCanvas(), centre(plus), 0, 1);

        final SyntheticUnit synth = (SyntheticUnit) wf.getSyntheticUnits(host).get(0);
        final UnitNode node = onEdt(() -> v.getUnitNodeOfUnit(synth));
        assertEquals(SyntheticUnitNode.class, node.getClass());
        // The synthetic node's title shows the function label, and its unit-name text is hidden.
        // After a rename the title shows the new name, and the unit-name text appears showing
        // "Mix".
        assertEquals("Mix", onEdt(() -> node.nodeContainer.getTitleText().getText()));
        assertFalse(onEdt(() -> node.nodeContainer.unitNameText.getVisible()));
        // Only the synthetic node gets the link decorator; the host gets none, and the synthetic
        // node is not painted in the alert colour.
        assertEquals(1, (int) onEdt(() -> node.nodeContainer.decoratorContainer.getChildrenCount()), "link");
        assertEquals(0, (int) onEdt(() -> hostNode.nodeContainer.decoratorContainer.getChildrenCount()));
        assertNotEquals(GxColor.activeAlertColor, onEdt(() -> node.getPrim().getPaint()));
        onEdt(() -> synth.setName("Renamed"));
        assertEquals("Renamed", onEdt(() -> node.nodeContainer.getTitleText().getText()));
        assertEquals("Mix", onEdt(() -> node.nodeContainer.unitNameText.getText()));
        assertTrue(onEdt(() -> node.nodeContainer.unitNameText.getVisible()));

        // a function of a unit outside the workflow is a placeholder
        final SyntheticUnit orphan = new SyntheticUnit(null, new Unit(null, "Away"), new ExposedFunction("g", "G"));
        onEdt(() -> wf.addUnit(orphan));
        assertEquals(GxColor.activeAlertColor, onEdt(() -> v.getUnitNodeOfUnit(orphan).getPrim().getPaint()));
    }

    @Test
    void customPrimAddedAfterARemovalGetsARowOfItsOwn() {
        final VisualWorkflow v = example(true);
        final UnitNode node = onEdt(() -> v.getUnitNodeOfUnit(unit(v.getWorkflow(), "Generator")));
        final List<GxPrim> prims = List.of(new GxPrim(), new GxPrim(), new GxPrim());
        // Adds two prims, removes the first and adds a third, all 40×20, then reads the tops of
        // the two that remain.
        final List<Double> tops = onEdt(() -> {
            prims.forEach(p -> p.setBounds(0, 0, 40, 20));
            node.nodeContainer.addCustomPrim(prims.get(0));
            node.nodeContainer.addCustomPrim(prims.get(1));
            node.nodeContainer.removeCustomPrim(prims.get(0));
            node.nodeContainer.addCustomPrim(prims.get(2));
            node.getPrim().getGlobalFullBounds(); // settles the layout
            return List.of(prims.get(1).getGlobalFullBounds().getY(), prims.get(2).getGlobalFullBounds().getY());
        });
        // The third prim must start at least one height (20) below the second, so it takes a new
        // row rather than the freed one or the second's.
        assertTrue(tops.get(1) >= tops.get(0) + 20, tops.toString());
    }

    @Test
    void workflowNodeShowsAThumbnailOfTheView() {
        final VisualWorkflow v = example(true);
        final WorkflowUnit wu = new WorkflowUnit(null, "Thumb");
        onEdt(() -> v.getWorkflow().addUnit(wu));
        final UnitNode node = onEdt(() -> v.getUnitNodeOfUnit(wu));
        assertEquals(WorkflowUnitNode.class, node.getClass());
        onEdt(() -> {
            // Pointing the unit at its own workflow's UUID with thumbnails on adds one 300×150
            // image; turning thumbnails off removes it again.
            wu.getWorkflowIDPort().setStringValue(v.getWorkflow().getUuid());
            wu.getShowThumbnailPort().setBooleanValue(true);
        });
        final List<GxImage> images = onEdt(() -> find(node.getPrim(), GxImage.class));
        assertEquals(1, images.size());
        assertEquals(300, images.get(0).getWidth(), 1e-9);
        assertEquals(150, images.get(0).getHeight(), 1e-9);
        onEdt(() -> wu.getShowThumbnailPort().setBooleanValue(false));
        assertTrue(onEdt(() -> find(node.getPrim(), GxImage.class)).isEmpty());
    }

    @Test
    void doubleClickOpensTheExternalWorkflow() throws Exception {
        final Workflow wf = ExampleWorkflow.create();
        // The project file sits in the temp directory next to sub.ocw, which the unit below names
        // by its relative path.
        wf.setProject(new Project(dir.resolve("main.ocp").toFile()));
        final Workflow sub = new Workflow(null, "Sub");
        final File ocw = dir.resolve("sub.ocw").toFile();
        // The .ocw file is a zip holding a version marker and a ui.json entry keyed by sub's UUID
        // with a view scale of 2.0; the last assertion reads that scale back from the opened view.
        new OCZipFile(ocw).putAll(Map.of("version.ui", "onCore Workflow File v1.0".getBytes(StandardCharsets.UTF_8),
                "ui.json", ("[{\"id\":\"" + sub.getUuid() + "\",\"viewScale\":2.0}]").getBytes(StandardCharsets.UTF_8)));
        final ExternalWorkflowUnit ext = wf.addUnit(new ExternalWorkflowUnit(null, "Ext", "sub.ocw", sub));
        final VisualWorkflow v = open(wf);
        views.add(v);
        final UnitNode node = onEdt(() -> {
            UnitNode n = v.getUnitNodeOfUnit(ext);
            n.setOffset(100, 100);
            return n;
        });
        assertEquals(ExternalWorkflowUnitNode.class, node.getClass());

        final List<VisualWorkflow> opened = new ArrayList<>();
        // Opens a view on a fresh canvas for each OPEN_EXTERNAL event; the listener is removed in
        // finally, so it does not react during later tests.
        final Consumer<OnCoreWorkflowEvent> listener = e -> {
            if (e.getCommand() == OnCoreWorkflowEvent.WorkflowCommand.OPEN_EXTERNAL) {
                opened.add(WorkflowExample.open(e.getWorkflow(), newCanvas()));
            }
        };
        OnCoreApplicationBase.onCoreInstance().addEventListener(listener);
        try {
            final GxCanvas canvas = v.getCanvas();
            // A point 8 pixels below the node's top edge, at its horizontal centre, where the
            // title sits; a double-click there opens the external workflow.
            final Point2D title = onEdt(() -> new Point2D.Double(node.getPrim().getGlobalFullBounds().getCenterX(),
                    node.getPrim().getGlobalFullBounds().getY() + 8));
            click(canvas, title, 0, 2);
        } finally {
            OnCoreApplicationBase.onCoreInstance().removeEventListener(listener);
        }
        // The opened views are added for disposal before the assertions, so a failing check still
        // cleans them up.
        views.addAll(opened);
        assertEquals(1, opened.size());
        assertSame(sub, opened.get(0).getWorkflow());
        // Opening the external workflow also adds sub to the project's workflows.
        assertTrue(wf.getProject().getWorkflows().contains(sub));
        assertEquals(2.0, onEdt(() -> opened.get(0).getViewScale()), 1e-9, "the file's layout");
    }
}
