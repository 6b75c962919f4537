package com.renletro.jetty;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.jetty.handler.BasicAuthHandler;
import com.renletro.jetty.handler.ChainedHandler;
import com.renletro.jetty.handler.StaticFileHandler;
import com.renletro.jetty.handler.StatisticsHandler;
import com.renletro.service.AbstractService;
import com.renletro.service.RESTService;
import com.renletro.service.RESTServiceContext;
import com.renletro.service.Service;
import com.renletro.service.auth.Realm;
import com.renletro.service.auth.RealmConfiguration;
import com.renletro.service.auth.UserCredentials;
import com.renletro.service.response.Representation;
import com.renletro.service.tasks.DefaultTaskServices;
import com.renletro.service.tasks.TaskServices;
import com.renletro.utils.app.Configuration;
import com.renletro.utils.app.ConfigurationException;
import com.renletro.utils.data.CacheRequest;
import com.renletro.utils.data.HasCache;
import com.renletro.utils.http.CredentialsConfiguration;
import com.renletro.utils.io.ConfigurationFinder;
import com.renletro.utils.io.MapSerialiser;
import com.renletro.utils.monitor.HasStats;
import com.renletro.utils.text.CollectionFormatter;

import java.io.File;
import java.util.SortedSet;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * HTTP service built on an embedded Jetty server. Initialisation order matters: representation,
 * security, task services, then the server and router; custom handlers are added last so they
 * attach to a router that already exists.
 */
