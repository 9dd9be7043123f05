package com.fensabex.ui.gxext;

import com.bbg.jgx.core.GxPrim;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

/**
 * A soft glow in one colour around the silhouette of a source prim. The image is padded by twice
 * the radius on every side, so placing it at the source's offset minus 2 * radius lines the glow
 * up with the source.
 */
public class GxShadowPrim extends GxImageEffectPrim {

	private static final long serialVersionUID = 3032817450927617512L;
	private final Color color;
	private final int radius;

	public GxShadowPrim(GxPrim _source, Color _color, int _radius) {
		super(_source, makeShadow(_source.toImage(), _color, _radius));
		color = _color;
		radius = _radius;
	}

	/**
	 * Renders the glow again from the source's current look; the offset is kept, so callers
	 * relocate afterwards.
	 */
	public void updateShadow() {
		setImage(makeShadow(getSourcePrim().toImage(), color, radius), false);
	}

	/**
	 * The source drawn at (2r, 2r) in an image 4r larger, every pixel turned to _color keeping its
	 * alpha, then blurred with a Gaussian kernel of radius r. A missing source image gives a 1x1
	 * transparent image.
	 */
	static BufferedImage makeShadow(Image _source, Color _color, int _radius) {
		int r = Math.max(0, _radius);
		int w = _source == null ? -1 : _source.getWidth(null);
		int h = _source == null ? -1 : _source.getHeight(null);
		if (w <= 0 || h <= 0) {
			return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB_PRE);
		}
		int pad = 2 * r;
		// Premultiplied, so the blur does not mix the colour of transparent pixels into the edge.
		BufferedImage img = new BufferedImage(w + 2 * pad, h + 2 * pad, BufferedImage.TYPE_INT_ARGB_PRE);
		Graphics2D g = img.createGraphics();
		try {
			g.drawImage(_source, pad, pad, null);
			g.setComposite(AlphaComposite.SrcIn);
			g.setColor(_color);
			g.fillRect(0, 0, img.getWidth(), img.getHeight());
		} finally {
			g.dispose();
		}
		if (r == 0) {
			return img;
		}
		float[] weights = gaussian(r);
		BufferedImage horizontallyBlurred = new ConvolveOp(new Kernel(weights.length, 1, weights), ConvolveOp.EDGE_NO_OP, null)
				.filter(img, null);
		return new ConvolveOp(new Kernel(1, weights.length, weights), ConvolveOp.EDGE_NO_OP, null)
				.filter(horizontallyBlurred, null);
	}

	/** A normalised Gaussian of 2r+1 taps with sigma r/2. */
	private static float[] gaussian(int _radius) {
		float[] kernel = new float[2 * _radius + 1];
		double sigma = Math.max(0.5, _radius / 2.0);
		double sum = 0;
		for (int i = -_radius; i <= _radius; i++) {
			double v = Math.exp(-(i * i) / (2 * sigma * sigma));
			kernel[i + _radius] = (float) v;
			sum += v;
		}
		for (int i = 0; i < kernel.length; i++) {
			kernel[i] = (float) (kernel[i] / sum);
		}
		return kernel;
	}
}
