/*
 * Byte-stream-only marshaler that writes Excel output through an ExcelTableMarshaler delegate and
 * turns a Response into its table first. Entry points that take a Writer or Reader throw, and
 * overloads that take a charset log a warning and fall back to the byte-stream path. Unmarshaling
 * is not supported: isUnmarshalingSupported is false and each unmarshal path ends in an exception.
 */
package com.renletro.service.response.excel;

import com.renletro.utils.PropertyBag;
import com.renletro.utils.data.mime.MIME;
import com.renletro.utils.data.mime.excel.ExcelConfiguration;
import com.renletro.utils.data.mime.excel.ExcelTableMarshaler;
import com.renletro.utils.http.Response;
import com.renletro.utils.io.Marshaler;
import com.renletro.utils.io.MarshalerException;
import com.renletro.utils.io.ParsingException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExcelResponseMarshaler implements Marshaler {

	private static final Logger logger = LogManager.getLogger(ExcelResponseMarshaler.class);

	/**
	 * Set by both constructors; the no-argument form uses a fresh ExcelConfiguration, the other
	 * passes the given PropertyBag straight through.
	 */
	private ExcelTableMarshaler delegate;

	public ExcelResponseMarshaler() {
		this.delegate = new ExcelTableMarshaler(new ExcelConfiguration());
	}

	public ExcelResponseMarshaler(PropertyBag config) {
		this.delegate = new ExcelTableMarshaler(config);
	}

	@Override
	public void marshal(Object data, OutputStream os) throws IOException, MarshalerException {

		if (data instanceof Response) {
			this.delegate.marshal(((Response) data).dataAsTable(), os);
		} else {
			this.delegate.marshal(data, os);
		}
	}

	@Override
	public Object unmarshal(InputStream is) throws IOException, MarshalerException {
		throw new ParsingException("Unmarshalling is not supported by " + this.getClass());
	}

	/**
	 * Excel output is binary, so a character writer is refused.
	 */
	public void marshal(Object object, Writer writer) throws IOException, MarshalerException {
		throw new MarshalerException("Cannot write Excel as character stream");
	}

	/**
	 * The charset is ignored, and the bytes written are the same as from marshal(Object,
	 * OutputStream).
	 */
	public void marshal(Object object, OutputStream os, String characterSet) throws IOException, MarshalerException {
		logger.warn("Cannot write Excel as a character stream, characterSet instructions: " + characterSet + " will be ignored!");
		this.marshal(object, os);
	}

	@Override
	public Object unmarshal(InputStream is, String characterSet) throws IOException, MarshalerException {
		// After the warning this calls unmarshal(InputStream), which always throws
		// ParsingException, so this overload also always throws.
		logger.warn("Cannot unmarsal Excel from a character stream, characterSet instructions: " + characterSet + " will be ignored!");
		return this.unmarshal(is);
	}

	@Override
	public Object unmarshal(Reader characterStream) throws IOException, MarshalerException {
		throw new MarshalerException("Cannot read Excel data from character stream");
	}

	@Override
	public boolean isUnmarshalingSupported() {
		return false;
	}

	@Override
	public MIME getOutputMIME() {
		return MIME.APPLICATION_EXCEL;
	}

	@Override
	public String getContentType() {
		return this.getOutputMIME().toContentType();
	}

	/**
	 * Both setters ignore their argument; the output type stays APPLICATION_EXCEL.
	 */
	public void setMIME(MIME flavour) {
	}

	@Override
	public void setContentType(String flavour) {
	}
}
