/*
 * Supplies an HttpClient request body by marshaling one data object into a byte array the first
 * time its length, content or bytes are needed, then reusing that array. Buffering is what lets
 * the entity report an exact length and be repeatable and non-streaming. Marshaling errors surface
 * as an unchecked RenletroRuntimeException from whichever of those calls triggered it.
 */
package com.renletro.service.http;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.utils.io.Marshaler;
import com.renletro.utils.io.MarshalerException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

public class BufferedEntity implements HttpEntity {

	private final Object data; // object to be marshaled into the entity body
	private final Marshaler marshaler;
	private final String contentType;
	private byte buffer[]; // marshaled bytes, filled lazily on first use

	public BufferedEntity(Object data, Marshaler marshaler, String contentType) {
		this.data = data;
		this.marshaler = marshaler;
		this.contentType = contentType;
	}

	/**
	 * The content type is taken from the marshaler once, here, so the marshaler must not be null.
	 */
	public BufferedEntity(Object data, Marshaler marshaler) {
		this.data = data;
		this.marshaler = marshaler;
		this.contentType = marshaler.getContentType();
	}

	@Override
	public String toString() {
		return "BufferedEntity [marshaler=" + marshaler.getClass().getCanonicalName() + ", contentType=" + contentType + "]";
	}

	@Override
	public boolean isRepeatable() {
		return true; // we always buffer so this is always true, so we can write it again if need be
	}

	@Override
	public boolean isChunked() {
		return false;
	}

	/**
	 * Forces marshaling so the length is the exact byte count; for example, a marshaler writing 5
	 * bytes gives 5.
	 */
	@Override
	public long getContentLength() {
		if (null == buffer) {
			marshal();
		}
		return buffer.length;
	}

	@Override
	public Header getContentType() {
		return new BasicHeader("Content-Type", contentType);
	}

	@Override
	public Header getContentEncoding() {
		// charsets are built into the content-type, so no explicit encoding is specified
		return null;
	}

	@Override
	public InputStream getContent() throws IOException, IllegalStateException {
		if (null == buffer) {
			marshal();
		}
		return new ByteArrayInputStream(buffer);
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		if (null == buffer) {
			marshal();
		}
		outstream.write(buffer);
		outstream.flush();
	}

	@Override
	public boolean isStreaming() {
		return false;
	}

	@Override
	@Deprecated
	public void consumeContent() throws IOException {
		// nothing to do
	}

	/**
	 * The 2048-byte start size only sets the initial capacity and grows as needed. buffer is
	 * assigned only after a successful marshal, so a failed attempt leaves it null and the next
	 * call tries again.
	 */
	private void marshal() {
		ByteArrayOutputStream output = new ByteArrayOutputStream(2048);
		try {
			marshaler.marshal(data, output);
		} catch (MarshalerException e) {
			throw new RenletroRuntimeException(e);
		} catch (IOException e) {
			throw new RenletroRuntimeException(e);
		}
		buffer = output.toByteArray();
	}
}
