package com.ge.dspnet.umf.fcs.rest;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspnet.umf.fcs.api.IFcs;
import com.ge.dspnet.umf.fcs.impl.FcsService;
import com.ge.dspnet.umf.fcs.impl.UmfFcsResources;
import com.ge.dspnet.umf.fcs.rest.model.BusConfigurationModelNode;
import com.ge.dspnet.umf.fcs.rest.model.ConfigurationModelNode;
import com.ge.dspnet.umf.fcs.rest.model.ConfigurationType;
import com.ge.dspnet.umf.fcs.rest.model.Node;
import com.ge.dspnet.umf.fcs.rest.model.NodeType;
import com.ge.dspnet.umf.fcs.rest.util.FcsConfigUtil;
import com.zalnoren.mbs.services.useradmin.Authorization;
import com.zalnoren.mbs.services.useradmin.SimpleLogin;
import com.zalnoren.util.encode.Base64;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the IFcsRest interface.
 * 
 */
@Path("/fcs/v1")
@Component
public class FcsRestImpl implements IFcsRest {
    
    private static Logger _logger = LoggerFactory.getLogger(FcsRestImpl.class);
    private static UmfFcsResources _resources = UmfFcsResources
            .getInstance();
    
    private static final String SAMPLE_SAML_TOKEN = "{}";
    
    public FcsRestImpl() {
    }
    
    @Override
    @POST
    @Path("/config/login")
    @Produces(MediaType.APPLICATION_JSON)
    public Response login(@FormParam("grant_type") String grantType,
            @FormParam("username") String userName,
            @FormParam("password") String password,
            @FormParam(value = "refresh_token") String refreshToken) {
        
        if ("password".equals(grantType)
                && isValidLogin(userName, password)) {
            
            return buildJsonResponse(SAMPLE_SAML_TOKEN);
        } else if ("refresh_token".equals(grantType)) {
            _logger.info("Refresh token grant type");
        }
        return getResponse(Response.Status.FORBIDDEN);
    }
    
    @Override
    @POST
    @Path("/config/revoke")
    public Response revoke(@FormParam(value = "token") String token,
            @FormParam(value = "token_type_hint") String tokenTypeHint) {
        if (token == null || token.isEmpty()) {
            
            return getResponse(Response.Status.INTERNAL_SERVER_ERROR);
        } else {
        
            return getResponse(Response.Status.OK);
        }
    }
    
    @Override
    @GET
    @Path("/config/schemas/{schema}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response loadJsonSchema(@Context HttpHeaders httpHeaders,
            @PathParam("schema") String schemaId) {
        
        try {
            restServiceCheck();
            return buildJsonResponse(FcsConfigHelper.getInstance()
                    .loadMetatypeJsonSchema(StringEscapeUtils.escapeHtml(schemaId), fcsService.getPropertyManager().getFcsRoot()
                            .resolve(METATYPES_DIR_NAME),
                            FcsConfigUtil.getLocale(httpHeaders)));
        } catch (FcsConfigException error) {
            throw createFcsRestException(error);
        }
    }
    
    @Override
    @GET
    @Path("/config/logicalGroups")
    @Produces(MediaType.APPLICATION_JSON)
    public Response loadLogicalGroups() {
        
        try {
            restServiceCheck();
            return buildJsonResponse(FcsConfigHelper.getInstance()
                    .loadChildNodes(null, fcsService.getPropertyManager().getFcsRoot()
                            .resolve(TEMPLATES_DIR_NAME),
                            NodeType.LOGICAL_GROUP));
        } catch (FcsConfigException error) {
            throw createFcsRestException(error);
        }
    }
    
    @Override
    @GET
    @Path("/config/logicalGroups/{logical_group}/entities")
    @Produces(MediaType.APPLICATION_JSON)
    public Response loadEntities(
            @PathParam("logical_group") String logicalGroupName) {
        
        try {
            restServiceCheck();
            return buildJsonResponse(FcsConfigHelper.getInstance()
                    .loadChildNodes(FcsConfigHelper.getInstance()
                            .sanitizeNodeName(logicalGroupName), fcsService.getPropertyManager()
                            .getFcsRoot()
                            .resolve(TEMPLATES_DIR_NAME), null));
        } catch (FcsConfigException error) {
            throw createFcsRestException(error);
        }
    }
    
