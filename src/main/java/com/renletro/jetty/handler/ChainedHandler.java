/*
 * Routes Jetty requests through a tree of handlers. Each target is first matched against the
 * registered path patterns, scanning from the newest. On a match, the rest of the target goes to
 * that sub-handler; otherwise the request is dispatched by HTTP method to overridable handleX
 * methods, whose defaults refuse it. Finished requests pass through completeRequest, which reads
 * the StopWatch stored under the "timer" request attribute to count latency buckets, chooses info
 * or warn logging, and marks the request handled. Thrown errors are mapped to client, server,
 * marshaling or connection outcomes, and an inner AsyncHandler lets subclasses suspend a request
 * and finish it later through the same error and completion path.
 */
package com.renletro.jetty.handler;

import com.renletro.jetty.ClientError;
import com.renletro.jetty.HttpRequest;
import com.renletro.jetty.HttpRequestStream;
import com.renletro.jetty.HttpResponse;
import com.renletro.jetty.JsonpResponse;
import com.renletro.jetty.Methods;
import com.renletro.jetty.ServerError;
import com.renletro.service.RESTServiceContext;
import com.renletro.service.response.HttpTraceMarshaler;
import com.renletro.utils.http.Code;
import com.renletro.utils.io.MarshalerException;
import com.renletro.utils.monitor.HasStats;
import com.renletro.utils.monitor.IntegerStat;
import com.renletro.utils.monitor.Stat;
import com.renletro.utils.monitor.StopWatch;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.continuation.Continuation;
import org.eclipse.jetty.continuation.ContinuationListener;
import org.eclipse.jetty.continuation.ContinuationSupport;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;

public abstract class ChainedHandler extends AbstractHandler implements HasStats {


    private static final String STATS_GET = "total.get";
    private static final String STATS_POST = "total.post";
    private static final String STATS_PUT = "total.put";
    private static final String STATS_PATCH = "total.patch";
    private static final String STATS_DELETE = "total.delete";
    private static final String STATS_HEAD = "total.head";
    private static final String STATS_TRACE = "total.trace";
    private static final String STATS_OPTIONS = "total.options";
    private static final String STATS_IO_EXCEPTIONS = "io.exceptions";
    private static final String STATS_SUBMISSION_EXCEPTIONS = "submission.exceptions";

    /**
     * Counter names for the latency buckets. The buckets are cumulative, so a request slower than
     * 250 ms is counted under both the 100 ms and the 250 ms names.
     */
    private static final String STATS_TARGET_RESPONSE = "latency.100ms";
    private static final String STATS_SLOW_RESPONSE = "latency.250ms";
    private static final String STATS_VSLOW_RESPONSE = "latency.1000ms";

    /**
     * Thresholds in milliseconds, compared with StopWatch.elapsedTime() in completeRequest. The
     * comparisons are strict, so exactly 100.0 is not counted as slow.
     */
    private static final double TARGET_RESPONSE = 100.0d;
    private static final double SLOW_RESPONSE = 250.0d;
    private static final double VSLOW_RESPONSE = 1000.0d;

    /**
     * Any of these characters makes addHandler compile a path expression as a raw regex instead of
     * converting it. A dot alone does not, so "v1.0" goes through conversion, where the dot is
     * escaped.
     */
    private static final Pattern IS_REGEX_PATH = Pattern.compile("[\\[\\(\\{\\+\\*\\?]");
    /**
     * Matches zero or one slash, so with lookingAt it succeeds on every target, including the
     * empty one.
     */
    private static final Pattern ROOT_HANDLER = Pattern.compile("/?");

    /**
     * Separate logger names under this package let request and response lines be switched on
     * independently of the handler's own diagnostics.
     */
    protected static final Logger responseLog = LogManager.getLogger(ChainedHandler.class.getPackage().getName() + ".response");
    protected static final Logger requestLog = LogManager.getLogger(ChainedHandler.class.getPackage().getName() + ".request");
    protected static final Logger logger = LogManager.getLogger(ChainedHandler.class);


    /**
     * Prefix for generated patterns so that targets match with or without a leading slash.
     */
    public static final String OPTIONAL_SLASH = "/?";


    /**
     * Ends a segment at end of input or at '/', '?' or '#', so "users" matches "/users" and
     * "/users/7" but not "/usersX"; the delimiter itself is consumed by the match.
     */
    public static final String TRAILING_SLASH = "(\\Z|[/?#])";


    /**
     * Base for work that finishes after the Jetty thread returns. The caller must call suspend()
     * before the instance is run, because run, complete and the listener callbacks all read the
     * continuation set there. Subclasses implement handle(request, response), and run applies
     * completion and error mapping similar to the outer handle.
     */
    protected abstract class AsyncHandler implements Runnable, ContinuationListener {

        private final HttpServletRequest request;
        private final HttpServletResponse response;

        /**
         * Null until suspend is called.
         */
        private Continuation jettyCon;

        protected AsyncHandler(HttpServletRequest request, HttpServletResponse response) {
            this.request = request;
            this.response = response;
        }

