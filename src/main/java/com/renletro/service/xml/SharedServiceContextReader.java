/*
 * Reads a property bag from XML and turns it into a basic service context, or returns null when
 * the bag is null or empty. Properties naming the protocol, host, port, name or root URI set the
 * context's location. Every other property is collected and loaded into the new context's
 * configuration. Properties are handled in bag order, so a root URI replaces any protocol, host or
 * port seen before it, and a protocol, host or port that comes after it replaces that part again.
 */
package com.renletro.service.xml;

import com.renletro.service.BasicServiceContext;
import com.renletro.service.ServiceContext;
import com.renletro.utils.Property;
import com.renletro.utils.PropertyBag;
import com.renletro.utils.uri.URIHelper;
import com.renletro.utils.xml.DefaultXMLReader;
import com.renletro.utils.xml.PropertyBagReader;
import com.renletro.utils.xml.XMLParser;
import com.renletro.utils.xml.XMLParserException;

import java.io.IOException;
import java.util.ArrayList;

public class SharedServiceContextReader extends DefaultXMLReader<BasicServiceContext> {

    PropertyBagReader delegate;

    public SharedServiceContextReader() {
        delegate = new PropertyBagReader();
    }

    @Override
    public BasicServiceContext parse(XMLParser parser) throws XMLParserException, IOException {
        PropertyBag properties = delegate.parse(parser);

        BasicServiceContext context = null;
        if (null != properties && !properties.isEmpty()) {
            context = createSharedContext(properties);
        }

        return context;
    }

    private BasicServiceContext createSharedContext(PropertyBag properties) {
        ArrayList<Property<?>> extra = null;
        String protocol = null;
        String host = null;
        // Port stays 0 when the bag has neither a port nor a root URI property.
        int port = 0;
        String name = null;
        for (Property<?> p : properties) {
            if (ServiceContext.PROPERTY_PROTOCOL.equals(p.getName())) {
                protocol = p.getStringValue();
            } else if (ServiceContext.PROPERTY_HOST.equals(p.getName())) {
                host = p.getStringValue();
            }  else if (ServiceContext.PROPERTY_PORT.equals(p.getName())) {
                port = Property.constructFromValue(Integer.class, p);
            }  else if (ServiceContext.PROPERTY_NAME.equals(p.getName())) {
                name = p.getStringValue();
            } else if (ServiceContext.PROPERTY_ROOT_URI.equals(p.getName())) {
                // URIHelper splits the root URI into protocol, host and port, overwriting whatever
                // earlier properties in the loop had set for them.
                String uri = p.getStringValue();
                protocol = URIHelper.getProtocol(uri);
                host = URIHelper.getHost(uri);
                port = URIHelper.getPort(uri);
            } else {
                // properties not describing the location go to the context configuration
                if (null == extra) {
                    extra = new ArrayList<Property<?>>();
                }
                extra.add(p);
            }
        }

        BasicServiceContext context = new BasicServiceContext(protocol, host, port, name);
        // When extra properties exist, they are loaded only after the context has been built from
        // the location values.
        if (null != extra) {
            context.getConfiguration().loadProperties(extra);
        }
        return context;

    }
}
