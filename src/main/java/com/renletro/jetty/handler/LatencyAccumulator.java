/*
 * Collects named numeric measurements in memory and serves them back. POST parses plain-text, form
 * or JSON bodies into name/value pairs and adds each value to an Accumulator stored under its
 * name, optionally under tags taken from the URI fragment or the user agent. GET lists the stored
 * names as links or returns one accumulator, whole or per tag, as JSON, and DELETE drops one name.
 * When a SessionContext configures an archive period, a scheduled task swaps the map for an empty
 * one and saves the old contents through PageViews; stopping the handler runs one final archive.
 */
package com.renletro.jetty.handler;

import com.renletro.service.auth.SessionContext;
import com.renletro.service.dao.PageViews;
import com.renletro.service.utils.Browser;
import com.renletro.utils.data.mime.MIME;
import com.renletro.utils.data.mime.json.DefaultJsonMarshaler;
import com.renletro.utils.http.Code;
import com.renletro.utils.http.Headers;
import com.renletro.utils.io.MarshalerException;
import com.renletro.utils.json.JsonReader;
import com.renletro.utils.microformats.Link;
import com.renletro.utils.monitor.Accumulator;
import com.renletro.utils.text.Strings;
import com.renletro.utils.uri.URIHelper;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.joda.time.DateTime;

/**
 *
 * Accumulate performance values for later reporting
 *
 * Each measurement is posted to via POST
 * A GET of a measurement will return the recent data
 * A DELETE will remove it
 *
 * Supported HTTP methods: GET, POST, HEAD, DELETE, OPTIONS
 * 
 */
public class LatencyAccumulator extends ChainedHandler {
    /**
     * Every new Accumulator is built with these bounds and step count: 0 to 5000 split into 200
     * steps.
     */
    private static final int LATENCY_STEPS = 200;
    private static final double MIN_LATENCY = 0.00; //MIN latency
    private static final double MAX_LATENCY = 5000.0; //MAX latency
    /**
     * Shared by all request threads and replaced wholesale by ArchivePageViews, so each method
     * reads the field afresh rather than holding on to an older map.
     */
    private ConcurrentHashMap<String, Accumulator> data = new ConcurrentHashMap<String, Accumulator>();

    public LatencyAccumulator() {}

    public LatencyAccumulator(final AbstractHandler[] delegates, final Pattern[] patterns) {
        super(delegates, patterns);
    }

    @Override
    protected String getSupportedMethods() {
        return "GET, POST, HEAD, DELETE, OPTIONS";
    }

    @Override
    protected void handleDelete(String target, HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The map key is the last path segment of the path info, as URIHelper extracts it.
        String key = URIHelper.getLastSegment(request.getPathInfo());

        // remove both looks up and deletes in one step, so a null result means nothing was stored
        // under that key and the reply is notFound.
        Accumulator accumulator = data.remove(key);
        if (null == accumulator) {
            send(request, response).notFound();
        }
        else {
            send(request, response).noContent("Deleted");
        }
    }

    @Override
    protected void handlePost(String target, HttpServletRequest request, HttpServletResponse response) throws IOException {
        List<IncomingStat> stats = null;
        // fromString can yield null for a missing or unrecognised content type, which the next
        // check handles.
        MIME mime = MIME.fromString(request.getContentType());

        if (null == mime) {
            // A bare POST to a named target is treated as plain text. Without a target, mime stays
            // null, no parser runs, stats stays null, and the request ends in badRequest.
            if (null != Strings.emptyToNull(target)) {
                //default to plain text when a target name is given
                mime = MIME.TEXT_PLAIN;
            }
        }

        //process the post, each request can have 1 or more measurement values to save
        if (mime == MIME.TEXT_PLAIN) {
            stats = readPlainText(target, request);
        } else if (mime == MIME.APPLICATION_FORM) {
            stats = readFormPost(request);
        } else if (mime == MIME.APPLICATION_JSON) {
            stats = readJSONPost(request);
        }

        // A null or empty list means nothing usable was parsed; readFormPost returns an empty list
        // when any field is not numeric.
        if ((null != stats) && (!stats.isEmpty())) {
            String tags = readTags(request);
            if (null != Strings.emptyToNull(tags)) {
                // Tags are comma-separated, and each value is recorded under every tag in the
                // list.
                processIncomingStats(stats, Strings.split(tags, ","));
            } else {
                processIncomingStats(stats);
            }
            send(request, response).accepted();
        } else {
            send(request, response).badRequest("expected plain text, form or json numeric values");
        }
    }

