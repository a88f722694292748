/*
 * Pairs a file name with its configuration content as a key-to-value map; both are plain
 * properties with no checks.
 */
package com.ge.dspnet.umf.fcs.rest.model;

import java.util.Map;

public class ConfigurationModel {

	private String fileName;
	private Map<String, Object> model;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public Map<String, Object> getModel() {
		return model;
	}

	public void setModel(Map<String, Object> model) {
		this.model = model;
	}
}
