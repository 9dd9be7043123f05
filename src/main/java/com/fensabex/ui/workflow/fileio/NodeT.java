package com.fensabex.ui.workflow.fileio;

/**
 * One node's stored layout, as read from the "nodes", "unitNodes" and "decoration" lists. The
 * fields are public and named like the JSON keys, because the mapper detects no getters; their
 * defaults are the Java defaults, which the writer leaves out.
 */
public class NodeT {
	public String id;
	public double x;
	public double y;
	public double width;
	public double height;
	public boolean selected;
	public boolean collapsed;

	public NodeT() {
	}

	public String getId() {
		return id;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}
}