    @Override
    @GET
    @Path("/config/logicalGroups/{logical_group}/entities/{entity}/buses")
    @Produces(MediaType.APPLICATION_JSON)
    public Response loadBuses(
            @PathParam("logical_group") String logicalGroupName,
            @PathParam("entity") String entityName) {
        
        try {
            restServiceCheck();
            FcsConfigHelper configHelper = FcsConfigHelper.getInstance();
            return buildJsonResponse(FcsConfigHelper
                    .getInstance()
                    .loadChildNodes(
                            configHelper.sanitizeNodeName(logicalGroupName)
                                    + '/'
                                    + configHelper.sanitizeNodeName(entityName),
                            fcsService.getPropertyManager().getFcsRoot()
                                    .resolve(TEMPLATES_DIR_NAME),
                            NodeType.BUS));
        } catch (FcsConfigException error) {
            throw createFcsRestException(error);
        }
    }
    
    @Override
    @GET
    @Path("/config/logicalGroups/{logical_group}/entities/{entity}/configs")
    @Produces(MediaType.APPLICATION_JSON)
    public Response loadEntityConfigNodes(
            @PathParam("logical_group") String logicalGroupName,
            @PathParam("entity") String entityName) {
        
        try {
            restServiceCheck();
            FcsConfigHelper configHelper = FcsConfigHelper.getInstance();
            String parentPath = configHelper
                    .sanitizeNodeName(logicalGroupName)
                    + '/' + configHelper.sanitizeNodeName(entityName);
            
            List<Node> childNodes = FcsConfigHelper.getInstance()
                    .loadChildNodes(
                            parentPath,
                            fcsService.getPropertyManager().getFcsRoot()
                                    .resolve(TEMPLATES_DIR_NAME),
                            NodeType.CONFIGURATION);
            
            return buildJsonResponse(childNodes);
        } catch (FcsConfigException error) {
            throw createFcsRestException(error);
        }
    }
    
    @Override
    @GET
    @Path("/config/logicalGroups/{logical_group}/entities/{entity}/buses/{bus}/configs")
    @Produces(MediaType.APPLICATION_JSON)
    public Response loadBusConfigNodes(
            @PathParam("logical_group") String logicalGroupName,
            @PathParam("entity") String entityName,
            @PathParam("bus") String busName) {
        
        try {
            restServiceCheck();
            FcsConfigHelper configHelper = FcsConfigHelper.getInstance();
            String parentPath = configHelper
                    .sanitizeNodeName(logicalGroupName)
                    + '/'
                    + configHelper.sanitizeNodeName(entityName)
                    + '/'
                    + configHelper.sanitizeNodeName(busName);
            
            List<Node> childNodes = FcsConfigHelper.getInstance()
                    .loadChildNodes(
                            parentPath,
                            fcsService.getPropertyManager().getFcsRoot()
                                    .resolve(TEMPLATES_DIR_NAME),
                            NodeType.CONFIGURATION);
            
            return buildJsonResponse(childNodes);
        } catch (FcsConfigException error) {
            throw createFcsRestException(error);
        }
    }
    
    @Override
    @GET
    @Path("/config/logicalGroups/{logical_group}/entities/{entity}/buses/{bus}/configs/{config}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response loadBusConfig(
            @PathParam("logical_group") String logicalGroupName,
            @PathParam("entity") String entityName,
            @PathParam("bus") String busName,
            @PathParam("config") String configName) {
        
        try {
            restServiceCheck();
            return buildJsonResponse(FcsConfigHelper.getInstance()
                    .loadBusConfigModel(logicalGroupName, entityName, busName,
                            configName, fcsService.getPropertyManager().getFcsRoot()));
        } catch (FcsConfigException error) {
            throw createFcsRestException(error);
        }
    }
    
    @Override
    @GET
    @Path("/config/logicalGroups/{logical_group}/entities/{entity}/configs/{config}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response loadEntityConfig(
            @PathParam("logical_group") String logicalGroupName,
            @PathParam("entity") String entityName,
            @PathParam("config") String configName) {
        
        try {
            restServiceCheck();
            return buildJsonResponse(FcsConfigHelper.getInstance()
                    .loadEntityConfigModel(logicalGroupName, entityName,
                            configName, fcsService.getPropertyManager().getFcsRoot()));
        } catch (FcsConfigException error) {
            throw createFcsRestException(error);
        }
    }
    
