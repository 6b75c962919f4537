package com.renletro.jetty.handler;

import com.renletro.error.UserReport;
import com.renletro.error.UserReportCollection;
import com.renletro.error.UserReportFilter;
import com.renletro.jetty.HttpResponse;
import com.renletro.service.RESTService;
import com.renletro.service.Service;
import com.renletro.service.ServiceStatus;
import com.renletro.service.response.Representation;
import com.renletro.service.xml.ServiceStatusWriter;
import com.renletro.service.xml.UserReportCollectionWriter;
import com.renletro.utils.Property;
import com.renletro.utils.PropertySet;
import com.renletro.utils.data.constraints.IsLike;
import com.renletro.utils.data.mime.MIME;
import com.renletro.utils.http.Code;
import com.renletro.utils.http.Headers;
import com.renletro.utils.io.Marshaler;
import com.renletro.utils.monitor.Stat;
import com.renletro.utils.monitor.StatLabel;
import com.renletro.utils.text.ArrayFormatter;
import com.renletro.utils.text.Strings;
import com.renletro.utils.uri.URIHelper;
import com.renletro.utils.xml.ToXML;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Serves service status, statistics and user reports under the status resource, and accepts a POST
 * to the statistics resource that switches statistics collection on or off.
 */
public class StatusHandler extends ChainedHandler {

	private static Logger logger = LogManager.getLogger(StatusHandler.class);
	
	// filters
	public static final String FILTER_ON_REPORTS = "reports";
	public static final String FILTER_ON_STATISTICS = "statistics";
	public static final String FILTER_ON_CATEGORIES = "categories";
	public static final String FILTER_ON_CAT = "cat";
	public static final String FILTER_ON_SOURCE = "source";
	public static final String FILTER_ON_SRC = "src";
	public static final String FILTER_ON_CODE = "code";
	
	public static final String BASE_URI = "status";
	
	// query options
	public static final String QUERY_OPTION_PROPERTY = "property";
	
	private Service.Status serviceStatus;
	private UserReportCollection reports;
	
	/**
	 * The reports map is set only when the status is a ServiceStatus; otherwise it stays null and
	 * report lookups fall back to the status's report list.
	 */
	public StatusHandler(RESTService service) {
		serviceStatus = service.status();
		if (serviceStatus instanceof ServiceStatus) {
			reports = ((ServiceStatus) serviceStatus).getReportsCollection();
		}
	}

