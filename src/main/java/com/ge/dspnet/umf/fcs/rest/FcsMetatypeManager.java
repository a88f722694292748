package com.ge.dspnet.umf.fcs.rest;

import com.ge.dspnet.umf.fcs.impl.UmfFcsResources;
import com.ge.dspnet.umf.fcs.rest.model.ConfigurationType;
import com.ge.dspnet.umf.fcs.rest.model.metatype.MetatypeAd;
import com.ge.dspnet.umf.fcs.rest.model.metatype.MetatypeMetaData;
import com.ge.dspnet.umf.fcs.rest.model.metatype.MetatypeOcd;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

/**
 * Manages metatype information to be used for validating FCS configuration requests. To maintain
 * consistency, metatype definitions can only be retrieved through this class.
 * 
 * @see FcsMetatypeManager#getInstance()
 */
public class FcsMetatypeManager
{
	public static final String PUBLISH_METATYPE_CONFIG_ID = "com.ge.dspnet.umf.publish";
	public static final String SUBSCRIBE_METATYPE_CONFIG_ID = "com.ge.dspnet.umf.subscribe";
	public static final String METATYPES_FOLDER = "metatypes";
	
    private static final String METATYPE_FILE_EXTENSION = ".xml";
    private static final String METATYPE_PATH = "OSGI-INF/metatype";
    private static final String METATYPE_RESOURCE_BUNDLE_PATH = "OSGI-INF/l10n";
    private static final String METATYPE_RESOURCE_BUNDLE_BASE_NAME = "bundle";
    
	private static UmfFcsResources _resources = UmfFcsResources.getInstance();
	private static Logger _logger = LoggerFactory.getLogger(FcsMetatypeManager.class);
	
	/**
	 * These suffixes are shared by publish and subscribe property ids, and isPubSubCommonProperty
	 * matches them with endsWith.
	 */
	private static List<String> COMMON_PUB_SUB_PROP_KEYS = Arrays.asList(
			new String[] {
				"qualityOfServiceType",
				"dataTransports",
				"topic.domainId",
				"topic.name",
				"topic.dataType",
				"topic.dataTypeSupport",
				"topic.metadataType",
				"topic.metadataTypeSupport"
			});

