/*
 * Wraps a servlet request and turns its headers, cookies, query string and path into typed answers
 * for REST handlers: content negotiation, encodings, caching and compression hints, session,
 * locale and application identity, and date ranges. Each method reads the wrapped request on
 * demand and caches nothing, so results always follow the live request. Most lookups try several
 * sources in a fixed order: a query parameter first, then the URI, then a header, then a
 * service-level default from the RESTServiceContext. Date parameters go through one dispatcher per
 * result type, which sends a value to date-part, keyword or numeric parsing and returns NONE or
 * null when nothing usable is found.
 */
package com.renletro.jetty;

import com.renletro.service.RESTServiceContext;
import com.renletro.utils.data.DateDimension;
import com.renletro.utils.data.DatePart;
import com.renletro.utils.data.DateTimeDimension;
import com.renletro.utils.data.LocalDateRange;
import com.renletro.utils.data.LocalDateTimeRange;
import com.renletro.utils.data.mime.MIME;
import com.renletro.utils.http.Headers;
import com.renletro.utils.http.Range;
import com.renletro.utils.http.tasks.SimpleHttpRequestTask;
import com.renletro.utils.text.DateFormatter;
import com.renletro.utils.text.Strings;
import com.renletro.utils.uri.URIHelper;

import java.io.IOException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.server.Request;
import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * HTTP request
 *
 */
public class HttpRequest {

  // Logging
  private static final Logger logger = LogManager.getLogger(HttpRequest.class);

  public static final String  SESSION_ID = "session";
  public static final String  LOCALE_ID = "locale";
  public static final String  QUERY_APPLICATION_ID  = "app";
  public static final String  HEADER_APPLICATION_ID = "X-APP-ID";
  public static final String  HEADER_X_REAL_IP = "X-Real-IP";
  /**
   * Sentinel for "no number". Integer.MIN_VALUE is used because a real query value is unlikely to
   * equal it, so parsers can mark unparsed slots with it and intFromQuery can return it.
   */
  public static final int     NaN = Integer.MIN_VALUE;
  public static final int     DEFAULT_SSL_PORT = 443;
  public static final String  DEFAULT_ACCEPT = SimpleHttpRequestTask.DEFAULT_ACCEPT;
  /**
   * Query parameter that overrides the Accept header in both accepts methods, so a browser link
   * can ask for a given format.
   */
  public static final String  BROWSER_ACCEPT_OVERRIDE = "http-accept";
  public static final String  BROWSER_ENCODE_OVERRIDE = "http-encode";

  private static final DateTimeZone   GMT                = DateTimeZone.forID("GMT");
  /**
   * Pinned to English so day and month names stay English whatever the JVM default locale is;
   * toDateString adds the zone suffix itself.
   */
  private static DateTimeFormatter    DATETIME_FORMATTER = DateTimeFormat.forPattern("EEE, dd MMM yyyy HH:mm:ss").withLocale(Locale.ENGLISH);
  /**
   * Used only to parse If-Modified-Since in lastModifiedSince.
   */
  private static DateFormatter        DATE_FORMATTER     = DateFormatter.HTTP_TIMESTAMP;

  /**
   * Converts to GMT before printing, so an instant at 14:30:00 in a UTC+2 zone prints with
   * 12:30:00 followed by " GMT".
   */
  public static String toDateString(DateTime input) {
    DateTime gmt = input.withZone(GMT);
    String   ts  = DATETIME_FORMATTER.print(gmt);

    return ts + " GMT";
  }

  public static final int   MAX_HEADER_LENGTH = 4096;
  public static final int   MAX_REASON_PHRASE = 1024;

  private static final String PARAM_VALUE_LATEST      = "latest";
  private static final String PARAM_VALUE_TODAY       = "today";
  private static final String PARAM_VALUE_THIS_WEEK   = "thisweek";
  private static final String PARAM_VALUE_THIS_MONTH  = "thismonth";
  private static final String PARAM_VALUE_THIS_YEAR   = "thisyear";
  private static final String PARAM_VALUE_LAST_WEEK   = "lastweek";
  private static final String PARAM_VALUE_LAST_MONTH  = "lastmonth";
  private static final String PARAM_VALUE_LAST_YEAR   = "lastyear";
  private static final String PARAM_VALUE_ALL         = "all";

