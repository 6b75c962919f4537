/*
 * Takes a POST whose remaining path is encrypt or decrypt (in any letter case) and reads the whole
 * request body as text. The text goes through the session context's encrypt or decrypt, and the
 * result is returned as UTF-8 plain text. Any other path gets a not-found response.
 */
package com.renletro.jetty.handler;

import com.renletro.utils.data.mime.MIME;
import com.renletro.utils.http.Code;
import com.renletro.utils.text.Strings;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.handler.AbstractHandler;

public class CypherHandler extends ChainedHandler
{


	public CypherHandler()
	{

	}

	public CypherHandler(AbstractHandler[] delegates, Pattern[] patterns)
	{
		super(delegates, patterns);
	}

	@Override
	protected String getSupportedMethods()
	{
		return "POST";
	}

	@Override
	protected void handlePost(String target, HttpServletRequest request, HttpServletResponse response) throws IOException
	{

		String payload = readPayload(request);

		if (target.equalsIgnoreCase("encrypt"))
		{
			String encrypted = getServiceContext().encrypt(payload);
			send(request, response).bytes(encrypted.getBytes(Strings.UTF8_CHARACTERSET), Code.SUCCESS_OK,
					MIME.TEXT_PLAIN.toUTF8ContentType());
		}
		else if (target.equalsIgnoreCase("decrypt"))
		{
			String decrypted = getServiceContext().decrypt(payload);
			send(request, response).bytes(decrypted.getBytes(Strings.UTF8_CHARACTERSET), Code.SUCCESS_OK,
					MIME.TEXT_PLAIN.toUTF8ContentType());
		}
		else
		{
			send(request, response).notFound();
		}
	}

	private String readPayload(HttpServletRequest request) throws IOException
	{
		String encoding = read(request).encoding();
		// The body is decoded with the encoding that read(request) reports for this request.
		InputStreamReader reader = new InputStreamReader(request.getInputStream(), encoding);
		// content length is -1 when unknown
		StringBuilder builder = new StringBuilder(Math.max(0, request.getContentLength()) * 2);
		char[] cbuf = new char[1024];
		int read = 0;

		// Reads 1024-char chunks until read returns -1 at the end of the stream.
		while (0 < (read = reader.read(cbuf)))
		{
			builder.append(cbuf, 0, read);
		}
		return builder.toString();
	}
}
