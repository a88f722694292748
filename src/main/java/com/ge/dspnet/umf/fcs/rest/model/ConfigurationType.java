/*
 * Maps each configuration kind to a string identifier, which toString returns, and resolves text
 * back to a constant.
 */
package com.ge.dspnet.umf.fcs.rest.model;

public enum ConfigurationType {
	ENDPOINT_CONFIG("com.ge.dspnet.umf.endpoint"), 
    BUS_BRIDGE_ROUTE_CONFIG("com.ge.dspnet.umf.busbridge.route"), 
    PUBLISH_CONFIG("com.ge.dspnet.umf.publish"), 
    SUBSCRIBE_CONFIG("com.ge.dspnet.umf.subscribe"),
	APPLICATION_CONFIG("endpoint.application");
	
	private String configTypeId;
	
	ConfigurationType (String typeId) {
		configTypeId = typeId;
	}
	
	@Override
	public String toString(){
		return configTypeId;
	}
	
	/**
	 * Trims the input and compares it case-insensitively with both the identifier and the constant
	 * name, so " PUBLISH_CONFIG " and "com.ge.dspnet.umf.publish" both match; null, blank or
	 * unknown input yields null.
	 */
	public static ConfigurationType getConfigType(String typeId){
		if (typeId == null || typeId.trim().isEmpty()) {
			return null;
		}
		String trimTypeName = typeId.trim();
		for (ConfigurationType type : ConfigurationType.values()) {
			if (trimTypeName.equalsIgnoreCase(type.toString()) || trimTypeName.equalsIgnoreCase(type.name())) {
				return type;
			}
		}
		return null;
	}
}
