/*
 * Handles a POST to the handler's own path that creates a new user registration. On the request
 * thread, the JSON body is parsed and validated, and a missing application or public DNS is filled
 * in from the request. The rest runs as an AsyncRegistration on the context's default executor.
 * That task saves the registration. If the registration is actionable, it creates the user,
 * finalises the record (with an optional password reset token), queues an email, logs the user in
 * and answers 201; otherwise it answers 202. An SQLException deletes the user and becomes a 400 or
 * a 500.
 */
package com.renletro.jetty.handler;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.jetty.SecuredService;
import com.renletro.jetty.ServerError;
import com.renletro.service.auth.DefaultPasswordReset;
import com.renletro.service.auth.DefaultRegistration;
import com.renletro.service.auth.PasswordReset;
import com.renletro.service.auth.Registration;
import com.renletro.service.auth.SessionContext;
import com.renletro.service.auth.User;
import com.renletro.service.dao.auth.UserManagement;
import com.renletro.service.dao.auth.Users;
import com.renletro.service.email.EmailRegistration;
import com.renletro.utils.http.Code;
import com.renletro.utils.http.Response;
import com.renletro.utils.io.MarshalerException;
import com.renletro.utils.jdbc.error.SQLError;
import com.renletro.utils.text.PasswordHash;
import com.renletro.utils.text.Strings;
import com.renletro.utils.uri.URIHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DefaultRegistrationHandler extends ChainedHandler
      implements RegistrationHandler
{

   private static final Logger logger = LogManager.getLogger(RegistrationHandler.class);

   private LoginHandler loginHandler;
   protected SessionContext sessionContext;

   public DefaultRegistrationHandler(SecuredService service)
   {
      // The context is read at construction, so the service must already have initialised its
      // session context when this handler is built.
      this.sessionContext = service.getServiceContext();
   }

   @Override
   public void setLoginHandler(LoginHandler login)
   {
      // This must be set before an actionable registration completes, because login calls the
      // login handler directly.
      this.loginHandler = login;
   }

   @Override
   protected void handlePost(String target, HttpServletRequest baseRequest, HttpServletResponse response) throws IOException
   {
      // Only a null or empty remaining path counts as a new registration; any sub-path gets not
      // found.
      if (null == Strings.emptyToNull(target))
      {
         //
         // this is a new registration, it is processed asynchronously
         //
         Registration input = null;

         try
         {
            input = parsePayload(baseRequest);
         }
         catch (MarshalerException e)
         {
            // Malformed JSON answers 400 and returns before any other check is made.
            send(baseRequest, response).status(Code.CLIENT_ERROR_BAD_REQUEST, "Invalid Registration JSON");
            return;
         }

         if (null == input)
         {
            send(baseRequest, response).status(Code.CLIENT_ERROR_BAD_REQUEST,
                  "Cannot create. A new resource must be supplied with request");
         }
         else if (!isValid(input, baseRequest))
         {
            send(baseRequest, response).status(Code.CLIENT_ERROR_BAD_REQUEST, "Require: user_name");
         }
         else
         {
            // The application and public DNS are taken from the request only when the payload left
            // them null.
            if (null == input.getApplication())
               input.setApplication(read(baseRequest).applicationId());
            if (null == input.getPublicDNS())
               input.setPublicDNS(read(baseRequest).publicDNS());

            AsyncRegistration task = createAsyncRegistration(baseRequest, response, input);
            // The executor runs the value returned by task.suspend(); the task's handle method
            // writes the reply later, off the request thread.
            getServiceContext().getTaskServices().defaultExecutor().execute(task.suspend());
         }
      }
      else
      {
         send(baseRequest, response).notFound();
      }
   }

   /**
    * Subclasses can override this to supply a different AsyncRegistration.
    */
   protected AsyncRegistration createAsyncRegistration(HttpServletRequest baseRequest, HttpServletResponse response,
         Registration input)
   {
      return new AsyncRegistration(input, baseRequest, response);
   }

   /**
    * By default only the registration's own isValid is used; the request is passed so overrides
    * can use it.
    */
   protected boolean isValid(Registration input, HttpServletRequest request)
   {
      return input.isValid();
   }

   protected Registration parsePayload(HttpServletRequest baseRequest)
         throws MarshalerException, UnsupportedEncodingException, IOException
   {
      return (Registration) readStream(baseRequest).with(new DefaultRegistration.Marshaler());
   }

   @Override
   public String getSupportedMethods()
   {
      return "POST, OPTIONS";
   }

   protected class AsyncRegistration extends AsyncHandler
   {

      private final Registration input;

      protected AsyncRegistration(Registration input, HttpServletRequest request, HttpServletResponse response)
      {
         super(request, response);
         this.input = input;
      }

      @Override
      protected void handle(HttpServletRequest baseRequest, HttpServletResponse response) throws IOException
      {
         try
         {
            // The record is always saved first. The other steps run only when isActionable is
            // true, in this order: create the user, finalise the record, queue the email, log in,
            // then reply 201 with the registration.
            saveRegistration(this.input);
            if (this.input.isActionable())
            {
               processRegistration(this.input);
               finaliseRegistration(this.input);
               sendNotification(this.input);
               login(baseRequest, response, this.input);

               send(baseRequest, response).json(Code.SUCCESS_CREATED,
                     new Response(Code.SUCCESS_CREATED, this.input));
            }
            else
            {
               // A registration that is not actionable stays saved with no user created, and the
               // reply is 202.
               send(baseRequest, response).json(Code.SUCCESS_ACCEPTED,
                     new Response(Code.SUCCESS_ACCEPTED, this.input));
            }
         }
         catch (SQLException e)
         {
            logger.error(e);
            // Only SQLException reaches this cleanup; a ServerError or a RuntimeException thrown
            // by the steps propagates out of handle.
            cleanup(this.input);

            SQLError error = sessionContext.getDataSourceError(e);

            // Errors that the converter classifies as input errors become a 400 with the error
            // name; any other error becomes a 500.
            if (error.isInputError())
            {
               send(baseRequest, response).badRequest(error.name());
            }
            else
            {
               send(baseRequest, response).internalError(error.name());
            }
         }
      }

      protected void sendNotification(Registration input)
      {
         // The email runs as a separate task on the same executor, so the reply does not wait for
         // it.
         getServiceContext().getTaskServices().defaultExecutor()
               .execute(new EmailRegistration(sessionContext, input));
      }

      private void saveRegistration(Registration input) throws SQLException
      {
         // Encryption defaults to BCrypt when the payload gives none.
         if (null == input.getEncryption())
         {
            input.setEncryption(PasswordHash.BCrypt);
         }
         // With no secret, one is generated only if an email address is present; a supplied secret
         // is set again together with the chosen encryption.
         if (Strings.isNull(input.getSecret()))
         {
            if (!Strings.isNull(input.getEmail()))
            {
               input.generateSecret();
            }
         }
         else
         {
            input.setSecret(input.getSecret(), input.getEncryption());
         }
         Users users = sessionContext.createUsersDAO();

         // The DAO must also implement UserManagement; otherwise the save stops with a runtime
         // exception.
         if (!(users instanceof UserManagement))
         {
            throw new RenletroRuntimeException(
                  "The Users DAO for this service does not support registration services");
         }
         UserManagement dao = (UserManagement) users;

         // If create returns false, a ServerError with the internal-error status is thrown.
         if (dao.create(input))
         {
            logger.info("New registration:: saved: {}", input);
         }
         else
         {
            logger.warn("Failed to save new registration: {}", input);
            throw new ServerError("Failed to save new registration");
         }

      }

      protected void processRegistration(Registration input) throws SQLException, IOException
      {
         logger.info("New registration:: start {}", input);

         createUser(input);

         logger.info("New registration:: complete {}", input);
      }

      protected void finaliseRegistration(Registration input) throws SQLException
      {
         Users users = sessionContext.createUsersDAO();

         if (!(users instanceof UserManagement))
         {
            throw new RenletroRuntimeException(
                  "The Users DAO for this service does not support registration services");
         }
         UserManagement dao = (UserManagement) users;

         // The record is finalised before any password reset token is created and linked to it.
         dao.finalise(input);

         if (input.shouldReset())
         {
            PasswordReset reset = createPasswordReset(input);

            // store the password reset token in the registration
            input.setPasswordReset(reset.getToken());

            // and update the registration record with this variation
            dao.linkPasswordReset(input);

            logger.info("New registration:: updated: {}", input);
         }
      }

      private PasswordReset createPasswordReset(Registration input) throws SQLException
      {
         PasswordReset reset = new DefaultPasswordReset();

         reset.setApplication(input.getApplication());
         reset.setPublicDNS(input.getPublicDNS());
         reset.setUser(input.getUser());
         reset.setContactName(input.getContactName());
         reset.setEmail(input.getEmail());

         // This hook runs before the reset is stored, so overrides can change what gets saved.
         customisePasswordReset(input, reset);

         Users users = sessionContext.createUsersDAO();

         if (!(users instanceof UserManagement))
         {
            throw new RenletroRuntimeException(
                  "Cannot use Password Reset functionality with this implementation of the Users DAO: " + users.getClass());
         }
         UserManagement dao = (UserManagement) users;

         boolean success = false;

         // There are at most two create attempts; if both fail, success stays false and a
         // ServerError is thrown.
         for (int i = 0; i < 2; i++)
         {
            success = dao.create(reset);
            if (success)
            {
               break;
            }
            // clear the token so a new one is generated, then try again
            reset.setToken(null).getToken();
         }

         if (!success)
         {
            throw new ServerError("Failed to create password reset");
         }
         return reset;
      }

      protected void login(HttpServletRequest baseRequest, HttpServletResponse response, Registration input) throws SQLException
      {
         logger.info("Auto logon for new user={}", input.getUser());

         // By this point createUser has set the user on the registration, so the login uses the
         // stored user.
         loginHandler.login(baseRequest, response, input.getUser());
      }

      /**
       * Does nothing by default; overrides can set more fields on the reset.
       */
      protected void customisePasswordReset(Registration input, PasswordReset reset)
      {
      }

      /**
       * Delete the user of a failed registration
       * @param input the failed registration
       */
      protected void cleanup(Registration input)
      {
         logger.warn("Registration failed, purging all data for: " + input);

         Users dao = sessionContext.createUsersDAO();

         try
         {
            // A failure during the purge is logged and not rethrown, so the caller still sends its
            // error response.
            dao.delete(input.getUser());
         }
         catch (SQLException e)
         {
            logger.error("Unexpected failure purging failed registration:" + input + ": " + e, e);
         }
      }

      private void createUser(Registration input) throws SQLException
      {
         User user = input.getUser();

         user.setLoginName(input.getLoginName());
         // The role comes from the "role" detail, and the call passes 0 as the fallback value.
         user.setRole(input.getDetailAsInt("role", 0));
         user.setLocale(input.getLocale());

         user.setEncryption(input.getEncryption());
         user.setSecret(input.getSecret());

         // The home URL comes from the "home_url" detail; otherwise it is built from "/" and the
         // application id.
         if (null != input.getDetail("home_url"))
         {
            user.setHomeURL(input.getDetail("home_url"));
         }
         else
         {
            user.setHomeURL(URIHelper.buildURI("/", input.getApplication()));
         }

         Users dao = sessionContext.createUsersDAO();

         dao.create(user);

         // A non-positive id after create is treated as a failed user creation.
         if (0 >= user.getId())
         {
            throw new RuntimeException("Failed to create user for " + input);
         }
         // The user with its new id is written back, so the later steps and the JSON reply carry
         // it.
         input.setUser(user);

         if (logger.isInfoEnabled())
         {
            logger.info("New registration:: user created: " + user.getId());
         }
      }
   }

}