	@Override
	protected void handlePost(String remainingPath, HttpServletRequest baseRequest,	HttpServletResponse response)	throws IOException {
		
		String resource = URIHelper.buildURI(remainingPath);
		if (FILTER_ON_STATISTICS.equalsIgnoreCase(resource)) {
			
			String attached = null;
			// Only a non-empty text/plain body is read, in the charset named in the Content-Type
			// header, or UTF-8 when none is named.
			if (0 != baseRequest.getContentLength() && MIME.TEXT_PLAIN.isContentType(baseRequest.getContentType())) {
				ServletInputStream input = baseRequest.getInputStream();
				String encoding = Headers.getCharsetName(baseRequest.getContentType());
				Reader reader = new InputStreamReader(input, null == encoding ? "UTF-8" : encoding);
				char[] characters = new char[512];
				// A single read of at most 512 characters, so a longer body is cut short and a
				// body split across reads may be only partly seen.
				int size = reader.read(characters);
				attached = size < 0 ? "" : String.copyValueOf(characters, 0, size);
			}
			
			// if we were provided content
			if (null != attached && 0 != attached.length()) {
				// The index marks where "statistics" starts, so "statistics=true" can be parsed
				// from the rest of the body.
				int index = attached.indexOf(FILTER_ON_STATISTICS);
				Boolean action = serviceStatus.statisticsOn();
				// When "statistics" is absent the body must be a bare boolean such as "true"; with
				// index -1 the second test is always true.
				if (-1 == index && FILTER_ON_STATISTICS.length() > index + 2) {
					// all we have is the statistics boolean value
					action =  Strings.readAsStrictBoolean(attached);
				}
				else {
					// may be a combination: statistics=true
					String[] values = Strings.split(attached.substring(index), " ");
					// Only the first space-separated token after "statistics" is used, split on
					// '=' into name and value.
					if (null != values && 0 != values.length) {
						
						// values[0] now contains statistics=true or statistics="true"
						values = Strings.splitPair(values[0], "=");
						// A quoted value such as "true" is unquoted before the strict boolean
						// parse.
						if (Strings.isQuoted(values[1])) {
							values[1] = Strings.stripQuotes(values[1]);
						}
						// A value that does not parse leaves action null, which turns into a bad
						// request below.
						action = Strings.readAsStrictBoolean(values[1]);
					}
				}
				
				// was a valid request
				if (null != action) {

					// now take action if action is different to current stats status
					if (action.booleanValue() != serviceStatus.statisticsOn()) {
						
						// change statistics status
						serviceStatus.statisticsOn(action.booleanValue());
					}
					
					// return response to provide feedback
					send(baseRequest, response).bytes(Strings.encodeAsUTF8("statistics=" + action),
							Code.SUCCESS_OK, MIME.TEXT_PLAIN.toUTF8ContentType());
					
					
				}
				else
					send(baseRequest, response).badRequest("Resource missing or cannot be read, expecting statistics resource");
			}
			else
				send(baseRequest, response).badRequest("Resource missing or cannot be read, expecting text/* or application/xml");
		}
		else
			send(baseRequest, response).notFound();
	}

	
	/**
	 * A trailing file type such as ".xml" on the path picks the response MIME type, and the
	 * "properties" query option filters statistics or report properties.
	 */
	@Override
	public void handleGet(String remainingPath, HttpServletRequest baseRequest, HttpServletResponse response) throws IOException {
		
		// Null when the query has no "properties" key; otherwise a comma-split list of names.
		String[] properties = readStringListFromQuery("properties",  baseRequest.getQueryString());

		if (null != remainingPath) {
			// determine mime type requested: e.g. ann.html, ann.xml or /
			int dot = remainingPath.lastIndexOf('.');
			// The type is taken from the whole path, so an unknown suffix leaves the path
			// unchanged.
			MIME mime = ( -1 != dot ? MIME.fromString(remainingPath) : null);
			if (null != mime) {
				
				// reset the path sans filetype, set accept attribute and send as bytes
				remainingPath = remainingPath.substring(0, remainingPath.lastIndexOf('.'));
				// The requested type is stored as an "Accept" request attribute so later content
				// negotiation uses it instead of the header.
				baseRequest.setAttribute("Accept", mime.toContentType());
			}
		}
		
		// where no path (just query options) return service statistics or the service summary
		if (null == remainingPath || 0 == remainingPath.length() || (1 == remainingPath.length() && '/' == remainingPath.charAt(0))) {
			
			// if were provided with query options, access to selective statistics
			if (null != properties && 0 != properties.length)
				sendServiceStatistics(baseRequest, response, properties);
			else
				// else return service summary
				sendServiceStatus(baseRequest, response);
		}
		else {
			// we have a path
			String resource = URIHelper.buildURI(remainingPath);
			// A path naming the statistics resource sends statistics even when properties is null,
			// and then sends all of them.
			if (FILTER_ON_STATISTICS.equalsIgnoreCase(resource)) {
				
				sendServiceStatistics(baseRequest, response, properties);
				
			} else if (FILTER_ON_REPORTS.equalsIgnoreCase(resource)) {
				
				sendReportList(baseRequest, response);
				
			} else {
				
				// now look for individual user reports
				LinkedList<String> segments = URIHelper.getPathSegments(remainingPath);
				// Only a path of exactly two segments, "reports/<name>", selects a single report;
				// deeper or shallower paths get not-found.
				if (2 == segments.size() && FILTER_ON_REPORTS.equalsIgnoreCase(segments.getFirst())) {
					sendReport(segments.getLast(), baseRequest, response, properties);
				}
				else {
					send(baseRequest, response).notFound("Unknown resource, cannot find a Status Report or Statistic that matches: " + remainingPath);
				}
			}
		}
	}

	/**
	 * Returns a list of strings taken from a comma delimited list of text available from the given key for the query string.
	 * 
	 * @param key
	 * @param query
	 * @return
	 */
	protected String[] readStringListFromQuery(String key, String query) {
		
		// With query "properties=a,b" and key "properties" this gives {"a","b"}.
		String text = URIHelper.readParamFromQueryString(key, query, "UTF-8");
		if (null == text)
			return null;
		
		return Strings.split(text, ',');
	}
	

