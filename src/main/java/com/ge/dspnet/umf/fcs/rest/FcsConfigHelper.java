package com.ge.dspnet.umf.fcs.rest;

import com.ge.dspnet.umf.fcs.impl.UmfFcsResources;
import com.ge.dspnet.umf.fcs.rest.json.FcsJsonSchemaConverter;
import com.ge.dspnet.umf.fcs.rest.model.BusConfigurationModel;
import com.ge.dspnet.umf.fcs.rest.model.ConfigurationModel;
import com.ge.dspnet.umf.fcs.rest.model.ConfigurationNode;
import com.ge.dspnet.umf.fcs.rest.model.ConfigurationType;
import com.ge.dspnet.umf.fcs.rest.model.Node;
import com.ge.dspnet.umf.fcs.rest.model.NodeType;
import com.ge.dspnet.umf.fcs.rest.model.metatype.MetatypeAd;
import com.ge.dspnet.umf.fcs.rest.model.metatype.MetatypeOcd;
import com.ge.dspnet.umf.fcs.rest.util.ClearFolderUtil;
import com.ge.dspnet.umf.fcs.rest.util.FcsConfigUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for REST interface
 * 
 */
public class FcsConfigHelper {
    
    /**
     * These prefixes are completed in createDirOrFile with ".name.exists.error",
     * ".name.missing.error" or ".error". NODE_DELETE is also used unchanged as the whole key in
     * deleteDirOrFile.
     */
    private static final String CONFIG_CREATE_ERROR_MSG_KEY_PREFIX = "FcsRestImpl.config.create";
    private static final String CONFIG_UPDATE_ERROR_MSG_KEY_PREFIX = "FcsRestImpl.config.update";
    private static final String CONFIG_DELETE_ERROR_MSG_KEY_PREFIX = "FcsRestImpl.config.delete";
    private static final String NODE_UPDATE_ERROR_MSG_KEY_PREFIX = "FcsRestImpl.node.update";
    private static final String NODE_CREATE_ERROR_MSG_KEY_PREFIX = "FcsRestImpl.node.create";
    private static final String NODE_DELETE_ERROR_MSG_KEY_PREFIX = "FcsRestImpl.node.delete";
    private static final String NODE_INVALID_NAME_ERROR_MSG_KEY = "FcsRestImpl.node.invalid.name.error";
    private static final String CONFIG_INVALID_NAME_ERROR_MSG_KEY = "FcsRestImpl.config.invalid.name.error";
    
    private static Logger _logger = LoggerFactory.getLogger(FcsConfigHelper.class);
    
    private static final String COMMON_SCHEMA = "commonSchema";
    private static final String SCHEMA = "schema";
    
    static UmfFcsResources _resources = UmfFcsResources.getInstance();
    
    // Singleton instance
    private static FcsConfigHelper instance = new FcsConfigHelper();
    
    private FcsMetatypeManager metatypeManager;
    private FcsJsonSchemaConverter jsonSchemaConverter;
    
    private FcsConfigHelper() {
        this.metatypeManager = FcsMetatypeManager.getInstance();
        this.jsonSchemaConverter = FcsJsonSchemaConverter.getInstance();
    }
    
    public static FcsConfigHelper getInstance() {
        return instance;
    }
        
    /**
     * Validates the provided node name to prevent any directory traversal attacks
     * @param nodeName - node name
     * @return The sanitized node name
     * @throws FcsConfigException
     */
    public String sanitizeNodeName(String nodeName) throws FcsConfigException {
    	return FcsConfigUtil.sanitizeInput(nodeName, FcsConfigUtil.FOLDER_NAME_PATTERN, 
    			_logger, NODE_INVALID_NAME_ERROR_MSG_KEY);
	
    }
    
    /**
     * Validates the provided config file name
     * @param fileName - file name
     * @return The sanitized file name
     * @throws FcsConfigException
     */
    public String sanitizeFileName(String fileName) throws FcsConfigException {
    	return FcsConfigUtil.sanitizeInput(fileName, FcsConfigUtil.CONFIG_FILE_NAME_PATTERN, 
    			_logger, CONFIG_INVALID_NAME_ERROR_MSG_KEY);
    }
 
    /**
     * Returns the metatype definition for the provided metatype ID.
     * @param metatypeId    - ID of the metatype definition
     * @param metatypesRoot - The metatypes root
     * @param locale        - Requested locale of data
     * @return The metatype definition
     * @throws FcsConfigException
     */
    public MetatypeOcd loadMetatypeConfiguration(String metatypeId, Path metatypesRoot, Locale locale) throws FcsConfigException {
        return metatypeManager.getObjectClassDefinition(metatypeId, metatypesRoot, locale);
    }
    
