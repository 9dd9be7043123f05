// Stand-in for the unavailable scene-graph library: click, shift-click and marquee selection of prims, moving and deleting them.
package com.bbg.jgx.event;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import com.bbg.jgx.core.GxPath;
import com.bbg.jgx.core.GxPrim;
import com.bbg.jgx.core.GxScene;
import com.bbg.jgx.handles.GxPrimHandleGroup;

/**
 * The selectable prims are the direct children of the selectable parent. A press on one of them selects it
 * (Shift toggles it), dragging then moves the selection; a press on empty space clears the selection (unless
 * Shift is down) and a drag from there draws a marquee in the marquee parent.
 */
public class GxPrimSelectHandler extends GxMouseDragger {
    private static final int MODE_NONE = 0;
    private static final int MODE_STANDARD = 1;
    private static final int MODE_OPTION = 2;
    private static final int MODE_MARQUEE = 3;

    private final GxPrim marqueeParent;
    private final GxPrim selectableParent;
    private final Collection<GxPrim> selection = new LinkedHashSet<GxPrim>();
    private final Map<GxPrim, GxPrimHandleGroup> handleGroups = new HashMap<GxPrim, GxPrimHandleGroup>();
    private Paint marqueeStrokePaint = Color.BLACK;
    private GxPath marquee;
    private int mode = MODE_NONE;
    private GxPrim pressedPrim;
    private Point2D pressedPosition;
    private Point2D lastDragPosition;
    private boolean deleteKeyActive = true;
    private boolean backspaceKeyActive = true;

    public GxPrimSelectHandler(GxPrim marqueeParent, GxPrim selectableParent) {
        this.marqueeParent = marqueeParent;
        this.selectableParent = selectableParent;
    }

    public void setMarqueeStrokePaint(Paint p) {
        marqueeStrokePaint = p;
    }

    /** The live selection. */
    public Collection<GxPrim> getSelectionReference() {
        return selection;
    }

    /** A copy of the selection, in the order the prims were selected. */
    public Collection<GxPrim> getSelection() {
        return new ArrayList<GxPrim>(selection);
    }

    public void select(GxPrim p) {
        if (p != null && selection.add(p)) {
            decorateSelectedPrim(p);
        }
    }

    public void select(Collection<GxPrim> c) {
        for (GxPrim p : new ArrayList<GxPrim>(c)) {
            select(p);
        }
    }

    public void unselect(GxPrim p) {
        if (selection.remove(p)) {
            undecorateSelectedPrim(p);
        }
    }

    public void unselectAll() {
        for (GxPrim p : new ArrayList<GxPrim>(selection)) {
            unselect(p);
        }
    }

    public void toggleSelect(GxPrim p) {
        if (selection.contains(p)) {
            unselect(p);
        } else {
            select(p);
        }
    }

    /** Unselects the prim and removes it from its parent (the default action of the delete keys). */
    public void removePrim(GxPrim p) {
        unselect(p);
        p.removeFromParent();
    }

    public void setDeleteKeyActive(boolean b) {
        deleteKeyActive = b;
    }

    public boolean isDeleteKeyActive() {
        return deleteKeyActive;
    }

    public void setBackspaceKeyActive(boolean b) {
        backspaceKeyActive = b;
    }

    public boolean isBackspaceKeyActive() {
        return backspaceKeyActive;
    }

    /** Default decoration: resize handles around the prim. */
    public void decorateSelectedPrim(GxPrim p) {
        GxScene scene = p.getScene();
        if (scene != null && scene.getViewport() != null && !handleGroups.containsKey(p)) {
            handleGroups.put(p, new GxPrimHandleGroup(scene.getViewport(), p));
        }
    }

    public void undecorateSelectedPrim(GxPrim p) {
        GxPrimHandleGroup group = handleGroups.remove(p);
        if (group != null) {
            group.removeFromParent();
        }
    }

    // ------------------------------------------------------------------------
    // event handling

    @Override
    public void mousePressed(GxInputEvent e) {
        pressedPrim = findSelectable(e.getPickedNode());
        pressedPosition = e.getPosition();
        lastDragPosition = pressedPosition;
        if (pressedPrim != null) {
            if (e.isShiftDown()) {
                mode = MODE_OPTION;
                startStandardOptionSelection(e);
            } else {
                mode = MODE_STANDARD;
                startStandardSelection(e);
            }
        } else {
            mode = MODE_MARQUEE;
            if (!e.isShiftDown()) {
                unselectAll();
            }
        }
        // last, as it starts the drag sequence, which needs the mode and selection of this press
        super.mousePressed(e);
    }

