/*
 * Sets the inherited child flag to false and the node type to CONFIGURATION at construction, and
 * adds an optional configuration type that stays null until set.
 */
package com.ge.dspnet.umf.fcs.rest.model;

public class ConfigurationNode extends Node {
	private ConfigurationType configurationType;

	public ConfigurationNode(){
		setHasChildren(false);
		setNodeType(NodeType.CONFIGURATION);
	}
	
	public ConfigurationType getConfigurationType() {
		return configurationType;
	}

	public void setConfigurationType(ConfigurationType configurationType) {
		this.configurationType = configurationType;
	}
}
