package com.renletro.jetty.handler;

import com.renletro.jetty.HttpRequest;
import com.renletro.jetty.SecuredService;
import com.renletro.service.auth.ApplicationUser;
import com.renletro.service.auth.RestRealm;
import com.renletro.service.auth.Session;
import com.renletro.service.auth.SessionContext;
import com.renletro.service.auth.User;
import com.renletro.service.dao.auth.Sessions;
import com.renletro.service.dao.auth.Users;
import com.renletro.service.tasks.TaskServices;
import com.renletro.service.utils.HMACHeader;
import com.renletro.utils.http.Credentials;
import com.renletro.utils.jdbc.error.SQLError;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.server.Request;

/**
 * Implements HTTP Session based secured REST API authorisation.
 */
public class SessionHandler extends ChainedHandler
{
	private static final Logger logger = LogManager.getLogger(SessionHandler.class);

	/** minimum time (ms) since the last update before a cached session is refreshed in storage */
	private static final int CACHE_REFRESH_PERIOD = 83000;

	/** the name of the Session cookie */
	public static final String SESSION_ID = "session";
	public static final String LOCALE_ID = "locale";

	/** request attribute flagging that a persisted Session has already been loaded */
	private static final String SESSION_LOADED = "loaded.session";

	/**
	 * key for control property indicating whether this secured service has a public realm or offers restricted
	 *  access only.
	 */
	public static final String OPTION_PUBLIC_ACCESS = "realm.public";

	/** key for optional property defining the HTTP basic auth session timeout */
	public static final String OPTION_BASIC_AUTH_TIMEOUT = "basic.auth.session.timeout";
	/** default HTTP basic auth session timeout */
	private static final int BASIC_AUTH_TIMEOUT = 5;

	private final TaskServices workers;
	private final LoginHandler loginHandler;
	private final int basicAuthTimeout;
	private final SessionContext sessionContext;

	/**
	 * Creates a new handler to validate and authorise HTTP Session users.
	 * @param loginHandler the handler used to validate username and password logins
	 */
	public SessionHandler(final SecuredService service, final LoginHandler loginHandler)
	{
		this.loginHandler = loginHandler;
		this.sessionContext = service.getServiceContext();
		this.workers = service.getTaskServices();
		// The default timeout is BASIC_AUTH_TIMEOUT when the property is absent. The unit is
		// whatever createSession expects.
		this.basicAuthTimeout = service.getConfiguration().getIntProperty(OPTION_BASIC_AUTH_TIMEOUT, BASIC_AUTH_TIMEOUT);

	}

	public LoginHandler getLoginHandler()
	{
		return this.loginHandler;
	}

	@Override
	public void handle(final String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		try
		{
			if ( validSession(baseRequest, response) )
			{
				// A valid session requesting the root is sent to the user's home URL instead of
				// continuing down the chain.
				if ("/".equals(target))
				{
					redirectToHome(baseRequest, response);
				}
				else
				{
					super.handle(target, baseRequest, request, response);
				}
			}
			else if (target.equals("/favicon.ico"))
			{
				super.handle(target, baseRequest, request, response);
			}
			else
			{
				send(request, response).forbidden("Unauthorized access");
				// Marking the request handled stops later handlers from writing to the forbidden
				// response.
				baseRequest.setHandled(true);
			}
		}
		catch (SQLException e)
		{
			// Storage errors become 400 or 500 responses here rather than propagating out of
			// handle.
			handleSQLError(baseRequest, response, e);
			baseRequest.setHandled(true);
		}
	}

	protected void handleSQLError(final HttpServletRequest baseRequest, HttpServletResponse response, SQLException error) throws IOException
	{
		final SQLError code = sessionContext.getDataSourceError(error);
		// Errors the data source classes as input errors map to 400. All others map to 500 with
		// the error name as the message.
		if (code.isInputError())
		{
			send(baseRequest, response).badRequest(code.name());
		}
		else
		{
			send(baseRequest, response).internalError(code.name());
		}
	}