        public AsyncHandler suspend() {
            return suspend(getTimeout());
        }

        /**
         * Registers this object as listener before suspending so that the timeout and completion
         * callbacks are delivered; the timeout is in milliseconds.
         */
        public AsyncHandler suspend(long timeout) {
            jettyCon = ContinuationSupport.getContinuation(getRequest());
            jettyCon.addContinuationListener(this);
            jettyCon.setTimeout(timeout);
            jettyCon.suspend(getResponse());
            return this;
        }

        /**
         * The cast requires the wrapped servlet request to be Jetty's Request; any other type
         * throws ClassCastException.
         */
        protected Request getRequest() {
            return (Request) request;
        }

        protected HttpServletResponse getResponse() {
            return response;
        }

        /**
         * Default suspension limit of 60000 ms used by suspend(); subclasses override it for a
         * different wait.
         */
        protected long getTimeout() {
            return 60000;
        }

        @Override
        public void run() {
            logger.debug("Executing AsyncHandler for {}, on url {}", ChainedHandler.this.getClass().getSimpleName(), request.getRequestURI());
            // Nothing runs once the continuation has expired, because onTimeout may already have
            // answered with a 500. Nothing runs either when it is not currently suspended.
            if (jettyCon.isSuspended() && !jettyCon.isExpired()) {
                try {
                    handle(request, response);
                    completeRequest(getRequest(), getResponse(), getTimer());
                } catch (ClientError httpError) {
                    try {
                        handleClientError(getRequest(), response, getTimer(), httpError);
                    } catch (Exception all) {
                        // exception catchup.... may have already responded or connection closed
                    }
                    return;
                } catch (ServerError httpError) {
                    try {
                        handleServerError(getRequest(), response, getTimer(), httpError);
                    } catch (Exception all) {
                        // exception catchup.... may have already responded or connection closed
                    }
                    return;
                } catch (MarshalerException mimeError) {
                    try {
                        handleMarshalerException(getRequest(), response, getTimer(), mimeError);
                    } catch (Exception all) {
                        // exception catchup.... may have already responded or connection closed
                    }
                    return;
                } catch (SocketTimeoutException abandon) {
                    // The SocketTimeoutException, SocketException and EOFException clauses only
                    // count and log, then fall through to the finally block. These subclasses must
                    // stay ahead of the IOException clause.
                    handleSocketTimeoutException(getRequest(), abandon);
                } catch (SocketException abandon) {
                    // connection failed while writing a response, unlikely to succeed,
                    // log the error and return, ignoring the exception
                    handleSocketException(getRequest(), abandon);
                } catch (EOFException abandon) {
                    // connection failed while writing a response, unlikely to succeed,
                    // log the error and return, ignoring the exception
                    handleEOFException(getRequest(), abandon);
                } catch (IOException logged) {
                    // count the IO error; the rethrown exception is dropped here
                    try {
                        handleIOException(logged);
                    } catch (Exception all) {
                        // exception catchup.... may have already responded or connection closed
                    }
                    return;
                } catch (Exception all) {
                    // BLIND CATCH - any exception from our application should cause a 500
                    handleException(all);
                    return;
                } finally {
                    // Runs on every exit, including the returns above, so the response is flushed
                    // and the continuation completed unless it has expired.
                    complete();
                }
            }
        }

        /**
         * The asynchronous path turns exceptions not caught earlier into a 500 response. The
         * client sees a generic message, or the exception's own message when debug logging is on.
         */
        private void handleException(Exception all) {
            // Internal error, log and indicate an internal server error
            logger.error("Unexpected internal error in: " + AsyncHandler.this.getClass().getSimpleName() + " " + all, all);
            try {
                String reportedError = "Unexpected internal error";
                if (logger.isDebugEnabled()) {
                    reportedError = all.getMessage();
                }
                send(getRequest(), getResponse()).status(Code.SERVER_ERROR_INTERNAL, reportedError);
            } catch (Exception failure) {
                // nothing much can be done to handle this...
                logger.fatal(AsyncHandler.this.getClass().getSimpleName() + " failed to send error response because of internal error: " + failure + " - original exception: "+all);
            } finally {
                // Completion happens even when sending failed, so the request is still marked
                // handled.
                ChainedHandler.this.completeRequest(getRequest(), getResponse(), getTimer());
            }
        }

        protected abstract void handle(HttpServletRequest request, HttpServletResponse response) throws IOException;

        /**
         * Skipped once expired, since the continuation then ends on the timeout path. Both steps
         * swallow failures because the client may already be gone.
         */
        private void complete() {
            if (!jettyCon.isExpired()) {
                try {
                    getResponse().flushBuffer();
                } catch (Exception wasClosed) {
                    // exceptions may occur due to client disconnects
                }
                try {
                    jettyCon.complete();
                } catch (Exception e) {
                    // cannot be sure when this will explode...
                }
            }
        }

        /**
         * Returns the StopWatch that the outer handle stored under "timer", or null if the
         * attribute is absent or of another type.
         */
        private StopWatch getTimer() {
            Object o = request.getAttribute("timer");
            if (o instanceof StopWatch) {
                return (StopWatch) o;
            }
            return null;
        }

