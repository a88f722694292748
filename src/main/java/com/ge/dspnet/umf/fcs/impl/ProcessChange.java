/*
 * Turns file system changes under a configuration root into messages for registered clients, sent
 * through the topic writer. handleChange dispatches on the change type. Template file changes and
 * template folder deletions are mapped onto folders under "registration", where each *.cfg file is
 * named by a client UUID and receives its own message built by the helper. A new registration file
 * gets a CREATE for every file in the matching template folder and is then staged through the Git
 * worker. Each registration folder keeps a ".templates" list of its template files, which folder
 * deletions read back. Handlers log failures instead of throwing them.
 */
package com.ge.dspnet.umf.fcs.impl;

import com.ge.dspnet.umf.core.api.CoreException;
import com.ge.dspnet.umf.core.api.ITopicWriter;
import com.ge.dspnet.umf.core.api.internal.FcsConfigOperationType;
import com.ge.dspnet.umf.core.api.internal.IFcsHelper;
import com.ge.predixmachine.fcs.commons.config.CustomPropertiesConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles the processing the configuration change. The configuration is read from the
 * file system and placed in a byte array. The IFcsHelper class generates the required header and
 * body to push the configuration information over the ITopicWriter implementation.
 */
public class ProcessChange {

    private static UmfFcsResources _resources = UmfFcsResources.getInstance();
    static protected Logger _logger = LoggerFactory.getLogger(ProcessChange.class);

    /**
     * Root under which "templates" and "registration" are resolved. All path arithmetic compares
     * name counts against these two folders, so changed paths must lie below this root in the same
     * absolute form.
     */
    private Path fscRoot;
    private ITopicWriter configWriter;
    private IFcsHelper fcsHelper;
    /**
     * May be null, in which case a registration sends its messages but is not staged in Git.
     */
    private GitWorker gitWorker;
    /**
     * Bare file names, matched only against getFileName(), so an entry such as "x.cfg" is skipped
     * at any depth of a template folder.
     */
    private Set<String> ignoreFiles;

    /**
     * Constructor for initializing this class
     *
     * @param fscRoot the file system configuration file root
     * @param configWriter the topic writer implementation for sending configuration messages
     * @param fcsHelper the helper object for generating configuration messages
     * @param gitWorker the Git worker used to add registrations, may be null
     * @param ignoreTokens the comma separated string of files to ignore
     */
    public ProcessChange(Path fscRoot,
                         ITopicWriter configWriter,
                         IFcsHelper fcsHelper,
                         GitWorker gitWorker,
                         String ignoreTokens) {
        this.fscRoot = fscRoot;
        this.configWriter = configWriter;
        this.fcsHelper = fcsHelper;
        this.gitWorker = gitWorker;

        this.ignoreFiles = new HashSet<String>();
        // A null token string leaves the set empty. "a.cfg, b.cfg" gives {"a.cfg", "b.cfg"},
        // because StringTokenizer drops empty tokens between commas and trim removes the spaces.
        if (ignoreTokens != null) {
            StringTokenizer st = new StringTokenizer(ignoreTokens, ",");
            while (st.hasMoreTokens()) {
                ignoreFiles.add(st.nextToken().trim());
            }
        }
    }

    /**
     * Processes the configuration change.
     *
     * @param change the configuration change
     */
    public void handleChange(ConfigurationChange change) {

        // Create, update and delete of a single file share one path; each handler catches and logs
        // its own failures, so nothing escapes this method.
        switch (change.getType()) {
            case CONFIGURATION_CREATE:
            case CONFIGURATION_UPDATE:
            case CONFIGURATION_DELETE:
                handleFileChange(change);
                break;
            case CONFIGURATION_DELETE_FOLDER:
                handleFolderDelete(change);
                break;
            case CONFIGURATION_REGISTER:
                handleRegister(change);
                break;
            case CONFIGURATION_ERROR:
                handleError(change);
                break;
            default:
                _logger.error("Change not supported: " + change);
                break;
        }

    }

