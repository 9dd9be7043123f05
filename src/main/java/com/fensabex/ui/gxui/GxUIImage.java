package com.fensabex.ui.gxui;

import com.bbg.jgx.core.GxImage;
import com.bbg.jgx.core.GxPath;
import com.bbg.jgx.core.GxText;
import com.bbg.jgx.event.GxInputEvent;
import com.fensabex.core.lib.Logging;
import com.fensabex.ui.workflow.Skin;

import java.awt.Color;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Shows a label and an image scaled into a 64x64 box (aspect kept), or a framed "no image"
 * placeholder. In user mode a click opens a file chooser; a picked image replaces the shown one
 * and the action listeners are told with "image changed".
 */
public class GxUIImage extends GxUIControl {

	private static final double BOX_SIZE = 64;
	private static final double GAP = 3;

	private Image image;
	private final GxText label;
	private final GxImage imagePrim;
	private final GxPath framePrim;
	private final GxText emptyText;

	public GxUIImage(Image _image, String _label) {
		super();

		label = new GxText(_label == null ? "" : _label, Skin.DEFAULT_SMALL_FONT, activeLabelColor);
		label.setPickable(false);
		addChild(label);

		framePrim = GxPath.createRectangle(0, 0, BOX_SIZE, BOX_SIZE);
		framePrim.setStroke(Skin.THIN_STROKE);
		framePrim.setStrokePaint(activeLabelColor);
		framePrim.setPaint(new Color(0, 0, 0, 0));
		framePrim.setPickable(false);
		addChild(framePrim);

		emptyText = new GxText("no image", Skin.DEFAULT_SMALL_FONT, activeLabelColor);
		emptyText.setPickable(false);
		addChild(emptyText);

		imagePrim = new GxImage();
		imagePrim.setPickable(false);
		addChild(imagePrim);

		setImage(_image);
	}

	/**
	 * Shows _image (null for none). Listeners are not told: this is how the port's value reaches
	 * the control.
	 */
	public void setImage(Image _image) {
		image = _image;
		boolean hasImage = image != null;
		framePrim.setVisible(!hasImage);
		emptyText.setVisible(!hasImage);
		imagePrim.setVisible(hasImage);
		if (hasImage) {
			imagePrim.setImage(image, true);
			double w = image.getWidth(null);
			double h = image.getHeight(null);
			if (w <= 0 || h <= 0) {
				// size not known yet: use the whole box
				w = BOX_SIZE;
				h = BOX_SIZE;
			}
			double scale = Math.min(BOX_SIZE / w, BOX_SIZE / h);
			imagePrim.setBounds(0, 0, w * scale, h * scale);
		}
		layout();
		invalidateLayout();
		repaint();
	}

	public Image getImage() {
		return image;
	}

	/**
	 * The label on top, the image or placeholder below it; the control takes its children's
	 * bounds.
	 */
	private void layout() {
		double top = label.getHeight() + GAP;
		label.setOffset(-label.getX(), -label.getY());
		framePrim.setOffset(-framePrim.getX(), top - framePrim.getY());
		emptyText.setOffset((BOX_SIZE - emptyText.getWidth()) / 2 - emptyText.getX(),
				top + (BOX_SIZE - emptyText.getHeight()) / 2 - emptyText.getY());
		imagePrim.setOffset(-imagePrim.getX(), top - imagePrim.getY());
		setBounds(getUnionOfChildrenBounds(null));
	}

	@Override
	protected void layoutChildren() {
		layout();
		super.layoutChildren();
	}

	@Override
	protected void onUserModeChanged() {
		Color c = userMode ? activeLabelColor : inactiveLabelColor;
		label.setTextPaint(c);
		emptyText.setTextPaint(c);
		framePrim.setStrokePaint(c);
	}

	@Override
	public void onMouseEvent(MouseEventType _type, GxInputEvent _event, boolean _insideControl) {
		if (_type == MouseEventType.CLICKED && _insideControl && userMode) {
			// Opened after the current event is handled.
			SwingUtilities.invokeLater(this::chooseImage);
		}
	}

	private void chooseImage() {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new FileNameExtensionFilter("Images", ImageIO.getReaderFileSuffixes()));
		if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File file = chooser.getSelectedFile();
		try {
			BufferedImage read = ImageIO.read(file);
			if (read == null) {
				Logging.error("not a readable image: " + file);
				return;
			}
			setImage(read);
			invokeActionListener(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "image changed"));
		} catch (IOException e) {
			Logging.logException(e);
		}
	}
}
