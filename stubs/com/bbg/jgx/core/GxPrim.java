// Stand-in for the unavailable scene-graph library: the base node of the scene graph.
package com.bbg.jgx.core;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.geom.*;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;
import com.bbg.jgx.event.*;
import com.bbg.jgx.tasks.GxTask;

/**
 * A node of the scene graph: children, local bounds, a transform (offset) to the parent's coordinates,
 * paint, visibility and pickability.
 * <p>
 * Full bounds (own bounds united with the children's full bounds, in the parent's coordinates) are
 * validated lazily: a change marks the prim and its ancestors, and the next paint or full-bounds query
 * validates the subtree, children first, calling {@link #layoutChildren()} on every prim on the way. A
 * prim whose full bounds changed (or one of whose descendants did) fires "fbnd" and invalidates its parent.
 */
public class GxPrim implements Cloneable {
    private static final int MAX_VALIDATION_PASSES = 10;
    private static int activeValidations;

    private GxPrim parent;
    private List<GxPrim> children = new ArrayList<>();
    private GxBounds2d bounds = new GxBounds2d();
    private AffineTransform transform;
    private GxBounds2d fullBounds = new GxBounds2d();
    private boolean fullBoundsInvalid = true;
    private boolean childBoundsInvalid;
    private boolean validating;
    private boolean visible = true;
    private boolean pickable = true;
    private boolean childrenPickable = true;
    private Paint paint;
    private float transparency = 1f;
    private String name;
    private List<IGxEventTarget> inputListeners = new ArrayList<>();
    private PropertyChangeSupport changeSupport;
    private boolean disposed;

    public GxPrim() {
    }

    // ---------------------------------------------------------------- hierarchy

    public void addChild(GxPrim c) {
        addChild(children.size(), c);
    }

    public void addChild(int index, GxPrim c) {
        if (c.parent != null) {
            c.parent.removeChild(c);
        }
        index = Math.max(0, Math.min(index, children.size()));
        children.add(index, c);
        c.parent = this;
        c.markFullBoundsInvalid();
        invalidateFullBounds();
        c.firePropertyChange("prnt", null, this);
        firePropertyChange("chil", null, children);
    }

    public GxPrim removeChild(GxPrim c) {
        int i = children.indexOf(c);
        if (i < 0) {
            return null;
        }
        children.remove(i);
        c.parent = null;
        invalidateFullBounds();
        c.firePropertyChange("prnt", this, null);
        firePropertyChange("chil", null, children);
        return c;
    }

    public void removeChildren(Collection<GxPrim> c) {
        for (GxPrim p : new ArrayList<>(c)) {
            removeChild(p);
        }
    }

    public void removeAllChildren() {
        removeChildren(children);
    }

    public void removeFromParent() {
        if (parent != null) {
            parent.removeChild(this);
        }
    }

    public GxPrim getChild(int i) {
        return children.get(i);
    }

    public int getChildrenCount() {
        return children.size();
    }

    /** The live list of children, back to front; read it only. */
    public List<GxPrim> getChildrenReference() {
        return children;
    }

    public ListIterator<GxPrim> getChildrenIterator() {
        return children.listIterator();
    }

    public GxPrim getParent() {
        return parent;
    }

    /** The scene at the root of this prim's tree; for a prim under the viewport, the viewport's scene. */
    public GxScene getScene() {
        GxPrim p = this;
        while (p.parent != null) {
            p = p.parent;
        }
        if (p instanceof GxScene) {
            return (GxScene) p;
        }
        if (p instanceof GxViewport) {
            return ((GxViewport) p).getViewportScene();
        }
        return null;
    }

    public void moveToBack() {
        if (parent != null) {
            parent.reorderChild(this, 0);
        }
    }

    public void moveToFront() {
        if (parent != null) {
            parent.reorderChild(this, parent.children.size() - 1);
        }
    }

    public void moveInBackOf(GxPrim s) {
        if (parent != null && s != this && s.parent == parent) {
            List<GxPrim> list = parent.children;
            int mine = list.indexOf(this);
            int other = list.indexOf(s);
            parent.reorderChild(this, mine < other ? other - 1 : other);
        }
    }

    public void moveInFrontOf(GxPrim s) {
        if (parent != null && s != this && s.parent == parent) {
            List<GxPrim> list = parent.children;
            int mine = list.indexOf(this);
            int other = list.indexOf(s);
            parent.reorderChild(this, mine < other ? other : other + 1);
        }
    }

