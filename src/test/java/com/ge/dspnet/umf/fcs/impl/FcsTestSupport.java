/*
 * Stands in for the messaging layer while FcsService runs for real. It implements the factory,
 * helper, topic, writer and reader interfaces itself, and each factory method returns this object,
 * so everything the service writes ends up in one message list and its registration reader hands
 * its callback back to the tests. The constructor prepares a private copy of the sample root.
 * activate and deactivate drive the service's lifecycle, register delivers a registration message
 * directly to the captured callback, and awaitMessages collects and empties what the service
 * wrote. The service's threads add messages while the test thread reads them, so every use of the
 * list synchronizes on it.
 */
package com.ge.dspnet.umf.fcs.impl;

import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.ge.dspmicro.gitrepository.api.IGitRepository;
import com.ge.dspnet.umf.core.api.IEndpointConfig;
import com.ge.dspnet.umf.core.api.IEntityFactory;
import com.ge.dspnet.umf.core.api.ITopic;
import com.ge.dspnet.umf.core.api.ITopicReader;
import com.ge.dspnet.umf.core.api.ITopicReaderCallback;
import com.ge.dspnet.umf.core.api.ITopicWriter;
import com.ge.dspnet.umf.core.api.TransportType;
import com.ge.dspnet.umf.core.api.internal.FcsConfigOperationType;
import com.ge.dspnet.umf.core.api.internal.IFcsHelper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.osgi.service.component.ComponentContext;

/**
 * Test wiring: an FcsService activated as SCR does it, on a copy of the sample FCS root, bound to
 * an entity factory whose configuration writer records each message as "OP umfId path\nbody",
 * and to a git repository where one is set.
 */
public class FcsTestSupport implements IEntityFactory, IFcsHelper, ITopic, ITopicWriter, ITopicReader {

    /**
     * Resolved against the working directory, so the tests must run from a folder that has the
     * runtime module beside it.
     */
    public static final Path SAMPLE_ROOT = Paths.get("..", "runtime", "src", "felix", "fcs");

    /**
     * Service threads add to this list while the test thread reads and empties it; every access
     * locks the list itself.
     */
    public final List<String> messages = new ArrayList<String>();
    /**
     * Filled by createTopicReader while the service starts, so register works only after activate.
     */
    public ITopicReaderCallback registrationCallback;
    /**
     * Set by deleteTopicReader and never reset.
     */
    public boolean readerDeleted;
    /**
     * Symbolic links in the temporary location are resolved, and the relative configuration path
     * and the relativize in getConfigurationMessage are both computed from this path.
     */
    public Path root;
    public FcsService service;
    /**
     * Bound to the service in activate only when set beforehand.
     */
    public IGitRepository git;

    /**
     * Copies the sample FCS root into a new temporary folder.
     */
    public FcsTestSupport() throws IOException {
        root = Files.createTempDirectory("fcs").toRealPath();
        copy(SAMPLE_ROOT, root);
    }

