/*
 * Writes a servlet request as the header part of an HTTP message and reads such text back into a
 * map of header names to values. The stream overloads wrap their stream in a character writer or
 * reader, either UTF-8 or a given charset, and pass it to the Writer or Reader form, which does
 * the work. The output type is fixed, and the setters do nothing.
 */
package com.renletro.service.response;

import com.renletro.utils.data.mime.MIME;
import com.renletro.utils.io.Marshaler;
import com.renletro.utils.io.MarshalerException;
import com.renletro.utils.text.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class HttpTraceMarshaler implements Marshaler {

	/**
	 * CRLF is used both to end lines when writing and to split lines when reading, so text
	 * produced here parses back.
	 */
	private final String LINE_BREAK = new String(new char[] { '\r', '\n' });

	/**
	 * The argument is ignored; getOutputMIME always reports MESSAGE_HTTP.
	 */
	public void setMIME(MIME flavour) {
	}

	@Override
	public void setContentType(String flavour) {
	}

	public void marshal(Object object, Writer writer) throws IOException, MarshalerException {

		HttpServletRequest request = (HttpServletRequest) object;

		writer.write(request.getMethod());
		writer.write(" ");
		writer.write(request.getRequestURL().toString());
		writer.write(" ");
		writer.write(request.getProtocol());
		writer.write(LINE_BREAK);

		Enumeration<?> headers = request.getHeaderNames();
		Object next = null;
		while (headers.hasMoreElements()) {
			next = headers.nextElement();
			// A header with several values yields one line per value, so two Accept values produce
			// two "Accept: ..." lines.
			Enumeration<?> values = request.getHeaders(next.toString());
			while (values.hasMoreElements()) {
				writer.write(next.toString());
				writer.write(": ");
				writer.write(values.nextElement().toString());
				writer.write(LINE_BREAK);
			}
		}

		// The empty line ends the header block as in HTTP; no body is written.
		writer.write(LINE_BREAK);
		// Flushing is needed because the writers made by the stream overloads are never closed,
		// and unflushed characters would stay in the writer's buffer.
		writer.flush();
	}

	@Override
	public void marshal(Object object, OutputStream os) throws IOException, MarshalerException {
		this.marshal(object, new OutputStreamWriter(os, Strings.UTF8_CHARACTERSET));
	}

	public void marshal(Object object, OutputStream os, String characterSet) throws IOException, MarshalerException {
		this.marshal(object, new OutputStreamWriter(os, characterSet));
	}

	@Override
	public Object unmarshal(InputStream is) throws IOException, MarshalerException {
		return this.unmarshal(new InputStreamReader(is, Strings.UTF8_CHARACTERSET));
	}

	@Override
	public Object unmarshal(InputStream is, String characterSet) throws IOException, MarshalerException {
		return this.unmarshal(new InputStreamReader(is, characterSet));
	}

	/**
	 * @param characterStream -
	 *          characterStream of HTTP headers. It is assumed the HTTP body is not present.
	 * @return A Map<String, String> of HTTP headers
	 */
	@Override
	public Object unmarshal(Reader characterStream) throws IOException, MarshalerException {

		Map<String, String> headers = new HashMap<>();
		StringBuilder builder = new StringBuilder();
		int read = 0;
		char[] buffer = new char[4096];

		// Reads the whole stream into memory before parsing; the loop ends when read reports end
		// of stream.
		while (0 < (read = characterStream.read(buffer))) {
			builder.append(buffer, 0, read);
		}

		String[] pairs = Strings.split(builder.toString(), LINE_BREAK);
		for (String pair : pairs) {

			// Empty lines, such as the blank line that ends the block, are skipped.
			if (null != Strings.emptyToNull(pair)) {
				// the request line has no ": " and is not a header
				String[] split = Strings.splitPair(pair, ": ");
				// The same header name appearing twice keeps only the last value, because put
				// overwrites: "Accept: a" then "Accept: b" leaves "b".
				if (null != split[1]) {
					headers.put(split[0], split[1]);
				}
			}
		}

		return headers;
	}

	@Override
	public boolean isUnmarshalingSupported() {
		return true;
	}

	@Override
	public MIME getOutputMIME() {
		return MIME.MESSAGE_HTTP;
	}

	@Override
	public String getContentType() {
		return this.getOutputMIME().toContentType();
	}
}