    private void reorderChild(GxPrim c, int index) {
        int old = children.indexOf(c);
        if (old < 0 || old == index) {
            return;
        }
        children.remove(old);
        children.add(Math.max(0, Math.min(index, children.size())), c);
        invalidateFullBounds();
        firePropertyChange("chil", null, children);
    }

    // ---------------------------------------------------------------- flags

    public void setVisible(boolean b) {
        if (visible == b) {
            return;
        }
        visible = b;
        invalidateFullBounds();
        firePropertyChange("_vis", !b, b);
    }

    public boolean getVisible() {
        return visible;
    }

    public void setPickable(boolean b) {
        pickable = b;
    }

    public void setChildrenPickable(boolean b) {
        childrenPickable = b;
    }

    // ---------------------------------------------------------------- geometry

    public double getX() {
        return bounds.getX();
    }

    public double getY() {
        return bounds.getY();
    }

    public double getWidth() {
        return bounds.getWidth();
    }

    public double getHeight() {
        return bounds.getHeight();
    }

    public boolean setX(double v) {
        return setBounds(v, getY(), getWidth(), getHeight());
    }

    public boolean setY(double v) {
        return setBounds(getX(), v, getWidth(), getHeight());
    }

    public boolean setWidth(double v) {
        return setBounds(getX(), getY(), v, getHeight());
    }

    public boolean setHeight(double v) {
        return setBounds(getX(), getY(), getWidth(), v);
    }

    public boolean setBounds(Rectangle2D r) {
        return setBounds(r.getX(), r.getY(), r.getWidth(), r.getHeight());
    }

    /** Sets the local bounds; returns false (and does nothing) when they are unchanged. */
    public boolean setBounds(double x, double y, double w, double h) {
        if (!bounds.isEmpty() && bounds.x == x && bounds.y == y && bounds.width == w && bounds.height == h) {
            return false;
        }
        bounds.setRect(x, y, w, h);
        internalUpdateBounds(x, y, w, h);
        invalidateFullBounds();
        firePropertyChange("bnds", null, getBounds());
        return true;
    }

    /** Called whenever the bounds have changed (they are already set). */
    protected void internalUpdateBounds(double x, double y, double w, double h) {
    }

    /** A copy of the local bounds. */
    public GxBounds2d getBounds() {
        return (GxBounds2d) bounds.clone();
    }

    /** The live local bounds. */
    public GxBounds2d getBoundsReference() {
        return bounds;
    }

    /** A copy of the full bounds (parent coordinates). */
    public GxBounds2d getFullBounds() {
        return (GxBounds2d) getFullBoundsReference().clone();
    }

    /** The full bounds in the parent's coordinates (empty for an invisible prim); do not change it. */
    public GxBounds2d getFullBoundsReference() {
        validateNow();
        return fullBounds;
    }

    public GxBounds2d getGlobalBounds() {
        if (bounds.isEmpty()) {
            return new GxBounds2d();
        }
        return transformBounds(getLocalToGlobalTransform(), bounds);
    }

    public GxBounds2d getGlobalFullBounds() {
        GxBounds2d fb = getFullBoundsReference();
        if (fb.isEmpty() || parent == null) {
            return (GxBounds2d) fb.clone();
        }
        return transformBounds(parent.getLocalToGlobalTransform(), fb);
    }

    /** The union of the visible children's full bounds, in local coordinates; empty without children. */
    public GxBounds2d getUnionOfChildrenBounds(GxBounds2d dst) {
        GxBounds2d r = dst == null ? new GxBounds2d() : dst;
        r.resetToZero();
        for (GxPrim c : children) {
            if (c.visible) {
                r.add(c.getFullBoundsReference());
            }
        }
        return r;
    }

    public void setSize(GxSize2d s) {
        setBounds(getX(), getY(), s.width, s.height);
    }

    public void getSize(GxSize2d dst) {
        dst.width = getWidth();
        dst.height = getHeight();
    }

    /** Whether r (parent coordinates) touches this prim's bounds or a visible descendant's bounds. */
    public boolean fullIntersects(Rectangle2D r) {
        GxBounds2d fb = getFullBoundsReference();
        if (fb.isEmpty() || !touches(fb, r)) {
            return false;
        }
        Rectangle2D local = r;
        if (transform != null) {
            try {
                local = transform.createInverse().createTransformedShape(r).getBounds2D();
            } catch (NoninvertibleTransformException e) {
                return false;
            }
        }
        if (!bounds.isEmpty() && touches(bounds, local)) {
            return true;
        }
        for (GxPrim c : children) {
            if (c.visible && c.fullIntersects(local)) {
                return true;
            }
        }
        return false;
    }