    /**
     * Returns the JSON schema representation for the provided metatype ID.
     * @param metatypeId    - ID of the metatype definition
     * @param metatypesRoot - The metatypes root
     * @param locale        - Requested locale of data
     * @return String representation of the JSON schema
     * @throws FcsConfigException
     */
    public String loadMetatypeJsonSchema(String metatypeId, Path metatypesRoot, Locale locale) throws FcsConfigException {
        MetatypeOcd ocd = metatypeManager.getObjectClassDefinition(metatypeId, metatypesRoot, locale);
        ObjectNode objectNode = jsonSchemaConverter.createEmptyObjectNode();
        // Only the publish and subscribe metatypes get a separate "commonSchema" entry. All others
        // get just "schema".
        if ("com.ge.dspnet.umf.publish".equals(metatypeId) || "com.ge.dspnet.umf.subscribe".equals(metatypeId)) {
            // Separate common properties
            List<MetatypeAd> metatypeAds = ocd.getAttributeDefinitions();
            // The common definitions removed here are collected so they can be converted on their
            // own.
            List<MetatypeAd> commonAds = new ArrayList<MetatypeAd>();
            for (Iterator<MetatypeAd> it = metatypeAds.iterator(); it.hasNext();) {
                MetatypeAd ad = it.next();
                String adId = ad.getId();
                if (FcsMetatypeManager.isPubSubCommonProperty(adId)) {
                    // This drops the metatype ID and one separator character from the front of the
                    // ID. For example, "com.ge.dspnet.umf.publish.x" has 25 + 1 = 26 characters
                    // cut, leaving "x". It assumes every common property ID starts with
                    // metatypeId.
                    ad.setId(adId.substring(metatypeId.length() + 1));
                    commonAds.add(ad);
                    // Removing through the iterator is what allows removal during the loop.
                    // Calling remove on the list directly would fail with
                    // ConcurrentModificationException.
                    it.remove();
                }
            }
            // The remaining non-common definitions must be converted here, before the attribute
            // list on ocd is replaced below. Reversing the order would make "schema" hold only the
            // common properties.
            JsonNode schemaNode = jsonSchemaConverter.convertMetatypeConfig(ocd);
            // Convert schema of the common properties
            ocd.setAttributeDefinitions(commonAds);
            JsonNode commonSchemaNode = jsonSchemaConverter.convertMetatypeConfig(ocd);
            
            objectNode.put(COMMON_SCHEMA, commonSchemaNode);
            objectNode.put(SCHEMA, schemaNode);
        } else {
            objectNode.put(SCHEMA, jsonSchemaConverter.convertMetatypeConfig(ocd));
        }
        // The result is a JSON object with "schema", plus "commonSchema" for publish and
        // subscribe.
        return objectNode.toString();
    }
    
    /**
     * Creates a new logical group.
     * @param groupName - Name of the group to create
     * @param templatePath - Template root path
     * @return The created node
     */
    public synchronized Node createLogicalGroup(String groupName, Path templatePath) {
        return createOrDeleteLogicalGroup(groupName, templatePath, true);
    }
    /**
     * Deletes a logical group.
     * @param groupName - Name of the group to delete
     * @param templatePath - Template root path
     * @return The deleted node
     */
    public synchronized Node deleteLogicalGroup(String groupName, Path templatePath) {
        return createOrDeleteLogicalGroup(groupName, templatePath, false);
    }
    
    /**
     * This is shared by create and delete. Create requires that the group folder does not exist,
     * and delete requires that it does. The parent is always the template root, so the returned
     * node has a null parent path.
     */
    private Node createOrDeleteLogicalGroup(String groupName, Path templatePath, boolean isCreate) {
        String errorMsgKeyPrefix = isCreate ? NODE_CREATE_ERROR_MSG_KEY_PREFIX : NODE_DELETE_ERROR_MSG_KEY_PREFIX;
        boolean existingExpected = !isCreate;
        File groupFolder = createDirOrFile(groupName, templatePath, existingExpected, errorMsgKeyPrefix, NODE_INVALID_NAME_ERROR_MSG_KEY);
        if (isCreate) {
            groupFolder.mkdir();
        } else {
            deleteDirOrFile(groupFolder, NODE_DELETE_ERROR_MSG_KEY_PREFIX);
        }
        return FcsConfigUtil.createNode(groupName, null, NodeType.LOGICAL_GROUP);
    }
    
    /**
     * Creates a new entity group.
     * @param logicalGroupName - Name of the logical group containing this entity group
     * @param entityGroupName - Name of the entity group to create
     * @param templatePath - Template root path
     * @param isBusBridge - if the created node is a bus bridge
     * @return The created node
     */
    public synchronized Node createEntityGroup(String logicalGroupName, String entityGroupName, 
            Path templatePath, boolean isBusBridge) {
        return createOrDeleteEntityGroup(logicalGroupName, entityGroupName, templatePath, isBusBridge, true);
    }
    /**
     * Deletes an entity group.
     * @param logicalGroupName - Name of the logical group containing this entity group
     * @param entityGroupName - Name of the entity group to delete
     * @param templatePath - Template root path
     * @return The deleted node
     */
    public synchronized Node deleteEntityGroup(String logicalGroupName, String entityGroupName, Path templatePath) {
        return createOrDeleteEntityGroup(logicalGroupName, entityGroupName, templatePath, null, false);
    }
    
