/*
 * Holds string values used as action commands on the ActionEvents that the controls send.
 */
package com.fensabex.ui.gxui;

public class GxUIActionEventType {
	
	
	public static final String BOOLEAN_CHANGED = "boolean changed";
	public static final String TEXTFIELD_SUBMITTED = "textfield submitted";
	public static final String TEXTFIELD_ENTERED = "textfield entered";
	public static final String ITEM_SELECTION_START = "item selection start";
	public static final String ITEM_SELECTED = "item selected";
	public static final String ITEM_SELECTION_CANCLED = "item selection canceled";
	/**
	 * GxUIButtonPopupMenu sends this when its "+" button is clicked.
	 */
	public static final String POPUP_BUTTON_FIRED = "popup button fired";
	
	

}
