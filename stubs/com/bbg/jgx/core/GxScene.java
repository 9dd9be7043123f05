// Stand-in for the unavailable scene-graph library: the root of the scene; its children are the layers.
package com.bbg.jgx.core;

import javax.swing.JComponent;
import com.bbg.jgx.event.GxInputManager;
import com.bbg.jgx.tasks.GxTask;

/** Holds the Swing component that shows the scene (repaints go to it), the viewport and running tasks. */
public class GxScene extends GxPrim {
    private JComponent component;
    private GxViewport viewport;
    private GxInputManager inputManager;
    private boolean repaintSuppressed;

    public GxScene() {
    }

    public void setComponent(JComponent c) {
        component = c;
    }

    public JComponent getComponent() {
        return component;
    }

    public GxViewport getViewport() {
        return viewport;
    }

    void setViewport(GxViewport v) {
        viewport = v;
    }

    public GxInputManager getDefaultInputManager() {
        if (inputManager == null) {
            inputManager = new GxInputManager();
        }
        return inputManager;
    }

    /** Starts the task; it steps on the Swing event thread. */
    @Override
    public boolean addTask(GxTask t) {
        t.start();
        return true;
    }

    void requestRepaint() {
        if (!repaintSuppressed && component != null) {
            component.repaint();
        }
    }

    void setRepaintSuppressed(boolean b) {
        repaintSuppressed = b;
    }
}
