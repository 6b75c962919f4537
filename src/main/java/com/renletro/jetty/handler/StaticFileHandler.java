package com.renletro.jetty.handler;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.service.RESTService;
import com.renletro.service.auth.Session;
import com.renletro.service.auth.SessionContext;
import com.renletro.service.auth.User;
import com.renletro.service.tasks.TaskServices;
import com.renletro.utils.app.ConfigurationException;
import com.renletro.utils.app.SystemContext;
import com.renletro.utils.data.mime.MIME;
import com.renletro.utils.http.Code;
import com.renletro.utils.io.FileCache;
import com.renletro.utils.io.FileState;
import com.renletro.utils.io.LocaleFileResolver;
import com.renletro.utils.io.OnChangeFileCache;
import com.renletro.utils.monitor.IntegerStat;
import com.renletro.utils.monitor.Stat;
import com.renletro.utils.text.DateFormatter;
import com.renletro.utils.text.Strings;
import com.renletro.utils.uri.URIHelper;

import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Deflater;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.server.Request;
import org.joda.time.DateTime;

/**
 * Handler which serves up static content, that is files contained in a 
 * directory configured by the caller when starting the server. the States of 
 * files which have been loaded from the directory are cached and monitored 
 * providing a simple performance enhancement by taking advantage of server 
 * caching relative to the IO resources require to load new static files.
 */
public class StaticFileHandler extends ChainedHandler {
  private static final Logger logger = LogManager.getLogger(StaticFileHandler.class);
  public static final String OPTION_MAX_AGE = SystemContext.getOptionName(StaticFileHandler.class, "max", "age");
  public static final String SESSION_ID = "session";
  public static final String LOCALE_ID = "locale";
  private static final String IMAGES_DIR = "images";
  /** Stats label for number of requests successfully served. */
  public static final String STATS_SUCCESS = "file.requests.served";
  /** Stats label for number of file request failures. */
  public static final String STATS_FAILURE = "file.requests.failed";
  /** Stats label for number of times a file is loaded before cached. */
  public static final String STATS_CACHE_MISS = "file.requests.cache.miss";
  /** Stats label for number of times a file request hits a cached Entry. */
  public static final String STATS_CACHE_HIT = "file.requests.cache.hit";
  /** The anticipated default icon, that is "favicon.ico". */
  public static final String DEFAULT_ICON = "favicon.ico";
  /** Maximum size of file we will be willing to load into memory. */
  public static final long MAX_FILE_SIZE = 1024 * 1024;
  // Cache of previously loaded files.
  private FileCache cache = new OnChangeFileCache();
  // root directory for serving up static files.
  private LocaleFileResolver resolver;
  // Normalized absolute path of the root directory.
  private Path rootPath;
  // Task services for managing stale cache task.
  private TaskServices workers;
  // Whether statistics are being collected.
  private volatile boolean statsOn = false;
  // statistics
  private AtomicInteger successCount = new AtomicInteger();
  private AtomicInteger errorCount = new AtomicInteger();
  private AtomicInteger cacheMissCount = new AtomicInteger();
  private AtomicInteger cacheHitCount = new AtomicInteger();
  // Cache control settings.
  private int maxAge;

  /**
   * Create handler loading files from root directory. 
   * 
   * @param service service providing task services and configuration.
   * @param rootDir root directory to load files from. 
   * 
   * @throws ConfigurationException if the directory cannot be configured. 
   */
  public StaticFileHandler(RESTService service, File rootDir) throws ConfigurationException {
    this.workers = service.getTaskServices();
    configure(rootDir);
    // Cache lifetime in seconds for the Expires header; the default is 7 * 24 * 60 * 60 = 604800,
    // one week.
    maxAge = service.getConfiguration().getIntProperty(OPTION_MAX_AGE, 7 * 24 * 60 * 60);
  }

  /**
   * Install a handler for the service's static directory on the router, at the service's static
   * path (the root when it has none) and at the default icon.
   * 
   * @param service service naming the static directory and path.
   * @param router router the handler is added to.
   */
  public static void install(RESTService service, ChainedHandler router) {
    try {
      StaticFileHandler files = new StaticFileHandler(service, service.getStaticDirectory());
      String path = service.getStaticPath();
      router.addHandler(files, null == path ? "/" : path);
      router.addHandlerForSegment(files, DEFAULT_ICON);
    } catch (ConfigurationException e) {
      throw new RenletroRuntimeException("Cannot serve static files from: " + service.getStaticDirectory(), e);
    }
  }

