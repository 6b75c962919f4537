/*
 * Builds a Jetty service that owns a pooled JDBC data source and a session context, and can put a
 * Basic authentication step in front of its public router. initialiseFirst sets things up in a
 * fixed order: the pool first, then the session context, then the parent's own first-stage
 * initialisation, and last the session statistics. Because of this order the data source and the
 * context already exist before the parent's steps run. The pool is destroyed in shutdownLast,
 * after the parent has finished its own shutdown.
 */
package com.renletro.jetty;

import com.renletro.jetty.handler.BasicAuthHandler;
import com.renletro.jetty.handler.ChainedHandler;
import com.renletro.jetty.handler.PublicRouter;
import com.renletro.service.auth.SessionContext;
import com.renletro.service.dao.ProvidesDatabase;
import com.renletro.utils.app.Configuration;
import com.renletro.utils.app.ConfigurationException;
import com.renletro.utils.jdbc.PoolConfiguration;
import com.renletro.utils.jdbc.PooledDataSource;
import com.renletro.utils.jdbc.error.SQLError;
import com.renletro.utils.jdbc.error.SQLErrorConverter;

import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SecuredService extends JettyService implements ProvidesDatabase
{

	private static final Logger logger = LogManager.getLogger(SecuredService.class);

	/** <code>serialVersionUID long</code> */
	private static final long serialVersionUID = 1L;

	/** The data source provided by this service */
	private transient PooledDataSource dataSource;

	/** Used to convert exceptions thrown by the DataSource */
	private transient SQLErrorConverter errorConverter;

	/** The context which this service provides */
	protected SessionContext sessionContext;



	public SecuredService(Configuration config) throws ConfigurationException
	{
		super(config);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void initialiseFirst(Configuration config) throws ConfigurationException
	{
		logger.info("Begin initialisation of Secured Service [" + getName() + "] at URI[" + getRootURI() + "]");

		// The pool comes first because the session context is created from this service, and this
		// service exposes the data source through getDataSource.
		initiliseJDBCPool(config);
		initialiseSessionContext();
		super.initialiseFirst(config);
		// Statistics are registered only after the parent's initialisation, using the context that
		// initialiseSessionContext already built.
		status().addStatistics(new SessionContext.Stats(getServiceContext()));

	}

	protected void initialiseSessionContext() throws ConfigurationException
	{
		logger.info("Initialise Secured Context for [" + getName() + "] at URI[" + getRootURI() + "]");

		// getServiceContext returns null until this assignment has run.
		this.sessionContext = new SessionContext(this);
		this.sessionContext.initialise();
	}

	private void initiliseJDBCPool(Configuration config) throws ConfigurationException
	{
		logger.info("Initialise Data Source for [" + getName() + "] at URI[" + getRootURI() + "]");
		final PoolConfiguration poolConf = new PoolConfiguration(config);

		// If a required pool property is missing, no pool is created: dataSource and
		// errorConverter stay null, and getDataSource returns null.
		if (poolConf.isValid(PoolConfiguration.REQUIRED_PROPERTIES))
		{
			this.dataSource = new PooledDataSource(poolConf);
			// The converter comes from the same pool, so SQL errors are classified for that pool's
			// database.
			this.errorConverter = this.dataSource.getErrorConverter();
			// remove the pool's JVM shutdown hook, the pool is destroyed in shutdownLast()
			Runtime.getRuntime().removeShutdownHook(this.dataSource.shutdownHook());
		}
	}

	@Override
	protected void initialiseCustomHandlers(Configuration config) throws ConfigurationException
	{
		logger.info("Initialise Secured Gateway for [" + getName() + "] at URI[" + getRootURI() + "]");

		// Custom handlers are installed only when the router is a PublicRouter; any other router
		// is left as it is.
		if (this.getRouter() instanceof PublicRouter)
		{
			((PublicRouter) getRouter()).initialiseCustomHandlers(this);
		}
	}

	@Override
	protected ChainedHandler createRootHandler()
	{
		ChainedHandler handler = null;

		// The BasicAuthHandler is placed in front when the context reports no data source or when
		// user credentials are configured; otherwise the router runs alone. securityRealms and
		// userCredentials are inherited fields.
		if (null == getServiceContext().getDataSource()
				|| !userCredentials.isEmpty())
		{
			handler = new PublicRouter(this, new BasicAuthHandler(securityRealms, userCredentials));
		}
		else
		{
			handler = new PublicRouter(this);
		}
		// The root handler gets the service's own session context, so every handler in the chain
		// reaches the same context.
		handler.setServiceContext(getServiceContext());
		return handler;
	}

	/**
	 * @return the dataSource
	 */
	@Override
	public DataSource getDataSource()
	{
		return this.dataSource;
	}

	/**
	 * @param e the exception thrown by the dataSource
	 * @return the dataSource error
	 */
	@Override
	public SQLError getDataSourceError(SQLException e)
	{
		return this.errorConverter.convert(e);
	}

	/**
	 * @return the session context of this service
	 */
	@Override
	public SessionContext getServiceContext()
	{
		return this.sessionContext;
	}

	@Override
	public ChainedHandler getRouter()
	{
		return this.router;
	}

	@Override
	protected void shutdownLast()
	{
		super.shutdownLast();
		// The pool is destroyed here, after the parent's shutdown, in place of the JVM shutdown
		// hook that was removed during initialisation.
		PooledDataSource.destroy(this.dataSource);
	}
}
