/*
 * Exercises the mouse-driven table and the two scroll panes on one canvas, with every scene-graph
 * call wrapped in onEdt so it runs on the Swing event thread. The table test builds a 2×2 grid and
 * finds cells by their text through the cell helper. It then drives clicks, drags and moves
 * through the support helpers and checks selection indices, fired action commands and row removal.
 * The scroll tests feed events through the wheel helper and drag the scrubber, then read back
 * content offsets to check that scrolling stays between 0 and content height minus viewport
 * height.
 */
package com.fensabex.ui.gxui;

import static com.fensabex.UiTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.bbg.jgx.core.GxPath;
import com.bbg.jgx.core.GxPrim;
import com.bbg.jgx.swing.GxCanvas;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TableAndScrollTest {

    /**
     * One canvas per test instance; JUnit creates a new instance for each test method, so scenes
     * do not carry over between tests.
     */
    private final GxCanvas canvas = newCanvas();

    /**
     * Scans the table's cells on the event thread and returns the first whose item is a GxText
     * with exactly this text; a text that is not found fails the test with an AssertionError
     * carrying that text.
     */
    private GxCell cell(GxUITable _table, String _text) {
        return onEdt(() -> {
            for (GxCell c : _table.cells) {
                if (c.item instanceof com.bbg.jgx.core.GxText && _text.equals(((com.bbg.jgx.core.GxText) c.item).getText())) {
                    return c;
                }
            }
            throw new AssertionError(_text);
        });
    }

    @Test
    void tableSelectsRowsCellsAndRangesWithTheMouse() {
        GxUITable table = onEdt(() -> {
            GxUITable t = new GxUITable();
            t.addItems(0, 0, new Object[][] { { "a", "b" }, { "c", "d" } });
            canvas.getLayer().addChild(t);
            t.setOffset(100, 100);
            // Requesting the full bounds here settles the layout before the cell positions below
            // are read.
            t.getFullBounds();
            return t;
        });
        List<String> events = new ArrayList<>();
        table.addActionListener(e -> events.add(e.getActionCommand()));
        // Three rows for a two-row data array. The indices used below (a=4, b=5, c=7, d=8) fit a
        // numbering of row*3+column, with the data starting at row 1, column 1.
        assertEquals(3, table.getRowCount());
        GxCell a = cell(table, "a");
        assertEquals(100, onEdt(() -> a.getGlobalBounds().getX()), 1e-6);
        assertEquals(100, onEdt(() -> a.getGlobalBounds().getY()), 1e-6);
        GxCell c = cell(table, "c");
        assertEquals(onEdt(() -> a.getGlobalBounds().getMaxY()), onEdt(() -> c.getGlobalBounds().getY()), 1e-6);

        click(canvas, centre(c), 0, 1);
        // In the default row mode, the click on c selects its row index 2, not a cell index.
        assertArrayEquals(new Integer[] { 2 }, table.getSelection());
        assertTrue(events.contains(GxUIActionEventType.ITEM_SELECTED));
        int fired = events.size();
        // select and clearSelection each add one action event, hence fired + 2; index 7 is c's
        // cell.
        onEdt(() -> table.select(7));
        onEdt(table::clearSelection);
        assertEquals(fired + 2, events.size());

        onEdt(() -> table.setSelectionType(GxUITable.GxUITableSelectionType.CELL));
        drag(canvas, centre(a), centre(cell(table, "d")), 0);
        // In cell mode, dragging from a to d selects the rectangle between them: rows 1–2 ×
        // columns 1–2 give 4, 5, 7 and 8.
        assertArrayEquals(new Integer[] { 4, 5, 7, 8 }, table.getSelection());
        onEdt(() -> table.select(new Integer[] { 4, 99 }));
        // The out-of-range index 99 is dropped, leaving only 4.
        assertArrayEquals(new Integer[] { 4 }, table.getSelection());

        onEdt(() -> table.setMultiSelect(false));
        drag(canvas, centre(a), centre(cell(table, "d")), 0);
        // With multi-select off, the same drag keeps only the cell under the release point, d = 8.
        assertArrayEquals(new Integer[] { 8 }, table.getSelection());

        mouse(canvas, MouseEvent.MOUSE_MOVED, centre(cell(table, "b")), 0, 0);
        assertArrayEquals(new Integer[] { 5 }, table.getHighlighted());
        // Removing rows.get(1), the row above c's, renumbers c's row to grid position 1 and leaves
        // 6 cells, two rows of three.
        onEdt(() -> table.removeRow(table.rows.get(1)));
        assertEquals(2, table.getRowCount());
        assertEquals(1, c.row.gridPos);
        assertEquals(6, (int) onEdt(() -> table.cells.size()));
        // A table with no items returns empty arrays, not null, from both getters.
        GxUITable empty = onEdt(GxUITable::new);
        assertEquals(0, empty.getSelection().length);
        assertEquals(0, empty.getHighlighted().length);
    }

    @Test
    void scrollPaneScrollsContentByWheelAndScrubberWithinBounds() {
        GxPath content = onEdt(() -> {
            GxPath c = GxPath.createRectangle(0, 0, 300, 300);
            c.setPaint(Color.gray);
            return c;
        });
        GxScrollPane pane = onEdt(() -> {
            GxScrollPane p = new GxScrollPane(content, 100, 100);
            canvas.getLayer().addChild(p);
            p.setOffset(50, 50);
            return p;
        });
        GxPrim hbar = onEdt(() -> pane.getChild(1));
        GxPrim scrubber = onEdt(() -> pane.getChild(2));
        // The scrubber's length is the visible fraction of the track: a 100 viewport over 300 of
        // content gives 100 × 100/300 = 33.33.
        assertEquals(100.0 / 3, onEdt(() -> scrubber.getHeight()), 1e-4);
        // A rotation of 10 moves the content up by 30. A rotation of 1000 is clamped at 300 − 100
        // = 200, and −1000 clamps back at 0.
        wheel(new Point2D.Double(80, 100), 10);
        assertEquals(-30, onEdt(content::getYOffset), 1e-6);
        wheel(new Point2D.Double(80, 100), 1000);
        assertEquals(-200, onEdt(content::getYOffset), 1e-6);
        assertEquals(0, onEdt(hbar::getOffset).distance(200.0 / 3, 89), 1e-6);
        wheel(new Point2D.Double(80, 100), -1000);
        assertEquals(0, onEdt(content::getYOffset), 1e-6);
        Point2D bar = centre(scrubber);
        // Dragging the scrubber 20 down scrolls the content 3 × 20 = 60 up, the content-to-track
        // ratio 300/100; a drag far past the end clamps at −200.
        drag(canvas, bar, new Point2D.Double(bar.getX(), bar.getY() + 20), 0);
        assertEquals(20, onEdt(scrubber::getYOffset), 1e-6);
        assertEquals(-3 * onEdt(scrubber::getYOffset), onEdt(content::getYOffset), 1e-4);
        drag(canvas, new Point2D.Double(bar.getX(), bar.getY() + 20), new Point2D.Double(bar.getX(), bar.getY() + 500), 0);
        assertEquals(-200, onEdt(content::getYOffset), 1e-6);
        // a bar hidden and shown again before its queued removal runs stays
        onEdt(() -> {
            // Shrinking to width 50, under the 100 viewport, and growing back to 300 happen inside
            // one event-thread task, so the queued removal can only run after the bar is needed
            // again.
            content.setWidth(50);
            content.getFullBounds();
            content.setWidth(300);
            content.getFullBounds();
        });
        assertTrue(onEdt(() -> hbar.getParent() == pane && hbar.getVisible()));
    }

    @Test
    void popupScrollPaneFollowsContentWidthAndCapsHeight() {
        // Content starts at 150×50; the pane gets a preferred height of 100 and a null second
        // constructor argument.
        GxPath content = onEdt(() -> GxPath.createRectangle(0, 0, 150, 50));
        GxPopupScrollPane pane = onEdt(() -> {
            GxPopupScrollPane p = new GxPopupScrollPane(content, null);
            p.setPreferredHeight(100);
            canvas.getLayer().addChild(p);
            return p;
        });
        onEdt(() -> {
            content.setHeight(300);
            content.setWidth(220);
        });
        // The pane's width tracks the content width of 220, while the 300 content height is capped
        // at the preferred 100 in child 0, with a second child present.
        assertEquals(220, onEdt(() -> pane.getFullBounds().getWidth()), 1e-6);
        assertEquals(100, onEdt(() -> pane.getChild(0).getHeight()), 1e-6);
        assertEquals(2, (int) onEdt(pane::getChildrenCount));
        onEdt(() -> content.setHeight(60));
        // Once the content height of 60 fits under the cap, child 0 and the pane shrink to 60 and
        // any second child is hidden or gone.
        assertEquals(60, onEdt(() -> pane.getFullBounds().getHeight()), 1e-6);
        assertEquals(60, onEdt(() -> pane.getChild(0).getHeight()), 1e-6);
        assertFalse(onEdt(() -> pane.getChildrenCount() > 1 && pane.getChild(1).getVisible()));
    }

    /**
     * Converts a global point to canvas coordinates through the viewport, then dispatches a
     * unit-scroll wheel event there with scroll amount 1 and the given rotation; as the test
     * shows, positive rotation moves the content up.
     */
    private void wheel(Point2D _global, int _rotation) {
        onEdt(() -> {
            Point2D p = canvas.getViewport().viewToLocal((Point2D) _global.clone());
            canvas.dispatchEvent(new MouseWheelEvent(canvas, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0,
                    (int) p.getX(), (int) p.getY(), 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, _rotation));
        });
    }
}