  // Utility method for configuring new directory.
  private void configure(File staticDir) throws ConfigurationException {
    this.resolver = new LocaleFileResolver(staticDir);
    // Resolved files are compared against this normalized absolute form, so it must be set before
    // any request is served.
    this.rootPath = staticDir.toPath().toAbsolutePath().normalize();
    if (logger.isInfoEnabled()) {
      try {
        // Canonical path is only computed when info logging is on, so a failure to resolve it only
        // raises here with info enabled.
        logger.info("Created new CachedFileHander for directory: " + staticDir.getCanonicalPath());
      } catch (IOException wrap) {
        throw new ConfigurationException("Unexpected error retrieving canonical path for:" + staticDir, wrap);
      }
    }
  }

  /*
   * (non-Javadoc)
   * @see com.renletro.jetty.handler.ChainedHandler#getSupportedMethods()
   */
  @Override
  protected String getSupportedMethods() {
    return "GET, HEAD, OPTIONS";
  }

  /*
   * (non-Javadoc)
   * @see com.renletro.jetty.handler.ChainedHandler#handleHead(java.lang.String, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
   */
  @Override
  protected void handleHead(String target, HttpServletRequest baseRequest,
      HttpServletResponse response) throws IOException {
    handleGet(target, baseRequest, response);
  }

  /*
   * (non-Javadoc)
   * @see com.renletro.jetty.handler.ChainedHandler#handleGet(java.lang.String, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
   */
  @Override
  public void handleGet(String remainingPath, HttpServletRequest baseRequest, HttpServletResponse response) throws IOException {
    byte[] contents = null;
    String contentType = null;
    String locale = getLocale(baseRequest);
    FileCache.Entry entry = null;
    String etag = baseRequest.getHeader("If-None-Match");
    // Serves a file only for a path that is neither empty nor the single character "/"; those two
    // fall through to the favicon check.
    if (0 != remainingPath.length() && ((1 != remainingPath.length()) || ('/' != remainingPath.charAt(0)))) {
      MIME mapped = MIME.fromFileName(remainingPath);
      boolean deflate = deflateResponse(baseRequest, mapped);
      // A client asking for no-cache makes the file be reread from disk and re-cached instead of
      // taken from the cache.
      if ("no-cache".equals(baseRequest.getHeader("Cache-Control"))) {
        entry = forceReadFile(remainingPath, locale, deflate);
      } else {
        entry = readFile(remainingPath, locale, deflate);
      }
      if (null != mapped) {
        contentType = mapped.toUTF8ContentType();
      } else {
        logger.warn(baseRequest.getMethod() + " " + baseRequest.getRequestURI() + " :: failed to find MIME type for file: " + remainingPath);
      }
    } else if (DEFAULT_ICON.equals(URIHelper.getLastSegment(toJettyRequest(baseRequest).getHttpURI().getPath()))) {
      entry = readFile(URIHelper.buildURI(IMAGES_DIR, DEFAULT_ICON), locale, false);
      contentType = MIME.IMAGE_ICON.toContentType();
    }
    contents = (null == entry ? null : entry.content());
    // A missing file and a zero-length file both answer 404 and count as failures.
    if ((null == contents) || (0 == contents.length)) {
      if (statsOn) {
        errorCount.incrementAndGet();
      }
      send(baseRequest, response).notFound("File Not Found: " + remainingPath);
    } else {
      if (statsOn) {
        successCount.incrementAndGet();
      }
      // Success is counted before the conditional check, so a 304 answer also counts as served.
      if (isNoChange(baseRequest, entry, etag)) {
        send(baseRequest, response).notModifiedSince(entry);
      } else {
        if (null != entry) {
          // Last-Modified comes from the entry's UTC millis; Expires is now plus maxAge seconds,
          // e.g. one week ahead with the default.
          DateTime utc = new DateTime(entry.lastUpdateUTC()).toDateTimeISO();
          response.addHeader("Last-Modified", DateFormatter.HTTP_TIMESTAMP.format(utc.toDate()));
          response.addHeader("ETag", entry.getETag());
          response.addHeader("Expires", DateFormatter.HTTP_TIMESTAMP.format(new DateTime().plusSeconds(maxAge).toDateTimeISO()));
          if (entry.isDeflated()) {
            response.addHeader("Content-Encoding", "deflate");
          }
        }
        send(baseRequest, response).bytes(contents, Code.SUCCESS_OK, contentType);
      }
    }
  }

