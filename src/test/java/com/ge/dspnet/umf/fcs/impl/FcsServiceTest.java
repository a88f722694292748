/*
 * Tests the service from end to end: each test activates FcsService on a fresh temporary copy of
 * the sample root, registers an endpoint through the callback that the test double captured,
 * changes files on disk and checks the text messages that the recording writer collected.
 * awaitMessages empties the record on each call, so every call sees only what was written since
 * the previous one. tearDown deactivates the service, so the threads a test started do not run
 * into the next test, which the thread check in stopEndsEveryThread needs.
 */
package com.ge.dspnet.umf.fcs.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.service.cm.ConfigurationException;

/**
 * The service jobs, through FcsService activated as SCR does it, its watcher, registration reader,
 * ChangeRunners and ProcessChange writing to a recording topic writer.
 */
public class FcsServiceTest {

    /**
     * A well-formed UUID; in badRegistrationsGetAnErrorOrNothing, not-a-uuid is among the
     * registrations that produce no message at all.
     */
    private static final String ID = "0f8fad5b-d9cb-469f-a165-70867728950e";
    /**
     * Paths in messages are relative to the root because getConfigurationMessage relativizes them;
     * this endpoint file comes from the sample root.
     */
    private static final String ENDPOINT = "templates/site1/pump1/com.ge.dspnet.umf.endpoint.cfg";

    private FcsTestSupport fcs;
    private Path pump;

    @Before
    public void setUp() throws Exception {
        // Every test gets its own temporary copy of the sample root, so files one test writes are
        // never seen by another.
        fcs = new FcsTestSupport();
        pump = fcs.root.resolve("templates/site1/pump1");
    }

    @After
    public void tearDown() {
        fcs.deactivate();
    }

    /**
     * Starts from the base settings and sets the ignore list, then applies the key-value pairs in
     * order, so a pair can replace that list, as modifiedSettingsApplyWithoutRestart does with
     * skip.cfg. The arguments must come in pairs; an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private Hashtable<String, Object> config(String... keysAndValues) {
        Hashtable<String, Object> config = fcs.config();
        config.put(PropertyManager.PROP_IGNORE_FILES, ".foldermetadata,ignore.me");
        for (int ii = 0; ii < keysAndValues.length; ii += 2) {
            config.put(keysAndValues[ii], keysAndValues[ii + 1]);
        }
        return config;
    }

    private void startAndRegister() throws Exception {
        fcs.activate(config());
        fcs.register(ID, "site1/pump1");
        // Waiting for the registration's CREATE and discarding it means later waits see only the
        // changes the test itself makes.
        assertEquals(1, fcs.awaitMessages(1).size());
    }

    /** Creates the file in one step, as a move into the folder. */
    private void create(Path file, String content) throws Exception {
        // The content is written outside the target folder first, so the file appears in the
        // target folder already complete, in a single move.
        Path temp = Files.createTempFile(fcs.root, "new", ".tmp");
        Files.write(temp, content.getBytes(StandardCharsets.ISO_8859_1));
        if (!Files.isDirectory(file.getParent())) {
            Files.createDirectories(file.getParent());
            // the watcher lists a new folder as it starts watching it, so the file comes after
            Thread.sleep(500);
        }
        Files.move(temp, file);
    }

