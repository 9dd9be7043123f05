/*
 * Checks the layout managers by building small GxLayoutPrim trees of fixed-size boxes, running
 * layout through getFullBounds and comparing child offsets and parent sizes with hand-computed
 * values. The table layout is driven through GxTableLayoutConstraints using GridBagConstraints
 * anchors, spans, insets and fills. The box and flow layouts are driven through axis, alignment,
 * insets and operation settings. A replica prim is checked against changes to its source tree.
 * Each test runs wholly inside one onEdt block.
 */
package com.fensabex.ui.gxui.layout;

import static com.fensabex.UiTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.*;

import com.bbg.jgx.core.GxPrim;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import org.junit.jupiter.api.Test;

class LayoutRulesTest {

    /**
     * Adds a child of the given size at offset (0,0); its position is left to the layout.
     */
    private static GxPrim box(GxPrim _parent, double _w, double _h) {
        GxPrim p = new GxPrim();
        p.setBounds(0, 0, _w, _h);
        _parent.addChild(p);
        return p;
    }

    /**
     * Adds a box and registers its grid cell and anchor with the table layout.
     */
    private static GxPrim cell(GxLayoutPrim _parent, GxTableLayout _l, double _w, double _h, int _x, int _y,
            int _anchor) {
        GxPrim p = box(_parent, _w, _h);
        GxTableLayoutConstraints c = new GxTableLayoutConstraints();
        c.gridx = _x;
        c.gridy = _y;
        c.anchor = _anchor;
        _l.setConstraints(p, c);
        return p;
    }

    private static void assertAt(GxPrim _p, double _x, double _y) {
        assertEquals(_x, _p.getXOffset(), 1e-9, "x");
        assertEquals(_y, _p.getYOffset(), 1e-9, "y");
    }

    @Test
    void tableLayoutAnchorsAndHiddenRows() {
        onEdt(() -> {
            GxTableLayout l = new GxTableLayout();
            GxLayoutPrim parent = new GxLayoutPrim();
            parent.setLayoutManager(l);
            cell(parent, l, 120, 15, 0, 0, GridBagConstraints.CENTER);
            GxPrim name = cell(parent, l, 60, 12, 0, 1, GridBagConstraints.WEST);
            GxPrim deco = cell(parent, l, 16, 16, 0, 1, GridBagConstraints.LINE_END);
            GxPrim hidden = cell(parent, l, 300, 99, 0, 2, GridBagConstraints.CENTER);
            hidden.setVisible(false);
            GxPrim outputs = cell(parent, l, 80, 40, 0, 3, GridBagConstraints.EAST);
            GxPrim inputs = cell(parent, l, 90, 60, 0, 4, GridBagConstraints.SOUTHWEST);
            GxPrim low = cell(parent, l, 10, 10, 0, 4, GridBagConstraints.SOUTH);
            GxPrim high = cell(parent, l, 10, 10, 0, 4, GridBagConstraints.NORTHEAST);
            parent.getFullBounds();
            assertEquals(120, parent.getWidth(), 1e-9);
            // The hidden row is excluded, so the width is the widest visible box, 120, and the
            // height sums the row maxima: 15 + max(12,16) + 40 + 60 = 131.
            assertEquals(131, parent.getHeight(), 1e-9);
            // WEST centres name vertically in the 16-high row that starts at 15: 15 + (16 − 12)/2
            // = 17.
            assertAt(name, 0, 17);
            // LINE_END puts deco at 120 − 16 = 104, and it fills its row's height, so y is the row
            // top, 15.
            assertAt(deco, 104, 15);
            assertAt(outputs, 40, 31);
            assertAt(inputs, 0, 71);
            // SOUTH gives x = (120 − 10)/2 = 55 and y = 71 + 60 − 10 = 121; NORTHEAST gives x =
            // 120 − 10 = 110 at the row top, 71.
            assertAt(low, 55, 121);
            assertAt(high, 110, 71);

            hidden.setVisible(true);
            // Once the box is shown, its 300×99 size widens the column to 300 and adds 99 to the
            // height, giving 230.
            parent.invalidateFullBounds();
            parent.getFullBounds();
            assertEquals(300, parent.getWidth(), 1e-9);
            assertEquals(230, parent.getHeight(), 1e-9);
        });
    }

