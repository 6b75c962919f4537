package com.renletro.service;

import com.renletro.service.response.ProvidesMIMEFactory;
import com.renletro.service.tasks.ProvidesTaskServices;
import com.renletro.utils.http.CredentialsConfiguration;

import java.io.File;

/**
 * A REST Service interface.
 */
public interface RESTService extends Service, ProvidesTaskServices, ProvidesMIMEFactory
{
    /** Default XML stylesheet to use in returned XHTML web pages if none is specified. */
    final static String DEFAULT_XML_STYLE = "browser.xsl";

    /** Base path to use for file system access if not specified in properties. */
    final static String DEFAULT_FILE_BASE_PATH = "file";

    /** Source of static content, relative to the base file path, unless absolute. */
    final static String DEFAULT_FILE_SOURCE = "static";

    /**
     * Flag indicates that http.trace configuration setting should be used to determine if the REST
     * SErvice should trace it's request and response messages.
     */
    public final static String OPTION_ENABLE_TRACE = "http.trace";


    /**
     * Obtain the static file directory the Service resides at.
     *
     * This value might not always be present and is only output as a convenience, it is likely to
     * be used by derived Services to expose additional resources.
     *
     * @return CAN BE NULL: File directory
     */
    public File getStaticDirectory();


    /**
     * Obtains the static file directory the Service resides at.
     *
     * This value might not always be present and is only output as a convenience, it is likely to
     * be used by derived Services to expose additional resources.
     *
     * @return CAN BE NULL: File path
     */
    public String getStaticPath();

    /**
     * Version of the RESTService, may be used in REST responses or Representations urls for
     * cache control
     *
     * @return
     */
    public String getServiceVersion();

    /**
     * Get the credentials required to access the DAS, which may be different for the HTTP client
     * requesting resources.
     *
     * @return
     */
    public CredentialsConfiguration getCredentials();

}
