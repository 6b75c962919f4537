/*
 * Protects a handler chain with HTTP Basic authentication for each realm. At construction, each
 * realm with at least one user in the supplied credentials becomes a protected realm that holds
 * those users; a realm with no users leaves its paths open. On each request, the users of every
 * realm that matches the remaining path are gathered. If there are none, the request goes on down
 * the chain. Otherwise the Authorization header is decoded and checked against those users, and a
 * failed check sends a 401 challenge and ends the request.
 */
package com.renletro.jetty.handler;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.jetty.HttpRequest;
import com.renletro.service.auth.Basic;
import com.renletro.service.auth.Realm;
import com.renletro.service.auth.UserCredentials;
import com.renletro.utils.data.mime.MIME;
import com.renletro.utils.http.Code;
import com.renletro.utils.http.Credentials;
import com.renletro.utils.http.Headers;
import com.renletro.utils.monitor.StopWatch;
import com.renletro.utils.text.ArrayFormatter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.server.Request;

public class BasicAuthHandler extends ChainedHandler
{

	private static final Logger logger = LogManager.getLogger(BasicAuthHandler.class);
	private static final String CHALLENGE_HTML = "<HTML><HEAD>" +
			"  <TITLE>Error</TITLE>" +
			"  <META HTTP-EQUIV='Content-Type' CONTENT='text/html; charset=UTF-8'></HEAD>" +
			"<BODY><H1>401 Unauthorised.</H1></BODY></HTML>";


	/**
	 * The fixed 401 page, encoded once as UTF-8 when the class loads and written as the body of
	 * every challenge.
	 */
	private static byte[] CHALLENGE = null;
	static
	{
		try
		{
			CHALLENGE = CHALLENGE_HTML.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RenletroRuntimeException("Default character set not supported!");
		}
	}


	private final ProtectedRealm[] protectedRealms;

	private final class ProtectedRealm
	{

		final Credentials[] authorisedUsers;
		final Realm realm;

		ProtectedRealm(Realm realm, Credentials[] authorisedUsers)
		{
			this.realm = realm;
			this.authorisedUsers = authorisedUsers;
		}
	}

	public BasicAuthHandler(Set<Realm> realms, UserCredentials users)
	{

		// The constructor refuses to build a handler without at least one realm and at least one
		// user.
		if (null == realms
				|| null == users
				|| realms.isEmpty()
				|| users.isEmpty())
		{
			throw new RenletroRuntimeException("Cannot create a Securtity Handler without at least one User and one Realm");
		}
		this.protectedRealms = initialise(realms, users);
	}

	private ProtectedRealm[] initialise(Set<Realm> realms, UserCredentials users)
	{

		// The list starts with room for about four thirds of the realm count; for example, 6
		// realms give an initial capacity of 8.
		ArrayList<ProtectedRealm> collect = new ArrayList<ProtectedRealm>(realms.size() + (realms.size() / 3));

		for (Realm realm : realms)
		{

			Set<Credentials> allowedUsers = users.realmSubSet(realm.name());

			if (allowedUsers.isEmpty())
			{
				// A realm without users is not added, so its paths stay open; only realms other
				// than Basic.DEFAULT log a warning about this.
				if (Basic.DEFAULT != realm)
				{
					logger.warn("Realm is unprotected, no user credentials defined for: " + realm);
				}
			}
			else
			{
				collect.add(new ProtectedRealm(realm, allowedUsers.toArray(new Credentials[allowedUsers.size()])));

				logger.info("Created Security Realm: " + realm.name()
						+ ", access granted for " + allowedUsers.size() + " users ");

			}
		}
		return collect.toArray(new ProtectedRealm[collect.size()]);
	}

	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException
	{

		// challenge returns true only when it has already written the 401 response.
		if (challenge(target, request, response))
		{
			//error handled authorisation rejected!

			final StopWatch timer = ChainedHandler.logger.isInfoEnabled() ? new StopWatch().start() : null;

			completeRequest(baseRequest, response, timer);
		}
		else
		{
			// continue processing
			super.handle(target, baseRequest, request, response);
		}
	}