	private void redirectToHome(final Request baseRequest, final HttpServletResponse response) throws IOException
	{
		final Session s = sessionContext.getSession( read(baseRequest).sessionId() );
		final User u = sessionContext.getUser(s.getId());

		logger.debug("{} {} :: redirecting to Login, referrer={}", baseRequest.getMethod(), baseRequest.getRequestURI(), u.getHomeURL());
		response.sendRedirect(u.getHomeURL());
	}

	private boolean validSession(final Request baseRequest, final HttpServletResponse response) throws SQLException
	{
		Session s = null;

		String sessionId = read(baseRequest).sessionId();

		final Object triedLoading = baseRequest.getAttribute(SESSION_LOADED);
	
		if (null != sessionId) 
		{
			s = lookupSession(sessionId, baseRequest, response);
			// Storage is consulted only on a cache miss and only when the SESSION_LOADED attribute
			// is absent on this request.
			if (null == s && null == triedLoading)
			{
				// persisted session isn't cached (service startup)
				s = fetchFromStorage(baseRequest, response, sessionId);
			}

			if (s != null)
			{
				// if it's still active, check against the session realm
				if ( s.getExpiresOn().after(new Date()) )
				{
					return authorisedForRealm(baseRequest, s);
				}
				else
				{
					logger.debug("{} {} :: removing expired session={} from cache", baseRequest.getMethod(), baseRequest.getRequestURI(), sessionId );
					// An expired session is dropped from the cache and its cookie wiped. The code
					// then falls through to HMAC or basic auth, so a request with those headers
					// can still succeed.
					sessionContext.removeSession(sessionId);
					clearCookie(response, SESSION_ID);
				}
			}
			else {
				logger.debug("{} {} :: valid session not found for supplied session={}", baseRequest.getMethod(), baseRequest.getRequestURI(), sessionId );
			}
		}

		// no valid session, see if HTTP Auth used to validate and create a session
		return validHttpAuth(baseRequest, response);
	}

	protected void clearCookie(final HttpServletResponse response, final String name)
	{
		final Cookie wipeSessionId = new Cookie(name, "");
		// A max-age of 0 tells the browser to delete the cookie. The path must match the one the
		// cookie was set with, or the old cookie survives.
		wipeSessionId.setMaxAge(0);
		wipeSessionId.setPath("/");
		response.addCookie(wipeSessionId);
	}

	private boolean validHttpAuth(final Request baseRequest, final HttpServletResponse response) throws SQLException
	{
		final HMACHeader hmac = HMACHeader.read(baseRequest);
		if (null != hmac)
		{
			return validHMACAuth(hmac, baseRequest, response);
		}
		
		return validBasicAuth(baseRequest, response);
	}

	private boolean validHMACAuth(final HMACHeader hmac, final Request baseRequest, final HttpServletResponse response) throws SQLException
	{
		//
		// first, check to see if the user is already logged in, if not, create non-persisted session
		//
		User user = null;
		Session s = null;
				
		// The cache is checked before storage, so a cached user needs no database access for HMAC
		// requests.
		user = sessionContext.findUserByName( hmac.getUsername() );
		if (null == user)
		{
			logger.debug("HMAC user {} not in session cache, searching for details...", hmac.getUsername());
			// look the user up in storage
			final Users dao = sessionContext.createUsersDAO();
			user = dao.getByLoginName( hmac.getUsername() );
			if (null == user) {
				return false;
			}
		}
		
		// An inactive user or a bad signature leaves s null, so the method returns false below.
		if ( user.isActive() && user.validateSignature(baseRequest, hmac) )
		{
			logger.debug("Valid HMAC request, authentated user={}", user.getId() );
			s = sessionContext.findSessionForUser(user);
			if (null == s)
			{
				final HttpRequest read = read(baseRequest); 
				final String origin = read.remoteAddress();
				final String agent = read.agent();
				// fallback to a basic authed session 
				s = loginHandler.createSession(user, basicAuthTimeout, origin, agent);
				sessionContext.addUser(s, user);
			}
			else if ( refreshSession(s) )
			{
				s.extendExpiry();
				workers.requestIn().execute( new RefreshSession(s) );
			}
		}
		else
		{
			logger.debug("Invalid HMAC request for user={}", user.getId() );
		}
	
		if (null != s)
		{
			logger.debug("Using session {} for HMAC authenticated user={}", s.getId(), user.getId());
			
			// set both SESSION_ID and LOCALE_ID cookies on the request
			final Cookie cookies[] = { loginHandler.createSessionCookie(s), loginHandler.createLocaleCookie(s, user) };
			// The cookies are set on the request, not the response, so later reads of this
			// request, including the "/" redirect, find the header-authenticated session. Any
			// cookies the client sent are replaced.
			baseRequest.setCookies(cookies);
			
			return authorisedForRealm(baseRequest, s);
		}

		return false;
	}