    private String readTags(HttpServletRequest request) {
        // The cast assumes the request object is Jetty's Request, which exposes the raw URI and
        // its fragment.
        Request jettyRequest = (Request) request;
        String tags = jettyRequest.getHttpURI().getFragment();

        // Without a fragment, POSTs derive tags from the browser, while other methods such as GET
        // read a "tags" query parameter.
        if (null == Strings.emptyToNull(tags)) {
            if ("POST".equals(request.getMethod())) {
                tags = autoTagPOST(request);
            }
            else {
                tags = URIHelper.readParamFromQueryString("tags", jettyRequest.getQueryString(), "UTF-8");
            }
        }

        return tags;
    }

    private String autoTagPOST(HttpServletRequest request) {
        // Browser.extract may return null, in which case there are no tags.
        String tags = Browser.extract(read(request).agent());
        if (null != tags) {
            int version = tags.lastIndexOf('_');
            // A name with a version suffix also gets its unversioned prefix as a second tag. For
            // example, "chrome_45" has '_' at index 6 and becomes "chrome_45,chrome". The
            // substring still works after the comma is appended because the prefix is unchanged.
            if (-1 != version) {
                tags = tags + ",";
                tags = tags + tags.substring(0,version);
            }
        }

        return tags;
    }

    private void processIncomingStats(List<IncomingStat> stats, String... tags) {
        for (IncomingStat incomingStat: stats) {
            // A get followed by putIfAbsent means that when two requests create the same name at
            // once, both end up using the single instance that won the race.
            Accumulator accumulator = data.get(incomingStat.name);
            if (null == accumulator) {
                accumulator = new Accumulator(MIN_LATENCY, MAX_LATENCY, LATENCY_STEPS, incomingStat.name);
                Accumulator first = data.putIfAbsent(incomingStat.name, accumulator);
                if (null != first) {
                    accumulator = first;
                }
            }
            // Adds to the same accumulator are serialised by locking on it, since several requests
            // may post the same name at once.
            synchronized (accumulator) {
                accumulator.add(incomingStat.value, tags);
            }
        }
    }

    /**
     * Same as the tagged overload, but values are added without tags.
     */
    private void processIncomingStats(List<IncomingStat> stats) {
        for (IncomingStat incomingStat: stats) {
            Accumulator accumulator = data.get(incomingStat.name);
            if (null == accumulator) {
                accumulator = new Accumulator(MIN_LATENCY, MAX_LATENCY, LATENCY_STEPS, incomingStat.name);
                Accumulator first = data.putIfAbsent(incomingStat.name, accumulator);
                if (null != first) {
                    accumulator = first;
                }
            }
            synchronized (accumulator) {
                accumulator.add(incomingStat.value);
            }
        }
    }

    private List<IncomingStat> readJSONPost(HttpServletRequest request) throws IOException {
        // Parsing is done by IncomingMarshaler; the result is null when the JSON object has no
        // fields.
        return (List<IncomingStat>) readStream(request).with(new IncomingMarshaler());
    }

    private List<IncomingStat> readFormPost(HttpServletRequest request) {
        Enumeration<String> sent = request.getParameterNames();
        // Every request parameter must be numeric, and the parameter name becomes the measurement
        // name, e.g. "login=120&search=80.5" gives two stats.
        List<IncomingStat> read = new ArrayList<IncomingStat>();
        while (sent.hasMoreElements()) {
            String name = sent.nextElement();
            String value = request.getParameter(name);
            try {
                double stat = Double.parseDouble(value);
                read.add(new IncomingStat(name, stat));
            }
            catch (NumberFormatException e) {
                logger.warn("Invalid form submission, field " + name + " is not a number: " + value);
                // One bad field rejects the whole submission: clearing the list makes handlePost
                // answer badRequest.
                read.clear();
                break;
            }
        }

        return read;
    }

