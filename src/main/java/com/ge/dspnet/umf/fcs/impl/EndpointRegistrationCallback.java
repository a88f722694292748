/*
 * Listens on a registration topic obtained from an entity factory and turns each received
 * registration message into a configuration change queued on a ConfigurationExecutor.
 * setEntityFactory creates the topic and a reader with this object as its callback, first deleting
 * any reader held on an earlier factory. dataAvailable reads the umfId and template path
 * properties, writes all message properties to a .cfg file under the root folder, and enqueues a
 * register change. When no template path is given, it enqueues an error change instead. shutdown
 * deletes the reader and drops the factory, so later messages are rejected at the first check in
 * dataAvailable.
 */
package com.ge.dspnet.umf.fcs.impl;

import com.ge.dspnet.umf.core.api.CoreException;
import com.ge.dspnet.umf.core.api.IEndpointConfig;
import com.ge.dspnet.umf.core.api.IEntityFactory;
import com.ge.dspnet.umf.core.api.ITopic;
import com.ge.dspnet.umf.core.api.ITopicReader;
import com.ge.dspnet.umf.core.api.ITopicReaderCallback;
import com.ge.dspnet.umf.core.api.TransportType;
import com.ge.dspnet.umf.core.api.internal.IFcsHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EndpointRegistrationCallback implements ITopicReaderCallback {

    private static UmfFcsResources _resources = UmfFcsResources.getInstance();
    private static Logger          _logger    = LoggerFactory.getLogger(EndpointRegistrationCallback.class);

    /**
     * Null whenever no reader exists; cleanupReader and a failed reader creation both reset it.
     */
    private IEntityFactory         factory;
    private int                    domainId;
    private IEndpointConfig        endpointConfig;
    private Set<TransportType>     discoveryTransports;
    private Set<TransportType>     dataTransports;
    private int                    tcpServerBindPort;
    private int                    tlsServerBindPort;
    private Path                   rootPath;
    private ConfigurationExecutor  pool;
    /**
     * Set only by shutdown and never cleared again.
     */
    private boolean                shutdown;

    private ITopic                 regTopic;
    private ITopicReader           regReader;
    private IFcsHelper             fcsHelper;

    /**
     * Converts the folder to a Path and delegates, so both constructors share one initialisation.
     */
    public EndpointRegistrationCallback(IEntityFactory factory,
                                        int domainId,
                                        IEndpointConfig endpointConfig,
                                        Set<TransportType> discoveryTransports,
                                        Set<TransportType> dataTransports,
                                        int tcpServerBindPort,
                                        int tlsServerBindPort,
                                        File rootFolder,
                                        ConfigurationExecutor pool) throws CoreException {
        this(factory, domainId, endpointConfig, discoveryTransports, dataTransports, tcpServerBindPort, tlsServerBindPort, rootFolder.toPath(), pool);
    }

    /**
     * setEntityFactory runs last because topic creation reads the fields set above. A null factory
     * leaves the callback idle until a factory is supplied later, and a CoreException is thrown if
     * the topic or reader cannot be made.
     */
    public EndpointRegistrationCallback(IEntityFactory factory,
                                        int domainId,
                                        IEndpointConfig endpointConfig,
                                        Set<TransportType> discoveryTransports,
                                        Set<TransportType> dataTransports,
                                        int tcpServerBindPort,
                                        int tlsServerBindPort,
                                        Path rootPath,
                                        ConfigurationExecutor pool) throws CoreException {
        this.domainId = domainId;
        this.endpointConfig = endpointConfig;
        this.discoveryTransports = discoveryTransports;
        this.dataTransports = dataTransports;
        this.tcpServerBindPort = tcpServerBindPort;
        this.tlsServerBindPort = tlsServerBindPort;
        this.rootPath = rootPath;
        this.pool = pool;
        setEntityFactory(factory);
    }

    /**
     * cleanupReader runs first, while regTopic is still set, so the reader can be deleted from its
     * topic before the other references are dropped.
     */
    public void shutdown() {
        shutdown = true;
        cleanupReader();
        endpointConfig = null;
        discoveryTransports = null;
        dataTransports = null;
        rootPath = null;
        pool = null;
    }

    public boolean isShutdown() {
        return shutdown;
    }

    /**
     * Deletion is attempted only when the reader, factory and topic are all set. A failure is
     * logged rather than thrown, and the references are cleared in every case, so the callback
     * always ends with no factory.
     */
    private void cleanupReader() {
        try {
            if (regReader != null && factory != null && regTopic != null) {
                regTopic.deleteTopicReader(regReader);
            }
        } catch (Exception ee) {
            String message = _resources.getString("EndpointRegistrationCallback.delete.reader.error");
            _logger.error(message, ee);
        }
        regReader = null;
        factory = null;
        fcsHelper = null;
    }

    /**
     * Returns at once for the same factory, including null followed by null. Passing null only
     * removes the current reader. Otherwise the topic is built from the current domain, endpoint
     * config, transports and ports. A null topic throws with the new factory still assigned, while
     * a null reader resets the factory to null before throwing.
     */
    public void setEntityFactory(IEntityFactory factory) throws CoreException {
        if (this.factory == factory) {
            return;
        }
        // A reader on the old factory's topic is deleted before one is made on the new one.
        if (this.factory != null) {
            cleanupReader();
        }
        this.factory = factory;
        if (this.factory != null) {
            regTopic = this.factory.getFcsRegistrationTopic(domainId,
                                                            endpointConfig,
                                                            discoveryTransports,
                                                            dataTransports,
                                                            tcpServerBindPort,
                                                            tlsServerBindPort);
            if (regTopic == null) {
                String message = _resources.getString("EndpointRegistrationCallback.create.topic.error");
                _logger.error(message);
                throw new CoreException(message);
            }
            fcsHelper = this.factory.getFcsHelper();
            // The reader delivers samples of the named registration type back into this object's
            // callback methods.
            regReader = regTopic.createTopicReader(this, false,
                                                   "com.ge.dspnet.umf.core.dds.idl.endpointregistration.EndpointRegistration",
                                                   null);
            if (regReader == null) {
                this.factory = null;
                String message = _resources.getString("EndpointRegistrationCallback.create.reader.error");
                throw new CoreException(message);
            }
        }
    }

    /**
     * Used only the next time setEntityFactory builds a topic; a topic and reader that already
     * exist are not rebuilt.
     */
    public void setEndpointConfig(IEndpointConfig endpointConfig) {
        this.endpointConfig = endpointConfig;
    }

    /**
     * Ignored, like the deadline and paired-writer notifications below.
     */
    @Override
    public void mismatchDataAvailable(Object data) {
    }

    @Override
    public void metadataChanged(Object metadata) {
    }

    @Override
    public void dataAvailable(Object data) {
        if (_logger.isDebugEnabled()) {
            _logger.debug("Registration received " + data);
        }
        try {
            // After shutdown the factory is null, so this check stops the message before the
            // nulled rootPath or pool are touched.
            if (factory == null) {
                throw new CoreException("Entity factory closed.");
            }
            Properties props = fcsHelper.getFcsPropertiesFromMessage(data);
            String umfid = props.getProperty("fcs.registration.umfId");
            String registrationPath = props.getProperty("fcs.registration.template.path");
            ConfigurationChange change = null;
            // The umfId names the .cfg file, so a message without one is rejected and nothing is
            // enqueued.
            if (umfid == null || umfid.length() == 0) {
                throw new CoreException("fcs.registration.umfId was null.");
            }
            if (registrationPath != null && registrationPath.length() != 0) {
                // Example: with root /fcs/registration, path site/a and umfId pump1, the file is
                // /fcs/registration/site/a/pump1.cfg and is accepted. A path of ../x normalises to
                // /fcs/x and is rejected, as is a umfId such as ../../y, even when the folder
                // itself stays inside the root.
                Path path = rootPath.resolve(registrationPath);
                // both values come from the message, so neither the folder nor the file may lead
                // out of the root folder
                if (!path.normalize().startsWith(rootPath.normalize())
                        || !path.resolve(umfid + ".cfg").normalize().startsWith(rootPath.normalize())) {
                    throw new CoreException("Registration outside of root folder: " + registrationPath);
                }
                // The result of mkdirs is not checked; a missing folder surfaces as an IOException
                // when the file is opened below.
                path.toFile().mkdirs();
                path = path.resolve(umfid + ".cfg"); //$NON-NLS-1$
                // Every property of the message is stored, including the umfId and path keys. The
                // stream is closed even when the write fails.
                try (OutputStream output = new FileOutputStream(path.toFile())) {
                    props.store(output, null);
                } catch (IOException ee) {
                    // The failure is logged here and rethrown, so the outer catch logs it again
                    // and no change is enqueued.
                    String message = _resources.getString("EndpointRegistrationCallback.nomatch.criteria",
                                                          new Object[] { "fcs.registration.umfId",
                                                                  path });
                    _logger.error(message, ee);
                    throw new CoreException(message, ee);
                }
                change = new ConfigurationChange(ConfigurationChange.ConfigurationChangeType.CONFIGURATION_REGISTER,
                                                 path);
            } else {
                // No file is written in this branch; the change only names where the umfId's file
                // would be and carries the error text.
                Path path = rootPath.resolve(umfid + ".cfg"); //$NON-NLS-1$
                change = new ConfigurationChange(ConfigurationChange.ConfigurationChangeType.CONFIGURATION_ERROR, path);
                String message = _resources.getString("EndpointRegistrationCallback.nomatch.criteria");
                change.setError(message);
            }
            if (_logger.isDebugEnabled()) {
                _logger.debug("enqueue endpoint registration event: " + change);
            }
            pool.enqueue(change);
        } catch (CoreException ee) {
            String message = _resources.getString("EndpointRegistrationCallback.dataAvailable.error",
                                                  new Object[] { data });
            _logger.error(message, ee);
        }
    }

    @Override
    public void requestedDeadlineMissed() {
    }

    /**
     * Only logged; the reader is kept.
     */
    @Override
    public void requestedIncompatibleQos() {
        _logger.error(_resources.getString("EndpointRegistrationCallback.requestedIncompatibleQos"));
    }

    @Override
    public void pairedWritersQuit() {
    }
}
