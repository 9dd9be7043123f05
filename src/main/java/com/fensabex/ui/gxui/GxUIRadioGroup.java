/*
 * Keeps a set of radio buttons with exactly one checked. Adding a button links it back to the
 * group, and a button that becomes checked makes the group uncheck the others.
 */
package com.fensabex.ui.gxui;

import com.bbg.jgx.core.GxPrim;

import java.util.ArrayList;
import java.util.List;

class GxUIRadioGroup extends GxPrim {

	final private  List<GxUIRadioButton> buttons = new ArrayList<GxUIRadioButton>();
	
	public GxUIRadioGroup() {
		//nothing
	}
	
	void addRadioButton(GxUIRadioButton _button){
		if(!buttons.contains(_button)) {
			buttons.add(_button);
			_button.addToGroup(this);
			checkForMultipleChecked();
		}
		
	}
	
	/**
	 * Keeps the first checked button; from the second checked one on, that button and each later
	 * one are unchecked. If none is checked, the first is checked.
	 */
	private void checkForMultipleChecked(){
		int checkedCount = 0; 
		
		for (GxUIRadioButton button : buttons) {
			if(button.getIsChecked()) checkedCount++;
			if(checkedCount>1) button.setCheck( false );
		}
		if(checkedCount == 0){
			buttons.get(0).setCheck( true );
		}
	}
	
	void toggleButton(GxUIRadioButton _button) {
		if(_button.isChecked){
			for (GxUIRadioButton button : buttons) {
				if(!button.equals( _button )) button.setCheck( false );
			}
		}
		
	}

	
}
