/*
 * JAXB binds this class by field to an OCD element: id, name and description come from attributes,
 * and each nested AD element becomes one entry of the definition list. The copy constructor builds
 * a new list holding a new MetatypeAd made from each source entry. Adding or removing definitions
 * on the copy therefore leaves the source list untouched.
 */
package com.ge.dspnet.umf.fcs.rest.model.metatype;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "OCD")
@XmlAccessorType(XmlAccessType.FIELD)
public class MetatypeOcd {

	@XmlAttribute
	private String id;
	
	@XmlAttribute
	private String name;
	
	@XmlAttribute
	private String description;
	
	/**
	 * Stays null unless it is set, copied from a non-null list, or filled by binding; the getter
	 * returns this list itself, so callers who change it change this object.
	 */
	@XmlElement(name = "AD")
	private List<MetatypeAd> attributeDefinitions;
	
	public MetatypeOcd() {
	}
	
	public MetatypeOcd(MetatypeOcd source) {
		id = source.id;
		name = source.name;
		description = source.description;
		// A null source list stays null in the copy rather than becoming empty.
		if (source.attributeDefinitions != null) {
			this.attributeDefinitions = new ArrayList<MetatypeAd>();
			for (MetatypeAd metatypeAd :source.attributeDefinitions) {
				this.attributeDefinitions.add(new MetatypeAd(metatypeAd));
			}
		}
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<MetatypeAd> getAttributeDefinitions() {
		return this.attributeDefinitions;
	}
	
	/**
	 * Stores a new list, so later changes to the caller's list do not reach this object. The ADs
	 * inside are shared. A null list is stored as null.
	 */
	public void setAttributeDefinitions(List<MetatypeAd> attributeDefinitions) {
		this.attributeDefinitions = attributeDefinitions != null ? new ArrayList<MetatypeAd>(attributeDefinitions) : null;
	}
}
