package com.fensabex.core.app.fileio;

/**
 * A copy/paste or duplicate snapshot. The UI adds its layout JSON here (see IUIStamp); the UI
 * string is null when the UI added nothing.
 */
public class Stamp {

    private String uiData;

    public void setUiData(String _json) {
        uiData = _json;
    }

    public String getUIString() {
        return uiData;
    }
}
