/*
 * Builds a tree of layout prims that mirrors a source GxPrim tree down to a depth limit.
 * Property-change listeners keep each replica's position, size, offset and visibility in step with
 * its source. replicate creates child replicas recursively, each one level shallower.
 * childrenChanged reconciles them when the source's children change, inserting missing replicas at
 * the source index and disposing stale ones. Installing a layout manager stops children copying
 * their source offsets, and getReplica searches the tree depth first for the replica of a given
 * source prim.
 */
package com.fensabex.ui.gxui.layout;

import com.bbg.jgx.core.GxPrim;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class GxReplicaLayoutPrim extends GxLayoutPrim
{
	private GxPrim replicatedPrim;
	private List<GxReplicaLayoutPrim> replicaChildren;
	/**
	 * When true, resizeBounds also copies the source's offset; the root never does, and children
	 * do only while no layout manager is installed on their parent.
	 */
	private boolean replicateOffset;
	/**
	 * When set, resizeBounds leaves both width and height alone; the two flags below protect one
	 * dimension each.
	 */
	private boolean isCustomSize = false;
	private boolean isCustomWidth = false;
	private boolean isCustomHeight = false;
	/**
	 * Levels still replicated below this one; each child gets depth-1, so a root at 2 has children
	 * at 1 and grandchildren at 0, which get no replicas of their own.
	 */
	private int depth = Integer.MAX_VALUE;
	private boolean customLayoutManagement = false;
	
	
	public GxReplicaLayoutPrim()
	{
		
	}
	
	public void replicate(GxPrim _prim)
	{
		// The root never copies its source's offset.
		replicate(_prim, false);
	}
	
	private void replicate(GxPrim _primToReplicate, boolean _replicateOffset)
	{
		replicateOffset = _replicateOffset;
		replicatedPrim = _primToReplicate;
		if (replicaChildren == null)
		{
			replicaChildren = new ArrayList<GxReplicaLayoutPrim>();
		}
		if (depth>0)
		{
			for (GxPrim child : _primToReplicate.getChildrenReference())
			{
				GxReplicaLayoutPrim rc = new GxReplicaLayoutPrim();
				rc.depth = depth-1;
				// Children copy their source's offset only when no layout manager has been
				// installed here.
				rc.replicate(child, !customLayoutManagement);
				replicaChildren.add(rc);
				this.addChild(rc);
			}
		}
		// Visibility and bounds are copied once now; the listeners attached afterwards keep them
		// in sync.
		setVisible(replicatedPrim.getVisible());
		resizeBounds();
		attachListeners();
	}
	
	@Override
	public void setLayoutManager(GxLayoutManager _mngr)
	{
		// replicate must have run first, because replicaChildren is created there; existing
		// children stop copying offsets and the new manager then gets an invalidated layout.
		customLayoutManagement = true;
		for (GxReplicaLayoutPrim child : replicaChildren)
		{
			child.replicateOffset = false;
		}
		resizeBounds();
		super.setLayoutManager(_mngr);
		invalidateLayout();
	}

	private void resizeBounds()
	{
		if (replicatedPrim==null) return;
		// Position is always copied; size is copied only when it differs and no custom flag blocks
		// it, e.g. source 100x40 and replica 100x30 with isCustomHeight false gives setHeight(40).
		setX(replicatedPrim.getX());
		setY(replicatedPrim.getY());
		//update stuff for offset ..
		if (replicateOffset)
		{
			if (getXOffset()!=replicatedPrim.getXOffset() || getYOffset()!=replicatedPrim.getYOffset() || getWidth()!=replicatedPrim.getWidth() || getHeight()!=replicatedPrim.getHeight())
			{
				setOffset(replicatedPrim.getXOffset(), replicatedPrim.getYOffset());
				if (!isCustomSize)
				{
					if (!isCustomWidth)
					{
						setWidth(replicatedPrim.getWidth());
					}
					if (!isCustomHeight)
					{
						setHeight(replicatedPrim.getHeight());
					}
				}
			}
		}
		// size for non-offset ..
		else
		{
			if ((getWidth()!=replicatedPrim.getWidth() || getHeight()!=replicatedPrim.getHeight()) && !isCustomSize)
			{
				if (!isCustomWidth)
				{
					setWidth(replicatedPrim.getWidth());
				}
				if (!isCustomHeight)
				{
					setHeight(replicatedPrim.getHeight());
				}
			}
		}
	}

	@Override
	protected void layoutChildren()
	{
		if (manager!=null)
		{
			// Every layout pass asks the manager to distribute children.
			manager.setOperation(GxLayoutOperation.DISTRIBUTE_CHILDREN);
		}
		super.layoutChildren();
	}
	
	@Override
	public void dispose()
	{
		if (replicaChildren!=null)
		{
			for (GxReplicaLayoutPrim repChild : replicaChildren)
			{
				// Replicas are disposed recursively before the list is dropped.
				repChild.dispose();
			}
			replicaChildren.clear();
		}
		replicaChildren = null;
		if (replicatedPrim!=null)
		{
			// Once this is null, the listeners still registered on the source become no-ops, since
			// all three handlers check for null.
			replicatedPrim = null;
		}
		super.dispose();
	}
	
	

	private void attachListeners()
	{
		// The three source properties map to resizeBounds, childrenChanged and a visibility copy
		// respectively.
		replicatedPrim.addPropertyChangeListener("fbnd", evt->{resizeBounds();} );
		replicatedPrim.addPropertyChangeListener("chil", evt->{childrenChanged();} );
		replicatedPrim.addPropertyChangeListener("_vis", evt->{
			if (replicatedPrim!=null)
			{
				setVisible(replicatedPrim.getVisible());
			}
		});
	}
	
	private void childrenChanged()
	{
		if (replicatedPrim==null || replicaChildren==null) return;
		if (depth<=0)
			removeAllReplicaChildren();
		else
		{
			//find primitives to add, kept in source order so each goes in after those before it
			LinkedHashMap<GxPrim,Integer> itemsToAddWithIdx = new LinkedHashMap<>();
			for (GxPrim pChild : replicatedPrim.getChildrenReference())
			{
				if (!childExistsAsReplica(pChild))
				{
					itemsToAddWithIdx.put(
						pChild, replicatedPrim.getChildrenReference().indexOf(pChild));
				}
			}
			//add them..
			for (GxPrim prim : itemsToAddWithIdx.keySet())
			{
				GxReplicaLayoutPrim rc = new GxReplicaLayoutPrim();
				rc.depth = depth-1;
				rc.replicate(prim, !customLayoutManagement);
				replicaChildren.add(rc);
				addChild(itemsToAddWithIdx.get(prim), rc);
			}
			
			
			//now find children to remove..
			ArrayList<GxReplicaLayoutPrim> itemsToRemove = new ArrayList<>();
			// A replica is stale when its source is no longer a child of the source prim.
			for (GxReplicaLayoutPrim rc : replicaChildren)
			{
				if (!childExistsInPrim(rc))
				{
					itemsToRemove.add(rc);
				}
			}
			for (GxReplicaLayoutPrim rc : itemsToRemove)
			{
				removeReplica(rc);
			}

			itemsToAddWithIdx.clear();
			itemsToRemove.clear();
		}
		// Layout is rerun after every reconcile, including when all replicas were dropped.
		invalidateLayout();
		layoutChildren();
	}

	private void removeAllReplicaChildren()
	{

		for (GxReplicaLayoutPrim rc : replicaChildren)
		{
			// Each replica is detached before it is disposed.
			removeChild(rc);
			rc.dispose();
		}
		replicaChildren.clear();	
	}

	private void removeReplica(GxReplicaLayoutPrim rc)
	{
		replicaChildren.remove(rc);
		removeChild(rc);
		rc.dispose();
	}
	
	private boolean childExistsInPrim(GxReplicaLayoutPrim rc)
	{
		for (GxPrim prim : replicatedPrim.getChildrenReference())
		{
			// Both lookups are linear scans using equals.
			if (rc.replicatedPrim.equals(prim)) return true;
		}
		return false;
	}
	
	private boolean childExistsAsReplica(GxPrim pChild)
	{
		for (GxReplicaLayoutPrim rc : replicaChildren)
		{
			if (rc.replicatedPrim.equals(pChild)) return true;
		}
		return false;
	}

	public GxReplicaLayoutPrim getReplica(GxPrim _prim)
	{
		// Returns null when neither this prim nor any replica below it mirrors the given prim.
		if (replicatedPrim.equals(_prim)) return this;
		
		for (GxReplicaLayoutPrim child : replicaChildren)
		{
			GxReplicaLayoutPrim prim = child.getReplica(_prim);
			if (prim!=null) return prim;
		}
		return null;
	}

	public void setReplicaDepth(int _replicaDepth)
	{
		depth = _replicaDepth;
		// Reconciles this level first, creating or dropping replicas, then pushes depth-1 down;
		// setReplicaDepth(1) leaves the children with no replicas of their own.
		childrenChanged();
		if (replicaChildren==null || depth<=0) return;
		for (GxReplicaLayoutPrim rc : replicaChildren)
		{
			rc.setReplicaDepth(depth-1);
		}
	}

}
