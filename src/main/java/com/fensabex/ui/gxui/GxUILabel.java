/*
 * Shows a text primitive and, on a double-click while editable, swaps it for a Swing text field
 * seeded with the current text. Enter, Tab or focus loss commit through finishEditing; Escape
 * closes through hideEditor alone. While the editor is open, isActive and the current key handler
 * make the inherited key dispatcher consume every key event and redispatch it to the field.
 * hideEditor removes the editor, clears the key handler, and shows the text again.
 */
package com.fensabex.ui.gxui;

import com.bbg.jgx.core.GxText;
import com.bbg.jgx.event.GxInputEvent;
import com.bbg.jgx.swing.GxSwingAdapter;
import com.fensabex.ui.workflow.Skin;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;

/**
 * a text label that can be edited by a double click
 */
public class GxUILabel extends GxUIControl implements ActionListener {

	private GxText textPrim;
	private JTextField textField;
	private GxSwingAdapter swingPrim;
	/**
	 * May be null; each call on it is guarded.
	 */
	private EditListener editListener;
	/**
	 * Chooses whose bounds layoutChildren copies: the editor's while it exists, otherwise the
	 * text's.
	 */
	private boolean isEditing;
	private boolean isEditable;

	public interface EditListener {
		public void onStartTextEditing();
		public void onCancelTextEditing();
	}

	/**
	 * creates a label
	 * @param _editListener
	 * @param _content
	 */
	public GxUILabel(EditListener _editListener, String _content) {
		super();
		this.editListener=_editListener;

		textPrim = new GxText(_content, Skin.DEFAULT_SMALL_FONT, Skin.NAME_ENABLED_COLOR);
		textPrim.setPickable(false);
		addChild(textPrim);

		this.isEditable=true;
	}

	public void dispose() {
		super.dispose();
		textPrim = null;
		textField = null;
		swingPrim = null;
		editListener = null;
	}


	/**
	 * is the label editable
	 * @return
	 */
	public boolean isEditable() {
		return isEditable;
	}


	/**
	 * sets whether the label is editable
	 * @param _isEditable
	 */
	public void setEditable(boolean _isEditable) {
		this.isEditable=_isEditable;
		// Switching user mode with editability attaches or detaches the mouse handler and key
		// dispatcher, so a non-editable label receives no double-clicks.
		this.setUserMode(isEditable);
		this.setPickable(this.isEditable);
	}


	@Override
	protected void onUserModeChanged() {

	}

	protected void layoutChildren() {
		if (isEditing && swingPrim != null) {
			this.setBounds(swingPrim.getBounds());
		} else if (textPrim != null) {
			this.setBounds(textPrim.getBounds());
		}
		super.layoutChildren();
	}

	/*
	 * (non-Javadoc)
	 * @see com.fensabex.ui.gxui.GxUIControl#onMouseEvent(com.fensabex.ui.gxui.GxUIControl.MouseEventType, com.bbg.jgx.event.GxInputEvent, boolean)
	 */
	@Override
	public void onMouseEvent(MouseEventType _type, GxInputEvent _event, boolean _insideControl) {
		
		// The swingPrim check stops further double-clicks from opening a second editor while one
		// is shown.
		if (_insideControl && _event.getClickCount() == 2 && this.isEditable && swingPrim== null) {
			
			this.isActive = true;

			// callback to start editing
			if(editListener!=null) editListener.onStartTextEditing();

			isEditing = true;
			textPrim.setVisible(false);

			textField= new JTextField(getText()) {
				@Override
				protected void processFocusEvent(FocusEvent e) {
					super.processFocusEvent(e);
					// The null check below skips focus loss after hideEditor has cleared
					// textField, so closing the editor does not finish twice.
					if (e.getID() == FocusEvent.FOCUS_GAINED){
							this.selectAll();
					}
					else if (e.getID() == FocusEvent.FOCUS_LOST && textField != null){
							finishEditing();
					}
				}
			};

			// Without this, Tab would move focus instead of reaching the key listener.
			this.textField.setFocusTraversalKeysEnabled(false);
			this.textField.addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {

					if(e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_TAB) {
						finishEditing();
					}

					else if(e.getKeyCode() == KeyEvent.VK_ESCAPE) {
						// Typed text is discarded and no action event is fired.
						hideEditor();
					}
				}
			});
			swingPrim = new GxSwingAdapter(textField);
			swingPrim.setBounds(this.getBounds());
			addChild(swingPrim);
			textField.addActionListener(this);
			textField.requestFocusInWindow();
			layoutChildren();
			setCurrentKeyHandler(textField);
			
		}
	}


	/**
	 * returns the label text
	 * @return the text
	 */
	public String getText() {
		return textPrim.getText();
	}

	public void setText(String _text) {
		textPrim.setText(_text);
	}

	/**
	 * finishes the editing and updates the text
	 */
	void finishEditing() {

		if(isEditable) {
			String text=this.textField.getText();

			// An emptied field keeps the old text and fires nothing; for example, clearing "abc"
			// and pressing Enter leaves "abc".
			if(!text.isEmpty()) {
				setText(text);
				// notify the action listener
				invokeActionListener(new ActionEvent(this, ActionEvent.ACTION_PERFORMED,GxUIActionEventType.TEXTFIELD_SUBMITTED));
			}
		}

		// hide the editor
		hideEditor();
		this.isEditing = false;
		layoutChildren();
	}

	/**
	 * hide the editor textfield
	 */
	private void hideEditor() {

		// Called on every close, including a successful commit.
		if(editListener!=null) editListener.onCancelTextEditing();

		removeChild(swingPrim);
		removeCurrentKeyHandler();
		this.swingPrim=null;
		this.textField=null;

		textPrim.setVisible(true);

		this.isActive =false;
	}
	/**
	 * text field edit complete
	 */
	public void actionPerformed(ActionEvent ev) {
		// Enter reaches the key listener first, which has already closed the editor.
		if (textField != null)
			this.finishEditing();
	}

	public void setEditListener(EditListener _editListener) {
		this.editListener=_editListener;
	}

}
