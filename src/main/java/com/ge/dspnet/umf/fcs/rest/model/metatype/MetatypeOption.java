/*
 * Receives one Option child of an AD through JAXB, taking label and value from XML attributes by
 * field access; there are no setters.
 */
package com.ge.dspnet.umf.fcs.rest.model.metatype;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class MetatypeOption {

	@XmlAttribute
	private String label;

	@XmlAttribute
	private String value;

	public String getLabel() {
		return label;
	}

	public String getValue() {
		return value;
	}
}
