/*
 * Drives FcsRestImpl's REST methods against an FcsService activated on the test root, with a
 * stubbed login that knows one administrator and one guest. Most calls read or change the folder
 * tree under templates (group, entity, bus, config file), and the tests check the result on disk
 * through file() or through later REST reads. Failures come back as FcsRestException carrying HTTP
 * 500 and a numeric code, which errorCode extracts. The tests cover naming rules, duplicates,
 * validation, the common model shared by bus configs, switching REST off, and delivery of a config
 * written through REST to a registered endpoint.
 */
package com.ge.dspnet.umf.fcs.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.ge.dspnet.umf.fcs.impl.FcsTestSupport;
import com.ge.dspnet.umf.fcs.impl.PropertyManager;
import com.ge.dspnet.umf.fcs.rest.model.BusConfigurationModel;
import com.ge.dspnet.umf.fcs.rest.model.BusConfigurationModelNode;
import com.ge.dspnet.umf.fcs.rest.model.ConfigValidationError;
import com.ge.dspnet.umf.fcs.rest.model.ConfigurationModel;
import com.ge.dspnet.umf.fcs.rest.model.ConfigurationModelNode;
import com.ge.dspnet.umf.fcs.rest.model.ConfigurationType;
import com.ge.dspnet.umf.fcs.rest.model.Node;
import com.ge.dspnet.umf.fcs.rest.model.NodeType;
import com.ge.dspnet.umf.fcs.rest.util.FcsConfigUtil;
import com.zalnoren.mbs.services.useradmin.Authorization;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The REST jobs, through FcsRestImpl bound to an activated FcsService as the framework binds it.
 */
public class FcsRestImplTest {

    /**
     * Harness that holds the service, its root folder and the registration and message helpers;
     * deactivated after each test.
     */
    private FcsTestSupport fcs;
    private FcsRestImpl rest;

    @Before
    public void setUp() throws Exception {
        fcs = new FcsTestSupport();
        fcs.activate(fcs.config());
        rest = new FcsRestImpl();
        rest.setFcsService(fcs.service);
        // The administrator's hasRole("administration") is true; the guest is a bare mock, whose
        // hasRole returns false by Mockito's default.
        final Authorization admin = mock(Authorization.class);
        when(admin.hasRole("administration")).thenReturn(true);
        // Any other user, or a wrong password, gets null, as a failed login.
        rest.setSimpleLogin((user, password) -> "admin".equals(user) && "secret".equals(password) ? admin
                : "guest".equals(user) ? mock(Authorization.class) : null);
    }

    @After
    public void tearDown() {
        fcs.deactivate();
    }

    /**
     * Lets a lambda wrap a REST call; because run declares no checked exceptions, FcsRestException
     * must be unchecked for these lambdas to compile.
     */
    private interface Call {
        void run();
    }

    /**
     * Expects the call to throw FcsRestException with status 500 and returns its error code. fail
     * throws, so the return after it is never reached.
     */
    private static int errorCode(Call call) {
        try {
            call.run();
        } catch (FcsRestException error) {
            assertEquals(500, error.getResponse().getStatus());
            return error.getFcsConfigError().getErrorCode();
        }
        fail("no error");
        return 0;
    }

