/*
 * Sends the confirmation after a reset completes, with the same recipient and variables as the
 * reset email but the "reset-password-success" template. Its empty afterSent means recordSent is
 * not called again.
 */
package com.renletro.service.email;

import com.renletro.service.auth.PasswordReset;
import com.renletro.service.auth.SessionContext;

public class EmailPasswordResetSuccess extends EmailPasswordReset
{
    public EmailPasswordResetSuccess(SessionContext context, PasswordReset reset)
    {
        super(context, reset);
    }

    @Override
    protected String template()
    {
        return "reset-password-success";
    }

    @Override
    protected void afterSent()
    {
        // don't do anything
    }
}
