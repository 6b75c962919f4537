/*
 * Reduces a User-Agent string to a "name_version" label by trying each constant's pattern in
 * declaration order and returning the first match. Order matters: specific tokens such as MSIE or
 * iPad are tried before Chrome and Safari, and OTHER comes last to catch any word/digit pair.
 */
package com.renletro.service.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum Browser {

    IE("(MSIE)\\s+([1-9]?[0-9])"),
    IPAD("(iPad).+AppleWebKit/([0-9]+)"),
    IPHONE("(iPhone).+AppleWebKit/([0-9]+)"),
    IPOD("(iPod).+AppleWebKit/([0-9]+)"),
    OPERA("(Opera)/([0-9]+)"),
    FIREFOX("(Firefox)/([0-9]+)"),
    ANROID("(Android)\\s+([0-9]\\.?[0-9]?)"),
    CHROME("(Chrome)/([0-9]+)"),
    SAFARI("(Safari)/([0-9]+)"),
    OTHER("([a-zA-Z_-]+)/([0-9]\\.?[0-9]?)");


    private final Pattern test;

    Browser(final String regex) {
        test = Pattern.compile(regex);
    }

    public String test(final String userAgent) {
        final Matcher m = test.matcher(userAgent);
        if (m.find()) {
            // Group 1 is the product token and group 2 the leading version digits, e.g.
            // "Firefox/115.0" matches FIREFOX and gives "Firefox_115".
            return m.group(1) + "_" + m.group(2);
        }
        return null;
    }

    public static String extract(final String userAgent) {
        if (null == userAgent) {
            return null;
        }
        for (final Browser b : Browser.values()) {
            final String match = b.test(userAgent);
            if (null != match) {
                return match;
            }
        }
        // Reached only when no pattern, OTHER included, finds a match.
        return null;
    }
}
