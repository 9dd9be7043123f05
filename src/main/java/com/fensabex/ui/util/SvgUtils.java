/*
 * Loads SVG documents with Batik and turns them into Java2D output. getSvgRenderable parses a URL
 * into a GVT GraphicsNode plus its declared size; paintSvgRenderable draws that node at a position
 * and scale, and the renderToImage methods rasterise it into ARGB images. getImage instead parses,
 * trims and rasterises a file in one pass. Each loading call builds its own parser, user agent,
 * loader and bridge context. The transform-taking methods overwrite the transform stored on the
 * node they receive, and it stays there for later paints.
 */
package com.fensabex.ui.util;

import com.bbg.jgx.core.GxUnits;
import com.fensabex.core.lib.Logging;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.annotation.Nullable;
import javax.swing.ImageIcon;

import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.DocumentLoader;
import org.apache.batik.bridge.GVTBuilder;
import org.apache.batik.bridge.UserAgent;
import org.apache.batik.bridge.UserAgentAdapter;
import org.apache.batik.dom.svg.SAXSVGDocumentFactory;
import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.svg.SVGDocument;

public class SvgUtils {
    /**
     * Holds a built graphics tree with its size in screen pixels; width and height stay 0 unless
     * the root declares both.
     */
    public static class SvgRenderable {
        public GraphicsNode node;
        public double width, height;
    }

    @Nullable
    public static SvgRenderable getSvgRenderable(URL url) {
        SvgRenderable svg = null;
        try {
            String xmlParser = XMLResourceDescriptor.getXMLParserClassName();
            SAXSVGDocumentFactory df = new SAXSVGDocumentFactory(xmlParser);
            SVGDocument doc = df.createSVGDocument(url.toString());

            UserAgent userAgent = new UserAgentAdapter();
            DocumentLoader loader = new DocumentLoader(userAgent);
            BridgeContext ctx = new BridgeContext(userAgent, loader);
            // Dynamic state keeps the bridge context linked to the DOM after the build.
            ctx.setDynamicState(BridgeContext.DYNAMIC);

            GVTBuilder builder = new GVTBuilder();
            svg = new SvgRenderable();
            svg.node = builder.build(ctx, doc);

            Element root = doc.getDocumentElement();
            root.setAttributeNS(null, "text-rendering", "geometricPrecision");
            root.setAttributeNS(null, "shape-rendering", "geometricPrecision");
            root.setAttributeNS(null, "color-rendering", "optimizeQuality");
            root.setAttributeNS(null, "image-rendering", "optimizeQuality");
            String wstr = root.getAttributeNS(null, "width");
            String hstr = root.getAttributeNS(null, "height");

            // With either attribute missing, width and height keep their default of 0.
            if (!wstr.isEmpty() && !hstr.isEmpty()) {
                svg.width = GxUnits.convertToScreenPixels(wstr);
                svg.height = GxUnits.convertToScreenPixels(hstr);
            }
        } catch (Exception e) {
            // Any failure while parsing or building makes the method log and return null, even if
            // a renderable was already created.
            svg = null;
            Logging.traceAndPrint("error SVG rendering", e);
        }
        return svg;
    }

    /**
     * Generate a new image icon from an SVG file
     */
    @Nullable
    public static ImageIcon getImageIcon(URL url) {
        BufferedImage img = getImage(url);
        if (img != null) {
            return new ImageIcon(img);
        }
        return null;
    }

