/*
 * Builds the gateway's top-level routing from configuration: a public router, plus a protected
 * router for a SecuredService whose configuration names something starting with "protected", each
 * mounted at its configured path. The constructors store any routers the caller supplies and then
 * call initialise, which builds defaults for the missing ones and, when the protected router is a
 * SessionHandler, registers the login handler on the public side for login and on the protected
 * side for logout. The constructors do not call initialiseCustomHandlers, so custom handlers are
 * added afterwards through it. At request time handle runs the inherited chain and turns any
 * escaping exception into an internal-error reply. setServer passes the server down to the routers
 * and login handler held here.
 */
package com.renletro.jetty.handler;

import com.renletro.jetty.CustomHandler;
import com.renletro.jetty.HandlerConfiguration;
import com.renletro.jetty.JettyService;
import com.renletro.jetty.SecuredService;
import com.renletro.service.RESTService;
import com.renletro.service.Service;
import com.renletro.utils.monitor.StopWatch;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;

/**
 * Entry router to route to public or protected handlers, based on configuration.
 * 
 */
public class PublicRouter extends ChainedHandler
{
    protected static final Logger logger = LogManager.getLogger(PublicRouter.class);

    public static final String OPT_FAVICON_REDIRECT = "path.favicon";
    public static final String OPT_INDEX_REDIRECT = "path.index";
    /**
     * Keys looked up in the service configuration by initialise; a missing key falls back to the
     * matching DEFAULT_ constant below.
     */
    public static final String OPT_SECURE_PATH = "path.protected";
    public static final String OPT_PUBLIC_PATH = "path.public";

    /**
     * Prefixes for configuration names: hasSecuredHandler looks for any name starting with
     * "protected", and the custom-handler loaders pass these as the HandlerConfiguration base.
     */
    public static final String PROTECTED_HANDLER_BASE = "protected";
    public static final String PUBLIC_HANDLER_BASE = "public";

    private static final String DEFAULT_PROTECTED_PATH = "api";
    protected static final String DEFAULT_PUBLIC_PATH = "/";

    /**
     * Replaced in initialise by the configured value; when it is a root path and no public router
     * was supplied, this router itself takes the public role.
     */
    protected String publicPath = DEFAULT_PUBLIC_PATH;

    protected String securePath = DEFAULT_PROTECTED_PATH;

    /** {@link PublicRouter public router} chained handler. */
    protected ChainedHandler publicRouter;

    /** {@link PublicRouter protected router} chained handler. */
    protected ChainedHandler protectedRouter;

    /**
     * Set when initialiseProtectedRouter builds the default SessionHandler, or taken from a
     * supplied SessionHandler in initialiseLoginHandler; stays null for an unsecured service and
     * is then handed as null to any RegistrationHandler.
     */
    protected LoginHandler loginHandler;

    /**
     * Create secure router handler using the secure router and public router provided as (previously configured) parameters.
     * 
     * @param service
     * @param secureRouter
     * @param publicRouter
     */
    public PublicRouter(RESTService service, ChainedHandler secureRouter, ChainedHandler publicRouter)
    {
        // Routers must be assigned before initialise, which only builds a default for a router
        // that is still null.
        this.publicRouter = publicRouter;
        this.protectedRouter = secureRouter;
        initialise(service);
    }

    /**
     * Create secure router handler using a previously configured {@link ChainedHandler secure router}, and the default public
     * router path.
     * 
     * @param service
     * @param secureRouter
     */
    public PublicRouter(RESTService service, ChainedHandler secureRouter)
    {
        // The public router stays null here, so initialisePublicRouter either builds a child
        // router or, for a root public path, uses this router.
        this.protectedRouter = secureRouter;
        initialise(service);
    }

    /**
     * Using only the {@link RESTService service}, the public router is configured into the main gateway path (<em>path.public</em>
     * defaults to <em>/</em>). <em>path.protected</em> defaults to <em>api</em>.
     * 
     * @param service
     */
    public PublicRouter(RESTService service)
    {
        initialise(service);
    }

    private void initialise(RESTService service)
    {
        // With no keys set, the public router is this router at "/" and a protected router, when
        // installed, mounts at "api".
        publicPath = service.getConfiguration().getProperty(OPT_PUBLIC_PATH, DEFAULT_PUBLIC_PATH);
        securePath = service.getConfiguration().getProperty(OPT_SECURE_PATH, DEFAULT_PROTECTED_PATH);

        // The order of the two mounts follows this test: with a root secure path the protected
        // router is added before the public one, otherwise after it. Login wiring runs last
        // because it needs both routers assigned.
        if (isRootPath(securePath))
        {
            initialiseProtectedRouter(service);
            initialisePublicRouter(service);
        }
        else
        {
            initialisePublicRouter(service);
            initialiseProtectedRouter(service);
        }
        initialiseLoginHandler(service);
    }

