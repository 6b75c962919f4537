/*
 * Handles login and logout for the service: a POST with credentials authenticates a user, creates
 * and stores a session, sets session and locale cookies and then redirects or returns the user,
 * while a logout POST deletes the session and clears those cookies. GET requests on the same paths
 * redirect to static login or goodbye pages when a static path is configured. The handler shares a
 * SessionContext, which holds sessions, realms and DAOs, and a TaskServices pool used for
 * asynchronous login counting and the periodic realm reload started in doStart. register must be
 * called with a router so the four login and logout patterns reach this handler.
 */
package com.renletro.jetty.handler;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.jetty.HttpRequest;
import com.renletro.jetty.SecuredService;
import com.renletro.service.RESTService;
import com.renletro.service.auth.RestRealm;
import com.renletro.service.auth.Session;
import com.renletro.service.auth.SessionContext;
import com.renletro.service.auth.User;
import com.renletro.service.dao.auth.ApplicationUsers;
import com.renletro.service.dao.auth.DefaultURLRealms;
import com.renletro.service.dao.auth.Sessions;
import com.renletro.service.dao.auth.Users;
import com.renletro.service.tasks.TaskServices;
import com.renletro.utils.commandline.Parameters;
import com.renletro.utils.data.mime.MIME;
import com.renletro.utils.http.Code;
import com.renletro.utils.http.Credentials;
import com.renletro.utils.http.Headers;
import com.renletro.utils.http.Response;
import com.renletro.utils.microformats.Link;
import com.renletro.utils.text.Strings;
import com.renletro.utils.uri.URIHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Locale;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * /login     POST login user
 * /logout    POST logout user
 * 
 *            GET redirects to the static login/logout page
 * 
 * 
 */
public class LoginHandler extends ChainedHandler {

	private static final Logger logger = LogManager.getLogger(LoginHandler.class);
	
	
	/**
	 * Reloads the authorisation realms into the session context, but only when the realm DAO
	 * reports changes since the last successful reload; doStart schedules it.
	 */
	private final class RealmRefresh implements Runnable {

		/**
		 * Stays null until the first reload succeeds, and is only advanced after a reload.
		 */
		private Timestamp lastRun = null;
		
		@Override
		public void run() {
			DefaultURLRealms dao = new DefaultURLRealms(sessionContext.getDataSource());
			try {
				if(dao.haveChanged(lastRun)) {
					sessionContext.loadRealms();
					// Drops the millisecond part, so 12345678 ms becomes 12345000 ms, the start of
					// the current second.
					lastRun = new Timestamp( (System.currentTimeMillis() / 1000L) * 1000L );
				}
			} catch (SQLException e) {
				logger.error("SQL Error refreshing Realms: "+e, e);
			}
		}
		
	}
	
	
	/**
	 * Read once at class load from the JVM default locale, and used for users without their own
	 * locale.
	 */
	public static final String DEFAULT_LOCALE = Locale.getDefault().toString();
	
	public static final String SESSION_ID              = "session";
	public static final String LOCALE_ID               = "locale";	
	
	protected static final String ERROR_MESSAGE         = "error.message";
	
	public static final String INPUT_LOGIN_USER        = "login.user.name";
	public static final String INPUT_LOGIN_PASSWORD    = "login.user.password";
	public static final String COOKIE_LOGIN_REDIRECT   = "login.redirect";
	public static final String COOKIE_LAST_USER        = "login.user.last";
	public static final String FORM_ACTION             = "login.form.action";
	public static final String OPTION_LOGIN_HTML       = "login.html";
	public static final String OPTION_LOGOUT_HTML      = "goodbye.html";
	public static final String PARAM_REDIRECT          = "redirect";
		
	public static final String LOGIN_PATH  = "login";
	public static final String LOGOUT_PATH = "logout";
	
	
	private String loginFile;
	private String logoutFile;
	