	private boolean validBasicAuth(final Request baseRequest, final HttpServletResponse response) throws SQLException
	{
		//
		// first, check to see if the user is already logged in, if not, create non-persisted session
		//

		User user = null;
		Session s = null;

		final Credentials auth = loginHandler.readBasicAuthCredentials(baseRequest);
		if (null != auth)
		{
			logger.debug("HTTP basic auth request from {}", auth);

			user = sessionContext.findUserByName( auth.username() );
			final HttpRequest read = read(baseRequest);
			final String origin = read.remoteAddress();
			final String agent = read.agent();
			if (null == user)
			{
				// no existing tokens for user, so authenticate from scratch
				logger.debug("HTTP basic auth user {} not in session cache, authenticating with LoginHandler...", auth.username());
				// This path runs only when the user is not cached. A null result means
				// authentication failed and no session is created.
				user = loginHandler.authenticate(auth);
				if (null != user) {
					// login user and create session, but don't persist
					s = loginHandler.createSession(user, basicAuthTimeout, origin, agent);
					sessionContext.addUser(s, user);
				}
			}
			else
			{
				// user has session - one-time check to make sure we can authenticate the user and then continue with this session
				logger.debug("Found existing session for HTTP basic auth user {} (id: {}) in cache", auth.username(), user.getId() );
				// A user found in the cache is still checked against the password on every
				// basic-auth request before the cached session is reused.
				if ( user.isActive() && user.validateSecret( auth.getPassword() ) )
				{
					s = sessionContext.findSessionForUser(user);
					if (null == s)
					{
						// fallback to a basic authed session
						s = loginHandler.createSession(user, basicAuthTimeout, origin, agent);
						sessionContext.addUser(s, user);
					}
					else if ( refreshSession(s) )
					{
						s.extendExpiry();
						workers.requestIn().execute( new RefreshSession(s) );
					}
				}
			}
		}

		if (null != s)
		{
			logger.debug("Using session {} for HTTP basic authenticated user={}", s.getId(), user.getId() );

			// set both SESSION_ID and LOCALE_ID cookies on the request
			final Cookie[] cookies = { loginHandler.createSessionCookie(s), loginHandler.createLocaleCookie(s, user) };
			// The cookies are set on the request so later reads of this request find the new
			// session id. Any cookies the client sent are replaced.
			baseRequest.setCookies(cookies);
			
			return authorisedForRealm(baseRequest, s);
		}

		return false;
	}

	private boolean authorisedForRealm(final Request baseRequest, final Session session)
	{
		final User user = sessionContext.getUser( session.getId() );
		// The application check applies only to ApplicationUser. Other users go straight to the
		// realm check.
		if (user instanceof ApplicationUser) // only pull out for our applications access
		{
			final ApplicationUser appUser = (ApplicationUser)user;
			final String appId = read(baseRequest).applicationId();
			if (!appUser.forApplication(appId) )
			{
				logger.info("{} {} :: user={} denied access to application={}", baseRequest.getMethod(), baseRequest.getRequestURI(), user.getId(), appId );
				return false;
			}
		}

		final RestRealm realm = sessionContext.getRealm(baseRequest);
		if ( realm.authorised(user) ) {
			return true;
		}

		if (logger.isInfoEnabled()) {
			logger.info("{} {} :: user={} denied access to realm={}", baseRequest.getMethod(), baseRequest.getRequestURI(), user.getId(), realm );
		}
		return false;
	}

