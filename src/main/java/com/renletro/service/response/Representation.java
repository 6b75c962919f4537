/*
 * Sets up a service's marshaler factory and picks a marshaler for response data. The constructor
 * registers the service's static directory, loads the marshaler definitions into the inherited
 * store from the service configuration and installs XsltResources as the XSLT factory.
 * getMarshaler chooses a MIME type from the preferred type or the request's Accept value, then
 * looks up a marshaler by that content type and a class taken from the data.
 */
package com.renletro.service.response;

import com.renletro.jetty.HttpRequest;
import com.renletro.service.RESTService;
import com.renletro.service.response.xml.XsltResources;
import com.renletro.utils.app.ConfigurationException;
import com.renletro.utils.data.mime.MIME;
import com.renletro.utils.data.mime.MarshalerConfiguration;
import com.renletro.utils.data.mime.MarshalerFactory;
import com.renletro.utils.data.mime.xml.XsltFactoryConfig;
import com.renletro.utils.io.Marshaler;
import com.renletro.utils.io.ResourceFinder;
import com.renletro.utils.text.Strings;

import java.io.File;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

public class Representation extends MarshalerFactory {

	private XsltResources xsltResources;

	public Representation(RESTService service) throws ConfigurationException {

		this.registerStaticFileDir(service);

		XsltFactoryConfig systemXsltConfig = new XsltFactoryConfig(XsltFactoryConfig.SYSTEM_CONFIG);
		systemXsltConfig.loadProperties(service.getConfiguration());

		MarshalerConfiguration systemMimeConfig = new MarshalerConfiguration(SYSTEM_CONFIG);
		systemMimeConfig.loadProperties(service.getConfiguration());
		// Replaces the inherited store with the definitions built from the SYSTEM_CONFIG
		// properties.
		this.store = systemMimeConfig.createDefinitions();

		this.xsltResources = new XsltResources(service);
		// The same instance fills both fields, so getXsltResources returns the factory actually in
		// use.
		this.xsltFactory = this.xsltResources;
	}

	protected void registerStaticFileDir(RESTService service) {

		File staticDir = service.getStaticDirectory();
		// A null or nonexistent directory is skipped without error.
		if (null != staticDir && staticDir.exists()) {
			ResourceFinder.addResourceDir(staticDir);
		}
	}

	public XsltResources getXsltResources() {
		return this.xsltResources;
	}

	/**
	 * Returns null when data is null, when no MIME type can be chosen, or when no marshaler
	 * matches.
	 */
	public Marshaler getMarshaler(Object data, HttpServletRequest request, MIME preferred) {

		if (null == data) {
			return null;
		}

		Marshaler found = null;
		MIME chosen = this.getOptimumMIME(data, request, preferred);
		if (null == chosen) {
			return null;
		}

		Class<?> clazz = data.getClass();
		// For an array, the lookup uses its first element's class, so String[] {"a"} is looked up
		// as String; an empty array or a null first element keeps the array class.
		if (clazz.isArray()) {
			int length = Array.getLength(data);
			if (0 < length) {
				Object first = Array.get(data, 0);
				if (null != first) {
					clazz = first.getClass();
				}
			}
		}

		found = this.getMarshaler(chosen.toContentType(), clazz);

		// A collection is first looked up by its own class, then by its first element's class, so
		// an ArrayList of Foo tries ArrayList, then Foo.
		if (null == found && (data instanceof Collection)) {

			Collection<?> col = (Collection<?>) data;
			Iterator<?> itr = col.iterator();

			if (itr.hasNext()) {
				Object first = itr.next();
				if (null != first) {
					found = this.getMarshaler(chosen.toContentType(), first.getClass());
				}
			}
		}

		return found;
	}

	/**
	 * Keeps preferred only when it is non-null, supportsAcceptAny() is true and the
	 * BROWSER_ACCEPT_OVERRIDE parameter is absent or empty; otherwise the type parsed from
	 * accepts() is used, which may be null.
	 */
	private MIME getOptimumMIME(Object data, HttpServletRequest request, MIME preferred) {

		HttpRequest http = new HttpRequest(null, request);
		String requested = http.accepts();

		MIME chosen = preferred;
		// use the requested type unless the preferred one may stand in for an accept-any request
		if (null == preferred || !http.supportsAcceptAny()
				|| null != Strings.emptyToNull(request.getParameter(HttpRequest.BROWSER_ACCEPT_OVERRIDE))) {
			chosen = MIME.fromString(requested);
		}

		return chosen;
	}
}
