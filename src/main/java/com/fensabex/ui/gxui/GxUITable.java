/*
 * Grid table built from rows and columns that share cells and are placed by a GxTableLayout; grid
 * row and column 0 take their visibility from the header flags. addItem grows the grid on demand,
 * wraps plain values in display primitives and has normalizeCells fill in missing cells. Selection
 * and hover highlight live on the cells and are read back as indices whose meaning depends on
 * selectionType: grid row, grid column, or row * columnCount + column for single cells. A private
 * mouse handler turns presses and drags into a rectangular selection anchored at startDragCell,
 * and plain moves into hover highlighting; listeners get an ActionEvent when the selection
 * changes.
 */
package com.fensabex.ui.gxui;

import com.bbg.jgx.core.GxImage;
import com.bbg.jgx.core.GxPrim;
import com.bbg.jgx.core.GxText;
import com.bbg.jgx.event.GxEventFilter;
import com.bbg.jgx.event.GxInputEvent;
import com.bbg.jgx.event.GxInputEventTarget;
import com.fensabex.ui.gxui.layout.GxLayoutPrim;
import com.fensabex.ui.gxui.layout.GxTableLayout;

import java.awt.Color;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;

public class GxUITable extends GxLayoutPrim{
	
	/**
	 * Chooses what a selection or highlight index refers to and what a drag extends.
	 */
	public enum GxUITableSelectionType{
		CELL, ROW, COLUMN
	}
	// Colors
			private Color						textSelectionColor					= Color.black;
			private Color						gridColor							= Color.black;

			private Color						noSelectColor						= Color.white;
			private Color						selectColor							= Color.darkGray;
			private Color						highlightColor						= Color.lightGray;

			private Color						textColor							= Color.black;

			GxTableLayout						mngr;
			ArrayList<GxRow>					rows;
			ArrayList<GxColumn>					columns;
			protected ArrayList<GxCell>			cells;
			boolean								rowHeadVisible						= false;
			boolean								columnHeaderVisible					= false;
			boolean								isMultiSelect						= true;

			GxUITableSelectionType				selectionType						= GxUITableSelectionType.ROW;

			/**
			 * Visible cell hit by the last press or click; a drag selection spans from here to the
			 * cell under the pointer.
			 */
			GxCell								startDragCell;
			/**
			 * True while select() runs, so the clearSelection it calls stays silent and listeners
			 * hear a single notification once the new selection is applied.
			 */
			boolean								isSelecting							= false;
			
			
			GxInputEventTarget					handler;
	
			ArrayList<ActionListener>					actionListeners;

	public GxUITable(){
		mngr = new GxTableLayout();
		rows = new ArrayList<GxRow>();
		columns = new ArrayList<GxColumn>();
		cells = new ArrayList<GxCell>();
		this.setLayoutManager(mngr);
		mngr.setIgnoreGravity(true);

		initMouseHandler();

		actionListeners = new ArrayList<ActionListener>();
	}

	/**
	 * Only left-button events pass the filter, and accepted ones are marked handled; drag, enter,
	 * exit and move events are delivered, wheel rotation is not.
	 */
	private void initMouseHandler(){
		handler = new GxUITableMouseHandler();

		handler.setEventFilter(new GxEventFilter(InputEvent.BUTTON1_MASK));
		handler.getEventFilter().setMarksAcceptedEventsAsHandled(true);
		handler.getEventFilter().setAcceptsMouseDragged(true);
		handler.getEventFilter().setAcceptsMouseEntered(true);
		handler.getEventFilter().setAcceptsMouseExited(true);
		handler.getEventFilter().setAcceptsMouseMoved(true);
		handler.getEventFilter().setAcceptsMouseWheelRotated(false);

		addInputEventListener(handler);
	}
	public void addActionListener(ActionListener _al){
		actionListeners.add(_al);
	}

	public void removeActionListener(ActionListener _al){
		actionListeners.remove(_al);
	}

	/**
	 * Every colour setter except setTextSelectionColor ends here so each cell can pick up the
	 * change.
	 */
	private void colorChanged(){
		for(GxCell cell : cells)
			cell.colorChanged();
	}

	public void setBackgroundColor(Color _backgroundColor){
		noSelectColor = _backgroundColor;
		colorChanged();
	}