  // Deflate text file responses when the client supports it.
  private boolean deflateResponse(HttpServletRequest baseRequest, MIME mapped) {
    // Only non-binary types with a known MIME type are deflated, and only if the request says it
    // accepts deflate.
    return (null != mapped) && !mapped.isBinary() && read(baseRequest).supportsDeflate();
  }

  // Has this resource changed since the previous received request?
  //   TODO: What about If-Unmodified-Since and If-Match?
  protected boolean isNoChange(HttpServletRequest baseRequest, FileCache.Entry entry, String etag) throws IOException {
    // An If-None-Match header, when present, decides alone; If-Modified-Since is read only without
    // one.
    if (null == entry) {
      return false;
    } else if (null != etag) {
      return etag.equals(entry.getETag());
    }
    DateTime ts = read(baseRequest).lastModifiedSince();
    if (null != ts) {
      // Counts as unchanged when the entry's timestamp is at or before the client date, comparing
      // the whole seconds that Last-Modified carries.
      return (entry.lastUpdateUTC() / 1000 <= ts.getMillis() / 1000);
    }
    return false;
  }

  // Retrieve the locale identified by the locale cookie or their user if user is logged in.
  private String getLocale(HttpServletRequest baseRequest) {
    // A non-empty locale cookie wins over the logged-in user's locale.
    String locale = readLocaleId(baseRequest);
    if (null != Strings.emptyToNull(locale)) {
      return locale;
    }
    if (getServiceContext() instanceof SessionContext) {
      SessionContext sessionContext = (SessionContext) getServiceContext();
      String sessionId = readSessionId(baseRequest);
      Session session = null;
      User user = null;
      // The user is looked up only when the session ID resolves to a live session; a user without
      // a locale gets the default.
      if (null != sessionId) {
        session = sessionContext.getSession(sessionId);
      }
      if (null != session) {
        user = sessionContext.getUser(sessionId);
      }
      if (null != user) {
        return (null != user.getLocale() ? user.getLocale() : LocaleFileResolver.DEFAULT_LOCALE);
      }
    }
    return LocaleFileResolver.DEFAULT_LOCALE;
  }

  /**
   * Read the estabilished session set in the cookie or the one which was passed in
   * on the query string as a convenient place to place it.
   * 
   * @param baseRequest request which may have the cookie.
   * 
   * @return the session ID or <code>null</code>, otherwise.
   */
  protected String readSessionId(HttpServletRequest baseRequest) {
    Cookie[] cookies = baseRequest.getCookies();
    if (null != cookies) {
      for (Cookie cookie: cookies) {
        if (SESSION_ID.equals(cookie.getName())) {
          if (logger.isTraceEnabled()) {
            logger.trace(baseRequest.getMethod() + " " + baseRequest.getRequestURI() + " :: Session Cookie set");
          }
          return cookie.getValue();
        }
      }
    }
    if (logger.isTraceEnabled()) {
      logger.trace(baseRequest.getMethod() + " " + baseRequest.getRequestURI() + " :: Session Cookie not set");
    }
    // Falls back to a "session" query string parameter when no session cookie is present.
    return URIHelper.readParamFromQueryString(SESSION_ID, baseRequest.getQueryString(), "UTF-8");
  }

  /**
   * Read the determined Locale ID in the cookie.
   * 
   * @param baseRequest with cookie.
   * 
   * @return the localeID in effect or <code>null</code>, otherwise.
   */
  protected String readLocaleId(HttpServletRequest baseRequest) {
    Cookie[] cookies = baseRequest.getCookies();
    if (null != cookies) {
      for (Cookie cookie: cookies) {
        if (LOCALE_ID.equals(cookie.getName())) {
          if (logger.isTraceEnabled()) {
            logger.trace(baseRequest.getMethod() + " " + baseRequest.getRequestURI() + " :: Locale Cookie " + cookie.getValue() + " set");
          }
          return cookie.getValue();
        }
      }
    }
    if (logger.isTraceEnabled()) {
      logger.trace(baseRequest.getMethod() + " " + baseRequest.getRequestURI() + " :: Locale Cookie not set");
    }
    return null;
  }

