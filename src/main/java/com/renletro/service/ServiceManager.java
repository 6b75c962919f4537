package com.renletro.service;

import com.renletro.utils.app.Configuration;
import com.renletro.utils.app.ConfigurationException;
import com.renletro.utils.app.Context;
import com.renletro.utils.app.SystemContext;
import com.renletro.utils.app.xml.in.ContextReader;
import com.renletro.utils.app.xml.out.ContextWriter;
import com.renletro.utils.commandline.Parameters;
import com.renletro.utils.http.Code;
import com.renletro.utils.http.Credentials;
import com.renletro.utils.http.tasks.GetProperties;
import com.renletro.utils.io.ClassSerialiser;
import com.renletro.utils.io.PropertyConsoleWriter;
import com.renletro.utils.io.ResourceFinder;
import com.renletro.utils.monitor.StopWatch;
import com.renletro.utils.uri.URIHelper;
import com.renletro.utils.xml.XMLReader;
import com.renletro.utils.xml.XMLSerializer;
import com.renletro.utils.xml.XMLWriter;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Security;
import java.util.concurrent.TimeUnit;

import javax.xml.stream.XMLStreamException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTimeZone;

/**
 * This class manages the lifecycle of a single Service when running on it's own called by the OS
 * process.
 *
 * The ServiceManager loads the configuration, creates and instantiates the Service prescribed by
 * the configuration.
 */
public class ServiceManager implements Context
{
    /** Serial UUID. */
    private static final long serialVersionUID = 1L;
    /** Output log. */
    private static Logger logger = LogManager.getLogger(ServiceManager.class);

    /** URL to GET or POST to in order to get an instance of the configuration from. */
    public final static String OPTION_BOOTSTRAP = "bootstrap";
    /** if authentication is required what is the user name required for basic auth. */
    public final static String OPTION_BOOTSTRAP_USER = "bootstrap.user";
    /** Password, if user supplied try and get value defined by this option. */
    public final static String OPTION_BOOTSTRAP_PASS = "bootstrap.password";
    /** Realm is used only if basic authentication required. */
    public final static String OPTION_BOOTSTRAP_REALM = "bootstrap.realm";
    /** Optional destination file to redirect StdErr output to. */
    public final static String OPTION_REDIRECT_STDERR = "stderr";


    /** Name of this object when expressed in XML. */
    public final static String XML_NAME = ServiceManager.class.getSimpleName();



    /**
     * Main method which reads the commandline and configuration, then starts the configured
     * Service and blocks until it shuts down.
     *
     * @param args
     */
    public static void main(final String[] args)
    {
        // Correctly configure the system and pick up the application configuration

        StopWatch timer = new StopWatch().start();
        // Kept outside the try so the catch block can shut down a manager that was created but
        // failed later.
        ServiceManager manager = null;

        try
        {
            // Create the System Context, loading
            // commandline options AFTER configuration
            // options.
            initialiseSystemContext(args);

            // Must run after the system context is loaded, because the bootstrap URL and
            // credentials are read from that configuration.
            bootstrap();

            // Reads the configuration only after bootstrap, so bootstrap properties can choose the
            // main class.
            manager = new ServiceManager(SystemContext.get().getConfiguration());

            // Exit with failure unless the service starts.
            int exitStatus = 1;

            // The exit status stays 1 when start returns false, and the process exits without
            // waiting.
            if (manager.start())
            {
                // Ensure all resources are closed when the app exits.
                exitStatus = 0;

                // The hook is registered only after a successful start; if start fails there is
                // nothing running to stop.
                manager.shutdownOnExit();

                logger.info("Service Manager running, elapsed time: "
                                + timer.toString(TimeUnit.SECONDS, 3) + " secs");

                checkTimeZone();

                // Blocks the main thread until the Service stops; System.exit then runs the
                // shutdown hook, which calls shutdown again, and that does nothing once the
                // Service is no longer running.
                manager.awaitShutdown();

                logger.info("Service Manager shutting down, elapsed time: "
                                + timer.toString(TimeUnit.MINUTES, 0) + " mins");
            }

            // Reached only when no exception is thrown; the catch block exits with failure.
            System.exit(exitStatus);

        } catch (Exception aBug)
        {
            logger.fatal("Failed to start ServiceManager because ", aBug);

            try
            {
                // Errors from shutdown here are swallowed, so the original failure stays the one
                // that is logged.
                if (null != manager) manager.shutdown();
            } catch (Exception ok)
            {
                // Doesn't matter.
            }
            System.exit(1);
        }
    }

