// Stand-in for the unavailable scene-graph library: the Swing component that shows a scene and feeds it input events.
package com.bbg.jgx.swing;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.swing.JComponent;
import com.bbg.jgx.core.*;
import com.bbg.jgx.event.GxInputEvent;
import com.bbg.jgx.event.GxPrimSelection;
import com.bbg.jgx.event.IGxEventTarget;

/**
 * Owns the scene, its viewport and the default layer, paints the scene and routes AWT input to it.
 * <p>
 * Mouse events go along the pick path: the listeners of the picked prim, then of its ancestors up to the root,
 * then the canvas listeners. Drags, the release and the click go to the path picked at the press. Entering and
 * leaving prims is reported to the listeners of each prim that joins or leaves the pick path; canvas listeners
 * hear about entering and leaving the canvas. Key presses go to the keyboard focus target of the scene's input
 * manager.
 */
public class GxCanvas extends JComponent {
    private static final int BUTTONS_DOWN_MASK =
            InputEvent.BUTTON1_DOWN_MASK | InputEvent.BUTTON2_DOWN_MASK | InputEvent.BUTTON3_DOWN_MASK;

    private final GxScene scene;
    private final GxViewport viewport;
    private final List<IGxEventTarget> listeners = new ArrayList<IGxEventTarget>();
    private final List<GxSwingAdapter> adapters = new ArrayList<GxSwingAdapter>();
    private List<GxPrim> hoverPath = Collections.emptyList();
    private List<GxPrim> pressPath;
    private List<GxPrim> clickPath = Collections.emptyList();
    private Point2D lastViewPoint = new Point2D.Double();

