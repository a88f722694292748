/*
 * Carries a string-keyed map of arbitrary values on top of the inherited model fields.
 */
package com.ge.dspnet.umf.fcs.rest.model;

import java.util.HashMap;
import java.util.Map;

public class BusConfigurationModel extends ConfigurationModel {
	
	private Map<String,Object> commonModel;
	
	public BusConfigurationModel(){
		commonModel = new HashMap<>();
	}
	
	public Map<String, Object> getCommonModel() {
		return commonModel;
	}
	
	public void setCommonModel(Map<String, Object> config) {
		// Stores the caller's map itself, not a copy; null replaces the empty default.
		commonModel = config;
	}
}
