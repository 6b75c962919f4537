/*
 * Serialises a service context as a property bag. If the context also has its own properties, they
 * are listed first; otherwise an empty list is started. The protocol, host, port, name, root URI
 * and authority are then appended, and the list is written by a property bag writer. Unlike the
 * other writers in this package, it never flushes the serializer itself.
 */
package com.renletro.service.xml;

import com.renletro.service.ServiceContext;
import com.renletro.utils.HasProperties;
import com.renletro.utils.Property;
import com.renletro.utils.xml.DefaultXMLWriter;
import com.renletro.utils.xml.PropertyBagWriter;
import com.renletro.utils.xml.XMLSerializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;

/**
 * <p>
 * Writes a ServiceContext to XML as a property bag.
 * </p>
 */
public class SharedServiceContextWriter extends DefaultXMLWriter {

    private PropertyBagWriter delegate;

    public SharedServiceContextWriter() {
        super();
        delegate = new PropertyBagWriter();
    }

    @Override
    public void write(Object data, XMLSerializer pullSerializer) throws IOException, XMLStreamException {
        List<Property<?>> toSerialise = null;
        // The cast throws ClassCastException for any data that is not a ServiceContext.
        ServiceContext context = (ServiceContext) data;

        if (context instanceof HasProperties) {
            HasProperties hp = (HasProperties) context;
            toSerialise = hp.getProperties().toList();
        } else {
            toSerialise = new ArrayList<Property<?>>(15);
        }

        appendProperties(context, toSerialise);

        delegate.write(toSerialise, pullSerializer);
    }

    /**
     * Being protected, it can be overridden to change the location entries; the six properties are
     * appended after any context properties, so they come last in the written bag.
     */
    protected void appendProperties(ServiceContext context, List<Property<?>> toSerialise) {
        toSerialise.add(new Property<String>(ServiceContext.PROPERTY_PROTOCOL, context.getProtocol()));
        toSerialise.add(new Property<String>(ServiceContext.PROPERTY_HOST, context.getHost()));
        toSerialise.add(new Property<Integer>(ServiceContext.PROPERTY_PORT, context.getPort()));
        toSerialise.add(new Property<String>(ServiceContext.PROPERTY_NAME, context.getName()));
        toSerialise.add(new Property<String>(ServiceContext.PROPERTY_ROOT_URI, context.getRootURI()));
        toSerialise.add(new Property<String>(ServiceContext.PROPERTY_ATHORITY, context.getAuthority()));
    }

}