  protected final RESTServiceContext  serviceContext;
  protected final HttpServletRequest  request;

  /**
   * Both fields are kept as given; the wrapper adds no state of its own.
   */
  public HttpRequest(RESTServiceContext context, HttpServletRequest request) {
    this.serviceContext = context;
    this.request        = request;
  }

  /**
   * Returns null both when the header is absent and when it cannot be parsed; the parse failure is
   * only logged at warn level, so callers treat a bad header like a missing one.
   */
  public DateTime lastModifiedSince() throws IOException {
    DateTime  ts = null;
    String    tsHeader = request.getHeader("If-Modified-Since");

    if (null != tsHeader) {
      try {
        Date  d = DATE_FORMATTER.parse(tsHeader);

        ts = new DateTime(d.getTime());
      } catch (ParseException e) {
        logger.warn(request.getMethod() + " " + request.getRequestURI() + " :: invalid use of " + "If-Modified-Since" +
                    " header: " + e);
      }
    }

    return ts;
  }

  /**
   * Resolution order: the query override, then a MIME type recognised from the request URI, then
   * the Accept header. An Accept containing the wildcard type, an absent header, or a header
   * yielding no options all give back the preferred type.
   */
  public MIME accepts(MIME preferred) {
    MIME  output = null;
    String  accept = request.getParameter(BROWSER_ACCEPT_OVERRIDE);

    if (null != accept) {
      output = MIME.fromString(accept);

      if (null != output) {
        return output;
      }
    }

    // When this is null, output enters the loop below as null, so the loop keeps the first option
    // MIME.fromString recognises.
    output = MIME.fromString(request.getRequestURI());

    if (null != output) {
      return output;
    }

    accept = request.getHeader("Accept");

    if (null != accept && !accept.contains(MIME.ANY.toContentType())) {
      List<String>  options = Headers.listPreferredMimeTypes(accept);

      if (options.isEmpty()) {
        return preferred;
      }

      // The preferred type wins as soon as it appears among the options; otherwise the first
      // recognised option is returned. If no option is recognised, the result is null rather than
      // preferred.
      for (String mime : options) {
        if (preferred.toContentType().equals(mime)) {
          return preferred;
        }

        if (null == output) {
          output = MIME.fromString(mime);
        }
      }

      return output;
    }

    return preferred;
  }

  public String url() {
    return request.getRequestURI();
  }

  public LinkedList<String> urlSegments() {
    return URIHelper.getPathSegments(request.getRequestURI());
  }

  public String lastURLSegment() {
    return URIHelper.getLastSegment(request.getRequestURI());
  }

  public String firstURLSegment() {
    return URIHelper.getFirstSegment(request.getRequestURI());
  }

  public String agent() {
    return request.getHeader("User-Agent");
  }

  public String host() {
    return request.getHeader("Host");
  }

  /**
   * Takes the host from the Referer header and falls back to the host configured on the service
   * context when no host can be read from it.
   */
  public String publicDNS() {
    String  host = URIHelper.getHost(referrer());

    if (null == host) {
      host = getServiceContext().getHost();
    }

    return host;
  }

  public String authorization() {
    return request.getHeader("Authorization");
  }

  public String referrer() {
    return request.getHeader("Referer");
  }

  /**
   * Builds on encoding(), which never returns null, so null here means only that the name is
   * illegal or unsupported; Charset.forName signals both with subclasses of
   * IllegalArgumentException.
   */
  public Charset charSet() {
    String  encoding = encoding();

    if (null != encoding) {
      try {
        return Charset.forName(encoding);
      } catch (IllegalArgumentException unknown) {
        return null;
      }
    }

    return null;
  }