    @Test
    void tableLayoutSpansInsetsFillAndSpreading() {
        onEdt(() -> {
            GxTableLayout l = new GxTableLayout();
            GxLayoutPrim parent = new GxLayoutPrim();
            parent.setLayoutManager(l);
            GxPrim a = cell(parent, l, 30, 10, 0, 0, GridBagConstraints.WEST);
            GxPrim b = cell(parent, l, 30, 10, 1, 0, GridBagConstraints.CENTER);
            GxPrim wide = box(parent, 100, 10);
            GxTableLayoutConstraints c = new GxTableLayoutConstraints();
            c.gridy = 1;
            // wide spans both columns. Because c is reused for filled below, gridwidth 2 carries
            // over to it.
            c.gridwidth = 2;
            l.setConstraints(wide, c);
            GxPrim filled = box(parent, 5, 5);
            c.gridy = 2;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(3, 7, 2, 4);
            l.setConstraints(filled, c);
            // This change comes after setConstraints, and the assertions below still expect the
            // left inset of 7.
            c.insets.left = 50;
            parent.getFullBounds();
            assertEquals(100, parent.getWidth(), 1e-9);
            assertAt(a, 0, 0);
            assertAt(b, 50, 0);
            assertAt(wide, 0, 10);
            // HORIZONTAL fill stretches filled to 100 − 7 − 4 = 89 but keeps its height of 5. Its
            // y is rows 10 + 10 plus the top inset 3 = 23, and the total height is 20 + 3 + 5 + 2
            // = 30.
            assertEquals(89, filled.getWidth(), 1e-9);
            assertEquals(5, filled.getHeight(), 1e-9);
            assertAt(filled, 7, 23);
            assertEquals(30, parent.getHeight(), 1e-9);

            l.setOperation(GxLayoutOperation.DISTRIBUTE_AND_RESIZE_CHILDREN);
            parent.setBounds(0, 0, 200, 30);
            parent.getFullBounds();
            assertAt(a, 0, 0);
            // With DISTRIBUTE_AND_RESIZE_CHILDREN on a 200-wide parent, b is centred in the 170
            // left after a's 30: 30 + (170 − 30)/2 = 100.
            assertAt(b, 30 + (170 - 30) / 2.0, 0);
        });
    }

    @Test
    void boxLayoutTilesAlongItsAxisAndAlignsAcross() {
        onEdt(() -> {
            GxBoxLayout l = new GxBoxLayout();
            l.setAxis(GxBoxLayout.Axis.X_AXIS);
            GxLayoutPrim parent = new GxLayoutPrim();
            parent.setLayoutManager(l);
            parent.setBounds(0, 0, 100, 40);
            GxPrim a = box(parent, 30, 10);
            GxPrim hidden = box(parent, 50, 50);
            hidden.setVisible(false);
            GxPrim b = box(parent, 40, 20);
            parent.getFullBounds();
            // Along the X axis in a 40-high parent, the boxes are centred across: a at (40 − 10)/2
            // = 15 and b at 10. The hidden box takes no space, so b follows a at x 30.
            assertAt(a, 0, 15);
            assertAt(b, 30, 10);
            // The alignment changes below take effect without another getFullBounds. 0 aligns
            // tops, and 1.4 acts as 1, aligning bottoms: 40 − 10 = 30 and 40 − 20 = 20.
            l.setAllignment(0);
            assertAt(a, 0, 0);
            assertAt(b, 30, 0);
            l.setAllignment(1.4f);
            assertAt(a, 0, 30);
            assertAt(b, 30, 20);

            GxBoxLayout v = new GxBoxLayout();
            v.setAxis(GxBoxLayout.Axis.Y_AXIS);
            v.setInsets(new Insets(5, 5, 5, 5));
            // FIT_TO_CHILDREN sizes the column from its children plus insets: width 40 + 5 + 5 =
            // 50 and height 10 + 20 + 5 + 5 = 40. c is centred across at 5 + (40 − 30)/2 = 10.
            v.setOperation(GxLayoutOperation.FIT_TO_CHILDREN);
            GxLayoutPrim column = new GxLayoutPrim();
            column.setLayoutManager(v);
            GxPrim c = box(column, 30, 10);
            GxPrim d = box(column, 40, 20);
            column.getFullBounds();
            assertEquals(50, column.getWidth(), 1e-9);
            assertEquals(40, column.getHeight(), 1e-9);
            assertAt(c, 10, 5);
            assertAt(d, 5, 15);
        });
    }