	/**
	 * Sends the current service status.
	 */
	private void sendServiceStatus(HttpServletRequest baseRequest, HttpServletResponse response) throws IOException {

		// The level check avoids building the debug message when debug logging is off.
		if (logger.isDebugEnabled())
			logger.debug("processing request for service status summary");
		
		//
		// if client wants lightweight representation, we return the summary statistics
		//
		if (MIME.APPLICATION_PROPERTIES == read(baseRequest).accepts(MIME.APPLICATION_XML)) {
			// This sorted list is not used; sendServiceStatistics fetches and sorts the statistics
			// again.
			List<Stat> stats = serviceStatus.statistics();
			Collections.sort(stats);
			sendServiceStatistics(baseRequest, response, null);
		}
		else {
			//
			// if client wants full details of status, we generate an xml document of the status
			//
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			
			// get xslt
			byte[] header = getXSLHeader("service-status");
			// The XSLT header goes before the XML body so browsers can render it with a
			// stylesheet.
			if (null != header)
				output.write(header);
			
			// write status to xml
			ServiceStatusWriter writer = new ServiceStatusWriter(baseRequest.getRequestURI());
			writer.write(serviceStatus, output);
			
			// send xml service status report
			send(baseRequest, response).bytes(output.toByteArray(), Code.SUCCESS_OK, MIME.APPLICATION_XML.toContentType());
		}
	}

	
	/**
	 * Sends details of the identified report.
	 * 
	 * 
	 * @param resource The name of a report.
	 * @param baseRequest
	 * @param response
	 */
	private void sendReport(String resource, HttpServletRequest baseRequest, HttpServletResponse response, String[] properties) throws IOException {
		
		if (logger.isDebugEnabled())
			logger.debug("processing request for service status resource: " + resource);
		
		UserReport report = findReport(resource);
		if (null != report) {
			
			// A "properties" option always returns report properties, whatever media type the
			// client accepts.
			if (null != properties && 0 != properties.length) {
				// if report has properties, then 'properties' option supported for the report.
				
				report.getProperties();
				sendReportProperties(properties, baseRequest, response, report);
			}
			else if (MIME.APPLICATION_PROPERTIES == read(baseRequest).accepts(null)) {
				
				sendReportProperties(properties, baseRequest, response, report);
				
			} else {
			
				// check for any query options to filter the report
				UserReportFilter[] filters = readEntryFilters(baseRequest);
				// Filters only apply when no "properties" option is given and the client has not
				// asked for properties output.
				if (null == filters || 0 == filters.length) {
					send(baseRequest, response).representation(report, Code.SUCCESS_OK, MIME.APPLICATION_XML);
				}
				else {
					// send back a filtered list of user report entries
					sendFilteredLogs(baseRequest, response, report, filters);
				}
			}
		}
		else {
			send(baseRequest, response).notFound("Unknown resource, cannot find Status Report: " + resource);
		}
	}

	/**
	 * Sends back the properties of the report, filtered by the given names where provided.
	 * 
	 * @param baseRequest
	 * @param response
	 * @param report
	 * @throws IOException 
	 */
	private void sendReportProperties(String[] properties, HttpServletRequest baseRequest, HttpServletResponse response, UserReport report) throws IOException {
		
		// if properties present in response, then extract as properties and return to client
		PropertySet set = report.getProperties();
		// Each property is wrapped as a StatLabel so report properties share the output and
		// filtering used for statistics.
		List<Stat> copy = new ArrayList<Stat>();
		for (Property<?> p : set)
			copy.add(new StatLabel(p.getName(), p.getStringValue()));
		
		//
		// send with filtering, where provided
		//
		sendProperties(baseRequest, response, copy, properties);
	}
	
	/**
	 * Returns null where no filters specified, or a array of filters that allow just log entries of 
	 * a specific category, source and log descriptions to be extracted.
	 * 
	 * @param baseRequest The client request to read.
	 * @return May return a list of filters that should be applied to the response.
	 */
	private UserReportFilter[] readEntryFilters(HttpServletRequest baseRequest) {
		
		// Query keys other than cat/categories, code and src/source are ignored.
		List<UserReportFilter> filters = new ArrayList<UserReportFilter>();
		
		if (null != baseRequest.getQueryString() && 0 != baseRequest.getQueryString().length()) {
			
			List<Property<?>> params = URIHelper.readQueryString(baseRequest.getQueryString());
			for (Property<?> parameter : params) {
				
				// ensure property not selector option
				if (FILTER_ON_CAT.equalsIgnoreCase(parameter.getName()) || FILTER_ON_CATEGORIES.equalsIgnoreCase(parameter.getName())) {
					
					// A create method can return null, so the array may hold null entries.
					filters.add(createCategoriesFilter(parameter));
				}
				else if (FILTER_ON_CODE.equalsIgnoreCase(parameter.getName())) {
					
					// expects a comma separate list of integer codes
					filters.add(createCodesFilter(parameter));
				}
				else if (FILTER_ON_SRC.equalsIgnoreCase(parameter.getName()) || FILTER_ON_SOURCE.equalsIgnoreCase(parameter.getName())) {
					
					// expects a comma separate list of source labels
					filters.add(createSourceFilter(parameter));
					
				}
				// else ignore invalid query string options
			}
		}
		
		// An empty list becomes null, so callers treat "no filters" as null rather than an empty
		// array.
		return filters.isEmpty() ? null : filters.toArray(new UserReportFilter[filters.size()]);
	}