    private List<IncomingStat> readPlainText(String target, HttpServletRequest request) throws IOException {
        // A plain-text value has no name of its own, so the target is required; null leads to
        // badRequest.
        if (null == Strings.emptyToNull(target)) {
            return null;
        }
        String attached = null;
        ServletInputStream input = null;

        try {
            input = request.getInputStream();
            String encoding = Headers.getCharsetName(request.getContentType());
            // The charset comes from the Content-Type header and defaults to UTF-8 when none is
            // given.
            Reader reader = new InputStreamReader(input, null == encoding ? "UTF-8" : encoding);
            char characters[] = new char[512];
            // A single read of at most 512 characters is enough for one number. Double.parseDouble
            // trims surrounding whitespace, so "42.5\n" gives 42.5.
            int size = reader.read(characters);
            // An empty body yields "", which parseDouble rejects, so the method returns null.
            attached = size < 0 ? "" : String.copyValueOf(characters, 0, size);
        } finally {
            if (null != input) {
                try {
                    input.close();
                } catch (Exception ignore) {
                }
            }
        }

        try {
            double value = Double.parseDouble(attached);
            return Arrays.asList(new IncomingStat(target, value));
        }
        catch (NumberFormatException e) {
            logger.warn("Invalid plain text POST: " + attached);
            return null;
        }
    }

    @Override
    protected void handleGet(String target, HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Without a target, the reply is the index of stored names.
        if (null == Strings.emptyToNull(target)) {
            sendLinks(request, response);
        }
        else {
            Accumulator accumulator = data.get(target);
            if (null == accumulator) {
                send(request, response).notFound();
            }
            else {
                //Send the entire accumulator or some tags from it...
                String tags = readTags(request);
                if (null != Strings.emptyToNull(tags)) {
                    sendForTags(accumulator, Strings.split(tags, ","), request, response);
                }
                else {
                    send(request, response).json(accumulator);
                }
            }
        }
    }

    private void sendForTags(Accumulator stats, String tags[], HttpServletRequest request, HttpServletResponse response) throws IOException {
        // No tags, or an empty first tag, means the whole accumulator is sent.
        if ((0 == tags.length) || (null == Strings.emptyToNull(tags[0]))) {
            send(request, response).json(stats);
        }
        else {
            if (1 == tags.length) {
                // forTag returns null for a tag with no data, which gives notFound in the
                // single-tag case.
                Accumulator aTag = stats.forTag(tags[0]);
                if (null == aTag) {
                    send(request, response).notFound();
                }
                else {
                    send(request, response).json(aTag);
                }
            }
            else {
                // With several tags, entries for unknown tags stay null in the array rather than
                // failing the request.
                Accumulator tagged[] = new Accumulator[tags.length];
                for (int i=0; i < tagged.length; i++) {
                    tagged[i] = stats.forTag(tags[i]);
                }
                send(request, response).json(tagged);
            }
        }
    }

    private void sendLinks(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Iterates the current map's key set; each name becomes a link with rel "stats".
        Set<String> keys = data.keySet();
        List<Link> links = new ArrayList<Link>();

        for (String key : keys) {
            links.add(new Link().href(key).rel("stats"));
        }

        if (links.isEmpty()) {
            // An empty map gives noContent rather than an empty JSON list.
            send(request, response).noContent();
        }
        else {
            send(request, response).representation(links, Code.SUCCESS_OK, MIME.APPLICATION_JSON);
        }
    }

    /**
     * Holds one parsed name/value pair on its way from a POST parser to an accumulator.
     */
    private class IncomingStat {
        public String name;
        public double value;

        public IncomingStat(String key, double value) {
            this.name = key;
            this.value = value;
        }
    }

    /**
     * Reads a flat JSON object whose fields are numeric, such as {"login": 120, "search": 80.5},
     * into IncomingStats.
     */
    private class IncomingMarshaler extends DefaultJsonMarshaler {

        public Object unmarshal(JsonReader reader) throws IOException, MarshalerException {
            List<IncomingStat> stats = null;
            // Tokens before the first START_OBJECT are skipped.
            while (reader.getCurrentToken() != JsonReader.JsonToken.START_OBJECT) {
                reader.nextToken();
            }
            // Each readStats call moves forward one token, or two when it reads a field and its
            // value, until the object's END_OBJECT is current.
            while (reader.getCurrentToken() != JsonReader.JsonToken.END_OBJECT) {
                IncomingStat stat = readStats(reader);
                if (null != stat) {
                    if (null == stats) {
                        stats = new ArrayList<IncomingStat>();
                    }
                    stats.add(stat);
                }
            }
            return stats;
        }