        @Override
        public void onTimeout(Continuation continuation) {
            logger.warn("AsyncHandler for {}, timed out on url {} ", ChainedHandler.this.getClass().getSimpleName(), request.getRequestURI());
            // A committed response already has its status on the wire, so a late timeout only
            // logs. Otherwise the client gets a 500 with the cancellation message.
            if (!response.isCommitted()) {
                try {
                    send(request, response).status(Code.SERVER_ERROR_INTERNAL, "Request took too long and has been cancelled");
                } catch (Exception all) {
                    // it is possible that the client or downstream has already sent an error
                    // log the exception and continue
                    logger.warn("Error sending timeout response: {}", all);
                }
            }
        }

        @Override
        public void onComplete(Continuation continuation) {
            logger.debug("AsyncHandler for {}, completed for URL={} ", ChainedHandler.this.getClass().getSimpleName(), request.getRequestURI());
        }

    }

    // Statistics
    private volatile boolean statsOn = false;

    /**
     * Per-method request counters, incremented in handle only while statsOn is set, and reset
     * whenever statistics are switched on or off.
     */
    private AtomicInteger getCount = new AtomicInteger();
    private AtomicInteger postCount = new AtomicInteger();
    private AtomicInteger putCount = new AtomicInteger();
    private AtomicInteger patchCount = new AtomicInteger();
    private AtomicInteger deleteCount = new AtomicInteger();
    private AtomicInteger headCount = new AtomicInteger();
    private AtomicInteger traceCount = new AtomicInteger();
    private AtomicInteger optionsCount = new AtomicInteger();

    /**
     * Cumulative latency counters filled by completeRequest.
     */
    private AtomicInteger targetCount = new AtomicInteger();
    private AtomicInteger slowCount = new AtomicInteger();
    private AtomicInteger vslowCount = new AtomicInteger();

    /**
     * ioExceptionCount covers IO failures counted by the exception handlers.
     * submissionExceptionCount covers client and marshaling errors on methods that support
     * submission.
     */
    private AtomicInteger ioExceptionCount = new AtomicInteger();
    private AtomicInteger submissionExceptionCount = new AtomicInteger();

    // SubHandlers
    private AbstractHandler[] delegates = new AbstractHandler[0];
    /**
     * Parallel to delegates: rule i selects handler i. addHandler replaces both arrays together,
     * so their lengths stay equal.
     */
    private Pattern[] delegateRules = new Pattern[0];

    private RESTServiceContext serviceContext;

    /**
     * Set by enableTrace, or by doStart from the "http.trace" configuration property; it controls
     * TRACE handling, the Allow header and the trace statistic.
     */
    private boolean enableTrace;


    protected ChainedHandler() {
    }


    /**
     * The arrays are used as given, so the caller must pass equal lengths with matching indexes.
     */
    protected ChainedHandler(AbstractHandler[] delegates, Pattern[] patterns) {
        this.delegates = delegates;
        this.delegateRules = patterns;
    }


    protected void enableTrace() {
        this.enableTrace = true;
    }


    protected boolean traceEnabled() {
        return enableTrace;
    }


    public RESTServiceContext getServiceContext() {
        return serviceContext;
    }


    /**
     * Null is ignored. Statistics are registered only when the context differs from the current
     * one, so repeating the same context does not register twice. The context is still pushed to
     * every ChainedHandler delegate, which reaches handlers added before any context existed.
     */
    public ChainedHandler setServiceContext(RESTServiceContext context) {
        if (null == context) {
            return this;
        }

        if (context != serviceContext) {
            serviceContext = context;

            // register stats gathering
            context.addStatistics(this);
        }

        // if a sub-handler has been setup already, it will not have a context in doStart(), so set a new one
        for (AbstractHandler ah : delegates) {
            if (ah instanceof ChainedHandler) {
                ((ChainedHandler) ah).setServiceContext(context);
            }
        }

        return this;
    }


    // ----------------------------- jetty request pipeline -----------------------------


