/*
 * Checks that input values can be edited through the controls drawn in a unit node, and that model
 * changes reach those controls. The canvas is put in a visible frame. The test then toggles a
 * checkbox, double-clicks text fields and types into the Swing text field the canvas shows, and
 * picks a popup entry. Finally it sets port values directly and reads the controls. view and frame
 * are fields so that close can dispose both; frame is still null if the test fails before creating
 * it.
 */
package com.fensabex.ui.workflow;

import static com.fensabex.UiTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.bbg.jgx.core.GxPrim;
import com.bbg.jgx.swing.GxCanvas;
import com.fensabex.core.workflow.model.Port;
import com.fensabex.core.workflow.model.Unit;
import com.fensabex.core.workflow.model.VariableType;
import com.fensabex.core.workflow.model.port.StringPort;
import com.fensabex.ui.gxui.GxPopupScrollPane;
import com.fensabex.ui.gxui.GxUILabelCheckbox;
import com.fensabex.ui.gxui.GxUIPopupMenu;
import com.fensabex.ui.gxui.GxUITextField;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PortEditTest {
    private VisualWorkflow view;
    private JFrame frame;

    @AfterEach
    void close() {
        onEdt(() -> {
            view.dispose();
            if (frame != null) {
                frame.dispose();
            }
        });
    }

    private Pin pin(String _unit, String _port) {
        Unit u = unit(view.getWorkflow(), _unit);
        // Throws NoSuchElementException if the unit has no input port with that name.
        Port<?> p = u.getInputPorts().stream().filter(x -> x.getName().equals(_port)).findFirst().get();
        return onEdt(() -> view.getUnitNodeOfUnit(u).getPin(p));
    }

    /** Types the text into the open Swing editor of a text field and presses the key there. */
    private void type(String _text, int _key) {
        onEdt(() -> {
            // If the canvas holds more than one JTextField, the last one in component order is the
            // one used.
            JTextField field = null;
            for (Component c : view.getCanvas().getComponents()) {
                if (c instanceof JTextField) {
                    field = (JTextField) c;
                }
            }
            assertNotNull(field, "no editor open");
            field.setText(_text);
            // The key goes straight to the field as a KEY_PRESSED with no modifiers and no
            // character, so its listeners see only the key code.
            field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, _key,
                    KeyEvent.CHAR_UNDEFINED));
        });
    }

    private boolean editorOpen() {
        return onEdt(() -> Arrays.stream(view.getCanvas().getComponents()).anyMatch(c -> c instanceof JTextField));
    }

    @Test
    void editsValuesInTheNodeAndFollowsTheModel() {
        view = openExample();
        final GxCanvas canvas = view.getCanvas();
        // key events reach a Swing editor only while it is showing
        frame = onEdt(() -> {
            JFrame f = new JFrame();
            f.getContentPane().add(canvas);
            f.setSize(1100, 700);
            f.setVisible(true);
            return f;
        });

        Pin enabled = pin("Generator", "Enabled");
        assertTrue(onEdt(() -> ((GxUILabelCheckbox) enabled.uiControl).getControl().isChecked()), "shows the value");
        // One click toggles the checkbox; it showed true, so the port becomes false.
        click(canvas, centre(((GxUILabelCheckbox) enabled.uiControl).getControl()), 0, 1);
        assertEquals(false, enabled.getPort().get());

        Pin ratio = pin("Generator", "Ratio");
        // A double-click opens the text editor; Enter commits 0.75 and closes it, which editorOpen
        // checks.
        click(canvas, centre(ratio.uiControl), 0, 2);
        type("0.75", KeyEvent.VK_ENTER);
        assertEquals(0.75, ratio.getPort().get());
        assertFalse(editorOpen());

        // Tab submits and opens the next text field of the node
        Unit form = new Unit(null, "Form");
        // A string port followed by a long port, so Tab from A's editor should open B's editor in
        // the same node.
        form.addInputPort(new StringPort("A", ""));
        form.addInputPort(new Port<>("B", VariableType.LONG, 0L));
        onEdt(() -> view.getWorkflow().addUnit(form));
        click(canvas, centre(pin("Form", "A").uiControl), 0, 2);
        type("x", KeyEvent.VK_TAB);
        assertEquals("x", form.getInputPorts().get(0).get());
        // This types into the editor that Tab opened for B; the text "7" is stored as the long 7L.
        type("7", KeyEvent.VK_ENTER);
        assertEquals(7L, form.getInputPorts().get(1).get());
        assertFalse(editorOpen());

        Pin mode = pin("Generator", "Mode");
        click(canvas, centre(mode.uiControl), 0, 1);
        // The popup list appears as a GxPopupScrollPane child of the view, found after the click
        // that opens it.
        GxPrim pane = onEdt(() -> view.getChildrenReference().stream()
                .filter(p -> p instanceof GxPopupScrollPane).findFirst().orElse(null));
        assertNotNull(pane, "popup opened");
        // The local point 20,35 is expected to hit the entry with value 2; choosing it also closes
        // the popup.
        click(canvas, onEdt(() -> pane.localToGlobal(new Point2D.Double(20, 14 * 2 + 7))), 0, 1);
        assertEquals(2, mode.getPort().get());
        assertFalse(onEdt(() -> view.getChildrenReference().contains(pane)), "popup closed");
        click(canvas, centre(mode.uiControl), 0, 1);
        // Opening again adds the same pane instance back to the view.
        assertTrue(onEdt(() -> view.getChildrenReference().contains(pane)), "popup opened again");
        ViewShowAndConnectTest.press(canvas, KeyEvent.VK_ESCAPE);
        assertFalse(onEdt(() -> view.getChildrenReference().contains(pane)), "Escape closed the popup");

        // model changes reach the controls
        onEdt(() -> {
            // The string, boolean and int setters must each update the matching control: text
            // field, checkbox and popup selection.
            ratio.getPort().setStringValue("1.5");
            enabled.getPort().setBooleanValue(true);
            mode.getPort().setIntValue(1);
        });
        assertEquals("1.5", onEdt(() -> ((GxUITextField) ratio.uiControl).getText()));
        assertTrue(onEdt(() -> ((GxUILabelCheckbox) enabled.uiControl).getControl().isChecked()));
        assertEquals(1, (int) onEdt(() -> ((GxUIPopupMenu) mode.uiControl).getSelection()));
    }
}
