// Stand-in for the maker's support library (com.renletro.utils): the media types the services read and write, with a file-extension table.
package com.renletro.utils.data.mime;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A media type: its content type, whether it is binary, and the file extensions that name it.
 */
public enum MIME {
  ANY("*/*", false),
  TEXT_PLAIN("text/plain", false, "txt", "text", "log"),
  TEXT_HTML("text/html", false, "html", "htm"),
  TEXT_CSS("text/css", false, "css"),
  TEXT_CSV("text/csv", false, "csv"),
  TEXT_XML("text/xml", false),
  TEXT_XSL("text/xsl", false, "xsl", "xslt"),
  APPLICATION_JAVASCRIPT("application/javascript", false, new String[] {"js", "mjs"}, "text/javascript",
      "application/x-javascript"),
  APPLICATION_JSON("application/json", false, "json", "map"),
  APPLICATION_XML("application/xml", false, "xml", "xsd"),
  APPLICATION_FORM("application/x-www-form-urlencoded", false),
  APPLICATION_PROPERTIES("text/x-java-properties", false, new String[] {"properties"},
      "application/x-java-properties"),
  APPLICATION_EXCEL("application/vnd.ms-excel", true, "xls"),
  APPLICATION_EXCEL_XML("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", true, "xlsx"),
  APPLICATION_PDF("application/pdf", true, "pdf"),
  APPLICATION_ZIP("application/zip", true, "zip"),
  APPLICATION_OCTET_STREAM("application/octet-stream", true, "bin"),
  IMAGE_PNG("image/png", true, "png"),
  IMAGE_JPEG("image/jpeg", true, "jpg", "jpeg"),
  IMAGE_GIF("image/gif", true, "gif"),
  IMAGE_ICON("image/x-icon", true, new String[] {"ico"}, "image/vnd.microsoft.icon"),
  IMAGE_SVG("image/svg+xml", false, "svg"),
  IMAGE_WEBP("image/webp", true, "webp"),
  IMAGE_BMP("image/bmp", true, "bmp"),
  FONT_WOFF("font/woff", true, new String[] {"woff"}, "application/font-woff"),
  FONT_WOFF2("font/woff2", true, "woff2"),
  FONT_TTF("font/ttf", true, "ttf"),
  FONT_OTF("font/otf", true, "otf"),
  FONT_EOT("application/vnd.ms-fontobject", true, "eot"),
  MESSAGE_HTTP("message/http", false);

  private static final Map<String, MIME> BY_TYPE = new HashMap<String, MIME>();
  private static final Map<String, MIME> BY_EXTENSION = new HashMap<String, MIME>();

  static {
    for (MIME mime : values()) {
      BY_TYPE.put(mime.contentType, mime);
      for (String alias : mime.aliases) {
        BY_TYPE.put(alias, mime);
      }
      for (String extension : mime.extensions) {
        BY_EXTENSION.put(extension, mime);
      }
    }
  }

  private final String contentType;
  private final boolean binary;
  private final String[] extensions;
  private final String[] aliases;

  MIME(String contentType, boolean binary, String... extensions) {
    this(contentType, binary, extensions, new String[0]);
  }

  MIME(String contentType, boolean binary, String[] extensions, String... aliases) {
    this.contentType = contentType;
    this.binary = binary;
    this.extensions = extensions;
    this.aliases = aliases;
  }

  /** The bare content type, e.g. "application/json". */
  public String toContentType() {
    return contentType;
  }

  /** The content type with a UTF-8 charset; binary types get none. */
  public String toUTF8ContentType() {
    return binary ? contentType : contentType + "; charset=UTF-8";
  }

  /** True when the given content type (parameters allowed) names this type or one of its aliases. */
  public boolean isContentType(String type) {
    return this == BY_TYPE.get(baseType(type));
  }

  /** True for types that are not character data (images, fonts, spreadsheets...). */
  public boolean isBinary() {
    return binary;
  }

  /**
   * The type named by a content type (parameters allowed), an Accept list (the first known entry
   * wins), or a path or URI ending in a known file extension; null when none is known.
   */
  public static MIME fromString(String text) {
    if (null == text) {
      return null;
    }
    MIME found = BY_TYPE.get(baseType(text));
    if (null == found && text.indexOf(',') > 0) {
      for (String part : text.split(",")) {
        found = BY_TYPE.get(baseType(part));
        if (null != found) {
          return found;
        }
      }
    }
    return null != found ? found : fromFileName(text);
  }

  /** The type of a file name or path by its extension (query and fragment ignored); null if unknown. */
  public static MIME fromFileName(String path) {
    if (null == path) {
      return null;
    }
    int end = path.length();
    int query = path.indexOf('?');
    if (query >= 0) {
      end = query;
    }
    int fragment = path.indexOf('#');
    if (fragment >= 0 && fragment < end) {
      end = fragment;
    }
    String name = path.substring(0, end);
    int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
    int dot = name.lastIndexOf('.');
    if (dot <= slash || dot == name.length() - 1) {
      return null;
    }
    return BY_EXTENSION.get(name.substring(dot + 1).toLowerCase(Locale.ROOT));
  }

  private static String baseType(String type) {
    if (null == type) {
      return null;
    }
    int semi = type.indexOf(';');
    String base = semi >= 0 ? type.substring(0, semi) : type;
    return base.trim().toLowerCase(Locale.ROOT);
  }
}
