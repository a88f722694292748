package com.ge.dspnet.umf.fcs.rest.model.metatype;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Root of a metatype file: the MetaData element holding one unqualified OCD.
 */
@XmlRootElement(name = "MetaData", namespace = "http://www.osgi.org/xmlns/metatype/v1.2.0")
@XmlAccessorType(XmlAccessType.FIELD)
public class MetatypeMetaData {

	@XmlElement(name = "OCD")
	private MetatypeOcd metatypeOcd;

	public MetatypeOcd getMetatypeOcd() {
		return metatypeOcd;
	}
}