    @Override
    public void handle(String target, Request jettyRequest, HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The timer is stored on the request so that AsyncHandler can complete with the same start
        // time.
        StopWatch timer = new StopWatch().start();
        jettyRequest.setAttribute("timer", timer);

        try {
            // evaluate request method from client, we do not allow new methods for now
            final Methods method = Methods.safeValueOf(request.getMethod());
            // When a sub-handler matched, it has already produced and completed the response, so
            // this handler neither logs, counts nor completes the request.
            if (!delegate(target, jettyRequest, request, response)) {
                logRequest(jettyRequest);
                switch (method) {
                    case GET:
                        if (statsOn) {
                            getCount.incrementAndGet();
                        }
                        this.handleGet(target, request, response);
                        break;

                    case POST:
                        if (statsOn) {
                            postCount.incrementAndGet();
                        }
                        this.handlePost(target, request, response);
                        break;

                    case PUT:
                        if (statsOn) {
                            putCount.incrementAndGet();
                        }
                        this.handlePut(target, request, response);
                        break;

                    case DELETE:
                        if (statsOn) {
                            deleteCount.incrementAndGet();
                        }
                        this.handleDelete(target, request, response);
                        break;

                    case HEAD:
                        if (statsOn) {
                            headCount.incrementAndGet();
                        }
                        this.handleHead(target, request, response);
                        break;

                    case OPTIONS:
                        if (statsOn) {
                            optionsCount.incrementAndGet();
                        }
                        this.handleOptions(target, request, response);
                        break;

                    case PATCH:
                        if (statsOn) {
                            patchCount.incrementAndGet();
                        }
                        this.handlePatch(target, request, response);
                        break;

                    case TRACE:
                        if (statsOn) {
                            traceCount.incrementAndGet();
                        }
                        this.handleTrace(target, request, response);
                        break;

                    // Methods outside the eight handled above end up here and are refused.
                    default:
                        this.send(request, response).notAllowed();
                }
                // Reached only when the method handler returned normally; the exception paths
                // below do their own completion, or none at all.
                completeRequest(jettyRequest, response, timer);
            }
        } catch (ClientError httpError) {
            handleClientError(jettyRequest, response, timer, httpError);
        } catch (ServerError httpError) {
            handleServerError(jettyRequest, response, timer, httpError);
        } catch (MarshalerException mimeError) {
            handleMarshalerException(jettyRequest, response, timer, mimeError);
        } catch (SocketTimeoutException abandon) {
            // The SocketTimeoutException, SocketException and EOFException handlers only count and
            // log and never call completeRequest. These subclasses must be caught before the
            // general IOException clause.
            handleSocketTimeoutException(jettyRequest, abandon);
        } catch (SocketException abandon) {
            // connection failed while writing a response, unlikely to succeed,
            // log the error and return, ignoring the exception
            handleSocketException(jettyRequest, abandon);
        } catch (EOFException abandon) {
            // connection failed while writing a response, unlikely to succeed,
            // log the error and return, ignoring the exception
            handleEOFException(jettyRequest, abandon);
        } catch (IOException logged) {
            // other IO errors are counted and rethrown, so we fail loudly
            handleIOException(logged);
        }
    }


    /**
     * Counts the failure only when the Methods value reports supportsSubmission, then sends the
     * error's status and message and completes the request. If sending throws IOException,
     * completion is skipped.
     */
    protected void handleClientError(Request jettyRequest, HttpServletResponse response, StopWatch timer, ClientError httpError) throws IOException {
        // report the error status to the client
        if (statsOn && Methods.safeValueOf(jettyRequest.getMethod()).supportsSubmission()) {
            submissionExceptionCount.incrementAndGet();
        }
        send(jettyRequest, response).status(httpError.getSatus(), httpError.getMessage());
        completeRequest(jettyRequest, response, timer);
    }


    /**
     * Same flow as handleClientError, but nothing is counted in statistics.
     */
    protected void handleServerError(Request jettyRequest, HttpServletResponse response, StopWatch timer, ServerError httpError) throws IOException {
        // report the error status to the client
        send(jettyRequest, response).status(httpError.getSatus(), httpError.getMessage());
        completeRequest(jettyRequest, response, timer);
    }


    /**
     * Counts and then rethrows, so the outer handle lets the exception reach Jetty without
     * completing the request.
     */
    protected void handleIOException(IOException logged) throws IOException {
        if (statsOn) {
            ioExceptionCount.incrementAndGet();
        }
        throw logged;
    }


    protected void handleEOFException(Request jettyRequest, EOFException abandon) {
        if (statsOn) {
            ioExceptionCount.incrementAndGet();
        }
        // connection failed while writing a response, unlikely to succeed,
        // log the error and return, ignoring the exception
        logger.warn(jettyRequest.getMethod() + " " + jettyRequest.getRequestURI() + " :: stream IO Error sending response, reason: " + abandon, abandon);
    }


    protected void handleSocketException(Request jettyRequest, SocketException abandon) {
        if (statsOn) {
            ioExceptionCount.incrementAndGet();
        }
        // connection failed while writing a response, unlikely to succeed,
        // log the error and return, ignoring the exception
        logger.warn(jettyRequest.getMethod() + " " + jettyRequest.getRequestURI() + " :: connection IO Error sending response, reason: " + abandon, abandon);
    }


    /**
     * All three connection handlers share ioExceptionCount, so timeouts, resets and EOFs cannot be
     * told apart in statistics.
     */
    protected void handleSocketTimeoutException(Request jettyRequest, SocketTimeoutException abandon) {
        if (statsOn) {
            ioExceptionCount.incrementAndGet();
        }
        // connection failed while writing a response, unlikely to succeed,
        // log the error and return, ignoring the exception
        logger.warn(jettyRequest.getMethod() + " " + jettyRequest.getRequestURI() + " :: connection timeout Error sending response, reason: " + abandon, abandon);
    }


