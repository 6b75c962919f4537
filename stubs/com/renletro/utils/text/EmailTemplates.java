// Stand-in for the maker's support library (com.renletro.utils.text): loads named e-mail templates from the class path and fills their placeholders.
package com.renletro.utils.text;

import com.renletro.utils.app.Configuration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * E-mail templates are class path resources under the folder named by {@value #OPTION_TEMPLATES}
 * (default {@value #DEFAULT_FOLDER}): {@code <folder>/<path>[_<locale>].txt} for the text variant and
 * {@code .html} for the HTML variant, in UTF-8. The path is "application/name" or "name"; the lookup
 * tries the locale as given ('-' read as '_'), then its language, then no locale, first for the full
 * path and then for the bare name, so shared templates serve every application.
 * <p>
 * A placeholder is {@code ${key}}: it is replaced by the parameter of that key, and by nothing when the
 * parameter is missing or null. In the HTML variant the values are HTML-escaped.
 */
public class EmailTemplates {

  public static final String OPTION_TEMPLATES = "mail.templates";
  public static final String DEFAULT_FOLDER = "email";

  private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([A-Za-z0-9_.-]+)\\}");

  private final String folder;

  public EmailTemplates(Configuration config) {
    String name = config.getProperty(OPTION_TEMPLATES, DEFAULT_FOLDER).trim();
    while (name.startsWith("/")) name = name.substring(1);
    while (name.endsWith("/")) name = name.substring(0, name.length() - 1);
    this.folder = name;
  }

  /** The filled text variant, or "" when there is no text template. */
  public String text(String locale, String templatePath, Map<String, String> params) {
    String template = load(locale, templatePath, ".txt");
    return null == template ? "" : fill(template, params, false);
  }

  /** The filled HTML variant, or null when there is no HTML template. */
  public String html(String locale, String templatePath, Map<String, String> params) {
    String template = load(locale, templatePath, ".html");
    return null == template ? null : fill(template, params, true);
  }

  private String load(String locale, String templatePath, String suffix) {
    List<String> paths = new ArrayList<String>();
    paths.add(templatePath);
    int slash = templatePath.lastIndexOf('/');
    if (-1 != slash) paths.add(templatePath.substring(slash + 1));

    List<String> locales = new ArrayList<String>();
    if (null != Strings.emptyToNull(locale)) {
      String full = locale.trim().replace('-', '_');
      locales.add("_" + full);
      int cut = full.indexOf('_');
      if (0 < cut) locales.add("_" + full.substring(0, cut));
    }
    locales.add("");

    String prefix = folder.isEmpty() ? "" : folder + "/";
    for (String path : paths) {
      for (String variant : locales) {
        String text = read(prefix + path + variant + suffix);
        if (null != text) return text;
      }
    }
    return null;
  }

  private String read(String resource) {
    InputStream in = EmailTemplates.class.getClassLoader().getResourceAsStream(resource);
    if (null == in) return null;
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int read;
      while (-1 != (read = in.read(buffer))) out.write(buffer, 0, read);
      return new String(out.toByteArray(), Strings.UTF8_CHARACTERSET);
    } catch (IOException e) {
      throw new IllegalStateException("Cannot read e-mail template " + resource + ": " + e, e);
    } finally {
      try {
        in.close();
      } catch (IOException ignore) {
        // nothing left to read
      }
    }
  }

  private static String fill(String template, Map<String, String> params, boolean html) {
    Matcher m = PLACEHOLDER.matcher(template);
    StringBuffer out = new StringBuffer();
    while (m.find()) {
      String value = null == params ? null : params.get(m.group(1));
      if (null == value) value = "";
      if (html) value = escape(value);
      m.appendReplacement(out, Matcher.quoteReplacement(value));
    }
    m.appendTail(out);
    return out.toString();
  }

  private static String escape(String value) {
    StringBuilder out = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&#39;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }
}
