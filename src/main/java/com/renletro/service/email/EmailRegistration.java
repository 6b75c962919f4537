/*
 * Sends the registration email to the registration's address and marks it as sent through the
 * UserManagement DAO afterwards. The template variables include the login name, the entered email,
 * the host and the password-reset token. Entries from details are added last and override the
 * standard variables.
 */
package com.renletro.service.email;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.service.auth.Registration;
import com.renletro.service.auth.SessionContext;
import com.renletro.service.dao.auth.UserManagement;
import com.renletro.service.dao.auth.Users;
import com.renletro.utils.text.Strings;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class EmailRegistration extends Email
{
    private final Registration registration;

    public EmailRegistration(SessionContext context, Registration input)
    {
        super(context, input.getLocale(), input.getApplication());
        this.registration = input;
    }

    @Override
    protected void afterSent()
    {
        Users users = getUsersDAO();

        // A DAO that is not a UserManagement throws inside run's try block, which leads to onError
        // and a retry.
        if (!(users instanceof UserManagement))
            throw new RenletroRuntimeException("Cannot use Registration functionality with this implementation of the Users DAO: " + users.getClass());

        UserManagement dao = (UserManagement) users;

        try
        {
            dao.recordSent(registration);
        }
        catch (SQLException e)
        {
            logger.error("Failed to update the status of " + registration, e);
        }
    }

    @Override
    protected String to()
    {
        return registration.getEmail();
    }

    protected Map<String, String> parameters()
    {
        HashMap<String, String> vars = new HashMap<>();
        vars.put("contact-name", registration.getContactName());
        vars.put("support-email", getProperty(SUPPORT_EMAIL, "support@mail.example"));
        vars.put("user-name", registration.getLoginName());
        vars.put("entered-email", registration.getEmail());
        vars.put("host", registration.getPublicDNS());
        vars.put("application", application());
        // The token variable is the registration's password-reset value. It is null on the plain
        // registration path.
        vars.put("token", registration.getPasswordReset());

        if (null != registration.getDetails())
            for (Map.Entry<String, String> addition : registration.getDetails().entrySet())
                vars.put(addition.getKey(), addition.getValue());

        return vars;
    }

    @Override
    protected String template()
    {
        // A registration that carries a password-reset value gets the fast-track template.
        // Otherwise, including when the value is null or empty under Strings.isNull, it gets
        // "registration-notification".
        if (!Strings.isNull(registration.getPasswordReset()))
            return "fasttrack-registration-notification";
        else
            return "registration-notification";
    }
}