    private Node createOrDeleteEntityGroup(String logicalGroupName, String entityGroupName, 
            Path templatePath, Boolean isBusBridge, boolean isCreate) {
        String errorMsgKeyPrefix = isCreate ? NODE_CREATE_ERROR_MSG_KEY_PREFIX : NODE_DELETE_ERROR_MSG_KEY_PREFIX;
        // The logical group must already exist in both modes. Only the entity group's existence
        // depends on isCreate.
        File logicalGroupFile = createDirOrFile(logicalGroupName, templatePath, true, errorMsgKeyPrefix, NODE_INVALID_NAME_ERROR_MSG_KEY);
        boolean existingExpected = !isCreate;
        File entityGroupFile = createDirOrFile(entityGroupName, logicalGroupFile.toPath(), existingExpected, errorMsgKeyPrefix, NODE_INVALID_NAME_ERROR_MSG_KEY);
        NodeType nodeType = null;
        if (isCreate) {
            entityGroupFile.mkdir();
            // Set the type of entity group it is
            nodeType = (isBusBridge != null && isBusBridge) ? NodeType.BUS_BRIDGE_ENTITY : NodeType.ENDPOINT_ENTITY;
            Properties metadataProperties = new Properties();
            // The type is stored in the folder metadata. updateEntityGroup, deleteEntityGroup and
            // loadChildNodes with a null nodeType read it back from there.
            metadataProperties.put("nodeType", nodeType.toString());
            // Create the metadata
            try {
                FcsConfigUtil.createOrUpdateFolderMetadata(metadataProperties, entityGroupFile.toPath());
            } catch (IOException e) {
                throw FcsConfigUtil.createUnexpectedErrorException(_logger, e, "FcsRestImpl.node.metadata.create.error", 
                        entityGroupFile.toString(), e.toString());
            }
        } else {
            try {
                // The metadata is read before the folder is deleted, because the returned node
                // needs its type and the file is gone afterwards.
                Properties metadataPropties = FcsConfigUtil.loadFolderMetadata(entityGroupFile.toPath());
                nodeType = NodeType.getNodeType(metadataPropties.getProperty("nodeType"));
                // Delete the folder
                deleteDirOrFile(entityGroupFile, NODE_DELETE_ERROR_MSG_KEY_PREFIX);
            } catch (IOException e) {
                throw FcsConfigUtil.createUnexpectedErrorException(_logger, e, "FcsRestImpl.node.delete.error", 
                        entityGroupFile.toString(), e.toString());
            }
        }
        return FcsConfigUtil.createNode(entityGroupName, logicalGroupName, nodeType);
    }
    
    /**
     * Creates a new configuration under an entity group
     * 
     * @param logicalGroupName - Parent logical group
     * @param entityGroupName - Entity group
     * @param appConfigName - Application config name
     * @param configType - configuration type
     * @param configModel - configuration model
     * @param fcsRoot - FCS Root
     * @return The created node
     */
    public synchronized Node createEntityConfig(String logicalGroupName, String entityGroupName, 
            String appConfigName, ConfigurationType configType, ConfigurationModel configModel, Path fcsRoot) {
        return updateOrCreateEntityConfig(logicalGroupName, entityGroupName, appConfigName, configType, configModel, fcsRoot, true);
    }
    
    /**
     * Updates an existing configuration under an entity group
     * @param logicalGroupName - Parent logical group
     * @param entityGroupName - Entity group
     * @param configName - config name
     * @param configType - configuration type
     * @param configModel - configuration model
     * @param fcsRoot - FCS Root
     * @return The updated node
     */
    public synchronized Node updateEntityConfig(String logicalGroupName, String entityGroupName, String configName, 
            ConfigurationType configType, ConfigurationModel configModel, Path fcsRoot) {
        return updateOrCreateEntityConfig(logicalGroupName, entityGroupName, configName, configType, configModel, fcsRoot, false);
    }
    
    /**
     * Deletes an existing configuration under an entity group
     * @param logicalGroupName - Parent logical group
     * @param entityGroupName - Entity group
     * @param configFileName - Name of config file to delete
     * @param templatePath - Template path
     * @return The deleted node
     */
    public synchronized Node deleteEntityConfig(String logicalGroupName, String entityGroupName, String configFileName, Path templatePath) {
        // Every level down to the config file must exist. The type of the returned node is derived
        // from the file name.
        File logicalGroupFile = createDirOrFile(logicalGroupName, templatePath, true, CONFIG_DELETE_ERROR_MSG_KEY_PREFIX, CONFIG_INVALID_NAME_ERROR_MSG_KEY);
        File entityGroupFile = createDirOrFile(entityGroupName, logicalGroupFile.toPath(), true, CONFIG_DELETE_ERROR_MSG_KEY_PREFIX, CONFIG_INVALID_NAME_ERROR_MSG_KEY);
        File configFile = createDirOrFile(configFileName, entityGroupFile.toPath(), true, CONFIG_DELETE_ERROR_MSG_KEY_PREFIX, CONFIG_INVALID_NAME_ERROR_MSG_KEY);
        configFile.delete();
        // The parent path of the node is "logicalGroup/entityGroup".
        return FcsConfigUtil.createConfigNode(configFileName, logicalGroupName + '/' + entityGroupName, 
                FcsConfigUtil.getConfigType(configFileName));
    }
    
    
    private Node updateOrCreateEntityConfig(String logicalGroupName, String entityGroupName, String configName, 
            ConfigurationType configType, ConfigurationModel configModel, Path fcsRoot, boolean createConfig) {
        // Entity configs accept only bus bridge route, application and endpoint types. A null type
        // is reported with the text "null".
        if (configType != ConfigurationType.BUS_BRIDGE_ROUTE_CONFIG && 
                configType != ConfigurationType.APPLICATION_CONFIG && configType != ConfigurationType.ENDPOINT_CONFIG) {
            throw FcsConfigUtil.createInvalidConfigTypeException(_logger, "FcsRestImpl.config.invalid.type.error", 
                    configType != null ? configType.name() : "null");
        }
        if (configModel == null) {
            throw FcsConfigUtil.createInvalidConfigModelException(_logger);
        }
        String errMsgKeyPrefix = createConfig ? CONFIG_CREATE_ERROR_MSG_KEY_PREFIX : CONFIG_UPDATE_ERROR_MSG_KEY_PREFIX;
        // Configs always live under the "templates" folder of fcsRoot.
        Path templatePath = fcsRoot.resolve("templates");
        File logicalGroupFile = createDirOrFile(logicalGroupName, templatePath, true, errMsgKeyPrefix, CONFIG_INVALID_NAME_ERROR_MSG_KEY);
        File entityGroupFile = createDirOrFile(entityGroupName, logicalGroupFile.toPath(), true, errMsgKeyPrefix, CONFIG_INVALID_NAME_ERROR_MSG_KEY);
        
        // Write contents
        try {
            Path entityFolderPath = entityGroupFile.toPath();
            String configFileName = configName;
            
            if (createConfig) {
                // On create, the file name comes from createOrValidateConfigFileName using the
                // type and the requested name. On update, configName is used exactly as given.
                configFileName = FcsConfigUtil.createOrValidateConfigFileName(configType, entityFolderPath, null, 
                        configName, _logger);
            } 
            
            // The flag is inverted on purpose: a file being created must not exist yet, and a file
            // being updated must already exist.
            File configFile = createDirOrFile(configFileName, entityFolderPath, !createConfig, 
                    errMsgKeyPrefix, CONFIG_INVALID_NAME_ERROR_MSG_KEY);
            FcsConfigUtil.writeProperties(FcsConfigUtil.getConfigurations(fcsRoot, configModel, configType, _logger), configFile, "");
            
            return FcsConfigUtil.createConfigNode(configFileName, logicalGroupName + '/' + entityGroupName, configType);
        } catch (Exception e) {
            // Exceptions already of type FcsConfigException are rethrown as they are, keeping
            // their message key. Anything else is wrapped with the generic create error key.
            if (e instanceof FcsConfigException) {
                throw (FcsConfigException) e;
            } else {
                throw FcsConfigUtil.createUnexpectedErrorException(_logger, e, "FcsRestImpl.config.create.error", 
                        entityGroupFile.toString(), e.toString());
            }
        }
    }
    
