package com.ge.dspnet.umf.fcs.rest.util;

import com.ge.dspnet.umf.fcs.impl.UmfFcsResources;
import com.ge.dspnet.umf.fcs.rest.FcsConfigException;
import com.ge.dspnet.umf.fcs.rest.FcsConfigHelper;
import com.ge.dspnet.umf.fcs.rest.FcsMetatypeManager;
import com.ge.dspnet.umf.fcs.rest.json.FcsJsonSchemaConverter;
import com.ge.dspnet.umf.fcs.rest.model.BusConfigurationModel;
import com.ge.dspnet.umf.fcs.rest.model.ConfigValidationError;
import com.ge.dspnet.umf.fcs.rest.model.ConfigurationModel;
import com.ge.dspnet.umf.fcs.rest.model.ConfigurationNode;
import com.ge.dspnet.umf.fcs.rest.model.ConfigurationType;
import com.ge.dspnet.umf.fcs.rest.model.Node;
import com.ge.dspnet.umf.fcs.rest.model.NodeType;
import com.ge.dspnet.umf.fcs.rest.model.metatype.MetatypeOcd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import javax.ws.rs.core.HttpHeaders;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

/**
 * Utility class for the FCS service implementation class (FcsRestImpl).
 */
public class FcsConfigUtil {

    /**
     * A folder name starts with a word character and may contain spaces and hyphens, but no dots
     * or slashes, and it may not end in whitespace. For example "my bus-1" matches, while "my bus
     * " and "-bus" do not.
     */
    public static final Pattern FOLDER_NAME_PATTERN = Pattern.compile("^[\\w]+(?:([\\w\\s-]*)([\\w-]+)|([\\w-]*))$");    //TODO - allowed chars?
    /**
     * Same rule as folder names, except dots are also allowed inside the name, as in
     * "app.settings.cfg". The character just before ".cfg" must be a word character or a hyphen.
     */
    public static final Pattern CONFIG_FILE_NAME_PATTERN = Pattern.compile("^[\\w]+(?:([\\w\\s\\.-]*)([\\w-]+)|([\\w-]*))\\.cfg$");  //TODO - allowed chars?

    /**
     * Only the exact name "T.cfg" matches, where T is the type string. Any dots in T are escaped,
     * so they match literal dots only.
     */
    public static final Pattern ENDPOINT_CONFIG_FILE_NAME_PATTERN = Pattern.compile(
            "^" + ConfigurationType.ENDPOINT_CONFIG.toString().replace(".", "\\.") + "\\.cfg$");

    /**
     * Matches "T.cfg", "T-2.cfg" and "T2.cfg". A hyphen is accepted only when at least one word
     * character follows it, so "T-.cfg" does not match.
     */
    public static final Pattern PUBLISH_CONFIG_FILE_NAME_PATTERN = Pattern.compile(
            "^" + ConfigurationType.PUBLISH_CONFIG.toString().replace(".", "\\.") +
                    "(?:([-]*)(\\w+)|(\\w*))\\.cfg$");

    /**
     * Same shape as the publish pattern, applied to the subscribe type string.
     */
    public static final Pattern SUBSCRIBE_CONFIG_FILE_NAME_PATTERN = Pattern.compile(
            "^" + ConfigurationType.SUBSCRIBE_CONFIG.toString().replace(".", "\\.") +
                    "(?:([-]*)(\\w+)|(\\w*))\\.cfg$");

    /**
     * Same shape as the publish pattern; getUniqueConfigFileName numbers route files against it.
     */
    public static final Pattern ROUTE_CONFIG_FILE_NAME_PATTERN = Pattern.compile(
            "^" + ConfigurationType.BUS_BRIDGE_ROUTE_CONFIG.toString().replace(".", "\\.") +
                    "(?:([-]*)(\\w+)|(\\w*))\\.cfg$");

    /**
     * Field key for the route name.
     */
    public static final String ROUTE_NAME_PROP_KEY = "com.ge.dspnet.umf.busbridge.route.name";

    /**
     * The main resources instance.
     */
    public static UmfFcsResources _resources = UmfFcsResources.getInstance();

