/*
 * Writes service statistics as a statistics element through a property bag writer named after
 * XML_NAME. It accepts a service status, from which the statistics are taken, or any other object,
 * which is passed to that writer unchanged.
 */
package com.renletro.service.xml;

import com.renletro.service.Service;
import com.renletro.utils.xml.DefaultXMLWriter;
import com.renletro.utils.xml.PropertyBagWriter;
import com.renletro.utils.xml.XMLSerializer;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

public class ServiceStatisticsWriter extends DefaultXMLWriter {

    public static final String XML_NAME = "statistics";

    private final PropertyBagWriter statisticsWriter;

    public ServiceStatisticsWriter() {
        super();
        statisticsWriter = new PropertyBagWriter(XML_NAME);
    }

    /**
     * Supports marshalling either a {@code Service.Status} object or
     * a {@code PropertyBag} instance.
     */
    @Override
    public void write(Object data, XMLSerializer pullSerializer) throws IOException, XMLStreamException {
        Object properties = data;

        // A status is unwrapped to its statistics, and anything else goes to the property bag
        // writer as it is.
        if (data instanceof Service.Status) {
            Service.Status status = (Service.Status)data;
            properties = status.statistics();
        }

        statisticsWriter.write(properties, pullSerializer);

        // When the inherited autoFlush flag is set, the serializer is flushed after the element
        // has been written.
        if (autoFlush) {
            pullSerializer.flush();
        }
    }

}