    /**
     * Creates a new configuration under a bus group
     * 
     * @param logicalGroupName - Parent logical group
     * @param entityGroupName - Entity group
     * @param busGroupName - Bus group
     * @param configType - configuration type
     * @param configModel - configuration model
     * @param fcsRoot - FCS Root
     * @return The created node
     */
    public synchronized Node createBusConfig(String logicalGroupName, String entityGroupName, 
    		String busGroupName, ConfigurationType configType, BusConfigurationModel configModel, Path fcsRoot) {
        return updateOrCreateBusConfig(logicalGroupName, entityGroupName, busGroupName, null, configType, configModel, fcsRoot, true);
    }
    
    /**
     * Updates an existing configuration under a bus group
     * 
     * @param logicalGroupName - Parent logical group
     * @param entityGroupName - Entity group
     * @param busGroupName - Bus group
     * @param configName - config name
     * @param configType - configuration type
     * @param configModel - configuration model
     * @param fcsRoot - FCS Root
     * @return The updated node
     */
    public synchronized Node updateBusConfig(String logicalGroupName, String entityGroupName, 
    		String busGroupName, String configName, ConfigurationType configType, BusConfigurationModel configModel, Path fcsRoot) {
        return updateOrCreateBusConfig(logicalGroupName, entityGroupName, busGroupName, configName, configType, configModel, fcsRoot, false);
    }
    
    /**
     * Deletes an existing configuration under a bus group
     * @param logicalGroupName - Parent logical group
     * @param entityGroupName - Entity group
     * @param busGroupName - Bus group
     * @param configFileName - Name of config file to delete
     * @param templatePath - Template path
     * @return The deleted node
     */
    public synchronized Node deleteBusConfig(String logicalGroupName, String entityGroupName, String busGroupName, String configFileName, Path templatePath) {
        File logicalGroupFile = createDirOrFile(logicalGroupName, templatePath, true, CONFIG_DELETE_ERROR_MSG_KEY_PREFIX, CONFIG_INVALID_NAME_ERROR_MSG_KEY);
        File entityGroupFile = createDirOrFile(entityGroupName, logicalGroupFile.toPath(), true, CONFIG_DELETE_ERROR_MSG_KEY_PREFIX, CONFIG_INVALID_NAME_ERROR_MSG_KEY);
        File busGroupFile = createDirOrFile(busGroupName, entityGroupFile.toPath(), true, CONFIG_DELETE_ERROR_MSG_KEY_PREFIX, CONFIG_INVALID_NAME_ERROR_MSG_KEY);
        File configFile = createDirOrFile(configFileName, busGroupFile.toPath(), true, CONFIG_DELETE_ERROR_MSG_KEY_PREFIX, CONFIG_INVALID_NAME_ERROR_MSG_KEY);
        
        configFile.delete();
        // The parent path of the node is "logicalGroup/entityGroup/busGroup".
        return FcsConfigUtil.createConfigNode(configFileName, logicalGroupName + '/' + entityGroupName + '/' + busGroupName, 
                FcsConfigUtil.getConfigType(configFileName));
    }
    
