/*
 * Builds a small demo workflow in memory and places its nodes on the view. create() adds a Start
 * unit, Generator and Viewer with typed ports and a placeholder unit, then wires four connections.
 * layout() finds units by the names create() gave them and stacks their nodes in columns, so
 * renaming a unit there drops its node from the layout. The helpers supply trigger inputs,
 * coloured square pictures and random ids.
 */
package com.fensabex.example;

import com.fensabex.core.workflow.model.Port;
import com.fensabex.core.workflow.model.Project;
import com.fensabex.core.workflow.model.Unit;
import com.fensabex.core.workflow.model.VariableType;
import com.fensabex.core.workflow.model.Workflow;
import com.fensabex.core.workflow.model.builtin.DummyUnit;
import com.fensabex.core.workflow.model.builtin.OnSignalUnit;
import com.fensabex.core.workflow.model.port.BooleanPort;
import com.fensabex.core.workflow.model.port.ImagePort;
import com.fensabex.core.workflow.model.port.StringPort;
import com.fensabex.core.workflow.model.port.index.IndexPort;
import com.fensabex.ui.workflow.UnitNode;
import com.fensabex.ui.workflow.VisualWorkflow;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The demo workflow: Start triggers Generator, whose trigger runs Viewer; Generator's text and
 * picture go to Viewer. A placeholder unit and the published units stand aside.
 */
public final class ExampleWorkflow {

    /**
     * Only static members, so no instances are made.
     */
    private ExampleWorkflow() {
    }

    /** Builds the workflow (not started). */
    public static Workflow create() {
        // A random id per call, so workflows built by separate calls differ in id.
        final Workflow wf = new Workflow(UUID.randomUUID().toString(), "Example");
        // The project's file is a path relative to the working directory.
        wf.setProject(new Project(new File("example.ocp")));

        // addUnit returns the unit with its own type, so Start's output ports can be reached for
        // the first connection.
        final OnSignalUnit start = wf.addUnit(new OnSignalUnit(id(), "Start"));

        final Unit generator = new Unit(id(), "Generator", "Values");
        // Added first, so it sits at index 0 of Generator's inputs, the port that Start connects
        // to.
        triggerIn(generator);
        generator.addInputPort(new BooleanPort("Enabled", true));
        generator.addInputPort(new Port<>("Ratio", VariableType.DOUBLE, 0.5));
        // A choice port over three named options.
        generator.addInputPort(new IndexPort("Mode", Arrays.asList("Fast", "Slow", "Off")));
        final Port<?> genOut = Port.ofType("Out", VariableType.TRIGGER);
        genOut.setDefaultOutputTrigger(true);
        generator.addOutputPort(genOut);
        final StringPort genText = generator.addOutputPort(new StringPort("Text", "hello"));
        generator.addOutputPort(new Port<>("Count", VariableType.INTEGER, 3));
        final ImagePort genPicture = generator.addOutputPort(new ImagePort("Picture"));
        // Orange on the output and grey on Viewer's input tell the two pictures apart.
        genPicture.setImageValue(square(Color.ORANGE));
        wf.addUnit(generator);

        final Unit viewer = new Unit(id(), "Viewer", "Display");
        final Port<?> viewIn = triggerIn(viewer);
        final StringPort viewText = viewer.addInputPort(new StringPort("Text", ""));
        viewer.addInputPort(new Port<>("Count", VariableType.INTEGER, 0));
        viewer.addInputPort(new BooleanPort("Visible", false));
        final ImagePort viewPicture = viewer.addInputPort(new ImagePort("Picture"));
        viewPicture.setImageValue(square(Color.GRAY));
        viewer.addOutputPort(Port.ofType("Done", VariableType.TRIGGER));
        wf.addUnit(viewer);

        // Gets no connections and stands aside in the layout.
        final DummyUnit missing = new DummyUnit(id(), "Missing", "Unknown Type");
        missing.addInputPort(Port.ofType("In", VariableType.TRIGGER));
        wf.addUnit(missing);

        // Start's first output goes to Generator's first input, the trigger added by triggerIn.
        wf.createPortConnection(start.getOutputPorts().get(0), generator.getInputPorts().get(0), true);
        wf.createPortConnection(genOut, viewIn, true);
        wf.createPortConnection(genText, viewText, true);
        wf.createPortConnection(genPicture, viewPicture, true);
        return wf;
    }

    /**
     * Places the nodes in columns (published inputs and Start; Generator and the placeholder;
     * Viewer; published outputs) so that nothing overlaps. Call on the EDT once the view is built.
     */
    public static void layout(VisualWorkflow _view) {
        final Workflow wf = _view.getWorkflow();
        final List<Unit> units = wf.getUnitsReference();
        // Entries are null when a name is not found. Any unit whose node the view cannot give is
        // skipped.
        final Unit[][] columns = {
                {wf.getPublishedInputs(), find(units, "Start")},
                {find(units, "Generator"), find(units, "Missing")},
                {find(units, "Viewer")},
                {wf.getPublishedOutputs()}};
        double x = 0;
        for (Unit[] column : columns) {
            double y = 0;
            double width = 0;
            for (Unit unit : column) {
                final UnitNode node = _view.getUnitNodeOfUnit(unit);
                if (node != null) {
                    node.setOffset(x, y);
                    final Rectangle2D size = node.getPrim().getFullBounds();
                    // Example: nodes 120 and 80 high sit at y 0 and y 180, with 60 between them.
                    y += size.getHeight() + 60;
                    width = Math.max(width, size.getWidth());
                }
            }
            // The next column starts 100 past the widest node. A column with no nodes still moves
            // x by 100.
            x += width + 100;
        }
    }

    /**
     * Linear scan that returns the first unit with an equal name, or null if there is none.
     */
    private static Unit find(List<Unit> _units, String _name) {
        for (Unit unit : _units) {
            if (_name.equals(unit.getName())) {
                return unit;
            }
        }
        return null;
    }

    private static Port<?> triggerIn(Unit _unit) {
        final Port<?> in = Port.ofType("In", VariableType.TRIGGER);
        // The port is added through the unit and returned, so callers can connect to it.
        in.setDefaultInputTrigger(true);
        return _unit.addInputPort(in);
    }

    private static Image square(Color _color) {
        // A 48x48 transparent picture. The filled square covers pixels 4 to 43, and a 39-wide
        // drawRect outlines exactly that span because the stroke covers width plus one pixel.
        final BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = image.createGraphics();
        g.setColor(_color);
        g.fillRect(4, 4, 40, 40);
        g.setColor(Color.DARK_GRAY);
        g.drawRect(4, 4, 39, 39);
        g.dispose();
        return image;
    }

    /**
     * A random UUID string, used for both the workflow and its unit ids.
     */
    private static String id() {
        return UUID.randomUUID().toString();
    }
}