    @Override
    @POST
    @Path("/config/logicalGroups")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createLogicalGroupNode(Node node) {
        
        try {
            restServiceCheck();
            Node newNode = FcsConfigHelper.getInstance().createLogicalGroup(
                    FcsConfigHelper.getInstance().sanitizeNodeName(node.getName()),
                    fcsService.getPropertyManager().getFcsRoot()
                            .resolve(TEMPLATES_DIR_NAME));
            return buildJsonResponse(newNode);
        } catch (FcsConfigException error) {
            throw createFcsRestException(error);
        }
    }
    
    /**
     * Deletes an existing Logical Group node.
     * 
     * @param logicalGroupName The Logical Group to delete.
     * 
     * @return Response object, 200 if delete succeeds, HTTP error if not.
     */
    @Override
    @DELETE
    @Path("/config/logicalGroups/{logical_group}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteLogicalGroupNode(
            @PathParam("logical_group") String logicalGroupName) {
        
        try {
            restServiceCheck();
            Node deletedNode = FcsConfigHelper.getInstance().deleteLogicalGroup(
                    FcsConfigHelper.getInstance().sanitizeNodeName(logicalGroupName),
                    fcsService.getPropertyManager().getFcsRoot()
                            .resolve(TEMPLATES_DIR_NAME));
            return buildJsonResponse(deletedNode);
        } catch (FcsConfigException error) {
            throw createFcsRestException(error);
        }
    }
    
    /**
     * Creates a new Entity Group node.
     * 
     * @param logicalGroupName The parent Logical Group of the Entity Group to
     * create.
     * 
     * @param node The Entity Group to create.
     * 
     * @return Response object, 200 if create succeeds, HTTP error if not.
     */
    @Override
    @POST
    @Path("/config/logicalGroups/{logical_group}/entities")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createEntityGroupNode(
            @PathParam("logical_group") String logicalGroupName, Node node) {
        
        try {
            restServiceCheck();
            FcsConfigHelper configHelper = FcsConfigHelper.getInstance();
            Node newNode = FcsConfigHelper.getInstance().createEntityGroup(
                    configHelper.sanitizeNodeName(logicalGroupName),
                    configHelper.sanitizeNodeName(node.getName()),
                    fcsService.getPropertyManager().getFcsRoot()
                            .resolve(TEMPLATES_DIR_NAME),
                    (node.getNodeType() == NodeType.BUS_BRIDGE_ENTITY));
            return buildJsonResponse(newNode);
        } catch (FcsConfigException error) {
            throw createFcsRestException(error);
        }
    }
    
    /**
     * Deletes an existing Entity Group node.
     * 
     * @param logicalGroupName The parent Logical Group of the Entity Group to
     * delete.
     * 
     * @param entityName The Entity Group to be deleted.
     * 
     * @return Response object, 200 if delete succeeds, HTTP error if not.
     */
    @Override
    @DELETE
    @Path("/config/logicalGroups/{logical_group}/entities/{entity}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteEntityGroupNode(
            @PathParam("logical_group") String logicalGroupName,
            @PathParam("entity") String entityName) {
        
        try {
            restServiceCheck();
            FcsConfigHelper configHelper = FcsConfigHelper.getInstance();
            Node deletedNode = FcsConfigHelper.getInstance().deleteEntityGroup(
                    configHelper.sanitizeNodeName(logicalGroupName),
                    configHelper.sanitizeNodeName(entityName),
                    fcsService.getPropertyManager().getFcsRoot()
                            .resolve(TEMPLATES_DIR_NAME));
            return buildJsonResponse(deletedNode);
        } catch (FcsConfigException error) {
            throw createFcsRestException(error);
        }
    }
    
