/*
 * Lets Response objects be written as structured XML by swapping each for its data table before
 * handing it to the parent marshaler, in each of the three marshal overloads here (writer, stream,
 * stream with character set). Any other object goes straight to the parent, and the constructors
 * only forward their configuration.
 */
package com.renletro.service.response.xml;

import com.renletro.utils.PropertyBag;
import com.renletro.utils.data.mime.xml.StructuredXMLMarshaler;
import com.renletro.utils.http.Response;
import com.renletro.utils.io.MarshalerException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

public class StructuredXMLResponseMarshaler extends StructuredXMLMarshaler {
	
	public StructuredXMLResponseMarshaler() {	}
	
	public StructuredXMLResponseMarshaler(PropertyBag config) {
		super(config);
	}
	
	public StructuredXMLResponseMarshaler(String xsdLocation) {
		super(xsdLocation);	}

	@Override
	public void marshal(Object object, Writer writer) throws IOException, MarshalerException {
		// The return is needed because the parent call below is unconditional; without it a
		// Response would be marshaled a second time, as a whole object.
		if (object instanceof Response) { 
			super.marshal(((Response)object).dataAsTable(), writer);
			return;
		}
		super.marshal(object, writer);
	}

	@Override
	public void marshal(Object object, OutputStream os) throws IOException, MarshalerException {
		if (object instanceof Response) { 
			super.marshal(((Response)object).dataAsTable(), os);
			return;
		}
		super.marshal(object, os);		
	}

	@Override
	public void marshal(Object object, OutputStream os, String characterSet) throws IOException, MarshalerException {
		if (object instanceof Response) { 
			super.marshal(((Response)object).dataAsTable(), os, characterSet);
			return;
		}
		super.marshal(object, os, characterSet);	
	}
}
