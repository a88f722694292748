/*
 * An OSGi component that runs a file-based configuration service. Activation loads settings into a
 * PropertyManager and prepares the meta-template include map. It then creates a
 * ConfigurationExecutor pool, a ConfigurationWatcher over the templates folder and an
 * EndpointRegistrationCallback writing into the registration folder, and starts a startup thread
 * running run. run optionally clears old registrations, waits for a git repository when git is
 * enabled, then cleans, resets and pulls it. It then hands the entity factory to the pool and the
 * callback, starts the watcher and schedules a periodic GitWorker. modified applies changed
 * settings to these running objects. deactivate raises the volatile shutdown flag, waits for the
 * startup thread and tears everything down.
 */
package com.ge.dspnet.umf.fcs.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Modified;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.gitrepository.api.IGitRepository;
import com.ge.dspnet.umf.config.api.IUmfconfig;
import com.ge.dspnet.umf.core.api.CoreException;
import com.ge.dspnet.umf.core.api.IEndpointConfig;
import com.ge.dspnet.umf.core.api.IEntityFactory;
import com.ge.dspnet.umf.fcs.api.IFcs;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Dictionary;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * configurationPolicy require means activate runs only once a configuration exists; the
 * Configuration interface describes its properties.
 */
@Component(name = "com.ge.dspnet.umf.fcs", provide = IFcs.class, designate = FcsService.Configuration.class, configurationPolicy = ConfigurationPolicy.require)
public class FcsService implements IFcs, Runnable {

    private static UmfFcsResources _resources = UmfFcsResources.getInstance();
    private static Logger          _logger    = LoggerFactory.getLogger(FcsService.class);

    /**
     * Set in activate and cleared both at the end of run and by deactivate.
     */
    private Thread                 startupThread;
    /**
     * Written by deactivate on the framework thread and polled by the startup thread between its
     * steps.
     */
    private volatile boolean       shutdown;
    private PropertyManager        propertyManager;
    private IEntityFactory         factory;
    /**
     * Rebound by the optional reference methods while run polls it, so it is volatile.
     */
    private volatile IGitRepository git;
    private IEndpointConfig        endpointConfig;

    private ConfigurationWatcher   watcher;
    private ConfigurationExecutor  pool;
    private GitWorker              gitWorker;
    /**
     * Daemon timer running gitWorker at a fixed rate; null whenever no pull schedule is active.
     */
    private Timer                  timer;
    private EndpointRegistrationCallback endpointRegistrationCallback;

