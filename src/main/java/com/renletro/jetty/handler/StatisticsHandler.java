package com.renletro.jetty.handler;

import com.renletro.service.RESTService;
import com.renletro.service.Service;
import com.renletro.utils.data.constraints.IsLike;
import com.renletro.utils.monitor.Stat;
import com.renletro.utils.monitor.StatLabel;
import com.renletro.utils.text.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handler returning list of statistics optionally filtered by group or quality
 * names.
 */
public class StatisticsHandler extends ChainedHandler {
  private Service.Status status;
  // server and library versions
  private Stat serviceVersion;
  private Stat libVersion;

  // Utility used to read Manifest properties from self and other class, i.e. either server 
  // jar or other library initialized by Service.
  private static Stat readManifest(String name, Object versionOf) {
    // The manifest is found next to the class file inside its jar; a class loaded outside a jar
    // yields no version stat.
    String className = versionOf.getClass().getSimpleName() + ".class";
    String classPath = versionOf.getClass().getResource(className).toString();
    // Keeps the prefix up to and including "!", the jar's own URL, then appends the manifest entry
    // path.
    String manifestPath = classPath.substring(0, classPath.lastIndexOf("!") + 1) + "/META-INF/MANIFEST.MF";
    if (!classPath.startsWith("jar")) {
      return null;
    }
    Manifest manifest = null;
    try {
      URL url = new URL(manifestPath);
      try (InputStream in = url.openStream()) {
        manifest = new Manifest(in);
      }
      Attributes attr = manifest.getMainAttributes();
      if (null == attr) {
        return null;
      }
      String version = attr.getValue("Implementation-Version");
      return new StatLabel(name, version);

    } catch (Exception supress) { }
    return null;
  }

  /**
   * Constructor for initializing version and swapping in latency statistics grabber.
   *  
   * @param service which will have the statistics finder.
   */
  public StatisticsHandler(RESTService service) {
    this.status = service.status();
    this.serviceVersion = readManifest("server.version", service);
    this.libVersion = readManifest("library.version", service.getTaskServices());
    addHandler(new LatencyAccumulator(), "timings");
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.renletro.jetty.handler.ChainedHandler#handleGet(java.lang.String,
   * javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
   */
  @Override
  protected void handleGet(String target, HttpServletRequest baseRequest, HttpServletResponse response) throws IOException {
    // Answers 404 when statistics are off or any subpath follows the handler's own path.
    if (!status.statisticsOn() || (null != Strings.emptyToNull(target))) {
      send(baseRequest, response).notFound();
    } else {
      // Version labels are added after group loading, so they appear whatever groups are chosen.
      String[] groups = read(baseRequest).listFromQuery("group");
      List<Stat> stats = loadStatistics(groups);
      if (null != serviceVersion) {
        stats.add(serviceVersion);
      }
      if (null != libVersion) {
        stats.add(libVersion);
      }
      String[] filters = read(baseRequest).listFromQuery("name");
      // Name filters apply to the version labels too, so they can be filtered out.
      if ((null != filters) && !stats.isEmpty()) {
        stats = filterStatistics(stats, filters);
      }
      Collections.sort(stats);
      send(baseRequest, response).json(stats);
    }
  }

  // Load Server and Library statistics, optionally loaded one or more Statistics 
  // groups.
  private List<Stat> loadStatistics(String[] groups) {
    if ((null == groups) || (0 == groups.length)) {
      // With no group given, all statistics are returned.
      return status.statistics();
    }
    ArrayList<Stat> stats = new ArrayList<Stat>();
    List<Stat> groupStats = null;
    for (String group: groups) {
      groupStats = status.statistics(group);
      // Unknown groups return null and are skipped rather than failing the request.
      if (null != groupStats) {
        stats.addAll(groupStats);
      }
    }
    return stats;
  }

  // Filter statistics by one or more filters.
  private List<Stat> filterStatistics(List<Stat> stats, String[] filters) {
    if ((null == filters) || (0 == filters.length)) {
      return stats;
    }
    IsLike[] tests = new IsLike[filters.length];
    for (int j = 0; j < filters.length; j++) {
      tests[j] = new IsLike(filters[j]);
    }
    List<Stat> filtered = new ArrayList<Stat>();
    for (Stat s: stats) {
      // Run the statistic through each filter, stopping in the event of an allow
      // or if we run out of filters.
      for (int j = 0; j < tests.length; j++) {
        // A statistic is kept if any filter allows its qualified name; null entries are always
        // kept.
        if ((null == s) || tests[j].allow(s.qname())) {
          filtered.add(s);
          break;
        }
      }
    }
    return filtered;
  }

  /*
   * (non-Javadoc)
   * @see com.renletro.jetty.handler.ChainedHandler#getSupportedMethods()
   */
  @Override
  protected String getSupportedMethods() {
    return "GET, HEAD, OPTIONS";
  }

}