    /**
     * Submission methods get a 400 carrying the marshaler's message, since the body came from the
     * client. Other methods get a 500, with the message shown only when debug logging is on.
     */
    protected void handleMarshalerException(Request jettyRequest, HttpServletResponse response, StopWatch timer, MarshalerException mimeError) throws IOException {
        String reportedError = mimeError.getMessage(); // returned for submissions, otherwise only in debug mode
        logger.warn(jettyRequest.getMethod() + " " + jettyRequest.getRequestURI() + " :: submission Error, reason: " + mimeError, mimeError);
        if (Methods.safeValueOf(jettyRequest.getMethod()).supportsSubmission()) {
            if (statsOn) {
                submissionExceptionCount.incrementAndGet();
            }
            send(jettyRequest, response).badRequest(reportedError);
        } else {
            if (!logger.isDebugEnabled()) {
                reportedError = "Unexpected internal error";
            }
            send(jettyRequest, response).internalError(reportedError);
        }
        completeRequest(jettyRequest, response, timer);
    }


    /**
     * Used verbatim as the Allow header, and searched by substring in isSupported to decide which
     * method counters are reported.
     */
    protected abstract String getSupportedMethods();


    protected void handlePatch(String target, HttpServletRequest request, HttpServletResponse response) throws IOException {
        send(request, response).notAllowed();
    }


    protected void handleOptions(String target, HttpServletRequest request, HttpServletResponse response) throws IOException {
        String opts = getSupportedMethods();
        // TRACE is appended only when it is enabled and not already listed; for example "GET,POST"
        // becomes "GET,POST,TRACE".
        if (traceEnabled() && !opts.contains("TRACE")) {
            opts += ",TRACE";
        }
        response.setHeader("Allow", opts);
        send(request, response).noContent();
    }


    protected void handleHead(String target, HttpServletRequest request, HttpServletResponse response) throws IOException {
        send(request, response).notAllowed();
    }


    protected void handleTrace(String target, HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (traceEnabled()) {
            // Echoes the request back through HttpTraceMarshaler with status OK.
            send(request, response).marshaled(new HttpTraceMarshaler(), Code.SUCCESS_OK, request);
        } else {
            send(request, response).notAllowed();
        }
    }


    protected void handleDelete(String target, HttpServletRequest request, HttpServletResponse response) throws IOException {
        send(request, response).notAllowed();
    }


    protected void handlePut(String target, HttpServletRequest request, HttpServletResponse response) throws IOException {
        send(request, response).notAllowed();
    }


    protected void handlePost(String target, HttpServletRequest request, HttpServletResponse response) throws IOException {
        send(request, response).notAllowed();
    }


    /**
     * GET defaults to not found, while the other methods default to not allowed.
     */
    protected void handleGet(String target, HttpServletRequest request, HttpServletResponse response) throws IOException {
        send(request, response).notFound();
    }


