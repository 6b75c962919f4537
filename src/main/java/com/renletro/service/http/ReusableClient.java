/*
 * Shares one pooled Apache HttpClient across callers and keeps two caches beside it. One holds
 * HTTP contexts (cookies and the like) keyed by URL authority. The other holds arbitrary response
 * data under keys the caller chooses, and every entry in both is a CacheEntry with its own expiry.
 * Every request goes through MonitoredHttpClient, which counts it. The Clean task, run by clean()
 * or every minute via scheduleClean, closes expired pooled connections, trims both caches to their
 * size caps and turns the request count into a per-minute rate. Hit, miss and stale counters feed
 * statistics(), which reports only while statistics are switched on.
 */
package com.renletro.service.http;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.utils.app.Configuration;
import com.renletro.utils.data.CacheEntry;
import com.renletro.utils.monitor.DoubleStat;
import com.renletro.utils.monitor.HasStats;
import com.renletro.utils.monitor.IntegerStat;
import com.renletro.utils.monitor.LongStat;
import com.renletro.utils.monitor.Stat;
import com.renletro.utils.text.Strings;
import com.renletro.utils.uri.URIHelper;

import java.io.Closeable;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultSchemePortResolver;
import org.apache.http.impl.conn.ManagedHttpClientConnectionFactory;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.conn.SystemDefaultDnsResolver;
import org.apache.http.params.HttpParams;
import org.apache.http.pool.PoolStats;
import org.apache.http.protocol.HttpContext;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReusableClient implements ProvidesHttpClient, HasStats
{

	private static final Logger logger = LogManager.getLogger(ReusableClient.class);

	private static final int MAX_CONTEXT_AGE_IN_MINUTES = 17;	// cached HTTP contexts expire after 17 minutes
	private static final int MAX_CONTEXT_CACHE_SIZE = 128;
	private static final int MAX_RESPONSE_CACHE_SIZE = 1024 * 10;

	/**
	 * Time-to-live in seconds of pooled connections, after which the pool stops reusing them;
	 * closeExpiredConnections in Clean releases them.
	 */
	protected static final int DEFAULT_CONNECTION_MAX_AGE = 571;			// 9.5 minutes
	protected static final int DEFAULT_MAX_CONNECTIONS = 1024;
	protected static final int DEFAULT_MAX_CONNECTIONS_PER_ROUTE = 8;
	/**
	 * Used for the connection-request, connect and socket timeouts alike.
	 */
	private static final int DEFAULT_TIMEOUT_MILLIS = 1000 * 10;

	/**
	 * Configuration keys read only by the Configuration constructor; the first is in seconds.
	 */
	public static final String OPT_CONNECTION_MAX_AGE_IN_SECONDS = "http.cache.connection.timeout";
	public static final String OPT_MAX_TOTAL_CONNECTIONS = "http.cache.max.connections";
	public static final String OPT_MAX_ROUTE_CONNECTIONS = "http.cache.max.route.connections";

	/**
	 * Replaced by setHttpClient and set to null by shutdown; Clean and statistics() dereference
	 * it.
	 */
	protected MonitoredHttpClient httpClient;

	/**
	 * Initial capacities are one and a half times the caps, 192 and 15360, so a map filled to its
	 * cap does not resize under the default load factor of 0.75 (0.75 × 192 = 144 ≥ 128).
	 */
	private final ConcurrentHashMap<String, CacheEntry> contextMap = new ConcurrentHashMap<String, CacheEntry>(MAX_CONTEXT_CACHE_SIZE * 3 / 2);

	private final ConcurrentHashMap<String, CacheEntry> responseCache = new ConcurrentHashMap<String, CacheEntry>(MAX_RESPONSE_CACHE_SIZE * 3 / 2);

	/**
	 * The counters below keep counting while this is off. It only governs whether statistics()
	 * reports them, and any change of its value zeroes them.
	 */
	private boolean statsOn;
	private AtomicLong contextCacheHits = new AtomicLong();
	private AtomicLong contextCacheMisses = new AtomicLong();
	private AtomicLong dataCacheHits = new AtomicLong();
	private AtomicLong dataCacheMisses = new AtomicLong();
	private AtomicLong dataCacheStale = new AtomicLong();

	/**
	 * Stays null when the client is built from a supplied CloseableHttpClient; statistics() then
	 * leaves out the connection pool figures.
	 */
	private PoolingHttpClientConnectionManager cm;

	/**
	 * Builds its own pool with the built-in limits and timeouts; the registry supplies factories
	 * for http and https only.
	 */
	public ReusableClient()
	{
		Registry<ConnectionSocketFactory> socketFactoryRegistry = createSocketRegistry();

		cm = new PoolingHttpClientConnectionManager(socketFactoryRegistry, ManagedHttpClientConnectionFactory.INSTANCE,
				DefaultSchemePortResolver.INSTANCE, SystemDefaultDnsResolver.INSTANCE, DEFAULT_CONNECTION_MAX_AGE, TimeUnit.SECONDS);
		cm.setDefaultMaxPerRoute(DEFAULT_MAX_CONNECTIONS_PER_ROUTE);
		cm.setMaxTotal(DEFAULT_MAX_CONNECTIONS);

		// The pool limits in force are those set on cm. HttpClientBuilder applies its own
		// maxConnTotal and maxConnPerRoute only when it creates the connection manager itself.
		httpClient = new MonitoredHttpClient(HttpClients
				.custom()
				.setConnectionManager(cm)
				.setMaxConnTotal(DEFAULT_MAX_CONNECTIONS)
				.setMaxConnPerRoute(DEFAULT_MAX_CONNECTIONS_PER_ROUTE)
				.setDefaultRequestConfig(createRequestConfig())
				.build());
	}

	/**
	 * Reads pool limits from configuration, falling back to the same defaults as the no-argument
	 * constructor. A missing or bad SSL setup fails construction with RenletroRuntimeException
	 * instead of a checked exception.
	 */
	public ReusableClient(Configuration config)
	{
		// Each setting falls back to its default when the key is absent. With no settings, the
		// pool holds 1024 connections, at most 8 per route, and reuses each for at most 571
		// seconds.
		int connectionMaxAge = config.getIntProperty(OPT_CONNECTION_MAX_AGE_IN_SECONDS, DEFAULT_CONNECTION_MAX_AGE);
		int maxConnections = config.getIntProperty(OPT_MAX_TOTAL_CONNECTIONS, DEFAULT_MAX_CONNECTIONS);
		int maxRouteConnections = config.getIntProperty(OPT_MAX_ROUTE_CONNECTIONS, DEFAULT_MAX_CONNECTIONS_PER_ROUTE);

		Registry<ConnectionSocketFactory> socketFactoryRegistry = createSocketRegistry();

		cm = new PoolingHttpClientConnectionManager(socketFactoryRegistry, ManagedHttpClientConnectionFactory.INSTANCE,
				DefaultSchemePortResolver.INSTANCE, SystemDefaultDnsResolver.INSTANCE, connectionMaxAge, TimeUnit.SECONDS);
		cm.setDefaultMaxPerRoute(maxRouteConnections);
		cm.setMaxTotal(maxConnections);

		try
		{
			// https connections use the factory registered in createSocketRegistry, because the
			// builder's own SSL factory only takes effect when it builds the manager.
			// createSSLSocketFactory is therefore called twice here.
			httpClient = new MonitoredHttpClient(HttpClients
					.custom()
					.setConnectionManager(cm)
					.setMaxConnTotal(maxConnections)
					.setMaxConnPerRoute(maxRouteConnections)
					.setDefaultRequestConfig(createRequestConfig(config))
								.setSSLSocketFactory(createSSLSocketFactory())
					.build());
		}
		catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException ex)
		{
			logger.fatal(ex);
			throw new RenletroRuntimeException("Failed to create SSL socket factory for Apache HttpClient", ex);
		}
	}

	/**
	 * Wraps a client the caller built, so cm stays null. Clean then closes no pooled connections,
	 * and no pool limits or timeouts are applied here.
	 */
	public ReusableClient(CloseableHttpClient httpClient)
	{
		this.httpClient = new MonitoredHttpClient(httpClient);
	}

	/**
	 * Null for the CloseableHttpClient constructor, and Clean checks for that before closing
	 * expired connections.
	 */
	public PoolingHttpClientConnectionManager getConnectionManager()
	{
		return cm;
	}

	/**
	 * Maps URL schemes to socket factories; only "http" and "https" are registered. Checked SSL
	 * exceptions are wrapped in RenletroRuntimeException, so constructors need not declare them.
	 */
	private Registry<ConnectionSocketFactory> createSocketRegistry()
	{
		try
		{
			SSLConnectionSocketFactory sslsf = createSSLSocketFactory();

			return RegistryBuilder.<ConnectionSocketFactory>create()
					.register("https", sslsf)
					.register("http", new PlainConnectionSocketFactory())
					.build();
		}
		catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException ex)
		{
			logger.fatal(ex);
			throw new RenletroRuntimeException("Failed to create SSL socket factory for Apache HttpClient", ex);
		}
	}

	/**
	 * Each value can be overridden by its key. The defaults are 10-second timeouts, at most 5
	 * redirects and no circular redirects, with stale-connection checks, redirects and
	 * authentication all on.
	 */
	private RequestConfig createRequestConfig(Configuration opts)
	{
		return RequestConfig.custom()
				.setConnectionRequestTimeout(opts.getIntProperty("http.conn-manager.timeout", DEFAULT_TIMEOUT_MILLIS))
				.setConnectTimeout(opts.getIntProperty("http.connection.timeout", DEFAULT_TIMEOUT_MILLIS))
				.setSocketTimeout(opts.getIntProperty("http.socket.timeout", DEFAULT_TIMEOUT_MILLIS))
				.setCircularRedirectsAllowed(opts.getBooleanProperty("http.protocol.allow-circular-redirects", false))
				.setStaleConnectionCheckEnabled(opts.getBooleanProperty("http.connection.stalecheck", true))
				.setRedirectsEnabled(opts.getBooleanProperty("http.protocol.handle-redirects", true))
				.setMaxRedirects(opts.getIntProperty("http.protocol.max-redirects", 5))
				.setCookieSpec(opts.getProperty("http.protocol.cookie-policy", CookieSpecs.BROWSER_COMPATIBILITY))
				.setAuthenticationEnabled(opts.getBooleanProperty("http.protocol.handle-authentication", true))
				.build();
	}

	/**
	 * Same values as the configured version, except that redirects are left at RequestConfig's own
	 * default instead of being set.
	 */
	private RequestConfig createRequestConfig()
	{
		return RequestConfig.custom()
				.setConnectionRequestTimeout(DEFAULT_TIMEOUT_MILLIS)
				.setConnectTimeout(DEFAULT_TIMEOUT_MILLIS)
				.setSocketTimeout(DEFAULT_TIMEOUT_MILLIS)
				.setCircularRedirectsAllowed(false)
				.setStaleConnectionCheckEnabled(true)
				.setMaxRedirects(5)
				.setCookieSpec(CookieSpecs.BROWSER_COMPATIBILITY)
				.setAuthenticationEnabled(true)
				.build();
	}

	/**
	 * Protected so a subclass can supply its own SSL setup. The default returns HttpClient's
	 * standard factory, and callers wrap the declared checked exceptions in
	 * RenletroRuntimeException.
	 */
	protected SSLConnectionSocketFactory createSSLSocketFactory() throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException
	{
		return SSLConnectionSocketFactory.getSocketFactory();
	}

	/**
	 * Returns the counting wrapper, so every execute through it adds to the request total; null
	 * after shutdown.
	 */
	@Override
	public HttpClient getHttpClient()
	{
		return httpClient;
	}

	/**
	 * Wraps the new client for counting but leaves cm unchanged, so Clean and statistics() still
	 * act on the earlier pool if there is one.
	 */
	@Override
	public void setHttpClient(CloseableHttpClient httpClient)
	{
		this.httpClient = new MonitoredHttpClient(httpClient);
	}

	/**
	 * Returns the context cached for the URL's authority, or null. A null or empty URL, a URL with
	 * no authority, a missing entry and an expired entry all count as a miss, and an expired entry
	 * is also removed. A hit calls touch() on the entry. Two URLs on the same authority share one
	 * context.
	 */
	@Override
	public HttpContext getHttpContext(String url)
	{
		String auth = null;
		CacheEntry cached = null;
		if (null != Strings.emptyToNull(url))
		{
			auth = URIHelper.getAuthority(url);
			if (null != auth) cached = contextMap.get(auth);

			if (null != cached && cached.isExpired())
			{
				logger.trace("<-z-- HTTP context cache entry too old: {}, activity to date {}", auth, cached.activityCount());
				cached = null;
				clearHttpContext(url);
			}
		}

		if (null == cached)
		{
			logger.trace("<-X-- HTTP context cache entry not found: {}", auth);
			contextCacheMisses.incrementAndGet();
			return null;
		}

		cached.touch();
		contextCacheHits.incrementAndGet();

		// Guarded because traceContext sorts cookies and builds a string even when trace logging
		// is off.
		if (logger.isTraceEnabled()) logger.trace("<---- HTTP context cache entry found, activity to date " + cached.activityCount() + " " + traceContext(auth, (HttpContext) cached.data()));

		return (HttpContext) cached.data();
	}

	/**
	 * Stores the context under the URL's authority with a 17-minute expiry, replacing any earlier
	 * entry; a URL with no authority is ignored.
	 */
	@Override
	public void setHttpContext(String url, HttpContext context)
	{
		String auth = URIHelper.getAuthority(url);
		if (null == auth) return;
		contextMap.put(auth, CacheEntry.create(context, auth, MAX_CONTEXT_AGE_IN_MINUTES, TimeUnit.MINUTES));

		if (logger.isTraceEnabled()) logger.trace("----> Cached " + traceContext(auth, context));
	}

	/**
	 * Builds a trace message listing each cookie's name, domain and path, sorted by domain and
	 * then name. The sort reorders the list that getCookies() returned.
	 */
	private String traceContext(String key, HttpContext context)
	{
		HttpClientContext ctx = HttpClientContext.adapt(context);
		List<Cookie> cookies = ctx.getCookieStore().getCookies();

		if (null != cookies && !cookies.isEmpty())
		{
			// A cookie named "b" on a.com sorts before one named "a" on b.com, because domain is
			// compared first.
			Collections.sort(cookies, new Comparator<Cookie>() {
				@Override public int compare(Cookie o1, Cookie o2) {
					int result = o1.getDomain().compareTo(o2.getDomain());
					if (0 == result) result = o1.getName().compareTo(o2.getName());
					return result;
				}
			});

			StringBuilder log = new StringBuilder();
			log.append("HTTP context for ").append(key).append("\n\tCookies:").append("\n\t---------");
			for (Cookie cookie : cookies) {
				log.append("\n\t");
				log.append(" name=").append(cookie.getName());
				log.append(" domain=").append(cookie.getDomain());
				log.append(" path=").append(cookie.getPath());
				// cookie values may hold session tokens, so they are masked
				log.append(" value=").append("***");
			}

			return log.toString();
		}
		else
			return "HTTP context for " + key;
	}

	/**
	 * Removes and returns the context for the URL's authority without checking its expiry; returns
	 * null when there is none.
	 */
	@Override
	public HttpContext clearHttpContext(String url)
	{
		String auth = URIHelper.getAuthority(url);
		if (null != auth)
		{
			CacheEntry cached = contextMap.remove(auth);
			if (null != cached) return (HttpContext) cached.data();
		}

		return null;
	}

	/**
	 * Runs one cleanup pass on the calling thread.
	 */
	public void clean()
	{
		new Clean().run();
	}

	/**
	 * Closing the wrapper closes the underlying client, which also shuts down the pool it was
	 * built with. The response cache is kept. getTotalRequestCount returns -1 afterwards.
	 */
	public void shutdown()
	{
		if (null != httpClient)
		{
			try
			{
				httpClient.close();
			}
			catch (IOException e)
			{
				logger.error(e);
			}
		}
		httpClient = null;

		if (null != contextMap)
		{
			contextMap.clear();
		}
	}

	/**
	 * Replaces any entry under the key; lifespan and units set when the new entry expires.
	 */
	@Override
	public void cacheHttpResponse(String key, Object data, long lifespan, TimeUnit units)
	{
		responseCache.put(key, CacheEntry.create(data, key, lifespan, units));
		logger.trace("----> HTTP data cached for: {}", key);
	}

	/**
	 * An expired entry counts as stale and as a miss and returns null. A live entry is touched and
	 * counts as a hit.
	 */
	@Override
	public Object cachedHttpResponse(String key)
	{
		CacheEntry found = responseCache.get(key);

		if (null != found && found.isExpired())
		{
			logger.trace("<-z-- HTTP data cache entry too old: {}, activity to date {}", key, found.activityCount());
			dataCacheStale.incrementAndGet();
			// Removes by the entry's own key, which create() set to the same key it was stored
			// under, and only while it still holds this entry, so a fresh one stored meanwhile stays.
			responseCache.remove(found.key(), found);
			found = null;
		}

		if (null == found)
		{
			dataCacheMisses.incrementAndGet();
			logger.trace("<-X-- HTTP data cache entry not found: {}", key);
			return null;
		}

		found.touch();
		dataCacheHits.incrementAndGet();
		logger.trace("<---- HTTP data cache entry found: {}, activity to date {}", key, found.activityCount());
		return found.data();
	}

	/**
	 * Applies the caller's own freshness limit instead of the entry's expiry. An entry older than
	 * age counts as stale and as a miss and yields null, but it is removed only when its own
	 * expiry has also passed. Hits do not touch the entry. Example: an entry cached for 10
	 * minutes, now 3 minutes old, asked for with age 2 minutes, gives null and stays cached.
	 */
	public Object cachedHttpResponse(String key, long age, TimeUnit units)
	{
		CacheEntry found = responseCache.get(key);

		if (null != found && found.isOlderThan(age, units))
		{
			if (found.isExpired()) responseCache.remove(found.key(), found);
			dataCacheStale.incrementAndGet();
			found = null;
			logger.trace("<-z-- HTTP data cache entry too old: {}", key);
		}

		if (null == found)
		{
			logger.trace("<-X-- HTTP data cache entry not found: {}", key);
			dataCacheMisses.incrementAndGet();
			return null;
		}

		logger.trace("<---- HTTP data cache entry found: {}", key);
		dataCacheHits.incrementAndGet();
		return found.data();
	}

	public ScheduledFuture<?> scheduleClean(ScheduledExecutorService executor)
	{
		// First run comes 60 seconds after scheduling, then 60 seconds after each run ends; the
		// returned future can cancel it.
		return executor.scheduleWithFixedDelay(new Clean(), 60l, 60l, TimeUnit.SECONDS);
	}

	/**
	 * Inner class, so it works on this client's pool, caches and wrapper directly.
	 */
	public class Clean implements Runnable
	{
		@Override
		public void run()
		{
			cleanConnectionCache();
			cleanContextCache();
			cleanResponseCache();

			// Runs last, so the rate covers every request since the previous pass.
			httpClient.markTime();
		}

		private void cleanConnectionCache()
		{
			if (null != getConnectionManager()) getConnectionManager().closeExpiredConnections();
		}

		/**
		 * Passes the 128-entry cap to CacheEntry.purgeCache; the sizes are read only for the debug
		 * message.
		 */
		private void cleanContextCache()
		{
			ConcurrentHashMap<String, CacheEntry> cached = contextMap;
			int originalSize = cached.size();
			int removed = CacheEntry.purgeCache(cached, MAX_CONTEXT_CACHE_SIZE);
			if (logger.isDebugEnabled())
			{
				int finalSize = cached.size();
				if (removed != 0) logger.debug("HTTP Context cache cleanup: initial_size={}, current_size={}, entries_removed={}", originalSize, finalSize, removed);
				else logger.debug("HTTP Context cache cleanup (none effected): current_size={}", finalSize);
			}
		}

		private void cleanResponseCache()
		{
			ConcurrentHashMap<String, CacheEntry> cached = responseCache;
			int originalSize = cached.size();
			int removed = CacheEntry.purgeCache(cached, MAX_RESPONSE_CACHE_SIZE);
			if (logger.isDebugEnabled())
			{
				int finalSize = cached.size();
				if (removed != 0) logger.debug("HTTP Data cache cleanup: initial_size={}, current_size={}, entries_removed={}", originalSize, finalSize, removed);
				else logger.debug("HTTP Data cache cleanup (none effected): current_size={}", finalSize);
			}
		}
	}

	/**
	 * Returns an empty list while statistics are off, and pool figures only when cm exists. Hit
	 * percentages are hits over hits plus misses. The stale percentage uses the same total, and
	 * every stale lookup is also a miss, so it never exceeds the miss share.
	 */
	@Override
	public List<Stat> statistics()
	{
		ArrayList<Stat> stats = new ArrayList<Stat>(16);

		if (statsOn)
		{
			if (null != cm)
			{
				PoolStats poolStats = cm.getTotalStats();

				stats.add(new IntegerStat(statisticsGroup(), "connections.available", poolStats.getAvailable()));
				stats.add(new IntegerStat(statisticsGroup(), "connections.leased", poolStats.getLeased()));
				stats.add(new IntegerStat(statisticsGroup(), "connections.max", poolStats.getMax()));
			}

			stats.add(new LongStat(statisticsGroup(), "cache.context.hits", contextCacheHits.get()));
			stats.add(new LongStat(statisticsGroup(), "cache.context.misses", contextCacheMisses.get()));
			stats.add(new DoubleStat(statisticsGroup(), "cache.context.%", toPercentage(contextCacheHits.get(), contextCacheMisses.get() + contextCacheHits.get())));
			stats.add(new IntegerStat(statisticsGroup(), "cache.context.size", contextMap.size()));

			stats.add(new LongStat(statisticsGroup(), "cache.data.hits", dataCacheHits.get()));
			stats.add(new LongStat(statisticsGroup(), "cache.data.misses", dataCacheMisses.get()));
			stats.add(new DoubleStat(statisticsGroup(), "cache.data.%", toPercentage(dataCacheHits.get(), dataCacheMisses.get() + dataCacheHits.get())));
			stats.add(new DoubleStat(statisticsGroup(), "cache.data.%.stale", toPercentage(dataCacheStale.get(), dataCacheMisses.get() + dataCacheHits.get())));
			stats.add(new IntegerStat(statisticsGroup(), "cache.data.size", responseCache.size()));

			stats.add(new LongStat(statisticsGroup(), "total.requests", httpClient.getTotalRequests()));
			stats.add(new DoubleStat(statisticsGroup(), "requests.per.minute", httpClient.getRequestRate()));
		}

		return stats;
	}

	/**
	 * Gives the percentage truncated to one decimal. For 2 of 3: 0.6667 × 1000 = 666.67, cast to
	 * 666, divided by 10 gives 66.6. A total of zero or less gives 0.
	 */
	private double toPercentage(long value, long total)
	{
		if (0 >= total) return 0d;
		double percentage = (double) value / total;
		percentage = (int) (percentage * 1000) / 10.0;

		return percentage;
	}

	@Override
	public String statisticsGroup()
	{
		return "httpclient";
	}

	@Override
	public boolean statisticsOn()
	{
		return statsOn;
	}

	/**
	 * Any change of state, on or off, zeroes the cache counters. The request total and rate in
	 * MonitoredHttpClient are left as they are.
	 */
	@Override
	public void statisticsOn(boolean flag)
	{
		if (statsOn != flag)
		{
			contextCacheHits.set(0l);
			contextCacheMisses.set(0l);

			dataCacheHits.set(0l);
			dataCacheMisses.set(0l);
			dataCacheStale.set(0l);
		}

		statsOn = flag;
	}

	public long getTotalRequestCount()
	{
		// The field's type makes this test true whenever the field is non-null, so -1 means
		// shutdown has cleared it.
		if (httpClient instanceof MonitoredHttpClient) return httpClient.getTotalRequests();
		else return -1;
	}

	/**
	 * Delegates every HttpClient call to the wrapped client and counts each execute before
	 * delegating, so a request that throws is still counted.
	 */
	private class MonitoredHttpClient implements HttpClient, Closeable
	{
		/**
		 * Last rate computed by markTime and reported by statistics() as requests.per.minute.
		 */
		private double rate = 0.0;
		private final AtomicLong lastTime = new AtomicLong(System.currentTimeMillis());
		private final AtomicLong lastValue = new AtomicLong();
		private final AtomicLong requestTotal = new AtomicLong();

		private final CloseableHttpClient client;

		public MonitoredHttpClient(CloseableHttpClient concrete)
		{
			this.client = concrete;
		}

		/**
		 * Turns the requests made since the previous call into a per-minute rate, truncated to two
		 * decimals. 150 requests over 60000 ms give 150 / 1.0 = 150.0; over 90000 ms they give 150
		 * / 1.5 = 100.0.
		 */
		public void markTime()
		{
			long currentTime = System.currentTimeMillis();
			long current = requestTotal.get();
			long elapsed = currentTime - lastTime.getAndSet(currentTime);
			long requests = current - lastValue.getAndSet(current);
			rate = requests / (elapsed / 60000d);
			rate = (int) (rate * 100) / 100.0;
		}

		public long getTotalRequests()
		{
			return requestTotal.get();
		}

		private double getRequestRate()
		{
			return rate;
		}

		@Override
		public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException, ClientProtocolException
		{
			requestTotal.incrementAndGet();
			return client.execute(request, context);
		}

		@Override
		public HttpResponse execute(HttpUriRequest request) throws IOException, ClientProtocolException
		{
			requestTotal.incrementAndGet();
			return client.execute(request);
		}


		@Override
		public void close() throws IOException
		{
			client.close();
		}

		@Override
		public HttpResponse execute(HttpHost target, HttpRequest request) throws IOException, ClientProtocolException
		{
			requestTotal.incrementAndGet();
			return client.execute(target, request);
		}

		@Override
		public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler) throws IOException,
				ClientProtocolException
		{
			requestTotal.incrementAndGet();
			return client.execute(request, responseHandler);
		}

		@Override
		public HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context) throws IOException,
				ClientProtocolException
		{
			requestTotal.incrementAndGet();
			return client.execute(target, request, context);
		}

		@Override
		public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler, HttpContext context)
				throws IOException, ClientProtocolException
		{
			requestTotal.incrementAndGet();
			return client.execute(request, responseHandler, context);
		}

		@Override
		public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler)
				throws IOException, ClientProtocolException
		{
			requestTotal.incrementAndGet();
			return client.execute(target, request, responseHandler);
		}

		@Override
		public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler,
				HttpContext context) throws IOException, ClientProtocolException
		{
			requestTotal.incrementAndGet();
			return client.execute(target, request, responseHandler, context);
		}

		@Override
		public ClientConnectionManager getConnectionManager()
		{
			// Passed straight through without counting.
			return client.getConnectionManager();
		}

		@Override
		public HttpParams getParams()
		{
			return client.getParams();
		}

	}


}
