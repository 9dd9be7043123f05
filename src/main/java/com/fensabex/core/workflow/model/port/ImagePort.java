/*
 * Holds an IMAGE-typed value that starts as null, with typed accessors where setting notifies
 * observers; its text form is the image's pixel size.
 */
package com.fensabex.core.workflow.model.port;

import com.fensabex.core.workflow.model.Port;
import com.fensabex.core.workflow.model.VariableType;

import java.awt.Image;

/**
 * An IMAGE port.
 */
public class ImagePort extends Port<Image> {

    public ImagePort(String _name) {
        super(_name, VariableType.IMAGE, null);
    }

    public Image getImageValue() {
        return get();
    }

    /** Stores the image and sends VALUE_CHANGED. */
    public void setImageValue(Image _image) {
        setAndNotify(_image);
    }

    @Override
    protected String toText(Image _image) {
        // AWT reports -1 for a size not yet known, so an image still loading reads as "-1 x -1".
        return _image.getWidth(null) + " x " + _image.getHeight(null);
    }
}
