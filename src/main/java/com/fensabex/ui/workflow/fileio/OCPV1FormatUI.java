/*
 * Version 1.0 JSON form of the UI project format. It recognizes a file by the version entry inside
 * the zip and stores all visual workflows as one UTF-8 JSON array. Loading does not rebuild
 * workflows: each decoded entry is handed to the UI instance as temporary data, and an empty list
 * is returned.
 */
package com.fensabex.ui.workflow.fileio;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.base.Charsets;
import com.fensabex.core.app.fileio.OCZipFile;
import com.fensabex.core.lib.Logging;
import com.fensabex.ui.OnCoreUIBase;
import com.fensabex.ui.workflow.VisualWorkflow;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class OCPV1FormatUI extends FileFormatUI {
	OCPJSONV1UISerializerDeserializer jsonSandD = new OCPJSONV1UISerializerDeserializer();
	
	@Override
	public int getMajorFormatVersion() {
		return 1;
	}

	@Override
	public int getMinorFormatVersion() {
		return 0;
	}

	@Override
	public String getFormatType() {
		return OCPJSONV1UISerializerDeserializer.FORMAT;
	}

	@Override
	public boolean canLoadFrom() {
		return true; // XXX: true if we have a deserialize method for this format
	}

	@Override
	public boolean canSaveTo() {
		return true; // XXX: true if we have a serialize method to this format
	}

	@Override
	public boolean isOfFormat(final File _file) {
		try {
			var zipfile = new OCZipFile(_file);
			String versionString = null;
			// A plain version entry takes precedence; otherwise the entry suffixed with the
			// readable base type is read. The file matches only when that text begins with the
			// file magic.
			if(zipfile.exists("version")) {
				versionString = zipfile.getAsString("version", Charsets.UTF_8);
			} else {
				versionString = zipfile.getAsString("version." + getReadableBaseType(), Charsets.UTF_8);
			}
			if (versionString == null) {
				return false;
			}
			return versionString.startsWith(getFileMagic());
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public ArrayList<VisualWorkflow> deserialize(final byte[] _objectToLoad) {
		try {
			List<VisualWorkflowT> visualWorkflows = jsonSandD.deserializeVisualWorkflows(new String(_objectToLoad, Charsets.UTF_8));
			visualWorkflows.forEach(_visualWorkflowT -> OnCoreUIBase.getInstance().addTempVisualWorkflowData(_visualWorkflowT));
		} catch (IOException _e) {
			Logging.logException(_e);
		}
		// The empty list is returned even on success, so loaded data reaches the UI only through
		// addTempVisualWorkflowData; a parse error adds nothing.
		return new ArrayList<VisualWorkflow>();
	}

	@Override
	protected byte[] serialize(ArrayList<VisualWorkflow> _visualWorkflows) {
		// Both a null list and a JSON failure yield null instead of bytes.
		if (_visualWorkflows != null ) {
			try {
				String json = jsonSandD.serializeVisualWorkflows(_visualWorkflows);
				return json.getBytes(Charsets.UTF_8);
			} catch (JsonProcessingException _e) {
				Logging.logException(_e);
				return null;
			}
		} 
		return null;
	}

	@Override
	public void closeFile() {
	}
}
