/*
 * Ties a bus configuration model to a configuration node; the model stays null until set.
 */
package com.ge.dspnet.umf.fcs.rest.model;

public class BusConfigurationModelNode extends ConfigurationNode {
	
	private BusConfigurationModel model;

	public BusConfigurationModel getModel() {
		return model;
	}

	public void setModel(BusConfigurationModel model) {
		this.model = model;
	}
}