    /**
     * Register a JVM shutdown hook that shuts down this manager.
     */
    private void shutdownOnExit()
    {
        Runtime.getRuntime().addShutdownHook(new Thread("Server-shutdown-hook")
        {
            @Override
            public void run()
            {
                // Runs on the JVM hook thread, so it takes stateLock alongside any other caller.
                ServiceManager.this.shutdown();
            }
        });
    }


    /**
     * Warn if the Time Zone of the JVM has not been set to UTC.
     */
    private static void checkTimeZone()
    {
        DateTimeZone systemTZ = DateTimeZone.getDefault();

        // Only a warning; any zone other than UTC, for example an offset equal to zero but named
        // differently, triggers it.
        if (!DateTimeZone.UTC.equals(systemTZ))
        {
            logger.warn("The JVM timezone is set to '" + systemTZ
                            + "'. Consider setting -Duser.timezone=UTC to force UTC");
        }
    }


    /**
     * Defines service properties using a remote Bootstrap server. A Bootstrap server can be used to
     * define the configuration of the Service, including the Service to run, and is only called
     * AFTER any properties have been loaded and command line processed. This ensures that the
     * bootstrap property is set on the commandline or from properties and that any existing
     * properties are backed up if the bootstrap fails.
     *
     * This server can be used to control and update the configuration of the Service.
     */
    private final static void bootstrap()
    {
        String uri = SystemContext.get().getConfiguration().getProperty(OPTION_BOOTSTRAP);

        // Only http and https URIs cause a remote load; any other value, or no value, leaves the
        // configuration as it is.
        if (URIHelper.isURI("http", uri)
                        || (URIHelper.isURI("https", uri)))
        {
            String user = SystemContext.get().getConfiguration().getProperty(OPTION_BOOTSTRAP_USER);
            // The password defaults to empty, so a user with no password still gets Credentials.
            String password =
                            SystemContext.get().getConfiguration()
                                            .getProperty(OPTION_BOOTSTRAP_PASS, "");
            String realm =
                            SystemContext.get().getConfiguration().getProperty(OPTION_BOOTSTRAP_REALM);

            logger.info("Loading Bootstrap configuration from " + uri
                            + (null != user ? " user=" + user : ""));

            try
            {
                GetProperties get = new GetProperties(new URL(uri));

                // Credentials are only attached when a user is configured; the realm may be null.
                if (null != user)
                {
                    get.setCredentials(new Credentials(user, password, realm));
                }

                Code result = get.call();

                // Any code other than SUCCESS_OK, including other 2xx codes, is treated as a
                // failure and the loaded configuration is left unchanged.
                if (result == Code.SUCCESS_OK)
                {
                    loadBootstrapConfiguration(uri, get);
                } else
                {
                    logger.error("Received an error response "
                                    + result
                                    + " from Bootstrap URL="
                                    + uri
                                    + " initialisation will attempt to continue with existing configuration... ");
                }

            } catch (MalformedURLException murle)
            {
                logger.error("Invalid Bootstrap URL=" + uri
                                + " initialisation will attempt to continue with existing configuration... ");

            } catch (Exception e)
            {
                logger.error("Error loading configuration from Bootstrap URL=" + uri + " '"
                                + e.getMessage() + "'. "
                                + "Initialisation will attempt to continue with existing configuration... ");
            }
        }
    }

    /**
     * Load the properties returned by the Bootstrap server into the System configuration.
     *
     * @param uri
     * @param get
     * @throws IOException
     */
    private static void loadBootstrapConfiguration(final String uri, GetProperties get)
                    throws IOException
    {
        if (null != get.getProperties())
        {
            Parameters config = get.getProperties();

            // Prints every parameter only at debug level, because the values may include
            // credentials; info level logs just the count.
            if (logger.isDebugEnabled())
            {
                PropertyConsoleWriter pcw = new PropertyConsoleWriter();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                pcw.write(config, bos);

                logger.debug("Found the following parameters in Bootsrap configuration " + uri
                                + " \n" + new String(bos.toByteArray()));
            } else
            {
                logger.info("Loading " + config.size()
                                + " parameters found in Bootstrap configuration " + uri);
            }

            // Merged into the live system configuration after the commandline, so bootstrap values
            // can override commandline options.
            SystemContext.get().getConfiguration().loadProperties(config);

        } else
        {
            logger.error("Bootstrap URL="
                            + uri
                            + " did not return any configuration. "
                            + "Initialisation will attempt to continue with existing configuration... ");
        }
    }


    /**
     * Indicates that the JMX Interface should be expanded to the platform MBean Server so that the
     * interface is capable of being accessed remotely through an RMI end point
     */
    public final static String OPTION_ENABLE_JMX_DAEMON =
                    SystemContext.getOptionName(ServiceManager.class, "enable.jmx.daemon");

