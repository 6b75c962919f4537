package com.renletro.service;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.service.xml.SharedServiceContextReader;
import com.renletro.service.xml.SharedServiceContextWriter;
import com.renletro.utils.HasProperties;
import com.renletro.utils.PropertySet;
import com.renletro.utils.app.Configuration;
import com.renletro.utils.text.AES;
import com.renletro.utils.text.AESPBK;
import com.renletro.utils.text.Cypher;
import com.renletro.utils.text.Strings;
import com.renletro.utils.uri.URIHelper;
import com.renletro.utils.xml.XMLReader;
import com.renletro.utils.xml.XMLSerializer;
import com.renletro.utils.xml.XMLWriter;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Snapshot of a service's addressing, metadata and encryption settings. The setURI, host and port
 * fields are fixed at construction; title, description and bound host can still be changed.
 */
public class BasicServiceContext implements ServiceContext, HasProperties, Cypher {
    
    private static final long serialVersionUID = 1L;
    public static final String XML_NAME = "metadata";
    
    private static Logger logger = LogManager.getLogger(BasicServiceContext.class);
    
    /** A list of optional auhtority aliases */
    public static final String PROPERTY_AUTHORITY_ALIASES = "authority-aliases";
    
    /** The default port to assume for URI if not specified */
    private static final int DEFAULT_URI_PORT = 80;
    
    /** The delimiter for starting a path in a URI */
    private final static char DELIMITER = '/';
    
    private Configuration config = new Configuration();
    private PropertySet properties = new PropertySet();
    private String host;
    private String boundHost;
    private int port = DEFAULT_URI_PORT;
    private String protocol;
    private String name;
    private String authority;
    private String rootURI;
    protected String version;

    /**
     * With no aes.secret or aes.password, encrypt and decrypt go through Cypher.NONE.
     */
    private transient Cypher systemSecret = NONE;
   
    /** Cached string */
    private transient String cachedToString;
    
    public BasicServiceContext(String name, String baseURI) {
        // The root URI is built from the parsed parts, so a path in baseURI is dropped from it.
        // The authority is then reset from baseURI itself.
        setURI(URIHelper.getProtocol(baseURI), URIHelper.getHost(baseURI), URIHelper.getPort(baseURI));
        this.name = name;
        this.protocol = URIHelper.getProtocol(baseURI);
        this.host = URIHelper.getHost(baseURI);
        this.port = URIHelper.getPort(baseURI);
        this.authority = URIHelper.getAuthority(baseURI);
        refreshConfiguration();
    }
    
    public BasicServiceContext(ServiceContext context) {
        // mapped directly onto the interface to account for any service overrides
        this(context.getProtocol(),context.getHost(),context.getPort(),context.getName());
        setBoundHost(context.getBoundHost());
        // The source configuration is loaded over the values set by the delegated constructor, so
        // the source's own protocol, host, port and name keys win.
        config.loadProperties(context.getConfiguration());
        // This must run after loadProperties, because it reads the secrets from the configuration
        // just loaded.
        configureEncryption();
        if (context instanceof HasProperties) {
            this.extract((HasProperties)context);
        }
        this.version = context.getVersion();
    }
    
    private void configureEncryption() {
        char[] secret = config.getCharArrayProperty("aes.secret");
        // aes.secret, a hex-encoded key, takes priority, and aes.password is read only when the
        // secret is missing or empty.
        if (null!=secret && 0!=secret.length) {
            // The secret is removed from the copied configuration so it does not appear in its
            // properties or the XML output. The service's own configuration is not changed.
            config.remove("aes.secret");
            this.systemSecret=new AES(Strings.decodeFromHex(secret));
        }else {
            secret=config.getCharArrayProperty("aes.password");
            if (null!=secret && 0!=secret.length) {
                config.remove("aes.password");
                this.systemSecret=new AESPBK(secret);
            }
        }
        if (Cypher.NONE==this.systemSecret) {
            logger.warn("System encryption is disabled, configure aes.secret or aes.password to enable");
        }
    }
    
    public String encrypt(String plainText) {
        return this.systemSecret.encrypt(plainText);
    }
    