    private Node updateOrCreateBusConfig(String logicalGroupName, String entityGroupName, 
    		String busGroupName, String configName, ConfigurationType configType, BusConfigurationModel configModel, 
    		Path fcsRoot, boolean createConfig) {
        // Bus groups hold only publish and subscribe configs. Any other type, including null, is
        // rejected before any path is touched.
        if (configType != ConfigurationType.PUBLISH_CONFIG && configType != ConfigurationType.SUBSCRIBE_CONFIG) {
            throw FcsConfigUtil.createInvalidConfigTypeException(_logger, "FcsRestImpl.config.invalid.type.error", 
                    configType != null ? configType.name() : "null");
        }
        if (configModel == null) {
            throw FcsConfigUtil.createInvalidConfigModelException(_logger);
        }
        String errMsgKeyPrefix = createConfig ? CONFIG_CREATE_ERROR_MSG_KEY_PREFIX : CONFIG_UPDATE_ERROR_MSG_KEY_PREFIX;
        Path templatePath = fcsRoot.resolve("templates");
        File logicalGroupFile = createDirOrFile(logicalGroupName, templatePath, true, errMsgKeyPrefix, CONFIG_INVALID_NAME_ERROR_MSG_KEY);
        File entityGroupFile = createDirOrFile(entityGroupName, logicalGroupFile.toPath(), true, errMsgKeyPrefix, CONFIG_INVALID_NAME_ERROR_MSG_KEY);
        File busGroupFile = createDirOrFile(busGroupName, entityGroupFile.toPath(), true, errMsgKeyPrefix, CONFIG_INVALID_NAME_ERROR_MSG_KEY);
        
        // Write contents
        try {
            Path entityFolderpath = entityGroupFile.toPath();
            Path busFolderPath = busGroupFile.toPath();
            String configFileName = configName;
            if (createConfig) {
                // For bus configs the name is derived from the type and both the entity and bus
                // folders. No requested name is passed on create.
                configFileName = FcsConfigUtil.createOrValidateConfigFileName(configType, entityFolderpath, busFolderPath, 
                        null, _logger);
            } 
            
            File configFile = createDirOrFile(configFileName, busFolderPath, !createConfig, 
                    errMsgKeyPrefix, CONFIG_INVALID_NAME_ERROR_MSG_KEY);
            FcsConfigUtil.writeProperties(FcsConfigUtil.getConfigurations(fcsRoot, configModel, configType, _logger), configFile, "");
            BusConfigurationModel busConfigModel = (BusConfigurationModel)configModel;
            // The common properties are written for the opposite type into the same bus folder.
            // Publish writes them as SUBSCRIBE_CONFIG, and subscribe writes them as
            // PUBLISH_CONFIG.
            FcsConfigUtil.writeBusCommonProperties(fcsRoot, busConfigModel, 
            		configType == ConfigurationType.PUBLISH_CONFIG ? ConfigurationType.SUBSCRIBE_CONFIG : ConfigurationType.PUBLISH_CONFIG, busFolderPath, _logger);
            
            return FcsConfigUtil.createConfigNode(configFileName, logicalGroupName + '/' + entityGroupName + '/' + busGroupName, configType);
        } catch (Exception e) {
            if (e instanceof FcsConfigException) {
                throw (FcsConfigException) e;
            } else {
                throw FcsConfigUtil.createUnexpectedErrorException(_logger, e, "FcsRestImpl.config.create.error", 
                        entityGroupFile.toString(), e.toString());
            }
        }
    }
    
    /**
     * Creates a new bus group under an entity group
     * @param logicalGroupName - Name of the parent logical group
     * @param entityGroupName - Name of the parent entity group
     * @param busGroupName - Name of the bus group
     * @param templatePath - Template path
     * @return The created node
     */
    public synchronized Node createBusGroup(String logicalGroupName, String entityGroupName, 
    		String busGroupName, Path templatePath) {
        return createOrDeleteBusGroup(logicalGroupName, entityGroupName, busGroupName, templatePath, true);
    }
    
    /**
     * Deletes a bus group that exists under an entity group
     * @param logicalGroupName - Name of the parent logical group
     * @param entityGroupName - Name of the parent entity group
     * @param busGroupName - Name of the bus group
     * @param templatePath - Template path
     * @return The deleted node
     */
    public synchronized Node deleteBusGroup(String logicalGroupName, String entityGroupName,
    		String busGroupName, Path templatePath) {
    	return createOrDeleteBusGroup(logicalGroupName, entityGroupName, busGroupName, templatePath, false);
    }
    
    /**
     * Both parent groups must exist. Only the bus group's existence depends on isCreate.
     */
    private Node createOrDeleteBusGroup(String logicalGroupName, String entityGroupName, 
    		String busGroupName, Path templatePath, boolean isCreate) {
    	String errorMsgKeyPrefix = isCreate ? NODE_CREATE_ERROR_MSG_KEY_PREFIX : NODE_DELETE_ERROR_MSG_KEY_PREFIX;
        File logicalGroupFile = createDirOrFile(logicalGroupName, templatePath, true, errorMsgKeyPrefix, NODE_INVALID_NAME_ERROR_MSG_KEY);
        File entityGroupFile = createDirOrFile(entityGroupName, logicalGroupFile.toPath(), true, errorMsgKeyPrefix, NODE_INVALID_NAME_ERROR_MSG_KEY);
        boolean existingExpected = !isCreate;
        File busFile = createDirOrFile(busGroupName, entityGroupFile.toPath(), existingExpected, errorMsgKeyPrefix, NODE_INVALID_NAME_ERROR_MSG_KEY);
        if (isCreate) {
            busFile.mkdir();
        } else {
            deleteDirOrFile(busFile, NODE_DELETE_ERROR_MSG_KEY_PREFIX);
        }
        return FcsConfigUtil.createNode(busGroupName, logicalGroupName + '/' + entityGroupName, NodeType.BUS);
    }
    
    /**
     * Updates the provided logical group
     * @param currentGroupName - Current name of the group
     * @param newGroupName - New name of the group
     * @param templatePath - Template path
     * @return The updated node
     * @throws FcsConfigException
     */
    public synchronized Node updateLogicalGroup(String currentGroupName, String newGroupName, Path templatePath) throws FcsConfigException {
        updateGroupName(currentGroupName,newGroupName,templatePath);
        return FcsConfigUtil.createNode(newGroupName, null, NodeType.LOGICAL_GROUP);
    }
    