  // Read file, checking cache first and then loading file from URI.
  private FileCache.Entry readFile(String remainingPath, String locale, boolean deflate) {
    File source = resolver.get(remainingPath, locale);
    if (null == source) {
      return null;
    } else if (!isWithinRoot(source) || !isValidFile(source)) {
      return null;
    }
    FileCache.Entry entry = cache.checkCache(source);
    // Discard a cached entry whose compression does not match the request.
    if ((null != entry) && (entry.isDeflated() ^ deflate)) {
      entry = null;
    }
    if (statsOn) {
      if (null != entry) {
        cacheHitCount.incrementAndGet();
      } else {
        cacheMissCount.incrementAndGet();
      }
    }
    if (null == entry) {
      byte[] contents = getFileBytes(source);
      // A cache that declines to hold the file returns null; the bytes are then wrapped uncached
      // so the request is still served.
      if (null != contents) { // Only cache if contents were read
        if (deflate) {
          entry = cache.cacheAndDeflate(source, contents);
        } else {
          entry = cache.cache(source, contents);
        }
      }
      if (null == entry) {
        // Contents may be null here after a read failure; the caller then answers 404.
        entry = new NotCached(source, contents, deflate);
      }
    }
    return entry;
  }

  // Read file from disk bypassing the cache check, then cache it.
  private FileCache.Entry forceReadFile(String remainingPath, String locale, boolean deflate) {
    File source = resolver.get(remainingPath, locale);
    if (null == source) {
      return null;
    } else if (!isWithinRoot(source) || !isValidFile(source)) {
      return null;
    }
    // Unlike readFile, returns null when the cache declines the entry, which the caller treats as
    // not found.
    FileCache.Entry entry = null;
    byte[] contents = getFileBytes(source);
    if (null != contents) { // Only cache if contents were read
      if (deflate) {
        entry = cache.cacheAndDeflate(source, contents);
      } else {
        entry = cache.cache(source, contents);
      }
    }
    return entry;
  }

  // Does the file lie inside the root directory?
  private boolean isWithinRoot(File f) {
    try {
      // Malformed paths that cannot be converted count as outside the root.
      return f.toPath().toAbsolutePath().normalize().startsWith(rootPath);
    } catch (InvalidPathException e) {
      return false;
    }
  }

  // Is this a suitable file we can load into memory?
  public boolean isValidFile(File f) {
    // Files must be strictly smaller than MAX_FILE_SIZE (1 MiB), so the int cast in getFileBytes
    // cannot overflow.
    return (f.exists() && f.canRead() && !f.isHidden() && !f.isDirectory()) && (MAX_FILE_SIZE > f.length());
  }

  // Utility method for retrieving all bytes from file.
  private byte[] getFileBytes(File requestedFile) {
    byte[] contents = null;
    FileInputStream reader = null;
    try
    {
      if (logger.isDebugEnabled()) {
        logger.debug("Reading contents of file from location: " + requestedFile);
      }
      // A short read stops the loop and leaves the rest of the array zero-filled at the length
      // sampled here.
      int total = (int) requestedFile.length();
      contents = new byte[total];
      reader = new FileInputStream(requestedFile);
      int next = -1;
      for (int read = 0; read < total; ) {
        if ((next = reader.read(contents, read, total - read)) > 0) {
          read += next;
        } else {
          break;
        }
      }
    } catch (FileNotFoundException e) {
      // Failures are logged and return whatever array was allocated, or null if allocation had not
      // happened.
      logger.warn("Reqested File: " + requestedFile + " does not exist");
    } catch (IOException e) {
      logger.warn("Reqested File: " + requestedFile + " could not be opened or read from");
    } finally {
      if (null != reader) {
        try
        {
          reader.close();
        } catch (IOException ignore) { }
      }
    }
    return contents;
  }