    /**
     * The mandatory factory reference is bound before activation, which the call below relies on.
     * Any failure during pool or watcher setup is wrapped in a CoreException.
     */
    @Activate
    public void activate(ComponentContext ctx) throws ConfigurationException {
        if (_logger.isTraceEnabled()) {
            _logger.trace("activate() called");
        }
        factory.bindConfigurationToBundle("com.ge.dspnet.umf.fcs", ctx.getBundleContext().getBundle().getLocation());
        Dictionary<?, ?> config = ctx.getProperties();
        propertyManager = new PropertyManager();
        propertyManager.loadDictionary(config, false);
        // The worker exists before the pool is built, so the pool constructor can receive it when
        // push registration is on.
        if (propertyManager.isUseGit()) {
            setGitWorker(new GitWorker(git, propertyManager.getFcsRoot(), propertyManager.isPushRegistration()));
        }
        if (_logger.isDebugEnabled()) {
            _logger.debug("FCS Service Configurations:\n" + propertyManager.toString());
        }
        try {
            MetaTemplateIncludeMap.getInstance().setMetaTemplateEnabled(propertyManager.isMetaTemplateEnabled());
            // Folder layout under the FCS root: templates, metatemplates with includemap.js inside
            // it, and registration.
            Path configRootPath = propertyManager.getFcsRoot().resolve("templates"); //$NON-NLS-1$
            MetaTemplateIncludeMap.getInstance().getIncludeInfoMap().setTemplateBasePath(configRootPath);
            Path metaTemplateRootPath = propertyManager.getFcsRoot().resolve("metatemplates"); //$NON-NLS-1$
            MetaTemplateIncludeMap.getInstance().getIncludeInfoMap().setMetaTemplateBasePath(metaTemplateRootPath);
            MetaTemplateIncludeMap.getInstance().getIncludeInfoMap()
                    .loadMap(metaTemplateRootPath.resolve("includemap.js").toFile()); //$NON-NLS-1$
            // The pool starts without an entity factory, which run supplies later. endpointConfig
            // may still be null if no IUmfconfig is bound, and setUmfconfig forwards it when one
            // arrives.
            pool = new ConfigurationExecutor(propertyManager.getMaxThreads(),
                                             null,
                                             propertyManager.getDomainId(),
                                             endpointConfig,
                                             propertyManager.getDiscoveryTransports(),
                                             propertyManager.getDataTransports(),
                                             propertyManager.getTcpServerBindPort(),
                                             propertyManager.getTlsServerBindPort(),
                                             propertyManager.isPushRegistration() ? gitWorker : null,
                                             propertyManager.getFcsRoot(),
                                             propertyManager.getIgnoreTokens());
            // The meta-template folder is watched only when meta-templates are enabled.
            watcher = new ConfigurationWatcher(configRootPath,
                                               propertyManager.isMetaTemplateEnabled()? metaTemplateRootPath : null,
                                               pool);
            watcher.setIgnoreTokens(propertyManager.getIgnoreTokens());
            watcher.setFileEventDelay(propertyManager.getFileEventDelay());
        } catch (Exception e) {
            throw new CoreException(e);
        }
        // Built with a null factory, so no registration reader exists until run passes in the
        // factory.
        endpointRegistrationCallback = new EndpointRegistrationCallback(null,
                                                                        propertyManager.getDomainId(),
                                                                        endpointConfig,
                                                                        propertyManager.getDiscoveryTransports(),
                                                                        propertyManager.getDataTransports(),
                                                                        propertyManager.getTcpServerBindPort(),
                                                                        propertyManager.getTlsServerBindPort(),
                                                                        propertyManager.getFcsRoot()
                                                                                .resolve("registration"), //$NON-NLS-1$
                                                                        pool);
        // Startup runs on its own thread because run may wait indefinitely for a git repository.
        startupThread = new Thread(this);
        startupThread.start();
    }