    /**
     * Updates the provided entity group
     * @param currentGroupName - Current name of the entity group
     * @param newGroupName - New name of the entity group
     * @param logicalGroupName - Name of the parent logical group
     * @param templatePath - Template path
     * @return The updated node
     * @throws FcsConfigException
     */
    public synchronized Node updateEntityGroup(String currentGroupName, String newGroupName, String logicalGroupName, Path templatePath) throws FcsConfigException {
        // The parent logical group must exist before the rename is attempted.
        File parentFile = createDirOrFile(logicalGroupName, templatePath, true, NODE_UPDATE_ERROR_MSG_KEY_PREFIX, NODE_INVALID_NAME_ERROR_MSG_KEY);
        Path parentPath = parentFile.toPath();
        updateGroupName(currentGroupName,newGroupName,parentPath);
        // The new name is resolved because the folder was already renamed above. The metadata
        // travels with the folder.
        Path entityPath = parentPath.resolve(newGroupName);
        try {
            Properties folderMetadata = FcsConfigUtil.loadFolderMetadata(entityPath);
            return FcsConfigUtil.createNode(newGroupName, logicalGroupName, NodeType.getNodeType(folderMetadata.getProperty("nodeType")));
        } catch (FileNotFoundException e) { 
            throw FcsConfigUtil.createFileMissingException(_logger, e, "FcsRestImpl.node.metadata.load.error", 
                    entityPath, e.toString());
        } catch (IOException e) {
            throw FcsConfigUtil.createUnexpectedErrorException(_logger, e, "FcsRestImpl.node.metadata.load.error", 
                    entityPath, e.toString());
        }
    }
    
    /**
     * Updates the provided bus group
     * @param currentGroupName - Current name of the bus group
     * @param newGroupName - New name of the bus group
     * @param logicalGroupName - Name of the parent logical group
     * @param entityGroupName - Name of the parent entity group
     * @param templatePath - Template path
     * @return The updated node
     */
    public synchronized Node updateBusGroup(String currentGroupName, String newGroupName, String logicalGroupName, 
    		String entityGroupName, Path templatePath) {
        File logicalGroupFile = createDirOrFile(logicalGroupName, templatePath, true, NODE_UPDATE_ERROR_MSG_KEY_PREFIX, NODE_INVALID_NAME_ERROR_MSG_KEY);
        File entityGroupFile = createDirOrFile(entityGroupName, logicalGroupFile.toPath(), true, NODE_UPDATE_ERROR_MSG_KEY_PREFIX, NODE_INVALID_NAME_ERROR_MSG_KEY);
        Path parentPath = entityGroupFile.toPath();
        updateGroupName(currentGroupName,newGroupName,parentPath);
        return FcsConfigUtil.createNode(newGroupName, logicalGroupName + '/' + entityGroupName, NodeType.BUS);
    }
    
    /**
     * The current folder must exist and the new name must not. Both names pass the same
     * containment check, so neither can leave parentPath.
     */
    private void updateGroupName(String currentGroupName, String newGroupName, Path parentPath) throws FcsConfigException {
        File currentGroupFolder = createDirOrFile(currentGroupName, parentPath, true, NODE_UPDATE_ERROR_MSG_KEY_PREFIX, NODE_INVALID_NAME_ERROR_MSG_KEY);
        File newGroupFolder = createDirOrFile(newGroupName, parentPath, false, NODE_UPDATE_ERROR_MSG_KEY_PREFIX, NODE_INVALID_NAME_ERROR_MSG_KEY);
        // File.renameTo reports failure by returning false rather than throwing, so the result is
        // turned into an exception here.
        boolean renamed = currentGroupFolder.renameTo(newGroupFolder);
        if (!renamed) {
            throw FcsConfigUtil.createUnexpectedErrorException(_logger, null, "FcsRestImpl.node.update.error", 
                    currentGroupName, _resources.getString("FcsRestImpl.error.1001.description"));
        }
    }
    
    /**
     * Despite its name, this never creates anything. It rejects null or blank names, resolves the
     * name under parentPath, and requires the canonical result to start with the parent's
     * canonical path. It then enforces existence: when existingExpected is true the entry must
     * exist, and when false it must not. Every write, rename and delete in this class goes through
     * it for each path segment.
     */
    private File createDirOrFile(String dirOrFileName, Path parentPath, boolean existingExpected, 
            String creationErrorMsgKeyPrefix, String invalidNameMsgKey) {
        if (dirOrFileName == null || dirOrFileName.trim().isEmpty()) {
            throw FcsConfigUtil.createInvalidNameException(_logger, null, invalidNameMsgKey, 
                    dirOrFileName);
        }
        Path fileOrFolderPath = FcsConfigUtil.resolveChild(dirOrFileName, parentPath, _logger, invalidNameMsgKey);
        File fileOrFolder = new File(fileOrFolderPath.toString());
        // The parent is compared in canonical form, so links in parentPath itself do not cause a
        // mismatch.
        File parentFolder = new File(parentPath.toString());
        try {
            // Canonical paths resolve ".." and symbolic links, so a name that escapes parentPath
            // fails this check even if resolveChild accepted it.
            if (!fileOrFolder.getCanonicalPath().startsWith(parentFolder.getCanonicalPath())) {
                throw FcsConfigUtil.createInvalidNameException(_logger, null, invalidNameMsgKey, dirOrFileName);
            }
        } catch (NoSuchFileException missingFileError) {
            throw FcsConfigUtil.createFileMissingException(_logger, missingFileError, 
                    creationErrorMsgKeyPrefix + ".name.missing.error", missingFileError.getFile());
        } catch (IOException e) {
            throw FcsConfigUtil.createUnexpectedErrorException(_logger, e, 
                    creationErrorMsgKeyPrefix + ".error", dirOrFileName, e.toString());
        }
        if (!existingExpected && fileOrFolder.exists()) {
            // Message keys are built from the prefix. For example, with "FcsRestImpl.node.create"
            // the key becomes "FcsRestImpl.node.create.name.exists.error".
            throw FcsConfigUtil.createNameConflictException(_logger, null, 
                    creationErrorMsgKeyPrefix + ".name.exists.error", dirOrFileName);
        }
        if (existingExpected && !fileOrFolder.exists()) {
            throw FcsConfigUtil.createFileMissingException(_logger, null, 
                    creationErrorMsgKeyPrefix + ".name.missing.error", dirOrFileName);
        }
        return fileOrFolder;
    }
    