    private void initialiseLoginHandler(RESTService service)
    {
        // A SessionHandler passed in by a caller brings its own login handler, which is the one
        // registered for "login" and "logout".
        if ((service instanceof SecuredService) && (protectedRouter instanceof SessionHandler))
        {
            // When initialiseProtectedRouter built the SessionHandler it already stored the same
            // LoginHandler it passed in, so this lookup only matters for a supplied router.
            if (null == this.loginHandler) this.loginHandler = ((SessionHandler) protectedRouter).getLoginHandler();
            // publicRouter is never null here, since initialisePublicRouter always assigns it.
            this.publicRouter.addHandlerForSegment(this.loginHandler, LoginHandler.LOGIN_PATH);
            this.protectedRouter.addHandlerForSegment(this.loginHandler, LoginHandler.LOGOUT_PATH);
        }
    }

    private void initialiseProtectedRouter(RESTService service)
    {
        if (service instanceof SecuredService)
        {
            final SecuredService secured = (SecuredService) service;
            // A supplied protected router is mounted only when the configuration has a "protected"
            // name; otherwise it is kept but not added at securePath.
            if (hasSecuredHandler(secured))
            {
                if (null == protectedRouter)
                {
                    loginHandler = new LoginHandler(secured);
                    protectedRouter = new SessionHandler(secured, loginHandler);
                }
                addHandler(protectedRouter, securePath);
            }
            else
            {
                logger.warn(
                        "Found no protected handlers in configuration, the Login and Session handlers will not be installed");
            }
        }
        else
        {
            logger.warn("This is not a secured service, the Login and Session handlers will not be installed");
        }
    }

    private boolean hasSecuredHandler(SecuredService service)
    {
        // Linear scan of every configuration name; any prefix match counts, so "protected" and
        // "protectedFoo" both qualify, and an empty name list gives false.
        String[] names = service.getConfiguration().getNames();
        for (int i = 0; i < names.length; i++)
        {
            if (names[i].startsWith(PROTECTED_HANDLER_BASE))
            {
                return true;
            }
        }
        return false;
    }

    private void initialisePublicRouter(RESTService service)
    {
        // A supplied public router is mounted as it is, even at a root path, and gets no
        // StaticFileHandler from here.
        if (null != this.publicRouter)
        {
            addHandler(this.publicRouter, this.publicPath);
        }
        else
        {
            // A non-root path gets a new child router with the full method list; a root path makes
            // this router the public one, which is why setServer skips publicRouter when it is
            // this.
            if (!isRootPath(this.publicPath))
            {
                this.publicRouter = new ChainedHandler()
                {
                    @Override
                    protected String getSupportedMethods()
                    {
                        return "GET, POST, PUT, PATCH, DELETE, HEAD, OPTIONS";
                    }
                };
                addHandler(this.publicRouter, this.publicPath);
            }
            else
            {
                this.publicRouter = this;
            }
            // Static files are installed only into a router chosen here, either the new child or
            // this router.
            StaticFileHandler.install(service, this.publicRouter);
        }
    }

    @Override
    protected String getSupportedMethods()
    {
        return "GET, POST, PUT, PATCH, DELETE, HEAD, OPTIONS";
    }

    /**
     * Install the configured public custom handlers and, for a {@link SecuredService secured service}, the configured protected
     * custom handlers.
     * 
     * @param service
     */
    public void initialiseCustomHandlers(JettyService service)
    {
        // Public handlers go in before protected ones; both target the routers set up by the
        // constructor.
        initisalisePublicCustomHandlers(service);
        if (service instanceof SecuredService)
        {
            initialiseSecureCustomHandlers((SecuredService) service);
        }
    }

    /**
     * At the given <em>public</em> {@link #publicPath path}, install the custom handlers defined, if present and permitted.
     * 
     * @param service
     */
    protected void initisalisePublicCustomHandlers(JettyService service)
    {
        if (logger.isInfoEnabled())
        {
            logger.info("Installing public handlers into / ");
        }

        // The "public" base selects which configured custom handlers apply; each is placed in
        // publicRouter, which may be this router.
        HandlerConfiguration customConfig = new HandlerConfiguration(service.getConfiguration(), PUBLIC_HANDLER_BASE);
        for (CustomHandler custom : customConfig.listCustomHandlers())
        {
            installHandler(service, custom, this.publicRouter);
        }
    }

