package com.renletro.jetty.handler;

/**
 * Interface for a {@link ChainedHandler} that needs the login handler.
 */
public interface RegistrationHandler
{
    /**
     * Set the {@link LoginHandler login handler} on this handler so that it can identify users that are (or not) logged in.
     * 
     * @param loginHandler
     */
    public void setLoginHandler(LoginHandler loginHandler);
}
