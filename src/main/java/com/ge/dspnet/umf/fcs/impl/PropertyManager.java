/*
 * Reads the FCS service's configuration from an OSGi-style property dictionary, checking and
 * defaulting each value and holding the result in fields exposed through getters. loadDictionary
 * is the single entry point: it parses each key in turn and hands transport sets and bind ports to
 * two private helpers, each called once per kind. The update flag separates a first load from a
 * later reload: on update, the root path, push-registration flag, domain ID, transports, bind
 * ports and meta-template flag keep their earlier values while the rest are re-read. An invalid
 * value is logged and raised as a ConfigurationException naming its key, and any fields already
 * set by that call stay changed.
 */
package com.ge.dspnet.umf.fcs.impl;

import com.ge.dspnet.umf.core.api.CoreException;
import com.ge.dspnet.umf.core.api.TransportType;
import com.ge.dspnet.umf.core.shared.AbstractServiceConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Set;

import org.osgi.service.cm.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyManager {

	/**
	 * Shared message catalogue used to build the logged and thrown error texts.
	 */
	private static UmfFcsResources _resources = UmfFcsResources.getInstance();
	
	private static Logger _logger = LoggerFactory.getLogger(PropertyManager.class);
	
	/**
	 * Base directory that the configured FCS path is joined onto: the predix.home.dir system
	 * property when set, else the JVM working directory, always ending in the platform separator.
	 * Evaluated once when the class loads.
	 */
	private static final String PREDIX_FOLDER = (System.getProperty("predix.home.dir") == null ? 
            System.getProperty("user.dir") : System.getProperty("predix.home.dir")) + File.separator;
	
	/**
	 * Keys looked up in the configuration dictionary; values are read through their string form,
	 * so any value type works as long as its toString parses.
	 */
	public static final String PROP_MAXTHREADS             = "com.ge.dspnet.umf.fcs.max_threads";
	public static final String PROP_FCS_PATH               = "com.ge.dspnet.umf.fcs.fcs_path";
	public static final String PROP_IGNORE_FILES           = "com.ge.dspnet.umf.fcs.ignore_files";
	public static final String PROP_FILE_EVENT_DELAY       = "com.ge.dspnet.umf.fcs.file_event_delay";
	public static final String PROP_CLEAR_REGISTRATION     = "com.ge.dspnet.umf.fcs.clear_registration";
	public static final String PROP_ENABLE_GIT             = "com.ge.dspnet.umf.fcs.git.enable";
	public static final String PROP_GIT_TIMER              = "com.ge.dspnet.umf.fcs.git.timer";
	public static final String PROP_GIT_PUSH_REGISTRATION  = "com.ge.dspnet.umf.fcs.git.push_registration";
	public static final String PROP_DOMAIN                 = "com.ge.dspnet.umf.fcs.domainId";
	public static final String PROP_DISCOVERY_TRANSPORTS   = "com.ge.dspnet.umf.fcs.discoveryTransports";
	public static final String PROP_DATA_TRANSPORTS        = "com.ge.dspnet.umf.fcs.dataTransports";
	public static final String PROP_TCP_SERVER_BIND_PORT   = "com.ge.dspnet.umf.fcs.tcpServerBindPort";
	public static final String PROP_TLS_SERVER_BIND_PORT   = "com.ge.dspnet.umf.fcs.tlsServerBindPort";
    public static final String PROPKEY_ENABLE_META_TEMPLATE = "com.ge.dspnet.umf.fcs.enable.metatemplates";

	/**
     * Set this to true to enable and allow overriding of the topic domain ID with environment variable
     * UMF_TOPIC_DOMAIN_ID. Default false.
     */
	private static final String PROPKEY_USE_ENV_VAR = "com.ge.dspnet.umf.fcs.use.environment.variables";
	
	/**
	 *  Environment variable for overriding topic domain ID, if PROPKEY_USE_ENV_VAR=true
	 */
	private static final String ENV_VAR_TOPIC_DOMAIN_ID = "UMF_TOPIC_DOMAIN_ID";
	
	/**
	 * Defaults applied when the matching key is absent or its string form is empty; for example an
	 * empty max_threads yields 10.
	 */
	public static final int DEFAULT_MAXTHREADS = 10;
	public static final int DEFAULT_FCS_DOMAIN_ID = 0;
	public static final int DEFAULT_FILE_EVENT_DELAY = 2000;
	public static final int DEFAULT_TCP_SERVER_BIND_PORT = 8402;
    public static final int DEFAULT_TLS_SERVER_BIND_PORT = 8502;
	
	public static final String PROPKEY_REST_ENABLED = "com.ge.dspnet.umf.fcs.rest.enabled";

	/**
	 * Parsed configuration; each loadDictionary call re-reads or keeps these depending on the
	 * update flag.
	 */
	private int maxThreads;
	private Path fcsRoot;
	private String ignoreTokens;
	private boolean clearRegistration;
	private long fileEventDelay;
	private boolean useGit;
	private int pullTime;
	private boolean pushRegistration;
	private int domainId;
	private Set<TransportType> discoveryTransports;
	private Set<TransportType> dataTransports;
	private int tcpServerBindPort;
	private int tlsServerBindPort;
	private boolean restEnabled;
    private boolean metaTemplateEnabled;
	
	/**
	 * On a first load (update false) every setting is read and the FCS path is mandatory. Checks
	 * run in source order, so a failure stops the load partway through.
	 */
	public void loadDictionary(Dictionary<?, ?> props, boolean update) throws ConfigurationException {
		
		//MaxThreads
	   	maxThreads=DEFAULT_MAXTHREADS;
	   	try {
	   		// A key counts as present only if its value is non-null and its string form non-empty;
	   		// for example "0" passes here and is then rejected below, while "abc" fails parseInt
	   		// and reaches the catch.
	   		if ( (props.get(PROP_MAXTHREADS)!=null) && (("" + props.get(PROP_MAXTHREADS)).length()>0) ) {
	   			int newMaxThreads = Integer.parseInt(""+props.get(PROP_MAXTHREADS));
	   			if (newMaxThreads<1) {
	   				String emsg = _resources.getString("PropertyManager.maxthreads.limit.error");
	   				_logger.error(emsg);
	   				// This is not a NumberFormatException, so the catch below lets it through
	   				// unchanged.
	   				throw new ConfigurationException(PROP_MAXTHREADS, emsg);
	   			}
	   			maxThreads = newMaxThreads;
	   		}
	   	} catch (NumberFormatException ee) {
	   		String emsg = _resources.getString("PropertyManager.parse.error", new Object[]{PROP_MAXTHREADS});
	   		_logger.error(emsg,ee);
	   		throw new ConfigurationException(PROP_MAXTHREADS, emsg, ee);
	   	}

	   	//ClearRegistration
	   	clearRegistration = ( (props.get(PROP_CLEAR_REGISTRATION)!=null) &&
	   			(("" + props.get(PROP_CLEAR_REGISTRATION)).length()>0) &&
   			(("" + props.get(PROP_CLEAR_REGISTRATION)).equalsIgnoreCase("true"))
			);

	   	//FcsRoot
	   	if (!update) {
	   		// The path is read only on a first load; on update fcsRoot keeps its earlier value
	   		// even if the key has changed or vanished.
	   		if ( (props.get(PROP_FCS_PATH)!=null) && (("" + props.get(PROP_FCS_PATH)).length()>0) ) {
	   			// Joined onto PREDIX_FOLDER, so a value of fcs under a home of /opt/predix/
	   			// becomes /opt/predix/fcs.
	   			fcsRoot = Paths.get(PREDIX_FOLDER, props.get(PROP_FCS_PATH).toString());
	   			if ( fcsRoot.isAbsolute() )
	   			{
	   				// also check to see if this is a valid fcs path
	   				try {
	   				    // Canonicalising resolves . and .. segments and symbolic links; an I/O
	   				    // failure here becomes a ConfigurationException for the path key. A
	   				    // non-absolute result is kept without canonicalising.
	   				    fcsRoot = Paths.get(fcsRoot.toFile().getCanonicalPath());
	   				}catch (IOException e)
	   				{
	   					throw new ConfigurationException(PROP_FCS_PATH, e.getMessage());
	   				}
	   			}
	   		}
	   		else {
	   			// A missing or empty path is fatal on a first load.
	   			String emsg = _resources.getString("PropertyManager.parse.error", new Object[] {PROP_FCS_PATH});
	   			_logger.error(emsg);
	   			throw new ConfigurationException(PROP_FCS_PATH, emsg);
	   		}
	   	}

	   	//IgnoreTokens
	   	if ( (props.get(PROP_IGNORE_FILES)!=null) && (("" + props.get(PROP_IGNORE_FILES)).length()>0) )
	   	{
	   		// Kept as the raw string; an absent or empty value resets it to null, so
	   		// getIgnoreTokens can return null.
	   		ignoreTokens = props.get(PROP_IGNORE_FILES).toString();
	   	}
	   	else {
	   		ignoreTokens = null;
	   	}

	   	//FileEventDelay
	   	fileEventDelay = DEFAULT_FILE_EVENT_DELAY;
	   	// Negative delays are rejected but zero is accepted; for example "500" gives 500 and "-1"
	   	// throws.
	   	try {
	   		if ( (props.get(PROP_FILE_EVENT_DELAY)!=null) && (("" + props.get(PROP_FILE_EVENT_DELAY)).length()>0) ) {
	   			long newfileEventDelay = Long.parseLong(""+props.get(PROP_FILE_EVENT_DELAY));
	   			if (newfileEventDelay<0) {
	   				String emsg = _resources.getString("PropertyManager.parse.error", new Object[] {PROP_FILE_EVENT_DELAY});
		   			_logger.error(emsg);
	   				throw new ConfigurationException(PROP_FILE_EVENT_DELAY, emsg);
	   			}
	   			fileEventDelay = newfileEventDelay;
	   		}
	   	} catch (NumberFormatException ee) {
	   		String emsg = _resources.getString("PropertyManager.parse.error", new Object[] {PROP_FILE_EVENT_DELAY});
   			_logger.error(emsg,ee);
   			throw new ConfigurationException(PROP_FILE_EVENT_DELAY, emsg, ee);
	   	}

	   	//EnableGit
	   	useGit = ((props.get(PROP_ENABLE_GIT)!=null) && (("" + props.get(PROP_ENABLE_GIT)).length()>0) &&
	   		(("" + props.get(PROP_ENABLE_GIT)).equalsIgnoreCase("true"))
		);
	   	// Reset on every call, so pullTime stays 0 whenever Git is disabled or its timer key is
	   	// absent; the timer value itself is not range-checked.
	   	pullTime=0;
	   	if (useGit)
	   	{
	   		try {
	   			if ( (props.get(PROP_GIT_TIMER)!=null) && (("" + props.get(PROP_GIT_TIMER)).length()>0) ) {
	   				pullTime = Integer.parseInt(""+props.get(PROP_GIT_TIMER));
	   			}
	   		} catch (NumberFormatException ee) {
	   			String emsg = _resources.getString("PropertyManager.parse.error", new Object[] {PROP_GIT_TIMER});
	   			_logger.error(emsg,ee);
	   			throw new ConfigurationException(PROP_GIT_TIMER, emsg, ee);
	   		}

	   		//PushRegistration
	   		if (!update)
	   		{
	   			// Read only when Git is enabled on a first load; otherwise pushRegistration keeps
	   			// its previous value, which is false on a fresh instance.
	   			pushRegistration = ( (props.get(PROP_GIT_PUSH_REGISTRATION)!=null) &&
	   			 (("" + props.get(PROP_GIT_PUSH_REGISTRATION)).length()>0) &&
	   				(("" + props.get(PROP_GIT_PUSH_REGISTRATION)).equalsIgnoreCase("true"))
	   			);
	   		}
	   	}
	   	
        //Domain ID
        if (!update)
        {
            // Resolution order on a first load: the environment variable when the opt-in key is
            // true and the variable is non-empty, else the domainId key, else 0.
            domainId = DEFAULT_FCS_DOMAIN_ID;
            String domainIdStr = null;
            // load environment variable UMF_TOPIC_DOMAIN_ID.
            // if enabled, try to load value from environment variable
            if ( (props.get(PROPKEY_USE_ENV_VAR)!=null) && (("" + props.get(PROPKEY_USE_ENV_VAR)).length()>0) &&
                (("" + props.get(PROPKEY_USE_ENV_VAR)).equalsIgnoreCase("true")))
            {
                try
                {
                    domainIdStr = System.getenv(ENV_VAR_TOPIC_DOMAIN_ID);
                    if (domainIdStr != null && domainIdStr.length() > 0)
                    {
                        domainId = Integer.parseInt(domainIdStr);
                        _logger.info("Overriding FCS domain ID with environment variable " +
                            ENV_VAR_TOPIC_DOMAIN_ID + "=" + domainId);
                    }
                }
                catch (NumberFormatException | SecurityException | NullPointerException ee)
                {
                    _logger.warn("Load environment variable " + ENV_VAR_TOPIC_DOMAIN_ID +
                            " failed using specified topic domain ID.", ee);
                    // Clearing domainIdStr makes the step below fall back to the dictionary key;
                    // domainId is still 0 because parseInt threw before assigning.
                    domainIdStr = null;
                }
            }
            try {
                // we only apply this value when no environment variable was found, or it was empty
                if ((domainIdStr == null || domainIdStr.length() == 0) && ( (props.get(PROP_DOMAIN)!=null) && (("" + props.get(PROP_DOMAIN)).length()>0) ) ) {
                    // For example "3" gives 3, while "-2" throws the domain ID error, which the
                    // NumberFormatException catch does not intercept.
                    int newDomainId = Integer.parseInt(""+props.get(PROP_DOMAIN));
                    if (newDomainId<0) {
                        String emsg = _resources.getString("PropertyManager.domain.id.error");
                        _logger.error(emsg);
                        throw new ConfigurationException(PROP_DOMAIN, emsg);
                    }
                    domainId = newDomainId;
                }
            } catch (NumberFormatException ee) {
                String emsg = _resources.getString("PropertyManager.parse.error", new Object[] {PROP_DOMAIN});
                _logger.error(emsg,ee);
                throw new ConfigurationException(PROP_DOMAIN, emsg, ee);
            }
        }

        //Load discovery transports.
	   	loadFcsTransports(props, update, true);

        //Load data transports.
        loadFcsTransports(props, update, false);
        
	   	//Load server bind port.
        loadServerBindPort(props, update, true);
        
        //Load TLS bind server bind port
        loadServerBindPort(props, update, false);

        //rest
        Object restEnabledProp = props.get(PROPKEY_REST_ENABLED);
        // Unlike the other flags, restEnabled changes only when the key is present, so an absent
        // key on reload keeps the earlier value; Boolean.valueOf turns any string other than true,
        // ignoring case, into false.
        if (restEnabledProp != null) {
            restEnabled = Boolean.valueOf(restEnabledProp.toString());
        }
        
		//EnableMetaTemplate
		if(!update) {
			// Defaults to true, unlike the other flags, and is read only on a first load.
			metaTemplateEnabled = true;
            Object enableMetaTemplateProp = props.get(PROPKEY_ENABLE_META_TEMPLATE);
			if(enableMetaTemplateProp != null) {
				metaTemplateEnabled = Boolean.valueOf(enableMetaTemplateProp.toString());
			}
		}

		
	}
	
	/**
	 * Load FCS transports.
	 * Throws ConfigurationException if the property is not a valid list of transport types.
	 * If no transport is configured, then the method set by default UDPV4.
	 * 
	 * @param props Dictionary from whom property is extracted.
	 * @param bDiscovery True for discovery transports, false for data transports.
	 * @throws ConfigurationException If property is not a valid list of transports.
	 */
	private void loadFcsTransports(Dictionary<?, ?> props, boolean update, boolean bDiscovery)
			throws ConfigurationException
	{
	    //*** Transports cannot be updated
        if (update)
        {
            // On reload the previously loaded set is left in place.
            return;
        }

	    String propKey;
	    Set<TransportType> transports;

	    //*** Get property key and init.
	    propKey = (bDiscovery ? PROP_DISCOVERY_TRANSPORTS : PROP_DATA_TRANSPORTS);
	    
	    //*** Get property.
	    Object transportsObj = props.get(propKey);
	    if(transportsObj == null) {
	        if (_logger.isDebugEnabled()) {
	            _logger.debug(propKey + " property is null");
	        }
	        // An absent key starts from an empty set, which the UDPV4 default below then fills.
	        transports = new HashSet<TransportType>();
	    }
	    else {
	        String transportsStr = transportsObj.toString();

	        if (_logger.isDebugEnabled()) {
	            _logger.debug(propKey + " property: " + transportsStr);
	        }

	        //*** Parse the property.
	        try{
	            // Parsing goes to the shared core helper; its CoreException is rethrown as a
	            // ConfigurationException carrying this class's own message and the cause.
	            transports = AbstractServiceConfig.parseTransportTypesProperty(transportsStr, _resources, "PropertyManager.config.fcs.transport.invalid",
	                    propKey);
	        }
	        catch(CoreException e)
	        {
	            String emsg = _resources.getString("PropertyManager.config.fcs.transport.invalid");
	            _logger.error(emsg);
	            throw new ConfigurationException(propKey, emsg, e);
	        }
	        
	        //*** Log a warning about FCS not supporting SHARED_MEMORY.
	        if(transports.contains(TransportType.SHARED_MEMORY))
	        {
	            _logger.warn(_resources.getString("PropertyManager.config.fcs.transport.not.supported",
	                    new Object[] {TransportType.SHARED_MEMORY.toString(), propKey}));
	            // Dropped rather than rejected, so a value listing only SHARED_MEMORY ends up
	            // empty and falls back to UDPV4.
	            transports.remove(TransportType.SHARED_MEMORY);
	        }
	    }

        //*** If the parse result is empty, set UDPV4 by default.
	    if(transports.isEmpty())
	    {
	        // After a first load each transport set holds at least one entry.
	        transports.add(TransportType.UDPV4);
	    }

	    //*** Set field value.
	    if(bDiscovery)
	    {
	        discoveryTransports = transports;

            if (_logger.isDebugEnabled()) {
                _logger.debug("FCS Discovery Transports: " + discoveryTransports.toString());
            }
	    }
	    else
	    {
	        dataTransports = transports;

            if (_logger.isDebugEnabled()) {
                _logger.debug("FCS Data Transports: " + dataTransports.toString());
            }
	    }
	}
	
	/**
	 * Load server bind port
	 * 
	 * @param props Dictionary configuration
	 * @param bTcp true for TCP, false for TCP_TLS
	 * @throws ConfigurationException
	 */
	private void loadServerBindPort(Dictionary<?, ?> props, boolean update, 
	        boolean bTcp) throws ConfigurationException
	{
	    //*** Bind ports cannot be updated
        if (update)
        {
            // On reload both ports keep their earlier values.
            return;
        }

        String propKey;
        int port;
        
        //*** Get proprety values.
        if(bTcp)
        {
            propKey = PROP_TCP_SERVER_BIND_PORT;
            // The default stays in force when the key is absent or empty.
            port = DEFAULT_TCP_SERVER_BIND_PORT;
        }
        else
        {
            propKey = PROP_TLS_SERVER_BIND_PORT;
            port = DEFAULT_TLS_SERVER_BIND_PORT;
        }
        
        //*** Get property.
        Object portObj = props.get(propKey);
        if(portObj != null) {
            String portStr = portObj.toString();

            if(portStr.length() > 0) {
            
                try {

                    port = Integer.parseInt(portStr);
    
                    // Valid range is 0 to 65535 inclusive; for example 70000 throws. This is not a
                    // NumberFormatException, so the catch below passes it on.
                    if( (port < 0) || (port > 65535) )
                    {
                        String errorMsg = _resources.getString("PropertyManager.config.server.bind.port.invalid",
                                new Object[] {portStr, propKey, 0, 65535}); 
                        _logger.error(errorMsg);
                        throw new ConfigurationException(propKey, errorMsg);
                    }
                
                } catch (NumberFormatException ee) {
                    // Non-numeric text such as "abc" reports the same range message as an
                    // out-of-range number.
                    String errorMsg = _resources.getString("PropertyManager.config.server.bind.port.invalid",
                            new Object[] {portStr, propKey, 0, 65535}); 
                    _logger.error(errorMsg);
                    throw new ConfigurationException(propKey, errorMsg, ee);
                }
            }
        }
        
        //*** Set field value.
        if(bTcp)
        {
            this.tcpServerBindPort = port;
        }
        else
        {
            this.tlsServerBindPort = port;
        }
	}

	@Override
	public String toString() {
		// Multi-line summary of the loaded values for logging; metaTemplateEnabled is not
		// included.
		return ("Property manager: \n\t maxThreads=" + maxThreads + "\n\t fcsRoot=" + fcsRoot +
				"\n\t ignoreTokens=" + ignoreTokens + "\n\t clearRegistration=" + clearRegistration +
				"\n\t fileEventDelay=" + fileEventDelay + "\n\t useGit=" + useGit + "\n\t pullTime=" + pullTime +
				"\n\t pushRegistration=" + pushRegistration + "\n\t domainId=" + domainId + 
				"\n\t discoveryTransports=" + discoveryTransports + "\n\t dataTransports=" + dataTransports +
				"\n\t tcpServerBindPort=" + tcpServerBindPort + "\n\t tlsServerBindPort=" + tlsServerBindPort +
                "\n\t restEnabled=" + restEnabled);
	}



	public int getMaxThreads() {
		return maxThreads;
	}

	/**
	 * Null until a first load succeeds past the path step.
	 */
	public Path getFcsRoot() {
		return fcsRoot;
	}

	public String getIgnoreTokens() {
		return ignoreTokens;
	}

	public boolean isClearRegistration() {
		return clearRegistration;
	}

	public long getFileEventDelay() {
		return fileEventDelay;
	}

	public boolean isUseGit() {
		return useGit;
	}

	public int getPullTime() {
		return pullTime;
	}

	public boolean isPushRegistration() {
		return pushRegistration;
	}

	public int getDomainId() {
		return domainId;
	}

    /**
     * @return the discoveryTransports
     */
    public Set<TransportType> getDiscoveryTransports()
    {
        // Returns the stored set itself, so changes made by a caller alter this manager's state.
        return discoveryTransports;
    }

    /**
     * @return the dataTransports
     */
    public Set<TransportType> getDataTransports()
    {
        return dataTransports;
    }

    /**
     * @return Server TCP bind port.
     */
    public int getTcpServerBindPort()
    {
        return tcpServerBindPort;
    }

    /**
     * @return Server TLS bind port.
     */
    public int getTlsServerBindPort()
    {
        return tlsServerBindPort;
    }

    /**
     * @return whether the Rest API is enabled.
     */
    public boolean isRestEnabled() {
        return restEnabled;
    }

	/**
	 * False before any load; after a first load, true unless the meta-template key held a string
	 * other than true.
	 */
	public boolean isMetaTemplateEnabled() {return metaTemplateEnabled;}
}
