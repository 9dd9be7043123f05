package com.fensabex;

import com.bbg.jgx.core.GxPrim;
import com.bbg.jgx.swing.GxCanvas;
import com.fensabex.core.workflow.model.Unit;
import com.fensabex.core.workflow.model.Workflow;
import com.fensabex.example.ExampleVisualWorkflow;
import com.fensabex.example.ExampleWorkflow;
import com.fensabex.example.WorkflowExample;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

/**
 * What the tests share: running on the EDT, opening a workflow the way the example program does,
 * and driving the canvas with AWT events at global (layer) positions.
 */
public final class UiTestSupport {

    private UiTestSupport() {
    }

    /** Runs the call on the EDT, waits for it and for the events it queued, and returns its result. */
    public static <T> T onEdt(Callable<T> _call) {
        final AtomicReference<T> result = new AtomicReference<>();
        final AtomicReference<Throwable> failure = new AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    result.set(_call.call());
                } catch (Throwable t) {
                    failure.set(t);
                }
            });
            flush();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        if (failure.get() instanceof RuntimeException) {
            throw (RuntimeException) failure.get();
        }
        if (failure.get() instanceof Error) {
            throw (Error) failure.get();
        }
        if (failure.get() != null) {
            throw new IllegalStateException(failure.get());
        }
        return result.get();
    }

    public static void onEdt(Runnable _run) {
        onEdt(() -> {
            _run.run();
            return null;
        });
    }

    /** Lets the EDT run what was queued with invokeLater (twice, for work queued by queued work). */
    public static void flush() {
        try {
            for (int i = 0; i < 3; i++) {
                SwingUtilities.invokeAndWait(() -> { });
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A canvas of the example window's size. */
    public static GxCanvas newCanvas() {
        final GxCanvas canvas = new GxCanvas();
        canvas.setSize(1100, 700);
        return canvas;
    }

    /** The example's workflow, started, shown in a new view on a new canvas with the example's layout. */
    public static ExampleVisualWorkflow openExample() {
        return onEdt(() -> {
            final Workflow workflow = ExampleWorkflow.create();
            workflow.startUp();
            final ExampleVisualWorkflow view = WorkflowExample.open(workflow, newCanvas());
            ExampleWorkflow.layout(view);
            return view;
        });
    }

    /** A view of the given workflow on a new canvas. */
    public static ExampleVisualWorkflow open(Workflow _workflow) {
        return onEdt(() -> WorkflowExample.open(_workflow, newCanvas()));
    }

    public static Unit unit(Workflow _workflow, String _name) {
        for (Unit unit : _workflow.getUnitsReference()) {
            if (_name.equals(unit.getName())) {
                return unit;
            }
        }
        throw new IllegalArgumentException(_name);
    }

    /** The centre of a prim in global coordinates. */
    public static Point2D centre(GxPrim _prim) {
        return onEdt(() -> {
            final Rectangle2D b = _prim.getGlobalFullBounds();
            return new Point2D.Double(b.getCenterX(), b.getCenterY());
        });
    }

    /** Sends a mouse event to the canvas at a global position (converted to canvas pixels). */
    public static void mouse(GxCanvas _canvas, int _id, Point2D _global, int _modifiers, int _clicks) {
        onEdt(() -> {
            final Point2D p = _canvas.getViewport().viewToLocal((Point2D) _global.clone());
            final int button = (_id == MouseEvent.MOUSE_MOVED) ? MouseEvent.NOBUTTON : MouseEvent.BUTTON1;
            int mods = _modifiers;
            if (_id == MouseEvent.MOUSE_PRESSED || _id == MouseEvent.MOUSE_DRAGGED) {
                mods |= InputEvent.BUTTON1_DOWN_MASK;
            }
            _canvas.dispatchEvent(new MouseEvent(_canvas, _id, System.currentTimeMillis(), mods,
                    (int) Math.round(p.getX()), (int) Math.round(p.getY()), _clicks, false, button));
        });
    }

    /** Press at one global point, drag in steps to another, release there. */
    public static void drag(GxCanvas _canvas, Point2D _from, Point2D _to, int _modifiers) {
        mouse(_canvas, MouseEvent.MOUSE_MOVED, _from, 0, 0);
        mouse(_canvas, MouseEvent.MOUSE_PRESSED, _from, _modifiers, 1);
        for (int i = 1; i <= 5; i++) {
            final Point2D p = new Point2D.Double(_from.getX() + (_to.getX() - _from.getX()) * i / 5,
                    _from.getY() + (_to.getY() - _from.getY()) * i / 5);
            mouse(_canvas, MouseEvent.MOUSE_DRAGGED, p, _modifiers, 0);
        }
        mouse(_canvas, MouseEvent.MOUSE_RELEASED, _to, _modifiers, 1);
    }

    /** A press, release and click at one global point. */
    public static void click(GxCanvas _canvas, Point2D _at, int _modifiers, int _clicks) {
        mouse(_canvas, MouseEvent.MOUSE_MOVED, _at, 0, 0);
        mouse(_canvas, MouseEvent.MOUSE_PRESSED, _at, _modifiers, _clicks);
        mouse(_canvas, MouseEvent.MOUSE_RELEASED, _at, _modifiers, _clicks);
        mouse(_canvas, MouseEvent.MOUSE_CLICKED, _at, _modifiers, _clicks);
    }

    public static void key(GxCanvas _canvas, int _keyCode, int _modifiers) {
        onEdt(() -> _canvas.dispatchEvent(new KeyEvent(_canvas, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                _modifiers, _keyCode, KeyEvent.CHAR_UNDEFINED)));
    }
}
