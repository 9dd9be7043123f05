/*
 * Shows a one-line value, optionally prefixed by a label, inside a fixed 150 by 16 outlined box,
 * and swaps in a Swing text field to edit it. A double-click inside calls focusControl, which
 * hides the drawn text, builds a JTextField or JPasswordField over the box, notifies the
 * EditListener and fires TEXTFIELD_ENTERED. Enter, Tab or focus loss commits through
 * finishEditing, which stores the text, fires TEXTFIELD_SUBMITTED and calls hideEditor. Escape
 * calls hideEditor alone, leaving the stored text unchanged. hideEditor removes the Swing field,
 * restores the drawn text and passes a focus hint to the listener.
 */
package com.fensabex.ui.gxui;

import com.bbg.jgx.core.GxClip;
import com.bbg.jgx.core.GxText;
import com.bbg.jgx.event.GxInputEvent;
import com.bbg.jgx.swing.GxSwingAdapter;
import com.fensabex.ui.workflow.PinLabel;
import com.fensabex.ui.workflow.Skin;

import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.BorderFactory;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class GxUITextField extends GxUIControl implements ActionListener {

    /**
     * String used to show password fields
     */
    private static final String pwBullets = "\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022";
    /**
     * Fixed at construction; it selects the bullet string for display and a JPasswordField for
     * editing.
     */
    private final boolean isPassword;
    /**
     * Shape used to show border of the text area
     */
    static final Shape SHAPE = new Rectangle2D.Float(0, 0, 150, 16);
    private GxClip clipPrim;
    private GxText textPrim;
    private String content;
    /**
     * The display form produced by PinLabel.trimStringForDisplay; getText still returns the full
     * content.
     */
    private String displayContent;
    /**
     * Set only in the constructor and not by setText, so a failed edit reverts to the constructor
     * value, not to the last committed one.
     */
    private String initialContent;
    private GxSwingAdapter swingPrim;
    private JTextField textField;
    private EditListener editListener;
    private boolean hasLabel = true;
    private String label;
    /**
     * When set, gaining focus keeps the current selection instead of selecting all, and the plain
     * text field does not commit on focus loss.
     */
    private boolean retainFocus;

    public GxUITextField(EditListener _editListener, String _label, String _content,
                         boolean _isPassword) {

        this.editListener = _editListener;
        this.label = _label;
        this.content = _content;
        this.isPassword = _isPassword;
        this.displayContent = PinLabel.trimStringForDisplay(this.content);

        this.initialContent = _content;
        this.clipPrim = new GxClip();
        this.clipPrim.reset();
        this.clipPrim.append(SHAPE, false);
        this.clipPrim.closePath();


        this.addChild(this.clipPrim);
        // Shifts the box up 2 and insets the text by 2,1 inside it; the control's bounds are then
        // taken from the clip.
        this.clipPrim.offset(0, -2);
        this.clipPrim.setStroke(Skin.GRID_STROKE);
        this.clipPrim.setStrokePaint(Skin.NAME_ENABLED_COLOR);
        this.textPrim = new GxText("", Skin.SMALL_TABLE_FONT, Skin.NAME_ENABLED_COLOR);
        this.textPrim.offset(2, 1);
        this.clipPrim.addChild(this.textPrim);

        updateTextPrim(composeTextContent());

        this.setBounds(this.clipPrim.getBounds());
    }

    public GxUITextField(final EditListener _editListener, final String _content, final boolean _isPassword) {

        // The delegated constructor composes the text while hasLabel is still true, so it is
        // composed again once hasLabel is cleared.
        this(_editListener, "", _content, _isPassword);
        this.hasLabel = false;
        updateTextPrim(composeTextContent());

    }

    private void updateTextPrim(String _text) {
        this.textPrim.setText(_text);
    }

    private String composeTextContent() {

        if (!this.isPassword)
            return composeTextContent(this.label, this.displayContent);
        else
            return composeTextContent(this.label, pwBullets);

    }

    private String composeTextContent(final String _label, final String _contents) {

        // With label "Name" and content "abc" this gives "Name: abc"; without a label it gives
        // just "abc".
        if (this.hasLabel) return _label + ": " + _contents;
        else return _contents;
    }

    @Override
    public void dispose() {

        super.dispose();
        // References are dropped after the parent dispose, so other methods called afterwards
        // would meet null fields.
        this.clipPrim = null;
        this.textPrim = null;
        this.label = null;
        this.content = null;
        this.displayContent = null;
        this.initialContent = null;
        this.textField = null;
        this.swingPrim = null;
        this.editListener = null;
    }

    public void setLabelContent(String _text) {
        this.label = _text;
        updateTextPrim(composeTextContent());
    }

    public String getText() {
        return this.content;
    }

    public void setText(String _text) {
        this.content = _text;
        this.displayContent = PinLabel.trimStringForDisplay(this.content);
        updateTextPrim(composeTextContent());
    }


    @Override
    protected void onUserModeChanged() {
        if (this.userMode) {
            this.textPrim.setTextPaint(Skin.NAME_ENABLED_COLOR);
        } else {
            this.textPrim.setTextPaint(Skin.NAME_DISABLED_COLOR);
        }
    }

    @Override
    public void onMouseEvent(MouseEventType _type, GxInputEvent _event, boolean _insideControl) {
        // Only a double-click inside opens the editor; single clicks do nothing here.
        if (_insideControl && _event.getClickCount() == 2) {
            this.focusControl(true);
        }
    }

    @Override
    public void focusControl(final boolean _focus) {
        super.focusControl(_focus);

        // The swingPrim check keeps a second focus request during editing from building another
        // editor.
        if (_focus && this.swingPrim == null) {

            if (this.editListener != null) {
                this.editListener.onStartTextEditing();
            }

            this.textPrim.setVisible(false);
            this.clipPrim.setStrokePaint(Skin.TOA_ORANGE_COLOR);
            if (this.isPassword) {
                this.textField = new JPasswordField(getText()) {
                    protected void processFocusEvent(FocusEvent e) {
                        super.processFocusEvent(e);
                        // The password field commits on focus loss regardless of retainFocus.
                        if (e.getID() == FocusEvent.FOCUS_GAINED) {
                            if (!retainFocus)
                                selectAll();
                        } else if (e.getID() == FocusEvent.FOCUS_LOST && textField != null) {
                            finishEditing();
                        }
                    }
                };
            } else {
                this.textField = new JTextField(getText()) {
                    protected void processFocusEvent(FocusEvent e) {
                        super.processFocusEvent(e);
                        if (e.getID() == FocusEvent.FOCUS_GAINED) {
                            if (!retainFocus)
                                selectAll();
                        } else if (e.getID() == FocusEvent.FOCUS_LOST) {
                            if (retainFocus) {
                                return;
                            }
                            if (textField != null) {
                                finishEditing();
                            }
                        }
                    }
                };
            }

            textField.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));

            this.textField.setBounds(0, 0, (int) this.clipPrim.getWidth(), (int) this.clipPrim.getHeight());
            // Disabling the focus traversal keys lets Tab reach the key listener instead of moving
            // focus.
            this.textField.setFocusTraversalKeysEnabled(false);
            this.textField.addKeyListener(new KeyAdapter() {
                public void keyPressed(final KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_TAB) {
                        // Enter gives NO_FOCUS and Tab gives FOCUS_NEXT; Shift held with either
                        // key gives FOCUS_PREV.
                        int focus = EditListener.NO_FOCUS;
                        if (e.getKeyCode() == KeyEvent.VK_TAB) focus = EditListener.FOCUS_NEXT;
                        if (e.isShiftDown()) focus = EditListener.FOCUS_PREV;
                        finishEditing(focus);
                    } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                        // Escape closes the editor without calling setText, so content keeps its
                        // previous value.
                        hideEditor(EditListener.NO_FOCUS);
                    }
                }
            });

            this.swingPrim = new GxSwingAdapter(this.textField);

            this.swingPrim.setBounds(this.clipPrim.getBounds().getFrame());
            this.clipPrim.addChild(this.swingPrim);
            this.textField.addActionListener(this);

            this.textField.requestFocusInWindow();
            invokeActionListener(new ActionEvent(this, ActionEvent.ACTION_FIRST, GxUIActionEventType.TEXTFIELD_ENTERED));
            setCurrentKeyHandler(this.textField);
        }
    }

    public void actionPerformed(final ActionEvent e) {
        // Enter reaches the key listener first, which has already closed the editor.
        if (textField != null)
            finishEditing();

    }

    private void finishEditing() {
        finishEditing(EditListener.NO_FOCUS);
    }

    private void finishEditing(final int _focusNext) {

        // If reading or storing the text throws, content reverts to initialContent;
        // TEXTFIELD_SUBMITTED fires either way.
        try {
            this.setText(this.textField.getText());
            invokeActionListener(new ActionEvent(this, ActionEvent.ACTION_FIRST, GxUIActionEventType.TEXTFIELD_SUBMITTED));
        } catch (Exception e) {
            this.setText(this.initialContent);
            invokeActionListener(new ActionEvent(this, ActionEvent.ACTION_FIRST, GxUIActionEventType.TEXTFIELD_SUBMITTED));
        }

        // hideEditor also runs after a commit, so the listener gets onCancelTextEditing on both
        // commit and Escape.
        this.hideEditor(_focusNext);
    }

    private void hideEditor(final int _focusNext) {
        if (this.editListener != null) {
            this.editListener.onCancelTextEditing(_focusNext);
        }

        this.clipPrim.removeChild(this.swingPrim);
        // With textField nulled, later focus-lost or action events skip finishEditing.
        this.swingPrim = null;
        this.textField = null;

        this.textPrim.setVisible(true);

        this.removeCurrentKeyHandler();
        this.clipPrim.setStrokePaint(Skin.NAME_ENABLED_COLOR);

    }

    public interface EditListener {

        /**
         * Focus hints passed to onCancelTextEditing: -1 for previous, 0 for none, 1 for next.
         */
        public static final int NO_FOCUS = 0;
        public static final int FOCUS_PREV = -1;
        public static final int FOCUS_NEXT = 1;

        /**
         * Called when the user clicks in the text field and starts editing its contents
         */
        public void onStartTextEditing();

        /**
         * Called when the user finishes editing the text field, including the case when the user
         * cancels by pressing escape.
         */
        public void onCancelTextEditing(final int _focusNext);
    }
}
