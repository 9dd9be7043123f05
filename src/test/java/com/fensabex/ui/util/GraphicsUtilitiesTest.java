/*
 * Covers SVG loading and file watching, descriptor-to-prim conversion, cable routing with
 * LayoutParams persistence, and image effect prims. The SVG tests write a 40×20 single-colour
 * rectangle into a JUnit temp directory and inspect pixels of the rendered images, masking off
 * alpha where only colour matters. LineParser builds a fixed descriptor tree from a string, so
 * GxGraphicsAuxiliary can be checked without reading a graphics file. The cable test switches the
 * static LayoutParams routing style, reads the generated path segment by segment, and restores the
 * statics in a finally block.
 */
package com.fensabex.ui.util;

import static com.fensabex.UiTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.bbg.jgx.core.GxPath;
import com.bbg.jgx.core.GxPrim;
import com.bbg.jgx.swing.GxCanvas;
import com.fensabex.ui.gxext.GxImageEffectPrim;
import com.fensabex.ui.gxext.GxShadowPrim;
import com.fensabex.ui.parsing.ExtendedPath;
import com.fensabex.ui.parsing.GxGraphicsAuxiliary;
import com.fensabex.ui.parsing.GxGraphicsParser;
import com.fensabex.ui.parsing.PrimDescriptors.AbstractGxPrimDescriptor;
import com.fensabex.ui.parsing.PrimDescriptors.GxPathDescriptor;
import com.fensabex.ui.parsing.PrimDescriptors.GxPrimDescriptor;
import com.fensabex.ui.workflow.LayoutParams;

