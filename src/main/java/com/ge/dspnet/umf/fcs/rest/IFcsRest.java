/*
 * Declares the operations of a REST service rooted at /fcs/v1 that manages a three-level
 * hierarchy: logical groups, entities within a group and buses within an entity, with named
 * configurations attached at the entity and bus levels. Each method returns a JAX-RS Response and
 * locates its target by taking the name of every enclosing level, outermost first. Token login and
 * revocation and JSON schema lookup sit beside the hierarchy operations. The constants hold the
 * path segments and request parameter names these operations use.
 */
package com.ge.dspnet.umf.fcs.rest;

import com.ge.dspnet.umf.fcs.rest.model.BusConfigurationModelNode;
import com.ge.dspnet.umf.fcs.rest.model.ConfigurationModelNode;
import com.ge.dspnet.umf.fcs.rest.model.Node;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

public interface IFcsRest {

    /**
     * Base path of the service; the segment constants below are relative to it.
     */
    public final String PATH = "/fcs/v1";

    public final String CONFIG_PATH = "/config";
    public final String LOGIN_PATH = "/login";
    public final String REVOKE_PATH = "/revoke";
    public final String LOGICAL_GROUPS_PATH = "/logicalGroups";
    public final String ENTITIES_PATH = "/entities";
    public final String BUSES_PATH = "/buses";
    public final String CONFIGS_PATH = "/configs";
    public final String SCHEMAS_PATH = "/schemas";

    /**
     * Request parameter names; grant_type, refresh_token, token and token_type_hint are the
     * standard OAuth 2.0 token and revocation parameter names.
     */
    public final String USER_NAME = "username";
    public final String PASSWORD = "password";
    public final String REFRESH_TOKEN = "refresh_token";
    public final String GRANT_TYPE = "grant_type";
    public final String TOKEN = "token";
    public final String TOKEN_TYPE_HINT = "token_type_hint";
    public final String LOGICAL_GROUP = "logical_group";
    public final String ENTITY = "entity";
    public final String BUS = "bus";
    public final String CONFIG = "config";
    public final String SCHEMA = "schema";

    public final String ROLE = "administration";

    /**
     * File name, node-type key and header text for a folder metadata properties file.
     */
    public final String METADATA_PROP_FILE_NAME = ".foldermetadata";
    public final String METADATA_PROP_KEY_NODE_TYPE = "nodeType";
    public final String METADATA_PROP_FILE_HEADER = "Folder metadata";

    Response login(String grantType, String userName, String password, String refreshToken);

    Response revoke(String token, String tokenTypeHint);

    /**
     * Receives the raw request headers along with the schema id.
     */
    Response loadJsonSchema(HttpHeaders httpHeaders, String schemaId);

    Response loadLogicalGroups();

    Response loadEntities(String logicalGroupName);

    Response loadBuses(String logicalGroupName, String entityName);

    /**
     * Lists the config nodes under one entity, whereas loadEntityConfig fetches a single
     * configuration by name.
     */
    Response loadEntityConfigNodes(String logicalGroupName, String entityName);

    Response loadBusConfigNodes(String logicalGroupName, String entityName, String busName);

    Response loadBusConfig(String logicalGroupName, String entityName, String busName, String configName);

    Response loadEntityConfig(String logicalGroupName, String entityName, String configName);

    /**
     * Create and update operations for the three group levels take a Node body, with the parent
     * names passed as separate arguments.
     */
    Response createLogicalGroupNode(Node node);

    Response deleteLogicalGroupNode(String logicalGroupName);

    Response createEntityGroupNode(String logicalGroupName, Node node);

    Response deleteEntityGroupNode(String logicalGroupName, String entityName);

    Response createBusGroupNode(String logicalGroupName, String entityGroupName, Node node);

    Response deleteBusGroupNode(String logicalGroupName, String entityGroupName, String busGroupName);

    /**
     * Entity-level configurations use ConfigurationModelNode while bus-level ones use
     * BusConfigurationModelNode; update operations take the name of the existing configuration
     * separately from the new body.
     */
    Response createEntityConfig(String logicalGroupName, String entityGroupName, ConfigurationModelNode configModelNode);

    Response deleteEntityConfig(String logicalGroupName, String entityGroupName, String configName);

    Response updateEntityConfig(String logicalGroupName, String entityGroupName, String configName, ConfigurationModelNode configModelNode);

    Response createBusConfig(String logicalGroupName, String entityGroupName, String busGroupName, BusConfigurationModelNode configModelNode);

    Response deleteBusConfig(String logicalGroupName, String entityGroupName, String busGroupName, String configName);

    Response updateBusConfig(String logicalGroupName, String entityGroupName, String busGroupName, String configName, BusConfigurationModelNode configModelNode);

    Response updateLogicalGroupNode(String logicalGroupName, Node node);

    Response updateEntityGroupNode(String logicalGroupName, String entityGroupName, Node node);

    Response updateBusGroupNode(String logicalGroupName, String entityGroupName, String busGroupName, Node node);
}
