/*
 * An unchecked exception that carries an HTTP status and a reason; a reason alone means an
 * internal server error, and a status alone uses its name as the reason.
 */
package com.renletro.jetty;

import com.renletro.utils.http.Code;

public class ServerError extends RuntimeException
{
	/** <code>serialVersionUID long</code> */
	private static final long serialVersionUID = 1L;
	private final Code satus;

	public ServerError(String reason)
	{
		this(Code.SERVER_ERROR_INTERNAL, reason);
	}

	public ServerError(Code status)
	{
		this(status, status.name());
	}

	public ServerError(Code status, String reason)
	{
		super(reason, null, false, false);
		this.satus = status;
	}

	public Code getSatus()
	{
		return this.satus;
	}
}