    /**
     * @return TRUE if the JMX daemon option is set, default is off.
     */
    public static boolean jmxDaemonEnabled()
    {
        return SystemContext.get().getConfiguration()
                        .getBooleanProperty(OPTION_ENABLE_JMX_DAEMON, false);
    }

    /** Flag indicates whether the JMX functionality should be turned on or off. Default is off. */
    public final static String OPTION_ENABLE_JMX = SystemContext.getOptionName(ServiceManager.class,
                                                                              "enable.jmx");

    /**
     * @return TRUE if the JMX option is set, default is off.
     */
    public static boolean jmxEnabled()
    {
        return SystemContext.get().getConfiguration().getBooleanProperty(OPTION_ENABLE_JMX, false);
    }

    public final static String OPTION_MAIN_CLASS = SystemContext.getOptionName(ServiceManager.class,
                                                                              "main.class");


    /**
     * Initialise the System Context which defines all system wide properties, including overrides
     * from the commandline.
     *
     * @throws IOException
     */
    protected static void initialiseSystemContext(final String[] args) throws IOException
    {
        // Now set the service properties, which are intended to override
        // the configuration.
        logger.info("Service Manager configuring the SystemContext...");
        // Load order sets priority: manager defaults first, then general Service options, and the
        // commandline last so it overrides both.
        SystemContext.get().loadConfiguration(ServiceManager.class);

        // Check for configuration that applies to all Service types.
        logger.info("Checking for general Service properties...");
        SystemContext.get().loadConfiguration(Service.class);

        // Once this is done, the contents of the commnadline should be
        // set as highest priority.
        logger.info("Loading commandline options...");
        SystemContext.get().loadCommandLine(args);

        // DNS Cache must be configured because the DNS cache timeout is typically set very high so
        // that it always cached. But if hosts are moved around on the LAN it might not cause the IP
        // address to be updated.
        configureDNSCache();

        // Runs last, so log output from the earlier steps still reaches the original StdErr.
        captureStdErr();
    }

    /**
     * Redirect StdErr to the file given by {@link #OPTION_REDIRECT_STDERR}, if set.
     *
     * @throws IOException
     */
    private static void captureStdErr() throws IOException
    {
        String stdErr = SystemContext.get().getConfiguration().getProperty(OPTION_REDIRECT_STDERR);

        if (null != stdErr)
        {
            ResourceFinder finder = new ResourceFinder(stdErr);

            // If the path does not resolve to a file, StdErr is left unchanged and no error is
            // raised.
            if (null != finder.getFile())
            {
                // Creates the file if it is missing; an existing file is truncated by the
                // FileOutputStream that follows.
                finder.getFile().createNewFile();
                // The stream stays open for as long as StdErr is redirected to it.
                FileOutputStream fos = new FileOutputStream(finder.getFile());
                BufferedOutputStream bos = new BufferedOutputStream(fos);
                PrintStream ps = new PrintStream(bos, true);
                System.setErr(ps);
            }
        }
    }



    private static void configureDNSCache()
    {
        // Read from the application configuration, not from JVM security properties; -1 means it
        // is not set.
        int timeOutSecs = SystemContext.get().getConfiguration()
                        .getIntProperty("networkaddress.cache.ttl", -1);

        // Negative values keep the JVM default; 0 disables caching; a positive value is the TTL in
        // seconds, for example 30 keeps each lookup for 30 seconds.
        if (0 <= timeOutSecs)
        {
            Security.setProperty("networkaddress.cache.ttl", Integer.toString(timeOutSecs));

            if (0 == timeOutSecs)
            {
                logger.warn("Disabling JVM DNS cache");
            } else
            {
                logger.warn("Overriding JVM DNS cache, 'networkaddress.cache.ttl' set to: "
                                + timeOutSecs + " sec");
            }
        }
    }

    /** Lock for changing state: starting, shutting down etc. */
    protected Object stateLock = new Object();
    /** Current configuration for the turnkey. */
    private Configuration configuration;
    /** Constructor responsible for creating service instance. */
    private transient Constructor<?> serviceConstructor;
    /** Reference to the Service. */
    private transient Service service;

    /** Is the configuration valid for starting? */
    protected volatile boolean initialised;




    /**
     * Initialise the ServiceManager with the given configuration.
     *
     * @param configuration
     *
     * @throws ConfigurationException
     */
    public ServiceManager(final Configuration configuration) throws ConfigurationException
    {
        initialise(configuration);
    }

