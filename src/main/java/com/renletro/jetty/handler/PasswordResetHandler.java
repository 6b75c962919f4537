package com.renletro.jetty.handler;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.jetty.ClientError;
import com.renletro.jetty.HttpRequest;
import com.renletro.jetty.SecuredService;
import com.renletro.jetty.ServerError;
import com.renletro.service.auth.DefaultPasswordReset;
import com.renletro.service.auth.PasswordReset;
import com.renletro.service.auth.SessionContext;
import com.renletro.service.auth.User;
import com.renletro.service.dao.auth.UserManagement;
import com.renletro.service.dao.auth.Users;
import com.renletro.service.email.EmailPasswordReset;
import com.renletro.utils.commandline.Parameters;
import com.renletro.utils.http.Code;
import com.renletro.utils.jdbc.error.SQLError;
import com.renletro.utils.text.Strings;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Receives a POST request for a Password Reset by email address or user name,
 * stores the reset request and schedules an email with the reset token to the
 * User's email address
 * 
 * Reset tokens are handled by a {@link ResetTokenHandler} sub-handler.
 * 
 * Subclasses complete the reset request through {@link #customise(PasswordReset, HttpServletRequest)}.
 * 
 */
public abstract class PasswordResetHandler extends ChainedHandler {

 	private static final String RESET_FOR_APPLICATION      = "application";
 	private static final String OPT_RESET_EXPIRY_IN_MINUTES = "password.reset.expiry";
 	
 	/**
 	 * 480 minutes is 8 hours.
 	 */
 	private static final int DEFAULT_RESET_EXPIRY_IN_MINUTES = 480; 
 	
 	
	private final SessionContext sessionContext;
	private final ExecutorService executor;
	private final int expiry;
	

	/**
	 * Token segments must be exactly PasswordReset.TOKENS.length() lowercase letters or digits to
	 * reach the sub-handler.
	 */
	protected PasswordResetHandler(SecuredService service) {
		// add sub-handler for reset tokens
		this.addHandlerForSegment(new ResetTokenHandler(service), "[a-z0-9]{"+PasswordReset.TOKENS.length()+"}");	
		this.sessionContext = service.getServiceContext();
		this.executor = service.getTaskServices().defaultExecutor();
		// Configured in minutes. It is used only by the expiry task.
		this.expiry = service.getConfiguration().getIntProperty(OPT_RESET_EXPIRY_IN_MINUTES, DEFAULT_RESET_EXPIRY_IN_MINUTES);
	}
	
	
	@Override
	protected String getSupportedMethods() {
		return "POST,OPTIONS";
	}
	
	
	@Override
	protected void handlePost(String target, HttpServletRequest request, final HttpServletResponse response) 
			throws IOException {
		// read the posted parameters
		Parameters payload = this.readStream(request).asParameters();
		// A request with no readable parameters is rejected before any lookup.
		if(null == payload) {
			throw new ClientError(Code.CLIENT_ERROR_RETRY_WITH, "Require: email or username");
		}
		String email = payload.getProperty("email");
		String username = payload.getProperty("username");
		
		// When both are posted, the user name wins. With neither, the answer is 404.
		try {
			// needs user, locale, expiry and application
			if(null != username) {
				logger.warn("Received a request [from {}] to reset password for user name '{}'", read(request).remoteAddress(), username);
				this.processUsername(username, payload, request, response);
			} else if (null != email) {
				logger.warn("Received a request [from {}] to reset password for user with email '{}'", read(request).remoteAddress(), email);
				this.processEmail(email, payload, request, response);
			} else {
				send(request, response).notFound();
			}
		} catch (SQLException e) {
			logger.error(e);
			// Input errors map to 400 and everything else to 500. Only the error name reaches the
			// client.
			SQLError error = this.sessionContext.getDataSourceError(e);
			if(error.isInputError()) {
				send(request, response).badRequest(error.name());
			} else {
				send(request, response).internalError(error.name());
			}
		}
	}
	
	
	private void processUsername(String username, Parameters options, HttpServletRequest request, HttpServletResponse response) 
	    	throws SQLException, IOException {
		Users dao = this.sessionContext.createUsersDAO();
		User user = dao.getByLoginName(username);
		if(null == user) {
			send(request, response).notFound();
		} else {
			this.requestReset(user, options, request, response);
		}	
	}
	
	
	private void requestReset(User user, Parameters options, HttpServletRequest request, HttpServletResponse response) 
	    	throws SQLException, IOException {
		// Order matters. Locale comes from the user, then the options, then customise may
		// override. Validation runs last, so subclass values are checked too.
		PasswordReset reset = new DefaultPasswordReset();
		reset.setUser(user);
		reset.setLocale(user.getLocale());
		this.setOptions(options, request, reset);
		this.customise(reset, request);
		// validate other attributes are correct
		if(this.isValid(reset, request)) {
			this.saveRequest(reset, request, response);
			// The email goes out only after the reset was stored. A store failure throws before
			// 202 is sent.
			this.scheduleEmail(reset); // will send the token
			send(request, response).accepted();
		} else {
			send(request, response).badRequest("Unknown Email");
		}
	}
	
	
	protected boolean isValid(PasswordReset reset, HttpServletRequest request) {
		// Both a sane email on the reset and an active user are required. Otherwise the reply is
		// the generic 400.
		return Strings.isSaneEmail(reset.getEmail()) && reset.getUser().isActive();
	}


	/**
	 * Lets a subclass complete the reset request, for example by setting
	 * application, public_dns and locale if not already set
	 * 
	 * @param reset the password reset request
	 * @param request the incoming request
	 */
	protected abstract void customise(PasswordReset reset, HttpServletRequest request);


	private void processEmail(String email, Parameters options, HttpServletRequest request, HttpServletResponse response) 
    	throws SQLException, IOException {
		UserManagement dao = this.createDAO();
		List<User> users = dao.findByEmail(email);
		// No match gives 404. More than one match asks the client to retry with a user name.
		if(null == users || users.isEmpty()) {
			send(request, response).notFound();
		} else if(users.size() == 1) {
			// use first only
			this.requestReset(users.get(0), options, request, response);
		} else {
			//FUTURE: should return multiple results to enable user selection
			send(request, response).retryWith("Reply With Username");
		}		
	}

	
	private void setOptions(Parameters options, HttpServletRequest request, PasswordReset reset) {
		// The posted "application" overrides the request's application id. The public DNS always
		// comes from the request.
		HttpRequest read = read(request);
		// set correct application and application focused information
		if(null != options.getProperty(RESET_FOR_APPLICATION)) {
			reset.setApplication(options.getProperty(RESET_FOR_APPLICATION));
		} else {
			reset.setApplication(read.applicationId());
		}
		// public DNS from the request only, so a posted value cannot point the reset link elsewhere
		reset.setPublicDNS(read.publicDNS());
	}

	
	private void scheduleEmail(PasswordReset reset) {
		
		EmailPasswordReset task = new EmailPasswordReset(this.sessionContext, reset);
		// Runs asynchronously, so send failures do not affect the 202 already returned.
		executor.execute(task);
	}


	private void saveRequest(PasswordReset reset, HttpServletRequest request, HttpServletResponse response) 
    	throws SQLException, IOException {
		UserManagement dao = this.createDAO();
		// Two attempts, the second with a regenerated token. If both fail, a ServerError is
		// thrown.
		boolean success = false;
		// one retry based on same logic as used for session
		for(int i = 0; i < 2; i++) {			
			success = dao.create(reset);
			if(success) {
				break;
			} else {
				reset.setToken(null).getToken(); // auto-generate a new token
			}
		}
		if(!success) {
			throw new ServerError("Failed to store the password reset");
		}
	}

	@Override
	public void doStart() throws Exception
	{
		super.doStart();
		// The expiry task is scheduled only when the service context is a SessionContext.
		if (this.getServiceContext() instanceof SessionContext) {
			SessionContext ctx = (SessionContext) this.getServiceContext();
			// First run 37 minutes after start, then 17 minutes after each run finishes.
			ScheduledFuture<?> expiredRequestFuture = ctx.getTaskServices()
					                                            .scheduledExecutor()
					                                            .scheduleWithFixedDelay(new ExpiredRequestTask(), 37L, 17L, TimeUnit.MINUTES);
			ctx.getTaskServices().addScheduled("expire.password.resets", expiredRequestFuture);

		}
	}
	
	private class ExpiredRequestTask implements Runnable {

		@Override
		public void run() {
			// Only SQLException is caught. A runtime exception, e.g. from createDAO, ends later
			// scheduled runs.
			UserManagement dao = createDAO();
			int effected;
			try {
				// Expires resets older than the configured number of minutes. The count is logged
				// only when nonzero.
				effected = dao.expireResets(expiry, TimeUnit.MINUTES);
				if(0 < effected) {
					logger.info("Expired {} old password resets after {} minutes of inactivity", effected, expiry);
				}
			} catch (SQLException e) {
				logger.warn("Unexpected error expiring old password resets: " + e, e);
			}
		}

	}
	
	/**
	 * Checked on every call, so an unsuitable Users DAO fails at request or task time, not at
	 * startup.
	 */
	private UserManagement createDAO() {
		Users users = this.sessionContext.createUsersDAO();
		if(!(users instanceof UserManagement)) {
			throw new RenletroRuntimeException("Cannot use Password Reset functionality with this implementation of the Users DAO: "+users.getClass());
		}
		return((UserManagement)users);
	}
	
}