    /**
     * Maps the folders of a changed template path onto "registration" and returns the deepest one
     * that exists, or null. With root /sw/fcs (templates has 3 names) and the file
     * /sw/fcs/templates/a/b/x.cfg (6 names), it tries registration/a/b (subpath 3..5) and then
     * registration/a (subpath 3..4).
     */
    private Path findRegistratedPath(Path changedPath, Path templatePath) {

        Path registrationPath = this.fscRoot.resolve("registration");

        // Resolve path to see if registration exists
        // for every sub path sequentially until registration found
        int subPathBeginIndex = templatePath.getNameCount();
        // File.isDirectory() is false for a path that no longer exists, so a deleted folder is
        // treated like a file and its own name is dropped.
        int subPathEndIndex =
                changedPath.toFile().isDirectory() ? changedPath.getNameCount() : (changedPath
                        .getNameCount() - 1); // skip last file
        // Stops before end equals begin, because subpath rejects an empty range and would throw
        // IllegalArgumentException.
        for (; subPathEndIndex > subPathBeginIndex; subPathEndIndex--) {
            Path subPath = changedPath.subpath(subPathBeginIndex, subPathEndIndex);
            Path registratedPath = registrationPath.resolve(subPath);
            if (Files.exists(registratedPath)) {
                return registratedPath;
            }
        }
        return null;
    }