	public void setSelectColor(Color _selectColor){
		selectColor = _selectColor;
		colorChanged();
	}

	public void setHighlightColor(Color _highlightColor){
		highlightColor = _highlightColor;
		colorChanged();
	}

	public void setTextColor(Color _textColor){
		textColor = _textColor;
		colorChanged();
	}

	public void setGridColor(Color _gridColor){
		gridColor = _gridColor;
		colorChanged();
	}

	/**
	 * The selection is cleared because its indices would otherwise be read under the new type's
	 * meaning.
	 */
	public void setSelectionType(GxUITableSelectionType _selectionType){
		selectionType = _selectionType;
		clearSelection();
	}

	/**
	 * Does nothing on a table with no rows, columns or cells; otherwise deselects through the rows
	 * and notifies listeners unless select() is in progress.
	 */
	public void clearSelection(){
		if(!isTableValid()) return;
		for(GxRow row : rows)
			row.select(false);

		if(!isSelecting)
			this.fireSelectionChanged();
	}

	public void clearHighlight(){
		if(!isTableValid()) return;
		for(GxRow row : rows)
			row.highlight(false);
	}

	private boolean isTableValid(){
		if(rows.size() == 0 || columns.size() == 0 || cells.size() == 0)
			return false;
		return true;
	}

	private void fireSelectionChanged(){
		for(ActionListener al : actionListeners)
			al.actionPerformed(new ActionEvent(this,ActionEvent.ACTION_PERFORMED,"item selected"));
	}

	public boolean isMultiSelect(){
		return isMultiSelect;
	}

	public void setMultiSelect(boolean _multiSelect){
		isMultiSelect = _multiSelect;
		clearSelection();
	}

	/**
	 * Counts are taken first because each removal shrinks the list; index 0 is removed on every
	 * pass.
	 */
	public void removeAll(){
		int rowSize = rows.size();
		for(int i = 0;i < rowSize;i++)
			removeRow(rows.get(0));

		int columnSize = columns.size();
		for(int i = 0;i < columnSize;i++)
			removeColumn(columns.get(0));
	}

	/**
	 * Rows from the removed position onward are renumbered so gridPos keeps matching the list
	 * index, which the CELL index arithmetic relies on.
	 */
	public void removeRow(GxRow _row){
		_row.delete();
		int idx = rows.indexOf(_row);
		rows.remove(_row);
		for(int i = idx;i < rows.size();i++)
			rows.get(i).assignGridPos(i);
	}

	public void removeColumn(GxColumn _column){
		_column.delete();
		int idx = columns.indexOf(_column);
		columns.remove(_column);
		for(int i = idx;i < columns.size();i++)
			columns.get(i).assignGridPos(i);
	}

	public void clearAll(){
		for(GxRow row : rows)
			row.clear();
	}

	public void clearRow(GxRow _row){
		_row.clear();
	}

	public void clearColumn(GxColumn _column){
		_column.clear();
	}

	/**
	 * objects[i][j] lands at row _startRow + i and column _startColumn + j; inner arrays may
	 * differ in length.
	 */
	public void addItems(int _startRow,int _startColumn,Object[][] objects){
		for(int i = 0;i < objects.length;i++)
			for(int j = 0;j < objects[i].length;j++)
				addItem(_startRow + i,_startColumn + j,objects[i][j]);
	}

	/**
	 * Objects that are not already primitives are wrapped by createPrimViaType; negative positions
	 * are ignored.
	 */
	public void addItem(int _row,int _column,Object _item){
		GxPrim item;
		if(!(_item instanceof GxPrim))
			item = createPrimViaType(_item);
		else
			item = (GxPrim) _item;

		if(item == null)
			return;
		if(_row < 0 || _column < 0)
			return;
		// Add Row to fill up _row
		_row += 1;
		_column += 1;

		// Example: on an empty table addItem(0, 0) shifts to (1, 1) and rowsToCreate is 1; the
		// loop runs for i = 0 and 1, creating grid rows 0 and 1, so rows.size() ends at _row + 1.
		// When the row already exists the count is negative and nothing is created.
		int rowsToCreate = (_row - rows.size());
		int columnsToCreate = (_column - columns.size());

		for(int i = 0;i <= rowsToCreate;i++){
			GxRow row = new GxRow(this.mngr);
			rows.add(row);
			row.assignGridPos(rows.size() - 1);
			if(rows.size() - 1 == 0)
				row.setVisible(rowHeadVisible);
		}
		for(int i = 0;i <= columnsToCreate;i++){
			GxColumn column = new GxColumn(this.mngr);
			columns.add(column);
			column.assignGridPos(columns.size() - 1);
			if(columns.size() - 1 == 0)
				column.setVisible(columnHeaderVisible);
		}
		// New rows and columns leave gaps in the grid that must be filled before getCell looks a
		// cell up.
		normalizeCells();

		GxCell cell = getCell(_row,_column);
		cell.setItem(item);
	}

