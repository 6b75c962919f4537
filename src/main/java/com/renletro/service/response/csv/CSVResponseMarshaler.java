/*
 * CSV marshaler that turns a Response into its table form before writing, and passes any other
 * object unchanged to CSVMarshaler. Each of the three marshal overloads makes the same check, so
 * the conversion happens whichever entry point a caller uses.
 */
package com.renletro.service.response.csv;

import com.renletro.utils.data.mime.csv.CSVMarshaler;
import com.renletro.utils.http.Headers;
import com.renletro.utils.http.Response;
import com.renletro.utils.io.MarshalerException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

public class CSVResponseMarshaler extends CSVMarshaler {

	@Override
	public void marshal(Object object, Writer writer) throws IOException, MarshalerException {

		if (object instanceof Response) {
			super.marshal(((Response) object).dataAsTable(), writer);
		} else {
			super.marshal(object, writer);
		}
	}

	@Override
	public void marshal(Object object, OutputStream os) throws IOException, MarshalerException {

		if (object instanceof Response) {
			super.marshal(((Response) object).dataAsTable(), os);
		} else {
			super.marshal(object, os);
		}
	}

	@Override
	public void marshal(Object object, OutputStream os, String characterSet) throws IOException, MarshalerException {

		if (object instanceof Response) {
			super.marshal(((Response) object).dataAsTable(), os, characterSet);
		} else {
			super.marshal(object, os, characterSet);
		}
	}

	@Override
	public String getContentType() {
		// The content type is built by the Headers helper from this marshaler, not from a fixed
		// MIME value.
		return Headers.createMarshalerContentType(this);
	};
}
