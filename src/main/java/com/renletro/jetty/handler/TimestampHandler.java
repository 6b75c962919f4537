/*
 * Answers GET and HEAD with the server's current time as UTF-8 plain text, one line per date
 * pattern taken from the request's format query option. handleGet builds the body through
 * buildResponse, which asks getDateFormat for the patterns and formats one captured instant with
 * each pattern.
 */
package com.renletro.jetty.handler;

import com.renletro.utils.Property;
import com.renletro.utils.data.mime.MIME;
import com.renletro.utils.http.Code;
import com.renletro.utils.text.DateFormatter;
import com.renletro.utils.uri.URIHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Returns the time and date in terms of the server clock.
 * 
 */
public class TimestampHandler extends ChainedHandler {

    @Override
    protected void handleHead(String target, HttpServletRequest baseRequest, HttpServletResponse response) throws IOException {
    	// HEAD runs the same path as GET, so the body is still built and handed to send.
    	handleGet(target, baseRequest, response);
    }
    
	@Override
	protected void handleGet(String target, HttpServletRequest baseRequest, HttpServletResponse response) throws IOException {
		
		byte[] body = buildResponse(baseRequest);
        send(baseRequest, response).bytes(body, Code.SUCCESS_OK, MIME.TEXT_PLAIN.toContentType());
	}

	/**
	 * Builds the current time and date, one line per requested format.
	 * @param baseRequest
	 */
	protected byte[] buildResponse(HttpServletRequest baseRequest) {
		
		// One Date is captured before the loop so that every line, whatever its pattern, shows the
		// same moment.
		Date now = new Date();
		
		// requested formats, or the default
		String[] formats = getDateFormat(baseRequest);
        
        StringBuilder output = new StringBuilder();
        for (String format : formats)
        	output.append(new DateFormatter(format).format(now)).append("\n");

        byte[] body = null;
        try {
        	// UTF-8 is a charset every Java platform must support, so the platform-default
        	// fallback is not expected to run.
        	body = output.toString().getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e) {
        	body = output.toString().getBytes();
        }
        return body;
	}

	private String[] getDateFormat(HttpServletRequest baseRequest) {
		
		List<Property<?>> params = URIHelper.readQueryString(baseRequest.getQueryString());
		// Only the first parameter named format, matched case-insensitively, is used; any later
		// ones are ignored.
		for (Property<?> param : params) {
			if ("format".equalsIgnoreCase(param.getName())) {
				
				// A Collection value yields one pattern per element, so two patterns give two
				// lines.
				if (param.getValue() instanceof Collection) {
					Collection<String> col = (Collection<String>) param.getValue();
					return col.toArray(new String[col.size()]);
				}
				else
					return new String[] { param.getStringValue() };
			}
		}
		// With no format option, a single default pattern of date then 24-hour time is used.
		return new String[] { "yyyy-MM-dd HH:mm:ss" };
	}

    @Override
    public String getSupportedMethods() {
        return "GET, HEAD, OPTIONS";
    }
}