  public String contentType() {
    return request.getContentType();
  }

  public String origin() {
    return request.getHeader("Origin");
  }

  public Methods method() {
    return Methods.safeValueOf(request.getMethod());
  }

  /**
   * String form of the negotiation: it returns the raw override value, a type recognised from the
   * URI, or the first entry of the parsed Accept list. It falls back to the wildcard type rather
   * than to any preferred type.
   */
  public String accepts() {
    MIME    mime = null;
    String  accept = request.getParameter(BROWSER_ACCEPT_OVERRIDE);

    if (!Strings.isNull(accept)) {
      // An unencoded '+' in a query value decodes as a space, so "application/atom+xml" arrives as
      // "application/atom xml" and is restored here.
      if (-1 != accept.indexOf(' ')) {
        // A '+' that arrived decoded as a space
        accept = accept.replace(' ', '+');
      }

      return accept;
    }

    mime = MIME.fromString(request.getRequestURI());

    if (null != mime) {
      return mime.toContentType();
    }

    accept = request.getHeader("Accept");

    if (null != accept && !accept.contains(MIME.ANY.toContentType())) {
      List<String>  options = Headers.listPreferredMimeTypes(accept);

      if (!options.isEmpty()) {
        return options.get(0);
      }

      return MIME.ANY.toContentType();
    }

    return MIME.ANY.toContentType();
  }

  /**
   * Order: the request's character encoding, then the charset parameter of Content-Type, then
   * "UTF-8". Empty strings count as absent at both steps.
   */
  public String encoding() {
    if (null == Strings.emptyToNull(request.getCharacterEncoding())) {
      String enc = Headers.getCharsetName(request.getContentType());

      if (null == Strings.emptyToNull(enc)) {
        return "UTF-8";
      }
      else
        return enc;
    }
    else
      return request.getCharacterEncoding();
  }

  /**
   * A range given in the query string takes precedence; the Range header is consulted only when
   * none can be built from the query.
   */
  public Range range() {
    String  query = request.getQueryString();
    Range   range = Range.fromParameterString(query);

    if (null == range) {
      range = Range.fromHeaderValue(request.getHeader("Range"));
    }

    return range;
  }

  /**
   * A missing or empty Accept header counts as accepting anything.
   */
  public boolean supportsAcceptAny() {
    String  accept = request.getHeader("Accept");

    return null == Strings.emptyToNull(accept)
                    ? true
                    : accept.contains(MIME.ANY.toContentType());
  }

  /**
   * Deflate is reported only when Accept-Encoding mentions it and isIE() is false, so Microsoft
   * agents never get deflated output from this check.
   */
  public boolean supportsDeflate() {
    boolean deflate;
    String  encoding = request.getHeader("Accept-Encoding");

    deflate = null == Strings.emptyToNull(encoding)
                    ? false
                    : encoding.contains("deflate");

    if (deflate) {
      return !isIE();
    }

    return false;
  }

  /**
   * We assume MSIE and .NET CLR mean a Microsoft Browser. This is a little too simplified.
   *
   * @return true if the agent is a Microsoft browser
   */
  public boolean isIE() {
    String  agent = request.getHeader("User-Agent");

    return null != agent && (agent.contains("MSIE") || agent.contains(".NET CLR"));
  }

  /**
   * True when the Authorization header contains "HMAC" anywhere in its value; the signature itself
   * is not checked here.
   */
  public boolean isSigned() {
    String  auth = authorization();

    if (null != auth) {
      return auth.contains("HMAC");
    }

    return false;
  }

