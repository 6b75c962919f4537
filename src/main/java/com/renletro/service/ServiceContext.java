package com.renletro.service;

import com.renletro.utils.app.Context;

/**
 * The contract to write Context implementations for the Expecter Service Framework.
 * <p>
 * Where a service implements this contract to provide metadata describing the behaviours and
 * configurations, these properties conform to this standard.
 * </p>
 */
public interface ServiceContext extends Context
{
    /** Protocol of a service. */
    public static final String PROPERTY_PROTOCOL       = "protocol";
    /** IP Address or DNS name of this machine on which services are bound. */
    public static final String PROPERTY_HOST           = "host";
    /** Port used by the service. */
    public static final String PROPERTY_PORT           = "port";
    /** Root URI of the service used when accessing its functions. */
    public static final String PROPERTY_ROOT_URI       = "root uri";
    /** An internet based identification for service, comprising host and optional port. */
    public static final String PROPERTY_ATHORITY       = "authority";
    /** A name of the service, such as 'inbound' or 'outbound' to uniquely identify this service.*/
    public static final String PROPERTY_NAME           = "name";

    /** Name of this object when expressed in XML. */
    public final static String XML_NAME                = "metadata";



    /**
     * Name of this component.
     *
     * @return the name of the service this Context represents.
     */
    public String getName();

    /**
     * Provides the protocol this service communicates over, eg: file, tcp,udp,http etc.
     *
     * @return protocol as a string
     */
    public String getProtocol();

    /**
     * Any requested host or IP address that this service is bound to. Generally this might be '*'
     * which represents all networks. To obtain the definitive bound host see
     * {@link #getBoundHost()} method.
     *
     * @return any explicitly bound host or IP, can be wildcard '*'.
     */
    public String getHost();

    /**
     * The actual host or IP address that this service is bound to.
     *
     * This is a convenience method to support the 'wildcard' form in
     * {@link #getHost()}. eg: if "*" is specified then the actual address would
     * be provided. If a fixed address is returned by {@link #getHost()} then both
     * this method and {@code getHost} will return the same.
     *
     * @return
     */
    public String getBoundHost();

    /**
     * Port that the service accepts requests on.
     *
     * @return port number that service accepts requests on, <=0 if undefined, such as file based
     *         services.
     */
    public int getPort();

     /**
     * String uniquely identifying the 'authority' of this service. This is a Net based identifier
     * is constructed out of the hostname and port components. Generally if this field is not null
     * then the service is an internet based one.
     */
    public String getAuthority();

    /**
     * The URI the service is available at for incoming requests, that should be coordinated with
     * the actual service implementation.
     *
     * @return default URI for service
     */
    public String getRootURI();

    /**
     * Request to determine if the supplied host is the same as the services bound host. This method
     * implements the same logic for checking, such as ensuring IPs are wild carded etc.
     *
     * @param host
     *
     * @return TRUE if supplied host is the same as the services host
     */
    boolean isLocal(String host);

    /**
     * Version of the context, typically a String containing alpha-numeric characters [a-zA-Z0-9]
     * which can be used to for cache control.
     *
     * @return
     */
    public String getVersion();
}
