package com.renletro.service;

import com.renletro.error.CollectsUserReports;
import com.renletro.utils.app.SystemContext;
import com.renletro.utils.monitor.CollectsStats;

/**
 * Contract for implementing an Extensible Service Framework Service and *MUST* be
 * implemented by services wishing to take advantage of the ESF framework.
 *
 * A typical implementation will initially have to provide a Constructor with the Signature:
 *
 * <pre>
 * {@code
 *   <init>(final Configuation config)
 * }
 * </pre>
 *
 * Where the provided Configuration describes the properties of the Service.
 *
 */
public interface Service extends ServiceContext
{
    /** Flag uses the port of a service, such as TCP or UPD specific port numbers. */
    public static final String OPTION_SERVICE_PORT =
                    SystemContext.getOptionName(Service.class, "port");

    /**
     * Name of Service, such as 'inbound' or 'outbound' to uniquely identify this service instance.
     */
    public static final String OPTION_SERVICE_NAME =
                    SystemContext.getOptionName(Service.class, "name");

    /** Flag uses the IP address, or Host name of a service. */
    public static final String OPTION_SERVICE_HOST =
                    SystemContext.getOptionName(Service.class, "host");

    /** Flag is the protocol of a service, such as TCP or UPD. */
    public static final String OPTION_SERVICE_PROTOCOL =
                    SystemContext.getOptionName(Service.class, "protocol");

    /** Source of static content, 'absolute', 'class', 'url', 'file'. */
    public static final String OPTION_FILE_SOURCE =
                    SystemContext.getOptionName(Service.class, new String[] {"staticfile.source"});

    /** Base path to use for file system access if not specified in properties. */
    public static final String OPTION_FILE_PATH =
                    SystemContext.getOptionName(Service.class, new String[] {"staticfile.path"});

    /** Description of the Service. */
    public static final String OPTION_SERVICE_DESCRIPTION =
                    SystemContext.getOptionName(Service.class, "description");

    /** Title of the Service. */
    public static final String OPTION_SERVICE_TITLE =
                    SystemContext.getOptionName(Service.class, "title");

    /**
     * Sets whether the system should track statistics either for the service or entities contained by the Service.
     */
    public static final String OPTION_SERVICE_STATISTICS =
                    SystemContext.getOptionName(Service.class, "statistics");

    /**
     * IP Address or DNS name of this machine on which services are bound, ie: a specific network
     * interface. The port is specified by OPTION_SERVICE_PORT and the
     * protocol by OPTION_SERVICE_PROTOCOL. POTENTIAL VALUES: 0.0.0.0 = all network interfaces,
     * "localhost" = loop back.
     */
    public static final String OPTION_SERVICE_BIND =
                    SystemContext.getOptionName(Service.class, new String[] {"bind", "ip"});

    /** Name of client. */
    public static final String CLIENT_NAME = "A-DAS Messaging Service";

    /** Default port to bind to for inbound service. */
    public static final int DEFAULT_PORT = 0;


    /**
     * Initiate a graceful shutdown of the Service. This is an optional implementation dependent
     * procedure that ensures the current activity has completed or timed out before terminating the
     * Service.
     */
    public void shutdown();

    /**
     * Block on the Service Thread until it as completed shutdown.
     *
     * @throws InterruptedException
     */
    public void awaitShutdown() throws InterruptedException;

    /**
     * Start the Service and do not block until a shutdown notice is received by the service. After
     * this method returns callers may be unable to access the service until {@link #isRunning()}
     * returns true.
     *
     * @return TRUE if service started successfully, or if it was already started.
     */
    public boolean start();

    /**
     * Check to see if the Service is running and accessible by callers.
     *
     * @return TRUE if Service is running.
     */
    boolean isRunning();

    /**
     * Obtain the current Context which hold metadata and state for the Service.
     *
     * @return ServiceContext instance
     */
    ServiceContext getServiceContext();

    /**
     * Obtain the current status of the Service, holding its statistics and user reports.
     *
     * @return ServiceStatus, never null.
     */
    Status status();

    /**
     * Record the current state and operational information of the Service.
     */
    public interface Status extends CollectsStats, CollectsUserReports
    {
        /**
         * Element name used when a Status is written as XML, separate from the ServiceContext name
         * "metadata".
         */
        public final static String XML_NAME = "service-status";

        /**
         * Get the name of the Service for which the status is for.
         *
         * @return
         */
        String getName();
    }
}