	private String securePath;
	private TaskServices workers;
	/**
	 * Stays null when the service has no static path, which also makes noRedirect true.
	 */
	private String loginRedirect;
	private String logoutRedirect;
	private boolean noRedirect;
	private SessionContext sessionContext;
	
	
	/**
	 * configureLoginPath runs first because noRedirect and the redirect targets depend on it;
	 * securePath prefixes the path.protected setting with a slash, so "app" gives "/app" and a
	 * missing value gives "/".
	 */
	public LoginHandler(SecuredService service) {
		configureLoginPath(service);
		this.workers        = service.getTaskServices();
		this.sessionContext = service.getServiceContext();
		this.securePath     = "/"+service.getConfiguration().getProperty("path.protected", "");
	}
	
	public String getLoginRedirect() {
		return this.loginRedirect;
	}
	
	public String getLogoutRedirect() {
		return this.logoutRedirect;
	}
	
	public String getSecurePath() {
		return this.securePath;
	}
	
	/**
	 * Registers this Handler for the login and logout paths with the router
	 */
	public void register(ChainedHandler router) {
		// Each pattern allows optional slashes, so "login", "/login" and "/login/" all match; the
		// configured file names are added as regular expressions.
		router.addHandler(this, Pattern.compile("/?login/?"));
		router.addHandler(this, Pattern.compile("/?"+this.loginFile));
		router.addHandler(this, Pattern.compile("/?logout/?"));
		router.addHandler(this, Pattern.compile("/?"+this.logoutFile));
	}
	
	private void configureLoginPath(RESTService service) {
		this.loginFile  = service.getConfiguration().getProperty(OPTION_LOGIN_HTML, "login.html");
		this.logoutFile = service.getConfiguration().getProperty(OPTION_LOGOUT_HTML, "goodbye.html");
		// TODO: actually ensure the File exists in the Static Assets Path
		//       either provided internally or by the Service
		if(null != service.getStaticPath()) {
			this.loginRedirect  = URIHelper.buildURI(service.getStaticPath(), this.loginFile);
			this.logoutRedirect = URIHelper.buildURI(service.getStaticPath(), this.logoutFile);
		}
		// With no static path there is nowhere to redirect, so GET is refused and logout answers
		// 202 instead.
		this.noRedirect = null == this.loginRedirect;
	}
	
	
	@Override
	public String getSupportedMethods() {
		return this.noRedirect ? "POST, OPTIONS" : "GET, POST, HEAD, OPTIONS";
	}

	
	@Override
	protected void handlePost(final String target, final HttpServletRequest baseRequest, final HttpServletResponse response) 
	      throws IOException {
		// Only the last URI segment is checked, so any path ending in a login or logout name is
		// treated as one.
		String path = URIHelper.getLastSegment(baseRequest.getRequestURI());
		if(!isLoginResource(path)) {
			super.handlePost(target, baseRequest, response);
			return; // not a login/logout call, pass to the parent handler
		}
		if(isLogOut(path)) {
			// The logout cookies are cleared only when a session was actually removed from the
			// local store.
			String sessionId = read(baseRequest).sessionId();
			Session s = destroySession(sessionId);
			if(null != s) {
				setLogoutCookies(response);
			}
			if(this.noRedirect) {
				send(baseRequest, response).accepted();
			} else {
				response.sendRedirect(URIHelper.buildURI(getLogoutRedirect()));
			}
		} else {
			// Credentials come from the posted form or, failing that, from a Basic Authorization
			// header; with neither, the request gets a 400.
			Credentials auth = this.readCredentials(baseRequest);
			if(null != auth) {
				logger.info("Received login request for {}", auth);
				try {
					User user = this.authenticate(auth);
					if(null != user) {
						this.authorise(baseRequest, response, user);
					} else {
						logger.warn("Authentication failed for {}", auth);
						// Unknown users, inactive users and wrong passwords all receive the same
						// message.
						send(baseRequest, response).badRequest("Invalid user name or password");
					}
				} catch (SQLException e) {
					logger.error(e);
					send(baseRequest, response).internalError("Internal error, retry later");
				}
			} else {
				send(baseRequest, response).badRequest("User name and password required");
			}		
		} // if
	}
		
	
	/**
	 * Each cleared cookie must use the path it was set with, otherwise the browser keeps the
	 * original.
	 */
	protected void setLogoutCookies(HttpServletResponse response) {
		// null cookies for existing sessionId user may have set
		// and redirectURL to ensure after logout does not stay logged in
		clearCookie(response, SESSION_ID, this.securePath); // session path must match set path!
		clearCookie(response, COOKIE_LOGIN_REDIRECT, "/");
		clearCookie(response, ERROR_MESSAGE, "/");
	}
	

