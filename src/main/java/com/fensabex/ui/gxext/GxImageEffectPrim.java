/*
 * An image prim that follows another prim. It is built from the source's rendered image or from an
 * image passed in. It listens for "xfrm" property changes on the source and moves itself so that
 * its centre lines up with the source's centre plus a relative offset. The listener is registered
 * during construction; removeFromSource detaches it and attachToSource registers it again.
 */
package com.fensabex.ui.gxext;

import com.bbg.jgx.core.GxBounds2d;
import com.bbg.jgx.core.GxImage;
import com.bbg.jgx.core.GxPrim;

import java.awt.Image;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class GxImageEffectPrim extends GxImage {

	private static final long serialVersionUID = -7425181944684214973L;
	private GxPrim sourcePrim;
	private PropertyChangeListener sourceListener;

	private double relX;
	private double relY;

	public GxImageEffectPrim(GxPrim _sourcePrim) {
		this(_sourcePrim, _sourcePrim.toImage());
	}

	public GxImageEffectPrim(GxPrim _sourcePrim, Image _image) {
		super(_image);
		init(_sourcePrim);
	}

	public GxPrim getSourcePrim(){ return sourcePrim; }

	private void init(GxPrim _sourcePrim) {
		sourcePrim = _sourcePrim;
		sourceListener = new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				relocate();
			}

		};
		setPickable(false);
		//disable picking the effect prim

		attachToSource();
	}

	public void attachToSource() {
		sourcePrim.addPropertyChangeListener("xfrm", sourceListener);
	}

	public void removeFromSource() {
		sourcePrim.removePropertyChangeListener("xfrm", sourceListener);
	}

	public void setRelativeOffset(double _x, double _y) {
		relX = _x;
		relY = _y;
		relocate();
	}

	public void relocate() {
		Point2D sourceCenter = sourcePrim.getCenterOffset();
		Point2D ownCenter = getCenterOffset();

		GxBounds2d sourceBounds = sourcePrim.getGlobalBounds();

		// Example: source bounds x 100, source centre offset 50, own centre offset 10 and relX 5
		// give x = 100 + (50 − 10) + 5 = 145.
		double x = sourceBounds.x + ((sourceCenter.getX() - ownCenter.getX()) + relX);
		double y = sourceBounds.y + ((sourceCenter.getY() - ownCenter.getY()) + relY);
		setOffset(x, y);
	}
}