    public String decrypt(String encryptedText) {
        return this.systemSecret.decrypt(encryptedText);
    }
    
    /**
     * Returns name of the object in the XML binding, which is {@link #XML_NAME}.
     * 
     * @return The name to use for this object.
     */
    public String xmlName() {
        return XML_NAME;
    }
    
    /**
     * Utitlity method that writes the result of serializing this to XML as a string.
     * This uses the {@link #createXMLWriter()} method and returns the
     * {@link StringBuilder#toString()} method of the result.
     * 
     * @return The XML representation of this binding, as a string.
     * 
     * @see com.renletro.utils.xml.HasXML#toXML()
     */
    public String toXML() {
        return createXMLWriter().write(this,new StringBuilder()).toString();
    }

    /**
     * Utility method that writes this to XML using the specified serializer, via
     * a writer from {@link #createXMLWriter()}.
     * 
     * @param serializerToUse The XML serializer to write to.
     * 
     * @throws XMLStreamException if there is an error writing the xml to the output.
     * @throws IOException if there is an error writing through the supplied serialzer
     * output (IO error on the underlying stream).
     * 
     * @see com.renletro.utils.xml.HasXML#toXML(XMLSerializer)
     */
    public void toXML(XMLSerializer serializerToUse) throws IOException, XMLStreamException {
        createXMLWriter().write(this,serializerToUse);
    }
    
    /**
     * Returns the properties for this object.
     */
    public PropertySet getProperties() {
        return this.properties;
    }
    
    /**
     * Returns a logical name for this service.
     * 
     * @return Logical name for the service (cannot be used for retrieval).
     */
    public String getName() {
        return this.name;
    }
    
    /**
     * Returns an authority definition for this service, i.e. host name and optional
     * port for a server.
     */
    public String getAuthority() {
        return this.authority;
    }
    
    /**
     * Extracts the properties present in the source and adds them to 
     * the properties of this context.
     * 
     * @param source The source context to extract.
     */
    private void extract(HasProperties source) {
        this.getProperties().addAll(source.getProperties());
    }
    
    /**
     * Creates a context from the protocol, host, port and name.
     */
    public BasicServiceContext(String protocol, String host, int port, String name){
        setURI(protocol,host,port);
        this.protocol = protocol;
        this.host = host;
        this.port=port;
        this.name=name;
        this.authority = URIHelper.getAuthority(rootURI);
        refreshConfiguration();
    }
    
    
    private void refreshConfiguration() {
        // The configuration is cleared first, so after the constructors it holds only these four
        // keys.
        config.clear();
        config.setProperty(Service.OPTION_SERVICE_PROTOCOL, getProtocol());
        config.setProperty(Service.OPTION_SERVICE_HOST, getHost());
        config.setProperty(Service.OPTION_SERVICE_PORT, getPort());
        config.setProperty(Service.OPTION_SERVICE_NAME, getName());
    }
    
    /**
     * Not supported, a service context is immutable.
     * 
     * @param uri The root path for this shared service context.
     * 
     * @throws RenletroRuntimeException always.
     */
    public void setBaseURI(String uri) {
        throw new RenletroRuntimeException("A Service Context is imutable, cannot update the base URI!");
    }
    
    /**
     * Builds the root URI and authority for the service from its parts.
     * 
     * @param protocol The protocol for this shared service.
     * @param host The host name for this shared service.
     * @param port The port (if required) for this shared service.
     */
    private void setURI(String protocol, String host, int port) {
        StringBuilder buffer = new StringBuilder(24);
        buffer.append(protocol).append(':').append(DELIMITER).append(DELIMITER).append(host);
        if (0 < port && DEFAULT_URI_PORT != port) buffer.append(':').append(port);
        this.rootURI = buffer.toString();
        this.authority = URIHelper.getAuthority(rootURI);
    }
    
    /**
     * {@inheritDoc}
     */
    public String getHost() {
        return host;
    }
    
    /*
     * (non-Javadoc)
     * @see com.renletro.service.Service#getBoundHost()
     */
    public String getBoundHost() {
        return boundHost;
    }