    protected void installHandler(JettyService service, CustomHandler custom, ChainedHandler router)
    {
        if (logger.isInfoEnabled())
        {
            logger.info("Installing " + custom);
        }

        ChainedHandler handler = null;
        // Construction prefers the service constructor, then the configuration constructor, then
        // the no-argument one; a null result is skipped without error.
        if (custom.isServiceConstructorSupported())
        {
            handler = custom.create(service);
        }
        else
        {
            if (custom.isConfigConstructorSupported())
            {
                handler = custom.create(service.getConfiguration());
            }
            else
            {
                handler = custom.create();
            }
        }

        if (null != handler)
        {
            // Every RegistrationHandler gets the shared loginHandler, null when none was set up.
            if (handler instanceof RegistrationHandler)
            {
                ((RegistrationHandler) handler).setLoginHandler(this.loginHandler);
            }
            // Mounted under the handler's own pattern inside the given router.
            router.addHandler(handler, custom.getPattern());
        }
    }

    /**
     * At the given <em>secure</em> {@link #securePath path}, install the custom handlers defined, if present and permitted.
     */
    protected void initialiseSecureCustomHandlers(SecuredService service)
    {
        if (logger.isInfoEnabled())
        {
            logger.info("Installing protected handlers into /" + this.securePath);
        }

        HandlerConfiguration customConfig = new HandlerConfiguration(service.getConfiguration(), PROTECTED_HANDLER_BASE);
        Collection<CustomHandler> configured = customConfig.listCustomHandlers();

        // The default statistics handler is on unless the service-statistics option is set to
        // false.
        boolean installStatsHandler = service.getConfiguration().getBooleanProperty(Service.OPTION_SERVICE_STATISTICS, true);
        if (!configured.isEmpty())
        {
            for (CustomHandler custom : customConfig.listCustomHandlers())
            {
                installHandler(service, custom, this.protectedRouter);
                // A configured StatisticsHandler, or a subclass of it, replaces the default one.
                if (StatisticsHandler.class.isAssignableFrom(custom.getHandlerClass()))
                {
                    installStatsHandler = false;
                }
            }
        }

        // A secured service with no protected handlers configured has no protected router, so no
        // statistics handler either.
        if (installStatsHandler && null != protectedRouter)
        {
            // Example: with statistics on and no StatisticsHandler among the configured handlers,
            // a new one is added under the segment "stats" of the protected router.
            protectedRouter.addHandler(new StatisticsHandler(service), "stats");
        }
    }

    @Override
    public void handle(String target, Request jettyRequest, HttpServletRequest request, HttpServletResponse response)
            throws IOException
    {
        try {
            super.handle(target, jettyRequest, request, response);
        }
        catch (Exception e)
        {
            // Every exception from the chain is logged with method and URI; the client gets a
            // generic message unless debug logging is on, when the exception's own message is
            // sent.
            logger.error(jettyRequest.getMethod() + ' ' + jettyRequest.getRequestURI()
                    + " :: unexpected error caught by the Gateway: " + e, e);
            String reportedError = "Unexpected internal error";
            if (logger.isDebugEnabled()) reportedError = e.getMessage();
            // A failure while sending is only logged, so handle does not rethrow it.
            try {
                send(jettyRequest, response).internalError(reportedError);
            }
            catch (Exception fail)
            {
                logger.fatal("Gateway failed to send error response because of internal error: " + fail
                        + " - original exception: " + e);
            }
            finally
            {
                // Runs on the error path only: if the request attribute "timer" holds a StopWatch,
                // completeRequest finishes the request with it; otherwise the request is just
                // marked handled.
                final Object timer = jettyRequest.getAttribute("timer");
                if (timer instanceof StopWatch) completeRequest(jettyRequest, response, (StopWatch) timer);
                else jettyRequest.setHandled(true);
            }
        }
    }

    /**
     * Returns this router when the public path is root and none was supplied.
     */
    public ChainedHandler getPublicRouter()
    {
        return this.publicRouter;
    }

    /**
     * Null when no protected router was supplied and none was built.
     */
    public ChainedHandler getProtectedRouter()
    {
        return this.protectedRouter;
    }

    @Override
    public void setServer(Server server)
    {
        // Calling setServer on publicRouter when it is this router would re-enter this method
        // without end, hence the identity check.
        super.setServer(server);
        if (null != this.loginHandler) this.loginHandler.setServer(server);
        if (null != this.protectedRouter) this.protectedRouter.setServer(server);
        if ((null != this.publicRouter) && (this != this.publicRouter)) this.publicRouter.setServer(server);
    }
}
