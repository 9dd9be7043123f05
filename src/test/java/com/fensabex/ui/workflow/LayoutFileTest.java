/*
 * Checks that view layout survives saving and loading project files, and that stamps restore it.
 * One test changes node offset, z-order, collapse, selection, view scale and position, and the
 * display flags. It saves into a zip that already has another entry, disposes the view, loads the
 * file and checks every setting in a new view of the same workflow. The other tests check which
 * files each format class accepts, that decorations naming an unknown asset or an asset with no
 * media are skipped, and that unit and workflow stamps restore layout under new ids. Views are
 * collected in a shared list, and clean disposes them and clears the shared temp data.
 */
package com.fensabex.ui.workflow;

import static com.fensabex.UiTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.bbg.jgx.core.GxPrim;
import com.fensabex.core.app.fileio.IUIStamp;
import com.fensabex.core.app.fileio.OCStampCore;
import com.fensabex.core.app.fileio.OCZipFile;
import com.fensabex.core.app.fileio.Stamp;
import com.fensabex.core.workflow.model.Asset;
import com.fensabex.core.workflow.model.Project;
import com.fensabex.core.workflow.model.Unit;
import com.fensabex.core.workflow.model.Workflow;
import com.fensabex.example.ExampleWorkflow;
import com.fensabex.ui.OnCoreUIBase;
import com.fensabex.ui.workflow.fileio.OCPV1FormatUI;
import com.fensabex.ui.workflow.fileio.OCWV1FormatUI;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LayoutFileTest {
    @TempDir
    Path dir;
    /**
     * Views that clean disposes; view adds to it, and tests that open views another way add them
     * by hand.
     */
    private final List<VisualWorkflow> views = new ArrayList<>();

    /**
     * Runs both before and after each test, so each test starts with no leftover view or temporary
     * layout data, even when the one before it failed midway.
     */
    @BeforeEach
    @AfterEach
    void clean() {
        onEdt(() -> views.forEach(VisualWorkflow::dispose));
        views.clear();
        OnCoreUIBase.getInstance().clearTempData();
    }

    private VisualWorkflow view(Workflow _wf) {
        final VisualWorkflow v = open(_wf);
        views.add(v);
        return v;
    }

    /** Call on the EDT. */
    private static UnitNode node(VisualWorkflow _view, String _unit) {
        return _view.getUnitNodeOfUnit(unit(_view.getWorkflow(), _unit));
    }

    /**
     * Entries alternate between name and text: zip(f, "a", "x", "b", "y") writes entry a with x
     * and entry b with y, encoded as UTF-8. With an odd count, the read at i + 1 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static void zip(File _file, String... _entries) throws Exception {
        final Map<String, byte[]> map = new HashMap<>();
        for (int i = 0; i < _entries.length; i += 2) {
            map.put(_entries[i], _entries[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        new OCZipFile(_file).putAll(map);
    }

    @Test
    void savesTheLayoutAndRestoresItInANewView() throws Exception {
        final VisualWorkflow first = openExample();
        views.add(first);
        final Workflow wf = first.getWorkflow();
        // Every change here is checked after reload: Generator at 333,77 and in front, Missing
        // collapsed, only Viewer selected, scale 1.5, view at -12.5,40, dataflow shown, unwired
        // ports hidden, value labels on, cable highlight 2, view active.
        onEdt(() -> {
            node(first, "Generator").setOffset(333, 77);
            node(first, "Generator").getPrim().moveToFront();
            node(first, "Missing").setCollapsed(true);
            first.selectUnitNode(node(first, "Viewer"), false);
            first.setViewScale(1.5);
            first.setViewPosition(-12.5, 40);
            first.toggleDataflowVisualization();
            first.recalculateUnits(true);
            first.showPortValueLabels(true);
            first.setCableHighlight(2);
            first.setActive(true);
        });
        final File file = dir.resolve("p.ocp").toFile();
        // The zip already holds a core.json entry, so the assertion after save can show that
        // saving the layout leaves other entries untouched.
        zip(file, "core.json", "{}");
        assertTrue(OnCoreUIBase.getInstance().save(file.getPath()));
        assertEquals("{}", new OCZipFile(file).getAsString("core.json", StandardCharsets.UTF_8), "other entries kept");

        // The first view is disposed before loading, so the second view can get its layout only
        // from the file.
        onEdt(first::dispose);
        assertNotNull(OnCoreUIBase.getInstance().load(file.getPath()));
        // Loading also restores which visual workflow was active, matched by workflow id.
        assertEquals(wf.getUuid(), OnCoreUIBase.getInstance().getActiveVwf());
        final VisualWorkflow second = view(wf);
        // The nodes are sorted before the z-order check, which expects Generator, moved to front
        // before saving, to be last in getUnitNodes.
        onEdt(() -> OnCoreUIBase.getInstance().sortNodes(second));

        final UnitNode gen = onEdt(() -> node(second, "Generator"));
        assertEquals(new Point2D.Double(333, 77), onEdt(() -> gen.getPrim().getOffset()));
        assertTrue(onEdt(() -> node(second, "Missing").isCollapsed()));
        assertFalse(onEdt(() -> gen.isCollapsed()));
        assertTrue(onEdt(() -> node(second, "Viewer").isSelected()));
        assertFalse(onEdt(() -> gen.isSelected()));
        final List<UnitNode> nodes = onEdt(() -> second.getUnitNodes());
        assertSame(gen, nodes.get(nodes.size() - 1), "z-order");
        assertEquals(1.5, onEdt(() -> second.getViewScale()), 1e-9);
        assertEquals(-12.5, onEdt(() -> second.getViewPositionX()), 1e-9);
        assertEquals(40, onEdt(() -> second.getViewPositionY()), 1e-9);
        assertTrue(onEdt(() -> second.dataflowVisualizationShown()));
        // Hidden unwired ports come from recalculateUnits(true) before saving; cable labels stay
        // off because only value labels were turned on.
        assertTrue(onEdt(() -> second.isNonWiredHidden()));
        assertTrue(onEdt(() -> second.portValueLabelsShown()));
        assertFalse(onEdt(() -> second.portCableLabelsShown()));
        assertEquals(2, (int) onEdt(() -> second.getCableHighlight()));
        assertTrue(onEdt(() -> second.isActive()));
    }

    @Test
    void refusesFilesOfAnotherFormat() throws Exception {
        // The inputs are a plain text file, a path that does not exist, a zip with only core.json,
        // a zip marked as a workflow file, and a project zip that uses version and data entries.
        final OCPV1FormatUI project = new OCPV1FormatUI();
        final OCWV1FormatUI workflow = new OCWV1FormatUI();
        final File text = dir.resolve("t.ocp").toFile();
        Files.writeString(text.toPath(), "not a zip");
        final File ocw = dir.resolve("w.ocw").toFile();
        zip(ocw, "version.ui", "onCore Workflow File v1.0", "ui.json", "[]");
        final File legacy = dir.resolve("l.ocp").toFile();
        zip(legacy, "version", "on:core Project File v1.0", "data", "[]");
        final File empty = dir.resolve("e.ocp").toFile();
        zip(empty, "core.json", "{}");

        assertFalse(project.isOfFormat(text));
        assertFalse(project.isOfFormat(dir.resolve("none.ocp").toFile()));
        // A zip without a version marker is refused even though it ends in .ocp.
        assertFalse(project.isOfFormat(empty));
        assertFalse(project.isOfFormat(ocw));
        assertTrue(workflow.isOfFormat(ocw));
        assertTrue(project.isOfFormat(legacy));
        // The project format returns null for the workflow file. OnCoreUIBase.load returns null
        // for the text file and the unmarked zip, and a result for both marked files.
        assertNull(project.load(ocw));
        assertNull(OnCoreUIBase.getInstance().load(text.getPath()));
        assertNull(OnCoreUIBase.getInstance().load(empty.getPath()));
        assertNotNull(OnCoreUIBase.getInstance().load(ocw.getPath()));
        assertNotNull(OnCoreUIBase.getInstance().load(legacy.getPath()));
    }

    @Test
    void loadsDecorationsFromMediaAndSkipsAMissingAsset() throws Exception {
        final File file = dir.resolve("d.ocp").toFile();
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), "png", png);
        final Workflow wf = ExampleWorkflow.create();
        // The asset gone never gets a media entry, while pic is stored as media/pic.png further
        // down.
        final Project project = new Project(file);
        project.addAsset(new Asset<>("gone", "gone.png", null));
        project.addAsset(new Asset<>("pic", "pic.png", null));
        wf.setProject(project);
        // ui.json for this workflow lists three decorations: unknown names no asset, gone names an
        // asset with no media, and pic has position 5,6 and size 30,20. Only pic should come back,
        // with the stored size rather than its 4 by 4 pixels.
        zip(file, "version.ui", "on:core Project File v1.0", "ui.json", "[{\"id\":\"" + wf.getUuid()
                + "\",\"decoration\":[{\"id\":\"unknown\",\"x\":1},{\"id\":\"gone\",\"x\":2},"
                + "{\"id\":\"pic\",\"x\":5,\"y\":6,\"width\":30,\"height\":20}]}]");
        new OCZipFile(file).put("media/pic.png", png.toByteArray());

        // The load result is not checked; the test only needs the layout data the load leaves for
        // the view opened next.
        OnCoreUIBase.getInstance().load(file.getPath());
        final VisualWorkflow v = view(wf);
        final List<GxPrim> decorations = onEdt(() -> v.getDecorationChildren());
        assertEquals(1, decorations.size());
        assertEquals(new Point2D.Double(5, 6), decorations.get(0).getOffset());
        assertEquals(30, decorations.get(0).getWidth(), 1e-9);
        assertEquals(20, decorations.get(0).getHeight(), 1e-9);
    }

    @Test
    void stampsRestoreTheLayoutUnderNewIds() {
        final VisualWorkflow v = openExample();
        views.add(v);
        final Workflow wf = v.getWorkflow();
        final IUIStamp stamps = OCStampCore.getUIInterface();
        final Unit gen = unit(wf, "Generator");
        final Unit viewer = unit(wf, "Viewer");
        // The layout that gets stamped: Generator at 210,330 and collapsed, and view scale 0.75.
        onEdt(() -> {
            v.getUnitNodeOfUnit(gen).setOffset(210, 330);
            v.getUnitNodeOfUnit(gen).setCollapsed(true);
            v.setViewScale(0.75);
        });
        final Stamp units = new Stamp();
        stamps.stampUnitNodes(new ArrayList<>(List.of(gen, viewer)), units);
        final Stamp flows = new Stamp();
        // The second workflow has no view, which is the case the workflow stamp is expected to
        // leave out.
        stamps.stampVisualWorkflows(new ArrayList<>(List.of(wf, new Workflow(null, "No view"))), flows);

        // unit stamp: a mapped id goes to the new unit, an unmapped one is kept
        stamps.resolveUnitNodeStamp(units, new HashMap<>(Map.of(gen.getUuid(), "copy")));
        // The stamp was resolved with Generator's id mapped to "copy", so this unit's node is
        // expected to get Generator's offset 210,330 and its collapsed state.
        final Unit copy = new Unit("copy", "Copy");
        onEdt(() -> wf.addUnit(copy));
        final UnitNode copyNode = onEdt(() -> v.getUnitNodeOfUnit(copy));
        assertEquals(new Point2D.Double(210, 330), onEdt(() -> copyNode.getPrim().getOffset()));
        assertTrue(onEdt(() -> copyNode.isCollapsed()));
        final UnitNode viewerNode = onEdt(() -> node(v, "Viewer"));
        final Point2D viewerAt = onEdt(() -> viewerNode.getPrim().getOffset());
        // Viewer was not in the map, so its stamp stays under its own id. Moving it to 0,0 and
        // then resolving it must bring back its earlier offset.
        onEdt(() -> {
            viewerNode.setOffset(0, 0);
            OnCoreUIBase.getInstance().resolveNode(viewerNode);
        });
        assertEquals(viewerAt, onEdt(() -> viewerNode.getPrim().getOffset()));

        // workflow stamp (a workflow with no view left out): a mapped workflow id restores the new
        // view, an unmapped one is kept
        stamps.resolveVisualWorkflowStamp(flows, new HashMap<>());
        // Other has no stamp entry, so its new view keeps the default scale 1.0.
        final VisualWorkflow unmapped = view(new Workflow(null, "Other"));
        assertEquals(1.0, onEdt(() -> unmapped.getViewScale()), 1e-9);
        // With an empty map, the stamp of wf stays under wf's own id, so a new view of wf gets
        // scale 0.75.
        final VisualWorkflow kept = view(wf);
        assertEquals(0.75, onEdt(() -> kept.getViewScale()), 1e-9);
        final Workflow other = new Workflow(null, "Copy");
        // Now wf's id maps to other's id, so the view opened for other gets scale 0.75 instead.
        stamps.resolveVisualWorkflowStamp(flows, new HashMap<>(Map.of(wf.getUuid(), other.getUuid())));
        final VisualWorkflow mapped = view(other);
        assertEquals(0.75, onEdt(() -> mapped.getViewScale()), 1e-9);
    }
}
