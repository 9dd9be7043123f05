/*
 * Loads an SVG file through SvgUtils, rasterises it into the image shown by this GxImage, and
 * rasterises again at the new size when the bounds change. An optional watcher task compares the
 * file's modification time on each step. When the time differs, it reparses the file and redraws
 * at the bounds saved beforehand. The URL constructor uses only the URL's file part, so content
 * always loads from a local path.
 */
package com.fensabex.ui.util;

import com.bbg.jgx.core.GxImage;
import com.bbg.jgx.tasks.GxTask;
import com.fensabex.core.lib.Logging;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.apache.batik.gvt.GraphicsNode;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GxSVGImage extends GxImage {
	Document doc = null; 
	Element svg = null;
	File file;
	/**
	 * The modification time recorded at load; the watcher compares against it.
	 */
	long lastModified;
	SvgUtils.SvgRenderable svgRenderable;

	public GxSVGImage() {
		super();
	}

	public GxSVGImage(String _fileName) {
		super();
		setSVGImage(_fileName);
	}

	public GxSVGImage(File _file) {
		super();
		setSVGImage(_file);
	}

	public GxSVGImage(URL _url) {
		super();
		setSVGImage(_url);
	}

	@Override
	public void dispose() {
		doc = null;
		svg = null;
		file = null;
		svgRenderable = null;
		super.dispose();
	}

	public void setSVGImage(String _fileName) {
		setSVGImage(new File(_fileName));
	}

	public void setSVGImage(File _file) {
		file = _file;
		lastModified = _file.lastModified();
		doParse();
	}

	public void setSVGImage(URL _url) {
		setSVGImage(_url.getFile());
	}

	public File getFile() {
		return file;
	}

	public void installWatcher() {
		GxTask watcher = new GxTask(-1L, 2500L, 1000L);
		watcher.setObserver(new GxTask.GxTaskObserver() {
			@Override
			public void taskStarted(GxTask task) {
			}

			@Override
			public void taskStepped(GxTask task) {
				// Bounds are saved before doParse, which rasterises at the SVG's own size, so the
				// image can be redrawn at its previous size.
				if (file.lastModified() != lastModified) {
					final double x = getX();
					final double y = getY();
					final double w = getWidth();
					final double h = getHeight();
					lastModified = file.lastModified();
					doParse();
					internalUpdateBounds(x, y, w, h);
				}
			}

			@Override
			public void taskFinished(GxTask task) {
			}
		});
		this.addTask(watcher);
	}

	void doParse()
	{

		try {
			URL url = new URL("file://" + file.getAbsolutePath());
			
			SvgUtils.SvgRenderable parsed = SvgUtils.getSvgRenderable(url);
			// When parsing returns null, the previous renderable and image stay in place.
			if (parsed!=null)
			{
				svgRenderable = parsed;
				setImage(rasterize(svgRenderable.node, svgRenderable.width, svgRenderable.height));
			}
			else
			{
				Logging.error("could not parse svg: "+file.getName());
			}
			
		} catch (final Exception x) {
			Logging.logException(x);
		}
	}

	
	protected void internalUpdateBounds(double x, double y, double width, double height) {
		try {
			// Requires a successful earlier parse, because svgRenderable supplies the node.
			setImage(rasterize(svgRenderable.node, width, height), true, false);
		} catch (IOException e) {
			Logging.traceAndPrint("error rasterizing image", e);
		}
	}


	public BufferedImage rasterize(GraphicsNode svgNode, double _width, double _height) throws IOException {
		// Sizes are clamped to at least 1 pixel and truncated to int, so a requested 0.4 by 2.7
		// becomes 1 by 2.
		if (_width <= 1) _width = 1;
		if (_height <= 1) _height = 1;
		BufferedImage bimg = new BufferedImage((int) _width, (int) _height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bimg.createGraphics();
		AffineTransform xform = new AffineTransform();
		// fit into the available space..
		double hScale = _width / svgRenderable.width;
		double vScale = _height / svgRenderable.height;
		// Taking the smaller ratio keeps the aspect ratio and fits the drawing inside the image,
		// e.g. a 200x100 SVG in 100x100 gets scale 0.5 and fills the top 100x50.
		double scale = Math.min(vScale, hScale);
		xform.scale(scale, scale);
		svgNode.setTransform(xform);
		svgNode.paint(g);
		return bimg;
	}


}