	/**
	 * Booleans become a checkbox with user mode off, strings become text, images become an image,
	 * null becomes the text "Empty" and anything else its toString() text.
	 */
	private GxPrim createPrimViaType(Object o){
		if(o instanceof Boolean){
			GxUITextCheckbox cb = new GxUITextCheckbox("");
			cb.setCheck((Boolean) o);
			cb.setUserMode(false);
			return cb;
		}
		if(o instanceof String)
			return new GxText((String) o);
		else if(o instanceof Image)
			return new GxImage((Image) o);
		else if(o == null)
			return new GxText("Empty");
		return new GxText(o.toString());
	}

	/**
	 * Each row gets cells only for the columns past the number it already holds. Example: with 3
	 * columns and a row holding 1 cell, cellsToCreate is 2 and cells are built for columns 1 and
	 * 2.
	 */
	private void normalizeCells(){
		for(int i = 0;i < rows.size();i++){
			int cellsToCreate = (columns.size() - rows.get(i).affiliatedFields.size());
			int startColumn = (columns.size() - cellsToCreate);
			for(int j = startColumn;j < columns.size();j++)
				new GxCell(rows.get(i),columns.get(j),this);
		}
	}

	private GxCell getCell(int _row,int _column){
		return rows.get(_row).affiliatedFields.get(_column);
	}

	/**
	 * The last visible cell whose global bounds contain the point wins; a point over no cell
	 * leaves the previous anchor in place.
	 */
	private void startDragSelection(Point2D _position){
		if(!isTableValid()) return;
		for(GxCell cell : cells)
			if(cell.getGlobalBounds().contains(_position) && cell.getVisible())
				startDragCell = cell;
	}

	public void select(int _idx){
		select(new Integer[] { _idx });
	}

	/**
	 * Replaces the selection and notifies listeners once; single-select mode keeps only the first
	 * index, and out-of-range indices are skipped.
	 */
	public void select(Integer[] _indices){
		if(!isTableValid()) return;
		if(!isMultiSelect && _indices.length > 0)
			_indices = new Integer[] { _indices[0] };

		isSelecting = true;
		clearSelection();

		switch(selectionType) {
			case CELL:
				for(Integer i : _indices){
					if(i < cells.size()){
						// Example: with 3 columns, index 7 is row 2, column 1.
						int column = (i % columns.size());
						int row = (i / columns.size());

						if(row > rows.size() - 1 || column > columns.size() - 1)
							continue;
						rows.get(row).affiliatedFields.get(column).select(true);
					}
				}
				break;
			case ROW:
				for(Integer i : _indices){
					if(i > rows.size() - 1)
						continue;
					if(rows.get(i) != null)
						rows.get(i).select(true);
				}
				break;
			case COLUMN:
				for(Integer i : _indices){
					if(i > columns.size() - 1)
						continue;
					if(columns.get(i) != null)
						columns.get(i).select(true);
				}
				break;
		}
		isSelecting = false;
		this.fireSelectionChanged();
	}

	/**
	 * Follows the same index rules as select but notifies no one, and an index past the last row
	 * or column ends the call, so later indices stay unhighlighted.
	 */
	public void highlight(Integer[] _indices){
		if(!isTableValid()) return;
		if(!isMultiSelect && _indices.length > 0)
			_indices = new Integer[] { _indices[0] };

		clearHighlight();

		switch(selectionType) {
			case CELL:
				for(Integer i : _indices){
					if(i < cells.size()){
						int column = (i % columns.size());
						int row = (i / columns.size());

						if(row > rows.size() - 1 || column > columns.size() - 1)
							return;
						rows.get(row).affiliatedFields.get(column).highlight(true);
					}
				}
				break;
			case ROW:
				for(Integer i : _indices){
					if(i > rows.size() - 1)
						return;
					if(rows.get(i) != null)
						rows.get(i).highlight(true);
				}
				break;
			case COLUMN:
				for(Integer i : _indices){
					if(i > columns.size() - 1)
						return;
					if(columns.get(i) != null)
						columns.get(i).highlight(true);
				}
				break;
		}
	}

