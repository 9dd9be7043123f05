/*
 * Shared font and colour constants: a plain 14-point font chosen by family name, plus alert, info,
 * background and label colours for the active, inactive and highlighted states.
 */
package com.fensabex.ui.gxui;

import java.awt.Color;
import java.awt.Font;

public class GxColor {

	public static final String fontName = "FiraSans-Light";
	public static final int fontSize = 14;
	/**
	 * If the named family is not installed, AWT falls back to a default font family.
	 */
	public static final Font font = new Font(fontName, Font.PLAIN, fontSize);
	public static final Color activeAlertColor = new Color(0xEB, 0x2A, 0x00);

	public static final Color activeBgColor = new Color(0x00, 0x00, 0x00);
	public static final Color inactiveBgColor = new Color(0x00, 0x00, 0x00);
	public static final Color highlightBgColor = new Color(0x00, 0xDC, 0xE1);
	public static final Color activeLabelColor = new Color(0x00, 0xE6, 0xEB);
	public static final Color inactiveLabelColor = new Color(0x00, 0x9C, 0xA6);
	public static final Color highlightLabelColor = new Color(0x00, 0x00, 0x00);
	public static final Color activeInfoColor = new Color(0xEB, 0xB8, 0x00);

}
