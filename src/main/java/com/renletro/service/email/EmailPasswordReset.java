/*
 * Sends a password-reset email to the reset's address using the "reset-password" template. After a
 * successful send, it marks the reset as sent through the UserManagement DAO. The template
 * variables carry the token, host, contact name, application and support address, plus any extra
 * details.
 */
package com.renletro.service.email;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.service.auth.PasswordReset;
import com.renletro.service.auth.SessionContext;
import com.renletro.service.dao.auth.UserManagement;
import com.renletro.service.dao.auth.Users;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class EmailPasswordReset extends Email
{
    private final PasswordReset reset;

    public EmailPasswordReset(SessionContext context, PasswordReset reset)
    {
        super(context, reset.getLocale(), reset.getApplication());
        this.reset = reset;
    }

    @Override
    protected void afterSent()
    {
        Users users = getUsersDAO();

        // A Users DAO that is not a UserManagement throws here. Email.run catches the exception,
        // calls onError and retries.
        if (!(users instanceof UserManagement))
            throw new RenletroRuntimeException("Cannot use Password Reset functionality with this implementation of the Users DAO: " + users.getClass());

        UserManagement dao = (UserManagement) users;

        try
        {
            dao.recordSent(reset);
        }
        catch (SQLException e)
        {
            logger.error("Failed to update the status of " + reset, e);
        }
    }

    @Override
    protected String to()
    {
        return reset.getEmail();
    }

    protected Map<String, String> parameters()
    {
        HashMap<String, String> vars = new HashMap<>();
        vars.put("support-email", getProperty(SUPPORT_EMAIL, "support@mail.example"));
        vars.put("token", reset.getToken());
        vars.put("host", reset.getPublicDNS());
        vars.put("contact-name", reset.getContactName());
        vars.put("application", application());

        // Details are added last, so a details key such as "host" overrides the value set above.
        if (null != reset.getDetails())
            for (Map.Entry<String, String> addition : reset.getDetails().entrySet())
                vars.put(addition.getKey(), addition.getValue());
        return vars;
    }

    @Override
    protected String template()
    {
        return "reset-password";
    }
}
