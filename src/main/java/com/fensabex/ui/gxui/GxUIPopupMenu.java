/*
 * Shows a drop-down selector: a fixed-width box with the current item's text and a down arrow. A
 * click or drag attaches a scroll pane of item rows to the nearest enclosing layer. Rows come from
 * an IndexPortModel whose list-data events rebuild them. Hover, clicks, drag ends and arrow keys
 * all change the choice through setSelection, which recolours rows, moves the highlight bar and
 * retrims the box text. Commits fire action events and record lastSelection, which a cancel
 * restores. The layer is found on the first mouse event, so setNodeLayer must be called before it
 * for the pane to follow node-layer bounds changes.
 */
package com.fensabex.ui.gxui;

import com.bbg.geometry.Line2DShape;
import com.bbg.geometry.Point2DArray;
import com.bbg.jgx.core.GxClip;
import com.bbg.jgx.core.GxLayer;
import com.bbg.jgx.core.GxPath;
import com.bbg.jgx.core.GxPrim;
import com.bbg.jgx.core.GxText;
import com.bbg.jgx.event.GxInputEvent;
import com.bbg.jgx.event.GxMouseDragger;
import com.bbg.jgx.event.IGxEventTarget;
import com.fensabex.core.lib.Logging;
import com.fensabex.core.workflow.model.port.index.IndexPortModel;
import com.fensabex.ui.workflow.Skin;

import java.awt.Font;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeListener;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.apache.commons.lang3.StringUtils;

public class GxUIPopupMenu extends GxUIControl implements ListDataListener {
    private static final float POPUP_WIDTH = 150.0f;
    private static final float ARROW_WIDTH = 15.0f;
    /**
     * 150 - 15 = 135: the box text is trimmed to this width so it stays clear of the arrow.
     */
    private static final float MAX_LABEL_WIDTH = POPUP_WIDTH - ARROW_WIDTH;
    private static final int EXTRA_H_SPACE = 8;
    private static final int SELECTION_INSET = 2;
    private static final Shape SHAPE = new Rectangle2D.Float(0, 0, POPUP_WIDTH, 16.0f);
    /**
     * Highlight bar at (1,1), 148 wide and 14 high, one pixel inside the 150x16 row shape.
     */
    private static final Shape SELECT_SHAPE = new Rectangle2D.Float(SELECTION_INSET-1, SELECTION_INSET-1, (float) (SHAPE.getBounds2D().getWidth()-SELECTION_INSET), (float) (SHAPE.getBounds2D().getHeight()-SELECTION_INSET));
    /**
     * Closed polyline (0,0)-(10,0)-(5,6)-(0,0): a down-pointing triangle 10 wide and 6 high.
     */
    private static final double[] ARROW = {0, 0, 10, 0, 5, 6, 0, 0};
    private static final Point2DArray ARROW_POINTS = new Point2DArray(ARROW);
    private static final Line2DShape ARROW_SHAPE = new Line2DShape(ARROW_POINTS);
    /**
     * Vertical pitch of the rows; row i sits at y = 14 * i, so row 2 starts at 28.
     */
    private static final int ITEM_HEIGHT = 14;

    private String label;
    private KeyEventDispatcher keyEventDispatcher;
    private GxClip clipPrim;
    private GxText textPrim;
    /**
     * Index of the highlighted row, -1 until a valid index is first set.
     */
    private int selection;
    /**
     * Last committed index, restored by Escape and by a dismissal without a commit.
     */
    private int lastSelection;
    private GxPath popupPrim;
    private GxPath selectPrim;
    private final GxPrim arrowPrim;
    private GxText[] itemPrims;
    private GxPopupScrollPane scrollPane;
    private GxLayer backgroundLayer;
    private GxPrim nodeLayer;
    private IGxEventTarget popUpMenuEventTarget = new PopupMenuEventTarget();
    private final PropertyChangeListener nodeLayerListener = evt -> repositionPopupPane();
    /**
     * True once a row has been committed during the current opening; the cancel listener reads it.
     */
    private boolean selectedActionInvoked = false;
    private boolean popupIsOpen;
    private IndexPortModel model;
    /**
     * Cleared by the label-less constructor so the box shows only the item name.
     */
    private boolean hasLabel = true;

    /**
     * Fallback model with one entry named "empty", used when setModel gets null, so size and name
     * lookups still find an item.
     */
    class EmptyModel extends IndexPortModel {
        public EmptyModel() {

        }

        @Override
        public String getElementNameAt(int _index) {
            return "empty";
        }

