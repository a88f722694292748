/*
 * Receives one AD element of a metatype file through JAXB, which fills the fields directly by
 * field access. Each plain field comes from an XML attribute of the same name, the default
 * attribute is turned into an array by an adapter, and each Option child element becomes one list
 * entry. The only setters are for id, name and description, so the other fields keep what
 * unmarshalling or the copy constructor gave them.
 */
package com.ge.dspnet.umf.fcs.rest.model.metatype;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * One attribute definition (AD) of a metatype OCD.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class MetatypeAd {

	@XmlAttribute
	private String id;

	@XmlAttribute
	private String name;

	@XmlAttribute
	private String description;

	@XmlAttribute
	private String type;

	/**
	 * When the attribute is absent, the cardinality stays 0.
	 */
	@XmlAttribute
	private int cardinality = 0;

	/**
	 * When the attribute is absent, the definition counts as required.
	 */
	@XmlAttribute
	private boolean required = true;

	/**
	 * The XML attribute is called default, which is a Java keyword, so it is mapped onto this
	 * field by name; DefaultValueAdapter turns the single attribute string into the array.
	 */
	@XmlAttribute(name = "default")
	@XmlJavaTypeAdapter(DefaultValueAdapter.class)
	private String[] defaultValue;

	/**
	 * Min and max stay as text; nothing here parses them against the type.
	 */
	@XmlAttribute
	private String min;

	@XmlAttribute
	private String max;

	@XmlElement(name = "Option")
	private List<MetatypeOption> options;

	/**
	 * JAXB needs a no-argument constructor to create the object before filling its fields.
	 */
	public MetatypeAd() {
	}

	/**
	 * Copies the fields; the default values and options are shared.
	 */
	public MetatypeAd(MetatypeAd source) {
		id = source.id;
		name = source.name;
		description = source.description;
		type = source.type;
		cardinality = source.cardinality;
		required = source.required;
		defaultValue = source.defaultValue;
		min = source.min;
		max = source.max;
		options = source.options;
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

	public String getType() {
		return type;
	}

	public int getCardinality() {
		return cardinality;
	}

	public boolean isRequired() {
		return required;
	}

	public String[] getDefaultValue() {
		return defaultValue;
	}

	public String getMin() {
		return min;
	}

	public String getMax() {
		return max;
	}

	public List<MetatypeOption> getOptions() {
		return options;
	}
}