        private IncomingStat readStats(JsonReader reader) throws IOException {
            IncomingStat stat = null;

            // After the previous value this moves onto the next field name or END_OBJECT; only a
            // FIELD_NAME produces a stat.
            reader.nextToken(); //start_object or val
            if (reader.getCurrentToken() == JsonReader.JsonToken.FIELD_NAME) {
                String name = reader.getCurrentName();
                reader.nextToken(); //read value
                double value = reader.getDoubleValue();
                if (null != name) {
                    stat = new IncomingStat(name, value);
                }
            }

            return stat;
        }

        @Override
        public boolean isUnmarshalingSupported() {
            return true;
        }
    }


    //============================================================
    // Archiving latency performance
    //============================================================

    @Override
    public void doStart() throws Exception {
        super.doStart();
        if (getServiceContext() instanceof SessionContext) {
            SessionContext ctx = (SessionContext) getServiceContext();
            // The archive period in minutes comes from "page.view.archive"; the default 0 turns
            // scheduled archiving off.
            int minutes = ctx.getConfiguration().getIntProperty("page.view.archive", 0);
            if (0 < minutes) {
                // The first run is aligned to the next period boundary. After that,
                // scheduleWithFixedDelay waits the full period from the end of one run to the
                // start of the next.
                long delay = calculateDelay(minutes);
                // delay / 60000 is integer division, so the logged minutes are rounded down.
                logger.info("Scheduling page view archiving every {} minutes, starting in {} minutes", minutes, delay / 60000);
                ScheduledFuture<?> archiveFuture = ctx.getTaskServices().scheduledExecutor().scheduleWithFixedDelay(new ArchivePageViews(ctx.getDataSource()), delay, TimeUnit.MINUTES.toMillis(minutes), TimeUnit.MILLISECONDS);
                // The future is registered under a name with the context's task services.
                ctx.getTaskServices().addScheduled("archive.latency.stats", archiveFuture);
            }
        }
        else {
            logger.warn("Handler: {} has not been configured with access to the sessionContext", this.getClass().getCanonicalName());
        }
    }

    @Override
    public void doStop() throws Exception {
        if (getServiceContext() instanceof SessionContext) {
            SessionContext ctx = (SessionContext) getServiceContext();
            // A synchronous final archive before the parent stops saves measurements gathered
            // since the last run, whether or not scheduling was enabled.
            new ArchivePageViews(ctx.getDataSource()).run();
        }
        super.doStop();
    }

    private long calculateDelay(int period) {
        DateTime now = new DateTime();
        // Counts whole minutes, seconds and milliseconds up to the next multiple of the period.
        // For example, with period 15 at 10:07:20.300: minutes = (15 - 7) - 1 = 7, seconds = 60 -
        // 20 - 1 = 39, millis = 1000 - 300 = 700, giving 459700 ms, which ends exactly at
        // 10:15:00.000.
        long minutes = (period - (now.getMinuteOfHour() % period)) - 1L;
        long seconds = (60L - now.getSecondOfMinute()) - 1L;
        long millies = 1000L - now.getMillisOfSecond();
        return (minutes * 60L * 1000L) + (seconds * 1000L) + millies;
    }

    private class ArchivePageViews implements Runnable {
        private final DataSource database;

        private ArchivePageViews(DataSource database) {
            this.database = database;
        }

        @Override
        public void run() {
            // The map is taken as a snapshot and then replaced, so posts arriving during the save
            // go into the fresh map and the snapshot is no longer written to by handlePost.
            ConcurrentHashMap<String, Accumulator> snapshot = data;
            if (!snapshot.isEmpty()) {
                data = new ConcurrentHashMap<String, Accumulator>();
                PageViews dao = new PageViews(database);
                try {
                    // Each name is saved with its accumulator; the first SQLException ends the
                    // loop and is logged, and the snapshot is not put back into data.
                    for (Map.Entry<String, Accumulator> entry : snapshot.entrySet()) {
                        dao.save(entry.getKey(), entry.getValue());
                    }
                } catch (SQLException e) {
                    logger.error("Failed to save a snapshot of the gathered Latency statistics", e);
                }
            }
        }
    }
}
