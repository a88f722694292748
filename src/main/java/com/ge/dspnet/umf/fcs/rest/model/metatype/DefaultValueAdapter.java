/*
 * Converts between a pipe-separated XML string and an array of default values.
 */
package com.ge.dspnet.umf.fcs.rest.model.metatype;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class DefaultValueAdapter extends XmlAdapter<String,String[]> {

	/**
	 * Matches a pipe with any whitespace around it, so "a | b|c" splits to a, b, c.
	 */
	private static final String DEFAULT_VALUE_PATTERN = "\\s*\\|\\s*";
	
	@Override
	public String[] unmarshal(String defaultValueString) throws Exception {
		if (defaultValueString == null) {
			return null;
		}
		return defaultValueString.trim().split(DEFAULT_VALUE_PATTERN);
	}

	@Override
	public String marshal(String[] defaultValues) throws Exception {
		StringBuffer result = new StringBuffer();
		// Joins with a bare pipe, so {a, b} becomes "a|b"; a null array throws.
		for (String defaultValue: defaultValues) {
			if (result.length() > 0) {
				result.append('|');
			}
			result.append(defaultValue);
		}
		return result.toString();
	}
}