	protected void setLoginCookies(HttpServletRequest baseRequest, HttpServletResponse response, Session s, User user) {
		Cookie sessionId = this.createSessionCookie(s);
		response.addCookie(sessionId);
		Cookie localeId = this.createLocaleCookie(s, user);
		response.addCookie(localeId);
		// The error cookie is only wiped when the request carried one, so no needless Set-Cookie
		// header is sent.
		if(null != read(baseRequest).cookie(ERROR_MESSAGE)) {
			clearCookie(response, ERROR_MESSAGE, "/");
		}
	}
	
	/**
	 * A cookie with max age 0 tells the browser to delete any stored cookie of that name and path.
	 */
	protected void clearCookie(HttpServletResponse response, String name, String path) {
		Cookie wipe = new Cookie(name, null);
		wipe.setMaxAge(0);
		wipe.setPath(path);
		response.addCookie(wipe);
	}
	
	
	public Cookie createLocaleCookie(Session s, User user) {
		String locale = null == user.getLocale() ? DEFAULT_LOCALE : user.getLocale();
		Cookie localeId = new Cookie(LOCALE_ID, locale);
		// 3600/5 is 720 seconds, so the locale cookie lasts 12 minutes regardless of session
		// length.
		localeId.setMaxAge(3600/5);
		localeId.setPath("/");
		return localeId;
	}
	
