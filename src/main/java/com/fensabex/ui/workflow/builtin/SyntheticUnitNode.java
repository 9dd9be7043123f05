/*
 * Node for a synthetic unit whose title and secondary name text follow the unit's synthetic name
 * and its plain name. It observes the unit from construction until dispose and refreshes the name
 * text on name changes. It also uses a plain rectangle as its shape, adds a link decorator, and
 * paints dummy units in the alert color.
 */
package com.fensabex.ui.workflow.builtin;

import com.fensabex.core.workflow.model.SyntheticUnit;
import com.fensabex.core.workflow.model.Unit;
import com.fensabex.core.workflow.model.UnitObserver;
import com.fensabex.ui.gxui.GxColor;
import com.fensabex.ui.workflow.UnitNode;
import com.fensabex.ui.workflow.UnitNodeDecoratorFactory;
import com.fensabex.ui.workflow.VisualWorkflow;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;

public class SyntheticUnitNode extends UnitNode {
	
	/**
	 * Typed view of the same unit passed to the base class, so that synthetic-only methods such as
	 * getSyntheticUnitName can be called.
	 */
	private SyntheticUnit unit;
	
	public SyntheticUnitNode(VisualWorkflow _visualWorkflow, Unit _unit) {
		super(_visualWorkflow, _unit);
		unit = (SyntheticUnit)_unit;
		// Must run after the unit field is assigned, because the overridden setTitle reads it; the
		// empty argument is ignored.
		setTitle("");
		// Paired with deleteObserver in dispose; without that call the unit would keep notifying a
		// disposed node.
		unit.addObserver(this);
		
		if (unit.isDummy()) {
			nodePrim.setPaint(GxColor.activeAlertColor);
		}
		
		this.addDecorator(UnitNodeDecoratorFactory.getDecorator(UnitNodeDecoratorFactory.DECORATOR_LINK) );
	}
	
	@Override
	protected void dispose() {
		unit.deleteObserver(this);
		super.dispose();
	}
	
	@Override
	public Shape setupShape(Rectangle2D.Double _size) {
		// A copy of the given bounds as a plain rectangle, so the node has square corners.
		return new Rectangle2D.Double(_size.getX(), _size.getY(), _size.getWidth(), _size.getHeight());
	}

	@Override
	public void unitUpdated(UnitObserver.ChangeData _changeData) {
		super.unitUpdated(_changeData);
		
		// Only a name change touches the secondary text, and it is set to the synthetic name.
		if (_changeData.getType() == UnitObserver.ChangeType.NAME_CHANGED)
			nodeContainer.setUnitNameText(unit.getSyntheticUnitName());
	}
	


	// The given name is ignored; title and unit name text are taken from the unit
	@Override
	public void setTitle(String _name) {
		
		
		unit.getSyntheticUnitName();
		String unitName = unit.getName();
		// When both names match, for example both "Add", the title shows "Add" alone and the unit
		// name text is hidden. When they differ, the plain name becomes the title and the
		// synthetic name is shown as the unit name text.
		if (unit.getSyntheticUnitName().equals(unit.getName())) {
			nodeContainer.getUnitNameText().setVisible(false);
			nodeContainer.setTitleText(unit.getSyntheticUnitName());
			unit.setRecieveExternalSetName();
		} else {
			nodeContainer.getUnitNameText().setVisible(true);
			nodeContainer.setTitleText(unitName);
			nodeContainer.setUnitNameText(unit.getSyntheticUnitName());
		}
		
	}
	
}