    /**
     * Initalise the ServiceManager with alternative Configuration.
     *
     * @param configuration
     * @throws ConfigurationException
     */
    protected void initialise(Configuration configuration) throws ConfigurationException
    {
        // Held so that start, shutdown and isRunning never see a partly initialised manager.
        synchronized (stateLock)
        {
            if (logger.isDebugEnabled()) logger.debug("Initialising ServiceManager with configuration");

            // Cleared first, so a failed re-initialise leaves the manager marked as not ready.
            initialised = false;
            // Only OPTION_MAIN_CLASS is required, as given by getMinimumConfig.
            if (!configuration.isValid(getMinimumConfig()))
            {
                final String msg =
                                "The required configuration parameters have not been supplied! Missing: "
                                                + configuration.listMissingProperties(getMinimumConfig());

                throw new ConfigurationException(msg);
            }

            // Must be set before initialiseLast, because createService passes getConfiguration()
            // to the constructor.
            this.configuration = configuration;
            // The constructor has to be resolved before initialiseLast uses it to build the
            // Service.
            initialiseFirst(configuration);
            initialiseLast(configuration);

            initialised = true;
        }
    }

    protected void initialiseFirst(Configuration configuration) throws ConfigurationException
    {
        logger.info("Begin initialisation of ServiceManager");

        // Resolve the Service constructor explicitly so that a bad class fails initialisation.
        try
        {
            this.serviceConstructor = createServiceConstructor(configuration);
        } catch (Exception parserFailure)
        {
            throw new ConfigurationException("Invalid Service Class ["
                            + configuration.getProperty(OPTION_MAIN_CLASS)
                            + "], could not create Class, check classpath: " + parserFailure, parserFailure);
        }
    }

    protected void initialiseLast(final Configuration configuration) throws ConfigurationException
    {
        try
        {
            this.service = createService();
        } catch (InvocationTargetException problem)
        {
            // A cause is an exception thrown by the Service constructor itself; it is reported in
            // preference to the reflection wrapper.
            if (null != problem.getCause())
            {
                throw new ConfigurationException("Failed to create service instance ["
                                + configuration.getProperty(OPTION_MAIN_CLASS)
                                + "], reported error: \n\n" + problem.getCause(), problem);
            } else
            {
                // Always throw a configuration exception if cannot load.
                StringWriter writer = new StringWriter();
                PrintWriter out = new PrintWriter(writer);
                problem.printStackTrace(out);
                throw new ConfigurationException("Failed to create service instance ["
                                + configuration.getProperty(OPTION_MAIN_CLASS)
                                + "], reported error: \n\n" + writer.toString(), problem);
            }
        } catch (Exception problem)
        {
            // Always throw a configuration exception if cannot load.
            throw new ConfigurationException("Failed to create service instance ["
                            + configuration.getProperty(OPTION_MAIN_CLASS)
                            + "], reported error: \n\n" + problem, problem);
        }

        logger.info("Finished initialisation of ServiceManager");
    }

    /**
     * Block until the Service has stopped. Occurs in response to {@link #shutdown()}.
     *
     * @throws InterruptedException
     */
    public void awaitShutdown() throws InterruptedException
    {
        // Returns at once if no Service was created.
        if (null != getService()) getService().awaitShutdown();
    }

    /**
     * Check that the service has actually considered itself started otherwise it may not be running
     * and require a {@link #start()} call. If configuration is missing {@link #isInitialised()}.
     *
     * @return TRUE if the service is running.
     */
    public boolean isRunning()
    {
        synchronized (stateLock)
        {
            // getService is null until initialiseLast succeeds.
            return (null != getService() && getService().isRunning());
        }
    }

    /**
     * True if the system has been configured and has connections etc. ready.
     *
     * @return boolean TRUE if system ready and initialised.
     */
    protected boolean isInitialised()
    {
        synchronized (stateLock)
        {
            return (null != getService() && initialised);
        }
    }

    /**
     * Initiate a graceful shutdown of the Service. This is an optional implementation dependent
     * procedure that ensures the current activity has completed or timed out before terminating the
     * Service.
     */
    public void shutdown()
    {
        try
        {
            logger.warn("Shutdown called on ServiceManager: " + this);
        } catch (Exception ignore)
        {
            // Don't really care.
        }

        synchronized (stateLock)
        {
            // Does nothing unless the Service is running, so repeated calls from the shutdown hook
            // and from main are harmless.
            if (isRunning())
            {
                try
                {
                    logger.warn("Shutting down ServiceManager: " + this);
                } catch (Exception someFooBar)
                {
                    // Don't really care.
                }

                shutdownFirst();
                shutdownLast();
            }
        }
    }

