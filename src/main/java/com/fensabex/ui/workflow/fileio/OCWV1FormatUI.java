/*
 * Reuses OCPV1FormatUI unchanged except for the workflow file suffix and magic string.
 */
package com.fensabex.ui.workflow.fileio;

public class OCWV1FormatUI extends OCPV1FormatUI {

	@Override
	public String getSuffix() {
		return "ocw";
	}

	@Override
	public String getFileMagic() {
		return "onCore Workflow File v";
	}
}
