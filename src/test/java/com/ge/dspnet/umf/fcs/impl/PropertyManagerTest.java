/*
 * Checks PropertyManager.loadDictionary against Hashtable dictionaries like those given to a
 * configuration service. The tests cover defaults when only the path is set, and the rejection of
 * each bad value with a ConfigurationException naming the offending key. They also cover how
 * transport lists are parsed and the environment-variable switch for the domain id. The last test
 * gives a second load with true as its second argument and expects the domain, path, REST and
 * push-registration settings to stay as the first load set them. In the same load, the thread
 * count and pull time take the new values.
 */
package com.ge.dspnet.umf.fcs.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ge.dspnet.umf.core.api.TransportType;

import java.nio.file.Paths;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Hashtable;

import org.junit.Test;
import org.osgi.service.cm.ConfigurationException;

public class PropertyManagerTest {

    /**
     * The path is put first, so a pair naming PROP_FCS_PATH replaces the default "fcs". Arguments
     * must come in key/value pairs; an odd count throws ArrayIndexOutOfBoundsException.
     */
    private static Hashtable<String, Object> config(String... keysAndValues) {
        Hashtable<String, Object> config = new Hashtable<String, Object>();
        config.put(PropertyManager.PROP_FCS_PATH, "fcs");
        for (int ii = 0; ii < keysAndValues.length; ii += 2) {
            config.put(keysAndValues[ii], keysAndValues[ii + 1]);
        }
        return config;
    }

    @Test
    public void defaultsApplyWhenOnlyThePathIsSet() throws Exception {
        PropertyManager manager = new PropertyManager();
        manager.loadDictionary(config(), false);
        // The relative path "fcs" is resolved against user.dir and made canonical before it is
        // compared.
        assertEquals(Paths.get(System.getProperty("user.dir"), "fcs").toFile().getCanonicalPath(),
                manager.getFcsRoot().toString());
        assertEquals(10, manager.getMaxThreads());
        assertEquals(2000, manager.getFileEventDelay());
        assertEquals(8402, manager.getTcpServerBindPort());
        assertEquals(8502, manager.getTlsServerBindPort());
        assertEquals(Collections.singleton(TransportType.UDPV4), manager.getDiscoveryTransports());
        assertNull(manager.getIgnoreTokens());
        assertFalse(manager.isUseGit());
        assertFalse(manager.isRestEnabled());
        assertTrue(manager.isMetaTemplateEnabled());
    }

    @Test
    public void eachBadValueRefusesTheLoad() {
        // In each row the last pair is the value that must be refused. The Git timer row also
        // turns Git on, and its last pair is still the key the exception must name. The empty-path
        // row replaces the default "fcs" set by config.
        String[][] bad = {
            { PropertyManager.PROP_FCS_PATH, "" },
            { PropertyManager.PROP_MAXTHREADS, "0" },
            { PropertyManager.PROP_MAXTHREADS, "many" },
            { PropertyManager.PROP_FILE_EVENT_DELAY, "-1" },
            { PropertyManager.PROP_DOMAIN, "-1" },
            { PropertyManager.PROP_DISCOVERY_TRANSPORTS, "udpv4,carrier-pigeon" },
            { PropertyManager.PROP_TCP_SERVER_BIND_PORT, "65536" },
            { PropertyManager.PROP_TLS_SERVER_BIND_PORT, "port" },
            { PropertyManager.PROP_ENABLE_GIT, "true", PropertyManager.PROP_GIT_TIMER, "soon" },
        };
        for (String[] values : bad) {
            try {
                new PropertyManager().loadDictionary(config(values), false);
                // The failure message names the last pair, which is the one that should have been
                // refused.
                fail("accepted " + values[values.length - 2] + "=" + values[values.length - 1]);
            } catch (ConfigurationException expected) {
                // ConfigurationException.getProperty must name exactly the refused key, not just
                // any key.
                assertEquals(values[values.length - 2], expected.getProperty());
            }
        }
    }

    @Test
    public void transportsDropSharedMemory() throws Exception {
        PropertyManager manager = new PropertyManager();
        // Parsing accepts a space after the comma and upper-case names. shared_memory is dropped
        // from both lists, and discovery left with nothing falls back to UDPV4, the same default
        // seen when only the path is set.
        manager.loadDictionary(config(PropertyManager.PROP_DATA_TRANSPORTS, "shared_memory, TCPV4",
                PropertyManager.PROP_DISCOVERY_TRANSPORTS, "shared_memory"), false);
        assertEquals(EnumSet.of(TransportType.TCPV4), manager.getDataTransports());
        assertEquals(EnumSet.of(TransportType.UDPV4), manager.getDiscoveryTransports());
    }

    @Test
    public void anEmptyDomainIdVariableLeavesTheDomainProperty() throws Exception {
        // fcs/pom.xml sets UMF_TOPIC_DOMAIN_ID to an empty value for the tests
        assertEquals("", System.getenv("UMF_TOPIC_DOMAIN_ID"));
        PropertyManager manager = new PropertyManager();
        // The environment switch is on, but the variable is empty, so the domain id comes from the
        // property (5).
        manager.loadDictionary(config("com.ge.dspnet.umf.fcs.use.environment.variables", "true",
                PropertyManager.PROP_DOMAIN, "5"), false);
        assertEquals(5, manager.getDomainId());
    }

    @Test
    public void anUpdateKeepsTheFirstLoadsFixedSettings() throws Exception {
        PropertyManager manager = new PropertyManager();
        manager.loadDictionary(config(PropertyManager.PROP_DOMAIN, "3", PropertyManager.PROPKEY_REST_ENABLED, "true",
                PropertyManager.PROP_ENABLE_GIT, "true", PropertyManager.PROP_GIT_PUSH_REGISTRATION, "true"), false);
        // The update tries a new domain, a new thread count and a Git pull time. It also carries
        // an empty path, which a first load refuses, and it leaves out the REST and
        // push-registration keys.
        Hashtable<String, Object> update = config(PropertyManager.PROP_DOMAIN, "5", PropertyManager.PROP_MAXTHREADS, "4",
                PropertyManager.PROP_ENABLE_GIT, "true", PropertyManager.PROP_GIT_TIMER, "2");
        update.put(PropertyManager.PROP_FCS_PATH, "");
        manager.loadDictionary(update, true);
        // Each assertion checks a setting the update could change: path, domain, REST and push
        // registration keep the first load's values, while maxThreads and pull time take the
        // update's.
        assertTrue(manager.getFcsRoot().endsWith("fcs"));
        assertEquals(3, manager.getDomainId());
        assertEquals(4, manager.getMaxThreads());
        assertEquals(2, manager.getPullTime());
        assertTrue(manager.isPushRegistration());
        assertTrue(manager.isRestEnabled());
    }
}