    /**
     * Retrieves the change and writes the body to a byte array.
     *
     * @param change the configuration change
     */
    private void handleFileChange(ConfigurationChange change) {
        try {

            int count = change.getPath().getNameCount();
            // A change must sit in a sub folder of templates. With templates at 3 names,
            // /sw/fcs/templates/x.cfg has 4 names, 3 >= 3 holds, and the change is rejected.
            Path templatePath = fscRoot.resolve("templates");

            // check if the changed file is in sub folder inside of /templates
            if (templatePath.getNameCount() >= (count - 1)) {
                _logger.error(_resources.getString("ProcessChange.no.match.error", change));
                return;
            }

            // Resolve path to see if registration exists and keep looking at next sub path
            // till registration found or confirm no registration end up with NULL registration path
            Path registrationPath = findRegistratedPath(change.getPath(), templatePath);
            // No registration folder lies on the path, so there are no clients. Nothing is sent,
            // and on create or delete the .templates list is not rewritten either.
            if (registrationPath == null) {
                if (_logger.isDebugEnabled()) {
                    _logger.debug("No registered clients for template change: " + change);
                }
                return;
            }

            // the template list only changes on create or delete
            if (change.getType() != ConfigurationChange.ConfigurationChangeType.CONFIGURATION_UPDATE) {
                // Create and delete rewrite the .templates list of the registration folder from its
                // template folder before any client is told. An update leaves the list as it is.
                writeListOfTemplatesFile(templatePath.resolve(fscRoot.resolve("registration").relativize(registrationPath)),
                        registrationPath);
            }

            // Each *.cfg in the matched folder is one client whose base name must parse as a UUID.
            // A non-UUID name makes UUID.fromString throw; the outer catch logs it, and later
            // clients in the folder get no message.
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(registrationPath, "*.cfg")) {
                for (Path entry : stream) {
                    String filename = entry.getFileName().toString();
                    UUID umfId =
                            UUID.fromString(filename.substring(0, filename.lastIndexOf('.')));

                    CustomPropertiesConfiguration configuration = null;
                    // The operation is the same for every client, but it is mapped inside the
                    // loop. Only create, update and delete reach here, so the CoreException branch
                    // is not taken.
                    FcsConfigOperationType fcsConfigOperationType =
                            getFcsConfigOperationType(change.getType());

                    // With meta templates off, configuration stays null and the message is built
                    // with null content bytes.
                    if (MetaTemplateIncludeMap.getInstance().isMetaTemplateEnabled()) {
                        if ((fcsConfigOperationType == FcsConfigOperationType.CREATE)
                                || (fcsConfigOperationType == FcsConfigOperationType.UPDATE)) {
                            // Loads the changed template file itself, once per client. For a name
                            // not ending in ".cfg" this yields null.
                            configuration = loadConfiguration(this.fscRoot, change.getPath());
                        } else if (fcsConfigOperationType == FcsConfigOperationType.DELETE) {
                            // On delete, the changed path is dropped from the shared include map.
                            // This repeats for every client in the folder.
                            MetaTemplateIncludeMap
                                    .getInstance()
                                    .getIncludeInfoMap()
                                    .removeChild(change.getPath(), true);
                        }
                    }
                    Object config =
                            fcsHelper.getConfigurationMessage(umfId,
                                    fcsConfigOperationType,
                                    change.getPath(),
                                    configurationToBytes(configuration),
                                    null);

                    if (_logger.isDebugEnabled()) {
                        _logger.debug("Writing message config: " + config);
                    }

                    configWriter.write(config);
                    configWriter.flush();
                }
            } catch (DirectoryIteratorException ex) {
                // Unwraps the IOException that the directory iterator had to wrap, so the outer
                // catch logs it like any other failure.
                throw ex.getCause();
            } catch (ConfigurationException ce) {
                // A load failure ends the client loop for this change. It is logged with the file
                // path instead of the whole change.
                String emsg =
                        _resources.getString("ProcessChange.load.config.error", change.getPath());
                _logger.error(emsg, ce);
            }
        } catch (Exception ee) {
            String emsg = _resources.getString("ProcessChange.push.change.error", change);
            _logger.error(emsg, ee);
        }
    }

    /**
     * Only ".cfg" files are loaded, into a CustomPropertiesConfiguration bound to the shared
     * include map. A "com.ge.dspnet.umf.publish…" file keeps publish properties and excludes
     * subscribe ones, a "com.ge.dspnet.umf.subscribe…" file does the reverse, and any other .cfg
     * file gets null for both prefixes.
     */
    protected CustomPropertiesConfiguration loadConfiguration(Path fcsRoot, Path configFile)
            throws ConfigurationException {
        String fileName = configFile.getFileName().toString();
        if (fileName.endsWith(".cfg")) {
            String propPrefix = null;
            String excludePropPrefix = null;
            if (fileName.startsWith("com.ge.dspnet.umf.publish")) {
                propPrefix = "com.ge.dspnet.umf.publish";
                excludePropPrefix = "com.ge.dspnet.umf.subscribe";
            } else if (fileName.startsWith("com.ge.dspnet.umf.subscribe")) {
                propPrefix = "com.ge.dspnet.umf.subscribe";
                excludePropPrefix = "com.ge.dspnet.umf.publish";
            }
            CustomPropertiesConfiguration config =
                    new CustomPropertiesConfiguration(MetaTemplateIncludeMap
                            .getInstance()
                            .getIncludeInfoMap(),
                            true,
                            true,
                            propPrefix,
                            excludePropPrefix);
            config.load(configFile.toFile());
            return config;
        }
        // Non-.cfg files produce null, which configurationToBytes passes on as null bytes.
        return null;
    }

    /**
     * Null in, null out. Otherwise the configuration is saved in properties format into an
     * in-memory buffer and returned as its bytes.
     */
    protected byte[] configurationToBytes(PropertiesConfiguration config)
            throws ConfigurationException {
        if (config == null) {
            return null;
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        config.save(output);
        return output.toByteArray();
    }

    /**
     * Handles folder deletion: reads the .templates lists below the registration path and pushes a
     * delete for every affected template to the registered clients.
     * 
     * @param change the configuration change
     */
    private void handleFolderDelete(ConfigurationChange change) {
        try {
            int count = change.getPath().getNameCount();
            Path templatePath = fscRoot.resolve("templates");
            // registrationPath = /registration to list all templates from registration sub folder
            Path registrationPath;
            // template path to list folders from invoked registrartion path if template name deleted
            // /sw/fcs/registration/{folder-name}/.. or
            // /sw/fcs/registration/{folder-name}/{subfolder-name}/...
            if (templatePath.getNameCount() >= count) {
                registrationPath = fscRoot.resolve("registration");
            } else {
                registrationPath = findRegistratedPath(change.getPath(), templatePath);
            }
            // Checks existence again, because the registration root is chosen without
            // findRegistratedPath's check.
            if (registrationPath == null || !Files.exists(registrationPath)) {
                if (_logger.isDebugEnabled()) {
                    _logger.debug("No registered clients for template change: " + change);
                }
                return;
            }

            // list the directories holding a .templates file
            final List<Path> templateListArray = new ArrayList<Path>();
            // Collects the starting folder and every nested folder that holds a ".templates" list.
            Files.walkFileTree(registrationPath, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes attrs)
                        throws IOException {
                    if (Files.exists(path.resolve(".templates"))) {
                        templateListArray.add(path);
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
            if (templateListArray.size() <= 0) {
                // no template registered;
                return;
            }

            int subPathBeginIndex = registrationPath.getNameCount();
            int subPathEndIndex = count;
            // True when the deleted folder lies below the registration folder's depth. Example:
            // registration/a (4 names) and the deleted /sw/fcs/templates/a/b (5 names) give
            // subFolder "b", whose entries in the ".templates" of registration/a look like
            // "b/x.cfg".
            boolean isDeleteSubFolder = subPathBeginIndex < subPathEndIndex;

            for (Path registrationTemplateList : templateListArray) {

                Path templateFile = registrationTemplateList.resolve(".templates");

                List<String> deletedFiles;
                // The sub folder case deletes only the matching entries and leaves the .templates
                // file as it is. The root case deletes every entry and removes the list file.
                if (isDeleteSubFolder) {
                    deletedFiles = new ArrayList<String>();
                    // path to list sub folders from where the template should be removed
                    // /sw/fcs/registration/{folder-name}/{subfolder-name}/
                    Path subFolder = change.getPath().subpath(subPathBeginIndex, subPathEndIndex);
                    List<String> allFiles =
                            Files.readAllLines(templateFile, Charset.defaultCharset());
                    // start to compare and filter then give it for delete
                    for (String file : allFiles) {
                        // Compared by whole names, so "bus10/x.cfg" is not below the folder "bus1".
                        if (Paths.get(file).startsWith(subFolder)) {
                            deletedFiles.add(file);
                        }
                    }
                } else {
                    // read all the lines and delete the file
                    deletedFiles = Files.readAllLines(templateFile, Charset.defaultCharset());
                    // delete the file if exists
                    Files.deleteIfExists(templateFile);
                }
                // Sends deletes for this folder's entries before the next list is read, so a
                // failure here stops the remaining folders.
                pushDeleteToAllRegistered(registrationTemplateList, deletedFiles);
            }

        } catch (Exception ee) {
            String emsg = _resources.getString("ProcessChange.push.change.error", change);
            _logger.error(emsg, ee);
        }
    }

    /**
     * Pushes a delete for the given templates to every client registered in the folder.
     * 
     * @param registrationPath the registration folder holding the client .cfg files
     * @param templates the template files to delete, relative to the registration folder
     * @throws Exception in case of an error reading the folder or writing the messages
     */
    private void pushDeleteToAllRegistered(Path registrationPath, List<String> templates)
            throws Exception {
        Path registrationRootPath = fscRoot.resolve("registration");
        Path templateRootPath = fscRoot.resolve("templates");
        // For every client, one DELETE message per template entry, so a folder with 2 clients and
        // 3 entries sends 6 messages.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(registrationPath, "*.cfg")) {
            for (Path entry : stream) {
                String filename = entry.getFileName().toString();
                UUID umfId = UUID.fromString(filename.substring(0, filename.lastIndexOf('.')));
                for (String template : templates) {
                    // The entry is resolved under the registration folder, and the message carries
                    // this registration-side path. For registration/a and "b/x.cfg",
                    // configFilePath is a/b/x.cfg, so the include map drops
                    // /sw/fcs/templates/a/b/x.cfg.
                    Path templatePath = registrationPath.resolve(template);
                    Path configFilePath =
                            templatePath.subpath(registrationRootPath.getNameCount(),
                                    templatePath.getNameCount());
                    if (MetaTemplateIncludeMap.getInstance().isMetaTemplateEnabled()) {
                        MetaTemplateIncludeMap
                                .getInstance()
                                .getIncludeInfoMap()
                                .removeChild(templateRootPath.resolve(configFilePath), true);
                    }
                    Object config =
                            fcsHelper.getConfigurationMessage(umfId,
                                    FcsConfigOperationType.DELETE,
                                    templatePath,
                                    null);

                    if (_logger.isDebugEnabled()) {
                        _logger.debug("Writing message config: " + config);
                    }
                    configWriter.write(config);
                    configWriter.flush();
                }
            }
        } catch (DirectoryIteratorException ex) {
            // Unwraps the iterator's IOException for the caller's catch.
            throw ex.getCause();
        }
    }

    /**
     * Processes the registration.
     *
     * @param change the configuration change
     */
    private void handleRegister(ConfigurationChange change) {
        try {
            String filename = change.getPath().getFileName().toString();
            // The client id comes from the registration file name before any path check, so a
            // non-UUID name ends in the catch-all log.
            UUID umfId = UUID.fromString(filename.substring(0, filename.lastIndexOf('.')));
            Path registrationTemplateList = change.getPath().getParent().resolve(".templates");

            Path registrationPath = fscRoot.resolve("registration");

            // The registration file must sit in a sub folder: /sw/fcs/registration/<uuid>.cfg has
            // 4 names, and 3 >= 3 rejects it.
            int count = change.getPath().getNameCount();

            // check if the changed file is in sub folder inside of /registration
            if (registrationPath.getNameCount() >= (count - 1)) {
                _logger.error(_resources.getString("ProcessChange.no.match.error", change));
                return;
            }

            // sub path without the registration file name
            Path subPath = change.getPath().subpath(registrationPath.getNameCount(), (count - 1));
            Path templatePath = fscRoot.resolve("templates").resolve(subPath);
            // With no matching template folder, the client is told by an ERROR message, any old
            // .templates list is removed, and nothing is staged in Git.
            if (!Files.exists(templatePath)) {
                String errorMsg =
                        _resources.getString("ProcessChange.no.template.error", templatePath);
                Object errorMsgObject = getConfigOperationErrorMessage(umfId, errorMsg);
                if (_logger.isDebugEnabled()) {
                    _logger.debug("Writing message config: " + errorMsgObject);
                }
                configWriter.write(errorMsgObject);
                configWriter.flush();
                Files.deleteIfExists(registrationTemplateList);
            } else {
                // An existing list is kept, so registering a second client in the same folder does
                // not refresh it.
                if (!Files.exists(registrationTemplateList)) {
                    writeListOfTemplatesFile(templatePath, change.getPath().getParent());
                }
                final List<Path> files = new ArrayList<Path>();
                // list the files using walkFileTree
                try {
                    // Gathers every non-ignored file under the template folder, including nested
                    // sub folders.
                    Files.walkFileTree(templatePath, new SimpleFileVisitor<Path>() {
                        @Override
                        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                                throws IOException {
                            if (!attrs.isDirectory()
                                    && (!ignoreFiles.contains(file.getFileName().toString()))) {
                                files.add(file);
                            }
                            return FileVisitResult.CONTINUE;
                        }
                    });
                } catch (IOException e) {
                    // Files collected before the walk failed are still sent below.
                    String emsg = _resources.getString("ProcessChange.walk.file.tree.error");
                    _logger.error(emsg, e);
                }

                for (Path entry : files) {
                    // isFile() checks disk again, so a file removed since the walk is skipped.
                    if (!ignoreFiles.contains(entry.getFileName().toString()) && entry.toFile().isFile()) {
                        // build and send message for init config
                        try {
                            CustomPropertiesConfiguration configuration = null;
                            if (MetaTemplateIncludeMap.getInstance().isMetaTemplateEnabled()) {
                                configuration = loadConfiguration(this.fscRoot, entry);
                            }
                            Object config =
                                    fcsHelper.getConfigurationMessage(umfId,
                                            FcsConfigOperationType.CREATE,
                                            entry,
                                            configurationToBytes(configuration),
                                            null);
                            if (_logger.isDebugEnabled()) {
                                _logger.debug("Writing message config: " + config);
                            }
                            configWriter.write(config);
                            configWriter.flush();
                        } catch (ConfigurationException ce) {
                            String emsg = _resources.getString("ProcessChange.load.config.error", entry);
                            _logger.error(emsg, ce);
                        }
                    }
                }
                // register the client in git directory
                if (gitWorker != null) {
                    gitWorker.commitRegistration(change.getPath());
                }
            }
        } catch (Exception ee) {
            String emsg = _resources.getString("ProcessChange.push.change.error", change);
            _logger.error(emsg, ee);
        }
    }

    /**
     * Builds an ERROR message with no path and one property, "fcs.errorMessage".
     */
    private Object getConfigOperationErrorMessage(UUID umfId, String errorMsg) {
        Properties error = new Properties();
        error.put("fcs.errorMessage", errorMsg);
        return fcsHelper.getConfigurationMessage(umfId, FcsConfigOperationType.ERROR, null, error);
    }

    /**
     * The client id comes from the changed file's name, and the change's own error text is sent to
     * it.
     */
    private void handleError(ConfigurationChange change) {
        try {
            String filename = change.getPath().getFileName().toString();
            UUID umfId = UUID.fromString(filename.substring(0, filename.lastIndexOf('.')));
            Object config = getConfigOperationErrorMessage(umfId, change.getError());

            if (_logger.isDebugEnabled()) {
                _logger.debug("Writing message config: " + config);
            }

            configWriter.write(config);
            configWriter.flush();

        } catch (Exception ee) {
            String emsg = _resources.getString("ProcessChange.push.change.error", change);
            _logger.error(emsg, ee);
        }
    }

    /**
     * Register and folder deletion have no operation type here, so they reach the default and
     * throw a CoreException.
     */
    private FcsConfigOperationType getFcsConfigOperationType(ConfigurationChange.ConfigurationChangeType type)
            throws CoreException {
        FcsConfigOperationType operationType = null;

        switch (type) {
            case CONFIGURATION_CREATE:
                operationType = FcsConfigOperationType.CREATE;
                break;
            case CONFIGURATION_UPDATE:
                operationType = FcsConfigOperationType.UPDATE;
                break;
            case CONFIGURATION_DELETE:
                operationType = FcsConfigOperationType.DELETE;
                break;
            case CONFIGURATION_ERROR:
                operationType = FcsConfigOperationType.ERROR;
                break;
            default:
                throw new CoreException("Unknown FcsConfigOperationType mapping for " + type);

        }
        return operationType;
    }

    /**
     * Writes the relative paths of all non-ignored regular files under the template folder into
     * registration/.templates. For templates/a containing b/x.cfg, the line is "b/x.cfg", using
     * the platform separator.
     */
    private void writeListOfTemplatesFile(Path templates, Path registration) throws IOException {

        // list the files using walkFileTree
        final List<String> files = new ArrayList<String>();
        // Name count of the template folder, cut off from each visited file to make it relative.
        final int subPathBeginIndex = templates.getNameCount();
        try {
            Files.walkFileTree(templates, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                        throws IOException {
                    // build path from template folder to the file
                    if (!ignoreFiles.contains(file.getFileName().toString())
                            && (attrs.isRegularFile())) {
                        int subPathEndIndex = file.getNameCount();
                        Path subPath = file.subpath(subPathBeginIndex, subPathEndIndex);
                        files.add(subPath.toString());
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            String emsg = _resources.getString("ProcessChange.walk.file.tree.error");
            _logger.error(emsg, e);
        }
        // The list is written even after a failed walk, so it may be partial. TRUNCATE_EXISTING
        // makes it replace any older list completely, and an empty folder gives an empty file.
        if (_logger.isDebugEnabled()) {
            _logger.debug("Writing template list to path " + registration + " with files: " + files);
        }
        // save the list into hidden file called .templates
        Files.write(registration.resolve(".templates"), files, Charset.defaultCharset(),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                StandardOpenOption.TRUNCATE_EXISTING);
    }
}