    /**
     * Extracts the Locale from the HTTP request headers.
     * @param httpHeaders the HTTP headers.
     * @return the Locale from the HTTP request headers if any, otherwise the default Locale.
     */
    public static Locale getLocale(HttpHeaders httpHeaders) {
        Locale locale = null;
        // Only the first accepted language is used. A null or empty list falls back to the JVM
        // default locale.
        List<Locale> acceptableLocales = httpHeaders.getAcceptableLanguages();
        if (acceptableLocales != null && !acceptableLocales.isEmpty()) {
            locale = acceptableLocales.get(0);
        }
        if(locale == null) {
            locale = Locale.getDefault(); 
        }
        return locale;
    }

    /**
     * Loads configuration or other properties from the given file.
     * @param propertiesFile the file with the properties.
     * @return non-null Properties.
     * @throws IOException if an I/O error occurs.
     */
    public static Properties loadPropertiesFile(File propertiesFile) throws FileNotFoundException, IOException {
        // Properties.load(InputStream) reads ISO 8859-1, so other characters must be stored as
        // Unicode escapes in the file.
        Properties properties = new Properties();
        FileInputStream inputStream = null;
        try {
            // A missing file surfaces here as FileNotFoundException. The finally block closes the
            // stream even when load() fails.
            inputStream  = new FileInputStream(propertiesFile);
            properties.load(inputStream);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
        return properties;
    }

    /**
     * Loads folder metadata (display name, description) for the given folder.
     * @param folderPath the folder path.
     * @return non-null folder metadata Properties.
     * @throws IOException if an I/O error occurs.
     */
    public static Properties loadFolderMetadata(Path folderPath) throws IOException {
        // A folder without a ".foldermetadata" file yields empty Properties rather than an error.
        File metadataFile = folderPath.resolve(".foldermetadata").toFile();
        return loadProperties(metadataFile);
    }
    
    /**
     * Loads properties from the given Properties file.
     * @param file the Properties file.
     * @return non-null Properties.
     * @throws FileNotFoundException if an I/O error occurs.
     * @throws IOException if an I/O error occurs.
     */
    private static Properties loadProperties(File file) throws FileNotFoundException, IOException {
        if (file != null && file.exists()) {
            return loadPropertiesFile(file);
        }
        return new Properties();
    }

    /**
     * Creates or updates given metadata for the given folder in a properties file below the folder.
     * @param metadataProperties the properties representing the given metadata.
     * @param folderPath the path of the folder to create or update the metadata for.
     * @throws IOException if an I/O error ocurs.
     */
    public static void createOrUpdateFolderMetadata(Properties metadataProperties, Path folderPath) throws IOException {
        // first, load existing metadata
        Properties existingProperties = loadFolderMetadata(folderPath);
        
        // set/overwrite given properties
        existingProperties.putAll(metadataProperties);
        
        // write updated properties
        writeProperties(existingProperties, new File(folderPath.resolve(".foldermetadata").toString()), "Folder metadata");
    }

    /**
     * Writes the given properties to the given file.
     * @param properties the properties.
     * @param propertiesFile the output file.
     * @param propertiesHeader the properties header.
     * @throws IOException if an I/O error occurs.
     */
    public static void writeProperties(Properties properties, File propertiesFile, String propertiesHeader) throws IOException {
        // FileOutputStream creates or truncates the file before store() runs, so the old content
        // is lost even if writing fails. store() also adds a timestamp comment after the header.
        FileOutputStream outputFile = new FileOutputStream(propertiesFile);
        try {
            properties.store(outputFile, propertiesHeader);
        } finally {
            outputFile.close();
        }
    }

    /**
     * Creates an error object with the given data and logs it at the error level.
     * @param logger the logger to use.
     * @param cause the causing exception (can be null).
     * @param errorCode the error code.
     * @param errorDescriptionKey the key for the error description.
     * @param msgKey the resources key for a more detailed error message.
     * @param args the resources lookup arguments.
     * @return non-null FcsConfigException
     */
    public static FcsConfigException createException(Logger logger, Throwable cause, int errorCode,
            String errorDescriptionKey, String msgKey, Object... args) {
        // The message is logged at error level on every call, whether or not the caller throws the
        // returned exception.
        String description = _resources.getString(errorDescriptionKey);
        String errorMsg = _resources.getString(msgKey, args);
        logger.error(errorMsg);
        return new FcsConfigException(errorCode, description, errorMsg, cause);
    }

    /**
     * Creates an UNEXPECTED exception.
     * @param logger the logger to use.
     * @param cause the causing exception.
     * @param msgKey the resources key for the error message.
     * @param name the name of the items involved.
     * @return non-null FcsConfigException
     */
    public static FcsConfigException createUnexpectedErrorException(Logger logger, Throwable cause, String msgKey,
            Object... name) {
        // Each wrapper pairs a code with its description key, e.g. 1001 with
        // "FcsRestImpl.error.1001.description".
        return createException(logger, cause, FcsConfigException.ERROR_CODE_UNEXPECTED, "FcsRestImpl.error.1001.description",
                msgKey, name);
    }

    /**
     * Creates an INVALID_NAME exception.
     * @param logger the logger to use.
     * @param cause the causing exception (can be null).
     * @param msgKey the resources key for the error message.
     * @param name the name of the items involved.
     * @return non-null FcsConfigException
     */
    public static FcsConfigException createInvalidNameException(Logger logger, Throwable cause, String msgKey,
            Object... name) {
        return createException(logger, cause, FcsConfigException.ERROR_CODE_INVALID_NAME,
                "FcsRestImpl.error.1003.description", msgKey, name);
    }

    /**
     * Creates a FILE_MISSING exception.
     * @param logger the logger to use.
     * @param cause the causing exception (can be null).
     * @param msgKey the resources key for the error message.
     * @param name the name of the items involved.
     * @return non-null FcsConfigException
     */
    public static FcsConfigException createFileMissingException(Logger logger, Throwable cause, String msgKey,
            Object... name) {
        return createException(logger, cause, FcsConfigException.ERROR_CODE_NO_SUCH_FILE,
                "FcsRestImpl.error.1002.description", msgKey, name);
    }

    /**
     * Creates a NAME_CONFLICT exception.
     * @param logger the logger to use.
     * @param cause the causing exception (can be null).
     * @param msgKey the resources key for the error message.
     * @param name the name of the items involved.
     * @return non-null FcsConfigException
     */
    public static FcsConfigException createNameConflictException(Logger logger, Throwable cause, String msgKey,
            Object... name) {
        return createException(logger, cause, FcsConfigException.ERROR_CODE_NAME_CONFLICT,
                "FcsRestImpl.error.1004.description", msgKey, name);
    }

    /**
     * Creates an INVALID_CONFIG_TYPE exception.
     * @param logger the logger to use.
     * @param msgKey the resources key for the error message.
     * @param name the name of the items involved.
     * @return non-null FcsConfigException
     */
    public static FcsConfigException createInvalidConfigTypeException(Logger logger, String msgKey,
            Object... name) {
        return createException(logger, null, FcsConfigException.ERROR_CODE_INVALID_CONFIG_TYPE,
                "FcsRestImpl.error.1005.description", msgKey, name);
    }

    /**
     * Creates an INVALID_CONFIG_MODEL exception.
     * @param logger the logger to use.
     * @return non-null FcsConfigException
     */
    public static FcsConfigException createInvalidConfigModelException(Logger logger) {
        return createException(logger, null, FcsConfigException.ERROR_CODE_INVALID_CONFIG_MODEL,
                "FcsRestImpl.error.1006.description", "FcsRestImpl.config.invalid.model.error");
    }

    /**
     * Creates an INVALID_CONFIG_PROPERTIES exception.
     * @param logger the logger to use.
     * @return non-null FcsConfigException
     */
    public static FcsConfigException createInvalidConfigPropertiesException(Logger logger) {
        return createException(logger, null, FcsConfigException.ERROR_CODE_INVALID_CONFIG_PROPERTIES,
                "FcsRestImpl.error.1021.description", "FcsRestImpl.error.validation.failed");
    }

    /**
     * Creates a configuration validation error object with the given data and logs the error at the error level.
     * @param errorCode the error code.
     * @param propertyKey the key of the invalid property.
     * @param logger the logger to use.
     * @return non-null ConfigValidationError
     */
    public static ConfigValidationError createConfigurationValidationError(int errorCode, String propertyKey, Logger logger) {
        // The description key is built from the code, so 1023 reads
        // "FcsRestImpl.error.1023.description". Every code passed in needs such a resource entry.
        String description = _resources.getString("FcsRestImpl.error." + errorCode + ".description");
        logger.error(description + ": " + propertyKey);
        return new ConfigValidationError(errorCode, propertyKey, description);
    }
    
    /**
     * @return the configuration type matching the given file name. If the given file name does not
     * represent a configuration file then null is returned.
     */
    public static ConfigurationType getConfigType(String fileName) {
        // The ".cfg" check is case-sensitive. Any other name is not a configuration file and
        // yields null.
        if (StringUtils.isEmpty(fileName) || !fileName.endsWith(".cfg")) {
            return null;
        }
        else if (fileName.contains(ConfigurationType.ENDPOINT_CONFIG.toString())) {
            return ConfigurationType.ENDPOINT_CONFIG;
        }
        else if (fileName.contains(ConfigurationType.BUS_BRIDGE_ROUTE_CONFIG.toString())) {
            return ConfigurationType.BUS_BRIDGE_ROUTE_CONFIG;
        }
        else if (fileName.contains(ConfigurationType.PUBLISH_CONFIG.toString())) {
            return ConfigurationType.PUBLISH_CONFIG;
        }
        else if (fileName.contains(ConfigurationType.SUBSCRIBE_CONFIG.toString())) {
            return ConfigurationType.SUBSCRIBE_CONFIG;
        }
        return ConfigurationType.APPLICATION_CONFIG;
    }

    /**
     * TODO - move to FcsRestImpl ?
     * @return a human readable name of the configuration file at the given path based on its type.
     */
    public static String getConfigNodeName(Path configFile, ConfigurationType configType) throws FileNotFoundException, IOException {
        // A null type and APPLICATION_CONFIG both give an empty name.
        String nodeName = "";
        if (configType != null) {
            switch (configType) {
            case ENDPOINT_CONFIG:
                nodeName = _resources.getString("FcsRestImpl.bus.properties");
                break;
            case BUS_BRIDGE_ROUTE_CONFIG:
                // The route name is read from the file itself. It is null when the route name key
                // is absent, and a missing file throws FileNotFoundException.
                Properties properties = loadPropertiesFile(configFile.toFile());
                nodeName = properties.getProperty(ROUTE_NAME_PROP_KEY);
                break;
            case PUBLISH_CONFIG:
                nodeName = _resources.getString("FcsRestImpl.publisher.properties");
                break;
            case SUBSCRIBE_CONFIG:
                nodeName = _resources.getString("FcsRestImpl.subscriber.properties");
                break;
            default:
                break;
            }
        }
        return nodeName;
    }

    /**
     * Creates a node with the given data.
     * @param groupName the configuration group name of the node.
     * @param parentPath the path of the parent node (can be null).
     * @return non-null Node.
     */
    public static Node createNode(String groupName, String parentPath, NodeType nodeType) {
        // NOTE: This method is used for both group and configuration node creation.
        boolean isConfigNode = nodeType == NodeType.CONFIGURATION;
        // createConfigNode casts the result, so NodeType.CONFIGURATION must keep producing a
        // ConfigurationNode.
        Node newNode = isConfigNode ? new ConfigurationNode() : new Node();
        newNode.setName(groupName);
        // For example, parent "bus1" and name "pub" give the identifier "bus1/pub". A null parent
        // makes the name alone the identifier.
        newNode.setIdentifier(parentPath != null ? parentPath + '/' + groupName : groupName);
        // Configuration nodes are leaves. Every other node type is marked as having children
        // without looking at the file system.
        newNode.setHasChildren(!isConfigNode);
        newNode.setParentPath(parentPath);
        newNode.setNodeType(nodeType);
        return newNode;
    }

    /**
     * Creates a configuration node and sets the given node name and configuration type.
     * @param configName the configuration group name of the config node.
     * @param parentPath the path of the parent node (can be null).
     * @param configType the configuration type.
     * @return non-null ConfigurationNode.
     */
    public static Node createConfigNode(String configName, String parentPath, ConfigurationType configType) {
        ConfigurationNode newNode = (ConfigurationNode) createNode(configName, parentPath, NodeType.CONFIGURATION);
        newNode.setConfigurationType(configType);
        return newNode;
    }

    /**
     * @return the configuration file with the given config type from the given parent path.
     * @param logger the logger object to use for logging.
     */
    public static File getConfigFile(Path parentPath, String configFileName, ConfigurationType configType, Logger logger) {
        // Only the name's depth is checked here, not its pattern. A null type returns null without
        // touching the file system.
        if (configType != null) {
            return resolveChild(configFileName, parentPath, logger, "FcsRestImpl.node.invalid.name.error").toFile();
        }
        return null;
    }

    /**
     * Return checked child Path given by its name. Resolve() can also be used with
     * multilevel paths, while this method checks the immediate child only.
     * @param childName the name of the child to resolve.
     * @param parentPath the absolute path of the parent folder.
     * @param logger the logger object to use for logging.
     * @param msgKey the resources key for the error message.
     * @return the absolute path of the child with the given name.
     */
    public static Path resolveChild(String childName, Path parentPath, Logger logger, String msgKey) {
        // Example: parent /fcs/bus has 2 name elements. "a.cfg" gives 3 and is accepted;
        // "sub/a.cfg" gives 4 and is rejected. An empty name resolves to the parent itself
        // (difference 0) and is rejected too.
        int parentNameCount = parentPath.getNameCount();
        Path childPath = parentPath.resolve(childName);
        if (childPath.getNameCount() - parentNameCount != 1) {
            throw createInvalidNameException(logger, null, msgKey, childName);
        }
        return childPath;
    }

    /**
     * Ensures that the JSON schema for the given configuration type is loaded.
     * @param fcsRoot the absolute path of the FCS root folder.
     * @param configType the configuration type.
     */
    public static void ensureJsonSchemaLoaded(Path fcsRoot, ConfigurationType configType) {
        // Only these four metatype-based types have a JSON schema, so APPLICATION_CONFIG and null
        // never load one. The schema is read from "metatypes" below the FCS root with the JVM
        // default locale, not the request locale.
        if ((configType == ConfigurationType.BUS_BRIDGE_ROUTE_CONFIG ||
                configType == ConfigurationType.ENDPOINT_CONFIG ||
                configType == ConfigurationType.PUBLISH_CONFIG ||
                configType == ConfigurationType.SUBSCRIBE_CONFIG) &&
                !FcsJsonSchemaConverter.getInstance().isSchemaLoaded(configType.toString())) {
            
            FcsConfigHelper.getInstance().loadMetatypeJsonSchema(
                    configType.toString(), fcsRoot.resolve("metatypes"), Locale.getDefault());
        }
    }

    /**
     * Validates the given text. Checks also against the given optional pattern.
     * @param text the text to validate
     * @param pattern the optional pattern.
     * @param logger the logger to use.
     * @param errorMsgKey error message key for the error case.
     * @return the sanitized text.
     * @throws FcsConfigException if the text is not valid.
     */
    public static String sanitizeInput(String text, Pattern pattern, Logger logger, String errorMsgKey) {
        // null is always rejected, and with a null pattern any other text passes. The pattern sees
        // the raw text; the result is HTML-escaped afterwards, so "a&b" is returned as "a&amp;b".
        if (text == null || (pattern != null && !pattern.matcher(text).matches())) {
            throw FcsConfigUtil.createInvalidNameException(logger, null, errorMsgKey, text);
        }
        return StringEscapeUtils.escapeHtml(text);
    }

    /**
     * Searches the first file matching the given pattern in the given parent folder.
     * @param parentPath the parent folder path.
     * @param namePattern the pattern to match.
     * @return the name of the first matching file or null on no match.
     * @throws IOException on I/O error.
     */
    public static String getFirstMatchedFileName(Path parentPath, Pattern namePattern) throws IOException {
        // Only the pattern's source string is handed over, so flags set on the compiled Pattern
        // are not carried along.
        FileScanner fileScanner = new FileScanner(namePattern.pattern());
        Files.walkFileTree(parentPath, fileScanner);
        return fileScanner.getFirstMatched() != null ? fileScanner.getFirstMatched().toString() : null;
    }
    
    /**
     * Decides and returns the name of the configuration file to create or to validate if the
     * given parameter is valid. For example: only one endpoint configuration file is allowed
     * in an entity, so no file name needs be given in that case as it is a fixed name instead.
     * @param type the configuration type to create.
     * @param entityPath the path of the entity (bus, router, group).
     * @param busPath the bus path for publish and subscribe configuration.
     * @param appConfigFileName the name of the application configuration file name.
     * @param logger the logger to use.
     * @return the non-null name of the configuration file to create.
     */
    public static String createOrValidateConfigFileName(ConfigurationType type,
            Path entityPath, Path busPath, String appConfigFileName, Logger logger) throws IOException {

        if (type != null) {
            switch (type) {
            case ENDPOINT_CONFIG:
                // only one endpoint configuration file is allowed currently
                String configFileName = type.toString() + ".cfg";
                if (getFirstMatchedFileName(entityPath, ENDPOINT_CONFIG_FILE_NAME_PATTERN) != null) {
                    throw createNameConflictException(logger, null, "FcsRestImpl.config.create.name.exists.error", configFileName);
                }                
                return configFileName;
            case PUBLISH_CONFIG:
            case SUBSCRIBE_CONFIG:
                // only one configuration file is allowed currently per bus
                Pattern namePattern = type == ConfigurationType.PUBLISH_CONFIG ?
                        PUBLISH_CONFIG_FILE_NAME_PATTERN : SUBSCRIBE_CONFIG_FILE_NAME_PATTERN;
                // The conflict check scans busPath, while the new name is numbered against
                // entityPath. The two may be different folders.
                String existingName = getFirstMatchedFileName(busPath, namePattern);
                if (existingName != null) {
                    throw createNameConflictException(logger, null, "FcsRestImpl.config.create.name.exists.error", existingName);
                }
                return getUniqueConfigFileName(entityPath, type, namePattern);
            case BUS_BRIDGE_ROUTE_CONFIG:
                // Several routes may coexist. Each new file gets the next number, e.g. after
                // "T.cfg" and "T-3.cfg" comes "T-4.cfg".
                return getUniqueConfigFileName(entityPath, type, ROUTE_CONFIG_FILE_NAME_PATTERN);
            case APPLICATION_CONFIG:
                // The name must be non-empty and match CONFIG_FILE_NAME_PATTERN. It is returned as
                // given, without escaping.
                if (!StringUtils.isEmpty(appConfigFileName)) {
                    if (!CONFIG_FILE_NAME_PATTERN.matcher(appConfigFileName).matches()) {
                        // invalid file name
                        throw createInvalidNameException(logger, null, "FcsRestImpl.config.invalid.name.error", appConfigFileName);
                    }
                    // check for name conflict
                    if (getFirstMatchedFileName(entityPath, Pattern.compile(Pattern.quote(appConfigFileName))) != null) {
                        throw createNameConflictException(logger, null, "FcsRestImpl.config.create.name.exists.error", appConfigFileName);
                    }
                    return appConfigFileName;
                }
                else {
                    // A null or empty application file name is an invalid name, not an invalid
                    // type.
                    throw createInvalidNameException(logger, null, "FcsRestImpl.config.invalid.name.error", appConfigFileName);
                }
            // Any type not handled above ends in the INVALID_CONFIG_TYPE error below, as does a
            // null type.
            default:
                break;
            }
        }
        // invalid type
        throw createInvalidConfigTypeException(logger, "FcsRestImpl.config.invalid.type.error", (type != null ? type.name() : "null"));
    }
    
    /**
     * @return the generated unique configuration file name for the given generic file name pattern.
     */
    private static String getUniqueConfigFileName(Path folderPath, ConfigurationType configType, Pattern namePattern) throws IOException {
        // The pattern selects candidate files; the prefix is used to parse their numbers.
        MaxSuffixNumberScanner maxSuffixNumberScanner =
                new MaxSuffixNumberScanner(namePattern.pattern(), configType.toString());
        java.nio.file.Files.walkFileTree(folderPath, maxSuffixNumberScanner);
        int maxSuffixNumber = maxSuffixNumberScanner.getMaxSuffixNumber();
        // Any matched file yields at least 0, so NOT_FOUND means no match. If only "T.cfg" exists,
        // its suffix is 0 and the result is "T-1.cfg". With no match the plain "T.cfg" is used.
        if (maxSuffixNumber > MaxSuffixNumberScanner.NOT_FOUND) {
            return configType.toString() + '-' + (maxSuffixNumber + 1) + ".cfg";
        }
        return configType.toString() + ".cfg";
    }
    
    /**
     * Combines the given model data to a Properties object.
     * @param fcsRoot the absolute path of the FCS root folder.
     * @param configModel the model data to extract the properties data from.
     * @param configType the configuration type.
     * @param logger the logger object to use for logging.
     * @return non-null Properties.
     */
    public static Properties getConfigurations(Path fcsRoot, ConfigurationModel configModel, ConfigurationType configType, Logger logger) {
        List<ConfigValidationError> validationErrors = new ArrayList<ConfigValidationError>();
        Set<String> inputAdIds = new HashSet<String>();
        Properties props = new Properties();
        if (configModel != null) {
            // Only publish and subscribe common settings get a "T." key prefix. For example,
            // common key "k" is stored as "T.k".
            String propKeyPrefix = (configType == ConfigurationType.PUBLISH_CONFIG || configType == ConfigurationType.SUBSCRIBE_CONFIG ?
                configType.toString() + '.' : "");
            if (configModel instanceof BusConfigurationModel) {
                BusConfigurationModel busConfigModel = (BusConfigurationModel) configModel;
                // The common map is applied first, so for a key both maps produce, the
                // bus-specific value wins. Both calls add to inputAdIds, so a required AD counts
                // as given if it appears in either map.
                List<ConfigValidationError> errors = updatePropertiesFromMap(props, busConfigModel.getCommonModel(), propKeyPrefix, fcsRoot, configType, inputAdIds, logger);
                validationErrors.addAll(errors);
                errors = updatePropertiesFromMap(props, busConfigModel.getModel(), "", fcsRoot, configType, inputAdIds, logger);
                validationErrors.addAll(errors);
            }
            else {
                List<ConfigValidationError> errors = updatePropertiesFromMap(props, configModel.getModel(), "", fcsRoot, configType, inputAdIds, logger);
                validationErrors.addAll(errors);
            }
        }

        // validate all AD's
        if (configType != ConfigurationType.APPLICATION_CONFIG) {
            // This check also runs when configModel is null. An empty model therefore yields one
            // 1023 error per required AD.
            MetatypeOcd ocd = FcsMetatypeManager.getInstance().getObjectClassDefinition(configType.toString());

            Set<String> missingRequiredAds = FcsMetatypeManager.getInstance().findMissingRequiredAds(ocd, inputAdIds, configType);
            if (missingRequiredAds != null && missingRequiredAds.size() > 0) {
                for (String adId : missingRequiredAds) {
                    validationErrors.add(createConfigurationValidationError(FcsConfigException.ERROR_CODE_CONFIG_PROPERTY_MISSING_REQUIRED,
                            FcsMetatypeManager.convertPropertyId(adId), logger));
                }
            }
        }

        // TODO - validate the complete properties map?
        
        // if errors, add them to the exception and then raise it
        if (validationErrors.size() > 0) {
            // All errors are collected before throwing, so the client gets the complete list at
            // once. No properties are returned if any error exists.
            FcsConfigException configException = FcsConfigUtil.createInvalidConfigPropertiesException(logger);

            configException.getConfigError().setValidationErrors(validationErrors);
            throw configException;
        }

        return props; 
    }

    /**
     * Writes common model properties (publish_common, subscribe_common) to the bus common configuration file,
     * overwriting existing values, if used to generate a configuration file above the bus level and
     * there already is a common configuration file.
     * @param fcsRoot the absolute path of the FCS root folder.
     * @param model the model data to extract the properties data from.
     * @param configType the configuration type (can be null).
     * @param busFolderPath the canonical path of the bus folder.
     * @param logger the logger object to use for logging.
     * @throws IOException if an I/O error occurs.
     */
    public static void writeBusCommonProperties(Path fcsRoot, BusConfigurationModel model,
            ConfigurationType configType, Path busFolderPath, Logger logger) throws IOException {
        
        File busConfigFile = null;

        // find existing bus configuration file
        if (configType == ConfigurationType.PUBLISH_CONFIG) {
            // Other types leave busConfigFile null, which makes this method a no-op for them.
            busConfigFile = findConfigurationFile(PUBLISH_CONFIG_FILE_NAME_PATTERN.pattern(), busFolderPath);
        }
        else if (configType == ConfigurationType.SUBSCRIBE_CONFIG) {
            busConfigFile = findConfigurationFile(SUBSCRIBE_CONFIG_FILE_NAME_PATTERN.pattern(), busFolderPath);
        }

        if (busConfigFile != null) {
            // update this config file
            String propKeyPrefix = configType.toString() + '.';
            // Only the found file's name is kept and resolved directly under busFolderPath, so the
            // write lands in the bus folder.
            busConfigFile = busFolderPath.resolve(busConfigFile.getName()).toFile();
            Properties busProperties = FcsConfigUtil.loadProperties(busConfigFile);

            // update properties from bus common properties
            updatePropertiesFromMap(busProperties,  model.getCommonModel(), propKeyPrefix, fcsRoot, configType, null, logger);

            // write updated properties
            writeProperties(busProperties, busConfigFile, "");
        }
    }

    /**
     * Combines the given Map data to a given Properties object.
     * @param props This parameter gets updated with new/overwritten values in the properties represented by the Map object.
     * @param map the map whose properties are required
     * @param propertyKeyPrefix String to prefix the keys of the map properties with.
     * @param fcsRoot the FCS root folder to use in case server-side AD validation must be performed.
     * @param configType the configuration type of the config file to validate. Is ignored for APPLICATION_CONFIG.
     * @param inputAdIds the set of the AD id's, if specified, to add each predefined AD to, if inputted in the map.
     * @param logger the logger to use for logging.
     * @return list of validation errors.
     */
    private static List<ConfigValidationError> updatePropertiesFromMap(Properties props, Map<String, Object> map,
            String propertyKeyPrefix, Path fcsRoot, ConfigurationType configType, Set<String> inputAdIds, Logger logger) {

        // The schema must be present before validatePropertyValue is called below.
        ensureJsonSchemaLoaded(fcsRoot, configType);
        List<ConfigValidationError> validationErrors = new ArrayList<ConfigValidationError>();
        for (String key : map.keySet()) {
            Object value = map.get(key);
            // Key and value are HTML-escaped before validation and storage, so the validator sees
            // escaped text. A null value is stored as an empty string.
            String strValue = (value == null ? "" : StringEscapeUtils.escapeHtml(value.toString()));
            String escapedKey = StringEscapeUtils.escapeHtml(key);
            // Validation is skipped for APPLICATION_CONFIG and when no AD id set is given, as in
            // writeBusCommonProperties.
            if (configType != ConfigurationType.APPLICATION_CONFIG && inputAdIds != null) {
                // validate
                ConfigValidationError validationError = FcsJsonSchemaConverter.getInstance()
                        .validatePropertyValue(escapedKey, strValue, inputAdIds, configType, logger);
                if (validationError != null) {
                    validationErrors.add(validationError);
                }
            }
            // The prefix is added after validation, so ADs are validated under their unprefixed
            // id.
            if (!StringUtils.isEmpty(propertyKeyPrefix)) {
                escapedKey = propertyKeyPrefix + escapedKey;
            }
            // A key already in props is overwritten.
            props.put(escapedKey, strValue);
        }
        return validationErrors;
    }

    /**
     * Searches for the first file matching the given pattern in the given folder.
     * @param pattern the pattern to match.
     * @param folder the folder to search in.
     * @return The configuration file, or null if the file cannot be found.
     */
    private static File findConfigurationFile(String pattern, Path folder) throws IOException {
        // Returns null when no file matched.
        FileScanner scanner = new FileScanner(pattern);
        java.nio.file.Files.walkFileTree(folder, scanner);
        return scanner.getFirstMatched();
    }

}