    /**
     * Creates a new Bus Group node.
     * 
     * @param logicalGroupName The parent Logical Group of the Bus Group to
     * create.
     * 
     * @param entityGroupName The parent Entity Group of the Bus Group to
     * create.
     * 
     * @param node The Bus Group to add.
     * 
     * @return Response object, 200 if create succeeds, HTTP error if not.
     */
    @Override
    @POST
    @Path("/config/logicalGroups/{logical_group}/entities/{entity}/buses")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createBusGroupNode(
            @PathParam("logical_group") String logicalGroupName,
            @PathParam("entity") String entityGroupName, Node node) {
        
        try {
            restServiceCheck();
            FcsConfigHelper configHelper = FcsConfigHelper.getInstance();
            Node newNode = FcsConfigHelper.getInstance().createBusGroup(
                    configHelper.sanitizeNodeName(logicalGroupName),
                    configHelper.sanitizeNodeName(entityGroupName),
                    configHelper.sanitizeNodeName(node.getName()),
                    fcsService.getPropertyManager().getFcsRoot()
                            .resolve(TEMPLATES_DIR_NAME));
            return buildJsonResponse(newNode);
        } catch (FcsConfigException error) {
            throw createFcsRestException(error);
        }
    }
    
    /**
     * Deletes an existing Bus Group node.
     * 
     * @param logicalGroupName The parent Logical Group of the Bus Group to
     * delete.
     * 
     * @param entityGroupName The parent Entity Group of the Bus Group to
     * delete.
     * 
     * @param busGroupName The Bus Group to be deleted.
     * 
     * @return Response object, 200 if delete succeeds, HTTP error if not.
     */
    @Override
    @DELETE
    @Path("/config/logicalGroups/{logical_group}/entities/{entity}/buses/{bus}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteBusGroupNode(
            @PathParam("logical_group") String logicalGroupName,
            @PathParam("entity") String entityGroupName,
            @PathParam("bus") String busGroupName) {
        
        try {
            restServiceCheck();
            FcsConfigHelper configHelper = FcsConfigHelper.getInstance();
            Node deletedNode = FcsConfigHelper.getInstance().deleteBusGroup(
                    configHelper.sanitizeNodeName(logicalGroupName),
                    configHelper.sanitizeNodeName(entityGroupName),
                    configHelper.sanitizeNodeName(busGroupName),
                    fcsService.getPropertyManager().getFcsRoot()
                            .resolve(TEMPLATES_DIR_NAME));
            return buildJsonResponse(deletedNode);
        } catch (FcsConfigException error) {
            throw createFcsRestException(error);
        }
    }
    
    /**
     * Creates a new Entity Configuration node.
     * 
     * @param logicalGroupName The parent Logical Group of the Entity
     * Configuration node to create.
     * 
     * @param entityGroupName The parent Entity Group of the Entity
     * Configuration node to create.
     * 
     * @param configModelNode The Entity Configuration node to create.
     * 
     * @return Response object, 200 if create succeeds, HTTP error if not.
     */
    @Override
    @POST
    @Path("/config/logicalGroups/{logical_group}/entities/{entity}/configs")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createEntityConfig(
            @PathParam("logical_group") String logicalGroupName,
            @PathParam("entity") String entityGroupName,
            ConfigurationModelNode configModelNode) {
        
        try {
            restServiceCheck();
            FcsConfigHelper configHelper = FcsConfigHelper.getInstance();
            ConfigurationType configurationType = configModelNode
                    .getConfigurationType();
            
            Node newNode = FcsConfigHelper
                    .getInstance()
                    .createEntityConfig(
                            configHelper.sanitizeNodeName(logicalGroupName),
                            configHelper.sanitizeNodeName(entityGroupName),
                            (configurationType == ConfigurationType.APPLICATION_CONFIG) ? configHelper
                                    .sanitizeFileName(configModelNode.getName())
                                    : null,
                            configurationType, configModelNode.getModel(),
                            fcsService.getPropertyManager().getFcsRoot());
            
            return buildJsonResponse(newNode);
        } catch (FcsConfigException error) {
            throw createFcsRestException(error);
        }
    }
    
    /**
     * Deletes an existing Entity Configuration node.
     * 
     * @param logicalGroupName The parent Logical Group of the Entity
     * Configuration node to delete.
     * 
     * @param entityGroupName The parent Entity Group of the Entity
     * Configuration node to delete.
     * 
     * @param configName The Entity Configuration to be deleted.
     * 
     * @return Response object, 200 if delete succeeds, HTTP error if not.
     */
    @Override
    @DELETE
    @Path("/config/logicalGroups/{logical_group}/entities/{entity}/configs/{config}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteEntityConfig(
            @PathParam("logical_group") String logicalGroupName,
            @PathParam("entity") String entityGroupName,
            @PathParam("config") String configName) {
        
        try {
            restServiceCheck();
            FcsConfigHelper configHelper = FcsConfigHelper.getInstance();
            Node deletedNode = FcsConfigHelper.getInstance()
                    .deleteEntityConfig(
                            configHelper.sanitizeNodeName(logicalGroupName),
                            configHelper.sanitizeNodeName(entityGroupName),
                            configHelper.sanitizeFileName(configName),
                            fcsService.getPropertyManager().getFcsRoot()
                                    .resolve(TEMPLATES_DIR_NAME));
            return buildJsonResponse(deletedNode);
        } catch (FcsConfigException error) {
            throw createFcsRestException(error);
        }
    }
    