    /**
     * Returns true when a sub-handler took the request, and false when this handler must answer it
     * itself.
     */
    protected boolean delegate(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException {
        AbstractHandler handler = null;
        Matcher matcher = null;

        if (logger.isTraceEnabled()) {
            logger.trace(baseRequest.getMethod() + " " + baseRequest.getRequestURI() + " :: [" + this.getClass().getSimpleName() + "] checking for a Handler that matches: [" + target + "]");
        }

        // support nested handlers if they follow the rule: {parentPath}( + subPath)*
        for (int i = delegateRules.length - 1; i >= 0; i--) {
            matcher = delegateRules[i].matcher(target);
            if (matcher.lookingAt()) {
                handler = delegates[i];
                break;
            }
        }

        // Example: rule "/?users(\Z|[/?#])" on target "/users/42" matches "/users/", so the
        // sub-handler receives "42"; on "/users" the whole target matches and it receives "".
        if (null != handler) {
            // found a handler to process the target, let the sub-handler do the processing...
            // modify the request sent to the sub-handler by using a new target that is parameterized based on the matched values

            String newPath = target.substring(matcher.end());

            if (logger.isTraceEnabled()) {
                logger.trace("URI [" + target + "] matched by Handler [" + handler.getClass().getSimpleName() + "] with remaining Path [" + newPath + "]");
            }

            try {
                // ServletException is wrapped so that callers only have to deal with IOException.
                handler.handle(newPath, baseRequest, request, response);
            } catch (ServletException e) {
                throw new IOException(e);
            }
        }

        return (null != handler);
    }


    /**
     * All work is skipped unless request logging is at info, because building HttpRequest and the
     * line costs something on every request.
     */
    protected void logRequest(Request request) {
        if (requestLog.isInfoEnabled()) {
            HttpRequest read = this.read(request);
            StringBuilder log = new StringBuilder();
            log.append(read.method()).append(" ").append(read.url());

            String q = request.getQueryString();
            if (null != q && 0 != q.length()) {
                log.append("?").append(q);
            }

            log
                    .append(" :: port=").append(request.getLocalPort())
                    .append(", handler=").append(this.getClass().getSimpleName())
                    .append(", origin=").append(read.remoteAddress())
                    .append(", agent=").append(read.agent());

            // Subclass hook that appends extra fields before the line is written.
            logRequestContext(log, request);

            requestLog.info(log.toString());

            if (requestLog.isTraceEnabled()) {
                requestLog.trace("\n" + read);
            }
        }
    }


    protected void completeRequest(Request request, HttpServletResponse response, StopWatch timer) {
        // The cast requires Jetty's Response; getReason below relies on the same cast.
        int status = ((Response) response).getStatus();

        // A status outside 100 to 599 is marked handled but skips latency counting and logging.
        if (status < 100 || status >= 600) {
            // invalid status, mark as handled without statistics or logging
            request.setHandled(true);
            return;
        }

        // The buckets are nested: 300 ms increments targetCount and slowCount but not vslowCount,
        // and 1200 ms increments all three.
        if (statsOn) {
            timer.stop();
            if (timer.elapsedTime() > TARGET_RESPONSE) {
                this.targetCount.incrementAndGet();
                if (timer.elapsedTime() > SLOW_RESPONSE) {
                    this.slowCount.incrementAndGet();
                    if (timer.elapsedTime() > VSLOW_RESPONSE) {
                        this.vslowCount.incrementAndGet();
                    }
                }
            }
        }

        // A line is built when the request is very slow, info logging is on, or the status is 5xx
        // or a 4xx other than 404. For example, a 404 at 50 ms with info off logs nothing, while a
        // 403 is logged.
        if ((timer.elapsedTime() > VSLOW_RESPONSE) || responseLog.isInfoEnabled() || 500 <= status || (400 <= status && 404 != status)) {

            StringBuilder log = new StringBuilder();

            try {

                log.append(request.getMethod()).append(" ").append(request.getRequestURI());

                String q = request.getQueryString();
                if (null != q && 0 != q.length()) {
                    log.append("?").append(q);
                }

                log.append(" :: ");
                if (response instanceof Response) {
                    log.append("status=").append(status);
                }

                // Falls back to the Code constant's name when no reason phrase was set on the
                // response.
                String reason = ((Response) response).getReason();
                if (null == reason) {
                    reason = Code.valueOf(status).name();
                }

                log
                        .append(", reason=").append(reason)
                        .append(", handler=").append(this.getClass().getSimpleName())
                        .append(", cost=").append(timer.toString()).append(" msec")
                        .append(", origin=").append(this.read(request).remoteAddress());

                // 403 and 404 get the ordinary request context hook; other 4xx and 5xx statuses
                // get the error context hook.
                if (400 <= status && status != 404 && status != 403) {
                    logErrorContext(log, request);
                } else {
                    logRequestContext(log, request);
                }

            } catch (Exception e) {
                // we have no idea where in the log statement errors happen, so just catch everything...
                logger.error(e);
            }

            // Same conditions as above without the info switch, so routine responses go to info
            // and failing or very slow ones go to warn.
            if ((timer.elapsedTime() > VSLOW_RESPONSE) || (500 <= status) || (400 <= status && 404 != status)) {
                responseLog.warn(log.toString());
            } else {
                responseLog.info(log.toString());
            }
        }

        // Marks Jetty's request handled so that enclosing handlers stop processing it.
        request.setHandled(true);
    }


    /**
     * Empty hook; subclasses append request details to the log line.
     */
    protected void logRequestContext(StringBuilder log, Request request) {
    }


    /**
     * Empty hook; subclasses append details to log lines for error statuses.
     */
    protected void logErrorContext(StringBuilder log, Request request) {
    }


    /**
     * Example: resourceName "users" yields "/?users(\Z|[/?#])". The name is inserted unescaped, so
     * any regex characters in it take effect.
     */
    public ChainedHandler addHandlerForSegment(AbstractHandler handler, String resourceName) {
        return addHandler(handler, Pattern.compile(OPTIONAL_SLASH + resourceName + TRAILING_SLASH));
    }


    /**
     * Root expressions map to ROOT_HANDLER, expressions containing regex characters compile as
     * they are, and plain paths are converted by convertPathToPattern.
     */
    public ChainedHandler addHandler(AbstractHandler handler, String pathExpression) {
        if (isRootPath(pathExpression)) {
            return addHandler(handler, ROOT_HANDLER);
        } else if (isRegextPath(pathExpression)) {
            return addHandler(handler, Pattern.compile(pathExpression));
        } else {
            return addHandler(handler, convertPathToPattern(pathExpression));
        }
    }


    protected boolean isRootPath(String path) {
        String expression = path.trim();
        return "/".equals(expression) || "".equals(expression) || OPTIONAL_SLASH.equals(expression);
    }


    private boolean isRegextPath(String path) {
        return IS_REGEX_PATH.matcher(path).find();
    }


    /**
     * Example: "/api/v1.0/" becomes "/?api/v1\.0(\Z|[/?#])". The leading and trailing slashes are
     * dropped, the dot is escaped, and then both wrappers are added.
     */
    private Pattern convertPathToPattern(String path) {
        StringBuilder builder = new StringBuilder(path.length() + 8);

        // every path should start with an optional slash segment
        builder.append(OPTIONAL_SLASH);

        // for each part of the path, make sure dots are escaped and then append the character
        char next = 0;
        for (int i = 0; i < path.length(); i++) {
            next = path.charAt(i);
            // Only the first and last characters are tested, so in "//a" the second slash is kept.
            if ((0 == i || path.length() - 1 == i) && '/' == next) {
                // skip leading or trailing slashes
                continue;
            } else if ('.' == next) {
                builder.append("\\.");
            } else {
                builder.append(next);
            }
        }

        // add end of line as a path segment delimiter
        builder.append(TRAILING_SLASH);

        return Pattern.compile(builder.toString());
    }


    /**
     * Both arrays are copied one element longer and swapped in, so lists returned earlier by
     * listSubHandlers keep showing the old array. The new handler receives the context and server
     * at once, because setServiceContext and setServer reach only handlers registered at the time
     * they run.
     */
    public ChainedHandler addHandler(AbstractHandler handler, Pattern pattern) {
        if (logger.isInfoEnabled()) {
            logger.info(this.getClass().getSimpleName() + " registering URI Handler [" + handler.getClass().getSimpleName() + "] for pattern: '" + pattern + "'");
        }

        AbstractHandler[] expanded = new AbstractHandler[delegates.length + 1];
        System.arraycopy(delegates, 0, expanded, 0, delegates.length);
        expanded[delegates.length] = handler;
        delegates = expanded;

        final Pattern[] expandedRules = new Pattern[delegateRules.length + 1];
        System.arraycopy(delegateRules, 0, expandedRules, 0, delegateRules.length);
        expandedRules[delegateRules.length] = pattern;
        delegateRules = expandedRules;

        if ((handler instanceof ChainedHandler) && null != getServiceContext()) {
            ((ChainedHandler) handler).setServiceContext(getServiceContext());
        }

        // pass on the server if one is already set
        if (null != getServer()) {
            handler.setServer(this.getServer());
        }

        return this;
    }


    /**
     * The returned list is a fixed-size view over the current array.
     */
    public Collection<AbstractHandler> listSubHandlers() {
        if (null == delegates || 0 == delegates.length) {
            return Collections.emptyList();
        } else {
            return Arrays.asList(delegates);
        }
    }


    // ----------------------------- jetty lifecycle control -----------------------------


    @Override
    public void doStart() throws Exception {
        super.doStart();

        if (null == getServiceContext()) {
            logger.warn("Handler: " + this.getClass().getCanonicalName() + " has not been configured with access to the sessionContext");
        } else {
            // When a context exists, this read replaces any earlier enableTrace call, with false
            // as the default.
            enableTrace = getServiceContext().getConfiguration().getBooleanProperty("http.trace", false);
        }

        for (int i = 0; i < delegates.length; i++) {
            // ChainedHandler delegates get doStart called directly, which starts their own
            // children recursively; other handlers go through the lifecycle start.
            if (delegates[i] instanceof ChainedHandler) {
                ((ChainedHandler) delegates[i]).doStart();
            } else {
                delegates[i].start();
            }
        }
    }


    @Override
    public void doStop() throws Exception {
        // Children stop before this handler, the reverse of the order in doStart.
        for (int i = 0; i < delegates.length; i++) {
            if (delegates[i] instanceof ChainedHandler) {
                ((ChainedHandler) delegates[i]).doStop();
            } else {
                delegates[i].stop();
            }
        }
        super.doStop();
    }


    // ----------------------------- ChainedHandler Utilities -----------------------------


    protected HttpRequest read(HttpServletRequest request) {
        return new HttpRequest(getServiceContext(), request);
    }


    protected HttpRequestStream readStream(HttpServletRequest request) {
        return new HttpRequestStream(getServiceContext(), request);
    }


    /**
     * A "callback" query parameter selects a JSONP response; every other request gets a plain
     * HttpResponse.
     */
    protected HttpResponse send(HttpServletRequest request, HttpServletResponse response) {
        if (null != read(request).fromQuery("callback")) {
            return new JsonpResponse(getServiceContext(), request, response);
        }
        return new HttpResponse(getServiceContext(), request, response);
    }


    // ----------------------------- Statistics Management -----------------------------


    @Override
    public boolean statisticsOn() {
        return statsOn;
    }


    @Override
    public void statisticsOn(boolean flag) {
        if (logger.isDebugEnabled()) {
            logger.debug(this.getClass().getName() + " statistics: " + flag);
        }
        // Counters reset only when the flag actually changes, so setting the same value again
        // keeps the counts.
        if (statsOn != flag) {
            if (logger.isDebugEnabled()) {
                logger.debug(this.getClass().getName() + " resetting statistics...");
            }
            getCount.set(0);
            postCount.set(0);
            putCount.set(0);
            patchCount.set(0);
            deleteCount.set(0);
            headCount.set(0);
            traceCount.set(0);
            optionsCount.set(0);
            targetCount.set(0);
            slowCount.set(0);
            vslowCount.set(0);

            ioExceptionCount.set(0);
            submissionExceptionCount.set(0);
        }
        statsOn = flag;
    }


    @Override
    public List<Stat> statistics() {
        // Nothing is returned while statistics are off, and only non-zero counters are reported.
        // Method counters also need isSupported, while TRACE needs traceEnabled instead.
        ArrayList<Stat> stats = new ArrayList<Stat>(15);
        if (statsOn) {
            if (isSupported(Methods.GET) && 0 < getCount.get()) {
                stats.add(new IntegerStat(this.statisticsGroup(), STATS_GET, getCount.get()));
            }
            if (isSupported(Methods.POST) && 0 < postCount.get()) {
                stats.add(new IntegerStat(this.statisticsGroup(), STATS_POST, postCount.get()));
            }
            if (isSupported(Methods.PUT) && 0 < putCount.get()) {
                stats.add(new IntegerStat(this.statisticsGroup(), STATS_PUT, putCount.get()));
            }
            if (isSupported(Methods.PATCH) && 0 < patchCount.get()) {
                stats.add(new IntegerStat(this.statisticsGroup(), STATS_PATCH, patchCount.get()));
            }
            if (isSupported(Methods.DELETE) && 0 < deleteCount.get()) {
                stats.add(new IntegerStat(this.statisticsGroup(), STATS_DELETE, deleteCount.get()));
            }
            if (isSupported(Methods.HEAD) && 0 < headCount.get()) {
                stats.add(new IntegerStat(this.statisticsGroup(), STATS_HEAD, headCount.get()));
            }
            if (traceEnabled() && 0 < traceCount.get()) {
                stats.add(new IntegerStat(this.statisticsGroup(), STATS_TRACE, traceCount.get()));
            }
            if (isSupported(Methods.OPTIONS) && 0 < optionsCount.get()) {
                stats.add(new IntegerStat(this.statisticsGroup(), STATS_OPTIONS, optionsCount.get()));
            }
            if (0 < targetCount.get()) {
                stats.add(new IntegerStat(this.statisticsGroup(), STATS_TARGET_RESPONSE, targetCount.get()));
            }
            if (0 < slowCount.get()) {
                stats.add(new IntegerStat(this.statisticsGroup(), STATS_SLOW_RESPONSE, slowCount.get()));
            }
            if (0 < vslowCount.get()) {
                stats.add(new IntegerStat(this.statisticsGroup(), STATS_VSLOW_RESPONSE, vslowCount.get()));
            }
            if (0 < ioExceptionCount.get()) {
                stats.add(new IntegerStat(this.statisticsGroup(), STATS_IO_EXCEPTIONS, ioExceptionCount.get()));
            }
            if (0 < submissionExceptionCount.get()) {
                stats.add(new IntegerStat(this.statisticsGroup(), STATS_SUBMISSION_EXCEPTIONS, submissionExceptionCount.get()));
            }
        }
        return stats;
    }


    /**
     * this method is in scope of ChainedHandler so that sub-classes can override it
     * to trigger or silence statistics collection based on various criteria
     *
     * @param method to check
     * @return true if method collection/tracking is desired
     */
    protected boolean isSupported(Methods method) {
        // Substring test: "GET,POST" supports POST, and any method name contained anywhere in the
        // string also counts as supported.
        return getSupportedMethods().contains(method.name());
    }


    @Override
    public String statisticsGroup() {
        // The group name is the subclass's simple name in lower case.
        return this.getClass().getSimpleName().toLowerCase();
    }


    @Override
    public String toString() {
        // Renders the handler tree as "pattern -> handler" lines, indented by depth.
        return printTree(new StringBuilder(), 0, new HashSet<Integer>()).toString();
    }


    @Override
    public void setServer(Server server) {
        super.setServer(server);
        // Pushes the server to every registered delegate, not only to ChainedHandlers.
        for (int i = 0; i < this.delegates.length; i++) {
            this.delegates[i].setServer(server);
        }
    }


    protected StringBuilder printTree(StringBuilder buffer, int depth, Set<Integer> visited) {
        String tabs = "";
        for (int i = 0; i < depth; i++) {
            tabs += "\t";
        }

        buffer.append(" ").append(this.getClass().getSimpleName()).append(" {");

        // Identity hash codes record handlers already printed, so a handler reached a second time,
        // or through a cycle, prints " ... " instead of recursing again.
        Integer id = System.identityHashCode(this);
        if (visited.contains(id)) {
            if (delegates.length != 0) {
                buffer.append(" ... ");
            }
        } else {
            // first visit, write the sub handlers
            visited.add(id);
            for (int i = 0; i < this.delegates.length; i++) {
                buffer.append("\n").append(tabs).append("\t");
                buffer.append(this.delegateRules[i]).append(" -> ");

                if (this.delegates[i] instanceof ChainedHandler) {
                    ChainedHandler sub = (ChainedHandler) this.delegates[i];
                    sub.printTree(buffer, depth + 1, visited);
                } else {
                    buffer.append(this.delegates[i].toString());
                }
            }
            if (this.delegates.length != 0) {
                buffer.append("\n").append(tabs);
            }
        }

        buffer.append("}");

        return buffer;
    }
}
