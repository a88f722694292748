// Stand-in for the UMF entity factory: UMF's topics are a DDS bus between machines, which is not
// rebuilt here. A folder stands in for it: configuration messages are appended to messages.log,
// and registration messages are read from registration-in/*.properties.
package fcs.stubs.services;

import com.ge.dspnet.umf.core.api.CoreException;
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
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FolderEntityFactory implements IEntityFactory, IFcsHelper {

    private static Logger _logger = LoggerFactory.getLogger(FolderEntityFactory.class);

    private final BundleContext context;
    private final Path folder;

    public FolderEntityFactory(BundleContext context, Path folder) {
        this.context = context;
        this.folder = folder;
    }

    @Override
    public void bindConfigurationToBundle(String pid, String location) {
        ServiceReference<ConfigurationAdmin> ref = context.getServiceReference(ConfigurationAdmin.class);
        if (ref == null) {
            throw new CoreException("No Configuration Admin to bind " + pid);
        }
        try {
            Configuration configuration = context.getService(ref).getConfiguration(pid, null);
            if (!location.equals(configuration.getBundleLocation())) {
                configuration.setBundleLocation(location);
            }
        } catch (IOException ee) {
            throw new CoreException(ee);
        } finally {
            context.ungetService(ref);
        }
    }

    @Override
    public ITopic getFcsConfigurationTopic(int domainId, IEndpointConfig endpointConfig,
            Set<TransportType> discoveryTransports, Set<TransportType> dataTransports, int tcpServerBindPort,
            int tlsServerBindPort) {
        return new FolderTopic();
    }

    @Override
    public ITopic getFcsRegistrationTopic(int domainId, IEndpointConfig endpointConfig,
            Set<TransportType> discoveryTransports, Set<TransportType> dataTransports, int tcpServerBindPort,
            int tlsServerBindPort) {
        return new FolderTopic();
    }

    @Override
    public IFcsHelper getFcsHelper() {
        return this;
    }

    @Override
    public Properties getFcsPropertiesFromMessage(Object message) {
        return (Properties) message;
    }

    @Override
    public Object getConfigurationMessage(UUID umfId, FcsConfigOperationType operation, Path path, byte[] body,
            Properties properties) {
        StringBuilder entry = new StringBuilder();
        entry.append(operation).append(' ').append(umfId).append(' ').append(path).append('\n');
        if (properties != null) {
            for (String key : properties.stringPropertyNames()) {
                entry.append(key).append('=').append(properties.getProperty(key)).append('\n');
            }
        }
        if (body != null) {
            entry.append(new String(body, StandardCharsets.ISO_8859_1));
        }
        return entry.toString();
    }

    @Override
    public Object getConfigurationMessage(UUID umfId, FcsConfigOperationType operation, Path path,
            Properties properties) {
        return getConfigurationMessage(umfId, operation, path, null, properties);
    }

    /**
     * One topic: its writer appends to messages.log, its reader polls registration-in/.
     */
    private class FolderTopic implements ITopic {

        @Override
        public ITopicWriter createTopicWriter() {
            return new ITopicWriter() {
                @Override
                public synchronized void write(Object message) {
                    try {
                        Files.createDirectories(folder);
                        Files.write(folder.resolve("messages.log"),
                                (message + "\n").getBytes(StandardCharsets.ISO_8859_1),
                                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    } catch (IOException ee) {
                        throw new CoreException(ee);
                    }
                }

                @Override
                public void flush() {
                }
            };
        }

        @Override
        public void deleteTopicWriter(ITopicWriter writer) {
        }

        @Override
        public ITopicReader createTopicReader(ITopicReaderCallback callback, boolean metadata, String dataType,
                String filter) {
            FolderReader reader = new FolderReader(callback, folder.resolve("registration-in"));
            reader.start();
            return reader;
        }

        @Override
        public void deleteTopicReader(ITopicReader reader) {
            ((FolderReader) reader).interrupt();
        }
    }

    /**
     * Hands each *.properties file of its folder to the callback once a second, then deletes it.
     */
    private static class FolderReader extends Thread implements ITopicReader {

        private final ITopicReaderCallback callback;
        private final Path inbox;

        FolderReader(ITopicReaderCallback callback, Path inbox) {
            super("fcs-stubs registration reader");
            setDaemon(true);
            this.callback = callback;
            this.inbox = inbox;
        }

        @Override
        public void run() {
            while (!isInterrupted()) {
                if (Files.isDirectory(inbox)) {
                    try (DirectoryStream<Path> stream = Files.newDirectoryStream(inbox, "*.properties")) {
                        for (Path file : stream) {
                            Properties message = new Properties();
                            try (InputStream input = Files.newInputStream(file)) {
                                message.load(input);
                            }
                            Files.delete(file);
                            callback.dataAvailable(message);
                        }
                    } catch (IOException ee) {
                        _logger.error("Reading " + inbox + " failed.", ee);
                    }
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ee) {
                    return;
                }
            }
        }
    }
}