    /**
     * Joining first means run has either finished or stopped at a shutdown check before anything
     * is torn down. The callback and watcher stop before the pool, so no new changes are enqueued
     * while the pool shuts down. An interrupted join is only logged, and teardown continues.
     */
    @Deactivate
    public void deactivate(ComponentContext ctx) {
        shutdown = true;
        if (startupThread != null) {
            try {
                startupThread.join();
            } catch (InterruptedException ee) {
                if (_logger.isDebugEnabled()) {
                    _logger.debug("Stopping startup thread failed.", ee);
                }
            }
            startupThread = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (gitWorker != null) {
            gitWorker.cancel();
            gitWorker = null;
        }
        if (endpointRegistrationCallback != null) {
            endpointRegistrationCallback.shutdown();
            endpointRegistrationCallback = null;
        }
        if (watcher != null) {
            watcher.shutdown();
            watcher = null;
            MetaTemplateIncludeMap.getInstance().getIncludeInfoMap().clear();
        }
        if (pool != null) {
            pool.shutdown();
            pool = null;
        }
        git = null;
        propertyManager = null;
    }

    /**
     * The old values are captured before loadDictionary overwrites them, so each setting can be
     * compared. The pool is resized only when the thread count changes, ignore tokens are re-set
     * when they differ, and the file event delay is re-set on every call.
     */
    @Modified
    public void modified(ComponentContext ctx) throws ConfigurationException {
        int oldPullTime = propertyManager.getPullTime();
        int oldMaxThreads = propertyManager.getMaxThreads();
        String oldIgnoreTokens = propertyManager.getIgnoreTokens();
        boolean oldUseGit = propertyManager.isUseGit();
        Dictionary<?, ?> config = ctx.getProperties();
        propertyManager.loadDictionary(config, true);
        if (oldMaxThreads != propertyManager.getMaxThreads() && pool != null) {
            pool.setPoolSize(propertyManager.getMaxThreads());
        }
        if (watcher != null) {
            if (oldIgnoreTokens == null || !oldIgnoreTokens.equals(propertyManager.getIgnoreTokens())) {
                watcher.setIgnoreTokens(propertyManager.getIgnoreTokens());
            }
            watcher.setFileEventDelay(propertyManager.getFileEventDelay());
        }
        // Toggling git replaces the worker with a new one, or removes it, and setGitWorker passes
        // the change on to the pool.
        if (oldUseGit != propertyManager.isUseGit()) {
            setGitWorker(propertyManager.isUseGit() ? new GitWorker(git, propertyManager.getFcsRoot(),
                                                                    propertyManager.isPushRegistration()) : null);
        }
        // A TimerTask that has been scheduled once cannot be scheduled again. Changing the pull
        // time therefore cancels the timer and, unless the toggle above already did so, creates a
        // fresh worker. Example: with git on and the pull time going from 5 to 10, the old timer
        // is cancelled, a new worker is made and a new timer runs it every 600000 ms.
        if (propertyManager.getPullTime() != oldPullTime) {
            if (timer != null) {
                timer.cancel();
                timer = null;
                if (oldUseGit == propertyManager.isUseGit()) { // a scheduled task can't be scheduled again, so create a new worker
                    setGitWorker(propertyManager.isUseGit() ? new GitWorker(git, propertyManager.getFcsRoot(),
                                                                            propertyManager.isPushRegistration()) : null);
                }
            }
            if (propertyManager.isUseGit() && propertyManager.getPullTime() > 0) {
                timer = new Timer(true);
                // The pull time is in minutes; 5 becomes 5 * 60 * 1000 = 300000 ms. The first run
                // starts immediately because the delay is 0.
                timer.scheduleAtFixedRate(gitWorker, 0, propertyManager.getPullTime() * 60 * 1000); // ms
            }
        }
    }

    public boolean isShutdown() {
        return shutdown;
    }

    /**
     * The pool receives the worker only when push registration is on. This reads propertyManager,
     * so it needs a loaded configuration.
     */
    public void setGitWorker(GitWorker gitWorker) {
        this.gitWorker = gitWorker;
        if (pool != null) {
            pool.setGitWorker(propertyManager.isPushRegistration() ? this.gitWorker : null);
        }
    }

    /**
     * Mandatory reference; the factory is only stored here and is handed to the pool and callback
     * by run.
     */
    @Reference
    public void setEntityFactory(IEntityFactory factory) {
        this.factory = factory;
    }

    public void unsetEntityFactory(IEntityFactory factory) {
        this.factory = null;
    }

    /**
     * Optional reference; a null argument is ignored. Before activation the config is only stored
     * and later passed to the constructors, while afterwards it is also forwarded to the live pool
     * and callback.
     */
    @Reference(type = '?')
    public void setUmfconfig(IUmfconfig umfConfig) {
        if (_logger.isTraceEnabled()) {
            _logger.trace("setUmfconfig() called");
        }
        if (umfConfig != null) {
            endpointConfig = umfConfig.getEndpointConfig();
            if (pool != null) {
                pool.setEndpointConfig(endpointConfig);
            }
            if (endpointRegistrationCallback != null) {
                endpointRegistrationCallback.setEndpointConfig(endpointConfig);
            }
        }
    }

    public void unsetUmfconfig(IUmfconfig umfConfig) {
        if (_logger.isTraceEnabled()) {
            _logger.trace("unsetUmfconfig() called");
        }
        endpointConfig = null;
        if (pool != null) {
            pool.setEndpointConfig(null);
        }
        if (endpointRegistrationCallback != null) {
            endpointRegistrationCallback.setEndpointConfig(null);
        }        
    }

    /**
     * Optional reference; the current worker is updated at once, and run's wait loop picks up the
     * new value.
     */
    @Reference(type = '?')
    public void setGitRespository(IGitRepository git) {
        if (_logger.isDebugEnabled()) {
            _logger.debug("IGitRepository enabled for FCS.");
        }
        this.git = git;
        if (gitWorker != null) {
            gitWorker.setGit(this.git);
        }
    }

    public void unsetGitRespository(IGitRepository git) {
        if (_logger.isDebugEnabled()) {
            _logger.debug("IGitRepository disabled for FCS.");
        }
        this.git = null;
        if (gitWorker != null) {
            gitWorker.setGit(this.git);
        }
    }

    public Thread getStartupThread() {
        return startupThread;
    }

    public PropertyManager getPropertyManager() {
        return propertyManager;
    }

    /**
     * clearRegistration deletes each file, then each directory once its contents are gone, the
     * registration folder itself included. The walk stops early on shutdown, and an IOException is
     * logged while startup continues.
     */
    @Override
    public void run() {
        if (propertyManager.isClearRegistration()) {
            Path registrationPath = propertyManager.getFcsRoot().resolve("registration"); //$NON-NLS-1$
            if (Files.exists(registrationPath)) {
                try {
                    Files.walkFileTree(registrationPath, new SimpleFileVisitor<Path>() {
                        @Override
                        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                            Files.delete(file);
                            return isShutdown() ? FileVisitResult.TERMINATE : FileVisitResult.CONTINUE;
                        }

                        @Override
                        public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                            Files.delete(dir);
                            return isShutdown() ? FileVisitResult.TERMINATE : FileVisitResult.CONTINUE;
                        }
                    });
                } catch (IOException ee) {
                    _logger.error(_resources.getString("FcsService.clearRegistration.error"), ee); //$NON-NLS-1$
                }
            }
        }
        // With git enabled, waits in one-second steps until a repository with a default git is
        // bound or shutdown is requested. An interrupt is ignored and the loop keeps waiting.
        while (propertyManager.isUseGit() && !isShutdown() && (git == null || git.getDefaultGit() == null)) {
            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException e) {
            }
        }
        if (isShutdown()) {
            return;
        }
        // The shutdown check between clean, reset and pull lets deactivate's join return without
        // waiting for the remaining git steps.
        if (propertyManager.isUseGit() && git != null && git.getDefaultGit() != null) {
            git.clean();
            if (isShutdown()) {
                return;
            }
            git.reset();
            if (isShutdown()) {
                return;
            }
            git.pull();
            if (isShutdown()) {
                return;
            }
            // Pushing registrations needs default credentials; their absence is only logged, and
            // startup goes on.
            if (propertyManager.isPushRegistration() && git.getDefaultUsernamePasswordCredentialsProvider() == null) {
                _logger.error(_resources.getString("FcsService.pushRegistration.error")); //$NON-NLS-1$
            }
        }
        // The pool gets the factory before the watcher starts, so file events can be processed.
        // The registration reader is created last.
        pool.setEntityFactory(factory);
        watcher.start();
        endpointRegistrationCallback.setEntityFactory(factory);
        // The timer == null check keeps a timer already started by modified from being scheduled
        // twice.
        if (propertyManager.isUseGit() && propertyManager.getPullTime() > 0 && timer == null) {
            timer = new Timer(true);
            timer.scheduleAtFixedRate(gitWorker, 0, propertyManager.getPullTime() * 60 * 1000); // ms
        }
        // getStartupThread returns null once startup has completed.
        startupThread = null;
    }

    /**
     * Metadata for the component configuration; names and descriptions starting with % are
     * localisation keys, and each id is a configuration property key.
     */
    @Meta.OCD(name = "%component.name")
    interface Configuration {

        @Meta.AD(id = "com.ge.dspnet.umf.fcs.git.enable",
                description = "%enableGit.description",
                name = "%enableGit.name",
                required = false,
                deflt = "false")
        boolean enableGit();

        @Meta.AD(id = "com.ge.dspnet.umf.fcs.git.timer",
                description = "%gitTimer.description",
                name = "%gitTimer.name",
                required = false,
                min = "0",
                deflt = "0")
        int gitTimer();

        @Meta.AD(id = "com.ge.dspnet.umf.fcs.git.push_registration",
                description = "%gitPushRegistration.description",
                name = "%gitPushRegistration.name",
                required = false,
                deflt = "false")
        boolean gitPushRegistration();

        /**
         * The only required property; every folder the service uses is resolved under the FCS
         * root.
         */
        @Meta.AD(id = "com.ge.dspnet.umf.fcs.fcs_path",
                description = "%fcsPath.description",
                name = "%fcsPath.name",
                required = true,
                deflt = "")
        String fcsPath();

        @Meta.AD(id = "com.ge.dspnet.umf.fcs.ignore_files",
                description = "%ignoreFiles.description",
                name = "%ignoreFiles.name",
                required = false,
                deflt = "")
        String ignoreFiles();

        @Meta.AD(id = "com.ge.dspnet.umf.fcs.file_event_delay",
                description = "%fileEventDelay.description",
                name = "%fileEventDelay.name",
                required = false,
                min = "0",
                deflt = "2000")
        long fileEventDelay();

        @Meta.AD(id = "com.ge.dspnet.umf.fcs.domainId",
                description = "%fcsDomainId.description",
                name = "%fcsDomainId.name",
                required = false,
                min = "0",
                deflt = "0")
        int domainId();

        @Meta.AD(id = "com.ge.dspnet.umf.fcs.discoveryTransports",
                description = "%fcsDiscoveryTransports.description",
                name = "%fcsDiscoveryTransports.name",
                required = false,
                deflt = "udpv4")
        String discoveryTransports();

        @Meta.AD(id = "com.ge.dspnet.umf.fcs.dataTransports",
                description = "%fcsDataTransports.description",
                name = "%fcsDataTransports.name",
                required = false,
                deflt = "udpv4")
        String dataTransports();

        /**
         * Port properties are limited to the range 0 to 65535.
         */
        @Meta.AD(id = "com.ge.dspnet.umf.fcs.tcpServerBindPort",
                description = "%tcpServerBindPort.description",
                name = "%tcpServerBindPort.name",
                required = false,
                min = "0",
                max = "65535",
                deflt = "8402")
        int tcpServerBindPort();

        @Meta.AD(id = "com.ge.dspnet.umf.fcs.tlsServerBindPort",
                description = "%tlsServerBindPort.description",
                name = "%tlsServerBindPort.name",
                required = false,
                min = "0",
                max = "65535",
                deflt = "8502")
        int tlsServerBindPort();

        @Meta.AD(id = "com.ge.dspnet.umf.fcs.max_threads",
                description = "%maxThreads.description",
                name = "%maxThreads.name",
                required = false,
                deflt = "10")
        int maxThreads();

        @Meta.AD(id = "com.ge.dspnet.umf.fcs.clear_registration",
                description = "%clearRegistration.description",
                name = "%clearRegistration.name",
                required = false,
                deflt = "false")
        boolean clearRegistration();

        @Meta.AD(id = "com.ge.dspnet.umf.fcs.enable.metatemplates",
                description = "%enableMetaTemplate.description",
                name = "%enableMetaTemplate.name",
                required = false,
                deflt = "true")
        boolean metaTemplateEnabled();
    }
}