    private static boolean touches(Rectangle2D a, Rectangle2D b) {
        return a.getMinX() <= b.getMaxX() && b.getMinX() <= a.getMaxX()
                && a.getMinY() <= b.getMaxY() && b.getMinY() <= a.getMaxY();
    }

    static GxBounds2d transformBounds(AffineTransform t, Rectangle2D r) {
        GxBounds2d result = new GxBounds2d();
        if (t == null || t.isIdentity()) {
            result.setRect(r);
        } else if (t.getType() == AffineTransform.TYPE_TRANSLATION) {
            result.setRect(r.getX() + t.getTranslateX(), r.getY() + t.getTranslateY(), r.getWidth(), r.getHeight());
        } else {
            result.setRect(t.createTransformedShape(r).getBounds2D());
        }
        return result;
    }

    // ---------------------------------------------------------------- transform

    public void setOffset(double x, double y) {
        if (transform == null) {
            if (x == 0 && y == 0) {
                return;
            }
            transform = new AffineTransform();
        } else if (transform.getTranslateX() == x && transform.getTranslateY() == y) {
            return;
        }
        transform.setTransform(transform.getScaleX(), transform.getShearY(), transform.getShearX(),
                transform.getScaleY(), x, y);
        markFullBoundsInvalid();
        firePropertyChange("xfrm", null, transform);
    }

    public void setOffset(Point2D p) {
        setOffset(p.getX(), p.getY());
    }

    /** A new point holding the offset. */
    public Point2D getOffset() {
        return new Point2D.Double(getXOffset(), getYOffset());
    }

    public double getXOffset() {
        return transform == null ? 0 : transform.getTranslateX();
    }

    public double getYOffset() {
        return transform == null ? 0 : transform.getTranslateY();
    }

    public void offset(double dx, double dy) {
        setOffset(getXOffset() + dx, getYOffset() + dy);
    }

    /** The centre of the prim's own bounds in local coordinates. */
    public Point2D getCenterOffset() {
        return new Point2D.Double(bounds.getCenterX(), bounds.getCenterY());
    }

    /** The live transform to the parent's coordinates; null for an untransformed prim unless create. */
    public AffineTransform getTransformReference(boolean create) {
        if (transform == null && create) {
            transform = new AffineTransform();
        }
        return transform;
    }

    /** The transform from local to global (root) coordinates (a new object). */
    public AffineTransform getLocalToGlobalTransform() {
        AffineTransform t = new AffineTransform();
        for (GxPrim p = this; p != null; p = p.parent) {
            if (p.transform != null) {
                t.preConcatenate(p.transform);
            }
        }
        return t;
    }

    /** A new point: p converted from local to global coordinates. */
    public Point2D localToGlobal(Point2D p) {
        return getLocalToGlobalTransform().transform(p, null);
    }

    /** A new point: p converted from global to local coordinates. */
    public Point2D globalToLocal(Point2D p) {
        try {
            return getLocalToGlobalTransform().inverseTransform(p, null);
        } catch (NoninvertibleTransformException e) {
            return new Point2D.Double(p.getX(), p.getY());
        }
    }

    /** A new rectangle: r converted from global to local coordinates. */
    public Rectangle2D globalToLocal(Rectangle2D r) {
        try {
            return transformBounds(getLocalToGlobalTransform().createInverse(), r);
        } catch (NoninvertibleTransformException e) {
            return transformBounds(null, r);
        }
    }

    // ---------------------------------------------------------------- paint

    public void setPaint(Paint p) {
        paint = p;
        repaint();
    }

    public Paint getPaint() {
        return paint;
    }

    /** 1 is opaque, 0 invisible; applies to the prim and its children. */
    public void setTransparency(float t) {
        t = Math.max(0f, Math.min(1f, t));
        if (t != transparency) {
            transparency = t;
            repaint();
        }
    }

    public void repaint() {
        GxScene s = getScene();
        if (s != null) {
            s.requestRepaint();
        }
    }

