package com.renletro.service.response.xml;

import com.renletro.service.RESTService;
import com.renletro.service.StaticPathResolver;
import com.renletro.utils.app.Configuration;
import com.renletro.utils.app.ConfigurationException;
import com.renletro.utils.app.SystemContext;
import com.renletro.utils.data.mime.xml.XsltFactory;
import com.renletro.utils.data.mime.xml.XsltFactoryConfig;
import com.renletro.utils.text.Strings;
import com.renletro.utils.xml.ToXML;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Locate XSLT resources for transformations of XML objects.
 */
public class XsltResources extends XsltFactory {

	/** The default XSLT to be located for data. */	
	private static final String DEFAULT_XSL_FILE = "default";
	
	/** The default XSLT tag XsltResources will use to pull properties from a SystemContext's configuration. */	
	public static final String OPTION_DEFAULT_XSLT = SystemContext.getOptionName(XsltFactoryConfig.OPTION_XSLT_FACTORY,
				DEFAULT_XSL_FILE);
	
	/** The resolver's target static resources path. */
	private final StaticPathResolver pathResolver;
	
	/** Standard logger for this class. */
	private static final Logger logger = LogManager.getLogger(XsltResources.class);
	
	/** Default number of file paths to cache */
	public static final int OPTION_CACHE_SIZE = 20;
	
	
	/** Lookup cache limited map class */
	private class SizeLimitedMap<K,V> extends LinkedHashMap<K,V> {

		/** Default serial id */
		private static final long serialVersionUID = 1L;

		/** Max number of entries the map may contain */
		private int limit;
			
		public SizeLimitedMap(int limit) {
			this.limit = limit;
		}
		
		@Override
		protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
			// The caches are wrapped in synchronized maps, so this runs under their lock as well.
			synchronized (this) {
				// Returning true after an insert drops the oldest entry, so each cache holds at
				// most limit entries, for example 20 with OPTION_CACHE_SIZE.
				return size() > limit;
			}
		}
	}
	
	/** Quick lookup of paths for XSL sources */
	private Map<File,String> lookup
		= Collections.synchronizedMap(new SizeLimitedMap<File,String>(OPTION_CACHE_SIZE));
	
	/** Quick lookup of instruction header lines for XSLT names */
	private Map<String,byte[]> headerLookup
		= Collections.synchronizedMap(new SizeLimitedMap<String,byte[]>(OPTION_CACHE_SIZE));
	
	/**
	 * Constructor for when static file options are externally configured
	 * 
	 * @param config	configuration properties
	 * @param pathResolver	the resolver for locating the resources 
	 * 
	 * @throws ConfigurationException input configuration insufficient or incorrect
	 */
	public XsltResources(Configuration config, StaticPathResolver pathResolver) 
	throws ConfigurationException {
		super(new XsltFactoryConfig(config));
		this.pathResolver = pathResolver;
	}
	
	/**
	 * Constructor for use with internal static path resolution
	 * 
	 * @param service the context of the service
	 * 
	 * @throws ConfigurationException input configuration insufficient or incorrect
	 */
	public XsltResources(RESTService service) 
		throws ConfigurationException {
		super(new XsltFactoryConfig(service.getConfiguration()));
		
		try {
			if (null!=service.getStaticDirectory()) {
				// A service without a static directory leaves pathResolver null, and every path
				// and header lookup then returns null.
				pathResolver = new StaticPathResolver(service);
			} else {
				pathResolver = null;
			}
		} catch (IOException e) {
			throw new ConfigurationException(
				"Failed to configure Static Path Resolver for Service: " + service,
				e);
		}
		
	}
	
	/**
	 * Get the path from the <strong>context root</strong> where the XSLT resource will be found.
	 * [ The <strong>context root</strong> will be defined by the application context ]
	 * 
	 * @param name	the name of the xslt for reference
	 * @return the relative from the context root to the XSLT resource
 	 */
	public String getXsltFilePath(String name) { 

		// Without a resolver no file can be mapped to a path, so callers get null rather than an
		// exception.
		if (null==pathResolver) return null;
		
		File source = get(name);
		
		String path = null;
		
		// Lookup: file -> path data
		if(null!=source) {
			path = lookup.get(source);
			if(null==path) {
				try {
					// Resolve the path
					path = pathResolver.fileToPath(source);
				} catch (IOException e) {
					// Make a note ...
					logger.warn("Could not find File in static resoruce path: " + source + " " +  e, e); 
				}
			}
			// Only resolved paths are cached, so failures are never remembered and are retried
			// each time.
			if(null!=path) {
				// Remember what we found
				lookup.put(source, path);
			}
		}
		
		if(logger.isDebugEnabled()) {
			logger.debug("XSLT name '" + name +"' resolved as resource: " + path);
		}
		return path;
	}
	
	/** Gets the instruction header line for the default xslt. */
	public byte[] getDefaultXsltHeaderLine() {
		return getXsltHeaderLine(DEFAULT_XSL_FILE);
	}

	/** Gets the instruction header line of the xslt sheet to apply to the source document.
	 * @param data the XML in need of an XSLT  
	 * @return the contents of the XML instruction header line
	 */
	public byte[] getXsltHeaderLine(ToXML data) {

		// The canonical class name is tried before the XML tag name, so a sheet named for the
		// class wins over one named for the element.
		byte[] header = getXsltHeaderLine(data.getClass().getCanonicalName());
		if (null==header) {
			header = getXsltHeaderLine(data.xmlName());
		}
		return header;
	}
	/** Gets the instruction header line of the xslt sheet to apply to the source.
	 * @param name	name fragment for the XSLT to load for the specific xml tag
	 * @return the contents of the XML instruction header line
	 */
	public byte[] getXsltHeaderLine(String name) {

		byte[] header = null;

		// Use the cached header if we already have it.
		header = headerLookup.get(name);
		// Null results are never stored, so an unresolvable name repeats the file and path lookup
		// on every call.
		if (null==header) {
			
			String source = getXsltFilePath(name);

			if (null != source) { 
				// Headers are cached as UTF-8 bytes, ready to be written ahead of the XML body.
				header = createXSLHeaderLine(source).getBytes(Strings.UTF8_CHARACTERSET);
			}
			
			if (null!=header) {
				headerLookup.put(name, header);
			}
		}
		
		if(logger.isDebugEnabled()) {
			if(null!=header) {
				logger.debug("XSLT instruction for resource '" + name + "' resolved as: " + new String(header));				
			} else {
				logger.debug("XSLT instruction for resource '" + name + "' could not be resolved");								
			}
		}
		
		return header;
	}

	/**
	 * Construct an XSLT instruction line for the given path.
	 * 
	 * @param path	the relative from the context root to the XSLT resource placed on the line
	 * @return	the instruction
	 * 
	 */
	public String createXSLHeaderLine(String path) {
		StringBuilder header = new StringBuilder(64);
		
		header.append("<?xml-stylesheet type=\"text/xsl\" href=\"");
		header.append(path);
		// The trailing newline keeps the document's root element on the next line, for example a
		// path of "xsl/a.xsl" gives <?xml-stylesheet type="text/xsl" href="xsl/a.xsl"?> followed
		// by a line break. The path is inserted as is, so a quote in it would end the href value
		// early.
		header.append("\"?>\n");
		
		return header.toString();
	}
}
