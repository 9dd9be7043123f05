/*
 * Checks how a workflow view handles dropped files and pictures. The editor's two open callbacks
 * are overridden so they only record the file names they get, which shows whether each name went
 * to the project opener or the workflow opener. The test then writes a small PNG and SVG into the
 * temporary directory and places them through processImage and processSVG. It checks their
 * offsets, their sizes and their place in the view's child list relative to every unit node. The
 * view is disposed in a finally block, so a failed assertion still releases it.
 */
package com.fensabex.ui.workflow;

import static com.fensabex.UiTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.bbg.jgx.core.GxPrim;
import com.fensabex.core.workflow.model.Workflow;
import com.fensabex.example.ExampleEditor;
import com.fensabex.example.ExampleVisualWorkflow;
import com.fensabex.example.ExampleWorkflow;
import com.fensabex.ui.util.GxSVGImage;

import java.awt.dnd.DropTargetDropEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DropFilesTest {
    @TempDir
    Path dir;

    @Test
    void routesDroppedFilesAndPlacesPicturesBehindTheNodes() throws Exception {
        // Holds each open request in call order, so one list assertion checks both the routing and
        // the order.
        final List<String> opened = new ArrayList<>();
        final ExampleEditor editor = new ExampleEditor() {
            @Override
            public void openProjectFile(String _filename) {
                opened.add("project " + new File(_filename).getName());
            }

            @Override
            public void openWorkflowFile(File _inputFile, DropTargetDropEvent _event) {
                opened.add("workflow " + _inputFile.getName());
            }
        };
        final Workflow wf = ExampleWorkflow.create();
        // The editor is given the view before layout runs, and the view is returned for the rest
        // of the test.
        final VisualWorkflow view = onEdt(() -> {
            ExampleVisualWorkflow v = new ExampleVisualWorkflow(wf, newCanvas(), editor);
            editor.setVisualWorkflow(v);
            ExampleWorkflow.layout(v);
            return v;
        });
        try {
            // These files are never created on disk; only their names are given, and the event is
            // null. The expected routing is a.ocp and b.jcw to the project opener and c.ocw to the
            // workflow opener, in array order.
            onEdt(() -> view.processDroppedFiles(new File[] {new File(dir.toFile(), "a.ocp"),
                    new File(dir.toFile(), "b.jcw"), new File(dir.toFile(), "c.ocw")}, null));
            assertEquals(List.of("project a.ocp", "project b.jcw", "workflow c.ocw"), opened);

            final File png = dir.resolve("p.png").toFile();
            ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_ARGB), "png", png);
            final File svg = dir.resolve("s.svg").toFile();
            // The SVG declares 20 by 10, but processSVG below is passed 40 by 20, and the checks
            // expect 40 and 20, so the passed size is the one used.
            Files.writeString(svg.toPath(), "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"20\" height=\"10\">"
                    + "<rect width=\"20\" height=\"10\" fill=\"red\"/></svg>");
            // The size argument is null here, so the image keeps its pixel width of 8, checked
            // below.
            assertTrue(onEdt(() -> view.processImage(png, new Point2D.Double(500, 400), null)));
            assertTrue(onEdt(() -> view.processSVG(svg, new Point2D.Double(-50, 30), new Point2D.Double(40, 20))));

            final List<GxPrim> decorations = onEdt(() -> view.getDecorationChildren());
            assertEquals(2, decorations.size());
            // The two decorations are told apart only by type: the GxSVGImage is the SVG and the
            // other one is the PNG.
            final GxPrim image = decorations.stream().filter(p -> !(p instanceof GxSVGImage)).findFirst().get();
            final GxPrim picture = decorations.stream().filter(p -> p instanceof GxSVGImage).findFirst().get();
            assertEquals(new Point2D.Double(500, 400), image.getOffset());
            assertEquals(8, image.getWidth(), 1e-9);
            assertEquals(new Point2D.Double(-50, 30), picture.getOffset());
            assertEquals(40, picture.getWidth(), 1e-9);
            assertEquals(20, picture.getHeight(), 1e-9);
            // Behind the nodes means a lower index in the view's child list than the prim of each
            // unit node.
            onEdt(() -> {
                final List<GxPrim> layer = view.getChildrenReference();
                for (UnitNode node : view.getUnitNodes()) {
                    assertTrue(layer.indexOf(image) < layer.indexOf(node.getPrim()), "image behind the nodes");
                    assertTrue(layer.indexOf(picture) < layer.indexOf(node.getPrim()), "svg behind the nodes");
                }
            });
        } finally {
            onEdt(view::dispose);
        }
    }
}