	private UserReportFilter createCategoriesFilter(Property<?> parameter) {
		
		String[] values = Strings.split(parameter.getStringValue(), ',');
		UserReport.Category[] cats = UserReport.Category.valuesOf(values);
		// Returns null when no value names a known category.
		if (0 != cats.length) {
			return new UserReportFilter.CategoryFilter(cats);
		}
		
		return null;
	}


	private UserReportFilter createCodesFilter(Property<?> parameter) {
		
		String[] values = Strings.split(parameter.getStringValue(), ',');
		// Null unless the first value is numeric.
		if (0 == values.length || !Strings.isNumber(values[0]))
			return null;
		
		int[] codes = new int[values.length];
		// A later non-number gives null too, as the first one does; "5,x,7" is no code filter.
		try {
			for (int i = 0; i < codes.length; i++)
				codes[i] = Integer.parseInt(values[i]);
			
		} catch (NumberFormatException e) {
			return null;
		}
		
		return new UserReportFilter.CodeFilter(codes);
	}

	
	private UserReportFilter createSourceFilter(Property<?> parameter) {
		
		String[] values = Strings.split(parameter.getStringValue(), ',');
		// Null unless the first source label is non-empty.
		if (0 == values.length || null == Strings.emptyToNull(values[0]))
			return null;
		
		return new UserReportFilter.SourceFilter(values);
	}


	private void sendFilteredLogs(HttpServletRequest baseRequest, HttpServletResponse response, UserReport report, UserReportFilter[] filters) throws IOException {
		
		UserReport filtered = report.filter(filters);
		// No report entries after filtering gives 204 No Content, not an empty document.
		if (null == filtered || filtered.isEmpty())
			send(baseRequest, response).noContent();
		else
			send(baseRequest, response).representation(filtered, Code.SUCCESS_OK, MIME.APPLICATION_XML);
	}

	// send back set of matched properties
	private void sendProperties(HttpServletRequest baseRequest, HttpServletResponse response, List<Stat> props, String[] filters) throws IOException {

		// filter, where provided
		props = filter(props, filters);
		// A single match is sent on its own, and several matches are sent as a list.
		if (!props.isEmpty()) {
			
			if (props.size() == 1)
				send(baseRequest, response).representation(props.get(0), Code.SUCCESS_OK, MIME.APPLICATION_XML);
			else
				send(baseRequest, response).representation(props, Code.SUCCESS_OK, MIME.APPLICATION_XML);
		}
		else {
			
			// When filters is null and the list is empty, this formats a null array.
			String msg = "Unknown resource, cannot find '" + ArrayFormatter.DEFAULT.format(filters);
			send(baseRequest, response).notFound(msg);
		}
	}
	
	/**
	 * Removes all items from the given list that match none of the group of expressions.
	 * 
	 * Matching is done on the fully qualified name.
	 * 
	 * @param stats
	 * @param filters
	 * @return
	 */
	private List<Stat> filter(List<Stat> stats, String[] filters) {
		
		// With no filters the same list is returned unchanged; otherwise it is changed in place,
		// so callers must pass a list they own.
		if (null == filters || 0 == filters.length)
			return stats;
		
		IsLike[] tests = new IsLike[filters.length];
		for (int j = 0; j < filters.length; j++) {
			tests[j] = new IsLike(filters[j]);
		}
		
		// The loop runs backwards so that removing an entry does not shift the ones still to be
		// checked.
		for (int i = stats.size() - 1; i >= 0; i--) {
			
			boolean keep = false;
			for (int j = 0; j < tests.length; j++) {
				// A stat is kept if its qualified name matches any one expression.
				if (tests[j].allow(stats.get(i).qname())) {
					keep = true;
					break;
				}
			}
			
			if (!keep)
				stats.remove(i);
		}
		return stats;
	}
	
	private UserReport findReport(String resource) {
		
		// The reports map is searched first, then the status's report list.
		UserReport report = findInReportsMap(resource);
		if (null == report)
			report = findinReportsList(resource);
		
		return report;
	}