        @Override
        public int getSize() {
            return 1;
        }

		@Override
		public Object getElementAt(int index) {
			return "empty";
		}
    }

    /**
     * Listener on the row content; drags and wheel turns are not accepted, and accepted events are
     * marked handled.
     */
    private class PopupMenuEventTarget extends GxMouseDragger {
        public PopupMenuEventTarget() {
            super();
            getEventFilter().setAcceptsMouseDragged(false);
            getEventFilter().setAcceptsMouseWheelRotated(false);
            getEventFilter().setMarksAcceptedEventsAsHandled(true);
        }

        /**
         * A click while open commits the row under the pointer and closes the pane, even if the
         * pointer hit no row.
         */
        @Override
        public void mouseClicked(GxInputEvent _event) {
            super.mouseClicked(_event);

            if( !popupIsOpen)
                return;

            Point2D pt = scrollPane.globalToLocal(_event.getPosition());
            handleItem(pt, true);
            closePopup();
        }

        /**
         * Hovering only moves the highlight; no action event is sent.
         */
        public void mouseMoved(GxInputEvent _event) {
            if( !popupIsOpen)
                return;

            Point2D pt = scrollPane.globalToLocal(_event.getPosition());
            handleItem(pt, false);

        }
    }

    /**
     * hasLabel is cleared after delegating, so a label later set with setLabel still adds no
     * prefix.
     */
    public GxUIPopupMenu(IndexPortModel _model, int _selection) {
        this( "", _model, _selection );
        hasLabel = false;
    }

    public GxUIPopupMenu(String _label, IndexPortModel _model, int _selection ) {
        super();

        // The model must be set first, because setItems sizes the rows from it.
        setModel(_model);
        label = _label;

        // Starting at -1 makes setSelection treat any valid index as a change, so the first choice
        // gets painted.
        selection = -1;

        clipPrim = new GxClip();
        clipPrim.reset();

        clipPrim.append( SHAPE, false );
        clipPrim.closePath();
        addChild(clipPrim);

        setWidth(clipPrim.getWidth());
        setHeight(clipPrim.getHeight());

        // Shifts the box outline up by the inset, after width and height were taken from the
        // unshifted 150x16 shape.
        clipPrim.offset(0, -SELECTION_INSET);
        clipPrim.setStroke(Skin.GRID_STROKE);
        clipPrim.setStrokePaint(Skin.NAME_ENABLED_COLOR);

        arrowPrim = new GxPath( ARROW_SHAPE );
        arrowPrim.setPaint( Skin.NAME_ENABLED_COLOR );

        clipPrim.addChild(arrowPrim );

        arrowPrim.offset( POPUP_WIDTH - ARROW_WIDTH, 5.0 );

        // Starts 1 high; setItems sets the real height and may widen it.
        popupPrim = new GxPath(new Rectangle2D.Float(0,0, POPUP_WIDTH, 1.0f) );
        popupPrim.setPaint(Skin.NAME_ENABLED_COLOR);

        selectPrim = new GxPath( SELECT_SHAPE );
        selectPrim.setPaint(Skin.PORT_LABEL_FILL);
        selectPrim.setStrokePaint(null);

        popupPrim.addChild(selectPrim);
        setItems();

        // textPrim must exist before setSelection, which rewrites the box text on every change.
        textPrim = new GxText( "", Skin.SMALL_TABLE_FONT, Skin.NAME_ENABLED_COLOR );
        textPrim.offset(SELECTION_INSET, SELECTION_INSET/2 );
        clipPrim.addChild(textPrim);

        setSelection( _selection );
        updateTextPrim(composeTextContent());

        this.scrollPane = new GxPopupScrollPane(popupPrim, this);
        scrollPane.isHorizontalScrollable(false);
        scrollPane.setPreferredHeight( 400 );

        // The "prnt" event fires when the pane loses its parent. If this happens while open and
        // before any commit, the choice is restored to lastSelection, a cancel event is sent and
        // the menu marks itself closed.
        scrollPane.addPropertyChangeListener("prnt", ( evt)->{
                if (scrollPane.getParent() == null && ! selectedActionInvoked && popupIsOpen ) {
                    setSelection(lastSelection);
                    //... then close the popup
                    invokeActionListener( new ActionEvent( this, ActionEvent.ACTION_PERFORMED, "item selection canceled") );
                    closePopup();
                }
            });

        popupPrim.addInputEventListener(popUpMenuEventTarget);
        mouseHandler.getEventFilter().setAcceptsMouseWheelRotated(false);

        // Registered with the global focus manager, so keys reach it wherever focus is; dispose
        // removes it.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(createKeyEventDispatcher());
        lastSelection = getSelection();
    }

