package com.fensabex.core.app.fileio;

/**
 * Keeps the UI stamp registered by the UI layer; the last registration wins. Null while the core
 * runs without a UI.
 */
public class OCStampCore {

    private static volatile IUIStamp uiInterface;

    public static void setUIInterface(IUIStamp _ui) {
        uiInterface = _ui;
    }

    public static IUIStamp getUIInterface() {
        return uiInterface;
    }
}