    /**
     * Updates an existing Entity Configuration node.
     * 
     * @param logicalGroupName The parent Logical Group of the Entity
     * Configuration node to update.
     * 
     * @param entityGroupName The parent Entity Group of the Entity
     * Configuration node to update.
     * 
     * @param configName Current name of the Entity Configuration to update.
     * 
     * @param configModelNode The updated Entity Configuration to write.
     * 
     * @return Response object, 200 if update succeeds, HTTP error if not.
     */
    @Override
    @PUT
    @Path("/config/logicalGroups/{logical_group}/entities/{entity}/configs/{config}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateEntityConfig(
            @PathParam("logical_group") String logicalGroupName,
            @PathParam("entity") String entityGroupName,
            @PathParam("config") String configName,
            ConfigurationModelNode configModelNode) {
        
        try {
            restServiceCheck();
            FcsConfigHelper configHelper = FcsConfigHelper.getInstance();
            ConfigurationType configurationType = configModelNode
                    .getConfigurationType();
            
            Node newNode = FcsConfigHelper
                    .getInstance()
                    .updateEntityConfig(
                            configHelper.sanitizeNodeName(logicalGroupName),
                            configHelper.sanitizeNodeName(entityGroupName),
                            configHelper.sanitizeFileName(configName),
                            configurationType, configModelNode.getModel(),
                            fcsService.getPropertyManager().getFcsRoot());
            
            return buildJsonResponse(newNode);
        } catch (FcsConfigException error) {
            throw createFcsRestException(error);
        }
    }
    
    /**
     * Creates a new Bus Configuration node.
     * 
     * @param logicalGroupName The parent Logical Group of the Bus
     * Configuration node to create.
     * 
     * @param entityGroupName The parent Entity Group of the Bus
     * Configuration node to create.
     * 
     * @param busGroupName The parent Bus Group of the Bus
     * Configuration node to create.
     * 
     * @param configModelNode The Bus Configuration node to create.
     * 
     * @return Response object, 200 if create succeeds, HTTP error if not.
     */
    @Override
    @POST
    @Path("/config/logicalGroups/{logical_group}/entities/{entity}/buses/{bus}/configs")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createBusConfig(
            @PathParam("logical_group") String logicalGroupName,
            @PathParam("entity") String entityGroupName,
            @PathParam("bus") String busGroupName,
            BusConfigurationModelNode configModelNode) {
        
        try {
            restServiceCheck();
            FcsConfigHelper configHelper = FcsConfigHelper.getInstance();
            
            Node newNode = FcsConfigHelper.getInstance().createBusConfig(
                    configHelper.sanitizeNodeName(logicalGroupName),
                    configHelper.sanitizeNodeName(entityGroupName),
                    configHelper.sanitizeNodeName(busGroupName),
                    configModelNode.getConfigurationType(),
                    configModelNode.getModel(),
                    fcsService.getPropertyManager().getFcsRoot());
            
            return buildJsonResponse(newNode);
        } catch (FcsConfigException error) {
            throw createFcsRestException(error);
        }
    }
    
