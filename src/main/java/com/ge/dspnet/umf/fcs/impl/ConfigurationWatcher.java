package com.ge.dspnet.umf.fcs.impl;

import com.ge.dspnet.umf.core.api.CoreException;
import com.ge.predixmachine.fcs.commons.config.ConfigIncludeInfoMap;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.configuration.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationWatcher extends Thread {

    private static final String HIDDEN_PREFIX = ".";
    private static UmfFcsResources _resources = UmfFcsResources.getInstance();
    static Logger _logger = LoggerFactory.getLogger(ConfigurationWatcher.class);

    /**
     * WatchService to monitor both the template and meta-template folder events
     */
    private WatchService watcher;
    /**
     * Map of WatchKeys to their registered Path.
     */
    private Map<WatchKey, Path> templateKeys;
    private Map<WatchKey, Path> metaTemplateKeys;
    /**
     * True if requested to shutdown.
     */
    volatile boolean shutdown;
    /**
     * Directory to watch.
     */
    private Path templatePath;
    Path metaTemplatePath;
    private boolean metaTemplatePathRegistered;
    Thread metaTemplatePathRegisterThread;
    /**
     * The pool to queue configuration changes in
     */
    private ConfigurationExecutor pool;
    /**
     * List of file names to ignore.
     */
    private List<String> ignoreTokens;
    /**
     * Time delay waiting for additional change events to come in.
     */
    private long fileEventDelay;

    public ConfigurationWatcher(File templateFolder, File metaTemplateFolder, ConfigurationExecutor pool) throws IOException {
        // templateFolder must not be null; metaTemplateFolder may be, which disables meta template
        // handling.
        this(templateFolder.toPath(), (metaTemplateFolder != null) ? metaTemplateFolder.toPath() : null, pool);
    }

    public ConfigurationWatcher(Path templatePath, Path metaTemplatePath, ConfigurationExecutor pool) throws IOException {
        this.templatePath = templatePath;
        this.metaTemplatePath = metaTemplatePath;
        this.pool = pool;
        this.watcher = getWatchService();
        // The background thread registers meta template folders while the watch loop reads the maps.
        this.templateKeys = new ConcurrentHashMap<WatchKey, Path>();
        this.metaTemplateKeys = new ConcurrentHashMap<WatchKey, Path>();
        setIgnoreTokens(null);
        // The default delay of 2000 ms sets both the combining window and, halved, the 1000 ms
        // poll interval.
        setFileEventDelay(PropertyManager.DEFAULT_FILE_EVENT_DELAY);
    }

    protected WatchService getWatchService() throws IOException {
        return FileSystems.getDefault().newWatchService();
    }

    public void setIgnoreTokens(String tokenString) {
        if (tokenString == null || tokenString.length() == 0) {
            ignoreTokens = new ArrayList<String>();
        } else {
            // The split keeps empty entries between commas, and the resulting list is fixed size.
            ignoreTokens = Arrays.asList(tokenString.split(","));
        }
        if (_logger.isDebugEnabled()) {
            _logger.debug("Ignore tokens: " + ignoreTokens);
        }
    }

    /**
     * Gets the amount of time to wait before sending a {@link ConfigurationChange}
     *
     * @return the event delay in milliseconds
     */
    public long getFileEventDelay() {
        return fileEventDelay;
    }

    /**
     * Sets the time to wait before sending a {@link ConfigurationChange}
     *
     * @param fileEventDelay time to wait in milliseconds
     */
    public void setFileEventDelay(long fileEventDelay) {
        this.fileEventDelay = fileEventDelay;
    }

    /**
     * Stops the watcher
     */
    public void shutdown() {
        // Checked by the watch loop, the registration waits and the background thread.
        this.shutdown = true;
        // cause the watcher to unblock and exit the process on its own
        if (watcher != null) {
            try {
                watcher.close();
            } catch (IOException ee) {
                // suppress the error, we are shutting down
                _logger.debug("Failed to close the configuration watcher.", ee);
            }
        }
    }

    protected boolean shouldEnqueue(ConfigurationChange change) {
        // ignore directory CREATE/MODIFY events.
        if (change.getType() != ConfigurationChange.ConfigurationChangeType.CONFIGURATION_DELETE_FOLDER &&
                Files.isDirectory(change.getPath(), LinkOption.NOFOLLOW_LINKS)) {
            if (_logger.isDebugEnabled()) {
                _logger.debug("enqueue ignored directory: " + change);
            }
            return false;
        }
        // ignore hidden files and that are on the ignore list
        if (isHidden(change.getPath()) || ignoreTokens.contains(change.getPath().getFileName().toString())) {
            if (_logger.isDebugEnabled()) {
                _logger.debug("enqueue ignored: " + change);
            }
            return false;
        }
        return true;
    }

    /**
     * Add a new configuration change task to the execution pool.
     * If the change is to a meta template, child configurations that are derived from
     * the changed meta template are added to the execution pool.
     *
     * @param change the configuration change
     */
    public void enqueue(ConfigurationChange change) throws CoreException {
        if (!shouldEnqueue(change)) {
            return;
        }

        Path changePath = change.getPath();
        ConfigIncludeInfoMap includeInfoMap = MetaTemplateIncludeMap.getInstance().getIncludeInfoMap();

        // Path.startsWith compares whole name elements, so "/x/meta2" is not under "/x/meta". A
        // meta template change itself is never sent to the pool; only the UPDATE changes for its
        // child configurations are.
        if (this.metaTemplatePath != null &&
            changePath != null &&
            changePath.startsWith(this.metaTemplatePath))
        {
            if (_logger.isDebugEnabled()) {
                _logger.debug("Meta template changed: " + changePath.toString() + ", change type: " + change.getType());
            }

            try {
                Collection<Path> childConfigs = null;

                // A deleted folder is no longer a directory on disk, so only the change type is checked.
                if (change.getType() == ConfigurationChange.ConfigurationChangeType.CONFIGURATION_DELETE_FOLDER)
                {
                    // For delete folder event, get all child configurations that belong to the
                    // meta template folder.
                    childConfigs = includeInfoMap.getChildConfigurationByTemplateFolder(changePath);
                    // also reset the include map if the metaTemplatePath has been removed.
                    if (changePath.equals(this.metaTemplatePath)) {
                        includeInfoMap.clear();
                    }
                } else {
                    // includemap.js at the top of the meta template folder defines the child
                    // relations. Deleting it clears the map, and any other change reloads the map
                    // from the file.
                    Path includeMapPath = this.metaTemplatePath.resolve("includemap.js");
                    if (changePath.equals(includeMapPath)) {
                        if (change.getType() == ConfigurationChange.ConfigurationChangeType.CONFIGURATION_DELETE) {
                            // For the include map deletion, get all child configurations from the map and clear it.
                            childConfigs = includeInfoMap.getAllChildConfiguration();
                            includeInfoMap.clear();
                        } else {
                            // Otherwise load the include map from the file and use the returned child configurations.
                            try {
                                childConfigs = includeInfoMap.loadMap(includeMapPath.toFile());
                            } catch (IOException ioe) {
                                throw new CoreException(ioe);
                            }
                        }
                    } else {
                        childConfigs = includeInfoMap.getChildConfigurationByParent(changePath);
                    }
                }

                for(Path childConfig : childConfigs) {
                    if (_logger.isDebugEnabled()) {
                        _logger.debug("Triggered child configuration update: " + childConfig);
                    }
                    // add an child config update event to the change queue.
                    ConfigurationChange convertedChange = new ConfigurationChange(ConfigurationChange.ConfigurationChangeType.CONFIGURATION_UPDATE, childConfig);
                    pool.enqueue(convertedChange);
                }
            } catch (ConfigurationException ce) {
                throw new CoreException(ce);
            }

        } else {
            // Not a meta template path change, add to the pool's queue.
            pool.enqueue(change);
        }
    }

    /**
     * Check if the path is for a file or directory that is hidden.
     *
     * @param path
     * @return True if hidden
     */
    protected boolean isHidden(Path path) {
        // quick check to see if the name begins with a '.' then it's hidden
        String filename = path.getFileName().toString();
        // Names starting with "." count as hidden even after the file is deleted, so their DELETE
        // events are ignored as well.
        if (filename.startsWith(HIDDEN_PREFIX)) {
            return true;
        }
        // if the path exists, check if it's marked as hidden
        if (Files.exists(path)) {
            try {
                return Files.isHidden(path);
            } catch (IOException e) {
                // Treat problems as not hidden.
            }
        }
        return false;
    }

    public boolean isShutdown() {
        return shutdown;
    }

    /**
     * Find a path for a watch key.  Look in both the template and meta template keys.
     *
     * @param key the WatchKey
     * @return a path matching the key, null if none found
     */
    public Path getPath(WatchKey key) {
        Path path = templateKeys.get(key);
        if (path == null) {
            path = metaTemplateKeys.get(key);
        }
        return path;
    }

    /**
     * Return the file's last modified time.
     * @param thePath
     * @return the last modified time, null if the it can't be determined
     */
    public FileTime getLastModifiedTime(Path thePath)
    {
        FileTime time = null;
        try {
            time = Files.getLastModifiedTime(thePath);
        } catch (IOException exception) {
            // Failed to get the time
        }
        return time;
    }

    /**
     * Register the given directory with the WatchService
     */
    protected void register(Path path)
        throws IOException
    {
        if (isShutdown()) {
            return;
        }
        WatchKey key = path.register(watcher, StandardWatchEventKinds.ENTRY_CREATE,
                StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY);
        if (_logger.isDebugEnabled()) {
            _logger.debug("Register watch: " + path);
        }
        // The key goes to the map matching its root, so run() can tell which reset rule applies;
        // the same startsWith element rule as in enqueue decides this.
        if (this.metaTemplatePath != null && path.startsWith(this.metaTemplatePath)) {
            metaTemplateKeys.put(key, path);
        } else {
            templateKeys.put(key, path);
        }
    }

    /**
     * Register the given directory tree recursively.
     *
     * @param startPath The start of the directory tree to register
     * @param queueChanges true if CONFIGURATION_CREATE changes for each found path should be queued
     * @throws IOException
     */
    private void registerAll(final Path startPath, final boolean queueChanges)
        throws IOException
    {
        // register directory and sub-directories
        Files.walkFileTree(startPath, new SimpleFileVisitor<Path>()
        {
            @Override
            public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes attrs) throws IOException {
                // A shutdown during a long walk stops it early; register also returns without
                // registering once shut down.
                if (isShutdown()) {
                    return FileVisitResult.TERMINATE;
                }
                // ignore hidden sub-directories
                if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS) && isHidden(path)) {
                    return FileVisitResult.SKIP_SUBTREE;
                }
                register(path);
                // enqueue all children of the visited directory, wrap stream with error handlers
                if (queueChanges) {
                    try (DirectoryStream<Path> stream = Files.newDirectoryStream(path)) {
                        for (Path child : stream) {
                            // Child directories are queued too, but shouldEnqueue drops them.
                            // Their own contents are queued when the walk visits them.
                            enqueue(new ConfigurationChange(ConfigurationChange.ConfigurationChangeType.CONFIGURATION_CREATE, child));
                        }
                    } catch (DirectoryIteratorException ee) {
                        // Wrapped so that Files.walkFileTree stops and the failure reaches the
                        // caller.
                        throw new IOException(ee);
                    }
                }
                return FileVisitResult.CONTINUE;
            }
        });
    }

    @Override
    public void run() {
        // Blocks until the template folder exists. Existing files are not queued at startup, only
        // later changes.
        this.startRegistration(templatePath, false);
        // The meta template folder is tried once here without queuing; if it is missing, the
        // background thread keeps retrying every 5 seconds.
        this.registerMetaTemplates(false);
        this.startMetaTemplatePathRegisterThread();
        // setup an event cache so if multiple events come in for the same Path they can be
        // combined into one and only sent to the pool once it's been the max file event delay since
        // the first event occurred
        HashMap<Path, WatchCache> cache = new HashMap<Path, WatchCache>();
        // The process loop blocks waiting for an event on a directory, then processes it, and continues
        // waiting for events
        while(!shutdown) {
            WatchKey key = null;
            try {
                key = getWatchKey(cache);
            } catch (InterruptedException | ClosedWatchServiceException e) {
                // canceled.
                _logger.info(_resources.getString("ConfigurationWatcher.watch.closed", new Object[]{templatePath}));
                return;
            }

            if (key != null) {
                Path path = getPath(key);
                if (path == null) {
                    _logger.error(_resources.getString("ConfigurationWatcher.watch.key.error", new Object[]{key}));
                    continue;
                }
                // add any new events to the cache
                processKeyEvents(cache, key, path);
                // reset the key
                if (metaTemplateKeys.containsKey(key)) {
                    resetMetaTemplateWatchKey(cache, key);
                } else {
                    resetTemplateWatchKey(cache, key);
                }
            }
            // send any cached changes that have exceeded the max allowed time since they were
            // first cached to the pool
            this.processConfigChanges(cache);
        }

        // shutting down, release any resources we can
        this.watcher = null;
        this.pool = null;
        this.templateKeys = null;
        this.metaTemplateKeys = null;
    }

    /**
     * Resets a template WatchKey.  If the resulting key is invalid, attempts to register the template path again.
     *
     * @param cache The pending change cache
     * @param key The WatchKey
     * @return True if the key is still valid
     */
    private boolean resetTemplateWatchKey(HashMap<Path, WatchCache> cache, WatchKey key) {
        boolean valid = key.reset();
        if (!valid) {
            templateKeys.remove(key);
            // An empty template map means the whole template tree is gone. Pending changes are
            // dropped, and the loop blocks, checking every 5 seconds, until the folder reappears;
            // everything is then queued as CREATE.
            if (templateKeys.isEmpty()) {
                // knock, knock.., anyone home? Try to re-register
                _logger.warn(_resources.getString("ConfigurationWatcher.waiting", new Object[]{templatePath}));
                cache.clear();
                this.startRegistration(templatePath, true);
            }
        }
        return valid;
    }

    /**
     * Resets a meta template WatchKey.  If the resulting key is invalid, queues a DELETE_FOLDER change event.
     *
     * @param cache The pending change cache
     * @param key The WatchKey
     * @return True if the key is still valid
     */
    private synchronized boolean resetMetaTemplateWatchKey(HashMap<Path, WatchCache> cache, WatchKey key) {
        boolean valid = key.reset();
        if (!valid) {
            metaTemplateKeys.remove(key);
            // Synchronized with registerMetaTemplates, so this check-and-clear of the flag and its
            // setting by the background thread cannot interleave.
            if (metaTemplateKeys.isEmpty() && this.metaTemplatePath != null && this.metaTemplatePathRegistered) {
                // Clearing the flag lets the background thread register the folder again once it
                // is recreated.
                this.metaTemplatePathRegistered = false;
                // Passed through enqueue, so it becomes UPDATE changes for the dependent child
                // configurations.
                this.enqueue(new ConfigurationChange(ConfigurationChange.ConfigurationChangeType.CONFIGURATION_DELETE_FOLDER,
                         this.metaTemplatePath));
            }
        }
        return valid;
    }

    /**
     * Register the configured meta template directory and sub-directories.
     *
     * @param shouldEnqueue queues CONFIGURATION_CREATE events on all discovered paths
     */
    protected synchronized void registerMetaTemplates(boolean shouldEnqueue)
    {
        if (this.metaTemplatePath != null) {
            // Called from both run() and the background thread; the flag keeps the tree from being
            // registered twice.
            if (!this.metaTemplatePathRegistered && Files.isDirectory(this.metaTemplatePath, LinkOption.NOFOLLOW_LINKS)) {
                this.startRegistration(this.metaTemplatePath, shouldEnqueue);
                this.metaTemplatePathRegistered = true;
            }
            if (!this.metaTemplatePathRegistered) {
                _logger.warn(_resources.getString("ConfigurationWatcher.missing.metatemplatefolder",
                        new Object[]{metaTemplatePath}));
            }
        }
    }

    /**
     * Start a thread that periodically attempts to register the meta template directory
     * while it isn't registered.  If the watcher is shutdown, the thread terminates.
     */
    private void startMetaTemplatePathRegisterThread() {
        if (this.metaTemplatePath != null && this.metaTemplatePathRegisterThread == null) {
            // The thread keeps running after registration succeeds, so a later removal and
            // recreation of the folder is picked up. It notices shutdown within about 5 seconds.
            this.metaTemplatePathRegisterThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        while (!shutdown && metaTemplatePath != null) {
                            registerMetaTemplates(true);
                            TimeUnit.SECONDS.sleep(5);
                        }
                    } catch (InterruptedException ee) {
                        if (_logger.isDebugEnabled()) {
                            _logger.debug("Meta template registration tread interrupted", ee);
                        }
                    } finally {
                        // Cleared on every exit, so isMetaTemplatePathRegisterThreadRunning
                        // reports false once the thread ends.
                        metaTemplatePathRegisterThread = null;
                    }
                }
            });
            this.metaTemplatePathRegisterThread.start();
        }
    }

    public boolean isMetaTemplatePathRegisterThreadRunning() {
        return this.metaTemplatePathRegisterThread != null;
    }

    public boolean isMetaTemplatePathRegistered() {
        return this.metaTemplatePathRegistered;
    }

    /**
     * Waits for a {@link WatchKey} to signal an event.  If there are still pending cached
     * changes, waits at most half the file event delay.
     *
     * @param cache the pending watch cache
     * @return the signaled WatchKey, null if the wait timed out
     * @throws InterruptedException
     */
    private WatchKey getWatchKey(HashMap<Path, WatchCache> cache)
        throws InterruptedException
    {
        WatchKey key;
        // Pending changes are only flushed when the loop wakes, so with pending changes the wait
        // is capped at half the delay; e.g. a 2000 ms delay polls every 1000 ms, so an entry is
        // sent roughly 2000 to 3000 ms after its first event. With nothing pending, or a delay of
        // 0 or less, it blocks until an event or shutdown.
        long delay = getFileEventDelay() / 2L;
        if (!cache.isEmpty() && delay > 0) {
            key = watcher.poll(delay, TimeUnit.MILLISECONDS);
        } else {
            // block indefinitely
            key = watcher.take();
        }
        return key;
    }

    /**
     * Send each expired cached {@link ConfigurationChange} to the {@link ConfigurationExecutor}
     * to queue the execution of the configuration change
     */
    private void processConfigChanges(HashMap<Path, WatchCache> cache) {
        // The explicit iterator allows sent entries to be removed during the iteration.
        Iterator<Path> iter = cache.keySet().iterator();
        while (iter.hasNext()) {
            Path child = iter.next();
            if (cache.get(child).isExpired()) {
                if (_logger.isDebugEnabled()) {
                    _logger.debug("Time to send " + cache.get(child).getChange());
                }
                this.enqueue(cache.get(child).getChange());
                iter.remove();
            } else {
                if (_logger.isDebugEnabled()) {
                    _logger.debug("Not time to send (waiting for next interval): " + cache.get(child).getChange());
                }
            }
        }
    }

    /**
     * Process the events for a signaled {@link WatchKey}.  Events are cached and combined
     * with existing events by their {@link Path} to avoid multiple updates for the same file
     *
     * @param cache cached events
     * @param key the signaled WatchKey
     * @param path the Path of the watched directory that generated the event
     */
    private void processKeyEvents(HashMap<Path, WatchCache> cache,
                                    WatchKey key,
                                    Path path)
    {
        for (WatchEvent<?> event : key.pollEvents()) {
            WatchEvent.Kind kind = event.kind();
            // An overflow carries no path, so the events it stands for are not recovered here.
            if (kind == StandardWatchEventKinds.OVERFLOW) {
                _logger.error(_resources.getString("ConfigurationWatcher.watch.key.overflow.error", new Object[]{event}));
                continue;
            }
            @SuppressWarnings("unchecked")
            WatchEvent<Path> ev = (WatchEvent<Path>)event;
            Path name = ev.context();
            // The event context is a name relative to the watched directory, so it is resolved
            // against the key's path.
            Path child = path.resolve(name);

            WatchCache currentCache = cache.get(child);
            ConfigurationChange currentChange = new ConfigurationChange(getConfigurationChangeType(ev.kind(), child), child);

            if (_logger.isDebugEnabled()) {
                FileTime time = getLastModifiedTime(child);
                _logger.debug("File system WatchEvent " + kind + " path=" + child + " modification time=" + time);
            }

            if (shouldEnqueue(currentChange)) {
                // cache the change
                if (currentCache == null) {
                    currentCache = new WatchCache();
                    cache.put(child, currentCache);
                    if (_logger.isDebugEnabled()) {
                        _logger.debug("Saving cache change:\n\t" + currentChange);
                    }
                } else {
                    if (_logger.isDebugEnabled()) {
                        _logger.debug("Replacing existing cache change:\n\t" + currentCache.getChange()+
                            "\n with latest change:\n\t" + currentChange);
                    }
                }
                // The newest change replaces the older one, so CREATE followed by MODIFY is sent
                // as a single UPDATE, and CREATE followed by DELETE as a DELETE.
                currentCache.setChange(currentChange);
            }
            // A new directory is registered and its current entries queued as CREATE, because
            // files written into it before its key existed produce no events of their own.
            if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
                try {
                    if (Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS)) {
                        registerAll(child, true);
                    }
                } catch (IOException ee) {
                    _logger.error(_resources.getString("ConfigurationWatcher.register.error", new Object[]{child}), ee);
                }
            }
        }
    }

    /**
     * Wait for a path to exist as a directory, then register it to be watched.
     *
     * @param pathToWatch The path to watch
     * @param queueChanges if true CONFIGURATION_CREATE events will be queued for all found paths
     */
    protected void startRegistration(Path pathToWatch, boolean queueChanges)
    {
        try {
            // startup validation, ensure that we can watch the configuration path
            while (!shutdown && !Files.isDirectory(pathToWatch, LinkOption.NOFOLLOW_LINKS)) {
                // wait for the path to be created
                _logger.warn(_resources.getString("ConfigurationWatcher.start.waiting", new Object[]{pathToWatch}));
                TimeUnit.SECONDS.sleep(5);
            }

            // only register if not shut down meanwhile
            if (!shutdown) {
                try {
                    registerAll(pathToWatch, queueChanges);
                } catch (IOException ee) {
                    _logger.error(_resources.getString("ConfigurationWatcher.register.error", new Object[]{pathToWatch}), ee);
                    // A failed registration stops the whole watcher, not just this path.
                    this.shutdown();
                }
            }
        } catch (InterruptedException ee) {
            // sleep interrupted, not an error
            if (_logger.isDebugEnabled()) {
                _logger.debug("Start registration interrupted on " + pathToWatch, ee);
            }
        }
    }


    /**
     * Convert a {@link WatchEvent.Kind} to a {@link ConfigurationChange.ConfigurationChangeType}
     *
     * @param eventKind the file system event kind
     * @param path The path that generated the event
     * @return The matching ConfigurationChangeType
     * @throws {@link IllegalArgumentException} if the event is not known
     */
    private ConfigurationChange.ConfigurationChangeType getConfigurationChangeType(WatchEvent.Kind<Path> eventKind, Path path) {
        if (eventKind == StandardWatchEventKinds.ENTRY_CREATE) {
            return ConfigurationChange.ConfigurationChangeType.CONFIGURATION_CREATE;
        } else if (eventKind == StandardWatchEventKinds.ENTRY_MODIFY) {
            return ConfigurationChange.ConfigurationChangeType.CONFIGURATION_UPDATE;
        } else if (eventKind == StandardWatchEventKinds.ENTRY_DELETE) {
            // if the path is one of the registered template or meta template directories then this is a directory delete change
            if (templateKeys.values().contains(path) || metaTemplateKeys.values().contains(path)) {
                return ConfigurationChange.ConfigurationChangeType.CONFIGURATION_DELETE_FOLDER;
            } else {
                return ConfigurationChange.ConfigurationChangeType.CONFIGURATION_DELETE;
            }
        }
        // Only OVERFLOW reaches here in practice, and processKeyEvents filters it out first.
        throw new IllegalArgumentException("Unknown WatchEvent type" + eventKind);
    }


    /**
     * Cache of {@link WatchEvent}s that have occurred, only a single change per Path is kept
     */
    public class WatchCache {

        private long eventTime;
        private ConfigurationChange change;

        public WatchCache()
        {
            // The time is fixed when the entry is created and setChange never moves it, so the
            // delay counts from the first event for a path. Events at 0 ms and 1500 ms with a 2000
            // ms delay yield one change, the 1500 ms one, sent at 2000 ms or later.
            eventTime = System.currentTimeMillis();
        }

        /**
         * @return the change
         */
        public ConfigurationChange getChange() {
            return change;
        }

        /**
         * @param change the change to set
         */
        public void setChange(ConfigurationChange change) {
            this.change = change;
        }

        /**
         * @return true if the event has exceeded the max file event max delay time period
         */
        public boolean isExpired()
        {
            // Reads the outer delay on every call, so changing it affects entries already cached.
            return System.currentTimeMillis() >= eventTime + getFileEventDelay();
        }

        @Override
        public String toString() {
            return "WatchCache(" + eventTime + "): " + change;
        }
    }


}
