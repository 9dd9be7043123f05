package com.fensabex.example;

import com.bbg.jgx.swing.GxCanvas;
import com.fensabex.core.workflow.model.Workflow;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Shows the demo workflow in a window: drag cables between pins, move, select and collapse
 * nodes (double-click a title), edit values in the nodes.
 */
public class WorkflowExample {

    /**
     * Builds the editor and its view of the workflow on the canvas and connects the two. Call on
     * the EDT; works headless too.
     */
    public static ExampleVisualWorkflow open(Workflow _workflow, GxCanvas _canvas) {
        final ExampleEditor editor = new ExampleEditor();
        final ExampleVisualWorkflow view = new ExampleVisualWorkflow(_workflow, _canvas, editor);
        editor.setVisualWorkflow(view);
        // Escape leaves cable click mode and closes open popups, as the application's key binding
        _canvas.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent _e) {
                if (_e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    view.handleEscapeKey();
                }
            }
        });
        return view;
    }

    public static void main(String[] _args) {
        SwingUtilities.invokeLater(() -> {
            final JFrame frame = new JFrame("Workflow example");
            frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
            final GxCanvas canvas = new GxCanvas();
            frame.getContentPane().add(canvas);
            frame.setSize(1100, 700);

            final Workflow workflow = ExampleWorkflow.create();
            workflow.startUp();
            final ExampleVisualWorkflow view = open(workflow, canvas);
            ExampleWorkflow.layout(view);

            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowOpened(WindowEvent _e) {
                    SwingUtilities.invokeLater(view::onFitToWorkflow);
                }
            });
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
            canvas.requestFocusInWindow();
        });
    }
}
