/*
 * Serves password-reset links keyed by a token taken from the last segment of the request URI. GET
 * returns the active reset record as JSON. POST reads a "secret" parameter from the body, sets it
 * with BCrypt on the reset's user, records the reset, sends a no-content reply and queues a
 * success email on the service's default executor. Badly formed tokens and missing or inactive
 * resets give not found, and SQL errors are split into bad-request or internal-error replies by
 * the data-source error's classification.
 */
package com.renletro.jetty.handler;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.jetty.SecuredService;
import com.renletro.service.auth.PasswordReset;
import com.renletro.service.auth.SessionContext;
import com.renletro.service.dao.auth.UserManagement;
import com.renletro.service.dao.auth.Users;
import com.renletro.service.email.EmailPasswordResetSuccess;
import com.renletro.utils.commandline.Parameters;
import com.renletro.utils.http.Code;
import com.renletro.utils.jdbc.error.SQLError;
import com.renletro.utils.text.PasswordHash;
import com.renletro.utils.text.Strings;
import com.renletro.utils.uri.URIHelper;

import java.io.IOException;
import java.sql.SQLException;
import java.util.concurrent.ExecutorService;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handler to process a POST that will reset a user's password.
 * <p>
 * Will reset the password for the {@link Users user} associated with the {@link PasswordReset reset} existing in DB, and matching the
 * POST.
 * </p>
 * <p>
 * Currently this operation will not send a notification to the user on failure.
 * </p>
 */
public class ResetTokenHandler extends ChainedHandler
{
    /**
     * Whole-string match (\A..\z) of lowercase letters and digits, exactly as many characters as
     * PasswordReset.TOKENS is long; uppercase or any other character fails.
     */
    private static final Pattern TOKEN = Pattern.compile("\\A[a-z0-9]{" + PasswordReset.TOKENS.length() + "}\\z");

    /**
     * Both are taken from the service once, at construction, and shared by all requests.
     */
    private final ExecutorService executor;
    private final SessionContext sessionContext;

    /**
     * Create the handler with the service, locating the default executor for sending messages, and the session context.
     * 
     * @param service
     */
    public ResetTokenHandler(SecuredService service)
    {
        this.executor = service.getTaskServices().defaultExecutor();
        this.sessionContext = service.getServiceContext();
    }

    @Override
    protected String getSupportedMethods()
    {
        return "GET,POST,HEAD,OPTIONS";
    }

    @Override
    protected void handlePost(String target, HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        String token = readTokenFromRequest(request);
        // POST needs an empty remaining path as well as a valid token; if either fails the reply
        // is not found, before the body is read.
        if ((null != Strings.emptyToNull(target)) || (null == Strings.emptyToNull(token)))
        {
            send(request, response).notFound();
        }
        else
        {
            // An absent body, a missing "secret" or an empty one all give null and a bad request.
            String pass = readPasswordFromRequest(request);
            if (null != pass)
            {
                try {
                    // fetchReset returns null for both unknown and inactive tokens, so both are
                    // answered not found.
                    final PasswordReset reset = fetchReset(token);
                    if (null != reset)
                    {
                        updatePassword(reset, pass, request, response);
                    }
                    else
                    {
                        send(request, response).notFound();
                    }
                }
                catch (SQLException e)
                {
                    // getDataSourceError classifies the SQLException; input errors are answered as
                    // bad request and others as internal error, each with the error's name as the
                    // message.
                    SQLError error = this.sessionContext.getDataSourceError(e);
                    if (error.isInputError()) send(request, response).badRequest(error.name());
                    else send(request, response).internalError(error.name());
                }
            }
            else
            {
                send(request, response).badRequest("MISSING RESET PASSWORD DETAILS");
            }
        }
    }

    private void updatePassword(PasswordReset reset, String secret, HttpServletRequest request, HttpServletResponse response)
            throws IOException, SQLException
    {
        // The new secret is set on the in-memory user with PasswordHash.BCrypt before the database
        // write.
        reset.getUser().setSecret(secret, PasswordHash.BCrypt);
        UserManagement dao = createDAO();
        // Success needs a return value of exactly 1; 0 or any other count is treated as a failed
        // write.
        if (1 == dao.updatePassword(reset.getUser()))
        {
            logger.warn("User={} password reset successfully", reset.getUser());
            // The reset is recorded before the 204 response, so a failure in recordReset answers
            // only with the error.
            dao.recordReset(reset);
            send(request, response).noContent("Password Updated");
            // The email is queued only after the reply is sent and runs on the executor, so its
            // outcome does not change the reply.
            sendNotification(reset);
        }
        else
        {
            logger.error("User={} password reset failed unexpectedly on write", reset.getUser());
            send(request, response).internalError("Failed to update password");
        }
    }

    private void sendNotification(PasswordReset reset)
    {
        EmailPasswordResetSuccess task = new EmailPasswordResetSuccess(this.sessionContext, reset);
        this.executor.execute(task);
    }

    @Override
    protected void handleGet(String target, HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        String token = readTokenFromRequest(request);
        // Unlike POST, GET does not check the remaining path; a valid active token alone returns
        // the reset as JSON with Code.SUCCESS_OK.
        if (null != Strings.emptyToNull(token))
        {
            try {
                final PasswordReset reset = fetchReset(token);
                if (null != reset)
                {
                    send(request, response).json(Code.SUCCESS_OK, reset);
                }
                else
                {
                    send(request, response).notFound();
                }
            }
            catch (SQLException e)
            {
                SQLError error = this.sessionContext.getDataSourceError(e);
                if (error.isInputError()) send(request, response).badRequest(error.name());
                else send(request, response).internalError(error.name());
            }
        }
        else
        {
            send(request, response).notFound();
        }
    }

    private PasswordReset fetchReset(String token) throws SQLException
    {
        // A new DAO is created on every call, so a POST creates two: one here and one in
        // updatePassword.
        final UserManagement dao = createDAO();

        PasswordReset reset = dao.getPasswordReset(token);
        if (null != reset)
        {
            // Inactive resets become null so callers treat them like unknown tokens.
            if (!reset.isActive()) reset = null;
        }
        return reset;
    }

    private String readPasswordFromRequest(HttpServletRequest request) throws IOException
    {
        final Parameters payload = readStream(request).asParameters();
        if (null != payload)
        {
            return Strings.emptyToNull(payload.getProperty("secret"));
        }
        else
        {
            return null;
        }
    }

    private String readTokenFromRequest(HttpServletRequest request)
    {
        final String token = URIHelper.getLastSegment(request.getRequestURI());
        // The length test runs before the regex as a cheap early reject; a missing last segment
        // returns null.
        if ((null != token) && (token.length() == PasswordReset.TOKENS.length()) && TOKEN.matcher(token).matches())
        {
            return token;
        }
        return null;
    }

    private UserManagement createDAO()
    {
        final Users users = this.sessionContext.createUsersDAO();
        // A Users DAO that is not a UserManagement raises an unchecked RenletroRuntimeException,
        // which the SQLException clauses in handleGet and handlePost do not catch.
        if (!(users instanceof UserManagement))
        {
            throw new RenletroRuntimeException("Cannot use Password Reset functionality with this implementation of the Users DAO: "
                    + users.getClass());
        }
        return (UserManagement) users;
    }
}