    @Test
    void flowLayoutWrapsRowsAndAligns() {
        onEdt(() -> {
            GxFlowLayout l = new GxFlowLayout();
            GxLayoutPrim parent = new GxLayoutPrim();
            parent.setLayoutManager(l);
            parent.setBounds(0, 0, 100, 50);
            GxPrim a = box(parent, 30, 10);
            GxPrim b = box(parent, 40, 6);
            GxPrim c = box(parent, 50, 10);
            parent.getFullBounds();
            // a and b (30 + 40) fit in 100, but adding c's 50 does not, so c wraps. Each row is
            // centred: a at (100 − 70)/2 = 15, b centred vertically in the 10-high row at y 2, and
            // c at (100 − 50)/2 = 25 on the second row at y 10.
            assertAt(a, 15, 0);
            assertAt(b, 45, 2);
            assertAt(c, 25, 10);
            l.setAlign(GxLayoutAlign.RIGHT);
            // Each layout setting change in this test is followed by invalidateFullBounds before
            // getFullBounds.
            parent.invalidateFullBounds();
            parent.getFullBounds();
            // RIGHT puts a at 100 − 70 = 30 and c at 100 − 50 = 50.
            assertAt(a, 30, 0);
            assertAt(c, 50, 10);
            l.setAlign(GxLayoutAlign.LEFT);
            l.setInsets(new Insets(4, 3, 0, 0));
            parent.invalidateFullBounds();
            parent.getFullBounds();
            // LEFT with a top inset of 4 and a left inset of 3 shifts every box by (3, 4), and b
            // keeps its extra 2 of vertical centring.
            assertAt(a, 3, 4);
            assertAt(b, 33, 6);
            assertAt(c, 3, 14);
            l.setOperation(GxLayoutOperation.FIT_TO_CHILDREN);
            parent.invalidateFullBounds();
            parent.getFullBounds();
            // With FIT_TO_CHILDREN all three boxes lie in one row, 3 + 30 + 40 + 50 = 123 wide,
            // with c at 3 + 70 = 73.
            assertEquals(123, parent.getWidth(), 1e-9);
            assertAt(c, 73, 4);
        });
    }

    @Test
    void replicaMirrorsSourceMovesChildrenAndVisibility() {
        onEdt(() -> {
            GxPrim source = new GxPrim();
            source.setBounds(0, 0, 200, 50);
            GxPrim first = box(source, 20, 10);
            first.setOffset(5, 5);
            GxReplicaLayoutPrim replica = new GxReplicaLayoutPrim();
            // replicate builds a mirror of source, and getReplica maps a source child to its
            // mirror; the mirror starts with the source width of 200 and first's offset (5,5).
            replica.replicate(source);
            GxReplicaLayoutPrim r1 = replica.getReplica(first);
            assertEquals(200, replica.getWidth(), 1e-9);
            assertAt(r1, 5, 5);
            first.setOffset(40, 8);
            first.setWidth(33);
            // The offset and width changes reach the replica after the source's getFullBounds.
            source.getFullBounds();
            assertAt(r1, 40, 8);
            assertEquals(33, r1.getWidth(), 1e-9);
            GxPrim second = box(source, 7, 7);
            // Children added to, hidden in or removed from the source are mirrored at once, with
            // no getFullBounds in between.
            assertNotNull(replica.getReplica(second));
            assertEquals(2, replica.getChildrenCount());
            first.setVisible(false);
            assertFalse(r1.getVisible());
            source.removeChild(second);
            assertNull(replica.getReplica(second));
            // Depth 0 drops every child replica. Depth 1 rebuilds them for the 16 source children
            // (first plus 15 boxes) in the source's order.
            replica.setReplicaDepth(0);
            assertEquals(0, replica.getChildrenCount());
            for (int i = 0; i < 15; i++) {
                box(source, 1, 1);
            }
            replica.setReplicaDepth(1);
            for (int i = 0; i < 16; i++) {
                assertSame(replica.getReplica(source.getChild(i)), replica.getChild(i));
            }
        });
    }
}