    /**
     * Deletes an existing Bus Configuration node.
     * 
     * @param logicalGroupName The parent Logical Group of the Bus
     * Configuration to delete.
     * 
     * @param entityGroupName The parent Entity Group of the Bus
     * Configuration to delete.
     * 
     * @param busGroupName The parent Bus Group of the Bus
     * Configuration to delete.
     * 
     * @param configName The Bus Configuration to be deleted.
     * 
     * @return Response object, 200 if delete succeeds, HTTP error if not.
     */
    @Override
    @DELETE
    @Path("/config/logicalGroups/{logical_group}/entities/{entity}/buses/{bus}/configs/{config}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteBusConfig(
            @PathParam("logical_group") String logicalGroupName,
            @PathParam("entity") String entityGroupName,
            @PathParam("bus") String busGroupName,
            @PathParam("config") String configName) {
        
        try {
            restServiceCheck();
            FcsConfigHelper configHelper = FcsConfigHelper.getInstance();
            
            Node deletedNode = FcsConfigHelper.getInstance()
                    .deleteBusConfig(
                            configHelper.sanitizeNodeName(logicalGroupName),
                            configHelper.sanitizeNodeName(entityGroupName),
                            configHelper.sanitizeNodeName(busGroupName),
                            configHelper.sanitizeFileName(configName),
                            fcsService.getPropertyManager().getFcsRoot()
                                    .resolve(TEMPLATES_DIR_NAME));
            return buildJsonResponse(deletedNode);
        } catch (FcsConfigException error) {
            throw createFcsRestException(error);
        }
    }
    
    /**
     * Updates an existing Bus Configuration node.
     * 
     * @param logicalGroupName The parent Logical Group of the Bus
     * Configuration node to update.
     * 
     * @param entityGroupName The parent Entity Group of the Bus
     * Configuration node to update.
     * 
     * @param busGroupName The parent Bus Group of the Bus
     * Configuration node to update.
     * 
     * @param configName Current name of the Bus Configuration to update.
     * 
     * @param configModelNode The updated Bus Configuration node to write.
     * 
     * @return Response object, 200 if update succeeds, HTTP error if not.
     */
    @Override
    @PUT
    @Path("/config/logicalGroups/{logical_group}/entities/{entity}/buses/{bus}/configs/{config}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateBusConfig(
            @PathParam("logical_group") String logicalGroupName,
            @PathParam("entity") String entityGroupName,
            @PathParam("bus") String busGroupName,
            @PathParam("config") String configName,
            BusConfigurationModelNode configModelNode) {
        
        try {
            restServiceCheck();
            FcsConfigHelper configHelper = FcsConfigHelper.getInstance();
            
            Node newNode = FcsConfigHelper.getInstance()
                    .updateBusConfig(
                            configHelper.sanitizeNodeName(logicalGroupName),
                            configHelper.sanitizeNodeName(entityGroupName),
                            configHelper.sanitizeNodeName(busGroupName),
                            configHelper.sanitizeFileName(configName),
                            configModelNode.getConfigurationType(),
                            configModelNode.getModel(),
                            fcsService.getPropertyManager().getFcsRoot());
            return buildJsonResponse(newNode);
        } catch (FcsConfigException error) {
            throw createFcsRestException(error);
        }
    }
    
    /**
     * Updates an existing Logical Group node.
     * 
     * @param logicalGroupName The Logical Group to rename.
     * 
     * @param node The Logical Group to write.
     * 
     * @return Response object, 200 if update succeeds, HTTP error if not.
     */
    @Override
    @PUT
    @Path("/config/logicalGroups/{logical_group}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateLogicalGroupNode(
            @PathParam("logical_group") String logicalGroupName, Node node) {
        
        try {
            restServiceCheck();
            FcsConfigHelper configHelper = FcsConfigHelper.getInstance();
            Node updatedNode = FcsConfigHelper.getInstance()
                    .updateLogicalGroup(
                            configHelper.sanitizeNodeName(logicalGroupName),
                            configHelper.sanitizeNodeName(node.getName()),
                            fcsService.getPropertyManager().getFcsRoot()
                                    .resolve(TEMPLATES_DIR_NAME));
            return buildJsonResponse(updatedNode);
        } catch (FcsConfigException error) {
            throw createFcsRestException(error);
        }
    }
    
