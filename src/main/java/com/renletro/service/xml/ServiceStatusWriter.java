/*
 * Writes a service status as a service-status element. Its attributes give the service name, the
 * base URI held by this writer and whether statistics are on. A statistics writer and a user
 * report collection writer then nest the statistics and the user reports inside it. The
 * constructor that takes a base URI hands the same value to the report writer, so report links are
 * built under it. Both delegates write into the same serializer while the service-status tag is
 * open, so the order of the two delegate calls sets the order of the child elements.
 */
package com.renletro.service.xml;

import com.renletro.service.Service;
import com.renletro.utils.xml.DefaultXMLWriter;
import com.renletro.utils.xml.XMLSerializer;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

/**
 * <p>Service status:</p>
 * <pre>
 *     <service-status service_name=""
 *                     base_uri=""
 *                     statistics="true|false">
 *          <statistics .../>
 *
 *          <user-reports>
 *          </user-reports>
 *     </service-status>
 * </pre>
 */
public class ServiceStatusWriter extends DefaultXMLWriter {

    public final static String SERVICE_NAME = "service_name";
    public final static String BASE_URI = "base_uri";
    public final static String STATISTICS = "statistics";

    private final ServiceStatisticsWriter statisticsDelegate;

    private final UserReportCollectionWriter reportDelegate;

    /**
     * Stays null when the no-argument constructor is used; it is then passed to attribute() as
     * null, and the report writer gets no base URI either.
     */
    private String baseURI;

    public ServiceStatusWriter() {
        super();
        statisticsDelegate = new ServiceStatisticsWriter();
        reportDelegate = new UserReportCollectionWriter();
    }

    public ServiceStatusWriter(String baseURI) {
        super();
        this.baseURI = baseURI;
        statisticsDelegate = new ServiceStatisticsWriter();
        reportDelegate = new UserReportCollectionWriter(baseURI);
    }

    /**
     * <p>
     * Write the Service.Status to XML:
     * </p>
     * <pre>
     *     <service-status service_name=""
     *                     base_uri=""
     *                     statistics="true|false">
     *          <statistics .../>
     *
     *          <user-reports>
     *          </user-reports>
     *     </service-status>
     * </pre>
     */
    @Override
    public void write(Object data, XMLSerializer pullSerializer) throws IOException, XMLStreamException {
        pullSerializer.startTag("service-status");
        // Data that is not a status yields an empty service-status element with no attributes and
        // no children.
        if (data instanceof Service.Status) {
            Service.Status status = (Service.Status) data;
            attribute(pullSerializer, SERVICE_NAME, status.getName());
            attribute(pullSerializer, BASE_URI, this.baseURI);
            attribute(pullSerializer, STATISTICS, Boolean.toString(status.statisticsOn()));

            statisticsDelegate.write(status.statistics(), pullSerializer);
            reportDelegate.write(status.listUserReports(), pullSerializer);
        }
        pullSerializer.endTag();

        if (autoFlush) {
            pullSerializer.flush();
        }
    }
}