    /** Paints the prim itself in local coordinates; by default fills the bounds with the paint. */
    protected void paint(GxRenderContext c) {
        if (paint != null && !bounds.isEmpty()) {
            Graphics2D g = c.getGraphics();
            g.setPaint(paint);
            g.fill(bounds);
        }
    }

    /** Paints the prim and its children, if visible. */
    public void fullPaint(GxRenderContext c) {
        if (!visible || transparency <= 0f) {
            return;
        }
        validateNow();
        Graphics2D g = c.getGraphics();
        AffineTransform savedTransform = g.getTransform();
        Composite savedComposite = g.getComposite();
        double savedScale = c.getScale();
        try {
            if (transform != null) {
                g.transform(transform);
                c.setScale(savedScale * Math.sqrt(Math.abs(transform.getDeterminant())));
            }
            if (transparency < 1f) {
                float alpha = transparency;
                if (savedComposite instanceof AlphaComposite) {
                    alpha *= ((AlphaComposite) savedComposite).getAlpha();
                }
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
            }
            paint(c);
            paintChildren(c);
        } finally {
            g.setTransform(savedTransform);
            g.setComposite(savedComposite);
            c.setScale(savedScale);
        }
    }

    /** Paints the children in local coordinates, back to front. */
    void paintChildren(GxRenderContext c) {
        for (GxPrim child : children.toArray(new GxPrim[0])) {
            child.fullPaint(c);
        }
    }