    /**
     * Login takes the password Base64-encoded; the texts here are ASCII, so the default charset
     * does not change the bytes.
     */
    private static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes());
    }

    @SuppressWarnings("unchecked")
    private static List<Node> nodes(Response response) {
        return (List<Node>) response.getEntity();
    }

    private static Set<String> names(Response response) {
        Set<String> names = new HashSet<String>();
        for (Node node : nodes(response)) {
            names.add(node.getName());
        }
        return names;
    }

    private static Map<String, Object> map(String... keysAndValues) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int ii = 0; ii < keysAndValues.length; ii += 2) {
            map.put(keysAndValues[ii], keysAndValues[ii + 1]);
        }
        return map;
    }

    private static ConfigurationModelNode entityConfig(ConfigurationType type, String name, Map<String, Object> values) {
        ConfigurationModelNode node = new ConfigurationModelNode();
        node.setName(name);
        node.setConfigurationType(type);
        if (values != null) {
            ConfigurationModel model = new ConfigurationModel();
            model.setModel(values);
            node.setModel(model);
        }
        return node;
    }

    private static BusConfigurationModelNode busConfig(ConfigurationType type, Map<String, Object> values,
            Map<String, Object> common) {
        BusConfigurationModelNode node = new BusConfigurationModelNode();
        node.setConfigurationType(type);
        BusConfigurationModel model = new BusConfigurationModel();
        model.setModel(values);
        model.setCommonModel(common);
        node.setModel(model);
        return node;
    }

    private static Node node(String name, NodeType type) {
        Node node = new Node();
        node.setName(name);
        node.setNodeType(type);
        return node;
    }

    /**
     * Reads a written config back from disk under templates, bypassing REST.
     */
    private Properties file(String path) throws Exception {
        return FcsConfigUtil.loadPropertiesFile(fcs.root.resolve("templates").resolve(path).toFile());
    }

    @Test
    public void loginNeedsTheAdministrationRole() {
        // Only the "password" grant with an administrator succeeds, with status 200 and an empty
        // JSON object. A wrong password, a guest, and a refresh_token grant with good credentials
        // all get 403.
        Response ok = rest.login("password", "admin", b64("secret"), null);
        assertEquals(200, ok.getStatus());
        assertEquals("{}", ok.getEntity());
        assertEquals(403, rest.login("password", "admin", b64("wrong"), null).getStatus());
        assertEquals(403, rest.login("password", "guest", b64("guest"), null).getStatus());
        assertEquals(403, rest.login("refresh_token", "admin", b64("secret"), null).getStatus());
    }

    @Test
    public void revokeNeedsAToken() {
        assertEquals(200, rest.revoke("token", null).getStatus());
        // An empty token yields a 500 response that is returned, not thrown.
        assertEquals(500, rest.revoke("", null).getStatus());
    }

    @Test
    public void schemaIsLocalizedByAcceptLanguage() {
        final HttpHeaders headers = mock(HttpHeaders.class);
        // The German Accept-Language picks the German title. An unknown schema id yields 1002.
        when(headers.getAcceptableLanguages()).thenReturn(Arrays.asList(Locale.GERMAN));
        String schema = (String) rest.loadJsonSchema(headers, "com.ge.dspnet.umf.endpoint").getEntity();
        assertTrue(schema, schema.contains("\"title\":\"Endpunkt\""));
        assertEquals(1002, errorCode(() -> rest.loadJsonSchema(headers, "com.example.none")));
    }

    @Test
    public void browseAndReadTheTree() throws Exception {
        // The sample tree holds one group, site1, with a single endpoint entity, pump1.
        assertEquals(new HashSet<String>(Arrays.asList("site1")), names(rest.loadLogicalGroups()));
        Node pump = nodes(rest.loadEntities("site1")).get(0);
        assertEquals("site1/pump1", pump.getIdentifier());
        assertEquals(NodeType.ENDPOINT_ENTITY, pump.getNodeType());
        assertEquals(new HashSet<String>(Arrays.asList("com.ge.dspnet.umf.endpoint.cfg")),
                names(rest.loadEntityConfigNodes("site1", "pump1")));
        ConfigurationModel model = (ConfigurationModel) rest
                .loadEntityConfig("site1", "pump1", "com.ge.dspnet.umf.endpoint.cfg").getEntity();
        assertEquals("pump1", model.getModel().get("com.ge.dspnet.umf.endpoint.name"));

        // The bus folder and file are made straight on disk to show that the REST reads reflect
        // files written outside REST.
        Files.createDirectories(fcs.root.resolve("templates/site1/pump1/bus1"));
        fcs.write(fcs.root.resolve("templates/site1/pump1/bus1/com.ge.dspnet.umf.subscribe.cfg"),
                "com.ge.dspnet.umf.subscribe.name=s\ncom.ge.dspnet.umf.subscribe.topic.name=t\n");
        assertEquals(new HashSet<String>(Arrays.asList("bus1")), names(rest.loadBuses("site1", "pump1")));
        assertEquals(ConfigurationType.SUBSCRIBE_CONFIG,
                ((com.ge.dspnet.umf.fcs.rest.model.ConfigurationNode) nodes(
                        rest.loadBusConfigNodes("site1", "pump1", "bus1")).get(0)).getConfigurationType());
        BusConfigurationModel bus = (BusConfigurationModel) rest
                .loadBusConfig("site1", "pump1", "bus1", "com.ge.dspnet.umf.subscribe.cfg").getEntity();
        // Reading a subscribe config moves its topic.name into the common model under the short
        // key.
        assertEquals("t", bus.getCommonModel().get("topic.name"));
        assertEquals(1002, errorCode(() -> rest.loadEntities("nosuch")));
    }

    @Test
    public void groupsAreCreatedRenamedAndDeleted() {
        // A group takes no node type. An entity keeps BUS_BRIDGE_ENTITY after a rename even though
        // the rename node has none.
        rest.createLogicalGroupNode(node("plant", null));
        rest.updateLogicalGroupNode("plant", node("plant2", null));
        Node bridge = (Node) rest.createEntityGroupNode("plant2", node("bridge", NodeType.BUS_BRIDGE_ENTITY)).getEntity();
        assertEquals(NodeType.BUS_BRIDGE_ENTITY, bridge.getNodeType());
        Node renamed = (Node) rest.updateEntityGroupNode("plant2", "bridge", node("bridge2", null)).getEntity();
        assertEquals(NodeType.BUS_BRIDGE_ENTITY, renamed.getNodeType());
        rest.createBusGroupNode("plant2", "bridge2", node("bus", null));
        rest.updateBusGroupNode("plant2", "bridge2", "bus", node("bus2", null));
        assertEquals(new HashSet<String>(Arrays.asList("bus2")), names(rest.loadBuses("plant2", "bridge2")));

        // The test pins 1003 to names that could leave their folder or nest ("..", "a/b") and 1004
        // to names already taken, including renaming bus2 to itself.
        assertEquals(1003, errorCode(() -> rest.createLogicalGroupNode(node("..", null))));
        assertEquals(1003, errorCode(() -> rest.createEntityGroupNode("plant2", node("a/b", null))));
        assertEquals(1004, errorCode(() -> rest.createLogicalGroupNode(node("site1", null))));
        assertEquals(1004, errorCode(() -> rest.updateBusGroupNode("plant2", "bridge2", "bus2", node("bus2", null))));
        assertEquals(1002, errorCode(() -> rest.deleteBusGroupNode("plant2", "bridge2", "nosuch")));

        // Each level is deleted before its parent; deleting the group removes its folder, and a
        // second delete yields 1002.
        rest.deleteBusGroupNode("plant2", "bridge2", "bus2");
        rest.deleteEntityGroupNode("plant2", "bridge2");
        rest.deleteLogicalGroupNode("plant2");
        assertFalse(Files.exists(fcs.root.resolve("templates/plant2")));
        assertEquals(1002, errorCode(() -> rest.deleteLogicalGroupNode("plant2")));
    }

    @Test
    public void entityConfigsAreValidatedWrittenAndDeleted() throws Exception {
        rest.createEntityGroupNode("site1", node("ep", null));
        // With no name, an endpoint config is stored in a file named after its type.
        rest.createEntityConfig("site1", "ep", entityConfig(ConfigurationType.ENDPOINT_CONFIG, null,
                map("com.ge.dspnet.umf.endpoint.name", "ep", "com.ge.dspnet.umf.endpoint.heartbeat", "500")));
        assertEquals("500", file("site1/ep/com.ge.dspnet.umf.endpoint.cfg").getProperty("com.ge.dspnet.umf.endpoint.heartbeat"));
        // The update carries only the name, yet the file must show the new name.
        rest.updateEntityConfig("site1", "ep", "com.ge.dspnet.umf.endpoint.cfg", entityConfig(
                ConfigurationType.ENDPOINT_CONFIG, null, map("com.ge.dspnet.umf.endpoint.name", "ep2")));
        assertEquals("ep2", file("site1/ep/com.ge.dspnet.umf.endpoint.cfg").getProperty("com.ge.dspnet.umf.endpoint.name"));
        // A second endpoint config in the same entity is refused with 1004.
        assertEquals(1004, errorCode(() -> rest.createEntityConfig("site1", "ep", entityConfig(
                ConfigurationType.ENDPOINT_CONFIG, null, map("com.ge.dspnet.umf.endpoint.name", "x")))));

        Map<String, Object> route = map("com.ge.dspnet.umf.busbridge.route.name", "r",
                "com.ge.dspnet.umf.busbridge.route.source", "a", "com.ge.dspnet.umf.busbridge.route.target", "b");
        rest.createEntityConfig("site1", "ep", entityConfig(ConfigurationType.BUS_BRIDGE_ROUTE_CONFIG, null, route));
        // A second route config is not refused; it gets a "-1" suffix in its file name.
        Node second = (Node) rest.createEntityConfig("site1", "ep",
                entityConfig(ConfigurationType.BUS_BRIDGE_ROUTE_CONFIG, null, route)).getEntity();
        assertEquals("com.ge.dspnet.umf.busbridge.route-1.cfg", second.getName());
        // An application config is named by the caller; a name that is not .cfg is refused with
        // 1003.
        rest.createEntityConfig("site1", "ep", entityConfig(ConfigurationType.APPLICATION_CONFIG, "app.cfg", map("any", "1")));
        rest.deleteEntityConfig("site1", "ep", "app.cfg");
        assertFalse(Files.exists(fcs.root.resolve("templates/site1/ep/app.cfg")));

        assertEquals(1003, errorCode(() -> rest.createEntityConfig("site1", "ep",
                entityConfig(ConfigurationType.APPLICATION_CONFIG, "app.txt", map("any", "1")))));
        // A publish config placed directly in an entity yields 1005, and a route config with no
        // model yields 1006.
        assertEquals(1005, errorCode(() -> rest.createEntityConfig("site1", "ep",
                entityConfig(ConfigurationType.PUBLISH_CONFIG, null, map()))));
        assertEquals(1006, errorCode(() -> rest.createEntityConfig("site1", "ep",
                entityConfig(ConfigurationType.BUS_BRIDGE_ROUTE_CONFIG, null, null))));
        assertEquals(1002, errorCode(() -> rest.deleteEntityConfig("site1", "ep", "nosuch.cfg")));
        rest.createEntityGroupNode("site1", node("ep3", null));
        try {
            // Invalid heartbeat, unknown key and missing name together yield the overall code 1021
            // with validation codes 1022, 1023 and 1024.
            rest.createEntityConfig("site1", "ep3", entityConfig(ConfigurationType.ENDPOINT_CONFIG, null,
                    map("com.ge.dspnet.umf.endpoint.heartbeat", "often", "com.ge.dspnet.umf.endpoint.colour", "red")));
            fail();
        } catch (FcsRestException error) {
            assertEquals(1021, error.getFcsConfigError().getErrorCode());
            Set<Integer> codes = new HashSet<Integer>();
            for (ConfigValidationError validation : error.getFcsConfigError().getValidationErrors()) {
                codes.add(validation.getErrorCode());
            }
            assertEquals(new HashSet<Integer>(Arrays.asList(1022, 1023, 1024)), codes);
        }
    }

    @Test
    public void busConfigsShareTheirCommonModel() throws Exception {
        rest.createBusGroupNode("site1", "pump1", node("bus", null));
        // Publish and subscribe configs in one bus share their common model: creating the
        // subscriber with topic t2 rewrites the publisher's file.
        rest.createBusConfig("site1", "pump1", "bus", busConfig(ConfigurationType.PUBLISH_CONFIG,
                map("com.ge.dspnet.umf.publish.name", "p"), map("topic.name", "t1")));
        rest.createBusConfig("site1", "pump1", "bus", busConfig(ConfigurationType.SUBSCRIBE_CONFIG,
                map("com.ge.dspnet.umf.subscribe.name", "s"), map("topic.name", "t2")));
        assertEquals("t2", file("site1/pump1/bus/com.ge.dspnet.umf.publish.cfg").getProperty("com.ge.dspnet.umf.publish.topic.name"));
        // Updating the publisher with t3 rewrites the subscriber's topic in turn.
        rest.updateBusConfig("site1", "pump1", "bus", "com.ge.dspnet.umf.publish.cfg", busConfig(
                ConfigurationType.PUBLISH_CONFIG, map("com.ge.dspnet.umf.publish.name", "p2"), map("topic.name", "t3")));
        assertEquals("t3", file("site1/pump1/bus/com.ge.dspnet.umf.subscribe.cfg").getProperty("com.ge.dspnet.umf.subscribe.topic.name"));
        assertEquals(1004, errorCode(() -> rest.createBusConfig("site1", "pump1", "bus", busConfig(
                ConfigurationType.PUBLISH_CONFIG, map("com.ge.dspnet.umf.publish.name", "p"), map("topic.name", "t")))));
        // An endpoint config inside a bus yields 1005.
        assertEquals(1005, errorCode(() -> rest.createBusConfig("site1", "pump1", "bus",
                busConfig(ConfigurationType.ENDPOINT_CONFIG, map(), map()))));
        rest.deleteBusConfig("site1", "pump1", "bus", "com.ge.dspnet.umf.publish.cfg");
        // After deleting the publisher, only the subscriber's file is left in the bus folder.
        assertEquals(Arrays.asList("com.ge.dspnet.umf.subscribe.cfg"),
                Arrays.asList(fcs.root.resolve("templates/site1/pump1/bus").toFile().list()));
    }

    @Test
    public void disabledRestRefusesAllButLoginAndRevoke() throws Exception {
        Hashtable<String, Object> config = fcs.config();
        config.put(PropertyManager.PROPKEY_REST_ENABLED, "false");
        // REST is switched off through a configuration update to the running service, not a new
        // activation.
        fcs.service.modified(FcsTestSupport.context(config));
        // With REST off, reads and writes alike yield 2001, while login and revoke still answer
        // 200.
        assertEquals(2001, errorCode(() -> rest.loadLogicalGroups()));
        assertEquals(2001, errorCode(() -> rest.createLogicalGroupNode(node("x", null))));
        assertEquals(200, rest.login("password", "admin", b64("secret"), null).getStatus());
        assertEquals(200, rest.revoke("token", null).getStatus());
    }

    @Test
    public void aConfigWrittenThroughRestReachesTheRegisteredEndpoint() throws Exception {
        fcs.register("0f8fad5b-d9cb-469f-a165-70867728950e", "site1/pump1");
        // Consumes the first message, which arrives after registration, so the next wait sees only
        // the REST write.
        fcs.awaitMessages(1);
        rest.createEntityConfig("site1", "pump1", entityConfig(ConfigurationType.APPLICATION_CONFIG, "app.cfg", map("k", "v")));
        List<String> messages = fcs.awaitMessages(1);
        assertEquals(1, messages.size());
        // (?s) lets .* span lines: the first line names the operation, a token and the file path,
        // and the body must hold k = v.
        assertTrue(messages.get(0), messages.get(0).matches("(?s)(CREATE|UPDATE) \\S+ templates/site1/pump1/app.cfg\n.*k = v.*"));
    }
}
