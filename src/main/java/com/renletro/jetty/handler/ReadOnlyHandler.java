/*
 * Wraps another ChainedHandler so that only methods that Methods marks read-only reach its handle;
 * any other method is offered to the wrapped handler's delegate, and when that returns false the
 * request is logged and answered as not allowed. Exceptions on that path go to the inherited
 * handle*Exception helpers.
 */
package com.renletro.jetty.handler;

import com.renletro.jetty.Methods;
import com.renletro.utils.io.MarshalerException;
import com.renletro.utils.monitor.StopWatch;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

/**
 * Filter to pass <em>read-only</em> method types through and block any other types.
 */
public class ReadOnlyHandler extends ChainedHandler
{
    private final ChainedHandler wrapped;

    public ReadOnlyHandler(ChainedHandler wrap)
    {
        this.wrapped = wrap;
    }

    @Override
    protected String getSupportedMethods()
    {
        return "GET,HEAD,OPTIONS";
    }

    @Override
    public void handle(String target, Request jettyRequest, HttpServletRequest request, HttpServletResponse response)
            throws IOException
    {
        // The timer is used only on the non-read-only path, where completeRequest closes the
        // request with it.
        StopWatch timer = new StopWatch().start();
        // A method name that Methods does not define is UNSUPPORTED, which is not read-only.
        Methods method = Methods.safeValueOf(request.getMethod());
        // Read-only requests skip the catch clauses below, so exceptions from the wrapped handle
        // reach the caller.
        if (method.isReadOnly())
        {
            this.wrapped.handle(target, jettyRequest, request, response);
        }
        else
        {
            try {
                // When delegate returns false the request is rejected here: logged, answered with
                // notAllowed, and completed with the timer.
                if (!this.wrapped.delegate(target, jettyRequest, request, response))
                {
                    logRequest(jettyRequest);
                    send(request, response).notAllowed();
                    completeRequest(jettyRequest, response, timer);
                }
            }
            catch (final MarshalerException mimeError)
            {
                handleMarshalerException(jettyRequest, response, timer, mimeError);
            }
            catch (final SocketTimeoutException abandon)
            {
                handleSocketTimeoutException(jettyRequest, abandon);
            }
            catch (final SocketException abandon)
            {
                handleSocketException(jettyRequest, abandon);
            }
            catch (final EOFException abandon)
            {
                handleEOFException(jettyRequest, abandon);
            }
            catch (final IOException logged)
            {
                handleIOException(logged);
            }
        }
    }
}
