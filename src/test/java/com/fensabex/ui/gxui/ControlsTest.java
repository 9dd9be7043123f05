/*
 * Drives each GxUI control the way a user would, by sending AWT mouse and key events to one
 * canvas, and checks the control's state plus the action commands its listener recorded. put
 * places a control and hooks that recording, at, centre and shift compute global points for the
 * event helpers, and editor finds the Swing text field a control shows while editing.
 */
package com.fensabex.ui.gxui;

import static com.fensabex.UiTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.bbg.jgx.core.GxPrim;
import com.bbg.jgx.core.GxText;
import com.bbg.jgx.swing.GxCanvas;
import com.fensabex.core.workflow.model.port.index.IndexPortModel;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class ControlsTest {

    /**
     * JUnit creates a new test instance per method, so each test gets its own canvas and an empty
     * event list.
     */
    private final GxCanvas canvas = newCanvas();
    private final List<String> events = new ArrayList<>();

    private <T extends GxPrim> T put(T _prim, double _x, double _y) {
        onEdt(() -> {
            canvas.getLayer().addChild(_prim);
            _prim.setOffset(_x, _y);
        });
        // Only GxUIControl instances get the listener that appends each action command to events;
        // other prims are placed without one.
        if (_prim instanceof GxUIControl) {
            ((GxUIControl) _prim).addActionListener(e -> events.add(e.getActionCommand()));
        }
        return _prim;
    }

    private static Point2D at(GxPrim _prim, double _dx, double _dy) {
        return onEdt(() -> {
            Rectangle2D b = _prim.getGlobalBounds();
            return new Point2D.Double(b.getX() + _dx, b.getY() + _dy);
        });
    }

    private static Point2D shift(Point2D _p, double _dx, double _dy) {
        return new Point2D.Double(_p.getX() + _dx, _p.getY() + _dy);
    }

    /**
     * The controls show a JTextField on the canvas while editing, so null here means no edit is
     * open; with more than one, the first wins.
     */
    private JTextField editor() {
        return onEdt(() -> {
            for (Component c : canvas.getComponents()) {
                if (c instanceof JTextField) {
                    return (JTextField) c;
                }
            }
            return null;
        });
    }

    private static void type(JTextField _field, String _text, int _key) {
        onEdt(() -> {
            _field.setText(_text);
            // The text is set first, then the key press goes straight to the field through the
            // focus manager, so the field's own key handling sees it as if typed.
            KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(_field, new KeyEvent(_field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, _key,
                    KeyEvent.CHAR_UNDEFINED));
        });
    }

    /**
     * A fixed list of strings in which each item's name and value are the same string.
     */
    static class Model extends IndexPortModel {
        final String[] items;

        Model(String... _items) {
            items = _items;
        }

        @Override
        public String getElementNameAt(int _index) {
            return items[_index];
        }

        @Override
        public Object getElementAt(int _index) {
            return items[_index];
        }

        @Override
        public int getSize() {
            return items.length;
        }
    }

    @Test
    void buttonFiresOnClickAndOnReleaseInsideOnly() {
        GxUIButton button = onEdt(() -> new GxUIButton("OK"));
        onEdt(() -> button.setBounds(0, 0, 60, 20));
        put(button, 100, 100);
        Point2D c = centre(button);
        click(canvas, c, 0, 1);
        assertEquals(List.of("BUTTON_CLICKED"), events);
        // The button is 60 px wide and c its centre, so releasing 100 px right ends outside and
        // fires nothing, while 5 px right stays inside and fires.
        drag(canvas, c, shift(c, 100, 0), 0);
        assertEquals(1, events.size());
        drag(canvas, c, shift(c, 5, 0), 0);
        assertEquals(2, events.size());
        onEdt(() -> button.setUserMode(false));
        click(canvas, c, 0, 1);
        assertEquals(2, events.size());
    }

    @Test
    void checkBoxTogglesOnReleaseInside() {
        GxUICheckBox box = put(onEdt(GxUICheckBox::new), 50, 50);
        Point2D c = centre(box);
        click(canvas, c, 0, 1);
        assertTrue(box.isChecked());
        assertEquals(List.of(GxUIActionEventType.BOOLEAN_CHANGED), events);
        // Ending 80 px away leaves the box and the event count unchanged; the 1 px drag below ends
        // inside and unchecks it.
        drag(canvas, c, shift(c, 80, 0), 0);
        assertTrue(box.isChecked());
        assertEquals(1, events.size());
        drag(canvas, c, shift(c, 1, 1), 0);
        assertFalse(box.isChecked());
    }

    @Test
    void labelEditsOnDoubleClickAndCommitsOrCancels() {
        List<String> calls = new ArrayList<>();
        GxUILabel label = put(onEdt(() -> new GxUILabel(new GxUILabel.EditListener() {
            public void onStartTextEditing() {
                calls.add("start");
            }

            public void onCancelTextEditing() {
                calls.add("end");
            }
        }, "Name")), 80, 80);
        Point2D c = centre(label);
        click(canvas, c, 0, 1);
        assertNull(editor());
        click(canvas, c, 0, 2);
        JTextField field = editor();
        assertNotNull(field);
        onEdt(() -> field.setText("Renamed"));
        // Tab commits the text and fires TEXTFIELD_SUBMITTED; the listener hears start on opening
        // and end on closing, whether the edit was committed or cancelled.
        key(canvas, KeyEvent.VK_TAB, 0);
        assertEquals("Renamed", label.getText());
        assertEquals(List.of(GxUIActionEventType.TEXTFIELD_SUBMITTED), events);
        assertNull(editor());
        click(canvas, centre(label), 0, 2);
        JTextField second = editor();
        onEdt(() -> second.setText("Other"));
        // Escape throws the typed text away, keeps the committed name and fires no event.
        key(canvas, KeyEvent.VK_ESCAPE, 0);
        assertEquals("Renamed", label.getText());
        assertEquals(1, events.size());
        assertEquals(List.of("start", "end", "start", "end"), calls);
        click(canvas, centre(label), 0, 2);
        JTextField third = editor();
        onEdt(() -> third.setText("Entered"));
        key(canvas, KeyEvent.VK_ENTER, 0);
        // a focused field's Enter binding fires its action after the key listeners
        onEdt(third::postActionEvent);
        assertEquals("Entered", label.getText());
        assertEquals(2, events.size());
        onEdt(() -> label.setEditable(false));
        click(canvas, centre(label), 0, 2);
        assertNull(editor());
    }

    @Test
    void labelCheckboxTogglesItsBoxAndEditsAShortLabel() {
        List<String> calls = new ArrayList<>();
        GxUILabelCheckbox lc = put(onEdt(() -> new GxUILabelCheckbox(new GxUILabel.EditListener() {
            public void onStartTextEditing() {
                calls.add("start");
            }

            public void onCancelTextEditing() {
            }
        }, "On")), 60, 60);
        Point2D box = centre(lc.getControl());
        // A drag of 1 px still ends inside the box, so it toggles just like a click.
        drag(canvas, box, shift(box, 1, 0), 0);
        assertTrue(lc.getControl().isChecked());
        assertEquals(List.of(GxUIActionEventType.BOOLEAN_CHANGED), events);
        click(canvas, centre(lc.getLabel()), 0, 2);
        assertEquals(List.of("start"), calls);
        assertNotNull(editor());
        key(canvas, KeyEvent.VK_ESCAPE, 0);
        assertNull(editor());
        assertEquals("On", lc.getText());
    }

    @Test
    void textCheckboxTogglesOnOff() {
        List<Boolean> checks = new ArrayList<>();
        GxUITextCheckbox tc = put(onEdt(() -> new GxUITextCheckbox("Power") {
            @Override
            public void onCheck(boolean _checked) {
                checks.add(_checked);
            }
        }), 40, 40);
        // Drops any onCheck calls made while the control was built, so the list holds only what
        // the drags below cause.
        checks.clear();
        assertEquals(20, onEdt(tc::getHeight), 1e-9);
        Point2D c = centre(tc);
        drag(canvas, c, shift(c, 2, 0), 0);
        assertTrue(tc.getState());
        // Ending 300 px below leaves the control, so the state stays on; a drag that never moves
        // counts as a click and switches it off.
        drag(canvas, c, shift(c, 0, 300), 0);
        assertTrue(tc.getState());
        drag(canvas, c, c, 0);
        assertFalse(tc.getState());
        assertEquals(List.of(true, false), checks);
        onEdt(() -> tc.setUserMode(false));
        drag(canvas, c, c, 0);
        assertFalse(tc.getState());
    }

    @Test
    void radioGroupKeepsOneChecked() {
        GxUIRadioButton[] b = new GxUIRadioButton[3];
        GxUIRadioGroup group = onEdt(GxUIRadioGroup::new);
        for (int i = 0; i < 3; i++) {
            final int index = i;
            b[i] = put(onEdt(() -> new GxUIRadioButton("Choice " + index, index == 2, index)), 100, 100 + 40 * i);
        }
        // The first button added to a group is checked, and buttons added later lose a checked
        // state they were created with, so the first stays checked.
        onEdt(() -> group.addRadioButton(b[0]));
        assertTrue(b[0].getIsChecked());
        onEdt(() -> {
            group.addRadioButton(b[1]);
            group.addRadioButton(b[2]);
        });
        assertTrue(b[0].getIsChecked());
        assertFalse(b[2].getIsChecked());
        // only the checked button paints its dot in the ring's centre
        int[] middle = new int[3];
        for (int i = 0; i < 3; i++) {
            final GxUIRadioButton button = b[i];
            middle[i] = onEdt(() -> {
                BufferedImage img = (BufferedImage) button.toImage();
                Rectangle2D ring = button.getChild(1).getFullBounds();
                return img.getRGB((int) ring.getCenterX(), (int) ring.getCenterY());
            });
        }
        assertNotEquals(middle[0], middle[1]);
        assertEquals(middle[1], middle[2]);
        Point2D c = centre(b[2]);
        // Selecting the third button unchecks the others; selecting it again does not uncheck it.
        drag(canvas, c, shift(c, 1, 0), 0);
        assertTrue(b[2].getIsChecked());
        assertFalse(b[0].getIsChecked() || b[1].getIsChecked());
        drag(canvas, c, shift(c, 1, 0), 0);
        assertTrue(b[2].getIsChecked());
        Point2D c1 = centre(b[1]);
        // A press on the second button released 200 px below does not select it.
        drag(canvas, c1, shift(c1, 0, 200), 0);
        assertTrue(b[2].getIsChecked());
        assertFalse(b[1].getIsChecked());
    }

    @Test
    void sliderSnapsToStepsAndClamps() {
        List<Double> values = new ArrayList<>();
        // Range 0 to 100 in steps of 10 over a 200 px wide slider gives 2 px per unit; each drag
        // presses 100 px from the left edge.
        GxUISlider slider = put(onEdt(() -> new GxUISlider(0, 100, 10) {
            @Override
            public void onValueChanged(double _value) {
                values.add(_value);
            }
        }), 100, 200);
        onEdt(() -> slider.setBounds(0, 0, 200, 10));
        Point2D left = at(slider, 0, 5);
        // Ending 47 px from the left edge is 23.5 units, which the test expects to snap to 20; 51
        // px is 25.5 and snaps to 30, the value also last passed to onValueChanged.
        drag(canvas, shift(left, 100, 0), shift(left, 47, 0), 0);
        assertEquals(20, slider.getValue(), 1e-9);
        drag(canvas, shift(left, 100, 0), shift(left, 51, 0), 0);
        assertEquals(30, slider.getValue(), 1e-9);
        assertEquals(30, values.get(values.size() - 1), 1e-9);
        drag(canvas, shift(left, 100, 0), shift(left, 400, 0), 0);
        assertEquals(100, slider.getValue(), 1e-9);
        drag(canvas, shift(left, 100, 0), shift(left, -50, 0), 0);
        assertEquals(0, slider.getValue(), 1e-9);
        assertEquals(100, (double) onEdt(() -> slider.setValue(150)), 1e-9);
        assertEquals(0, (double) onEdt(() -> slider.setValue(-3)), 1e-9);
        onEdt(() -> slider.setValue(20));
        // Raising the minimum above the current 20 lifts the value to 50; lowering the maximum
        // below 55 pulls it down to 52.
        onEdt(() -> slider.setMin(50));
        assertEquals(50, slider.getValue(), 1e-9);
        onEdt(() -> slider.setMax(60));
        onEdt(() -> slider.setValue(55));
        onEdt(() -> slider.setMax(52));
        assertEquals(52, slider.getValue(), 1e-9);
        assertEquals(10, onEdt(() -> new GxUISlider(10, 20, 1)).getValue(), 1e-9);
    }

    @Test
    void textFieldEditsOnDoubleClick() {
        List<Integer> closes = new ArrayList<>();
        GxUITextField tf = put(onEdt(() -> new GxUITextField(new GxUITextField.EditListener() {
            public void onStartTextEditing() {
            }

            public void onCancelTextEditing(int _focusNext) {
                closes.add(_focusNext);
            }
        }, "Gain", "3", false)), 150, 150);
        Point2D c = centre(tf);
        click(canvas, c, 0, 2);
        assertEquals(List.of(GxUIActionEventType.TEXTFIELD_ENTERED), events);
        // Tab commits 7 and closes with FOCUS_NEXT; Escape below keeps 7 and closes with NO_FOCUS,
        // as the closes list shows.
        type(editor(), "7", KeyEvent.VK_TAB);
        assertEquals("7", tf.getText());
        assertEquals(List.of(GxUIActionEventType.TEXTFIELD_ENTERED, GxUIActionEventType.TEXTFIELD_SUBMITTED), events);
        assertNull(editor());
        click(canvas, c, 0, 2);
        type(editor(), "9", KeyEvent.VK_ESCAPE);
        assertEquals("7", tf.getText());
        assertEquals(List.of(GxUITextField.EditListener.FOCUS_NEXT, GxUITextField.EditListener.NO_FOCUS), closes);
        click(canvas, c, 0, 2);
        JTextField field = editor();
        // Enter is followed by the field's action event, as in the label test, and this close is
        // the third one recorded.
        type(field, "5", KeyEvent.VK_ENTER);
        onEdt(field::postActionEvent);
        assertEquals("5", tf.getText());
        assertEquals(3, closes.size());
        assertEquals("3", onEdt(() -> ((GxText) new GxUITextField(null, "3", false).getChild(0).getChild(0)).getText()));
    }

    @Test
    void popupMenuSelectsByClickKeysAndCancels() {
        GxUIPopupMenu menu = put(onEdt(() -> new GxUIPopupMenu("Mode", new Model("Low", "Mid", "High"), 0)), 200, 100);
        Point2D header = centre(menu);
        // Opening the menu fires ITEM_SELECTION_START and adds the item pane as a second child of
        // the layer.
        click(canvas, header, 0, 1);
        assertEquals(List.of(GxUIActionEventType.ITEM_SELECTION_START), events);
        assertEquals(2, (int) onEdt(() -> canvas.getLayer().getChildrenCount()));
        Point2D pane = at(canvas.getLayer().getChild(1), 0, 0);
        // Rows are expected 14 px high, so 14*2+7 is the middle of the third row, index 2.
        click(canvas, shift(pane, 50, 14 * 2 + 7), 0, 1);
        assertEquals(2, menu.getSelection());
        assertEquals(GxUIActionEventType.ITEM_SELECTED, events.get(1));
        // Choosing a row closes the pane again; Escape with no pane open leaves the selection
        // alone.
        assertEquals(1, (int) onEdt(() -> canvas.getLayer().getChildrenCount()));
        key(canvas, KeyEvent.VK_ESCAPE, 0);
        assertEquals(2, menu.getSelection());

        click(canvas, header, 0, 1);
        // Up moves from row 2 to row 1 and Enter confirms with a fourth event, ITEM_SELECTED.
        key(canvas, KeyEvent.VK_UP, 0);
        assertEquals(1, menu.getSelection());
        key(canvas, KeyEvent.VK_ENTER, 0);
        assertEquals(GxUIActionEventType.ITEM_SELECTED, events.get(3));

        // pane still holds the position measured on the first opening; hovering the first row
        // selects 0, and a click at 14*3+1, below the last row, cancels and restores 1.
        mouse(canvas, java.awt.event.MouseEvent.MOUSE_MOVED, shift(pane, 50, 7), 0, 0);
        assertEquals(0, menu.getSelection());
        click(canvas, shift(pane, 50, 14 * 3 + 1), 0, 1);
        assertEquals(1, menu.getSelection());
        assertEquals(GxUIActionEventType.ITEM_SELECTION_CANCLED, events.get(events.size() - 1));
        assertEquals(1, (int) onEdt(() -> canvas.getLayer().getChildrenCount()));

        // a model that shrinks to the selected index moves the selection to its new last item
        var shrinking = new Model("Low", "Mid", "High") {
            int size = 3;

            @Override
            public int getSize() {
                return size;
            }
        };
        GxUIPopupMenu shrunk = onEdt(() -> new GxUIPopupMenu("Mode", shrinking, 2));
        onEdt(() -> {
            // With the selection at 2 the model shrinks to two items; fireContentsUpdate makes the
            // menu move to the new last item and relabel its header.
            shrinking.size = 2;
            shrinking.fireContentsUpdate();
        });
        assertEquals(1, shrunk.getSelection());
        assertEquals("Mode: Mid", onEdt(() -> ((GxText) shrunk.getChild(0).getChild(1)).getText()));
    }

    @Test
    void buttonPopupMenuButtonFiresWithoutOpening() {
        GxUIButtonPopupMenu menu = put(onEdt(() -> new GxUIButtonPopupMenu("Add", new Model("A", "B"), 1)), 100, 100);
        // The test expects this click to land on the control's button, which fires
        // POPUP_BUTTON_FIRED without adding a pane or changing the selection.
        click(canvas, at(menu, 155 + 9, -3 + 9 + 2), 0, 1);
        assertEquals(List.of(GxUIActionEventType.POPUP_BUTTON_FIRED), events);
        assertEquals(1, (int) onEdt(() -> canvas.getLayer().getChildrenCount()));
        assertEquals(1, menu.getSelection());
    }

    @Test
    void titledSeparatorCentresItsTitleBetweenLines() {
        GxTitledSeparator sep = put(onEdt(() -> new GxTitledSeparator("Inputs", 200)), 0, 0);
        double width = onEdt(() -> sep.getFullBounds().getWidth());
        // For a requested width of 200 the full width is expected within 1.5 px of 202.
        assertEquals(202, width, 1.5);
        // Children 0 and 4 are the two lines and child 2 the title; the title sits 4 px from each
        // line, within 1 px, with equal gaps.
        GxPrim left = sep.getChild(0);
        GxPrim title = sep.getChild(2);
        GxPrim right = sep.getChild(4);
        double gapLeft = onEdt(() -> title.getFullBounds().getMinX() - left.getFullBounds().getMaxX());
        double gapRight = onEdt(() -> right.getFullBounds().getMinX() - title.getFullBounds().getMaxX());
        assertEquals(4, gapLeft, 1);
        assertEquals(gapLeft, gapRight, 0.01);
    }

    @Test
    void imageControlFitsImageIntoBoxOrShowsPlaceholder() {
        GxUIImage img = put(onEdt(() -> new GxUIImage(new BufferedImage(128, 32, BufferedImage.TYPE_INT_ARGB), "Pic")), 10, 10);
        GxPrim frame = img.getChild(1);
        GxPrim picture = img.getChild(3);
        // The 128 by 32 image is scaled to 64 by 16, keeping its 4 to 1 ratio, and child 1, the
        // frame, stays hidden while an image is shown.
        assertEquals(64, onEdt(() -> picture.getWidth()), 1e-9);
        assertEquals(16, onEdt(() -> picture.getHeight()), 1e-9);
        assertFalse(frame.getVisible());
        double labelBottom = onEdt(() -> img.getChild(0).getFullBounds().getMaxY());
        assertTrue(onEdt(() -> picture.getFullBounds().getMinY()) >= labelBottom);
        // Without an image the frame shows instead of the picture and the control stays at least
        // 64 high; none of this fires an action.
        onEdt(() -> img.setImage(null));
        assertTrue(frame.getVisible());
        assertFalse(picture.getVisible());
        assertTrue(onEdt(() -> img.getFullBounds().getHeight()) >= 64);
        assertTrue(events.isEmpty());
    }
}
