/*
 * Adapts the inherited Properties marshaling to Response objects: marshal writes just the
 * response's data, and unmarshal wraps whatever the parent parses in a new Response. Any other
 * object is marshaled by the parent as is.
 */
package com.renletro.service.response.properties;

import com.renletro.utils.data.mime.properties.PropertiesMarshaler;
import com.renletro.utils.http.Response;
import com.renletro.utils.io.MarshalerException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * A simple extension for Response objects marshaling to Properties documents.
 */
public class PropertiesResponseMarshaler extends PropertiesMarshaler {

	@Override
	public void marshal(Object object, Writer writer) throws IOException,
			MarshalerException {
		// Only the data is written, so the Response wrapper itself never appears in the document.
		if (object instanceof Response) {
			Response r = (Response) object;
			super.marshal(r.data(), writer);
		} else {
			super.marshal(object, writer);
		}
	}

	@Override
	public Object unmarshal(Reader characterStream) throws IOException,
			MarshalerException {
		Response r = new Response();
		r.data(super.unmarshal(characterStream));
		return r;
	}

}
