// Stand-in for the maker's support library (com.renletro.error): selects user report entries by category, code or source.
package com.renletro.error;

import java.util.Arrays;
import java.util.EnumSet;

/**
 * Selects the entries of a user report.
 */
public interface UserReportFilter {

  boolean accept(UserReport.Entry entry);

  /** Accepts entries of any of the given categories. */
  public static class CategoryFilter implements UserReportFilter {
    private final EnumSet<UserReport.Category> categories = EnumSet.noneOf(UserReport.Category.class);

    public CategoryFilter(UserReport.Category[] categories) {
      for (UserReport.Category c : categories) {
        if (null != c) this.categories.add(c);
      }
    }

    @Override
    public boolean accept(UserReport.Entry entry) {
      return categories.contains(entry.getCategory());
    }
  }

  /** Accepts entries with any of the given codes. */
  public static class CodeFilter implements UserReportFilter {
    private final int[] codes;

    public CodeFilter(int[] codes) {
      this.codes = codes.clone();
    }

    @Override
    public boolean accept(UserReport.Entry entry) {
      for (int code : codes) {
        if (code == entry.getCode()) return true;
      }
      return false;
    }
  }

  /** Accepts entries whose source is one of the given labels, ignoring case. */
  public static class SourceFilter implements UserReportFilter {
    private final String[] sources;

    public SourceFilter(String[] sources) {
      this.sources = Arrays.copyOf(sources, sources.length);
    }

    @Override
    public boolean accept(UserReport.Entry entry) {
      for (String source : sources) {
        if (null != source && source.trim().equalsIgnoreCase(entry.getSource())) return true;
      }
      return false;
    }
  }
}