	protected Session lookupSession(final String sessionId, final Request baseRequest, final HttpServletResponse response)
	{
		Session s = sessionContext.getSession(sessionId);
		if (null != s)
		{
			if ( refreshSession(s) )
			{
				// The expiry is extended in memory at once so this request and later ones see it.
				// The write to storage happens asynchronously below.
				s.extendExpiry();

				// set the expiry time of the Cookie
				final Cookie cookie = new Cookie(SESSION_ID, s.getId());
				// The cookie lifetime follows the remaining session time, e.g. a session ending in
				// 1800 s gives a max-age of 1800.
				cookie.setMaxAge( (int)s.getExpiresIn(TimeUnit.SECONDS) );
				cookie.setPath( loginHandler.getSecurePath() );
				response.addCookie(cookie);
			
				// persist the new expiry time asynchronously
				workers.requestIn().execute( new RefreshSession(s) );
			}
		}
		else
		{
			logger.debug("{} {} :: session={}  not found in cache", baseRequest.getMethod(), baseRequest.getRequestURI(), sessionId);
		}
		
		return s;
	}

	private boolean refreshSession(final Session s)
	{
		// this is based on a known fact that the expiry time will be reset on
		// update
		// so we can check how long it has been since we refreshed it.
		// If less than the refresh timeout, then we skip updating it and keep
		// the session cached in memory
		final Timestamp refreshCutoff = new Timestamp(System.currentTimeMillis() - CACHE_REFRESH_PERIOD);
		// Refresh only when the session is still live and its last update is older than
		// CACHE_REFRESH_PERIOD, e.g. updated 100 s ago gives true and updated 60 s ago gives
		// false. This limits storage writes to at most one per 83 s per session.
		return s.getExpiresOn().after(new Timestamp(System.currentTimeMillis()))
				&& s.getUpdatedOn().before(refreshCutoff);
	}

	private Session fetchFromStorage(final Request baseRequest, final HttpServletResponse response, final String sessionId) throws SQLException
	{
		final Sessions dao = sessionContext.createSessionsDAO();
		Session session = dao.get(sessionId);
		if (null != session)
		{
			// add session to cache - we'll do the validation checks on
			// expiry etc with the lookup
			sessionContext.addSession(session);

			logger.debug("{} {} :: loading Session from storage for session={}", baseRequest.getMethod(), baseRequest.getRequestURI(), sessionId );
		}
		else
		{
			logger.debug("{} :: session={} not found in storage", baseRequest.getRequestURI(), sessionId );
		}
		
		return session;
	}

	private final class RefreshSession implements Runnable
	{
		private final Session s;

		private RefreshSession(Session s){
			this.s = s;
		}

		@Override
		public void run()
		{
			logger.debug("Refreshing expiry time for session={}", s.getId());

			boolean updated = false;
			Sessions dao = sessionContext.createSessionsDAO();
			try
			{
				updated = dao.update(s);
			}
			catch (SQLException se)
			{
				logger.warn("SQL Error occured trying to update session=" + s.getId() + " " + se, se);
			}
			catch (Exception x)
			{
				logger.error("Unexpected error occured trying to update session=" + s.getId() + " " + x, x);
			}
			finally
			{
				// Running in finally means any failed or thrown update drops the session from the
				// cache, so a session whose extended expiry was not persisted is not kept alive in
				// memory.
				if (!updated)
				{
					logger.warn("Failed to refresh live session - invalidating user session={}", s);
					// as we couldn't update it remove it from the cache
					sessionContext.removeSession(s.getId());
				}
				else {
					logger.debug("Pushed session expiry time out to {} for session={}", s.getExpiresOn(), s.getId() );
				}
			}
		}
		
	}

	@Override
	protected String getSupportedMethods()
	{
		return "GET, POST, PUT, PATCH, DELETE, HEAD, OPTIONS";
	}

	@Override
	public void doStart() throws Exception
	{
		super.doStart();

		// The first clean-up runs 27 s after start. After that, 97 s pass between the end of one
		// run and the start of the next, so runs never overlap.
		final ScheduledFuture<?> staleSessionFuture = workers.scheduledExecutor().scheduleWithFixedDelay( new StaleSessionTask(), 27, 97, TimeUnit.SECONDS);
		workers.addScheduled("clean.stale.sessions", staleSessionFuture);
	}

	private class StaleSessionTask implements Runnable
	{
		@Override
		public void run()
		{
			sessionContext.cleanSessions();
		}
	}
}
