/*
 * Checks the JSON schemas that FcsConfigHelper builds from the metatypes folder of the sample FCS
 * root, and the validation FcsConfigUtil runs against those metatypes. Schemas are parsed with
 * Jackson so each test can walk their structure. Publish schemas split the shared topic properties
 * into a separate commonSchema keyed by short ids, and titles and descriptions follow the
 * requested locale. Validation either returns the accepted values as Properties or throws
 * FcsConfigException with one error per faulty property.
 */
package com.ge.dspnet.umf.fcs.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ge.dspnet.umf.fcs.impl.FcsTestSupport;
import com.ge.dspnet.umf.fcs.rest.model.ConfigValidationError;
import com.ge.dspnet.umf.fcs.rest.model.ConfigurationModel;
import com.ge.dspnet.umf.fcs.rest.model.ConfigurationType;
import com.ge.dspnet.umf.fcs.rest.util.FcsConfigUtil;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;
import org.slf4j.LoggerFactory;

/**
 * Schemas and validation built from the sample FCS root's metatypes.
 */
public class FcsMetatypeManagerTest {

    /**
     * Absolute, so the paths built from it do not depend on the working directory.
     */
    private static final Path ROOT = FcsTestSupport.SAMPLE_ROOT.toAbsolutePath();

    /**
     * The helper returns the schema as text; parsing it lets the tests walk it with get and has.
     */
    private static JsonNode schema(String id, Locale locale) throws Exception {
        return new ObjectMapper().readTree(
                FcsConfigHelper.getInstance().loadMetatypeJsonSchema(id, ROOT.resolve("metatypes"), locale));
    }

    @Test
    public void publishSchemaSplitsTheCommonProperties() throws Exception {
        JsonNode json = schema("com.ge.dspnet.umf.publish", Locale.ENGLISH);
        // Common properties carry their short ids, such as topic.name, together with their type,
        // required list and default value.
        JsonNode common = json.get("commonSchema");
        assertEquals("string", common.get("properties").get("topic.name").get("type").asText());
        assertEquals("topic.name", common.get("required").get(0).asText());
        assertEquals("BEST_EFFORT", common.get("properties").get("qualityOfServiceType").get("default").asText());
        JsonNode queue = json.get("schema").get("properties").get("com.ge.dspnet.umf.publish.queueSize");
        assertEquals(1000, queue.get("maximum").asInt());
        // A property moved to commonSchema must not also appear under its full id in the main
        // schema.
        assertFalse(json.get("schema").get("properties").has("com.ge.dspnet.umf.publish.topic.name"));
        // An endpoint has no common properties, so its schema has no commonSchema at all.
        assertFalse(schema("com.ge.dspnet.umf.endpoint", Locale.ENGLISH).has("commonSchema"));
    }

    @Test
    public void namesAreLocalizedWithEnglishAsFallback() throws Exception {
        // Title and description come back in German, while the heartbeat title is expected to stay
        // "Heartbeat".
        JsonNode german = schema("com.ge.dspnet.umf.endpoint", Locale.GERMAN).get("schema");
        assertEquals("Endpunkt", german.get("title").asText());
        assertEquals("Name des Endpunkts",
                german.get("properties").get("com.ge.dspnet.umf.endpoint.name").get("description").asText());
        assertEquals("Heartbeat",
                german.get("properties").get("com.ge.dspnet.umf.endpoint.heartbeat").get("title").asText());
        assertEquals("Endpoint", schema("com.ge.dspnet.umf.endpoint", Locale.ENGLISH).get("schema").get("title").asText());
    }

    @Test
    public void unknownSchemaIsMissingFile() throws Exception {
        try {
            schema("com.example.nothing", Locale.ENGLISH);
            fail();
        } catch (FcsConfigException expected) {
            // An id with no metatype file is reported with ERROR_CODE_NO_SUCH_FILE, not with a
            // parse failure.
            assertEquals(FcsConfigException.ERROR_CODE_NO_SUCH_FILE, expected.getConfigError().getErrorCode());
        }
    }

    @Test
    public void validationListsUnknownMissingAndInvalidProperties() throws Exception {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("com.ge.dspnet.umf.endpoint.name", "e1");
        values.put("com.ge.dspnet.umf.endpoint.heartbeat", "250");
        values.put("com.ge.dspnet.umf.endpoint.qualityOfService", "reliable");
        ConfigurationModel model = new ConfigurationModel();
        model.setModel(values);
        // A valid set comes back as Properties holding the values as given, so heartbeat stays the
        // string "250".
        Properties valid = FcsConfigUtil.getConfigurations(ROOT, model, ConfigurationType.ENDPOINT_CONFIG,
                LoggerFactory.getLogger(getClass()));
        assertEquals("250", valid.getProperty("com.ge.dspnet.umf.endpoint.heartbeat"));

        // This breaks the set in four ways: the required name removed, a non-numeric heartbeat, an
        // unknown quality-of-service value and a key the metatype does not define.
        values.remove("com.ge.dspnet.umf.endpoint.name");
        values.put("com.ge.dspnet.umf.endpoint.heartbeat", "often");
        values.put("com.ge.dspnet.umf.endpoint.qualityOfService", "sometimes");
        values.put("com.ge.dspnet.umf.endpoint.colour", "blue");
        try {
            FcsConfigUtil.getConfigurations(ROOT, model, ConfigurationType.ENDPOINT_CONFIG,
                    LoggerFactory.getLogger(getClass()));
            fail();
        } catch (FcsConfigException expected) {
            assertEquals(FcsConfigException.ERROR_CODE_INVALID_CONFIG_PROPERTIES, expected.getConfigError().getErrorCode());
            // Errors are keyed by property, so a size of 4 shows there is exactly one error per
            // broken property and none for the others.
            Map<String, Integer> codes = new HashMap<String, Integer>();
            for (ConfigValidationError error : expected.getConfigError().getValidationErrors()) {
                codes.put(error.getPropertyKey(), error.getErrorCode());
            }
            assertEquals(4, codes.size());
            // The test pins 1023 to the missing required name, 1024 to the two invalid values and
            // 1022 to the unknown key.
            assertEquals(Integer.valueOf(1023), codes.get("com.ge.dspnet.umf.endpoint.name"));
            assertEquals(Integer.valueOf(1024), codes.get("com.ge.dspnet.umf.endpoint.heartbeat"));
            assertEquals(Integer.valueOf(1024), codes.get("com.ge.dspnet.umf.endpoint.qualityOfService"));
            assertEquals(Integer.valueOf(1022), codes.get("com.ge.dspnet.umf.endpoint.colour"));
        }
    }

    @Test
    public void pubSubCommonIdsLoseTheirPrefix() {
        // Only common pub/sub ids lose their prefix: topic.name is shortened, while the
        // subscriber's own name keeps its full id.
        assertEquals("topic.name", FcsMetatypeManager.convertPropertyId("com.ge.dspnet.umf.subscribe.topic.name"));
        assertEquals("com.ge.dspnet.umf.subscribe.name", FcsMetatypeManager.convertPropertyId("com.ge.dspnet.umf.subscribe.name"));
        assertTrue(FcsMetatypeManager.isPubSubCommonProperty("qualityOfServiceType"));
    }
}
