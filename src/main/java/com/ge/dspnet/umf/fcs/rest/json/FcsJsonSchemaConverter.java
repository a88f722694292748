/*
 * Converts metatype object class definitions, each holding attribute definitions, into JSON Schema
 * draft-04 documents built from Jackson object nodes, then checks and converts string property
 * values against the attribute definitions it has seen. One eager singleton holds the state, so
 * every caller shares the id-to-definition map and the list of converted schema ids.
 * convertMetatypeConfig must run for a schema before its properties are known to
 * convertPropertyValue or validatePropertyValue. Building flows from the root node through
 * convertOcd and convertProperties into createAdNode for each attribute, which picks array or
 * scalar handling and writes enum, default and bounds through the put helpers.
 */
package com.ge.dspnet.umf.fcs.rest.json;

import aQute.bnd.annotation.metatype.Meta.Type;

import com.ge.dspnet.umf.fcs.impl.UmfFcsResources;
import com.ge.dspnet.umf.fcs.rest.FcsConfigException;
import com.ge.dspnet.umf.fcs.rest.model.ConfigValidationError;
import com.ge.dspnet.umf.fcs.rest.model.ConfigurationType;
import com.ge.dspnet.umf.fcs.rest.model.metatype.MetatypeAd;
import com.ge.dspnet.umf.fcs.rest.model.metatype.MetatypeOcd;
import com.ge.dspnet.umf.fcs.rest.model.metatype.MetatypeOption;
import com.ge.dspnet.umf.fcs.rest.util.FcsConfigUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FcsJsonSchemaConverter {
	/**
	 * Shared by every instance and used only to warn about numbers that fail to parse.
	 */
	private static Logger _logger = LoggerFactory.getLogger(FcsJsonSchemaConverter.class);
	private static UmfFcsResources _resources = UmfFcsResources.getInstance();

    private final static String DEFAULT_KEY = "default";
    private static final String OBJECT_TYPE = "object";
    private static final String ARRAY_TYPE = "array";
    private static final String STRING_TYPE = "string";
    private static final String INTEGER_TYPE = "integer";
    private static final String NUMBER_TYPE = "number";
    private static final String BOOLEAN_TYPE = "boolean";

    /**
     * Creates every node this class builds, so all nodes come from the same mapper.
     */
    private ObjectMapper mapper = new ObjectMapper();

    /**
     * Keyed by attribute id across all converted schemas; the first definition registered for an
     * id is kept and entries are never removed.
     */
    private Map<String, MetatypeAd> propertyIdToAdMap = Collections.synchronizedMap(new HashMap<String, MetatypeAd>());
    /**
     * Ids of object class definitions already converted, each held once.
     */
    private List<String> loadedSchemas = new ArrayList<String>();

    // Singleton implementation
    private final static FcsJsonSchemaConverter instance = new FcsJsonSchemaConverter();
    /**
     * Created eagerly, so the maps above live for the whole runtime and are shared by all callers.
     */
    public static FcsJsonSchemaConverter getInstance() {
        return instance;
    }
    private FcsJsonSchemaConverter() {
    	
    }

    /**
     * True once an object class definition with this id has been converted, even if it had no
     * attribute definitions.
     */
    public boolean isSchemaLoaded(String schemaId) {
        return loadedSchemas.contains(schemaId);
    }

    /**
     * Creates an empty object node. This allows callers to create objects within the schema without needing to worry
     * about references to the objectMapper.
     */
    public ObjectNode createEmptyObjectNode() {
        return mapper.createObjectNode();
    }

    /**
     * Besides returning the schema, registers the definition's attributes and id, which later
     * lookups depend on.
     */
    public JsonNode convertMetatypeConfig(MetatypeOcd ocd) {
        ObjectNode schemaNode = createSchemaNode();
        convertOcd(schemaNode, ocd);
        return schemaNode;
    }

    public Object convertPropertyValue(String propertyName, String stringValue) {
        Object convertedValue = stringValue;

        // An unknown property returns the text unchanged; a known one is converted and may come
        // back null when it does not parse, e.g. "42" for an Integer attribute gives 42 but "abc"
        // gives null.
        MetatypeAd ad = propertyIdToAdMap.get(propertyName);
        if (ad != null) {
            convertedValue = convertPropertyValue(stringValue, ad);
        }
        return convertedValue;
    }

    /**
     * Returns null when the value is acceptable, or an error for an unknown property, a blank
     * required value or a value that does not convert, checked in that order.
     */
    public ConfigValidationError validatePropertyValue(String propertyName, String stringValue, Set<String> inputAdIds,
            ConfigurationType configType, Logger logger) {
        MetatypeAd ad = propertyIdToAdMap.get(propertyName);

        if (ad == null) {
            return FcsConfigUtil.createConfigurationValidationError(
                    FcsConfigException.ERROR_CODE_CONFIG_PROPERTY_UNKNOWN, propertyName, logger);
        }

        // The id is recorded before the value is checked, so inputAdIds collects every known
        // property seen, including ones that fail.
        if (inputAdIds != null) {
            inputAdIds.add(ad.getId());
        }

        // A required property must have a non-blank value, and every value must convert to the property's type.
        if (ad.isRequired() && (StringUtils.isEmpty(stringValue) || StringUtils.isEmpty(stringValue.trim()))) {
            return FcsConfigUtil
                    .createConfigurationValidationError(FcsConfigException.ERROR_CODE_CONFIG_PROPERTY_MISSING_REQUIRED, propertyName, logger);
        } else if (convertPropertyValue(stringValue, ad) == null) {
            return FcsConfigUtil.createConfigurationValidationError(
                    FcsConfigException.ERROR_CODE_CONFIG_PROPERTY_INVALID_TYPE, propertyName, logger);
        }
        return null;
    }

    //
    // Conversion of Primitive Types
    //

    private Object convertPropertyValue(String stringValue, MetatypeAd ad) {

        // Enum
        if (hasEnum(ad)) {
            // Returns a constant name from EndpointDeploymentType or QualityOfServiceType, or null
            // when neither recognizes the value; the attribute's own option list is not consulted.
            return EnumDefaultValueConverter.getEnumValue(stringValue, null);
        }

        // Convert String to proper type
        Object convertedValue = stringValue;
        // ad.getType() must be the exact name of a Meta.Type constant such as "Integer"; any other
        // name makes valueOf throw IllegalArgumentException, which is not caught here.
        Type metaType = Type.valueOf(ad.getType());
        if (metaType != null) {
            try {
                // Character, String and Password have no case, so their text is returned as given.
                switch (metaType) {
                    case Boolean:
                        convertedValue = Boolean.valueOf(stringValue);
                        break;
                    case Integer:
                        convertedValue = Integer.valueOf(stringValue);
                        break;
                    // Range is enforced by parsing: "300" for a Byte throws NumberFormatException
                    // and the result becomes null.
                    case Byte:
                        convertedValue = Byte.valueOf(stringValue);
                        break;
                    case Short:
                        convertedValue = Short.valueOf(stringValue);
                        break;
                    case Long:
                        convertedValue = Long.valueOf(stringValue);
                        break;
                    case Float:
                        convertedValue = Float.valueOf(stringValue);
                        break;
                    case Double:
                        convertedValue = Double.valueOf(stringValue);
                        break;
                }
            } catch (NumberFormatException | NullPointerException nfe) {
                // A null value also lands here: parsing null throws NumberFormatException for the
                // integer kinds and NullPointerException for Float and Double.
                convertedValue = null;
            }
        }
        return convertedValue;
    }

    //
    // OCD
    //

    private void convertOcd(ObjectNode schemaNode, MetatypeOcd ocd) {
        // Title and description are written only when present; the properties and required list
        // are always attempted.
        if (ocd.getName() != null) {
            putTitle(schemaNode, ocd.getName());
        }

        if (ocd.getDescription() != null) {
            putDescription(schemaNode, ocd.getDescription());
        }

        convertProperties(schemaNode, ocd);
    }

    private ObjectNode createSchemaNode() {
        ObjectNode objNode = createObjectNode(OBJECT_TYPE);
        // Marks the root as a draft-04 schema of type object.
        objNode.put("$schema", "http://json-schema.org/draft-04/schema#");
        return objNode;
    }

    //
    // AD
    //

    private void convertProperties(ObjectNode schemaNode, MetatypeOcd ocd) {
        // Property nodes are keyed by attribute id; a repeated id within one definition replaces
        // the earlier node, while the registry below keeps the first definition.
        ObjectNode propertiesNode = createEmptyObjectNode();

        List<String> requiredProperties = new ArrayList<String>();

        if (ocd.getAttributeDefinitions() != null) {
            for (MetatypeAd ad : ocd.getAttributeDefinitions()) {
                ObjectNode objNode = createAdNode(ad);

                String propertyName = ad.getId();
                propertiesNode.put(propertyName, objNode);

                if (ad.isRequired()) {
                    requiredProperties.add(propertyName);
                }
                // First registration wins across schemas: if two definitions share an id with
                // different types, later validation uses whichever was converted first.
                if (!propertyIdToAdMap.containsKey(propertyName)) {
                    propertyIdToAdMap.put(propertyName, ad);
                }
            }
        }

        // Recorded outside the attribute null check, so a definition with no attributes still
        // counts as loaded.
        if (!loadedSchemas.contains(ocd.getId())) {
            loadedSchemas.add(ocd.getId());
        }

        putProperties(schemaNode, propertiesNode);
        // The required array is left out entirely when no attribute is required.
        putRequired(schemaNode, requiredProperties);
    }

    private ObjectNode createAdNode(MetatypeAd attributeDefinition) {

        // Any non-zero cardinality, positive or negative, makes the property an array.
        String propertyType = getSchemaPropertyType(attributeDefinition);
        ObjectNode propertyNode = createObjectNode(propertyType);

        putTitle(propertyNode, attributeDefinition.getName());
        putDescription(propertyNode, attributeDefinition.getDescription());

        // Array
        if (ARRAY_TYPE.equals(propertyType)) {
            // Arrays carry enum and item type on their items node and always get a default array.
            handleArrayPropertyNode(propertyNode, attributeDefinition);
        }
        // Others
        else {
            // Scalars get enum and default directly; only the "number" schema type gets bounds, so
            // an Integer attribute, which maps to "integer", carries no minimum or maximum.
            putEnum(propertyNode, attributeDefinition);
            putDefault(propertyNode, attributeDefinition.getDefaultValue(), attributeDefinition.getType(), false,
                    hasEnum(attributeDefinition));
            if (NUMBER_TYPE.equals(propertyType)) {
                handleNumberPropertyNode(propertyNode, attributeDefinition);
            }
        }

        return propertyNode;
    }

    private void handleNumberPropertyNode(ObjectNode propertyNode, MetatypeAd attributeDefinition) {
        // Bounds are single strings wrapped in a one-element array so putNumbers can reuse its
        // scalar path; a bound that does not parse is logged and left out.
        Type type = Type.valueOf(attributeDefinition.getType());

        // min

        if (attributeDefinition.getMin() != null) {
            // Byte and Short bounds are written as Integer values.
            String[] min = { attributeDefinition.getMin() };
            putNumbers(min, type, propertyNode, null, "minimum");
        }

        // max
        if (attributeDefinition.getMax() != null) {
            String[] max = { attributeDefinition.getMax() };
            putNumbers(max, type, propertyNode, null, "maximum");
        }
    }

    private void handleArrayPropertyNode(ObjectNode propertyNode, MetatypeAd attributeDefinition) {

        // Items
        putItems(propertyNode, attributeDefinition);

        // Cardinality
        putMinMaxItems(propertyNode, attributeDefinition);

        // default
        putDefault(propertyNode, attributeDefinition.getDefaultValue(), attributeDefinition.getType(), true,
                hasEnum(attributeDefinition));
    }

    //
    // Common
    //

    private ObjectNode createObjectNode(String type) {
        // The "type" key is omitted when type is null.
        ObjectNode objNode = mapper.createObjectNode();
        if (type != null) {
            objNode.put("type", type);
        }
        return objNode;
    }

    private boolean hasEnum(MetatypeAd metatypeAd) {
        // An attribute counts as an enum only when it has at least one option.
        return metatypeAd.getOptions() != null && !metatypeAd.getOptions().isEmpty();
    }

    private void putRequired(ObjectNode objNode, List<String> requiredProps) {
        if (requiredProps != null && !requiredProps.isEmpty()) {
            ArrayNode arrayNode = objNode.putArray("required");
            for (String propName : requiredProps) {
                arrayNode.add(propName);
            }
        }
    }

    private void putTitle(ObjectNode objNode, String title) {
        objNode.put("title", title);
    }

    private void putDescription(ObjectNode objNode, String description) {
        objNode.put("description", description);
    }

    private void putProperties(ObjectNode objNode, ObjectNode propertiesNode) {
        objNode.put("properties", propertiesNode);
    }

    private void putMaxItems(ObjectNode objNode, int maxItems) {
        objNode.put("maxItems", maxItems);
    }

    private void putMinItems(ObjectNode objNode, int minItems) {
        objNode.put("minItems", minItems);
    }

    private void putEnum(ObjectNode objNode, MetatypeAd metatypeAd) {
        if (hasEnum(metatypeAd)) {
            // Enum entries are the raw option values, whereas enum defaults go through
            // EnumDefaultValueConverter, so the two may hold different spellings.
            ArrayNode arrayNode = objNode.putArray("enum");
            for (MetatypeOption option : metatypeAd.getOptions()) {
                arrayNode.add(option.getValue());
            }
        }
    }

    //
    // Array Types
    //

    private void putItems(ObjectNode objNode, MetatypeAd ad) {
        // Item type comes from the attribute's base type, not from the array property type.
        ObjectNode itemsNode = createObjectNode(metaDataTypeToSchemaType(ad.getType()));
        putEnum(itemsNode, ad);
        objNode.put("items", itemsNode);
    }

    private void putMinMaxItems(ObjectNode objNode, MetatypeAd ad) {
        // The sign of the cardinality is ignored: both 5 and -5 give maxItems 5.
        int cardinality = ad.getCardinality();

        // ZERO is not supported.
        if (cardinality != 0) {
            putMaxItems(objNode, Math.abs(cardinality));
        }
        // minItems is always 1, so an empty array never satisfies the schema.
        putMinItems(objNode, 1);
    }

    //
    // default
    //

    @SuppressWarnings("null")
    private void putDefault(ObjectNode propertyNode, String[] metatypeDefaults, String metaTypeString, boolean isArray,
            boolean isEnum) {
        // A null array node tells the put helpers to write one scalar under the key and stop after
        // the first usable value.
        ArrayNode arrayNode = null;
        if (isArray) {
            // Created before the defaults are checked, so an array with no defaults still gets
            // "default": [].
            arrayNode = propertyNode.putArray(DEFAULT_KEY);
        }

        if (metatypeDefaults != null && metatypeDefaults.length > 0) {
            // Same precondition as in conversion: the type string must name a Meta.Type constant
            // or valueOf throws.
            Type metaType = Type.valueOf(metaTypeString);
            if (metaType != null) {
                switch (metaType) {
                    case Boolean:
                        putBooleans(metatypeDefaults, propertyNode, arrayNode, DEFAULT_KEY);
                        break;
                    case Integer:
                    case Byte:
                    case Short:
                    case Long:
                    case Float:
                    case Double:
                        putNumbers(metatypeDefaults, metaType, propertyNode, arrayNode, DEFAULT_KEY);
                        break;

                    // Only this branch applies enum conversion to defaults; numeric and boolean
                    // defaults are written as parsed values even when options exist.
                    case Character:
                    case Password:
                    case String:
                    default:
                        putStrings(metatypeDefaults, propertyNode, arrayNode, DEFAULT_KEY, isEnum);
                        break;
                }
            }
        }
    }

    //
    // Type
    //

    private String getSchemaPropertyType(MetatypeAd ad) {
        String result = null;

        int cardinality = ad.getCardinality();
        if (cardinality != 0) {
            result = ARRAY_TYPE;
        } else {
            result = metaDataTypeToSchemaType(ad.getType());
        }

        return result;
    }

    private String metaDataTypeToSchemaType(String metaDataType) {
        String type = null;
        // Integer maps to "integer" and the other numeric kinds to "number", so Byte, Short and
        // Long values are also schema numbers.
        Type metaType = Type.valueOf(metaDataType);
        if (metaType != null) {
            switch (metaType) {
                case Boolean:
                    type = BOOLEAN_TYPE;
                    break;
                case Integer:
                    type = INTEGER_TYPE;
                    break;
                case Byte:
                case Short:
                case Long:
                case Float:
                case Double:
                    type = NUMBER_TYPE;
                    break;
                case Character:
                case Password:
                case String:
                    type = STRING_TYPE;
                    break;
            }
        }
        return type;
    }

    //
    // Primitive Type conversions
    //

    private void putStrings(String[] strings, ObjectNode propertyNode, ArrayNode arrayNode, String stringPropKey,
            boolean isEnum) {

        for (int i = 0; i < strings.length; i++) {
            String stringValue = strings[i];
            // For arrays every default is added; for scalars only the first element is written.
            if (arrayNode != null) {
                if (isEnum) {
                    arrayNode.add(EnumDefaultValueConverter.getEnumValue(stringValue));
                } else {
                    arrayNode.add(stringValue);
                }
            } else {
                if (isEnum) {
                    stringValue = EnumDefaultValueConverter.getEnumValue(stringValue);
                }
                propertyNode.put(stringPropKey, stringValue);
                // Stops after the first value, e.g. defaults {"a", "b"} on a scalar produce
                // "default": "a".
                break;
            }
        }
    }

    private void putBooleans(String[] strings, ObjectNode propertyNode, ArrayNode arrayNode, String booleanPropKey) {
        for (int i = 0; i < strings.length; i++) {
            if (arrayNode != null) {
                // Boolean.valueOf never fails: "yes" becomes false.
                arrayNode.add(Boolean.valueOf(strings[i]));
            } else {
                propertyNode.put(booleanPropKey, Boolean.valueOf(strings[i]));
                break;
            }
        }
    }

    private void putNumbers(String[] strings, Type type, ObjectNode propertyNode, ArrayNode arrayNode,
            String numberPropKey) {
        // No type means nothing is written for this key.
        if (type == null) {
            return;
        }
        // A value that fails to parse is logged and skipped without ending the loop, so for a
        // scalar a later element can still be used: defaults {"x", "7"} on an Integer give 7.
        for (int i = 0; i < strings.length; i++) {
            String stringValue = strings[i];
            try {
                switch (type) {
                    // Byte and Short values are written as Integer nodes.
                    case Integer:
                    case Byte:
                    case Short:
                        if (arrayNode != null) {
                            arrayNode.add(Integer.valueOf(stringValue));
                        } else {
                            propertyNode.put(numberPropKey, Integer.valueOf(stringValue));
                            // Returns after the first scalar value that parses.
                            return;
                        }
                        break;
                    case Long:
                        if (arrayNode != null) {
                            arrayNode.add(Long.valueOf(stringValue));
                        } else {
                            propertyNode.put(numberPropKey, Long.valueOf(stringValue));
                            return;
                        }
                        break;
                    case Float:
                        if (arrayNode != null) {
                            arrayNode.add(Float.valueOf(stringValue));
                        } else {
                            propertyNode.put(numberPropKey, Float.valueOf(stringValue));
                            return;
                        }
                        break;
                    case Double:
                        if (arrayNode != null) {
                            arrayNode.add(Double.valueOf(stringValue));
                        } else {
                            propertyNode.put(numberPropKey, Double.valueOf(stringValue));
                            return;
                        }
                        break;
                }
            } catch (NumberFormatException error) {
            	// The message text comes from the resource bundle, with the key being written
            	// passed as its argument.
            	String msg = _resources.getString("FcsRestImpl.metatype.number.convertion.warning",
            	        new Object[] { numberPropKey });
                _logger.warn(msg, error);
            }
        }
    }
}