    /**
     * Returns the child nodes under the provided parent path
     * 
     * @param parentPath - parent path
     * @param templatePath The template root path
     * @param nodeType - parent node type
     * @return List of the child nodes
     * @throws FcsConfigException
     */
    public List<Node> loadChildNodes(String parentPath, Path templatePath, final NodeType nodeType) throws FcsConfigException {
        
        List<Node> children = new ArrayList<Node>();
        DirectoryStream<Path> dirStream = null;
        final boolean loadingConfigNode = nodeType == NodeType.CONFIGURATION;
        try {
            Path parentFilePath = templatePath;
            if (parentPath != null) {
                parentFilePath = templatePath.resolve(parentPath);
                // Both paths are made absolute and normalized before comparing, so a parentPath
                // containing ".." that lands outside the template root is rejected. A null
                // parentPath lists the template root itself.
                Path rootPath = templatePath.toAbsolutePath().normalize();
                if (!parentFilePath.toAbsolutePath().normalize().startsWith(rootPath)) {
                    throw FcsConfigUtil.createInvalidNameException(_logger, null, NODE_INVALID_NAME_ERROR_MSG_KEY, 
                            parentPath);
                }
            }
            // For configuration listings only non-hidden non-directories pass. Otherwise only
            // directories pass, and hidden ones are not excluded.
            DirectoryStream.Filter<Path> folderFilter = new DirectoryStream.Filter<Path>() {
                    @Override
                    public boolean accept(Path file) throws IOException {
                        // if this is for loading config nodes, ignore hidden files and folders
                        if (loadingConfigNode) {
                            return !Files.isHidden(file) && !Files.isDirectory(file);
                        }
                        // otherwise only load folders
                        return Files.isDirectory(file);
                    }
            };
            dirStream = Files.newDirectoryStream(parentFilePath, folderFilter);
            for (Path entry : dirStream) {
                // The node is a ConfigurationNode exactly when configuration entries are being
                // listed.
                Node node = loadingConfigNode ? new ConfigurationNode() : new Node();
                // This takes the last path element as the entry name. For example,
                // "templates/lg/eg" gives "eg".
                String dirOrFileName = entry.subpath(entry.getNameCount()-1, entry.getNameCount()).toString();
                // The identifier is the parent path and the name joined with '/'. For example,
                // "lg/eg" and "cfg" give "lg/eg/cfg". At the root it is the bare name.
                String identifier = parentPath != null ? (parentPath + '/' + dirOrFileName) : dirOrFileName;
                if (node instanceof ConfigurationNode) {
                    ConfigurationType configType = FcsConfigUtil.getConfigType(dirOrFileName);
                    // Skip files of unknown config types
                    if (configType == null) {
                        String warningMsg = _resources.getString("FcsRestImpl.config.loading.unknownType.warning", new Object[]{dirOrFileName});
                        _logger.warn(warningMsg);
                        continue;
                    }
                    ConfigurationNode configNode = (ConfigurationNode) node;
                    configNode.setConfigurationType(configType);
                    configNode.setName(dirOrFileName);
                } else {
                    node.setName(dirOrFileName);
                    // Folders are always reported as having children without looking inside them.
                    node.setHasChildren(true);
                }
                node.setParentPath(parentPath);
                node.setIdentifier(identifier);
                // With a null nodeType, each entry's type comes from its own metadata. A failure
                // reading any entry aborts the whole listing through the IOException handler.
                if (nodeType == null) {
                    // load the node type from metadata
                    Properties metadataPropties = FcsConfigUtil.loadFolderMetadata(entry);
                    node.setNodeType(NodeType.getNodeType(metadataPropties.getProperty("nodeType")));
                } else {
                    // set the type explicitly
                    node.setNodeType(nodeType);
                }
                
                children.add(node);
            }
        } catch (NoSuchFileException missingFileError) {
            throw FcsConfigUtil.createFileMissingException(_logger, missingFileError, 
                        "FcsRestImpl.node.loadChildren.error", parentPath, missingFileError.toString());
        } catch (IOException ie) {
            throw FcsConfigUtil.createUnexpectedErrorException(_logger, ie, 
                    "FcsRestImpl.node.loadChildren.error", parentPath, ie.toString());
        } finally {
            // The stream is closed even when the listing throws. Any error from close is ignored.
            if (dirStream != null) {
                try {
                    dirStream.close();
                } catch (IOException e) {
                }
            }
        }
        return children;
    }
    
    /**
     * Loads the configuration model for an entity config
     * @param logicalGroupName    - Parent logical group for the file
     * @param entityGroupName     - Parent entity group for the file
     * @param configFileName      - Name of the config
     * @param fcsRoot             - FCS Root directory
     * @return The configuration model with the values read from the related file.
     */
    public ConfigurationModel loadEntityConfigModel(String logicalGroupName, String entityGroupName,
    		String configFileName, Path fcsRoot) {
    	// Names are checked against the allowed patterns before being joined with '/'. A name that
    	// does not match makes the sanitize call throw FcsConfigException.
    	return loadConfigModel(
    			instance.sanitizeNodeName(logicalGroupName) + '/' + instance.sanitizeNodeName(entityGroupName), 
    			instance.sanitizeFileName(configFileName), fcsRoot);
    }
    