    /**
     * Generate a new BufferedImage from an SVG file
     */
    @Nullable
    public static BufferedImage getImage(URL url) {
        try {
            String parser = XMLResourceDescriptor.getXMLParserClassName();
            SAXSVGDocumentFactory f = new SAXSVGDocumentFactory(parser);
            SVGDocument doc = f.createSVGDocument(url.toString());

            UserAgent userAgent = new UserAgentAdapter();
            DocumentLoader loader = new DocumentLoader(userAgent);
            BridgeContext ctx = new BridgeContext(userAgent, loader);
            ctx.setDynamicState(BridgeContext.DYNAMIC);

            GVTBuilder builder = new GVTBuilder();

            // The rendering hints are written onto the root before the tree is built, so they are
            // present when the graphics nodes are created.
            Element svg = doc.getDocumentElement();
            svg.setAttributeNS(null, "text-rendering", "geometricPrecision");
            svg.setAttributeNS(null, "shape-rendering", "geometricPrecision");
            svg.setAttributeNS(null, "color-rendering", "optimizeQuality");
            svg.setAttributeNS(null, "image-rendering", "optimizeQuality");

            // Remove the nearest processing instruction before the root element:
            for (Node n = svg.getPreviousSibling(); n != null; n = n.getPreviousSibling()) {
                // Walks backwards through the document's top-level siblings of the root; if none
                // is a processing instruction the document is left unchanged.
                if (n.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
                    doc.removeChild(n);
                    break;
                }
            }

            // Remove the last <use> element of the root:
            for (Node n = svg.getLastChild(); n != null; n = n.getPreviousSibling()) {
                // Only direct children of the root are scanned, so a use element nested inside a
                // group stays in place.
                if (n.getNodeType() == Element.ELEMENT_NODE && n.getLocalName().equals("use")) {
                    svg.removeChild(n);
                    break;
                }
            }

            String wstr = svg.getAttributeNS(null, "width");
            String hstr = svg.getAttributeNS(null, "height");

            // The declared size becomes the output size; the int cast truncates, so 99.7 becomes
            // 99, and a size of 0 or less makes the BufferedImage constructor throw, which the
            // catch turns into null.
            double w = GxUnits.convertToScreenPixels(wstr);
            double h = GxUnits.convertToScreenPixels(hstr);

            // The tree is built only after the DOM edits above, so removed nodes never reach the
            // image.
            GraphicsNode svgNode = builder.build(ctx, doc);

            BufferedImage bimg = new BufferedImage((int) w, (int) h, BufferedImage.TYPE_INT_ARGB);

            Graphics2D g = bimg.createGraphics();
            svgNode.paint(g);

            return bimg;
        } catch (Exception x) {
            Logging.logException(x);
            return null;
        }
    }

    public static void paintSvgRenderable(Graphics2D g, SvgRenderable _svg, double x, double y, double scaleX, double scaleY) {
        // Replaces the node's transform rather than combining with it: scale first, then offset,
        // so scale 2 and offset (10, 5) put the SVG point (3, 4) at (16, 13).
        _svg.node.setTransform(new AffineTransform(scaleX, 0, 0, scaleY, x, y));
        try {
            _svg.node.paint(g);
        } catch (Exception e) {
            Logging.logException("error rendering svg! ", e);
        }
    }

    public static BufferedImage renderToImage(GraphicsNode _svgNode, int _width, int _height) {
        // Draws with whatever transform the node carries; anything outside the image bounds is
        // lost.
        BufferedImage bimg = new BufferedImage(_width, _height, BufferedImage.TYPE_INT_ARGB);

        Graphics2D g = bimg.createGraphics();
        _svgNode.paint(g);

        return bimg;
    }

    public static BufferedImage renderToImage(GraphicsNode _svgNode, int _width, int _height, AffineTransform _xform) {
        // The transform remains on the node, so a later plain renderToImage call reuses it.
        _svgNode.setTransform(_xform);
        return renderToImage(_svgNode, _width, _height);
    }

    public static BufferedImage renderToImageRotated(GraphicsNode _svgNode, int _width, int _height, double _rotDeg) {
        // The centre uses integer division, so a 15x10 image turns about (7, 5); parts may rotate
        // outside the image.
        return renderToImage(_svgNode, _width, _height, AffineTransform.getRotateInstance(Math.toRadians(_rotDeg), _width / 2, _height / 2));
    }

    public static ImageIcon renderToImageIcon(URL _url) {
        SvgRenderable svg = getSvgRenderable(_url);
        // The image is sized from the declared width and height, truncated to int.
        return new ImageIcon(renderToImage(svg.node, (int) svg.width, (int) svg.height));
    }

}