    /**
     * First step of shutting down, called before {@link #shutdownLast()}.
     */
    protected void shutdownFirst()
    {
        try
        {
            logger.warn("Beginning shutdown process for Service Manager: " + " " + this);
        } catch (Exception someFooBar)
        {
            // Don't really care.
        }
    }

    /**
     * Last step of shutting down, shuts down the Service.
     */
    protected void shutdownLast()
    {
        // Assumes a Service exists; shutdown only gets here when isRunning is true, which implies
        // one.
        getService().shutdown();
    }

    /**
     * Start the service if it has been initialised and is not already running.
     *
     * @return TRUE if the service started.
     */
    public boolean start()
    {
        synchronized (stateLock)
        {
            // If service needs to be started ...
            if (!isInitialised())
            {
                logger.error("The Service cannot be started because it has not been initialised!");

                return false;
            }

            // A second start while already running skips startFirst and only reports the current
            // state.
            if (!isRunning())
            {
                try
                {
                    startFirst();
                    startLast();
                } catch (Exception failed)
                {
                    logger.fatal("Failed to start the service, check error logs for details", failed);
                    return false;
                }
            }

            // Reports the Service's own state, which may still be false if it starts
            // asynchronously.
            return getService().isRunning();
        }
    }

    /**
     * Start the Service. Called before {@link #startLast()}.
     */
    protected void startFirst()
    {
        logger.info("Starting Service Manager");

        // The boolean returned by the Service's start is ignored; the result is taken from
        // isRunning afterwards.
        getService().start();
    }


    protected void startLast()
    {
        logger.info("Completed startup procedure for Service Manager");
    }

    public String[] getMinimumConfig()
    {
        // A fresh array each call, so callers cannot change the required set.
        return new String[] {OPTION_MAIN_CLASS};
    }

    public Service getService()
    {
        return service;
    }

    /**
     * Load the Service from the configuration.
     *
     * @throws ClassNotFoundException
     * @throws SecurityException
     * @throws NoSuchMethodException
     */
    protected Constructor<?> createServiceConstructor(Configuration configuration)
                    throws ClassNotFoundException, SecurityException, NoSuchMethodException
    {
        @SuppressWarnings("unchecked")
        Class<? extends Service> serviceClass =
                        (Class<Service>) new ClassSerialiser().fromString(configuration.getProperty(OPTION_MAIN_CLASS));

        // Ensure that the service configuration is loaded after contributed classes BUT
        // before commandline is processed, allows overrides from commandline.
        logger.info("Loading Service specific configuration...");
        // The Service's own defaults are loaded here, before the Service is created.
        SystemContext.get().loadConfiguration(serviceClass);

        logger.info("Creating Service Constructor for [" + serviceClass.getName() + "]");

        // The Service class must have a public constructor taking a single Configuration,
        // otherwise NoSuchMethodException is thrown.
        return serviceClass.getConstructor(new Class<?>[] {Configuration.class});
    }

    /**
     * Create the Service using the Constructor contributed by
     * {@link #createServiceConstructor(Configuration)}.
     *
     * @see #createServiceConstructor(Configuration)
     *
     * @throws IllegalArgumentException
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    protected Service createService() throws IllegalArgumentException, InstantiationException,
                    IllegalAccessException, InvocationTargetException
    {

        if(logger.isDebugEnabled()) logger.debug("Attempting to create instance " + "of Service class using constuctor: "
                        + serviceConstructor);

        // Uses the stored configuration, so this must run only after initialise has set it.
        return (Service) serviceConstructor.newInstance(new Object[] {getConfiguration()});
    }

    /**
     * @return the current configuration.
     */
    @Override
    public Configuration getConfiguration()
    {
        return configuration;
    }

    @Override
    public XMLWriter createXMLWriter()
    {
        return new ContextWriter();
    }

    /**
     * Generate the information from this Context in a String object representation of XML.
     *
     * To get a stream as output use {@link #toXML(XMLSerializer)}.
     *
     * @see com.renletro.utils.app.Context#toXML()
     *
     * @return
     */
    public String toXML()
    {
        return createXMLWriter().write(this, new StringBuilder(512)).toString();
    }

    public void toXML(final XMLSerializer serializerToUse) throws IOException,
                    XMLStreamException
    {
        createXMLWriter().write(this, serializerToUse);
    }

    @Override
    public String xmlName()
    {
        return XML_NAME;
    }

    @Override
    public Class<? extends XMLReader<?>> xmlReaderClass()
    {
        return ContextReader.class;
    }

    @Override
    public Class<? extends XMLWriter> xmlWriterClass()
    {
        return ContextWriter.class;
    }
}