public class JettyService
extends AbstractService
implements RESTService
{
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LogManager.getLogger(JettyService.class);
	
	/**
	 * Server, connectors and handlers are transient, so a deserialised instance holds nulls until
	 * it is initialised again.
	 */
	protected transient Server jettyServer;
	protected transient ServerConnector mainConnector;

	/**
	* Top-level handler responsible for request routing.
	*/
	protected transient ChainedHandler router;
	
	protected transient CredentialsConfiguration credentials;
    protected transient UserCredentials  userCredentials;
    protected transient SortedSet<Realm> securityRealms;

	protected transient Representation representation ;

	protected transient TaskServices taskServices ;
    
    protected transient RESTServiceContext RESTContext ;
	

	protected JettyService()
	{
		// default constructor for inheritance
	}


  /**
   * Create and configure an A-DAS HTTP service to listen on host and port, as specified in the provided
   * configuration.
   * @param config configuration for this service
   * @throws ConfigurationException
   */
	public JettyService(final Configuration config)
	throws ConfigurationException
	{
		super(config);
	}


	public ChainedHandler getRouter()
	{
		return router;
	}

	
	@Override
	public TaskServices getTaskServices()
	{
		return this.taskServices;
	}

	
	@Override
	protected void initialiseFirst(final Configuration config)
	throws ConfigurationException
	{
		super.initialiseFirst(config);

		logger.info("Begin initialisation of Jetty Service ["+this.getName()+"] at URI["+this.getRootURI()+"]");

		// Create the factory that will wrap all of our objects in response objects/wrappers
		this.initialiseRepresentationFactory(config);

		// Security must load before the Jetty server because createRootHandler reads
		// userCredentials to decide whether to wrap the router in basic auth.
		this.initialiseSecurity(config);

		this.initialiseTaskServices(config);

		// initialize HTTP listener
		this.initialiseJettyServer(config);
	}


	/**
	 * Initialise a task service to fetch/execute long-running/high cost tasks.
	 * @param config
	 */
	protected void initialiseTaskServices(final Configuration config)
	throws ConfigurationException
	{
		logger.info("Initialise Task Services for ["+this.getName()+"] at URI["+this.getRootURI()+"]");
		// The task services are initialised here and again in startFirst, so initialise() is
		// called twice on the same instance when the service starts.
		this.taskServices = new DefaultTaskServices(this);
		this.taskServices.initialise();
		this.status().addStatistics(new HasStats[] { this.taskServices });
	}


	/**
	 *Initialise the representation factory
	 */
	protected void initialiseRepresentationFactory(final Configuration config)
	throws ConfigurationException
	{
		this.representation = new Representation(this);
	}
	

	/**
	 * Configure user credentials and security realms for the application.
	 * @param config configuration containing optional properties for the location of the realms properties file
	 * @throws ConfigurationException
	 */
	protected void initialiseSecurity(final Configuration config)
	throws ConfigurationException
	{
		if (logger.isInfoEnabled())
		{
			logger.info("Loading User Credentials and Realms for service: "+this.getAuthority());
		}
    this.userCredentials = new UserCredentials(config);
    this.securityRealms  = new RealmConfiguration(config).listRealms();
    if (logger.isDebugEnabled())
    {
      logger.debug("Loaded User Credentials for service: "+getAuthority()+
          " REALMS:: "+CollectionFormatter.DEFAULT.format(securityRealms)+
          " USERS:: "+CollectionFormatter.DEFAULT.format(userCredentials));
    }
	}
	

	@Override
	protected void initialiseLast(final Configuration config)
	throws ConfigurationException
	{
		logger.info("Finish initialisation of Jetty Service ["+this.getName()+"] at URI["+this.getRootURI()+"]");
		// Custom handlers are added before super.initialiseLast runs, so later stages see the
		// complete handler tree.
		this.initialiseCustomHandlers(config);
		super.initialiseLast(config);

		logger.debug("Final handler tree:\n"+this.getRouter());
	}
	

	/**
	 * Look through the collection of custom handlers (as configured within the
	 * application configuration file) and create/configure the handler.
	 * @param config
	 * @throws ConfigurationException
	 */
	protected void initialiseCustomHandlers(final Configuration config)
	throws ConfigurationException
	{
		logger.info("Initialise custom handlers for ["+this.getName()+"] at URI["+this.getRootURI()+"]");
		// The statistics handler is on by default and is dropped when a configured custom
		// handler is a StatisticsHandler or a subclass of it.
		boolean installStatsHandler = config.getBooleanProperty(OPTION_SERVICE_STATISTICS, true);
		
		final HandlerConfiguration customConfig = new HandlerConfiguration(config);
		for (final CustomHandler custom : customConfig.listCustomHandlers())
		{
			if (logger.isInfoEnabled())
			{
				logger.info("installing custom handler for: "+custom.getPattern().pattern());
			}

			// Constructor preference is service first, then configuration, then no-arg; only the
			// first supported form is used.
			if (custom.isServiceConstructorSupported())
				this.getRouter().addHandler(custom.create(this), custom.getPattern());
			else if (custom.isConfigConstructorSupported())
				this.getRouter().addHandler(custom.create(config), custom.getPattern());
			else
				this.getRouter().addHandler(custom.create(), custom.getPattern());

			if (StatisticsHandler.class.isAssignableFrom(custom.getHandlerClass()))
				installStatsHandler = false;
		}

		if (installStatsHandler)
			this.getRouter().addHandler(new StatisticsHandler(this), "stats");
	}

	
	/**
	 * A description of the service published to clients, by default: "HTTP Service running on: HOST (port: PORT). "
	 */
	public String getDescription()
	{
		return (this.getConfiguration().getProperty(OPTION_SERVICE_DESCRIPTION,"HTTP Service running on: "+getHost()+" (port: "+getPort()+"). "));
	}
	

	public String getTitle()
	{
		return (this.getConfiguration().getProperty(OPTION_SERVICE_TITLE,"Renletro Data Service"));
	}
	

	/**
	 * Return a file representing the base local directory where static resources will be read from during
	 * HTTP GET requests
	 * @return directory or file path
	 */
	@Override
	public java.io.File getStaticDirectory()
	{
		// A relative path such as the default "static" resolves against the process working
		// directory.
		String fileName = this.getConfiguration().getProperty(OPTION_FILE_SOURCE,"static");

		return (new File(fileName));
	}
	

	private void initialiseJettyServer(final Configuration config)
	throws ConfigurationException
	{
        // configure the Jetty HTTP server, listener and context definitions
        logger.info("Initialising Jetty HTTP Listener for host: "+this.getHost()+", port: "+this.getPort()+" and name: "+this.getName());
        this.jettyServer = new Server();

    // create the socket listener that this application will apply 
    ServerConnector[] connectors = createSocketConnectors(config, this.jettyServer);
    // Subclasses overriding createSocketConnectors must return at least one connector; index 0 is
    // taken as the main one and its port is the one written back.
    this.mainConnector = connectors[0];
    this.jettyServer.setConnectors(connectors);
    
    // if we have a random port configuration then find out what port we bound to
    // and stash it away in the configuration
    if ((0 >= this.getPort()) && (0 < this.mainConnector.getLocalPort()))
      this.getConfiguration().setProperty(OPTION_SERVICE_PORT, mainConnector.getLocalPort());

    this.router = createRootHandler();
    this.jettyServer.setHandler(this.router);
    // The router is both the server's handler and told of its server, so both links point at the
    // same instance.
    this.router.setServer(this.jettyServer);

		// Stop-at-shutdown lets the JVM shutdown hook stop Jetty even if shutdownLast is never
		// called.
		this.jettyServer.setStopAtShutdown(true);

    logger.info("Installed SystemContextHandler at base URI: http://"+this.getAuthority());
        
        if (this.router instanceof HasStats) { 
        	this.status().addStatistics(new HasStats[] { this.router }); 
        }
        
        logger.info("Jetty HTTP Listener is now initialised, if a port has not be specified a random one will be assigned when the Listener is stated");
	}
	

	protected ChainedHandler createRootHandler()
	{
		// The root router only advertises GET, HEAD and OPTIONS.
		ChainedHandler handler = new ChainedHandler(){
			
			@Override
			protected String getSupportedMethods() {
				return("GET, HEAD, OPTIONS");
			}
			};
		handler.setServiceContext(this.getServiceContext());
		StaticFileHandler.install(this, handler);
        // With no user credentials configured the router is returned unwrapped and no
        // authentication applies.
        if (!this.userCredentials.isEmpty())
        {
          handler = installBasicAuth(handler);
        }
        
        return (handler);
	}
	
  /**
   * Wrap this handler in a basic authentication handler that will restrict access according to the list of
   * security Realms.
   * 
   * @param handler handler that will be protected with a BASIC security header
   * @return protected handler
   */
  protected ChainedHandler installBasicAuth(final ChainedHandler handler) 
  {
    ChainedHandler secureRouter = 
      new BasicAuthHandler(this.securityRealms, this.userCredentials);
    secureRouter.setServiceContext(this.getServiceContext());
    
    // lock-down all handlers
    secureRouter.addHandler(handler, Pattern.compile("/?"));
    return (secureRouter);
  }

  
	/**
	* For inheritors, create one or more {@link ServerConnector} instances that will be used
	* to inform Jetty of how/what to listen on.  The default implementation uses the host and port as configured from the
	* application <code>Configuration</code>
	* @param config application configuration
	* @param server server the connectors belong to
	* @return connectors, the first being the main connector
	*/
	protected ServerConnector[] createSocketConnectors(final Configuration config, Server server)
	{
		ServerConnector con = new ServerConnector(server);
		con.setPort(getPort());
		// With no bound host, Jetty listens on all interfaces.
		if (null != this.getBoundHost())
			con.setHost(this.getBoundHost());
		return (new ServerConnector[] { con });
	}
	

	@Override
	public String getServiceVersion()
	{
		// With neither property set this yields "A-DAS (2.0.x)".
		return "A-DAS ("+this.getConfiguration().getProperty("adas.version","2.0") +"."+ this.getConfiguration().getProperty("adas.build", "x") + ")"; 
	}

	/**
	 * Shutdown the Jetty HTTP Server.
	 */
	@Override
	protected void shutdownLast()
	{
		try
		{
			// Stop and start both hold the instance lock, so a shutdown cannot overlap a start.
			synchronized(this)
			{
				if (!jettyServer.isStopped())
				{
					// Logging failures are swallowed so they cannot prevent the server from
					// stopping.
					try { logger.warn("Stoping Jetty HTTP Listener at URL=" + this.getRootURI()); } catch (Exception die) { }
					this.jettyServer.stop();
					try { logger.warn("Jetty HTTP Listener at URL=" + this.getRootURI() + " has stopped"); } catch (Exception die) { }
				}
				else
				{
					try { logger.warn("Jetty HTTP Listener at base URL=" + this.getRootURI() + " was not running!"); } catch (Exception die) { }
				}

				this.taskServices.shutdown();
			}
		}
		catch (final Exception failure)
		{
			try { logger.error("Error occurred shutting down Jetty Server: ", failure); } catch (Exception die) { }
		}

		// Runs even if stopping Jetty failed, because the exception is caught above.
		super.shutdownLast();
	}


	/**
	* Start this service, and all services that depend on this service <i>before</i> this
	* service is started.
	*/
	@Override
	protected void startFirst()
	{
		super.startFirst();

		try
		{
			logger.info("Starting Jetty HTTP Listener at URL=" + this.getRootURI());
		    synchronized(this)
		    {
				// Port 0 means the OS picks a port; once started, the real port is stored in the
				// configuration so URIs built from it are correct.
				this.jettyServer.start();
			    // re-sync the actual bound port--you know, in case we had set the port to "random" earlier on.  Like 0!
			    if ((0 >= this.getPort()) && (0 < this.mainConnector.getLocalPort()))
			      this.getConfiguration().setProperty(OPTION_SERVICE_PORT, mainConnector.getLocalPort());

			    logger.info("Jetty HTTP Listener started at URL=" + this.getRootURI());

			    this.taskServices.initialise();
		    }
		}
		catch (Exception e) 
		{
			logger.fatal("Could not start Jetty Server: ", e);
		}

		// Start exceptions are only logged above; this check turns any failure to start into an
		// unchecked exception that halts startup.
		if (!this.jettyServer.isStarted())
		{
			// Oops.  We CANNOT continue really.  HALT please.
			throw new RenletroRuntimeException("Failed to start Jetty Server");
		}
	}


	@Override
	protected void configPropertyChanged(final String name)
	{
		// refresh the router's cache when the service port changes
		super.configPropertyChanged(name);
		// Writing the actual port into the configuration after start triggers this, refreshing
		// cached router data that holds the old port.
		if (Service.OPTION_SERVICE_PORT.equals(name))
		{
			if (this.getRouter() instanceof HasCache)
			{
				((HasCache) this.getRouter()).cacheRequest(new CacheRequest.Refresh(this, this.getServiceContext()));
			}
		}
	}


	@Override
	public CredentialsConfiguration getCredentials()
	{
		// Lazily built on first call; there is no locking, so concurrent first calls may each
		// build a set.
		if (null == this.credentials)
		{
			this.credentials = new CredentialsConfiguration(this.getConfiguration());
			
			// The default value is "authorisation.properties", so this source is only empty when
			// configured as an empty string.
			final String source = this.getConfiguration().getProperty("authorisation.properties", "authorisation.properties");
	
			if ((null != source) &&
				(0 != source.length()))
			{	
				// also load from separate config file if there is one defined
				final ConfigurationFinder finder = new ConfigurationFinder(source);
	
				if (!finder.isMissing())
				{
					this.credentials.loadProperties(finder.getConfiguration());
				}
			}
	
			if (null != this.credentials)
			{
				if (logger.isInfoEnabled())
				{
					logger.info("Loaded external authorisation configuration: " + new MapSerialiser().toString(this.credentials.getCredentialsMap()));
				}
			}
		}

		return (this.credentials);
	}


	@Override
	public String getStaticPath()
	{
		return (this.getConfiguration().getProperty(Service.OPTION_FILE_PATH));
	}


	@Override
	public Representation getRepresentation()
	{
		return this.representation;
	}


	@Override
	public RESTServiceContext getServiceContext()
	{
	    // Lazily created without locking; earlier callers such as createRootHandler get the same
	    // context once it exists.
	    if (null == this.RESTContext)
	    {
		    this.RESTContext = new RESTServiceContext(this);
	    }
	    
		return (this.RESTContext);
	}

  
}
