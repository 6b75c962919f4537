package com.renletro.service;

import com.renletro.utils.PropertyBag;
import com.renletro.utils.app.Configuration;
import com.renletro.utils.app.ConfigurationException;
import com.renletro.utils.data.TimeInterval;
import com.renletro.utils.io.PropertyConsoleWriter;
import com.renletro.utils.io.ResourceFinder;
import com.renletro.utils.monitor.HasStats;
import com.renletro.utils.monitor.LongStat;
import com.renletro.utils.monitor.Stat;
import com.renletro.utils.monitor.StatLabel;
import com.renletro.utils.monitor.StopWatch;
import com.renletro.utils.uri.URIHelper;
import com.renletro.utils.xml.XMLReader;
import com.renletro.utils.xml.XMLSerializer;
import com.renletro.utils.xml.XMLWriter;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.xml.stream.XMLStreamException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base lifecycle for a service: initialise, then start, then shutdown, with the initialised and
 * running flags changed under stateLock. Host, port, name and protocol are read live from the
 * configuration on each call; only the root URI, authority and context are cached, and a
 * configuration change clears those caches.
 */
public abstract class AbstractService implements Service {

    // serial uid
    private static final long serialVersionUID = 1L;

    
    private static Logger logger = LogManager.getLogger(AbstractService.class);
    
    /** Initialised status of the service */
    protected volatile boolean initialised;
    
    /** Running status of the service */
    protected volatile boolean running;
    
    /** Object to lock to synchronize on, changes to initialised and running flags */
    protected Object stateLock = new Object();
    
    /** Service context instance */
    private ServiceContext context;
    
    /** minimum required config values for this service */
    public static final String[] REQUIRED_PROPERTIES = new String[] { OPTION_SERVICE_NAME};
    
    /** The maximum value for a valid port */
    public static final int MAX_PORT = 65536;
    
    /** The minimum value for a valid port */
    public static final int MIN_PORT = 0;
    
    /** Cache of the root URI string */
    private transient String cachedRootURI;
    
    /** Cache of the authority string */
    private transient String cachedAuthority;
    
    /** Default base URI for a service, root for all service requests */
    public static final String DEFAULT_BASE_URL = "/";
    
    /** Statistics timestamp */
    public static final String STATS_TIMESTAMP = "timestamp";
    
    /** Statistics uptime */
    public static final String STATS_UPTIME = "uptime";
    
    /** Statistics uptime label */
    public static final String STATS_UPTIME_LABEL = "uptime.label";

    public static final String DEFAULT_PROTOCOL = "http";
    
    private Configuration configuration;
    
    /**
     * The configuration is validated here, so a ConfigurationException from initialise leaves no
     * partly built instance for the caller. Subclass overrides of initialiseFirst and
     * initialiseLast run before the subclass's own field initialisers.
     */
    public AbstractService(Configuration config) throws ConfigurationException {
        initialise(config);
    }
    
    // ----------------------------------------------------------
    
    private String version;
    
    private Status status;
    
    /**
     * Simple constructor for subclasses, real initialisation must be deferred
     * to the {@link #initialise(Configuration)} method.
     */
    protected AbstractService() {
        // do nothing
    }

    /**
     * Convenience method to return the protocol for this service, extracted
     * from the configuration.
     * 
     * @return The protocol for this service.
     * 
     * @see com.renletro.service.Service#getProtocol()
     */
    public String getProtocol() {
        return getConfiguration().getProperty(Service.OPTION_SERVICE_PROTOCOL, DEFAULT_PROTOCOL);
    }

    /**
     * The host name this service is registered for, extracted from the configuration.
     * Defaults to the local host name.
     * 
     * @return The host name for this service
     * 
     * @see com.renletro.service.Service#getHost()
     */
    public String getHost() {
        return getConfiguration().getProperty(Service.OPTION_SERVICE_HOST,URIHelper.getLocalHostName());
    }
    