	/**
	 * @return true if access was denied and a challenge response was sent
	 */
	private boolean challenge(String remainingPath, HttpServletRequest request, HttpServletResponse response)
			throws IOException
	{

		Credentials[] authorised = getAutorisedUsers(remainingPath);

		// null means no protected realm matches the path, so the request goes through without the
		// header being read.
		if (null == authorised || 0 == authorised.length)
		{
			// no need for authentication
			if (logger.isDebugEnabled())
			{
				logger.debug("Access to: " + request.getRequestURI() + " GRANTED: Authorisation not required");
			}
			return false;
		}

		if (logger.isDebugEnabled())
		{
			logger.debug("Access to: " + request.getRequestURI() + " RESTRICTED to: "
					+ ArrayFormatter.DEFAULT.format(authorised));
		}
		final HttpRequest read = read(request);
		String header = read.authorization();
		Charset charSet = read.charSet();

		// On success, control falls through to return false, so the request continues down the
		// chain.
		if (isAuthorised(header, authorised, charSet))
		{
			// continue processing
			if (logger.isDebugEnabled())
			{
				logger.debug("Access to: " + request.getRequestURI() + " GRANTED to: "
						+ Headers.decodeBasicAuthorisationHeader(header, charSet));
			}
		}
		else
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("Access to: " + request.getRequestURI() + " DENIED to: "
						+ Headers.decodeBasicAuthorisationHeader(header, charSet)
						+ " @ " + request.getRemoteHost() + ":" + request.getRemotePort());
			}
			// Returning true tells handle that the response is already written.
			sendChallengeResponse(request, response, authorised);
			return true;

		}
		return false;
	}

	private Credentials[] getAutorisedUsers(String remainingPath)
	{
		// find appropriate security realm
		Credentials[] found = null;

		// iterate last to first
		for (int i = this.protectedRealms.length - 1; 0 <= i; i--)
		{
			if (this.protectedRealms[i].realm.isMemberOf(remainingPath))
			{
				// found a security realm so..
				if (null == found)
				{
					found = new Credentials[this.protectedRealms[i].authorisedUsers.length];
					// found is a new copy, so a realm's stored array is never handed out or grown.
					System.arraycopy(this.protectedRealms[i].authorisedUsers, 0, found, 0, found.length);
				}
				else
				{
					// so keep all users of matching realms
					Credentials[] expanded = new Credentials[this.protectedRealms[i].authorisedUsers.length
							+ found.length];
					System.arraycopy(found, 0, expanded, 0, found.length);
					System.arraycopy(this.protectedRealms[i].authorisedUsers, 0, expanded, found.length,
							this.protectedRealms[i].authorisedUsers.length);
					found = expanded;
				}
			}
		}
		return found;
	}

	protected boolean isAuthorised(String header, Credentials[] authorised, Charset charSet)
	{
		// The header is decoded only once; each authorised credential then decides whether it
		// matches, and the first match grants access.
		Credentials decoded = Headers.decodeBasicAuthorisationHeader(header, charSet);

		for (int i = 0; i < authorised.length; i++)
		{
			if (authorised[i].authenticate(decoded))
			{
				return true;
			}
		}
		return false;
	}

	private void sendChallengeResponse(HttpServletRequest request, HttpServletResponse response, Credentials[] authorised)
			throws IOException
	{
		Realm first = null;

		// authorised[0] comes from the highest-indexed matching realm; this search also starts
		// from the end and takes the first realm whose name equals that user's realm.
		for (int i = this.protectedRealms.length - 1; 0 <= i; i--)
		{
			if (this.protectedRealms[i].realm.name().equals(authorised[0].realm()))
			{
				first = this.protectedRealms[i].realm;
				break;
			}
		}
		if (null != first)
		{
			first.challenge(response);
		}
		else
		{
			// When no realm name matches, the default Basic realm writes the challenge header.
			Basic.DEFAULT.challenge(response);
		}

		// The realm's challenge headers are set first; the 401 status and the HTML body are
		// written after them.
		send(request, response).bytes(CHALLENGE, Code.CLIENT_ERROR_UNAUTHORIZED, MIME.TEXT_HTML.toUTF8ContentType());
	}

	@Override
	protected String getSupportedMethods()
	{
		return "GET, POST, PUT, DELETE, HEAD, OPTIONS";
	}

}