	public static boolean isPubSubCommonProperty(String propertyId)
	{
		if (!StringUtils.isEmpty(propertyId))
		{
			for (String commonProperty : COMMON_PUB_SUB_PROP_KEYS)
			{
				// This is a suffix match, so a bare "topic.name" also counts. A null or empty id
				// returns false.
				if (propertyId.endsWith(commonProperty))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	public static String convertPropertyId(String metatypeAdId)
	{
	    // Only common pub/sub ids lose their prefix. Any other id is returned unchanged, even if
	    // it carries a prefix.
	    if (isPubSubCommonProperty(metatypeAdId))
	    {
		    if (metatypeAdId.startsWith(PUBLISH_METATYPE_CONFIG_ID))
		    {
		    	// For example, "com.ge.dspnet.umf.publish.topic.name" becomes "topic.name": the
		    	// prefix is 25 characters, and the substring starts at 26.
		    	return metatypeAdId.substring((PUBLISH_METATYPE_CONFIG_ID.length() + 1)); // Additional '1' is for '.' char in prefix
		    }
		    else if (metatypeAdId.startsWith(SUBSCRIBE_METATYPE_CONFIG_ID))
		    {
		    	return metatypeAdId.substring(SUBSCRIBE_METATYPE_CONFIG_ID.length() + 1); // Additional '1' is for '.' char in prefix
		    }
	    }
	    return metatypeAdId;
	}
	
	/*================== Static Members ===================*/
	public static FcsMetatypeManager getInstance()
	{
		return instance;
	}
	private static FcsMetatypeManager instance = new FcsMetatypeManager();
	
	/*=============== Non-static Members =================*/
	
	private Map<String,MetatypeOcd> idToOcdMap;
	
	private FcsMetatypeManager()
	{
		// The synchronized map makes each single get or put atomic, but the get-then-put in
		// getObjectClassDefinition is two steps. Concurrent first requests for one id may each
		// load the file, and the last put is kept.
		idToOcdMap = Collections.synchronizedMap(new HashMap<String, MetatypeOcd>());
	}
	
	/**
	 * Gets a copy of the already loaded {@code MetatypeOcd} with the specified id, or {@code null} if no 
	 * definition with the given id has been loaded yet.
	 * 
	 * @param metatypeId The id of the object class definition
	 * 
	 * @return A copy of the cached {@code MetatypeOcd}, or {@code null} if it has not been loaded
	 */
	public MetatypeOcd getObjectClassDefinition(String metatypeId)
	{
		MetatypeOcd ocd = idToOcdMap.get(metatypeId);
		return (ocd != null) ? new MetatypeOcd(ocd) /*return defensive copy*/ : null;
	}
	
	/**
	 * Gets the localized {@code MetatypeOcd} with the specified id, loading it from the metatypes 
	 * folder if it has not been loaded yet.
	 * 
	 * @param metatypeId The id of the object class definition
	 * @param metatypesRoot The root folder that contains all metatype definitions
	 * @param locale The local to use for getting localized attributes
	 * 
	 * @return The localized {@code MetatypeOcd}
	 * 
	 * @exception FcsConfigException if the metatype or its resource bundle cannot be loaded
	 */
	public MetatypeOcd getObjectClassDefinition(String metatypeId, Path metatypesRoot, Locale locale)
	{
		// The cache holds unlocalized definitions. Each call localizes a fresh copy for its own
		// locale, so cached entries never carry one locale's strings.
		MetatypeOcd ocd = idToOcdMap.get(metatypeId);
		
		if (ocd == null)
		{
			ocd = loadMetatypeConfig(metatypeId, metatypesRoot);
			idToOcdMap.put(metatypeId, ocd);
		}
		
		// Create defensive clone before we localize metatype
		MetatypeOcd ocdClone = new MetatypeOcd(ocd);
		
		// The bundle is not cached. A missing bundle throws FcsConfigException even when the
		// definition is already cached.
		ResourceBundle bundle = loadMetatypeResourceBundle(metatypeId, metatypesRoot, locale);
		localizeMetatype(ocdClone, bundle);
		
		return ocdClone;
	}
	
	/**
	 * Finds the list of ids for any required attribute definitions that do not have corresponding id in the provided set.
	 * 
	 * @param ocd The object class definition whose attribute definitions are checked
	 * @param inputAdIds The attribute definition ids that were provided
	 * @param configType A FCS configuration type that helps determine what prefix the metatype AD ids will have
	 * 
	 * @return The set of any required ads with missing ids
	 */
	public Set<String> findMissingRequiredAds(MetatypeOcd ocd, Set<String> inputAdIds, ConfigurationType configType)
	{
		Set<String> allRequiredAdIds = new HashSet<String>();
		
		if (ocd.getAttributeDefinitions() != null)
		{
			for (MetatypeAd ad : ocd.getAttributeDefinitions())
			{
				String adId = ad.getId();
				String configTypeStr = configType.toString();
				
				// HACK: Fix ids for common publish or subscribe properties
				if (isPubSubCommonProperty(adId) && adId.startsWith(configType.toString()))
				{
					adId = adId.substring(configTypeStr.length() + 1); // Plus 1 is for '.' char
				}
				
				if (ad.isRequired())
				{
					allRequiredAdIds.add(adId);
				}
			}
		}

		// The result holds the required ids absent from inputAdIds. It is empty when all are
		// present or the ocd has no attribute definitions.
		allRequiredAdIds.removeAll(inputAdIds);
		
		return allRequiredAdIds;
	}
	
	/**
	 * Loads the metatype resource bundle for the specified metatype. Throws {@code FcsConfigException} if 
	 * the specified metatype or its resource bundle cannot be found, or on any IO exception.
	 * 
	 * @param metatypeId The id of the metatype whose resource bundle is loaded
	 * @param metatypesRoot The root metatypes folder
	 * @param locale The locale of the resource bundle
	 * 
	 * @return The resource bundle for the metatype
	 */
	private ResourceBundle loadMetatypeResourceBundle(String metatypeId, Path metatypesRoot, Locale locale)
	{
		// Bundles are looked up under <root>/<metatypeId>/OSGI-INF/l10n as bundle.properties or
		// bundle_<locale>.properties.
		Path resourceBundlesPath = metatypesRoot.resolve(metatypeId + '/' + METATYPE_RESOURCE_BUNDLE_PATH);
		
		URLClassLoader loader = null;
		
		try
		{
			URL[] urls = { resourceBundlesPath.toFile().toURI().toURL() };
			loader = new URLClassLoader(urls);
			return ResourceBundle.getBundle(METATYPE_RESOURCE_BUNDLE_BASE_NAME, locale, loader);
		}
		catch (Exception error)
		{
			// Any failure, including no bundle being found for the locale, is reported as
			// ERROR_CODE_UNEXPECTED.
			throw createMetatypeLoadingException(metatypeId, error);
		}
		finally {
			try
			{
				if (loader != null)
				{
					loader.close();
				}
			}
			catch (IOException ignore) { }
		}
	}
	
	/**
	 * Load's the config from the metatype file of the given metatype. Throws {@code FcsConfigException} if 
	 * the specified metatype file cannot be found, or unable to be read/parsed/etc.
	 * 
	 * @param metatypeId The id to metatype to load. Used in conjection with {@code metatypesRoot} to set path.
	 * @param metatypesRoot The root metatypes folder to use to load the metatype xml.
	 * 
	 * @return A fully loaded {@link MetatypeOcd} object for the specified metatype
	 * 
	 * @exception FcsConfigException on any error/exception while loading metatype
	 */
	private MetatypeOcd loadMetatypeConfig(String metatypeId, Path metatypesRoot)
	{
		// Get path to metatype config file based on root metatypes folder and the metatypeId and
		// make sure that it exists
		Path metatypeConfigFilePath = metatypesRoot.resolve(
				metatypeId + '/' +  METATYPE_PATH + '/' 
				+ metatypeId + METATYPE_FILE_EXTENSION);
		File metatypeConfigFile = metatypeConfigFilePath.toFile();
		// A missing file maps to ERROR_CODE_NO_SUCH_FILE. Read, parse or cast failures below map
		// to ERROR_CODE_UNEXPECTED.
		if (!metatypeConfigFile.exists())
		{
			throw createMissingMetatypeException(metatypeConfigFilePath.toString());
		}
		
		// Read metatype file using JAXB to convert it to metatype objects
		MetatypeOcd metatypeOcd = null;
		try
		{
			JAXBContext jaxbContext = JAXBContext.newInstance(MetatypeMetaData.class);
			Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
			// Parse without resolving external entities
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			parserFactory.setNamespaceAware(true);
			// These features turn off external general entities, external parameter entities and
			// external DTD loading. The configured reader is handed to JAXB through the SAXSource
			// so these settings apply. An unsupported feature throws and lands in the catch.
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXSource source = new SAXSource(parserFactory.newSAXParser().getXMLReader(),
					new InputSource(metatypeConfigFile.toURI().toString()));
			MetatypeMetaData metaData = (MetatypeMetaData)jaxbUnmarshaller.unmarshal(source);
			metatypeOcd = metaData.getMetatypeOcd();
		}
		catch (Exception error)
		{
			String errorMsg = _resources.getString("FcsRestImpl.metatype.loading.error", new Object[] { metatypeConfigFile, error.toString() });
			_logger.error(errorMsg, error);

			throw createMetatypeLoadingException(metatypeConfigFile.getName(), error);
		}
		
		return metatypeOcd;
	}
	
	/**
	 * This changes the given ocd and its attribute definitions in place. It is called only on the
	 * copy made in getObjectClassDefinition.
	 */
	private void localizeMetatype(MetatypeOcd ocd, ResourceBundle bundle)
	{
		ocd.setName(getLocalizedString(ocd.getName(), bundle));
		ocd.setDescription(getLocalizedString(ocd.getDescription(), bundle));
		
		List<MetatypeAd> ads = ocd.getAttributeDefinitions();
		
		if (ads != null)
		{
			// Localize each attribute definition name and description
			for (MetatypeAd ad : ads)
			{
				ad.setName(getLocalizedString(ad.getName(), bundle));
				ad.setDescription(getLocalizedString(ad.getDescription(), bundle));
			}
		}
	}
	
	private String getLocalizedString(String key, ResourceBundle bundle)
	{
		String localizedString = key;
		
		// Only values whose trimmed form starts with '%' are looked up. Other values, null and
		// empty strings are returned as they are.
		if (!StringUtils.isEmpty(key) && key.trim().startsWith("%"))
		{
			// Resource bundles don't include '%' char so we need to strip that off before getting
			// the string for it.
			String messageKey = key.trim().substring(1);
			try
			{
				localizedString = bundle.getString(messageKey);
			}
			catch (MissingResourceException error)
			{
				String warningMsg = _resources.getString("FcsRestImpl.metatype.missing.resource.warning", new Object[] { messageKey, error.toString() });
				_logger.warn(warningMsg);
			}
		}
		
		return localizedString;
	}

	/**
	 * Create an {@code FcsConfigException} for the specified configFile
	 *  
	 * @param configFile The metratype file that was missing
	 */
	private FcsConfigException createMissingMetatypeException(String configFile)
	{
		// This key follows the ERROR_DESCRIPTION_KEY_PREFIX + code + suffix pattern for the code
		// 1002 passed below.
		String description = _resources.getString("FcsRestImpl.error.1002.description");
		String errorMsg = _resources.getString("FcsRestImpl.metatype.missing.error", new Object[] { configFile });
		_logger.error(errorMsg);
		return new FcsConfigException(FcsConfigException.ERROR_CODE_NO_SUCH_FILE, description, errorMsg, null);
	}
	
	private FcsConfigException createMetatypeLoadingException(String configFile,  Throwable cause)
	{
		String description = _resources.getString("FcsRestImpl.error.1001.description");
		String errorMsg = _resources.getString("FcsRestImpl.metatype.loading.error", new Object[] { configFile, cause.toString() });
		_logger.error(errorMsg);
		return new FcsConfigException(FcsConfigException.ERROR_CODE_UNEXPECTED, description, errorMsg, cause);
	}
	
}
