package com.ge.dspnet.umf.fcs.impl;

import com.ge.dspnet.umf.core.api.CoreException;
import com.ge.dspnet.umf.core.api.IEndpointConfig;
import com.ge.dspnet.umf.core.api.IEntityFactory;
import com.ge.dspnet.umf.core.api.ITopic;
import com.ge.dspnet.umf.core.api.ITopicWriter;
import com.ge.dspnet.umf.core.api.TransportType;
import com.ge.dspnet.umf.core.api.internal.IFcsHelper;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs queued ConfigurationChanges on a fixed pool where each ChangeRunner holds one pool thread
 * for its whole life and takes changes from one shared queue.
 */
public class ConfigurationExecutor {

    protected static UmfFcsResources _resources = UmfFcsResources.getInstance();
    protected static Logger _logger = LoggerFactory.getLogger(ConfigurationExecutor.class);

    private IEntityFactory factory;
    private int domainId;
    private IEndpointConfig endpointConfig;
    private Set<TransportType> discoveryTransports;
    private Set<TransportType> dataTransports;
    private int tcpServerBindPort;
    private int tlsServerBindPort;
    private Path fscRoot;
    private String ignoreTokens;

    private ThreadPoolExecutor pool;
    private LinkedBlockingQueue<ConfigurationChange> queue;
    private List<ChangeRunner> runners;
    private int threadNextIndex;

    private ITopic configTopic;
    private ITopicWriter configWriter;
    private IFcsHelper fcsHelper;
    private GitWorker gitWorker;