    @Override
    public void mouseReleased(GxInputEvent e) {
        super.mouseReleased(e);
        if (mode == MODE_STANDARD || mode == MODE_OPTION) {
            endStandardSelection(e);
        }
        mode = MODE_NONE;
        pressedPrim = null;
    }

    @Override
    public void keyPressed(GxInputEvent e) {
        super.keyPressed(e);
        int key = e.getKeyCode();
        if ((key == KeyEvent.VK_DELETE && deleteKeyActive) || (key == KeyEvent.VK_BACK_SPACE && backspaceKeyActive)) {
            for (GxPrim p : getSelection()) {
                removePrim(p);
            }
        }
    }

    @Override
    protected void startDrag(GxInputEvent e) {
        super.startDrag(e);
        if (mode == MODE_MARQUEE) {
            startMarqueeSelection(e);
        }
    }

    @Override
    protected void drag(GxInputEvent e) {
        super.drag(e);
        if (mode == MODE_MARQUEE) {
            updateMarquee(e);
        } else if (mode == MODE_STANDARD) {
            dragStandardSelection(e);
        }
    }

    @Override
    protected void endDrag(GxInputEvent e) {
        super.endDrag(e);
        if (mode == MODE_MARQUEE) {
            endMarqueeSelection(e);
        }
    }

    // ------------------------------------------------------------------------
    // selection hooks

    /** Shows the marquee rectangle in the marquee parent. */
    protected void startMarqueeSelection(GxInputEvent e) {
        marquee = new GxPath();
        marquee.setPaint(null);
        marquee.setStroke(new BasicStroke(1f));
        marquee.setStrokePaint(marqueeStrokePaint);
        marquee.setPickable(false);
        marqueeParent.addChild(marquee);
        updateMarquee(e);
    }

    /** Removes the marquee and selects the selectable prims whose full bounds intersect it. */
    protected void endMarqueeSelection(GxInputEvent e) {
        if (marquee != null) {
            marquee.removeFromParent();
            marquee = null;
        }
        Rectangle2D area = localRectangle(selectableParent, pressedPosition, e.getPosition());
        List<GxPrim> hits = new ArrayList<GxPrim>();
        for (GxPrim child : selectableParent.getChildrenReference()) {
            if (child.getFullBounds().intersects(area)) {
                hits.add(child);
            }
        }
        select(hits);
    }

    /** Press on a selectable prim: selects it alone unless it is already selected. */
    protected void startStandardSelection(GxInputEvent e) {
        if (pressedPrim != null && !selection.contains(pressedPrim)) {
            unselectAll();
            select(pressedPrim);
        }
    }

    protected void endStandardSelection(GxInputEvent e) {
    }

    /** Shift-press on a selectable prim: toggles it in the selection. */
    protected void startStandardOptionSelection(GxInputEvent e) {
        if (pressedPrim != null) {
            toggleSelect(pressedPrim);
        }
    }

    /** Moves the selection by the pointer movement since the previous drag event. */
    protected void dragStandardSelection(GxInputEvent e) {
        Point2D now = e.getPosition();
        double dx = now.getX() - lastDragPosition.getX();
        double dy = now.getY() - lastDragPosition.getY();
        lastDragPosition = now;
        for (GxPrim p : getSelection()) {
            p.offset(dx, dy);
        }
    }

    // ------------------------------------------------------------------------

    /** The ancestor of the picked prim (or the prim itself) that is a direct child of the selectable parent. */
    private GxPrim findSelectable(GxPrim picked) {
        GxPrim p = picked;
        while (p != null && p.getParent() != selectableParent) {
            p = p.getParent();
        }
        return p;
    }

    private void updateMarquee(GxInputEvent e) {
        if (marquee != null) {
            Rectangle2D r = localRectangle(marqueeParent, pressedPosition, e.getPosition());
            marquee.setPathToRectangle(r.getX(), r.getY(), r.getWidth(), r.getHeight());
        }
    }

    /** The rectangle spanned by two global points, in the local coordinates of the prim. */
    private static Rectangle2D localRectangle(GxPrim prim, Point2D globalA, Point2D globalB) {
        Point2D a = prim.globalToLocal(new Point2D.Double(globalA.getX(), globalA.getY()));
        Point2D b = prim.globalToLocal(new Point2D.Double(globalB.getX(), globalB.getY()));
        Rectangle2D r = new Rectangle2D.Double(a.getX(), a.getY(), 0, 0);
        r.add(b);
        return r;
    }
}