    /**
     * A null model is logged and replaced; the previous model loses this listener so its events no
     * longer rebuild the rows.
     */
    private void setModel(IndexPortModel _model) {
        if( _model == null ) {
            Logging.error("no model in PopupMenu");
            _model = new EmptyModel();
        }
        if( model != null )
            model.removeListDataListener(this);

        model = _model;

        model.addListDataListener( this );
    }

    /**
     * The dispatcher must be removed explicitly because the focus manager keeps a reference to it.
     */
    public void dispose() {

        closePopup();
        super.dispose();

        if (keyEventDispatcher!= null)
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyEventDispatcher);

        clipPrim = null;
        textPrim = null;
        label = null;
        popupPrim.removeInputEventListener(popUpMenuEventTarget);
        scrollPane.dispose();
        popupPrim.dispose();
        scrollPane = null;
        popupPrim = null;
        selectPrim = null;
        itemPrims = null;
        backgroundLayer = null;
        if (nodeLayer != null)
            nodeLayer.removePropertyChangeListener("fbnd", nodeLayerListener);
        nodeLayer = null;
        popUpMenuEventTarget = null;
    }

    /**
     * Does nothing when closed. The pane is removed only if still a child, since the "prnt" path
     * may have detached it already.
     */
    public void closePopup() {
        if (!popupIsOpen)
            return;

        if( backgroundLayer != null ) {
            if( backgroundLayer.getChildrenReference().contains(scrollPane) )
                backgroundLayer.removeChild(scrollPane);
        }
        popupIsOpen = false;
    }

    private KeyEventDispatcher createKeyEventDispatcher() {
        return this.keyEventDispatcher = e -> {
            if( e.getID() == KeyEvent.KEY_PRESSED ) {
                // Enter while open sends "item selected" and consumes the key; the pane stays
                // open.
                if( e.getKeyCode() == KeyEvent.VK_ENTER ) {   // pressed enter
                    if( popupIsOpen ) {
                        selectedActionInvoked = true;
                        postSelection();
                        return true;
                    }
                } else if( e.getKeyCode() == KeyEvent.VK_DOWN ) { // down
                    // setSelection clamps to the last row, so Down on the last row changes
                    // nothing.
                    if( popupIsOpen && selection <= itemPrims.length - 1 )
                        setSelection(selection + 1);
                } else if( e.getKeyCode() == KeyEvent.VK_UP ) {     // up
                    // Up on row 0 asks for -1, which setSelection ignores.
                    if( popupIsOpen && selection >= 0 )
                        setSelection(selection - 1);
                } else if( e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    // Escape restores the committed choice even when closed and does not close the
                    // pane.
                    setSelection(lastSelection);
                }
            }


        // Other keys are not consumed and continue to their normal targets.
        return false;
        };
    }

    public void updatePopUpPrim() {

        // Puts the pane at the control's offset plus the inset; repositionPopupPane then overrides
        // this once a layer is known.
        scrollPane.setOffset(getOffset().getX()+SELECTION_INSET, getOffset().getY());
        repositionPopupPane();

    }

    private void repositionPopupPane() {
        if( backgroundLayer == null )
            return;

        // Converts the control's global bounds into the layer's coordinates so the pane's top-left
        // corner lands on the control's.
        scrollPane.setOffset(backgroundLayer.globalToLocal(getGlobalBounds()).getX(),backgroundLayer.globalToLocal(getGlobalBounds()).getY());
    }

    public void setItems() {

        // Old rows are detached from popupPrim before a fresh array is built from the model.
        if (itemPrims != null && itemPrims.length > 0) {
            for (int i = 0; i < itemPrims.length; i++) {
                itemPrims[i].removeFromParent();
            }
        }

        this.itemPrims = new GxText[model.getSize( )];

        for (int i = 0; i < model.getSize( ); i++) {

            itemPrims[i] = new GxText(model.getElementNameAt(i), Skin.SMALL_TABLE_FONT, Skin.PORT_LABEL_FILL);
            popupPrim.addChild(itemPrims[i]);

            // A row wider than the pane widens it to the row width + 8; a 170-wide row in a
            // 150-wide pane gives 178.
            if( itemPrims[i].getWidth( ) > popupPrim.getWidth( ) )
                popupPrim.setWidth( itemPrims[i].getWidth( ) + EXTRA_H_SPACE );
            itemPrims[i].offset( SELECTION_INSET,ITEM_HEIGHT*i);
        }

        // Clamps a selection left past the end after the list shrank.
        if( getSelection() >= model.getSize() )
            setSelection( model.getSize()-1 );

        // The rebuilt items all start unselected, so the selected one is painted and the bar put
        // on it again.
        if( selection >= 0 && selection < model.getSize()) {
            itemPrims[selection].setTextPaint(Skin.NAME_ENABLED_COLOR);
            selectPrim.setOffset(0, itemPrims[ selection ].getOffset().getY());
            updateTextPrim(composeTextContent());
        }
        // Height is rows * 14 + 2, so 5 rows give 72.
        popupPrim.setHeight(model.getSize( )*ITEM_HEIGHT+SELECTION_INSET);
    }

    /**
     * With label "Mode" and contents "Fast" this gives "Mode: Fast"; an empty label or hasLabel
     * false gives "Fast".
     */
    private String composeTextContent(String _label, String _contents) {
        if( _label.isEmpty() || ! hasLabel )
            return _contents;
        return _label + ": " + _contents;
    }

    public String composeTextContent() {
        if( model.getSize() == 0)
            return "Empty";
        return composeTextContent(label, model.getElementNameAt(selection));
    }


    public void updateTextPrim(String _text) {
        textPrim.setText(trimString( _text ));
    }

    /**
     * Measures shorter prefixes while the width exceeds 135 and count exceeds 4. Each pass
     * measures substring(0, count) before decrementing, so if a 15-character prefix is the first
     * to fit, count ends at 14 and abbreviate returns 11 characters plus "...". A string that fits
     * is returned unchanged.
     */
    private String trimString(String _str) {
        if (_str == null || _str.isEmpty()) {
            return "";
        }
        Font curFont = textPrim.getFont();
        Rectangle2D bounds = curFont.getStringBounds(_str, fontRenderContext);
        int count = _str.length();
        while( bounds.getWidth() > MAX_LABEL_WIDTH && count > 4 ) {
            bounds = curFont.getStringBounds(_str.substring(0,count--), fontRenderContext);
        }
        return count == _str.length() ? _str : StringUtils.abbreviate(_str, count);
    }

    /**
     * Identity transform with antialiasing and fractional metrics, so measured widths do not
     * depend on a screen device.
     */
    private static final FontRenderContext fontRenderContext = new FontRenderContext( null, true, true );

    protected void onUserModeChanged() {
        if (userMode) {
            textPrim.setTextPaint( Skin.NAME_ENABLED_COLOR );
            arrowPrim.setPaint(Skin.NAME_ENABLED_COLOR);

        } else {
            textPrim.setTextPaint(Skin.NAME_DISABLED_COLOR);
            arrowPrim.setPaint(Skin.NAME_DISABLED_COLOR);
        }
    }

    @Override
    public void onMouseEvent(GxUIControl.MouseEventType _type, GxInputEvent _event, boolean _insideControl) {
        // Finds the layer before anything opens, since openPopup attaches the pane only when a
        // layer is known.
        positionSetup();

        // A click sends "item selection start", then opens the pane over the control.
        if (_type == GxUIControl.MouseEventType.CLICKED) {
            invokeActionListener( new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "item selection start") );
            openPopup();
            repositionPopupPane();
        } else if( _type == GxUIControl.MouseEventType.DRAGGING && popupIsOpen) {
            // Re-attaches the pane if it is marked open but is no longer in the layer.
            if( ! backgroundLayer.getChildrenReference().contains(scrollPane) ) {
                invokeActionListener( new ActionEvent( this, ActionEvent.ACTION_PERFORMED, "item selection start") );
                openPopup();
                repositionPopupPane();

            }

            Point2D pt = scrollPane.globalToLocal(_event.getPosition());
            // While dragging, the row under the pointer is highlighted without committing.
            handleItem( pt, false );
        } else if( _type == GxUIControl.MouseEventType.DRAG_END && backgroundLayer.getChildrenReference().contains(scrollPane) ) {
            Point2D pt = scrollPane.globalToLocal(_event.getPosition());
            handleItem( pt, true );
            closePopup();
       }
    }

    /**
     * Runs the lookup only while no layer is known; once found, later calls skip it.
     */
    private void positionSetup() {
        if (backgroundLayer == null) {
            // get backgroundLayer and nodeLayer for positioning popup
            if( findLayer(this) == null ) {
                Logging.error("could not append to layer");
                return;
            }
            attachPopupPaneToNodeLayerPosition();
        }
    }

    private void attachPopupPaneToNodeLayerPosition() {
        if( backgroundLayer == null || nodeLayer == null )
            return;
        // Keeps the pane over the control whenever the node layer's "fbnd" property changes.
        nodeLayer.addPropertyChangeListener("fbnd", nodeLayerListener);
    }

    /**
     * Walks up the parent chain recursively to the first GxLayer ancestor and stores it as
     * backgroundLayer.
     */
    private GxLayer findLayer(GxPrim _prim) {
        if( ! (_prim.getParent() instanceof GxLayer)) {
            return findLayer( _prim.getParent());
        }
        backgroundLayer = (GxLayer)_prim.getParent();
        return backgroundLayer;
    }

    public void setNodeLayer(GxPrim _nodeLayer) {
        nodeLayer = _nodeLayer;
    }

    /**
     * _pt is in pane coordinates. Row i's band runs from its y plus the pane's y for 14 units, so
     * row 2 at pane y 0 covers [28, 42). A hit selects the row, and with _invokeAction it also
     * becomes lastSelection and sends "item selected". A point outside every band changes nothing.
     */
    void handleItem(Point2D _pt, boolean _invokeAction ) {
        for( int i=0; i<itemPrims.length; i++ ) {
            double y1 = itemPrims[i].getYOffset() + popupPrim.getYOffset();
            double y2 = y1+ITEM_HEIGHT;
            if (_pt.getX() >= popupPrim.getX() && _pt.getX() <= popupPrim.getWidth() && _pt.getY() >= y1 && _pt.getY() < y2) {
                setSelection(i);
                selectedActionInvoked = false;
                if( _invokeAction ) {
                    lastSelection = i;
                    selectedActionInvoked = true;
                    invokeActionListener(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "item selected"));
                }
                break;
            }
        }
    }

    /**
     * Sends the commit event for the current selection, then records it as the committed choice.
     */
    private void postSelection() {
        if( ! popupIsOpen )
            return;

        invokeActionListener( new ActionEvent( this, ActionEvent.ACTION_PERFORMED, "item selected") );
        lastSelection = getSelection();
    }

    private void openPopup() {

        // A dynamic model is asked to refresh its contents on every open request, even if the pane
        // is already showing.
        if (model.isDynamic()) {
            model.fireContentsUpdate();
        }

        if( popupIsOpen ) return;

        // A commit made while the popup was open before does not count for this opening.
        selectedActionInvoked = false;
        // Without a known layer the menu is marked open but nothing is shown.
        if( backgroundLayer != null )
            backgroundLayer.addChild(scrollPane);
        popupIsOpen = true;

    }

    /**
     * Marks the current selection as committed without sending an event.
     */
    public void doLastSelection() {
        lastSelection = getSelection();
    }

    public int getSelection() {
        return selection;
    }

    /**
     * Returns at once for an empty model and ignores negative or unchanged indexes. Indexes past
     * the end are clamped: with 3 rows, setSelection(7) selects row 2. The old row is repainted
     * normally, the new one highlighted, and the bar moved and resized.
     */
    public void setSelection(int _selection) {
        if( model.getSize() == 0)
            return;

        // Pulls a stale index back into range after the rows were rebuilt shorter.
        if( selection >= itemPrims.length )
            selection = itemPrims.length-1;
        if( _selection >= 0 && _selection != selection ) {
            if( selection >= 0 )
                itemPrims[selection].setTextPaint(Skin.PORT_LABEL_FILL);
            if( _selection >= model.getSize())
                selection = model.getSize()-1;
            else
                selection = _selection;

            itemPrims[ selection].setTextPaint(Skin.NAME_ENABLED_COLOR);
            selectPrim.setOffset(0, itemPrims[ selection ].getOffset().getY());
            // The bar follows the pane width, which setItems may have widened.
            selectPrim.setWidth( popupPrim.getWidth( ) - SELECTION_INSET + 1);
            updateTextPrim(composeTextContent());
        }
    }

    /**
     * Every list change (add, remove or update) rebuilds all rows.
     */
    @Override
    public void intervalAdded(ListDataEvent e) {
        setItems();

    }

    @Override
    public void intervalRemoved(ListDataEvent e) {
        setItems();
    }

    @Override
    public void contentsChanged(ListDataEvent e) {
        setItems();
    }

	public String getLabel() {
		return label;
	}

	public void setLabel(String _label) {
		this.label = _label;
	}
}