    public GxCanvas() {
        scene = new GxScene();
        scene.setComponent(this);
        viewport = new GxViewport(scene);
        GxLayer layer = new GxLayer();
        scene.addChild(layer);
        viewport.addLayer(layer);

        setLayout(null);
        setOpaque(true);
        setFocusable(true);
        setBackground(Color.WHITE);

        InputHandler handler = new InputHandler();
        addMouseListener(handler);
        addMouseMotionListener(handler);
        addMouseWheelListener(handler);
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                IGxEventTarget focus = scene.getDefaultInputManager().getKeyboardFocus();
                if (focus != null) {
                    focus.processEvent(newEvent(e, lastViewPoint, hoverPath), KeyEvent.KEY_PRESSED);
                }
            }
        });
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                viewport.setBounds(0, 0, getWidth(), getHeight());
            }
        });
    }

    public GxScene getRoot() {
        return scene;
    }

    public GxViewport getViewport() {
        return viewport;
    }

    /** The first layer of the viewport (looked up on each call; the project may replace it). */
    public GxLayer getLayer() {
        return viewport.getLayer(0);
    }

    /** Adds a canvas-level listener; it sees events after the prim listeners on the pick path. */
    public void addInputEventListener(IGxEventTarget l) {
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void removeInputEventListener(IGxEventTarget l) {
        listeners.remove(l);
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setColor(getBackground());
            g2.fillRect(0, 0, getWidth(), getHeight());
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            viewport.fullPaint(new GxRenderContext(g2, viewport.getViewScale()));
            // embedded Swing components follow moved, hidden or removed ancestors
            for (GxSwingAdapter adapter : new ArrayList<GxSwingAdapter>(adapters)) {
                adapter.updateComponent();
            }
        } finally {
            g2.dispose();
        }
    }

    // ------------------------------------------------------------------------
    // embedded Swing components (GxSwingAdapter)

    void addAdapter(GxSwingAdapter adapter) {
        adapters.add(adapter);
        add(adapter.getComponent());
        repaint();
    }

    void removeAdapter(GxSwingAdapter adapter) {
        adapters.remove(adapter);
        remove(adapter.getComponent());
        repaint();
    }

    // ------------------------------------------------------------------------
    // picking and dispatch

    /** The pick path under a view point, root first, picked prim last. */
    private List<GxPrim> pick(Point2D viewPoint) {
        GxPrimSelection selection = new GxPrimSelection(new Point2D.Double(viewPoint.getX(), viewPoint.getY()));
        viewport.fullPick(selection);
        return selection.getPrimPath();
    }

    private GxInputEvent newEvent(InputEvent e, Point2D viewPoint, List<GxPrim> path) {
        GxPrim picked = path.isEmpty() ? null : path.get(path.size() - 1);
        return new GxInputEvent(e, viewport, viewPoint, picked);
    }

    /** Sends the event to the prim listeners from the picked prim up to the root, then to the canvas listeners. */
    private void dispatch(GxInputEvent event, int type, List<GxPrim> path) {
        for (int i = path.size() - 1; i >= 0; i--) {
            sendToPrim(path.get(i), event, type);
        }
        sendToCanvasListeners(event, type);
    }

    /** Re-picks under the pointer and sends exited/entered to the prims that left/joined the pick path. */
    private void updateHover(InputEvent e, Point2D viewPoint, List<GxPrim> newPath) {
        List<GxPrim> oldPath = hoverPath;
        hoverPath = newPath;
        for (int i = oldPath.size() - 1; i >= 0; i--) {
            GxPrim p = oldPath.get(i);
            if (!newPath.contains(p)) {
                sendToPrim(p, newEvent(e, viewPoint, newPath), MouseEvent.MOUSE_EXITED);
            }
        }
        for (GxPrim p : newPath) {
            if (!oldPath.contains(p)) {
                sendToPrim(p, newEvent(e, viewPoint, newPath), MouseEvent.MOUSE_ENTERED);
            }
        }
    }

    private static void sendToPrim(GxPrim prim, GxInputEvent event, int type) {
        for (IGxEventTarget l : prim.getInputEventListeners()) {
            l.processEvent(event, type);
        }
    }

    private void sendToCanvasListeners(GxInputEvent event, int type) {
        for (IGxEventTarget l : new ArrayList<IGxEventTarget>(listeners)) {
            l.processEvent(event, type);
        }
    }

    private class InputHandler extends MouseAdapter {
        private Point2D track(MouseEvent e) {
            lastViewPoint = new Point2D.Double(e.getX(), e.getY());
            return lastViewPoint;
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            Point2D p = track(e);
            sendToCanvasListeners(newEvent(e, p, hoverPath), MouseEvent.MOUSE_ENTERED);
            updateHover(e, p, pick(p));
        }

        @Override
        public void mouseExited(MouseEvent e) {
            Point2D p = track(e);
            updateHover(e, p, Collections.<GxPrim>emptyList());
            sendToCanvasListeners(newEvent(e, p, hoverPath), MouseEvent.MOUSE_EXITED);
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            Point2D p = track(e);
            updateHover(e, p, pick(p));
            dispatch(newEvent(e, p, hoverPath), MouseEvent.MOUSE_MOVED, hoverPath);
        }

        @Override
        public void mousePressed(MouseEvent e) {
            // take the keys (an open Swing editor loses focus and commits)
            requestFocusInWindow();
            Point2D p = track(e);
            updateHover(e, p, pick(p));
            if (pressPath == null) {
                pressPath = hoverPath;
            }
            clickPath = pressPath;
            dispatch(newEvent(e, p, pressPath), MouseEvent.MOUSE_PRESSED, pressPath);
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            Point2D p = track(e);
            updateHover(e, p, contains(e.getPoint()) ? pick(p) : Collections.<GxPrim>emptyList());
            List<GxPrim> path = pressPath != null ? pressPath : hoverPath;
            dispatch(newEvent(e, p, path), MouseEvent.MOUSE_DRAGGED, path);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            Point2D p = track(e);
            List<GxPrim> path = pressPath != null ? pressPath : hoverPath;
            if ((e.getModifiersEx() & BUTTONS_DOWN_MASK) == 0) {
                pressPath = null;
            }
            dispatch(newEvent(e, p, path), MouseEvent.MOUSE_RELEASED, path);
            updateHover(e, p, contains(e.getPoint()) ? pick(p) : Collections.<GxPrim>emptyList());
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            Point2D p = track(e);
            dispatch(newEvent(e, p, clickPath), MouseEvent.MOUSE_CLICKED, clickPath);
        }

        @Override
        public void mouseWheelMoved(MouseWheelEvent e) {
            Point2D p = track(e);
            updateHover(e, p, pick(p));
            dispatch(newEvent(e, p, hoverPath), GxInputEvent.MOUSE_WHEEL, hoverPath);
        }
    }
}
