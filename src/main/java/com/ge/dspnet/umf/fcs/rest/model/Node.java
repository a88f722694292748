/*
 * Holds the plain properties of one tree node: its name, an identifier, the path of its parent,
 * whether it has children and its kind; there are no checks or derived values.
 */
package com.ge.dspnet.umf.fcs.rest.model;

/**
 * A node of the configuration tree, as sent and received in JSON.
 */
public class Node {

	private String name;
	private String identifier;
	private String parentPath;
	/**
	 * The getter is named isHasChildren, so bean-based JSON mapping sees the property as
	 * hasChildren.
	 */
	private boolean hasChildren;
	private NodeType nodeType;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getParentPath() {
		return parentPath;
	}

	public void setParentPath(String parentPath) {
		this.parentPath = parentPath;
	}

	public boolean isHasChildren() {
		return hasChildren;
	}

	public void setHasChildren(boolean hasChildren) {
		this.hasChildren = hasChildren;
	}

	public NodeType getNodeType() {
		return nodeType;
	}

	public void setNodeType(NodeType nodeType) {
		this.nodeType = nodeType;
	}
}