	public void highlight(int _idx){
		highlight(new Integer[] { _idx });
	}

	public Integer[] getSelection(){
		Object[] selected = getSelectionArrayList().toArray();
		Integer[] returnArray = new Integer[selected.length];
		for(int i = 0;i < selected.length;i++)
			returnArray[i] = (Integer) selected[i];

		return returnArray;
	}

	/**
	 * A row or column counts only when every one of its cells is selected; CELL mode reports row
	 * gridPos * columnCount + column gridPos, the form select accepts.
	 */
	public ArrayList<Integer> getSelectionArrayList(){
		ArrayList<Integer> indicies = new ArrayList<Integer>();

		// Returns an empty list when the table has no rows, columns or cells.
		if(!isTableValid()) return indicies;

		switch(selectionType) {
			case CELL:
				for(int i = 0;i < cells.size();i++)
					if(cells.get(i).selected)
						indicies.add((cells.get(i).row.gridPos * columns.size()) + cells.get(i).column.gridPos);
				break;
			case ROW:
				for(int i = 0;i < rows.size();i++){
					boolean selected = true;
					for(GxCell cell : rows.get(i).affiliatedFields)
						if(!cell.selected)
							selected = false;
					if(selected)
						indicies.add(i);
				}
				break;
			case COLUMN:
				for(int i = 0;i < columns.size();i++){
					boolean selected = true;
					for(GxCell cell : columns.get(i).affiliatedFields)
						if(!cell.selected)
							selected = false;
					if(selected)
						indicies.add(i);
				}
				break;
		}

		return indicies;
	}

	public Integer[] getHighlighted(){
		Object[] highlighted = getHighlightedArraylist().toArray();
		Integer[] returnArray = new Integer[highlighted.length];
		for(int i = 0;i < highlighted.length;i++)
			returnArray[i] = (Integer) highlighted[i];
		return returnArray;
	}
	
	public ArrayList<Integer> getHighlightedArraylist(){
		ArrayList<Integer> indicies = new ArrayList<Integer>();

		if(!isTableValid()) return indicies;

		switch(selectionType) {
			case CELL:
				for(int i = 0;i < cells.size();i++)
					if(cells.get(i).highlight)
						indicies.add((cells.get(i).row.gridPos * columns.size()) + cells.get(i).column.gridPos);
				break;
			case ROW:
				for(int i = 0;i < rows.size();i++){
					boolean highlighted = true;
					for(GxCell cell : rows.get(i).affiliatedFields)
						if(!cell.highlight)
							highlighted = false;
					if(highlighted)
						indicies.add(i);
				}
				break;
			case COLUMN:
				for(int i = 0;i < columns.size();i++){
					boolean highlighted = true;
					for(GxCell cell : columns.get(i).affiliatedFields)
						if(!cell.highlight)
							highlighted = false;
					if(highlighted)
						indicies.add(i);
				}
				break;
		}
		return indicies;
	}

	/**
	 * With the button down the hovered cell extends the drag selection; otherwise it is
	 * highlighted and every other cell, row or column loses its highlight. Hidden cells are passed
	 * over.
	 */
	void handleMouseMoved(Point2D _pos,boolean _mouseDown){
		if(!isTableValid()) return;
		switch(selectionType) {
			case CELL:
				for(GxCell cell : cells)
					if(cell.getGlobalBounds().contains(_pos)){
						if(!cell.getVisible()) continue;
						if(_mouseDown)
							selectCells(cell);
						else
							cell.highlight(true);
					}else
						cell.highlight(false);
				break;
			case ROW:
				// Remembers the hovered row so its later cells do not clear the highlight just set
				// on it.
				GxRow skipRow = null;
				for(GxCell cell : cells)
					if(cell.getGlobalBounds().contains(_pos)){
						if(!cell.getVisible()) continue;
						if(_mouseDown)
							selectCells(cell);
						else
							cell.row.highlight(true);
						skipRow = cell.row;
					}else if(!(cell.row == skipRow && skipRow != null))
						cell.row.highlight(false);
				break;
			case COLUMN:
				GxColumn skipColumn = null;
				for(GxCell cell : cells)
					if(cell.getGlobalBounds().contains(_pos)){
						if(!cell.getVisible()) continue;
						if(_mouseDown)
							selectCells(cell);
						else
							cell.column.highlight(true);
						skipColumn = cell.column;
					}else if(!(cell.column == skipColumn && skipColumn != null))
						cell.column.highlight(false);
				break;
		}
	}