    /**
     * Loads the configuration model for a bus config
     * @param logicalGroupName    - Parent logical group for the file
     * @param entityGroupName     - Parent entity group for the file
     * @param busGroupName        - Parent bus group for the file
     * @param configFileName      - Name of the config
     * @param fcsRoot             - FCS Root directory
     * @return The configuration model with the values read from the related file.
     */
    public ConfigurationModel loadBusConfigModel(String logicalGroupName, String entityGroupName,
    		String busGroupName, String configFileName, Path fcsRoot) {
    	return loadConfigModel(
    			instance.sanitizeNodeName(logicalGroupName) + '/' + instance.sanitizeNodeName(entityGroupName) + 
    			'/' + instance.sanitizeNodeName(busGroupName), 
    			instance.sanitizeFileName(configFileName), 
    			fcsRoot);
    }

    /**
     * Application config values are kept as raw strings. Other types are converted through the
     * schema converter, and a property whose converted value is null is left out. Only publish and
     * subscribe configs produce a BusConfigurationModel with a common model.
     */
    private ConfigurationModel loadConfigModel(String parentPath, String configFileName, Path fcsRoot) {
        Map<String, Object> configPropertiesMap = new HashMap<String, Object>();
        Map<String, Object> pubSubCommonPropertiesMap = null;
        try {
            ConfigurationType configType = FcsConfigUtil.getConfigType(configFileName);
            if (configType == ConfigurationType.PUBLISH_CONFIG || configType == ConfigurationType.SUBSCRIBE_CONFIG) {
                pubSubCommonPropertiesMap = new HashMap<String, Object>();
            }
            // The file is looked up under the templates folder at the already sanitized parent
            // path.
            File configFile = FcsConfigUtil.getConfigFile(fcsRoot.resolve("templates").resolve(parentPath), configFileName, 
                    configType, _logger);
            if (configFile == null) {
                throw FcsConfigUtil.createFileMissingException(_logger, null, 
                        "FcsRestImpl.config.missing.error", configFileName); 
            }
            // Ensure that the JSON schema is loaded before the configuration
            FcsConfigUtil.ensureJsonSchemaLoaded(fcsRoot, configType);
            // Any file not starting with the publish prefix gets the subscribe prefix. It only
            // matters when the common-property map exists.
            String pubSubPropPrefix = configFile.getName().startsWith("com.ge.dspnet.umf.publish") ? 
                    "com.ge.dspnet.umf.publish" : "com.ge.dspnet.umf.subscribe";
            Properties configProperties = FcsConfigUtil.loadPropertiesFile(configFile);
            for (String key : configProperties.stringPropertyNames()) {
            	// Common properties are split out only for publish and subscribe types. For every
            	// other type they stay in the main model.
            	boolean isPubSubCommonProperty = pubSubCommonPropertiesMap != null && 
            			FcsMetatypeManager.isPubSubCommonProperty(key);
                String value = configProperties.getProperty(key);
                if (value != null) {
                	String propertyId = key;
                    if (configType == ConfigurationType.APPLICATION_CONFIG) {
                        configPropertiesMap.put(propertyId, value);
                    } else {     
                    	if (isPubSubCommonProperty) {
                    		// Remove the pid prefix
                    		propertyId = propertyId.substring(pubSubPropPrefix.length() + 1);
                    	}
                        Object convertedValue = FcsJsonSchemaConverter.getInstance().convertPropertyValue(propertyId, value);
                        if (convertedValue != null) {
                            if (isPubSubCommonProperty && pubSubCommonPropertiesMap != null) {
                                pubSubCommonPropertiesMap.put(propertyId, convertedValue);
                            } else {
                                configPropertiesMap.put(propertyId, convertedValue);
                            }
                        }
                    }
                }
            }
        } catch (FileNotFoundException e) {
            throw FcsConfigUtil.createFileMissingException(_logger, e, "FcsRestImpl.config.missing.error", configFileName); 
        } catch (FcsConfigException e) {
            throw e;
        } catch (Exception e) {
            throw FcsConfigUtil.createUnexpectedErrorException(_logger, e, "FcsRestImpl.config.loading.error", configFileName); 
        }
        ConfigurationModel configModel;
        // A null common map means the type was neither publish nor subscribe, so a plain model is
        // built.
        if (pubSubCommonPropertiesMap == null) {
            configModel = new ConfigurationModel();
        } else {
            configModel = new BusConfigurationModel();
        }
        configModel.setFileName(configFileName);
        configModel.setModel(configPropertiesMap);
        if (configModel instanceof BusConfigurationModel) {
            ((BusConfigurationModel)configModel).setCommonModel(pubSubCommonPropertiesMap);
        }
        return configModel;
    }
    
    /**
     * A directory is first walked with ClearFolderUtil, then the path itself is deleted. A plain
     * file is only deleted.
     */
    private void deleteDirOrFile(File path, String errorMsgPrefix) {
        try {
            if (path.isDirectory()) {
                Files.walkFileTree(path.toPath(), new ClearFolderUtil());
            }
            path.delete();
        } catch (IOException e) {
            throw FcsConfigUtil.createUnexpectedErrorException(_logger, e, errorMsgPrefix, path.getName(), e.toString());
        }
    }
}