	/**
	 * Attempts to locate a report matching the resource from the list of user reports of the service status.
	 * Matching is not case sensitive. Where the resource string is found as a prefix to one of the report names,
	 * and is marked by a '.' before the file type - then this also counts as a match and the report returned.
	 * 
	 * @param resource
	 */
	private UserReport findinReportsList(String resource) {
		
		UserReport report = null;
		
		if (null == serviceStatus)
			return report;
		
		resource = resource.toLowerCase();
		
		Collection<UserReport> list = serviceStatus.listUserReports();
		for (UserReport candidate : list) {
			
			String name = candidate.getName().toLowerCase();
			// A resource "errors" matches a report named "errors.xml": it is a prefix ending just
			// before the last '.'.
			if (name.equals(resource) || (name.startsWith(resource) && resource.length() == name.lastIndexOf('.'))) {
				report = candidate;
				break;
			}
		}
		
		return report;
	}


	/**
	 * Attempts to locate a report matching the resource from the {@link ServiceStatus#getReportsCollection()}.
	 * Matching is not case sensitive. Where the resource string is found as a prefix to one of the report keys,
	 * and is marked by a '.' before the file type - then this also counts as a match and the report returned.
	 * 
	 * @param resource
	 */
	private UserReport findInReportsMap(String resource) {
		
		UserReport report = null;
		
		if (null == reports)
			return report;
		
		resource = resource.toLowerCase();
		
		// This exact lookup uses the lowercased resource, so it finds only keys stored in lower
		// case.
		report = reports.get(resource);
		if (null == report) {

			for (Map.Entry<String, UserReport> entry : reports.entrySet()) {
				
				String name = entry.getKey().toLowerCase();
				// The '.' position comes from the original key, but the lowercased name has the
				// same length, so the match is unchanged.
				if (name.startsWith(resource) && resource.length() == entry.getKey().lastIndexOf('.')) {
					
					report = entry.getValue();
					break;
				}
			}
		}
		
		return report;
	}
	
	private void sendReportList(HttpServletRequest baseRequest, HttpServletResponse response) throws IOException {

		if (logger.isDebugEnabled())
			logger.debug("processing request for list of service reports");
		
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		
		// get xslt
		byte[] header = getXSLHeader("user-reports");
		if (null != header)
			output.write(header);

		UserReportCollectionWriter writer = new UserReportCollectionWriter();
		writer.write(serviceStatus.listUserReports(), output);

		send(baseRequest, response).bytes(output.toByteArray(), Code.SUCCESS_OK,  MIME.APPLICATION_XML.toContentType());
	}
	
	
	/**
	 * A null filter sends every statistic, sorted.
	 */
	private void sendServiceStatistics(HttpServletRequest baseRequest, HttpServletResponse response, String[] filter) throws IOException {

		if (logger.isDebugEnabled())
			logger.debug("processing request for service statistics");
		
		List<Stat> stats = serviceStatus.statistics();
		Collections.sort(stats);
		
		//
		// send with filtering, where provided
		//
		sendProperties(baseRequest, response, stats, filter);
	}

	
	protected byte[] getXSLHeader(String name) {
		
		// A header registered under the name is used first, then the default header; the result
		// may still be null.
		Representation mimeHandler = getServiceContext().getRepresentation();
		byte[] header = mimeHandler.getXsltResources().getXsltHeaderLine(name);
		if (null == header)
			header = mimeHandler.getXsltResources().getDefaultXsltHeaderLine();

		return header;
	}

	protected byte[] getXSLHeader(ToXML data) {
		
		Representation mimeHandler = getServiceContext().getRepresentation();
		byte[] header = mimeHandler.getXsltResources().getXsltHeaderLine(data);
		if (null == header)
			header = mimeHandler.getXsltResources().getDefaultXsltHeaderLine();

		return header;
	}
	
	@Override
	public String getSupportedMethods() {
		return "GET, POST, HEAD, OPTIONS";
	}
	
	/*
	 * Enables XSLT header to be injected when mime type is APP_XML. We determine
	 * the type of data being returned and pick from a known list of XSLT stylesheets.
	 */
	@Override
	protected HttpResponse send(HttpServletRequest request, HttpServletResponse response) {

		// Each send builds a new response that puts an XSLT header before any ToXML payload
		// written as application/xml.
		return new HttpResponse(getServiceContext(), request, response) {

			@Override
			protected void injectPayloadHeader(Object payload, Marshaler marshaler, OutputStream stream) throws IOException {
	        	
				// if a toXML class, put an XSLT header at the top of the data if mime type = xml
	        	if (payload instanceof ToXML && marshaler.getOutputMIME() == MIME.APPLICATION_XML) {
	        		
	        		// Other payload types and output formats get no header.
	        		byte[] header = StatusHandler.this.getXSLHeader((ToXML) payload);
	        		if (null != header) {
	        			stream.write(header);
	        		}
	        	}
			}
		};
	}

}