  // TODO: Move to DataReader / OnEntryListener Wrapper
  public Request toJettyRequest(HttpServletRequest request) {
    if (request instanceof Request) {
      return (Request) request;
    }
    return null;
  }

  /*
   * (non-Javadoc)
   * @see com.renletro.jetty.handler.ChainedHandler#statistics()
   */
  @Override
  public List<Stat> statistics() {
    List<Stat> stats = super.statistics();
    // Nothing is reported until at least one request has succeeded or failed since statistics were
    // switched on.
    if (statsOn && haveStats()) {
      stats.add(new IntegerStat(statisticsGroup(), STATS_SUCCESS, successCount.get()));
      stats.add(new IntegerStat(statisticsGroup(), STATS_FAILURE, errorCount.get()));
      stats.add(new IntegerStat(statisticsGroup(), STATS_CACHE_HIT, cacheHitCount.get()));
      stats.add(new IntegerStat(statisticsGroup(), STATS_CACHE_MISS, cacheMissCount.get()));
    }
    return stats;
  }

  private boolean haveStats() {
    return ((0 != successCount.get()) || (0 != errorCount.get()));
  }

  /*
   * (non-Javadoc)
   * @see com.renletro.jetty.handler.ChainedHandler#statisticsOn()
   */
  @Override
  public boolean statisticsOn() {
    return statsOn;
  }

  /*
   * (non-Javadoc)
   * @see com.renletro.jetty.handler.ChainedHandler#statisticsOn(boolean)
   */
  @Override
  public void statisticsOn(boolean flag) {
    if (logger.isDebugEnabled()) {
      logger.debug(this.getClass().getName() + " statistics: " + flag);
    }
    // Counters reset only when the flag actually changes, so repeating the same setting keeps the
    // counts.
    if (statsOn != flag) {
      if (logger.isDebugEnabled()) {
        logger.debug(this.getClass().getName() + " resetting statistics...");
      }
      successCount.set(0);
      errorCount.set(0);
      cacheHitCount.set(0);
      cacheMissCount.set(0);
    }
    statsOn = flag;
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.jetty.util.component.AbstractLifeCycle#doStart()
   */
  @Override
  public void doStart() throws Exception {
    super.doStart();
    // Starts immediately, then sweeps missing files from the cache three minutes after each run
    // finishes.
    ScheduledFuture<?> staleCacheFuture = workers.scheduledExecutor().scheduleWithFixedDelay(new StaleCacheTask(), 0, 3, TimeUnit.MINUTES);
    workers.addScheduled("stale.file.cache", staleCacheFuture);
  }

  // Stale Cache Task: Responsible for clearing cache of missing entries.
  private class StaleCacheTask implements Runnable {

    @Override
    public void run() {
      cache.clearMissing();
    }
  }

  // Stubs for returning a compressed version of file or one which was not targeted for cache. 
  private class NotCached implements FileCache.Entry {
    private final FileState state;
    private final byte[] contents;
    private final boolean deflate;

    public NotCached(File source, byte[] contents, boolean deflate) {
      this.state = new FileState(source);
      this.deflate = deflate;
      if (deflate) {
        this.contents = deflate(contents);
      } else {
        this.contents = contents;
      }
    }

    private byte[] deflate(byte[] contents) {
      Deflater compresser = new Deflater();
      compresser.setInput(contents);
      compresser.finish();
      // The output buffer holds zlib's bound for the input, so all the compressed data fits; the
      // result is trimmed to the bytes written.
      byte[] output = new byte[contents.length + (contents.length >> 12) + (contents.length >> 14) + (contents.length >> 25) + 13];
      int length = compresser.deflate(output);
      compresser.end();
      if (length != output.length) {
        byte[] tmp = new byte[length];
        System.arraycopy(output, 0, tmp, 0, length);
        output = tmp;
      }
      return output;
    }

    @Override
    public byte[] content() {
      return contents;
    }

    @Override
    public long lastUpdateUTC() {
      return state.lastModified();
    }

    @Override
    public String getETag() {
      return state.getETag();
    }

    public void buildETag(DataOutput output) throws IOException {
      state.buildETag(output);
    }

    @Override
    public boolean isDeflated() {
      return deflate;
    }
  }
}