  /**
   * Returns the first cookie named "session". Without one, it reads a "session" query parameter,
   * which may also be null.
   */
  public String sessionId() {
    Cookie[]  cookies = request.getCookies();

    if (null != cookies) {
      for (Cookie cookie : cookies) {
        if (SESSION_ID.equals(cookie.getName())) {
          if (logger.isTraceEnabled()) {
            logger.trace(request.getMethod() + " " + request.getRequestURI() + " :: Session Cookie " + cookie.getValue() + " set");
          }

          return cookie.getValue();
        }
      }
    }

    if (logger.isTraceEnabled()) {
      logger.trace(request.getMethod() + " " + request.getRequestURI() + " :: Session Cookie not set");
    }

    // Fall back to a session passed via query
    return URIHelper.readParamFromQueryString(SESSION_ID, request.getQueryString(), "UTF-8");
  }

  /**
   * Order: "app" query parameter, X-APP-ID header, first segment of the Referer's relative path,
   * then the service name. Empty values from the first two sources are skipped.
   */
  public String applicationId() {
    String  application = URIHelper.readParamFromQueryString(QUERY_APPLICATION_ID, request.getQueryString(), "UTF-8");

    if (null != Strings.emptyToNull(application)) {
      return application;
    }

    application = request.getHeader(HEADER_APPLICATION_ID);

    if (null != Strings.emptyToNull(application)) {
      return application;
    }

    // It might be passed via the referer page url. i.e., ../index.html#/app-id/...
    String  referer = URIHelper.toRelativePath(request.getHeader("Referer"));

    if (null != referer) {
      // This can be just a hash reference or a relative path. Both come down to the first segment.
      application = Strings.emptyToNull(URIHelper.getFirstSegment(referer));
    }

    // A first segment containing a dot, such as "index.html", is taken as a file name rather than
    // an application id, so the service name is used instead.
    if (null != application && -1 == application.indexOf('.')) {
      return application;
    }
    else {
      // Otherwise fall back to the service name
      return getServiceContext().getName();
    }
  }

  private RESTServiceContext getServiceContext() {
    return serviceContext;
  }

  /**
   * Unlike sessionId there is no query fallback; null means no locale cookie was sent.
   */
  public String localeId() {
    Cookie[]  cookies = request.getCookies();

    if (null != cookies) {
      for (Cookie cookie : cookies) {
        if (LOCALE_ID.equals(cookie.getName())) {
          if (logger.isTraceEnabled()) {
            logger.trace(request.getMethod() + " " + request.getRequestURI() + " :: Locale Cookie " + cookie.getValue() + " set");
          }

          return cookie.getValue();
        }
      }
    }

    if (logger.isTraceEnabled()) {
      logger.trace(request.getMethod() + " " + request.getRequestURI() + " :: Locale Cookie not set");
    }
    // Locale Cookie isn't mandatory.
    return null;
  }

