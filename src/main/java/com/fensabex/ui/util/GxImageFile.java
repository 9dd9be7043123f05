/*
 * A GxImage that also keeps the File it came from, passing the file's absolute path to the
 * superclass.
 */
package com.fensabex.ui.util;

import com.bbg.jgx.core.GxImage;

import java.awt.Image;
import java.io.File;

public class GxImageFile extends GxImage
{
	private static final long serialVersionUID = -7882638292288298800L;
	
	private final File file;
	
	public GxImageFile(Image _image, File _file)
	{
		super(_image, _file.getAbsolutePath());
		file = _file;
	}
	
	public File getFile()
	{
		return file;
	}
}