	public Cookie createSessionCookie(Session s) {
		Cookie sessionId = new Cookie(SESSION_ID, s.getId());
		// The cookie lives exactly as long as the session's remaining time, truncated to whole
		// seconds.
		sessionId.setMaxAge((int)s.getExpiresIn(TimeUnit.SECONDS));
		sessionId.setPath(this.securePath);
		return sessionId;
	}
	
	
	/**
	 * Returns null without touching storage when the id is null or empty; otherwise removes the
	 * session from the in-memory context even if the database delete fails, and returns whatever
	 * it held.
	 */
	private Session destroySession(String sessionId) {
		Session s = null;
		if(null != Strings.emptyToNull(sessionId)) {
			Sessions dao = this.sessionContext.createSessionsDAO();
			try {
				dao.delete(sessionId);
			} catch (SQLException e) {
				logger.error("Error occurred deleting session "+sessionId+" from storage: " + e, e);
			} finally {
				// remove from local store if still present
				s =  this.sessionContext.removeSession(sessionId);
			}
		}
		return s;
	}

	
	private boolean isLogOut(String path) {
		return LOGOUT_PATH.equalsIgnoreCase(path) || this.logoutFile.equalsIgnoreCase(path);
	}


	
	protected void authorise(final HttpServletRequest baseRequest, final HttpServletResponse response, User user) 
			throws SQLException, IOException {
		// The realm is picked from the request; when the user is not authorised, a 403 is sent and
		// no session is created.
		RestRealm realm = sessionContext.getRealm(baseRequest);
		if(realm.authorised(user)) {
			this.loginAndRedirect(baseRequest, response, user);
		} else {
			logger.info("Denying access to realm {} for user={}", realm, user.getId());
			send(baseRequest, response).forbidden();
		}		
	}
	
	
	protected boolean isLoginResource(String path) {
		if(LOGIN_PATH.equalsIgnoreCase(path)) {
			return true;
		}
		if(LOGOUT_PATH.equalsIgnoreCase(path)) {
			return true;
		}
		if(this.loginFile.equalsIgnoreCase(path)) {
			return true;
		}
		if(this.logoutFile.equalsIgnoreCase(path)) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * login runs first so that the session cookies are on the response before the redirect or body
	 * is written.
	 */
	private void loginAndRedirect(final HttpServletRequest baseRequest, final HttpServletResponse response, User user)
			 throws SQLException, IOException {
		this.login(baseRequest, response, user);
		// use parameter if present in request, can override others for
		// special cases such as chaining login requests or autologin handling;
		// then check for received cookie
		// and then fall back to user's HomeURL by default
		String redirectURL = baseRequest.getParameter(COOKIE_LOGIN_REDIRECT);
		if(null == Strings.emptyToNull(redirectURL)) {
			redirectURL = this.readFromCookies(baseRequest);
		}
		if(null == Strings.emptyToNull(redirectURL)) {
			redirectURL = user.getHomeURL();
		}
		if(null != redirectURL && (redirectURL.contains("://") || redirectURL.startsWith("//"))) {
			redirectURL = URIHelper.toRelativePath(redirectURL.startsWith("//") ? "http:" + redirectURL : redirectURL);
		}
		if(null == Strings.emptyToNull(redirectURL)) {
			redirectURL = "/";
		}
		// A "user" parameter switches from redirecting to returning the user with a redirect link;
		// XML is used only when the Accept header selects an XML type, JSON otherwise.
		if(null != baseRequest.getParameter("user")) {
			logger.info("{} {} :: authenticated user={} returning basic user details", baseRequest.getMethod(), baseRequest.getRequestURI(), user.getId());
			Response payload = new Response(Code.SUCCESS_OK, user);
			payload.addLink(new Link().rel("redirect").href(redirectURL));
			MIME accept = this.read(baseRequest).accepts(MIME.APPLICATION_JSON);
			if(MIME.APPLICATION_XML == accept || MIME.TEXT_XML == accept) {
				send(baseRequest, response).xml(payload);
			} else {
				send(baseRequest, response).json(payload);
			}
		} else {
			logger.info("{} {} :: authenticated user={} redirecting to URL={}", baseRequest.getMethod(), baseRequest.getRequestURI(), user.getId(), redirectURL);
			send(baseRequest, response).redirect(redirectURL);
		}		
	}

	
	public void login(final HttpServletRequest baseRequest, final HttpServletResponse response, User user)
			 throws SQLException {
		HttpRequest read = this.read(baseRequest);
		String origin = read.remoteAddress();
		String agent = read.agent();
		// A timeout of 0 makes createSession fall back to the user's own session timeout.
		Session s = this.createSession(user, 0, origin, agent);
		this.sessionContext.addUser(s, user);
		// ensure did get set 
		if(null == user.getUpdatedOn()) {
			user.setUpdatedOn(new Timestamp(System.currentTimeMillis()));
		}
		this.setLoginCookies(baseRequest, response, s, user);
	}

	
	/**
	 * Makes at most two attempts, each with a freshly created session object; if the DAO rejects
	 * both, a runtime exception is thrown and no login is recorded.
	 */
	public Session createSession(User user, int timeout, String origin, String agent)
			 throws SQLException {
		Sessions dao = this.sessionContext.createSessionsDAO();
		Session s = null;
		for(int i = 0; i < 2; i++) {
			s = this.sessionContext.createSession(user);
			s.setUser(user.getId());
			s.setSessionTimeout(timeout > 0 ? timeout : user.getSessionTimeout());
			s.setIP(origin);
			s.setAgent(agent);
			if(dao.create(s)) { // OK, success
				break;
			} else {
				s = null;
			}
		}
		if(null == s) {
			throw new RenletroRuntimeException("Failed to create session for user "+user.getId());
		}
		this.recordLogin(user);
		return(s);
	}

	
	/**
	 * Runs on the default executor so the response does not wait for the login count update;
	 * failures are logged and otherwise ignored.
	 */
	private void recordLogin(final User user) {
		this.workers.defaultExecutor().submit(new Runnable() {

			@Override
			public void run() {
				Users dao = sessionContext.createUsersDAO();
				user.incrementLoginCount();
				try {
					dao.updateLoginCount(user);
				} catch (Exception e) {
					logger.error("Failed to update Login Count for user "+user.getId()+" reason given: " + e, e);
					// ignore, just log
				}
			}
		
		});	
	}

	
	/**
	 * Looks the user up by full credentials when the DAO supports it, otherwise by login name
	 * only, and returns the user only when active and the password validates; every other case
	 * returns null, while SQL errors propagate.
	 */
	public User authenticate(Credentials auth) throws SQLException {
		Users dao = this.sessionContext.createUsersDAO();
		User user = null;
		if(dao instanceof ApplicationUsers) {
			user = ((ApplicationUsers) dao).getByCredentials(auth);
		} else {
			user = dao.getByLoginName(auth.username());
		}
		if(null == user) { // no such active user in application
			logger.info("Rejecting login attempt to application/realm {} from unknown user {}", auth.realm(), auth.username());
		} else if(!user.isActive()) { // not currently active user
			logger.info("Rejecting login attempt from currently inactive user={}", user.getId());
		} else if(user.validateSecret(auth.getPassword())) { // password OK?
			logger.info("Password correct for user={}", user.getId());
			return(user);
		} else {
			logger.info("Rejecting login attempt, incorrect password for user={}", user.getId());
		}
		return(null);
	}
	
	

	
	/**
	 * Form credentials take precedence; an empty or missing user name falls back to the Basic
	 * header, and the realm defaults to the request's application id.
	 */
	private Credentials readCredentials(HttpServletRequest request) throws IOException {
		String username = null;
		String password = null;
		String realm = null;
		Parameters params = this.readStream(request).asParameters();
		if(null != params) {
			username = params.getProperty(INPUT_LOGIN_USER);
			password = params.getProperty(INPUT_LOGIN_PASSWORD);
			realm = params.getProperty("application", this.read(request).applicationId()); // optional, defaults to the request's application
		}
		if(null == Strings.emptyToNull(username)) {
			return(this.readBasicAuthCredentials(request));
		} else {
			return(new Credentials(username, password, realm, "Cookie"));
		}
	}
	
	
    /**
     * The header is decoded with the request charset, and the request's application id serves as
     * realm.
     */
    public Credentials readBasicAuthCredentials(HttpServletRequest request) {
    	HttpRequest read = this.read(request);
    	String realm = read.applicationId();
    	String header = read.authorization();
    	Charset charSet = read.charSet();
    	return(Headers.decodeBasicAuthorisationHeader(header, charSet, realm));
    }
	
    
	/**
	 * A GET of /login or /logout redirects to the static login or logout page,
	 * or is not allowed when no static path is configured
	 * 
	 */
	@Override
	protected void handleGet(String target, final HttpServletRequest baseRequest, final HttpServletResponse response) 
		      throws IOException {
		// Paths other than the login and logout names get a 404 rather than being passed on.
		String path = URIHelper.getLastSegment(baseRequest.getRequestURI());
		if(isLoginResource(path)) {
			if(this.noRedirect) {
				send(baseRequest, response).notAllowed();
			} else if(isLogOut(path)) {
				response.sendRedirect(URIHelper.buildURI(getLogoutRedirect()));
			} else {
				response.sendRedirect(URIHelper.buildURI(getLoginRedirect()));
			}
		} else {
			send(baseRequest, response).notFound();
		}
	}

	
	/**
	 * Only the first login.redirect cookie is used, URL-decoded as UTF-8; null when none is
	 * present.
	 */
	private String readFromCookies(HttpServletRequest baseRequest) {
		Cookie[] cookies = baseRequest.getCookies();
		if(null != cookies) {
			for(Cookie cookie: cookies) {
				if(COOKIE_LOGIN_REDIRECT.equals(cookie.getName())) {
					try {
						return URLDecoder.decode(cookie.getValue(), "UTF-8");
					} catch (UnsupportedEncodingException e) {
						throw new RenletroRuntimeException("Cannot parse Query String, enconding: UTF-8 is invalid: " + e, e);
					}
				}
			}
		}
		return null;
	}
	
	
	/**
	 * On starting, the background refresh of the authorisation realm data
	 * is scheduled
	 * 
	 */
    @Override
    public void doStart() throws Exception
    {
    	// The first reload check runs 7 minutes after start and then 37 minutes after each run
    	// finishes; the future is registered so TaskServices can track it by name.
    	super.doStart();
    	ScheduledFuture<?> realmFuture = this.workers
    			                             .scheduledExecutor()
    			                             .scheduleWithFixedDelay(new RealmRefresh(), 7L, 37L, TimeUnit.MINUTES);
    	this.workers.addScheduled("refresh.realms", realmFuture);
    }
    
	
}