    public String getBoundHost() {
        return getConfiguration().getProperty(Service.OPTION_SERVICE_BIND);
    }

    /**
     * The port this service is registered for, extracted from the configuration.
     * Defaults to 0.
     * 
     * @return The port for this service.
     * 
     * @see com.renletro.service.Service#getPort()
     */
    public int getPort() {
        return getConfiguration().getIntProperty(Service.OPTION_SERVICE_PORT,Service.DEFAULT_PORT);
    }

    /**
     * The name of this service as supplied during initialisation.
     * 
     * @return The name of this service.
     * 
     * @see com.renletro.service.Service#getName()
     */
    public String getName() {
        return getConfiguration().getProperty(Service.OPTION_SERVICE_NAME,"");
    }

    /**
     * Returns the authority for this service, which will be taken from the service
     * root URI.
     * 
     * @return The authority for this service.
     * 
     * @see com.renletro.service.Service#getAuthority()
     */
    public String getAuthority() {
        if (null == cachedAuthority) cachedAuthority = URIHelper.getAuthority(getRootURI());
        return cachedAuthority;
    }

    /**
     * Returns the URI from which the service will be addressed.
     * 
     * @return The root URI for this service.
     * 
     * @see com.renletro.service.Service#getRootURI()
     */
    public String getRootURI() {
        // A configuration change clears this cache through ConfigChangeHandler, so the URI follows
        // the current protocol, host and port.
        if (null == cachedRootURI) {
            StringBuilder buffer = new StringBuilder(128);
            buffer.append(getProtocol()).append("://").append(getHost());
            if (0 < getPort() && 80 != getPort()) buffer.append(":").append(getPort());
            cachedRootURI = URIHelper.buildURI(buffer.toString());
        }
        return cachedRootURI;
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
    
    /**
     * Returns a list of the option codes that are required for this service, the
     * default returns a one element array containing {@code Service.OPTION_SERVICE_NAME}.
     * 
     * @return The minimum configuration required to start this service
     */
    public String[] getMinimumConfig() {
        return REQUIRED_PROPERTIES;
    }
    
    /**
     * Returns the configuration for this service, default returns an empty configuration.
     * 
     * @return The configuration for this service.
     */
    public Configuration getConfiguration() {
        // Before initialise this makes an empty configuration, so getName returns "" and getPort
        // returns 0 rather than failing. initialise later replaces this object with the supplied
        // one.
        if (null == configuration) {
            configuration = new Configuration();
        }
        return configuration;
    }

    /**
     * Returns the running status for this service.
     * 
     * @return true if the service is running.
     */
    public boolean isRunning() {
        boolean running;
        // Reading inside stateLock gives a consistent view with start and the shutdown thread. The
        // lock is reentrant, so callers that already hold it are not blocked.
        synchronized (stateLock) {
            running = this.running;
        }
        return running;
    }

    /**
     * Initialises the service baed on the supplied configuration.
     * <p/>
     * The following parameter values will be extracted and used:
     * <ul>
     *  <li>{@link Service#OPTION_SERVICE_NAME} Service name.</li>
     *  <li>{@link Service#OPTION_SERVICE_HOST} Host name for the service.</li>
     *  <li>{@link Service#OPTION_SERVICE_PORT} The port for the service.</li>
     * </ul>
     * 
     * 
     * @see com.renletro.service.Service#initialise(Configuration)
     */
    public void initialise(Configuration config) throws ConfigurationException {
        // The listener is added before validation, so a rejected configuration still keeps a
        // listener that points at this service. Each call to initialise adds another listener.
        config.addListener(new ConfigChangeHandler());
        synchronized (stateLock) {
            if (logger.isDebugEnabled()) {
                PropertyConsoleWriter console = new PropertyConsoleWriter();
                StringBuilder msg = new StringBuilder(512);
                msg.append("Initialising Service with configuration....\n");
                console.write(config, msg);
                logger.debug(msg);
            }
            // This is cleared first so that a failed re-initialise leaves the service marked as
            // not initialised and start refuses to run.
            initialised = false;
            if (!config.isValid(getMinimumConfig())) {
                String msg = "The required configuration parameters have not been supplied! Missing: "  + config.listMissingProperties(getMinimumConfig());
                throw new ConfigurationException(msg);
            }
            // The configuration must be assigned before validatePort, because getPort and the
            // initialise hooks read it through getConfiguration.
            configuration=config;
            validatePort(getPort());
            initialiseFirst(config);
            initialiseLast(config);
            initialised=true;
        }
    }
    
    /**
     * Validates the port for this service, i.e. is at least
     * {@link #MIN_PORT} and below {@link #MAX_PORT}. This method checks the
     * value passed in.
     * 
     * @param port The port value to validate.
     * 
     * @throws ConfigurationException if the port is out of range.
     */
    private void validatePort(int port) throws ConfigurationException {
        // The valid range is 0 to 65535 inclusive. MAX_PORT is exclusive, so 65536 itself is
        // rejected.
        if (!(MIN_PORT <= port && MAX_PORT > port)) {
            throw new ConfigurationException("Port out of range: [" + MIN_PORT + "-" + MAX_PORT + "] supplied value: " + getPort());
        }
    }
    
    /**
     * Called during initialisation to perform any first actions required.
     * 
     * @param config The configuration supplied in {@link #initialise(Configuration)}
     * 
     * @throws ConfigurationException if there is a problem with the configuration.
     */
    protected void initialiseFirst(Configuration config) throws ConfigurationException {
        // getRootURI here caches the URI from the configuration assigned just before this call.
        logger.info("Begin initialisation of Service [" + getName() + "] at URI[" + getRootURI() + "]");
        // The status must exist before initialiseLast adds the time statistics to it. A subclass
        // that overrides this method without calling super leaves status null.
        this.status = new ServiceStatus(this);
        initialiseVersion();
    }
    
    /**
     * The version is looked up from the package manifest first, then from a MANIFEST.MF resource,
     * then from one under target/. It stays null if none of these gives a value, and getVersion
     * retries the lookup on each call while it is null.
     */
    protected void initialiseVersion() {
        if (null != this.version) return;
        this.version = getClass().getPackage().getImplementationVersion();
        if (null == this.version) {
            // fall back to reading the manifest file directly
            ResourceFinder finder = new ResourceFinder(URIHelper.getLastSegment(JarFile.MANIFEST_NAME));
            if (finder.isFile()) this.version = readManifestVersion(finder.getResourcePath());
            else {
                // maven target dir
                finder = new ResourceFinder("target/" + URIHelper.getLastSegment(JarFile.MANIFEST_NAME));
                if (finder.isFile()) this.version = readManifestVersion(finder.getResourcePath());
            }
        }
        if (null != this.version) logger.info("Set service version to {}",this.version);
    }
    
    private String readManifestVersion(String path) {
        logger.info("Searching for manifest for {}",path);
        InputStream stream = null;
        try {
            // Any failure here, such as a malformed URL, an unreadable stream or no
            // Implementation-Version attribute, is logged, and the method returns null rather than
            // throwing.
            URL url = new URL(path);
            stream = url.openStream();
            Manifest manifest = new Manifest(stream);
            Attributes attrs = manifest.getMainAttributes();
            return attrs.getValue("Implementation-Version");
          
        }catch (Exception e) {
            logger.error(e);
            return null;
        } finally {
            if (null != stream) try {stream.close();}catch (Exception es){}
        }
    }
    
    /* (non-Javadoc)
     * @see com.renletro.service.Service#getVersion()
     */
    public String getVersion() {
        if (null == version) initialiseVersion();
        return this.version;
    }
    
    /**
     * Called during the initialisation method to perform any actions required.
     * <p/>
     * If the method throws a {@link ConfigurationException} there is an initialisation
     * error and service start will not be possible.
     * 
     * @param config The configuration supplied in {@link #initialise(Configuration)}
     * 
     * @throws ConfigurationException if there is a problem with the configuration.
     */
    protected void initialiseLast(Configuration config) throws ConfigurationException {
        this.status.addStatistics(new HasStats[]{new TimeStats()});
        logger.info("Finished initialisation of Service [" + getName() + "] at URI[" + getRootURI() + "]");
    }

    /**
     * Returns true if the service has been initialised.
     * 
     * @return true if this service has been initialised.
     */
    protected boolean isInitialised() {
        // A service is initialised only when a configuration is present and the last initialise
        // call reached its end.
        synchronized (stateLock) {
            return null != configuration && initialised;
        }
    }
    
    /**
     * Logs the shut down and starts a separate thread that clears the running
     * flag and calls {@link #shutdownFirst()} and {@link #shutdownLast()}.
     * 
     * @see com.renletro.service.Service#shutdown()
     */
    public void shutdown() {
        // Logging must not stop the shutdown: getRootURI can throw if the configuration holds bad
        // values.
        try {
            logger.warn("Shutting down Service [" + getName() + "] at URI[" + getRootURI() + "]");
        } catch (Exception bug){
            // ignored
        }
        // don't want blocking though to this call by the using thread
        new Thread(new ShutDown(this),"Service Shutdown").start();
    }
    
    /**
     * Implementation method for safe shut down synchronisation, causes a shut down
     * notification to be sent for the service, and allows threads to pass through
     * the {@link #awaitShutdown()} method.
     */
    private class ShutDown implements Runnable {

        private AbstractService service;

        /**
         * Constructor to target this runnable at the service to
         * shut down.
         * 
         * @param target The service to shut down.
         */
        public ShutDown(AbstractService target) {
            this.service = target;
        }

        /**
         * Run method, shuts down the specified service.
         */
        public void run() {
            // Clearing the flag, running both hooks and calling notifyAll all happen under one
            // lock, so awaitShutdown cannot miss the notification between its running check and
            // its wait.
            synchronized (service.stateLock) {
                service.running=false;
                service.shutdownFirst();
                service.shutdownLast();
                try {
                    logger.warn("Sending shutdown notification for Service [{}] at URI[{}]",service.getName(),service.getRootURI());
                } catch (Exception bug){
                    // ignored
                }
                service.stateLock.notifyAll();
            }
        }
        
    }
    
    
    /**
     * Waits for the service to receive a shutdown notification. If the service
     * is not running, the method returns immediately.
     * 
     * @see com.renletro.service.Service#awaitShutdown()
     */
    public void awaitShutdown() throws InterruptedException {
        try {
            synchronized (stateLock) {
                // The running check and the wait sit in the same synchronized block, so a shutdown
                // cannot slip in between them. A spurious wake-up also returns, because the wait
                // is not in a loop.
                if (!isRunning()) {
                    logger.warn("awaitShutdown request rejected as Service is not running");
                    return;
                }
                stateLock.wait();
            }
        } catch (InterruptedException log){
            logger.warn("awaitShutdown() interupted",log);
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * Starts the service after it has been initialised.
     * The sequence for this method is:
     * <ol>
     *  <li>Call {@link #startFirst()}</li>
     *  <li>Call {@link #startLast()}</li>
     * </ol>
     * 
     * @return true if the service was started.
     *
     * @see com.renletro.service.Service#start()
     */
    public boolean start() {
        synchronized (stateLock) {
            // Called twice, start does not re-run the start hooks: an already running service just
            // returns true.
            if (!isInitialised()) {
                logger.error("The Service cannot be started because it has not been initialised!");
                this.running=false;
                return false;
            }
            if (!isRunning()) {
                try {
                    startFirst();
                    startLast();
                } catch (Exception failed) {
                    logger.fatal("Failed to start the service: " + failed, failed);
                    this.running=false;
                    try {
                        shutdownFirst();
                        shutdownLast();
                    }catch (Exception suppress){
                        // just trying to tidy up
                    }
                    return false;
                }
            }
            this.running=true;
            return true;
        }
    }
    
    /**
     * Called during the start up method to perform any actions required before
     * connections are accepted. This implementation only logs.
     */
    protected void startFirst() {
        logger.info("Starting Service [" + getName() + "] at URI[" + getRootURI() + "]");
    }
    
    /**
     * Called during the start up method to perform any actions required once the
     * service is ready to accept connections.
     */
    protected void startLast() {
        logger.info("Completed startup procedure for Service [" + getName() + "] at URI[" + getRootURI() + "]");
    }
    
    /**
     * Called during the shut down method to perform any actions required before
     * the service is stopped. This implementation only logs.
     */
    protected void shutdownFirst() {
        try {
            logger.warn("Beginning shutdown process for Service [" + getName() + "] at URI[" + getRootURI() + "]");
        } catch (Exception bug){
            // ignored
        }
    }
    
    /**
     * Called during the shut down method to perform any actions required once
     * {@link #shutdown()} has been called. This implementation only logs.
     */
    protected void shutdownLast() {
        try {
            logger.warn("Completed shutdown process for Service [" + getName() + "] at URI[" + getRootURI() + "]");
        } catch (Exception bug){
            // ignored
        }
    }
    
    /**
     * A simple statistics provider that returns a time stamp and uptime.
     */
    private final class TimeStats implements HasStats {
        
        /**
         * Statistics start off. The stopwatch is restarted on every change of state, so uptime
         * counts from the last time statistics were switched on or off, not from service start.
         */
        private boolean statsOn;
        
        private StopWatch stopWatch = new StopWatch();

        /**
         * Returns three statistics items:
         * <ul>
         *  <li>{@link AbstractService#STATS_TIMESTAMP} current system time in milliseconds.</li>
         *  <li>{@link AbstractService#STATS_UPTIME} time in milliseconds stats have been returned.</li>
         *  <li>{@link AbstractService#STATS_UPTIME_LABEL} uptime as a label.</li>
         * </ul>
         * 
         * @see com.renletro.utils.monitor.HasStats#statistics()
         */
        public List<Stat> statistics() {
            List<Stat> stats = new ArrayList<Stat>();
            if (this.statsOn) {
                stats.add(new LongStat(statisticsGroup(),STATS_TIMESTAMP,System.currentTimeMillis()));
                stats.add(new LongStat(statisticsGroup(),STATS_UPTIME,(long)stopWatch.elapsedTime()));
                stats.add(new StatLabel(statisticsGroup(),STATS_UPTIME_LABEL,new TimeInterval((long)stopWatch.elapsedTime()).toLongString()));
            }
            return stats;
        }

        /**
         * True if statistics are being returned.
         * 
         * @see com.renletro.utils.monitor.HasStats#statisticsOn()
         */
        public boolean statisticsOn() {
            return this.statsOn;
        }

        /**
         * Sets is statistics are on or not.
         * 
         * @see com.renletro.utils.monitor.HasStats#statisticsOn(boolean)
         */
        public void statisticsOn(boolean flag) {
            if (logger.isDebugEnabled()) logger.debug(getClass().getName() + " statistics: " + flag);
            if ((this.statsOn) != flag) this.stopWatch.start();
            this.statsOn = flag;
        }

        /**
         * Return the grouop name for the statistics. This implementation returns
         * the value "{@code service}".
         * 
         * @see com.renletro.utils.monitor.HasStats#statisticsGroup()
         */
        public String statisticsGroup() {
            return "service";
        }
    }
    
    /**
     * Changes to the configuration will cause the cached {@link AbstractService#context}
     * instance to be lost, accesssible via {@link AbstractService#getServiceContext()}.
     */
    private final class ConfigChangeHandler implements PropertyBag.PropertyChangeListener {
        /** {@inheritDoc} */
        public void propertyChanged(String name, String oldValue, String newValue) {
            // Caches are cleared before the subclass hook runs, so the hook sees the root URI and
            // context rebuilt from the new values.
            clearCache();
            configPropertyChanged(name);
        }
    }
    
    /**
     * Returns true if the specified object is a service context equal to the
     * service context of this service.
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
        // This matches only a ServiceContext, never another AbstractService, so two services are
        // never equal unless they are the same instance. equals is therefore not consistent with
        // hashCode, which is taken from the root URI.
        if (obj instanceof ServiceContext) {
            ServiceContext ctxt = (ServiceContext) obj;
            return getServiceContext().equals(ctxt);
        }
        return false;
    }
    
    /**
     * Returns the hash code for the service, which is the hash code of the
     * {@link #getRootURI()} value.
     * 
     * @return The hash code for this service.
     * 
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        return getRootURI().hashCode();
    }
    
    /**
     * Returns a human readable string describing the service, which is the
     * lower case simple class name {@link Class#getSimpleName()} followed by
     * the authority.
     * <p/>
     * The string value will have the form:
     * <pre><code>
     *  {classname}{{authority}}
     * </code></pre>
     * 
     * @return Readable string describing the service.
     * 
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return getClass().getSimpleName().toLowerCase() + "{" + getAuthority() +"}";
    }

    /**
     * Clears the rootURI, authority and service context cache for this service.
     */
    protected void clearCache() {
        this.cachedRootURI    = null;
        // Dropping the context forces getServiceContext to build a new snapshot of the current
        // configuration on its next call.
        this.context  = null;
        this.cachedAuthority  = null;
    }
    
    /**
     * Method that is called when a config change occurs so that subclasses can
     * choose to do stuff if they wish. Default behaviour is to log the change.
     * 
     * @param name The name of the property that changed.
     */
    protected void configPropertyChanged(String name) {
        if (logger.isDebugEnabled()) logger.debug("Service configuration change event for property: " + name);
    }
    
   
    
    /**
     * Returns a XMLWriter for this service, taken from the service context.
     * 
     * @return A XMLWriter for this service context.
     * 
     * @see com.renletro.utils.xml.HasXML#createXMLWriter()
     */
    public XMLWriter createXMLWriter() {
        return getServiceContext().createXMLWriter();
    }

    /**
     * Utitlity method that writes the result of serializing the service context to
     * XML as a string. This uses the {@link #createXMLWriter()} method and returns
     * the {@link StringBuilder#toString()} method of the result.
     * 
     * @return The XML representation of this binding, as a string.
     * 
     * @see com.renletro.utils.xml.HasXML#toXML()
     */
    public String toXML() {
        return createXMLWriter().write(getServiceContext(),new StringBuilder(512)).toString();
    }

    /**
     * Utility method that writes the service context to XML using the specified
     * serializer, via a writer from {@link #createXMLWriter()}.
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
        createXMLWriter().write(getServiceContext(),serializerToUse);
    }
    
    /**
     * Returns the XML name, taken from the service context.
     * 
     * @return String indicating the name to use for this object in the XML output.
     */
    public String xmlName() {
        return getServiceContext().xmlName();
    }
    
    /**
     * Returns the class of the XML binding reader for this object, taken from
     * the service context.
     * 
     * @return The class of the XML binding reader for this object.
     * 
     * @see com.renletro.utils.xml.HasXML#xmlReaderClass()
     */
    public Class<? extends XMLReader<?>> xmlReaderClass() {
        return getServiceContext().xmlReaderClass();
    }
    
    public Class<? extends XMLWriter> xmlWriterClass() {
        return getServiceContext().xmlWriterClass();
    }

    /**
     * The context is a snapshot taken through the copy constructor, so it does not follow later
     * changes until a configuration change clears it.
     */
    public ServiceContext getServiceContext() {
        if (null == context) {
            context = new BasicServiceContext(this);
        }
        return this.context;
    }
    
    /**
     * This is null until initialiseFirst has run.
     */
    public Status status() {
        return this.status;
    }

}