import java.awt.Color;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GraphicsUtilitiesTest {

    @TempDir
    Path dir;

    /**
     * Writes an SVG whose one rect fills the whole 40×20 canvas with the given fill, and returns
     * it as a File.
     */
    private File svg(String _name, String _fill) throws Exception {
        Path p = dir.resolve(_name);
        Files.writeString(p, "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"40\" height=\"20\">"
                + "<rect x=\"0\" y=\"0\" width=\"40\" height=\"20\" fill=\"" + _fill + "\"/></svg>");
        return p.toFile();
    }

    /**
     * Drops the alpha byte so colours compare as 0xRRGGBB.
     */
    private static int rgb(BufferedImage _img, int _x, int _y) {
        return _img.getRGB(_x, _y) & 0xffffff;
    }

    @Test
    void svgRendersAsImageIconAndRotated() throws Exception {
        URL url = svg("red.svg", "#ff0000").toURI().toURL();
        BufferedImage img = SvgUtils.getImage(url);
        assertEquals(40, img.getWidth());
        assertEquals(20, img.getHeight());
        // Pixel (10,10) lies inside the rect, so it carries the fill colour.
        assertEquals(0xff0000, rgb(img, 10, 10));
        assertEquals(40, SvgUtils.getImageIcon(url).getIconWidth());
        SvgUtils.SvgRenderable r = SvgUtils.getSvgRenderable(url);
        assertEquals(40, r.width, 1e-9);
        assertEquals(20, r.height, 1e-9);
        // Renders into a 40×40 image rotated by 90 degrees; the test expects red at (30,30) and a
        // fully transparent pixel (alpha 0) at (10,30).
        BufferedImage rotated = SvgUtils.renderToImageRotated(r.node, 40, 40, 90);
        assertEquals(0xff0000, rgb(rotated, 30, 30));
        assertEquals(0, rotated.getRGB(10, 30) >>> 24);

        Path bad = dir.resolve("bad.svg");
        Files.writeString(bad, "this is not svg");
        // Unparseable content gives null from both loaders rather than an exception.
        assertNull(SvgUtils.getSvgRenderable(bad.toUri().toURL()));
        assertNull(SvgUtils.getImage(bad.toUri().toURL()));
    }

    @Test
    void svgImageReloadsWhenTheFileChanges() throws Exception {
        File file = svg("watched.svg", "#ff0000");
        GxCanvas canvas = newCanvas();
        GxSVGImage image = onEdt(() -> {
            GxSVGImage i = new GxSVGImage(file);
            canvas.getLayer().addChild(i);
            // The watcher is installed after the image has joined the canvas.
            i.installWatcher();
            return i;
        });
        assertEquals(0xff0000, rgb((BufferedImage) image.getImage(), 5, 5));
        String good = Files.readString(file.toPath()).replace("#ff0000", "#0000ff");
        // a file caught mid-write: the previous image stays and the watcher goes on
        Files.writeString(file.toPath(), "this is not svg");
        // Moving lastModified 10 s ahead gives a timestamp that differs from the recorded one,
        // even on file systems with coarse timestamp resolution.
        assertTrue(file.setLastModified(file.lastModified() + 10_000));
        long end = System.currentTimeMillis() + 8000;
        // Polls for up to 8 s until the image records the new timestamp, which shows the watcher
        // saw the broken file; the red image must still be in place.
        while (onEdt(() -> image.lastModified) != file.lastModified() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals(0xff0000, rgb((BufferedImage) onEdt(image::getImage), 5, 5));
        // good is the original text with a blue fill, captured before the broken write.
        Files.writeString(file.toPath(), good);
        assertTrue(file.setLastModified(file.lastModified() + 10_000));
        end = System.currentTimeMillis() + 8000;
        // Polls for up to 8 s for the blue reload; the width check confirms the full 40-wide image
        // was rendered.
        while (rgb((BufferedImage) onEdt(image::getImage), 5, 5) != 0x0000ff && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        BufferedImage now = (BufferedImage) onEdt(image::getImage);
        assertEquals(0x0000ff, rgb(now, 5, 5));
        assertEquals(40, now.getWidth());
    }

    /**
     * Parser subclass that reads the string as space-separated number pairs instead of a graphics
     * file. The first pair is a relative move and each later pair a relative line, drawn in blue
     * under a 50×30 green root named "root".
     */
    static class LineParser extends GxGraphicsParser {
        LineParser(String _data) {
            super(_data);
            GxPrimDescriptor root = new GxPrimDescriptor();
            root.setName("root");
            root.setWidth(50);
            root.setHeight(30);
            root.setFillColor(Color.green);
            String[] n = _data.split(" ");
            ExtendedPath path = new ExtendedPath();
            path.rMoveTo(Float.parseFloat(n[0]), Float.parseFloat(n[1]));
            for (int i = 2; i < n.length; i += 2) {
                path.rLineTo(Float.parseFloat(n[i]), Float.parseFloat(n[i + 1]));
            }
            GxPathDescriptor line = new GxPathDescriptor(Color.blue, path);
            line.setName("line");
            root.addChildPrimDescriptor(line);
            setTopLevelPrimDescriptor(root);
        }
    }

    @Test
    void descriptorTreeBecomesPrims() {
        // "2 3 10 0 0 5" moves to (2,3), then draws lines to (12,3) and (12,8), so the path bounds
        // are x 2, y 3, width 10 and height 5.
        GxPrim root = onEdt(() -> new GxGraphicsAuxiliary(new LineParser("2 3 10 0 0 5")).parseToPrim());
        assertEquals("root", root.getName());
        assertEquals(Color.green, root.getPaint());
        assertEquals(50, root.getWidth(), 1e-9);
        assertEquals(1, root.getChildrenCount());
        GxPath line = (GxPath) root.getChild(0);
        assertEquals("line", line.getName());
        assertEquals(new java.awt.geom.Rectangle2D.Double(2, 3, 10, 5), line.getBounds().getBounds2D());

        // A top-level descriptor of an anonymous type makes parseToPrim return null.
        GxGraphicsParser unknown = new GxGraphicsParser(null) { };
        unknown.setTopLevelPrimDescriptor(new AbstractGxPrimDescriptor() { });
        assertNull(new GxGraphicsAuxiliary(unknown).parseToPrim());
    }

    /**
     * Flattens the cable path into entries of [segment type, first x, first y, c[4]]. c[4] is the
     * third x of a cubic segment; the array starts zeroed and is reused, and move and line
     * segments do not write index 4, so a path of only moves and lines keeps it at 0.
     */
    private static List<double[]> segments(Cable _cable) {
        List<double[]> out = new ArrayList<>();
        PathIterator it = _cable.getPathReference().getPathIterator(null);
        double[] c = new double[6];
        while (!it.isDone()) {
            int type = it.currentSegment(c);
            out.add(new double[] { type, c[0], c[1], c[4] });
            it.next();
        }
        return out;
    }

    @Test
    void cablesFollowTheRoutingStyleAndSettingsPersist() throws Exception {
        String style = LayoutParams.routingStyle;
        int minor = LayoutParams.minorHSpacing;
        Color major = LayoutParams.majorPaint;
        boolean snap = LayoutParams.snapTo;
        // A uniquely named user preferences node, removed in finally, keeps the save/load check
        // apart from other settings.
        Preferences prefs = Preferences.userRoot().node("fensabex-test-tc-" + System.nanoTime());
        try {
            LayoutParams.routingStyle = "Orthogonal";
            Cable right = onEdt(() -> new Cable(new Point2D.Double(0, 0), new Point2D.Double(200, 50), Color.red));
            List<double[]> s = segments(right);
            // Orthogonal routing forward from (0,0) to (200,50) gives a move and three lines, with
            // the middle corner at x 100, halfway across.
            assertEquals(4, s.size());
            assertTrue(s.stream().skip(1).allMatch(seg -> seg[0] == PathIterator.SEG_LINETO));
            assertArrayEquals(new double[] { PathIterator.SEG_LINETO, 100, 50, 0 }, s.get(2));
            // A target behind and below the source gives six segments, with segment 3 at y 20,
            // halfway down the 40 drop.
            Cable back = onEdt(() -> new Cable(new Point2D.Double(0, 0), new Point2D.Double(-20, 40), Color.red));
            s = segments(back);
            assertEquals(6, s.size());
            assertArrayEquals(new double[] { PathIterator.SEG_LINETO, -52, 20, 0 }, s.get(3));

            LayoutParams.routingStyle = "Bezier";
            // calculatePath recomputes an existing cable under the current style. In Bezier mode
            // segment 1 is a cubic whose first control x is 0.35 × 20 × 4.75 = 33.25, and passing
            // true changes it to −7.
            onEdt(() -> back.calculatePath(false));
            s = segments(back);
            assertEquals(PathIterator.SEG_CUBICTO, (int) s.get(1)[0]);
            assertEquals(0.35 * 20 * 4.75, s.get(1)[1], 1e-9);
            onEdt(() -> back.calculatePath(true));
            assertEquals(-7, segments(back).get(1)[1], 1e-9);

            LayoutParams.routingStyle = "Orthogonal";
            LayoutParams.minorHSpacing = 21;
            LayoutParams.majorPaint = new Color(1, 2, 3, 4);
            LayoutParams.snapTo = false;
            // Saves four settings, scrambles them, then loads them back to show that the round
            // trip restores each one.
            LayoutParams.save(prefs);
            LayoutParams.routingStyle = "Bezier";
            LayoutParams.minorHSpacing = 5;
            LayoutParams.majorPaint = Color.white;
            LayoutParams.snapTo = true;
            LayoutParams.load(prefs);
            assertEquals("Orthogonal", LayoutParams.routingStyle);
            assertEquals(21, LayoutParams.minorHSpacing);
            assertEquals(new Color(1, 2, 3, 4), LayoutParams.majorPaint);
            assertFalse(LayoutParams.snapTo);
            // An unknown stored style loads as Bezier, and a missing spacing key leaves the
            // current value of 9 in place.
            prefs.put("wireStyle", "Zigzag");
            prefs.remove("gridMinorHSpacing");
            LayoutParams.minorHSpacing = 9;
            LayoutParams.load(prefs);
            assertEquals("Bezier", LayoutParams.routingStyle);
            assertEquals(9, LayoutParams.minorHSpacing);
        } finally {
            prefs.removeNode();
            LayoutParams.routingStyle = style;
            LayoutParams.minorHSpacing = minor;
            LayoutParams.majorPaint = major;
            LayoutParams.snapTo = snap;
        }
    }

    @Test
    void effectPrimsFollowTheirSource() {
        GxCanvas canvas = newCanvas();
        onEdt(() -> {
            GxPath source = GxPath.createRectangle(0, 0, 20, 10);
            source.setPaint(Color.black);
            canvas.getLayer().addChild(source);
            source.setOffset(50, 50);
            // A white shadow of source with parameter 2. Its image is 8 pixels wider than the
            // source's own image, white at the centre and transparent at the corner.
            GxShadowPrim shadow = new GxShadowPrim(source, Color.white, 2);
            canvas.getLayer().addChild(shadow);
            assertEquals(source.toImage().getWidth(null) + 8, shadow.getImage().getWidth(null));
            BufferedImage glow = (BufferedImage) shadow.getImage();
            assertEquals(0xffffff, glow.getRGB(glow.getWidth() / 2, glow.getHeight() / 2) & 0xffffff);
            assertEquals(0, glow.getRGB(0, 0) >>> 24);
            // After relocate the shadow tracks the source: moving the source by (+30, −5) moves
            // the shadow by the same amount.
            shadow.relocate();
            Point2D before = shadow.getOffset();
            source.setOffset(80, 45);
            assertEquals(before.getX() + 30, shadow.getXOffset(), 1e-9);
            assertEquals(before.getY() - 5, shadow.getYOffset(), 1e-9);
            // The relative offset adds 4 to x on top of the tracked position.
            shadow.setRelativeOffset(4, 0);
            assertEquals(before.getX() + 34, shadow.getXOffset(), 1e-9);

            GxImageEffectPrim copy = new GxImageEffectPrim(source);
            copy.relocate();
            double x = copy.getXOffset();
            // removeFromSource detaches the copy, so moving the source to (0,0) leaves the copy in
            // place. The shadow follows the source's −80 in x and ends at before.x − 50 + 4.
            copy.removeFromSource();
            source.setOffset(0, 0);
            assertEquals(x, copy.getXOffset(), 1e-9);
            assertEquals(before.getX() - 50 + 4, shadow.getXOffset(), 1e-9);
        });
    }
}