	/**
	 * Selects the rectangle between the anchor and _cell, swapping ends so start never exceeds
	 * end, and does nothing before a press has set the anchor. Single-select mode collapses the
	 * rectangle to _cell. Example: an anchor at column 3, row 1 with the pointer at column 1, row
	 * 4 selects columns 1 to 3 over rows 1 to 4.
	 */
	private void selectCells(GxCell _cell){
		if(!isTableValid()) return;
		if(startDragCell != null){
			clearSelection();
			int gridXS = startDragCell.column.gridPos;
			int gridYS = startDragCell.row.gridPos;
			int gridXE = _cell.column.gridPos;
			int gridYE = _cell.row.gridPos;

			if(!isMultiSelect){
				gridXS = gridXE;
				gridYS = gridYE;
			}
			// Swap if needed
			if(gridXS > gridXE){
				int temp = gridXE;
				gridXE = gridXS;
				gridXS = temp;
			}
			if(gridYS > gridYE){
				int temp = gridYE;
				gridYE = gridYS;
				gridYS = temp;
			}

			switch(selectionType) {
			case CELL:
				for(GxCell cell : cells)
					if((gridXS <= cell.column.gridPos && cell.column.gridPos <= gridXE) && (gridYS <= cell.row.gridPos && cell.row.gridPos <= gridYE))
						cell.select(true);
				break;
			case ROW:
				for(int row = gridYS;row <= gridYE;row++)
					rows.get(row).select(true);
				break;
			case COLUMN:
				for(int column = gridXS;column <= gridXE;column++)
					columns.get(column).select(true);
				break;
		}
			this.fireSelectionChanged();
		}
	}

	public boolean isEmpty(){
		if(cells != null)
			return cells.isEmpty();
		return true;
	}

	public int getRowCount(){
		return rows.size();
	}

	/**
	 * Turns the current highlight into the selection, since both use the same index form.
	 */
	public void selectHighlight(){
		if(isTableValid())
			select(getHighlighted());
	}

	protected Color getNoSelectColor(){
		return noSelectColor;
	}

	protected Color getSelectColor(){
		return selectColor;
	}

	protected Color getHighlightColor(){
		return highlightColor;
	}

	protected Color getGridColor(){
		return gridColor;
	}

	protected Color getTextColor(){
		return textColor;

	}

	public void setTextSelectionColor(Color _textSelectionColor){
		textSelectionColor = _textSelectionColor;
	}

	protected Color getTextSelectionColor(){
		return textSelectionColor;
	}

	/**
	 * A click sets the anchor and selects at once, a press only sets the anchor for the drags that
	 * follow, and moves and exits update hover highlighting.
	 */
	private class GxUITableMouseHandler extends GxInputEventTarget{
		@Override
		public void mouseClicked(GxInputEvent event){
			startDragSelection(event.getPosition());
			handleMouseMoved(event.getPosition(),true);
			super.mouseClicked(event);
		}

		@Override
		public void mousePressed(GxInputEvent event){
			startDragSelection(event.getPosition());
			super.mousePressed(event);
		}

		@Override
		public void mouseDragged(GxInputEvent event){
			handleMouseMoved(event.getPosition(),true);
			super.mouseDragged(event);
		}

		@Override
		public void mouseExited(GxInputEvent event){
			handleMouseMoved(event.getPosition(),false);
			super.mouseExited(event);
		}
		@Override
		public void mouseMoved(GxInputEvent event){
			handleMouseMoved(event.getPosition(),false);
			super.mouseMoved(event);
		}

	}
}