    /**
     * Directories are created before their contents are visited, and each file is then copied into
     * them. Going through toString keeps resolve working even if the two paths belong to different
     * file systems. Files.copy fails if a target file already exists, so the target is expected to
     * be empty.
     */
    public static void copy(final Path from, final Path to) throws IOException {
        Files.walkFileTree(from, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                // For the top folder, relativize gives an empty path that resolves to the target
                // itself; createDirectories accepts a folder that already exists.
                Files.createDirectories(to.resolve(from.relativize(dir).toString()));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.copy(file, to.resolve(from.relativize(file).toString()));
                return FileVisitResult.CONTINUE;
            }
        });
    }

    public Hashtable<String, Object> config() {
        Hashtable<String, Object> config = new Hashtable<String, Object>();
        // the path is taken relative to the working directory when predix.home.dir is not set
        config.put(PropertyManager.PROP_FCS_PATH, Paths.get(System.getProperty("user.dir")).relativize(root).toString());
        config.put(PropertyManager.PROP_FILE_EVENT_DELAY, "100");
        config.put(PropertyManager.PROP_MAXTHREADS, "1");
        config.put(PropertyManager.PROPKEY_REST_ENABLED, "true");
        return config;
    }

    public static ComponentContext context(Hashtable<String, Object> config) {
        // Deep stubs let the chained getBundleContext().getBundle().getLocation() call be stubbed
        // in one line; other calls return mocks or default values.
        ComponentContext context = mock(ComponentContext.class, RETURNS_DEEP_STUBS);
        when(context.getProperties()).thenReturn(config);
        when(context.getBundleContext().getBundle().getLocation()).thenReturn("test:fcs");
        return context;
    }

    /**
     * Activates the service and waits until its startup thread has started the watcher.
     */
    public FcsService activate(Hashtable<String, Object> config) throws Exception {
        // A new service every time, so a deactivated one is never started again.
        service = new FcsService();
        // The factory is bound before activate, in the order SCR binds references before
        // activating.
        service.setEntityFactory(this);
        if (git != null) {
            service.setGitRespository(git);
        }
        service.activate(context(config));
        // Polls for up to 10 seconds until the startup thread is gone, then goes on even if it has
        // not finished.
        long end = System.currentTimeMillis() + 10000;
        while (service.getStartupThread() != null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // the watcher registers its folders on its own thread
        Thread.sleep(300);
        return service;
    }

    public void deactivate() {
        // The null check lets a test stop the service early while tearDown calls this again.
        if (service != null) {
            service.deactivate(null);
            service = null;
        }
    }

    public void register(String umfId, String templatePath) {
        // Builds the message from the umfId and template path properties; a null template path
        // leaves its key out, and the callback runs on the caller's thread.
        Properties message = new Properties();
        message.setProperty("fcs.registration.umfId", umfId);
        if (templatePath != null) {
            message.setProperty("fcs.registration.template.path", templatePath);
        }
        registrationCallback.dataAvailable(message);
    }

    /**
     * Waits until at least count messages were written, then a little longer for stragglers.
     */
    public List<String> awaitMessages(int count) throws InterruptedException {
        // Polls for up to 5 seconds until enough messages have arrived, so when none come it
        // returns only after the full timeout plus the extra pause.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            synchronized (messages) {
                if (messages.size() >= count) {
                    break;
                }
            }
            Thread.sleep(20);
        }
        // The extra pause lets unexpected messages arrive as well, so the tests can check exact
        // counts, including that nothing more was sent.
        Thread.sleep(300);
        synchronized (messages) {
            // Copying and clearing under one lock means no message written in between can be lost;
            // the result may hold more than count messages.
            List<String> result = new ArrayList<String>(messages);
            messages.clear();
            return result;
        }
    }

    /**
     * Creates the parent folders first, then writes the text as ISO-8859-1, replacing any existing
     * content.
     */
    public void write(Path file, String content) throws IOException {
        Files.createDirectories(file.getParent());
        Files.write(file, content.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Override
    public void bindConfigurationToBundle(String pid, String location) {
    }

    @Override
    public ITopic getFcsConfigurationTopic(int domainId, IEndpointConfig endpointConfig,
            Set<TransportType> discoveryTransports, Set<TransportType> dataTransports, int tcpServerBindPort,
            int tlsServerBindPort) {
        // The configuration and registration topics are both this object, so they share one writer
        // and one message list.
        return this;
    }

    @Override
    public ITopic getFcsRegistrationTopic(int domainId, IEndpointConfig endpointConfig,
            Set<TransportType> discoveryTransports, Set<TransportType> dataTransports, int tcpServerBindPort,
            int tlsServerBindPort) {
        return this;
    }

    @Override
    public IFcsHelper getFcsHelper() {
        return this;
    }

    @Override
    public ITopicWriter createTopicWriter() {
        return this;
    }

    @Override
    public void deleteTopicWriter(ITopicWriter writer) {
    }

    @Override
    public ITopicReader createTopicReader(ITopicReaderCallback callback, boolean metadata, String dataType,
            String filter) {
        // The callback is kept so that register can deliver messages to it; the metadata, type and
        // filter arguments are ignored.
        registrationCallback = callback;
        return this;
    }

    @Override
    public void deleteTopicReader(ITopicReader reader) {
        readerDeleted = true;
    }

    @Override
    public void write(Object message) {
        synchronized (messages) {
            // The cast works because every message comes from getConfigurationMessage, which
            // returns a String.
            messages.add((String) message);
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public Properties getFcsPropertiesFromMessage(Object message) {
        // register sends Properties, so the message is already its own property set.
        return (Properties) message;
    }

    @Override
    public Object getConfigurationMessage(UUID umfId, FcsConfigOperationType operation, Path path, byte[] body,
            Properties properties) {
        // Builds, for example, an operation of CREATE and the path
        // root/templates/site1/pump1/bus1/b.cfg into "CREATE <umfId>
        // templates/site1/pump1/bus1/b.cfg", followed by "\nx = 1\n" from the body. A null path
        // prints as null, and properties are appended in Properties.toString form, such as
        // {fcs.errorMessage=...}.
        String text = operation + " " + umfId + " " + (path != null ? root.relativize(path) : null);
        if (properties != null) {
            text += "\n" + properties;
        }
        if (body != null) {
            text += "\n" + new String(body, StandardCharsets.ISO_8859_1);
        }
        return text;
    }

    @Override
    public Object getConfigurationMessage(UUID umfId, FcsConfigOperationType operation, Path path,
            Properties properties) {
        // The overload without a body passes null, so no body line is appended.
        return getConfigurationMessage(umfId, operation, path, null, properties);
    }
}
