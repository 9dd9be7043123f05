/*
 * Base for UI-type project file formats that load and save a list of visual workflows, with the
 * ocp suffix and magic text fixed and all three load and save hooks left empty.
 */
package com.fensabex.ui.workflow.fileio;

import com.fensabex.core.app.fileio.FileFormat;
import com.fensabex.ui.workflow.VisualWorkflow;

import java.io.File;
import java.util.ArrayList;

public abstract class FileFormatUI extends FileFormat<ArrayList<VisualWorkflow>> {

	@Override
	public BaseType getBaseType() {
		return BaseType.UI;
	}
	
	public FileFormatUI() {
		// The raw Class cast lets ArrayList.class stand for the generic list type the superclass
		// expects.
		super((Class) ArrayList.class);
	}

	@Override
	public String getSuffix() {
		return "ocp";
	}

	@Override
	public String getFileMagic() {
		return "on:core Project File v";
	}
	
	@Override
	protected void setObjectDataBeforeSave(ArrayList<VisualWorkflow> _objectToSave, File _file) {
		// NO OP
	}
	
	@Override
	protected void setObjectDataAfterFileSave(ArrayList<VisualWorkflow> _objectToSave, File _file) {
		// NO OP
	}
	
	@Override
	protected void afterObjectLoad(ArrayList<VisualWorkflow> _loadedObject, File _file) {
		// NO OP
	}
}
