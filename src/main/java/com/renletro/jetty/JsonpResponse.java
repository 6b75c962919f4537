package com.renletro.jetty;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.service.RESTServiceContext;
import com.renletro.utils.data.mime.MIME;
import com.renletro.utils.http.Code;
import com.renletro.utils.http.ErrorResponse;
import com.renletro.utils.http.Response;
import com.renletro.utils.io.Marshaler;
import com.renletro.utils.io.MarshalerException;
import com.renletro.utils.json.ToJSON;
import com.renletro.utils.microformats.Link;
import com.renletro.utils.monitor.StopWatch;
import com.renletro.utils.text.Strings;
import com.renletro.utils.xml.ToXML;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Factory-like construct for generating JSONP responses from a given application request.
 */
public class JsonpResponse
extends HttpResponse
{
  /**
   * UTF-8 bytes written around the marshalled payload, giving callback(payload).
   */
  private static final byte[] OPEN_ARGS  = "(".getBytes(Strings.UTF8_CHARACTERSET);
  private static final byte[] CLOSE_ARGS = ")".getBytes(Strings.UTF8_CHARACTERSET);
  private final String callback;
  
  /**
   * Create a response factory for a request directed toward a RESTService.
   * @param context context of the RESTService
   * @param request request to be fulfilled
   * @param response response to that request
   */
  public JsonpResponse(final RESTServiceContext context, final HttpServletRequest request, final HttpServletResponse response)
  {
    super(context, request, response);
    final String requested = request.getParameter("callback");
    // keep only characters valid in a script function reference
    this.callback = (null == requested) ? null : requested.replaceAll("[^\\w$.\\[\\]]", "");
  }


  @Override
  protected void injectPayloadHeader(Object payload,Marshaler marshaler, OutputStream stream) throws IOException
  {
    // Without a callback parameter the payload is written as plain JSON.
    if (null != this.callback)
    {
      stream.write(this.callback.getBytes(Strings.UTF8_CHARACTERSET));
      stream.write(OPEN_ARGS);
    }
  }


  @Override
  protected void injectPayloadFooter(Object payload,Marshaler marshaler,OutputStream stream) throws IOException
  {
    if (null != this.callback) stream.write(CLOSE_ARGS);
  }


  /**
  * 304 responses are not used for JSONP responses, so this never reports one.
  */
  @Override
  protected boolean is304Response(Object payload) throws IOException
  {
    return (false);
  }


  
  @Override
  public void xml(final Code code, final String message, final ToXML source) throws IOException
  {
      if (source instanceof ToJSON)
      {
          json(code, message, (ToJSON) source);
      }
      else
      {
          // cannot convert using any internal method, return an Accept error
          status(Code.CLIENT_ERROR_ACCEPT_NOT_SUPPORTED);
      }
  }


  /**
   * Returns the status as a JSON payload within a success (HTTP 200) response.
   * @param code status code to report
   */
  @Override
  public HttpResponse status(final Code code)
  {
		// Every status reply carries the API version header when the context has a version.
		if ((null != this.getServiceContext()) && (null != this.getServiceContext().getVersion()))
		{
			this.response.addHeader("X-API-Version", this.getServiceContext().getVersion());
		}

    try
    {
        if (code.isFailure())
        {
	        // JSONP replies always use HTTP 200; the real code travels in the JSON body so a
	        // script-tag client can read it.
	        json(Code.SUCCESS_OK, code.name(), new ErrorResponse(code.name(), code));
        }
        else
        {
	        json(Code.SUCCESS_OK, code.name(), new Response(code));
        }

        return (this);
    }
    catch (final IOException connection)
    {
        throw new RenletroRuntimeException(connection);
    }
  }
  @Override
  public HttpResponse status(final Code code, String message)
  {
		if ((null != this.getServiceContext()) && (null != this.getServiceContext().getVersion()))
		{
			this.response.addHeader("X-API-Version", this.getServiceContext().getVersion());
		}

    // Messages over 1024 characters are swapped for the code name, since the message is also used
    // as the HTTP reason phrase. A null message throws NullPointerException.
    if (HttpRequest.MAX_REASON_PHRASE < message.length())
    {
    	logger.warn("Error message "+message+" length exceeds max allowed value for HTTP response Reason-Phrase");
    	message = code.name();
    }
    
    try
    {
        if (code.isFailure())
        {
	        json(Code.SUCCESS_OK, message, new ErrorResponse(message, code));
        }
        else
        {
	        json(Code.SUCCESS_OK, message, new Response(code));
        }

        return (this);
    }
    catch (final IOException connection)
    {
        throw new RenletroRuntimeException(connection);
    }
  }


  // JSONP responses wrap the JSON marshalled data within a call to the requested callback function
  
  
	@Override
	public void chunked(final Marshaler marshaler, final Code code, final String message, final Object backingResource)
	throws IOException, MarshalerException
	{
	    // fool the flow of this response to avoid computing the content length--it won't be used!
	    this.response.setStatusWithReason(Code.SUCCESS_OK.value(), message);
	    this.response.setContentType(MIME.APPLICATION_JSON.toContentType());
	    this.response.setHeader("Transfer-Encoding", "chunked");
	    // add additional resource items to respond with
	    this.writeCommonMetadata(backingResource);
	    
	    OutputStream out = this.response.getOutputStream();
	    if (null != out)
	    {
	        StopWatch timer = new StopWatch().start();
	        try
	        {
	        	injectPayloadHeader(backingResource, marshaler, out);
	        	marshaler.marshal(backingResource, out);
	        	injectPayloadFooter(backingResource, marshaler, out);
	        	out.flush();
	        }
	        finally
	        {
	          timer.stop();
	          // Writes slower than 250 ms are logged as warnings.
	          if (timer.elapsedTime() > 250.0)
	          {
	            logger.warn("{} {} :: slow CHUNKED response, cost={} msec", 
	                new Object[] { this.request.getMethod(), this.request.getRequestURI(), timer }
	            );
	          }
	        }
	    }
	}
  
	/**
	* Marshal the resource into a buffered JSONP payload and return it within a success (HTTP 200) response.
	*/
  @Override
	public void marshaled(final Marshaler marshaler, final Code code, final String message, final Object backingResource) 
	throws IOException, MarshalerException
	{
		this.response.setStatusWithReason(Code.SUCCESS_OK.value(), message);
		this.response.setContentType(MIME.APPLICATION_JSON.toContentType());

		// add additional resource items to respond with
		this.writeCommonMetadata(backingResource);

		// The whole payload is buffered first so the content length is known before any bytes are
		// sent.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        injectPayloadHeader(backingResource, marshaler, buffer);
		marshaler.marshal(backingResource, buffer);
        injectPayloadFooter(backingResource, marshaler, buffer);
		this.response.setContentLength(buffer.size());
		OutputStream out = this.response.getOutputStream();
		if (null != out)
	    {
	        StopWatch timer = new StopWatch().start();
	        try
	        {
	        	out.write(buffer.toByteArray());
	        	out.flush();
	        }
	        finally
	        {
	          timer.stop();
	          if (timer.elapsedTime() > 250.0)
	          {
	            logger.warn("{} {} :: slow response cost={} msec", 
	                new Object[] { this.request.getMethod(), this.request.getRequestURI(), timer }                    
	            );
	          }
	        }
	    }
	}

	/**
	* Report that the requested object has not been modified, as a status payload within a
	* success (HTTP 200) response.
	*/
    @Override
	public void notModifiedSince(final Object status) throws IOException
	{
	    status(Code.SUCCESS_NOT_MODIFIED_SINCE);
	}

	/**
	* Report a no content status as a payload within a success (HTTP 200) response.
	*/
	@Override
	public void noContent() throws IOException
	{
	    status(Code.SUCCESS_NO_CONTENT);
	}

	@Override
	public void noContent(String reason) throws IOException
	{
	    status(Code.SUCCESS_NO_CONTENT, reason);
	}

	/**
	* Return a success (HTTP 200) response.
	*/
	@Override
	public void success() throws IOException
	{
	    status(Code.SUCCESS_OK);
	}

	@Override
	public void success(String reason) throws IOException
	{
	    status(Code.SUCCESS_OK, reason);
	}

    
  
	@Override
	public void created() throws IOException
	{
	    status(Code.SUCCESS_CREATED);
	}

	@Override
	public void created(String reason) throws IOException
	{
	    status(Code.SUCCESS_CREATED, reason);
	}

	@Override
	public void accepted() throws IOException
	{
	    status(Code.SUCCESS_ACCEPTED);
	}

	@Override
	public void accepted(String reason) throws IOException
	{
	    status(Code.SUCCESS_ACCEPTED, reason);
	}


  @Override
  public void notAllowed() throws IOException
  {
      status(Code.CLIENT_ERROR_METHOD_NOT_ALLOWED);
  }
  @Override
  public void notFound() throws IOException
  {
      status(Code.CLIENT_ERROR_NOT_FOUND);
  }

  
  @Override
  public void forbidden() throws IOException
  {
      status(Code.CLIENT_ERROR_FORBIDDEN);
  }
  
  
  @Override
  public void retryWith(final String message) throws IOException
  {
      status(Code.CLIENT_ERROR_RETRY_WITH, message);
  }


  @Override
  public void badRequest() throws IOException
	{
	    status(Code.CLIENT_ERROR_BAD_REQUEST);
	}


	@Override
	public void internalError() throws IOException
	{
	    status(Code.SERVER_ERROR_INTERNAL);
	}
    
    
	@Override
	public void notAllowed(String reason) throws IOException
	{
	    status(Code.CLIENT_ERROR_METHOD_NOT_ALLOWED, reason);
	}

	@Override
	public void notFound(String reason) throws IOException
	{
	    status(Code.CLIENT_ERROR_NOT_FOUND, reason);
	}

	@Override
	public void forbidden(String reason) throws IOException
	{
	    status(Code.CLIENT_ERROR_FORBIDDEN, reason);
	}

	@Override
	public void badRequest(String reason) throws IOException
	{
	    status(Code.CLIENT_ERROR_BAD_REQUEST, reason);
	}


	@Override
	public void internalError(Exception error) throws IOException
	{
	    // Like the other error helpers, the 500 travels in the JSON body of a 200.
	    json(Code.SUCCESS_OK, new ErrorResponse(error));
	}
    
    
	@Override
	public void internalError(String reason) throws IOException
	{
	    status(Code.SERVER_ERROR_INTERNAL, reason);
	}

    
	/**
	* Return a redirection as a payload within a success (HTTP 200) response.
	* @param target target URI of the redirection
	* @param reason reason for the redirection
	*/
	@Override
	public void redirect(final String target, final String reason) throws IOException
	{
	    Response result = null;
	    // need to find the appropriate redirect code to send
	    if (this.request.getProtocol().equals("HTTP/1.1"))
	    {
	        result = new Response(Code.REDIRECTION_FOUND_USE_ALT, target);
	    }
	    else
	    {
	        result = new Response(Code.REDIRECTION_FOUND_USE_OLD, target);
	    }
	    result.addLink(new Link().href(target).rel("Location"));
	    json(Code.SUCCESS_OK, reason, result);
	}
	
	
	/**
	* Return a redirection as a payload within a success (HTTP 200) response.
	* @param target target URI of the redirection
	*/
	@Override
	public void redirect(String target) throws IOException
	{
	    redirect(target, Code.REDIRECTION_FOUND_USE_ALT.name());
	}


}