    /**
     * Create an instance of ConfigurationExecutor.
     * 
     * @param numThreads the number of ChangeRunners in the thread pool.
     * @param factory - the EntityFactory
     * @param domainId the FCS domain Id
     * @param endpointConfig the EndpointConfig object
     * @param discoveryTransports
     * @param dataTransports
     * @param tcpServerBindPort
     * @param tlsServerBindPort
     * @param gitWorker - this object supports processing changed files.
     * @param fscRoot - the location of the FCS git repository
     * @param ignoreTokens - the list of replacement tokens to ignore in the external type definitions files
     * @throws CoreException -  if a domain entities cannot be resolved
     */
    public ConfigurationExecutor(
            int numThreads, 
            IEntityFactory factory,
            int domainId,
            IEndpointConfig endpointConfig,
            Set<TransportType> discoveryTransports,
            Set<TransportType> dataTransports,
            int tcpServerBindPort,
            int tlsServerBindPort,
            GitWorker gitWorker,
            Path fscRoot,
            String ignoreTokens) {
        // These fields are set before setEntityFactory because it reads the domain, endpoint,
        // transports and ports to get the topic.
        this.domainId = domainId;
        this.endpointConfig = endpointConfig;
        // Copies the caller's sets; a null set becomes an empty one.
        this.discoveryTransports = new HashSet<TransportType>();
        if ( discoveryTransports != null )
            this.discoveryTransports.addAll(discoveryTransports);
        this.dataTransports = new HashSet<TransportType>();
        if ( dataTransports != null )
            this.dataTransports.addAll(dataTransports);
        this.tcpServerBindPort = tcpServerBindPort;
        this.tlsServerBindPort = tlsServerBindPort;
        this.gitWorker = gitWorker;
        this.fscRoot = fscRoot;
        this.ignoreTokens = ignoreTokens;

        // The constructor does not declare CoreException, so it must be unchecked and escapes from
        // here if the topic or writer cannot be created.
        setEntityFactory(factory);

        queue = new LinkedBlockingQueue<ConfigurationChange>();
        // Core equals max, so the zero keep-alive never retires a thread; the work queue is
        // unbounded, so extra runners wait for a free thread.
        pool = new ThreadPoolExecutor(numThreads, numThreads, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        // Shared with the runner threads, which check their membership in it.
        runners = Collections.synchronizedList(new ArrayList<ChangeRunner>());
        createRunner(numThreads);
    }

    /**
     * Set the number of ChangeRunners in the thread pool.
     * 
     * @param poolSize the new number of ChangeRunners
     */
    public void setPoolSize(int poolSize) {
        int oldSize = pool.getMaximumPoolSize();
        // Increase the number of threads/ChangeRunners...
        if ( poolSize > oldSize ) {
            // Increase both core and max because that happens implicitly if core > max.
            pool.setMaximumPoolSize(poolSize);
            // Max is raised before core so core never exceeds max at any step.
            pool.setCorePoolSize(poolSize);
            // Create additional threads.
            createRunner(poolSize-oldSize);
        }
        // Reduce the number of threads/ChangeRunners...
        else if ( poolSize < oldSize ) {
            // Decrease the list first to tell existing ChangeRunners to stop when they finish.
            for ( int ii=poolSize; ii<oldSize; ii++ ) {
                // The oldest runners are removed first. Each exits only after its current take
                // returns, so one blocked in take still handles one more change before stopping.
                if ( runners.size() > 0 )
                    runners.remove(0);
            }
            // Decrease both max and core because that happens implicitly if max < core.
            pool.setCorePoolSize(poolSize);
            // Core is lowered before max so core never exceeds max at any step.
            pool.setMaximumPoolSize(poolSize);
        }
    }
    
    /**
     * Create one or more ChangeRunners.
     * 
     * @param numThreads the number of ChangeRunners to create
     */
    private void createRunner(int numThreads) {
        for(int ii=0; ii<numThreads; ii++) {
            // Numbers start at 1 and are never reused, even after runners are removed.
            ChangeRunner runner = new ChangeRunner(++threadNextIndex);
            runners.add(runner);
            pool.submit(runner);
        }
    }

    /**
     * Close the thread pool and all resources.
     */
    public void shutdown() {
        if ( pool != null ) {
            boolean isShutdown = false;
            // shutdown does not interrupt runners blocked in take, so the wait normally times out
            // after 2 seconds and shutdownNow interrupts them.
            pool.shutdown();
            try {
                isShutdown = pool.awaitTermination(2, TimeUnit.SECONDS);
            }
            catch (InterruptedException ee) {
                _logger.error(_resources.getString("ConfigurationExecutor.close.error"), ee);
            }
            // Also reached when the wait is interrupted, since isShutdown stays false.
            if ( isShutdown == false ) {
                pool.shutdownNow();
            }
            pool = null;
        }
        if ( queue != null ) {
            queue.clear();
            // After this, enqueue throws CoreException.
            queue = null;
        }
        cleanupWriter();
        fscRoot = null;
    }
    
    private void cleanupWriter() {
        try {
            // The writer is deleted only if factory and topic are set; a failure is logged and the
            // fields below are still cleared.
            if ( configWriter != null && factory != null && configTopic != null )
                configTopic.deleteTopicWriter(configWriter);
        }
        catch ( Exception ee ) {
            String message = _resources.getString("ConfigurationExecutor.delete.writer.error");
            _logger.error(message, ee);
        }
        configWriter = null;
        // Clearing the factory lets a later setEntityFactory with the same instance create a new
        // writer.
        factory = null;
        fcsHelper = null;
    }
    
    /**
     * This allows resetting the entity factory for this class.
     * 
     * @param factory the new entity factory, or null to release the writer
     * @throws CoreException if the configuration topic or its writer cannot be created
     */
    public void setEntityFactory(IEntityFactory factory) throws CoreException {
        // The same instance, including null twice, changes nothing and keeps the existing writer.
        if ( this.factory == factory )
            return;
        // A writer on the old factory's topic is deleted before one is made on the new one.
        if ( this.factory != null )
            cleanupWriter();

        this.factory = factory;
        if ( this.factory != null ) {
            configTopic = this.factory.getFcsConfigurationTopic(domainId, endpointConfig, discoveryTransports, dataTransports, tcpServerBindPort, tlsServerBindPort);
            if ( configTopic == null ) {
                String message = _resources.getString("ConfigurationExecutor.create.topic.error");
                _logger.error(message);
                throw new CoreException(message);
            }
            fcsHelper = this.factory.getFcsHelper();
            configWriter = configTopic.createTopicWriter();
            if ( configWriter == null ) {
                // Clearing the factory keeps a retry with the same instance from being skipped by
                // the identity check above.
                this.factory = null;
                String message = _resources.getString("ConfigurationExecutor.create.writer.error");
                _logger.error(message);
                throw new CoreException(message);
            }
        }
    }

    /**
     * This allows setting the endpointConfig after class instantiation.
     * 
     * @param endpointConfig the new EndpointConfig object
     */
    public void setEndpointConfig(IEndpointConfig endpointConfig) {
        this.endpointConfig = endpointConfig;
    }

    /**
     * @return  the configuration change queue
     */
    protected LinkedBlockingQueue<ConfigurationChange> getQueue() {
        return queue;
    }
    
    /**
     * @return   the list of change runners
     */
    protected List<ChangeRunner> getRunners() {
        return runners;
    }
    
    /**
     * Clear all enqueued ConfigurationChanges.
     */
    public void clearQueue() {
        queue.clear();
    }
    
    /**
     * Access the control topic writer.
     * 
     * @return the ITopicWriter for the FCS control topic
     */
    public ITopicWriter getConfigurationTopicWriter() {
        return configWriter;
    }
    
    /**
     * @return the IFcsHelper object.
     */
    public IFcsHelper getFcsHelper() {
        return fcsHelper;
    }

    /**
     * Access the FCS types repository directory
     * 
     * @return the FCS repository root
     */
    public Path getFscRoot() {
        return fscRoot;
    }

    /**
     * Access to the GitWorker object.
     * 
     * @return the GitWorker instance.
     */
    public GitWorker getGitWorker() {
        return gitWorker;
    }

    /**
     * Replace the GitWorker object.
     * 
     * @param gitWorker the new GitWorker instance
     */
    public void setGitWorker(GitWorker gitWorker) {
        this.gitWorker = gitWorker;
    }

    /**
     * Access the string of token values to ignore in the type definitions files.
     * 
     * @return the token values
     */
    public String getIgnoreTokens() {
        return ignoreTokens;
    }

    public void enqueue(ConfigurationChange change) throws CoreException {
        if ( _logger.isDebugEnabled() )
            _logger.debug("enqueued: " + change);
        if ( queue == null )
            throw new CoreException("Thread pool is shutdown!");
        // LinkedBlockingQueue throws NullPointerException for a null change; being unbounded, it
        // never rejects for capacity.
        queue.add(change);
    }
    
    public class ChangeRunner implements Runnable {
        
        private int changeRunnerNumber;
        
        public ChangeRunner(int changeRunnerNumber) {
            this.changeRunnerNumber = changeRunnerNumber;
        }
        
        @Override
        public void run() {
            try {
                LinkedBlockingQueue<ConfigurationChange> changes;
                // Membership is checked only between changes, so removal takes effect after the
                // pending take returns. A shutdown clears the queue field, which also ends the loop.
                while ( getRunners().contains(this) && (changes = getQueue()) != null ) {
                    ConfigurationChange change = changes.take();
                    if ( change != null ) {
                        if ( _logger.isDebugEnabled() )
                            _logger.debug("Thread #"+changeRunnerNumber+" processed:"+change);
                        // Without a writer the change is logged and dropped, not requeued.
                        if (getConfigurationTopicWriter() == null) {
                            _logger.error(_resources.getString("ConfigurationExecutor.no.writer.error", new Object[] { change }));
                            continue;
                        }
                        // Built per change, so a new writer, helper or GitWorker applies from the
                        // next change on.
                        ProcessChange process = new ProcessChange(getFscRoot(), getConfigurationTopicWriter(), getFcsHelper(), getGitWorker(), getIgnoreTokens());
                        process.handleChange(change);
                    }
                }
            }
            catch (InterruptedException ee) {
                // shutdownNow interrupts take, which ends this runner; it stays in the runners
                // list.
                if ( _logger.isDebugEnabled() )
                    _logger.debug("Thread #"+changeRunnerNumber+" interrupted.", ee);
            }
            if ( _logger.isDebugEnabled() )
                _logger.debug("Thread #"+changeRunnerNumber+" exiting.");
        }
    }
}
