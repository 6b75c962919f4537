/*
 * Sends an object as an HTTP request body by marshaling it straight onto the connection's output
 * stream. The content type comes from the marshaler or from a string the caller gives. The body
 * can only be produced by writeTo: getContent throws and the entity is not repeatable, so it
 * cannot be resent. Every constructor sets the length to -1, meaning unknown.
 */
package com.renletro.service.http;

import com.renletro.utils.io.Marshaler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

public class StreamedEntity implements HttpEntity
{
	private final Object data;
	private final Marshaler marshaler;
	private final long size;
	private final String contentType;

	public StreamedEntity(Object data, Marshaler marshaler)
	{
		this.data = data;
		this.marshaler = marshaler;
		this.size = -1;
		this.contentType = marshaler.getContentType();
	}

	public StreamedEntity(Object data, Marshaler marshaler, long size)
	{
		this.data = data;
		this.marshaler = marshaler;
		this.size = -1;			// TODO: correct size (ie not hard-coded as -1) is currently not used
		this.contentType = marshaler.getContentType();
	}

	public StreamedEntity(Object data, Marshaler marshaler, String contentType)
	{
		this.data = data;
		this.marshaler = marshaler;
		this.size = -1;
		this.contentType = contentType;
	}

	public StreamedEntity(Object data, Marshaler marshaler, long size, String contentType)
	{
		this.data = data;
		this.marshaler = marshaler;
		this.size = -1;
		this.contentType = contentType;
	}

	@Override
	public String toString()
	{
		return "StreamedEntity [marshaler=" + marshaler.getClass().getCanonicalName() + ", contentType=" + contentType + ", size=" + size + "]";
	}

	@Override
	public boolean isRepeatable()
	{
		return false;
	}

	/**
	 * Always true, because size is -1 after every constructor.
	 */
	@Override
	public boolean isChunked()
	{
		return size <= 0;
	}

	@Override
	public long getContentLength()
	{
		return size;
	}

	@Override
	public Header getContentType()
	{
		return new BasicHeader("Content-Type", contentType);
	}

	@Override
	public Header getContentEncoding()
	{
		return null;
	}

	@Override
	public InputStream getContent() throws IOException, IllegalStateException
	{
		throw new IOException("Cannot use a streaming marshaler as an input source");
	}

	/**
	 * Flushes after marshaling so buffered bytes reach the stream before the client ends the body.
	 */
	@Override
	public void writeTo(OutputStream outstream) throws IOException
	{
		marshaler.marshal(data, outstream);
		outstream.flush();
	}

	@Override
	public boolean isStreaming()
	{
		return true;
	}

	@Override
	@Deprecated
	public void consumeContent() throws IOException
	{
	}
}