    /** Renders the prim and its children (without its own offset) into an image of its full size. */
    public Image toImage() {
        validateNow();
        GxBounds2d area = getUnionOfChildrenBounds(null);
        area.add(bounds);
        int w = Math.max(1, (int) Math.ceil(area.getWidth()));
        int h = Math.max(1, (int) Math.ceil(area.getHeight()));
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.translate(-area.getX(), -area.getY());
            GxRenderContext c = new GxRenderContext(g, 1.0);
            paint(c);
            paintChildren(c);
        } finally {
            g.dispose();
        }
        return img;
    }

    // ---------------------------------------------------------------- layout / validation

    public void invalidateLayout() {
        invalidateFullBounds();
    }

    /** Marks the full bounds for recomputation (and the layout for a re-run at the next validation). */
    public void invalidateFullBounds() {
        markFullBoundsInvalid();
    }

    /** Hook called while the prim is validated, before its full bounds are computed. */
    protected void layoutChildren() {
    }

    private void markFullBoundsInvalid() {
        fullBoundsInvalid = true;
        for (GxPrim p = parent; p != null; p = p.parent) {
            p.childBoundsInvalid = true;
        }
        repaint();
    }

    boolean needsValidation() {
        return fullBoundsInvalid || childBoundsInvalid;
    }

    /** Validates this subtree until it is clean (bounded number of passes); does nothing while validating. */
    void validateNow() {
        // Only the outermost validation repeats passes; a nested one (a layout asking for bounds) does
        // one, or the passes would multiply with the depth of the tree.
        int passes = activeValidations == 0 ? MAX_VALIDATION_PASSES : 1;
        activeValidations++;
        try {
            for (int i = 0; i < passes && !validating && needsValidation(); i++) {
                validateFullBounds();
            }
        } finally {
            activeValidations--;
        }
    }

    /** One validation pass; returns true when the full bounds of this prim or of a descendant changed. */
    private boolean validateFullBounds() {
        if (validating || !needsValidation()) {
            return false;
        }
        boolean changed = false;
        validating = true;
        try {
            if (childBoundsInvalid) {
                childBoundsInvalid = false;
                for (GxPrim c : children.toArray(new GxPrim[0])) {
                    if (c.parent == this && c.validateFullBounds()) {
                        changed = true;
                    }
                }
            }
            fullBoundsInvalid = false;
            layoutChildren();
            GxBounds2d nb = computeFullBounds();
            if (!nb.sameAs(fullBounds)) {
                changed = true;
            }
            fullBounds = nb;
            // A layout that moved a child and back has left this flag set though the children are
            // clean again; keep it only for a child that still needs validation.
            childBoundsInvalid = false;
            for (GxPrim c : children) {
                childBoundsInvalid |= c.needsValidation();
            }
        } finally {
            validating = false;
        }
        if (changed) {
            if (parent != null) {
                parent.invalidateFullBounds();
            }
            firePropertyChange("fbnd", null, fullBounds.clone());
        }
        return changed;
    }

    private GxBounds2d computeFullBounds() {
        if (!visible) {
            return new GxBounds2d();
        }
        GxBounds2d local = getUnionOfChildrenBounds(null);
        local.add(bounds);
        if (local.isEmpty()) {
            return local;
        }
        return transformBounds(transform, local);
    }

    // ---------------------------------------------------------------- events / picking

    public void addInputEventListener(IGxEventTarget l) {
        if (l != null && !inputListeners.contains(l)) {
            inputListeners.add(l);
        }
    }

    public void removeInputEventListener(IGxEventTarget l) {
        inputListeners.remove(l);
    }

    /** A copy of the input event listeners, in the order they were added. */
    public List<IGxEventTarget> getInputEventListeners() {
        return new ArrayList<>(inputListeners);
    }

    /**
     * Picks the point of the selection in this subtree, front to back: pushes this prim's transform and
     * the prim, tries the children (last first), then the prim itself; on a miss pops both again.
     */
    public boolean fullPick(GxPrimSelection p) {
        if (!visible || (!pickable && !childrenPickable)) {
            return false;
        }
        p.pushTransform(transform);
        p.pushPrim(this);
        Point2D local = p.getPickPoint();
        if (childrenPickable && pickChildrenAt(local)) {
            for (int i = children.size() - 1; i >= 0; i--) {
                if (i < children.size() && children.get(i).fullPick(p)) {
                    return true;
                }
            }
        }
        if (pickable && hits(local)) {
            return true;
        }
        p.popPrim(this);
        p.popTransform(transform);
        return false;
    }

    /** Whether the prim itself is hit at a local point; by default anywhere inside its bounds. */
    boolean hits(Point2D p) {
        return !bounds.isEmpty() && p.getX() >= bounds.getMinX() && p.getX() <= bounds.getMaxX()
                && p.getY() >= bounds.getMinY() && p.getY() <= bounds.getMaxY();
    }

    /** Whether the children may be picked at a local point. */
    boolean pickChildrenAt(Point2D p) {
        return true;
    }

    // ---------------------------------------------------------------- properties

    public void addPropertyChangeListener(String name, PropertyChangeListener l) {
        if (changeSupport == null) {
            changeSupport = new PropertyChangeSupport(this);
        }
        changeSupport.addPropertyChangeListener(name, l);
    }

    public void removePropertyChangeListener(String name, PropertyChangeListener l) {
        if (changeSupport != null) {
            changeSupport.removePropertyChangeListener(name, l);
        }
    }

    void firePropertyChange(String name, Object oldValue, Object newValue) {
        if (changeSupport != null) {
            changeSupport.firePropertyChange(name, oldValue, newValue);
        }
    }

    // ---------------------------------------------------------------- misc

    public void setName(String n) {
        name = n;
    }

    public String getName() {
        return name;
    }

    /** Runs the task on this prim's scene; false when the prim is not in a scene. */
    public boolean addTask(GxTask t) {
        GxScene s = getScene();
        return s != null && s.addTask(t);
    }

    /** Disposes and detaches the children, then drops this prim's listeners. Calling it again does nothing. */
    public void dispose() {
        if (disposed) {
            return;
        }
        disposed = true;
        for (GxPrim c : children.toArray(new GxPrim[0])) {
            c.dispose();
            c.parent = null;
        }
        children.clear();
        inputListeners.clear();
        changeSupport = null;
    }

    protected void delete() {
        removeFromParent();
    }

    /** Moves the local origin of the bounds into the offset (after an interactive resize). */
    public void endResizeBounds() {
        GxBounds2d b = getBounds();
        setBounds(0, 0, b.width, b.height);
        offset(b.x, b.y);
    }

    /** A deep copy: children are cloned too; the copy has no parent and no listeners. */
    public Object clone() {
        GxPrim c;
        try {
            c = (GxPrim) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        c.parent = null;
        c.bounds = (GxBounds2d) bounds.clone();
        c.transform = transform == null ? null : new AffineTransform(transform);
        c.fullBounds = new GxBounds2d();
        c.fullBoundsInvalid = true;
        c.childBoundsInvalid = true;
        c.validating = false;
        c.disposed = false;
        c.inputListeners = new ArrayList<>();
        c.changeSupport = null;
        c.children = new ArrayList<>();
        for (GxPrim child : children) {
            GxPrim cc = (GxPrim) child.clone();
            cc.parent = c;
            c.children.add(cc);
        }
        return c;
    }
}