    /**
     * Updates an existing Entity Group node.
     * 
     * @param logicalGroupName The parent Logical Group of the Entity Group node
     *        to update.
     * 
     * @param entityGroupName Current name of the Entity Group node to update.
     * 
     * @param node The updated Entity Group node to write.
     * 
     * @return Response object, 200 if update succeeds, HTTP error if not.
     */
    @Override
    @PUT
    @Path("/config/logicalGroups/{logical_group}/entities/{entity}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateEntityGroupNode(
            @PathParam("logical_group") String logicalGroupName,
            @PathParam("entity") String entityGroupName, Node node) {
        
        try {
            restServiceCheck();
            FcsConfigHelper configHelper = FcsConfigHelper.getInstance();
            Node updatedNode = FcsConfigHelper.getInstance()
                    .updateEntityGroup(
                            configHelper.sanitizeNodeName(entityGroupName),
                            configHelper.sanitizeNodeName(node.getName()),
                            configHelper.sanitizeNodeName(logicalGroupName),
                            fcsService.getPropertyManager().getFcsRoot()
                                    .resolve(TEMPLATES_DIR_NAME));
            return buildJsonResponse(updatedNode);
        } catch (FcsConfigException error) {
            throw createFcsRestException(error);
        }
    }
    
    /**
     * Updates an existing Bus Group node.
     * 
     * @param logicalGroupName The parent Logical Group of the Bus Group node to
     *        update.
     * 
     * @param entityGroupName The parent Entity Group of the Bus Group node to
     *        update.
     * 
     * @param busGroupName Current name of the Bus Group node to update.
     * 
     * @param node The updated Bus Group node to write.
     * 
     * @return Response object, 200 if update succeeds, HTTP error if not.
     */
    @Override
    @PUT
    @Path("/config/logicalGroups/{logical_group}/entities/{entity}/buses/{bus}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateBusGroupNode(
            @PathParam("logical_group") String logicalGroupName,
            @PathParam("entity") String entityGroupName,
            @PathParam("bus") String busGroupName, Node node) {
        
        try {
            restServiceCheck();
            FcsConfigHelper configHelper = FcsConfigHelper.getInstance();
            Node updatedNode = FcsConfigHelper.getInstance()
                    .updateBusGroup(
                            configHelper.sanitizeNodeName(busGroupName),
                            configHelper.sanitizeNodeName(node.getName()),
                            configHelper.sanitizeNodeName(logicalGroupName),
                            configHelper.sanitizeNodeName(entityGroupName),
                            fcsService.getPropertyManager().getFcsRoot()
                                    .resolve(TEMPLATES_DIR_NAME));
            return buildJsonResponse(updatedNode);
        } catch (FcsConfigException error) {
            throw createFcsRestException(error);
        }
    }
    
    @Reference
    public void setSimpleLogin(final SimpleLogin service) {
    
        this.simpleLoginService = service;
    }
    
    @Reference
    public void setFcsService(final IFcs fcsService) {
    
        if (fcsService instanceof FcsService) {
            this.fcsService = (FcsService) fcsService;
        }
    }
    
    private boolean isValidLogin(String user, String password) {
        
        Authorization authorization = null;
        try {
            authorization = simpleLoginService.login(user,
                    decodeBase64String(password));
            
        } catch (Exception ee) {
            String message = _resources.getString("FcsRestImpl.login.error");
            _logger.error(message);
        }
        
        if ((authorization != null)
                && ((org.osgi.service.useradmin.Authorization) authorization).hasRole(ADMIN_ROLE)) {
            
            return true;
        }
        return false;
        
    }
    
    protected FcsRestException createFcsRestException(
            FcsConfigException fcsConfigError) {
    
        return new FcsRestException(fcsConfigError);
    }
    
    protected Response buildJsonResponse(Object entity) {
    
        Response.ResponseBuilder builder = Response.ok(entity, MediaType.APPLICATION_JSON_TYPE);
        CacheControl cache = new CacheControl();
        cache.setNoCache(true);
        builder.cacheControl(cache);
        return builder.build();
    }
    
    private String decodeBase64String(String b64Token) throws Exception {
    
        byte[] tokenBytes = Base64.decode(b64Token.getBytes());
        
        return new String(tokenBytes);
    }
    
    protected Response getResponse(Response.Status status) {
    
        return Response.status(status).build();
    }
    
    private void restServiceCheck() {
        if (!fcsService.getPropertyManager().isRestEnabled()) {
            throw new FcsConfigException(FcsConfigException.ERROR_REST_DISABLED,
                    "REST service is not enabled.", "REST service is not enabled.", null);
        }
    }
    
    private static final String METATYPES_DIR_NAME = "metatypes";
    private static final String TEMPLATES_DIR_NAME = "templates";
    private static final String ADMIN_ROLE = "administration";
    
    private SimpleLogin simpleLoginService;
    private FcsService fcsService;
    
}
