/*
 * Groups the cells of one table row or column so that they can be acted on together. Selection,
 * highlighting, visibility, clearing and deletion are passed on to every cell in the list.
 * sizeChanged sets every cell on the vector's axis to the largest cell size, or to the defined
 * size when that is larger. doGrid writes grid constraints for each cell through the layout
 * manager, using gridPos and each cell's index in the list.
 */
package com.fensabex.ui.gxui;

import com.fensabex.ui.gxui.layout.GxTableLayout;
import com.fensabex.ui.gxui.layout.GxTableLayoutConstraints;

import java.awt.GridBagConstraints;
import java.util.ArrayList;

class GxTableVector {
	
	/**
	 * 
	 * @param _type Type of vector being created
	 * @param _mngr the Manager that is managing this vector
	 */
	public GxTableVector(GxTableVectorType _type, GxTableLayout _mngr) {
		mngr = _mngr;
		affiliatedFields = new ArrayList<GxCell>();
		type = _type;
	}
	
	/**
	 * doGrid reads this position, but setting it does not reapply constraints, so doGrid or
	 * appendCell must run afterwards for cells to move.
	 */
	protected void assignGridPos(int _gridPos) {
		gridPos = _gridPos;
		
	}



	public void select(boolean _select) {
		for (GxCell mem : affiliatedFields)
			mem.select(_select);
	}
	
	public void highlight(boolean _highlight) {
		for (GxCell mem : affiliatedFields)
			mem.highlight(_highlight);
	}
	
	boolean isVisible = true;
	public void setVisible(boolean _visible) {		
		// Cells are only touched when the value changes, so calling this again with the same value
		// does not resync cells whose visibility was changed elsewhere.
		if (isVisible != _visible) {
			isVisible = _visible;
			for (GxCell mem : affiliatedFields)
				mem.setVisible(_visible);
		}
	}
	
	GxTableLayout mngr;
	
	ArrayList<GxCell> affiliatedFields;
	
	GxTableVectorType type;
	double min;
	double definedSize;
	boolean isDefinedSize;
	int gridPos;
	
	enum GxTableVectorType {
		ROW,
		COLUMN;
	}
	
	protected void sizeChanged() {
		calculateMin();
		// Example for a row with cell heights 12 and 20: min is 20, a defined size of 30 sets both
		// cells to 30, and a defined size of 15 sets both to 20.
		if (isDefinedSize && definedSize > min) {
			for (GxCell member : affiliatedFields) {
				if (type == GxTableVectorType.ROW)
				member.setHeight(definedSize);
				if (type == GxTableVectorType.COLUMN)
					member.setWidth(definedSize);
			}
		} else {
			
			for (GxCell member : affiliatedFields) {
				if (type == GxTableVectorType.ROW) 
				member.setHeight(min);
				if (type == GxTableVectorType.COLUMN)
					member.setWidth(min);
			}
		}
	}
	
	/**
	 * min becomes the largest size of the cells in the vector now.
	 */
	private void calculateMin() {
		// With no cells, min stays 0 and sizeChanged has no cells to resize.
		min = 0;
		for (GxCell member : affiliatedFields) {
			if (type == GxTableVectorType.ROW) 
			min = Math.max(member.size.getHeight(), min);
			if (type == GxTableVectorType.COLUMN)
				min = Math.max(member.size.getWidth(), min);
		}
	}
	
	protected void appendCell(GxCell _cell) {
		affiliatedFields.add(_cell);
		doGrid();
	}
	
	protected void doGrid() {
		// One constraints object serves every cell: only the index along the vector changes on
		// each pass.
		GxTableLayoutConstraints constraints = new GxTableLayoutConstraints();
		constraints.fill = GridBagConstraints.BOTH;
		
		if (type == GxTableVectorType.ROW) 
		constraints.gridy = gridPos;
		if (type == GxTableVectorType.COLUMN)
			constraints.gridx = gridPos;
		// The list order gives the index: a row at gridPos 2 with three cells yields grid
		// positions (0,2), (1,2) and (2,2).
		int counter = 0;
		for (GxCell cell : affiliatedFields) {
			if (type == GxTableVectorType.ROW) 
			constraints.gridx = counter;
			if (type == GxTableVectorType.COLUMN)
				constraints.gridy = counter;
			mngr.setConstraints(cell, constraints);
			counter++;
		}
	}

	public void clear() {
		for (GxCell f : affiliatedFields) {
			f.clear();
		}
	}

	void delete() {
		for (GxCell f : affiliatedFields) {
			f.delete();
		}
		// Emptying the list after deleting each cell makes later calls on this vector act on no
		// cells.
		affiliatedFields.clear();
	}

}
