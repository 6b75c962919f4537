/*
 * Base class for outgoing emails that run as tasks. run builds a MimeMessage from the subclass's
 * to(), template() and parameters(). The HTML and plain-text parts are rendered from the context's
 * email templates, and the message is sent through JavaMail using SMTP settings from
 * configuration. Hooks run before and after the send. The subject is taken from the HTML title. On
 * failure, onError runs and the email reschedules itself one minute later on the context's
 * scheduled executor, limited by the retries counter.
 */
package com.renletro.service.email;

import com.renletro.service.auth.SessionContext;
import com.renletro.service.dao.auth.Users;
import com.renletro.utils.text.EmailTemplates;
import com.renletro.utils.text.Strings;
import com.renletro.utils.uri.URIHelper;

import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class Email implements Runnable
{
    protected final static Logger logger = LogManager.getLogger(Email.class);

    protected final static String SUPPORT_EMAIL = "mail.support";
    /**
     * Captures the text between title tags, ignoring case. Without DOTALL, a title that spans
     * lines is not matched and the fallback subject is used.
     */
    private final Pattern TITLE = Pattern.compile("<title>(.+)</title>", Pattern.CASE_INSENSITIVE);

    private final SessionContext context;
    private final String locale;
    private final String application;
    /**
     * Holds the HTML once body() has rendered it, so createMessage, subject and later retries
     * reuse one rendering.
     */
    private String html;
    /**
     * Starting at 1 allows two attempts. The first run leaves 0 and the second leaves -1, after
     * which retry() no longer reschedules.
     */
    private int retries = 1;
    private final boolean enabled;

    public Email(SessionContext context, String locale, String application)
    {
        this.context = context;
        this.locale = locale;
        // A null application falls back to the context name.
        this.application = null == application ? context.getName() : application;
        // Sending is on unless mail.enabled is set to false.
        this.enabled = context.getConfiguration().getBooleanProperty("mail.enabled", true);
    }

    @Override
    public void run()
    {
        if (0 > retries--)
        {
            logger.warn("Cancelling email, too many failed attempts sending {}", this);
            return;
        }

        // When createMessage returns null, the failure is only logged and the email is not
        // retried.
        MimeMessage message = createMessage();

        if (null != message)
            try
            {
                beforeSending();
                // afterSent still runs when mail is disabled, so subclasses record the email as
                // sent even though nothing left.
                if (enabled) Transport.send(message);
                else logger.warn("Email is disabled, would have sent '{}' to {} using template {}", subject(), to(), templatePath());
                afterSent();
            }
            catch (Exception e)
            {
                logger.error("Failed to send " + this + ", reason: " + e, e);
                // Exceptions thrown by beforeSending or afterSent also land in this block, so they
                // too trigger onError and a retry.
                onError(e);
                retry();
            }
        else
            logger.error("Failed to create email message, check locale and application configuration for {}", this);
    }



    private MimeMessage createMessage()
    {
        // Calling body() here renders the HTML template. Without a recipient or a rendered body,
        // no message is built.
        if (Strings.isNull(to()) || null == body()) return null;

        // A new JavaMail Session is built on every call, with Auth supplying mail.username and
        // mail.password.
        Session session = Session.getInstance(createMailProperties(),
                new Auth(mailUsername(), mailPassword()));

        MimeMessage message = new MimeMessage(session);

        try
        {
            // The From header uses mail.smtp.user. mail.from only goes into the session
            // properties.
            message.setFrom(new InternetAddress(SMTPUser()));
            message.setRecipient(Message.RecipientType.TO, new InternetAddress(to()));
            // Only one BCC address, read from mail.bcc, can be set.
            if (!Strings.isNull(bcc()))
                message.setRecipient(Message.RecipientType.BCC, new InternetAddress(bcc()));
            message.setSubject(subject());
            message.setSentDate(new Date());

            MimeBodyPart text = createTextMessage();
            MimeBodyPart html = createHTMLMessage();

            // Create the Multipart. Add BodyParts to it.
            Multipart content = new MimeMultipart("alternative"); // rather than 'mixed'
            content.addBodyPart(text);
            content.addBodyPart(html);

            // Set Multipart as the message's content
            message.setContent(content);
        }
        catch (AddressException e)
        {
            logger.error("Invalid Email address or Email server address: " + this + ", reason: " + e, e);
            return null;
        }
        catch (MessagingException e)
        {
            logger.error("Failed to create " + this + ", reason: " + e, e);
            return null;
        }

        return message;
    }

    /**
     * Hands JavaMail the fixed username and password captured when the message is built.
     */
    private final class Auth extends Authenticator
    {
        private final String username;
        private final String password;

        private Auth(String username, String password)
        {
            this.username = username;
            this.password = password;
        }

        @Override
        protected PasswordAuthentication getPasswordAuthentication()
        {
            return new PasswordAuthentication(username, password);
        }
    }

    private MimeBodyPart createTextMessage() throws MessagingException
    {
        EmailTemplates templates = context.getEmailTemplates();

        // The part that shows the text version of the message.
        MimeBodyPart text = new MimeBodyPart();

        // The plain-text part is rendered from the same template path and parameters as the HTML
        // part.
        text.setText(templates.text(locale, templatePath(), parameters()));
        return text;
    }

    private MimeBodyPart createHTMLMessage() throws MessagingException
    {
        // The part that shows the HTML version of the message.
        MimeBodyPart html = new MimeBodyPart();
        html.setContent(body(), "text/html");

        return html;
    }

    private String body()
    {
        if (null == html)
        {
            EmailTemplates templates = context.getEmailTemplates();
            html = templates.html(locale, templatePath(), parameters());
        }

        return html;
    }



    protected void retry()
    {
        // After the last allowed attempt nothing is scheduled. If the executor rejects the task,
        // the error is logged and the email is dropped.
        if (0 > retries) return;

        try
        {
            context.getTaskServices().scheduledExecutor().schedule(this, 1, TimeUnit.MINUTES);
        }
        catch (RejectedExecutionException fail)
        {
            logger.error("Internal Error: failed to reschedule Email: " + fail);
        }
    }


    /**
     * Properties rejects null values in put. A configuration key that comes back null therefore
     * throws NullPointerException, and run does not catch it because createMessage is called
     * outside its try block. mail.smtp.auth is always true.
     */
    private Properties createMailProperties()
    {
        Properties props = new Properties();

        props.put("mail.smtp.host", SMTPHost());
        props.put("mail.smtp.port", SMTPPort());
        props.put("mail.smtp.user", SMTPUser());
        props.put("mail.smtp.auth", authenticate());
        props.put("mail.from", from());
        props.put("mail.debug", enabledDebug());
        props.put("mail.smtp.ssl.enable", enabledSSL());
        return props;
    }

    private String SMTPHost()
    {
        return getProperty("mail.smtp.host");
    }

    private String SMTPPort()
    {
        return getProperty("mail.smtp.port");
    }

    private String SMTPUser()
    {
        return getProperty("mail.smtp.user");
    }

    private String mailPassword()
    {
        return getProperty("mail.password");
    }

    private String mailUsername()
    {
        return getProperty("mail.username");
    }

    private String from()
    {
        return getProperty("mail.from");
    }

    private String bcc()
    {
        return getProperty("mail.bcc");
    }

    private boolean authenticate()
    {
        return true;
    }

    private String enabledDebug()
    {
        return getProperty("mail.debug");
    }

    private boolean enabledSSL()
    {
        // SSL is on unless configured false.
        return context.getConfiguration().getBooleanProperty("mail.smtp.ssl.enable", true);
    }

    protected DataSource getDataSource()
    {
        return context.getDataSource();
    }

    protected Users getUsersDAO()
    {
        return context.createUsersDAO();
    }

    protected String getProperty(String name)
    {
        return context.getConfiguration().getProperty(name);
    }

    protected String getProperty(String name, String defaultValue)
    {
        return context.getConfiguration().getProperty(name, defaultValue);
    }

    protected String templatePath()
    {
        // With application "app" and template "reset-password", the path is built by buildURI from
        // "app" and the name. A null application returns the bare name.
        String name = template();

        if (null != application)
            return URIHelper.buildURI(application, name);
        else
            return name;
    }

    protected void beforeSending()
    {

    }

    protected void afterSent()
    {

    }

    protected void onError(Exception error)
    {

    }

    protected String subject()
    {
        // For a body containing "<title> Reset your password </title>", the subject is "Reset your
        // password". If no title is found, the fixed text below is used.
        Matcher m = TITLE.matcher(body());

        if (m.find()) return m.group(1).trim();
        else
            return "A message from ServiceClarity";
    }

    abstract protected String to();

    abstract protected String template();

    abstract protected Map<String, String> parameters();

    protected String application()
    {
        return application;
    }

    @Override
    public String toString()
    {
        // Calls the subclass's to() and template(), so it reflects their current values.
        return "Email {to:" + to() + ", locale: " + locale + ", application:" + application + ", template:" + template() + "}";
    }
}
