/*
 * A tree node that also carries the ConfigurationModel of its file.
 */
package com.ge.dspnet.umf.fcs.rest.model;

public class ConfigurationModelNode extends ConfigurationNode {

	private ConfigurationModel model;

	public ConfigurationModel getModel() {
		return model;
	}

	public void setModel(ConfigurationModel model) {
		this.model = model;
	}
}
