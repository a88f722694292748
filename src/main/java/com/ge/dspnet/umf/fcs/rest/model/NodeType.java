/*
 * Names each node type with a lower-case label, which toString returns, and parses text back to a
 * constant.
 */
package com.ge.dspnet.umf.fcs.rest.model;

public enum NodeType {
	
	LOGICAL_GROUP ("logical_group"),
	ENDPOINT_ENTITY ("endpoint_entity"),
	BUS_BRIDGE_ENTITY ("bus_bridge_entity"),
	BUS ("bus"),
	CONFIGURATION ("configuration");
	
	private String nodeTypeName;
	
	NodeType (String typeName) {
		nodeTypeName = typeName;
	}
	
	@Override
	public String toString(){
		return nodeTypeName;
	}
	
	/**
	 * Matches the trimmed text case-insensitively against the label or the constant name, for
	 * example "Bus" or " LOGICAL_GROUP"; null, blank or unmatched text gives null.
	 */
	public static NodeType getNodeType(String typeName){
		if (typeName == null || typeName.trim().isEmpty()) {
			return null;
		}
		String trimTypeName = typeName.trim();
		for (NodeType type : NodeType.values()) {
			if (trimTypeName.equalsIgnoreCase(type.toString()) || trimTypeName.equalsIgnoreCase(type.name())) {
				return type;
			}
		}
		return null;
	}
}
