/*
 * Wraps a response whose payload was already read in full, kept as either a String or a byte
 * array, so every read method can be called any number of times. It shares the original's request,
 * response and timer, and answers reads from the held payload, converting between text and bytes
 * with the Content-Type charset or UTF-8.
 */
package com.renletro.service.http;

import com.renletro.utils.io.Marshaler;
import com.renletro.utils.io.MarshalerException;
import com.renletro.utils.text.Strings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;

import org.apache.http.ParseException;

/**
 * Holds a fully read response payload so that it can be read again.
 */
public class BufferedResponse extends BasicResponse {

	private final String stringPayload;
	private final byte bytePayload[];

	/**
	 * The original's suggested marshaler and context are not carried over, so the inherited read()
	 * infers a marshaler from the headers, then lands in the overridden read(marshaler) or
	 * readAsBytes().
	 */
	public BufferedResponse(BasicResponse original, String payload) {
		super(original.request, original.response, original.timer);
		stringPayload = payload;
		bytePayload = null;
	}

	public BufferedResponse(BasicResponse original, byte payload[]) {
		super(original.request, original.response, original.timer);
		bytePayload = payload;
		stringPayload = null;
	}

	@Override
	public BasicResponse done() {
		return this; // we've pre-consumed the entity
	}
	
	@Override
	public boolean canRead() {
		return true;
	}

	@Override
	public Object read(Marshaler marshaler) throws IOException, MarshalerException {
		// Text goes to the marshaler through a Reader with no charset step; bytes go through a
		// stream. When both payloads are null the result is null.
		if (null != stringPayload) {
			StringReader reader = new StringReader(stringPayload);
			try {
				return marshaler.unmarshal(reader);
			} finally {
				try {
					reader.close();
				} catch (Exception all) {
					// SWALLOW
				}
			}
		}
		if (null != bytePayload) {
			ByteArrayInputStream stream = new ByteArrayInputStream(bytePayload);
			try {
				return marshaler.unmarshal(stream);
			} finally {
				try {
					stream.close();
				} catch (Exception all) {
					// SWALLOW
				}
			}
		}
		return null;
	}

	@Override
	public String readAsString() throws ParseException, IOException {
		if (null != stringPayload) {
			return stringPayload;
		}
		// Decodes on every call into a new String, using the declared charset or UTF-8 when none
		// is given.
		if (null != bytePayload) {
			Charset encoding = charset();
			if (null == encoding) {
				encoding = Strings.UTF8_CHARACTERSET;
			}
			return new String(bytePayload, encoding);
		}
		return null;
	}

	@Override
	public byte[] readAsBytes() throws IOException {
		if (null != stringPayload) {
			Charset encoding = charset();
			if (null == encoding) {
				encoding = Strings.UTF8_CHARACTERSET;
			}
			return stringPayload.getBytes(encoding);
		}
		if (null != bytePayload) {
			return bytePayload;
		}
		return null;
	}
}