    /**
     * Looks through the stack of every live thread for a frame whose class name starts with the
     * watcher's or the executor's name, which also matches their nested and anonymous classes,
     * such as ConfigurationWatcher$1.
     */
    private static boolean threadsRunning() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(ConfigurationWatcher.class.getName())
                        || frame.getClassName().startsWith(ConfigurationExecutor.class.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void startRefusesBadSettingsAndStartsWithGoodOnes() throws Exception {
        try {
            fcs.activate(config(PropertyManager.PROP_MAXTHREADS, "0"));
            fail();
        } catch (ConfigurationException expected) {
            assertEquals(PropertyManager.PROP_MAXTHREADS, expected.getProperty());
        }
        fcs.activate(config());
        assertTrue(fcs.registrationCallback != null);
        assertTrue(threadsRunning());
        // The configuration gives the root as a path relative to the working directory, yet the
        // resolved root must equal the real temporary path.
        assertEquals(fcs.root, fcs.service.getPropertyManager().getFcsRoot());
    }

    @Test
    public void registrationWritesItsFilesAndSendsEveryTemplate() throws Exception {
        fcs.activate(config());
        fcs.register(ID, "site1/pump1");
        List<String> messages = fcs.awaitMessages(1);
        assertEquals(1, messages.size());
        assertTrue(messages.get(0), messages.get(0).startsWith("CREATE " + ID + " " + ENDPOINT + "\n"));
        // the endpoint's own name wins over its meta template's, whose domain ID is merged in
        assertTrue(messages.get(0), messages.get(0).contains("com.ge.dspnet.umf.endpoint.name = pump1"));
        assertTrue(messages.get(0), messages.get(0).contains("com.ge.dspnet.umf.endpoint.domainId = 0"));
        Path registration = fcs.root.resolve("registration/site1/pump1");
        assertTrue(Files.exists(registration.resolve(ID + ".cfg")));
        assertEquals(Collections.singletonList("com.ge.dspnet.umf.endpoint.cfg"),
                Files.readAllLines(registration.resolve(".templates")));
    }

    @Test
    public void badRegistrationsGetAnErrorOrNothing() throws Exception {
        fcs.activate(config());
        fcs.register(ID, null);
        fcs.register(ID, "site1/nosuch");
        List<String> messages = fcs.awaitMessages(2);
        assertEquals(2, messages.size());
        for (String message : messages) {
            assertTrue(message, message.startsWith("ERROR " + ID + " null\n{fcs.errorMessage="));
        }
        assertTrue(messages.get(1).contains("site1/nosuch does not exist"));

        fcs.register(ID, "../../outside");
        fcs.register("not-a-uuid", "site1/pump1");
        // the folder climbs out of the root while the file name climbs back in
        String outside = fcs.root.getFileName() + "-outside";
        fcs.register("../" + fcs.root.getFileName() + "/registration/x", "../../" + outside);
        // When no message comes, awaitMessages waits the full five seconds and then returns an
        // empty list.
        assertTrue(fcs.awaitMessages(1).isEmpty());
        assertFalse(Files.exists(fcs.root.resolve("outside")));
        assertFalse(Files.exists(fcs.root.resolveSibling(outside)));
    }

    @Test
    public void aNewEntityFactoryReplacesTheRegistrationReader() throws Exception {
        EndpointRegistrationCallback callback = new EndpointRegistrationCallback(fcs, 0, null, null, null, 0, 0,
                fcs.root.resolve("registration"), null);
        callback.setEntityFactory(new FcsTestSupport());
        assertTrue(fcs.readerDeleted);
    }

    @Test
    public void templateChangesReachTheRegisteredEndpoint() throws Exception {
        startAndRegister();
        Path bus = pump.resolve("bus1/b.cfg");
        create(bus, "x=1\n");
        // The body shows the properties rewritten as key = value, not the raw x=1 text of the
        // file.
        assertEquals(Arrays.asList("CREATE " + ID + " templates/site1/pump1/bus1/b.cfg\nx = 1\n"),
                fcs.awaitMessages(1));
        // The new template is added to the .templates list; here it comes before the endpoint
        // file.
        assertEquals(Arrays.asList("bus1/b.cfg", "com.ge.dspnet.umf.endpoint.cfg"),
                Files.readAllLines(fcs.root.resolve("registration/site1/pump1/.templates")));

        Files.write(bus, "x=2\n".getBytes(StandardCharsets.ISO_8859_1));
        assertEquals(Arrays.asList("UPDATE " + ID + " templates/site1/pump1/bus1/b.cfg\nx = 2\n"),
                fcs.awaitMessages(1));
        Files.delete(bus);
        assertEquals(Arrays.asList("DELETE " + ID + " templates/site1/pump1/bus1/b.cfg"), fcs.awaitMessages(1));

        create(pump.resolve(".hidden.cfg"), "h=1\n");
        create(pump.resolve("ignore.me"), "i=1\n");
        create(fcs.root.resolve("templates/site1/other.cfg"), "o=1\n");
        assertTrue(fcs.awaitMessages(1).isEmpty());
    }

    @Test
    public void folderDeleteSendsDeleteForEachListedTemplate() throws Exception {
        startAndRegister();
        create(pump.resolve("bus1/b.cfg"), "x=1\n");
        create(pump.resolve("bus1/c.cfg"), "y=1\n");
        // a sibling whose name starts with the deleted folder's is not deleted
        create(pump.resolve("bus10/d.cfg"), "z=1\n");
        // Three CREATE messages, one for each new file.
        assertEquals(3, fcs.awaitMessages(3).size());
        // Stopping the service first means its watcher does not see the deletes below; only the
        // separate pool handles the folder change.
        fcs.deactivate();

        // the watcher reports a deleted watched folder as a folder delete; the pool handles it
        ConfigurationExecutor pool = new ConfigurationExecutor(1, fcs, 0, null, null, null, 0, 0, null, fcs.root, null);
        try {
            Files.delete(pump.resolve("bus1/b.cfg"));
            Files.delete(pump.resolve("bus1/c.cfg"));
            Files.delete(pump.resolve("bus1"));
            pool.enqueue(new ConfigurationChange(ConfigurationChange.ConfigurationChangeType.CONFIGURATION_DELETE_FOLDER,
                    pump.resolve("bus1")));
            List<String> messages = fcs.awaitMessages(2);
            // Sorting makes the check independent of the order in which the two DELETEs are
            // written.
            Collections.sort(messages);
            assertEquals(Arrays.asList("DELETE " + ID + " registration/site1/pump1/bus1/b.cfg",
                    "DELETE " + ID + " registration/site1/pump1/bus1/c.cfg"), messages);
        } finally {
            // Shutting the pool down in finally ends its worker thread even when an assertion
            // fails.
            pool.shutdown();
        }
    }

    @Test
    public void metaTemplateChangesUpdateTheirChildren() throws Exception {
        startAndRegister();
        Files.write(fcs.root.resolve("metatemplates/common/endpoint.cfg"),
                "com.ge.dspnet.umf.endpoint.domainId=7\n".getBytes(StandardCharsets.ISO_8859_1));
        String update = fcs.awaitMessages(1).get(0);
        assertTrue(update, update.startsWith("UPDATE " + ID + " " + ENDPOINT));
        assertTrue(update, update.contains("com.ge.dspnet.umf.endpoint.domainId = 7"));

        // Include map keys are relative to the templates folder; an empty array gives the endpoint
        // no meta templates.
        Files.write(fcs.root.resolve("metatemplates/includemap.js"),
                "{\"site1/pump1/com.ge.dspnet.umf.endpoint.cfg\": []}".getBytes(StandardCharsets.ISO_8859_1));
        update = fcs.awaitMessages(1).get(0);
        assertTrue(update, update.startsWith("UPDATE " + ID + " " + ENDPOINT));
        assertFalse(update, update.contains("domainId"));
    }

    @Test
    public void modifiedSettingsApplyWithoutRestart() throws Exception {
        startAndRegister();
        fcs.service.modified(FcsTestSupport.context(config(PropertyManager.PROP_IGNORE_FILES, "skip.cfg",
                PropertyManager.PROP_MAXTHREADS, "3")));
        assertEquals(3, fcs.service.getPropertyManager().getMaxThreads());
        create(pump.resolve("skip.cfg"), "s=1\n");
        create(pump.resolve("ignore.me"), "i=1\n");
        List<String> messages = fcs.awaitMessages(1);
        assertEquals(1, messages.size());
        assertTrue(messages.get(0), messages.get(0).startsWith("CREATE " + ID + " templates/site1/pump1/ignore.me"));
    }

    @Test
    public void clearRegistrationRemovesTheRegistrationsAtStart() throws Exception {
        startAndRegister();
        fcs.deactivate();
        assertTrue(Files.exists(fcs.root.resolve("registration/site1/pump1/" + ID + ".cfg")));
        fcs.activate(config(PropertyManager.PROP_CLEAR_REGISTRATION, "true"));
        assertFalse(Files.exists(fcs.root.resolve("registration")));
    }

    @Test
    public void stopEndsEveryThread() throws Exception {
        startAndRegister();
        fcs.deactivate();
        assertTrue(fcs.readerDeleted);
        // the meta template folder thread notices the stop within its 5 second sleep
        long end = System.currentTimeMillis() + 7000;
        while (threadsRunning() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertFalse(threadsRunning());
    }
}