    /**
     * {@inheritDoc}
     */
    public int getPort() {
        // A port of 0 or below is reported as 80, to match a root URI that carries no port.
        return (0 < port) ? port : DEFAULT_URI_PORT;
    }

    /**
     * {@inheritDoc}
     */
    public String getProtocol() {
        return protocol;
    }
    
    /** {@inheritDoc} */
    public String getRootURI() {
        return rootURI;
    }
    
    /*
     * (non-Javadoc)
     * @see com.renletro.service.Service#getVersion()
     */
    public String getVersion() {
        return this.version;
    }

    /**
     * Returns true if the specified URI is within the scope of this service, i.e:
     * <ul>
     *  <li>It is a relative reference</li>
     *  <li>It is an absolute reference with the same authority as this service</li>
     * </ul>
     * 
     * @param uriString The URI string to test.
     * 
     * @return true if the supplied URI is to a resource that could be fetched from
     * from this service.
     * 
     * @see com.renletro.service.Service#isLocal(String)
     */
    public boolean isLocal(String uriString) {
        if (logger.isDebugEnabled()) logger.debug("testing if " + uriString + " is local to " + this);
        boolean isLocal = URIHelper.isRelative(uriString);
        if (!isLocal) {
            isLocal = URIHelper.areAuthoritiesEqual(URIHelper.getAuthority(uriString),getAuthority());
        }
        if (logger.isDebugEnabled()) {
            if (isLocal) { if (logger.isDebugEnabled()) logger.debug(uriString + " is local to " + getRootURI());}
            else { if (logger.isDebugEnabled()) logger.debug(uriString + " is NOT local to " + getRootURI());}
        }
        return isLocal;
    }
    
    public Configuration getConfiguration() {
        return this.config;
    }
    
    public String[] getMinimumConfig() {
        return new String[0]; // no minimum
    }

    
    /**
     * Returns true if the specified object is a service context with the same
     * root URI as this one.
     * 
     * @param obj The object to test.
     * 
     * @return true if the specified object represents the same service as this one.
     * 
     * @see java.lang.Object#equals(Object)
     */
    public boolean equals(Object obj) {
        if (null == obj) return false;
        if (this == obj) return true;
        if (obj instanceof ServiceContext) {
            ServiceContext ctxt = (ServiceContext) obj;
            // Equality covers only the root URI; name, version and properties are ignored.
            return getRootURI().equals(ctxt.getRootURI());
        }
        return false;
    }
    
    /**
     * Returns the hash code for the service, which is the hash code of the {@link #getRootURI()}
     * method.
     * 
     * @return The hash code for this service.
     * 
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        return getRootURI().hashCode();
    }
    
    public String toString() {
        // Caching is valid only because rootURI never changes after construction.
        if (null==cachedToString) cachedToString = getClass().getSimpleName() + ": " + getRootURI();
        return cachedToString;
    }

    
    /**
     * Returns a XMLWriter for this class.
     * 
     * @return A XMLWriter for this class.
     * 
     * @see com.renletro.utils.xml.HasXML#createXMLWriter()
     */
    public XMLWriter createXMLWriter() {
        return new SharedServiceContextWriter();
    }

    /**
     * Returns the class of the XML binding reader for this object.
     * 
     * @return The class of the XML binding reader for this object.
     * 
     * @see com.renletro.utils.xml.HasXML#xmlReaderClass()
     */
    public Class<? extends XMLReader<?>> xmlReaderClass() {
        return SharedServiceContextReader.class;
    }
    
    public Class<? extends XMLWriter> xmlWriterClass() {
        return SharedServiceContextWriter.class;
    }

    public String getDescription() {
        return config.getProperty(Service.OPTION_SERVICE_DESCRIPTION);
    }
    
    public void setDescription(String description) {
        config.setProperty(Service.OPTION_SERVICE_DESCRIPTION, description);
    }

    public String getTitle() {
        return config.getProperty(Service.OPTION_SERVICE_TITLE);
    }

    public void setTitle(String title) {
        config.setProperty(Service.OPTION_SERVICE_TITLE, title);
    }
    
    public void setBoundHost(String boundHost) {
        this.boundHost=boundHost;
    }
    
}
