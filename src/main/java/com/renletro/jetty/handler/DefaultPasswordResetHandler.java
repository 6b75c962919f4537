package com.renletro.jetty.handler;

import com.renletro.jetty.SecuredService;
import com.renletro.service.auth.PasswordReset;

import javax.servlet.http.HttpServletRequest;

/**
 * The {@link PasswordResetHandler} installed by configuration: the reset e-mail goes to the user's
 * login name, which is the e-mail address that {@code findByEmail} looks users up by.
 */
public class DefaultPasswordResetHandler extends PasswordResetHandler {

	public DefaultPasswordResetHandler(SecuredService service) {
		super(service);
	}

	@Override
	protected void customise(PasswordReset reset, HttpServletRequest request) {
		// Overwrites any e-mail already set on the reset, so the login name is always the address
		// the reset goes to.
		reset.setEmail(reset.getUser().getLoginName());
	}
}