  /**
   * Checks every Cache-Control header line separately, so a no-cache directive in any one of them
   * makes this true.
   */
  public boolean isNoCache() {
    Enumeration<?>  cacheControl = request.getHeaders("Cache-Control");

    if (null != cacheControl) {
      while (cacheControl.hasMoreElements()) {
        Object  header = cacheControl.nextElement();

        if (null != header && Headers.isNoCache(header.toString())) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Prefers the X-Real-IP header over the socket's peer address. The header value is returned as
   * sent, without any format check.
   */
  public String remoteAddress() {
    String  ip = request.getHeader(HEADER_X_REAL_IP);

    if (null != ip) {
      return ip;
    }

    return request.getRemoteAddr();
  }

  public boolean hasParameter(String name) {
    String  query = request.getQueryString();

    return URIHelper.hasParameter(name, query, "UTF-8");
  }

  /**
   * Values rejected by Strings.isNull come back as null, so callers cannot tell an empty parameter
   * from a missing one.
   */
  public String fromQuery(String key) {
    String  query = request.getQueryString();
    String  text  = URIHelper.readParamFromQueryString(key, query, "UTF-8");

    if (!Strings.isNull(text)) {
      return text;
    }

    return null;
  }

  /**
   * Assumes comma-separated list
   * @param key the query parameter key
   * @return list identifiers
   */
  public String[] listFromQuery(String key) {
    // "3,5,8" gives three strings; an absent parameter gives null rather than an empty array.
    String  text = fromQuery(key);

    if (null == text) {
      return null;
    }

    return Strings.split(text, ",");
  }

  /**
   * Dispatch order matters: date-part syntax is tested first, then a leading letter marks a
   * keyword, and anything else is read as a comma-separated list of numbers. Null is returned only
   * when the parameter is absent.
   */
  public LocalDateTimeRange dateTimeRangeFromQuery(String paramName) {
    LocalDateTimeRange  range;
    String              query = fromQuery(paramName);

    if (null == query) {
      return null;
    }

    if (DatePart.isDatePart(query)) {
      range = readAsDateTimePart(query);
    }
    // Named date range?
    else if (Character.isAlphabetic(query.charAt(0))) {
      range = keywordDateTimeRange(query);
    }
    else {
      range = asDateTimeDimension(query);
    }

    logger.debug("Interpreted date-time range query parameter '{}' as '{}'", query, range);

    return range;
  }

  /**
   * With a single value, the end of the range is the current date-time id. The range is built only
   * when both ids pass the sanity check; otherwise NONE is returned.
   */
  private LocalDateTimeRange asDateTimeDimension(String query) {
    LocalDateTimeRange  range = LocalDateTimeRange.NONE;
    long[]              dates = readAsLongList(query);

    if (null == dates) {
      return range; // No reasonable date can be established
    }

    if (dates.length == 1) {
      long[]    padded = new long[2];

      padded[0] = dates[0];
      padded[1] = DateTimeDimension.toTimeId(new LocalDateTime());

      // This is below the current time. We must have been given an offset
      if (0l > padded[0]) {
        DateTime  current = new DateTime();
        DateTime  past    = current.plusDays((int) padded[0]);

        // Want as a dimension
        padded[0] = DateDimension.toDateId(past);
      }

      dates = padded;
    }

    // Let's make sure we only create a range for valid inputs
    if (DateTimeDimension.isSaneDateTime(dates[0]) && DateTimeDimension.isSaneDateTime(dates[1])) {
      range = new LocalDateTimeRange(new DateTimeDimension(dates[0]).toLocalDateTime(),
                                     new DateTimeDimension(dates[1]).toLocalDateTime());
    }

    return range;
  }

  /**
   * Returns null when the last character is not a date-part code, whereas readAsDatePart returns
   * NONE in that case. A prefix that does not parse leaves adjustBy at 0, so start and end both
   * fall on the current time.
   */
  private LocalDateTimeRange readAsDateTimePart(String shift) {
    DatePart  part  = DatePart.fromCode(shift.charAt(shift.length() - 1));

    if (null == part) {
      return null;
    }

    int       adjustBy = 0;

    try {
      adjustBy = Integer.parseInt(shift.substring(0, shift.length() - 1));
    } catch (NumberFormatException fail) {
      // Log but return 0
      logger.warn("Invalid date part: '" + shift + "' : " + fail);
    }

    // The range ends now and starts at the time DatePart.adjust derives from it; a prefix of -3
    // passes -3 to adjust.
    DateTime  end   = new DateTime();
    DateTime  start = part.adjust(end, adjustBy);

    return new LocalDateTimeRange(start, end);
  }

  /**
   * Keywords are matched case-insensitively. This switch has no "latest" case, so that keyword and
   * any unknown word give NONE here.
   */
  private LocalDateTimeRange keywordDateTimeRange(String query) {
    LocalDateTimeRange  range;
    String              keyword = query.toLowerCase();
    DateTime            now     = new DateTime();

    switch (keyword) {
      case PARAM_VALUE_THIS_MONTH : {
        range = new LocalDateTimeRange(now.withDayOfMonth(1), now);
        break;
      }
      case PARAM_VALUE_LAST_MONTH : {
        // Day 1 of the previous month up to the day before day 1 of this month; with now on day
        // 15, that spans the whole previous month.
        range = new LocalDateTimeRange(now.minusMonths(1).withDayOfMonth(1), now.withDayOfMonth(1).minusDays(1));
        break;
      }
      case PARAM_VALUE_THIS_WEEK : {
        range = new LocalDateTimeRange(now.withDayOfWeek(DateTimeConstants.MONDAY), now);
        break;
      }
      case PARAM_VALUE_LAST_WEEK : {
        // Joda weeks run Monday to Sunday, so this spans the full previous week with the current
        // time of day.
        range = new LocalDateTimeRange(now.minusWeeks(1).withDayOfWeek(DateTimeConstants.MONDAY), now.minusWeeks(1).withDayOfWeek(DateTimeConstants.SUNDAY));
        break;
      }
      case PARAM_VALUE_THIS_YEAR  : {
        range = new LocalDateTimeRange(now.withDayOfYear(1), now);
        break;
      }
      case PARAM_VALUE_LAST_YEAR : {
        range = new LocalDateTimeRange(now.minusYears(1).withDayOfYear(1), now.withDayOfYear(1).minusDays(1));
        break;
      }
      case PARAM_VALUE_TODAY : {
        // Both ends are the current instant; any widening to whole days depends on how
        // LocalDateTimeRange treats them.
        range = new LocalDateTimeRange(now, now);
        break;
      }
      case PARAM_VALUE_ALL : {
        range = LocalDateTimeRange.ALL;
        break;
      }
      default : {
        range = LocalDateTimeRange.NONE;
      }
    }

    return range;
  }

  /**
   * Same dispatch as dateTimeRangeFromQuery, but it produces whole-date ranges and also accepts
   * "latest".
   */
  public LocalDateRange dateRangeFromQuery(String paramName) {
    LocalDateRange  range = null;
    String          query = fromQuery(paramName);

    if (null == query) {
      return null;
    }

    if (DatePart.isDatePart(query)) {
      range = readAsDatePart(query);
    }
    // Named date range?
    else if (Character.isAlphabetic(query.charAt(0))) {
      range = keywordDateRange(query);
    }
    else {
      range = asDateDimension(query);
    }

    logger.debug("Interpreted date range query parameter '{}' as '{}'", query, range);

    return range;
  }

  /**
   * A single value becomes the start and today's date id becomes the end. A negative single value
   * is a day offset, so "-7" yields a range from seven days ago to today.
   */
  private LocalDateRange asDateDimension(String query) {
    LocalDateRange  range = LocalDateRange.NONE;
    int[]           dates = readAsIntegerList(query);

    if (null == dates) {
      return range; // No reasonable date can be established
    }

    if (dates.length == 1) {
      int[]   padded = new int[2];

      padded[0] = dates[0];
      padded[1] = DateDimension.toDateId(new LocalDateTime());

      // This is below the current time. We must have been given an offset
      if (0l > padded[0]) {
        DateTime  current = new DateTime();
        DateTime  past    = current.plusDays(padded[0]);

        // Want as a dimension
        padded[0] = DateDimension.toDateId(past);
      }

      dates = padded;
    }

    // Let's make sure we only create a range for valid inputs
    if (DateDimension.isSaneDate(dates[0]) && DateDimension.isSaneDate(dates[1])) {
      range = new LocalDateRange(new DateDimension(dates[0]), new DateDimension(dates[1]));
    }

    return range;
  }

  private LocalDateRange keywordDateRange(String query) {
    LocalDateRange  range;
    String          keyword = query.toLowerCase();
    DateTime        now     = new DateTime();

    switch (keyword) {
      // "latest" delegates to getLatestRange, which subclasses can override.
      case PARAM_VALUE_LATEST     : {
        range = getLatestRange();
        break;
      }
      case PARAM_VALUE_THIS_MONTH : {
        range = new LocalDateRange(now.withDayOfMonth(1), now);
        break;
      }
      case PARAM_VALUE_LAST_MONTH : {
        range = new LocalDateRange(now.minusMonths(1).withDayOfMonth(1), now.withDayOfMonth(1).minusDays(1));
        break;
      }
      case PARAM_VALUE_THIS_WEEK : {
        range = new LocalDateRange(now.withDayOfWeek(DateTimeConstants.MONDAY), now);
        break;
      }
      case PARAM_VALUE_LAST_WEEK : {
        range = new LocalDateRange(now.minusWeeks(1).withDayOfWeek(DateTimeConstants.MONDAY), now.minusWeeks(1).withDayOfWeek(DateTimeConstants.SUNDAY));
        break;
      }
      case PARAM_VALUE_THIS_YEAR  : {
        range = new LocalDateRange(now.withDayOfYear(1), now);
        break;
      }
      case PARAM_VALUE_LAST_YEAR : {
        range = new LocalDateRange(now.minusYears(1).withDayOfYear(1), now.withDayOfYear(1).minusDays(1));
        break;
      }
      case PARAM_VALUE_TODAY : {
        range = new LocalDateRange(now, now);
        break;
      }
      case PARAM_VALUE_ALL : {
        range = LocalDateRange.ALL;
        break;
      }
      default : {
        range = LocalDateRange.NONE;
      }
    }

    return range;
  }

  /**
   * Accepts either a numeric date id that passes the sanity check, or a value starting with '-'
   * and ending in a letter, which is read as a date-part shift and reduced to its earliest date.
   * Anything else yields null.
   */
  public LocalDate dateFromQuery(String paramName) {
    String  query = fromQuery(paramName);

    if (null == query) {
      return null;
    }

    LocalDate date  = null;

    if (Strings.isNumber(query)) {
      try {
        int number = Integer.parseInt(query);

        if (DateDimension.isSaneDate(number)) {
          date = new DateDimension(number).toLocalDate();
        }
      } catch (NumberFormatException e) {
        // Ignore and return null
      }
    }
    // This could be a past date expressed in terms of date part
    else if (query.charAt(0) == '-' && Character.isAlphabetic(query.charAt(query.length() - 1))) {
      LocalDateRange  range = readAsDatePart(query);

      if (null != range) {
        date = range.getEarliestDate();
      }
    }

    return date;
  }

  private LocalDateRange readAsDatePart(String shift) {
    DatePart  part  = DatePart.fromCode(shift.charAt(shift.length() - 1));

    if (null == part) {
      return LocalDateRange.NONE;
    }

    int       adjustBy = 0;

    try {
      adjustBy = Integer.parseInt(shift.substring(0, shift.length() - 1));
    } catch (NumberFormatException fail) {
      // Log but return 0
      logger.warn("Invalid date part: '" + shift + "' : " + fail);
    }

    DateTime  end   = new DateTime();
    DateTime  start = part.adjust(end, adjustBy);

    return new LocalDateRange(start, end);
  }

  private int[] readAsIntegerList(String text) {
    String[]  values = Strings.split(text, ',');
    int[]     integers = new int[values.length];
    int       valid = 0;

    for (int i = 0; i < integers.length; i++) {
      integers[i] = NaN;

      if (Strings.isNumber(values[i])) {
        try {
          integers[valid] = Integer.parseInt(values[i]);
        } catch (NumberFormatException ignore) {
          // Just let it stay NaN
        }
      }

      if (integers[valid] != NaN) {
        valid++;
      }
    }

    if (valid != integers.length && 0 != valid) {
      int[] compact = new int[valid];

      System.arraycopy(integers, 0, compact, 0, valid);
      integers = compact;
    }

    // Null tells callers that no number could be read; asDateDimension maps this to NONE.
    return valid > 0 ? integers : null;
  }

  private long[] readAsLongList(String text) {
    String[]  values = Strings.split(text, ',');
    long[]    longs = new long[values.length];
    int       valid = 0;

    for (int i = 0; i < longs.length; i++) {
      longs[i] = NaN;

      if (Strings.isNumber(values[i])) {
        try {
          longs[valid] = Long.parseLong(values[i]);
        } catch (NumberFormatException ignore) {
          // Just let it stay NaN
        }
      }

      if (longs[valid] != NaN) {
        valid++;
      }
    }

    if (valid != longs.length && 0 != valid) {
      long[] compact = new long[valid];

      System.arraycopy(longs, 0, compact, 0, valid);
      longs = compact;
    }

    return valid > 0 ? longs : null;
  }

  /**
   * Six days back plus today gives a seven-day inclusive range ending today.
   */
  protected LocalDateRange getLatestRange() {
    LocalDate now  = new LocalDate();
    LocalDate then = now.minusDays(6);

    return new LocalDateRange(then, now);
  }

  /**
   * Null when the parameter is absent or when no element parses as a number.
   */
  public int[] intListFromQuery(String key) {
    String  text = fromQuery(key);

    if (null == text) {
      return null;
    }

    return readAsIntegerList(text);
  }

  /**
   * Returns null when absent, but NaN (Integer.MIN_VALUE) when the value is present and not a
   * number, so callers must test for both.
   */
  public Integer intFromQuery(String key) {
    String  text = fromQuery(key);

    if (null == text) {
      return null;
    }

    int id = NaN;

    if (Strings.isNumber(text)) {
      try {
        id = Integer.parseInt(text);
      } catch (NumberFormatException ignore) {
        // Just let it stay NaN
      }
    }

    return id;
  }

  /**
   * Reads the query directly instead of through fromQuery; the default comes back both when the
   * key is absent and when the value does not parse.
   */
  public int intFromQuery(String key, int defaultValue) {
    String  query = request.getQueryString();
    String  text = URIHelper.readParamFromQueryString(key, query, "UTF-8");

    if (null == text) {
      return defaultValue;
    }

    int id = defaultValue;

    if (Strings.isNumber(text)) {
      try {
        id = Integer.parseInt(text);
      } catch (NumberFormatException ignore) {
        // Just let it stay the default
      }
    }

    return id;
  }

  /**
   * Generates a HTTP request string
   *
   * @return request as HTTP string
   */
  @Override
  public String toString() {
    StringBuilder http = new StringBuilder();

    // Request line built from method, path info and protocol, each line ended with CRLF as in
    // HTTP/1.1.
    http.append(request.getMethod()).append(" ").append(request.getPathInfo()).append(" ").append(request.getProtocol()).append('\r').append('\n');

    // A Jetty Request exposes its parsed header fields directly, so repeated headers appear once
    // per field. The generic branch prints getHeader(name), which gives only the first value of
    // each name.
    if (request instanceof Request) {
      for (HttpField field : ((Request) request).getHttpFields()) {
        http.append(field.toString()).append('\r').append('\n');
      }
    }
    else {
      Enumeration<String> names = request.getHeaderNames();
      String              name = null;

      while (names.hasMoreElements()) {
        name = names.nextElement();

        http.append(name).append(": ").append(request.getHeader(name)).append('\r').append('\n');
      }
    }

    return http.toString();
  }

  /**
   * Read cookie. This implementation will return any matching cookie regardless of the value of the path.
   * Consequently it is not ideal for cookies that might have the same name but with different paths.
   *
   * @param name the name for the cookie
   * @return the value of the cookie
   */
  public String cookie(String name) {
    Cookie[]  cookies = request.getCookies();

    if (null != cookies) {
      for (Cookie cookie : cookies) {
        if (name.equals(cookie.getName())) {
          return cookie.getValue();
        }
      }
    }

    return null;
  }

  /**
   * Returns the first cookie with the name whose path URIHelper.isParentAndChild accepts against
   * the given path; the order of candidates is the order getCookies returns them in.
   */
  public String cookie(String name, String path) {
    Cookie[]  cookies = request.getCookies();

    if (null != cookies) {
      for (Cookie cookie : cookies) {
        if (name.equals(cookie.getName()) && URIHelper.isParentAndChild(cookie.getPath(), path)) {
          return cookie.getValue();
        }
      }
    }

    return null;
  }

}
