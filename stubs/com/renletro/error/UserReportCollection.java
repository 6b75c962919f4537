// Stand-in for the maker's support library (com.renletro.error): user reports keyed by their lower-cased name.
package com.renletro.error;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A thread-safe map of user reports keyed by report name in lower case. A report added under a name
 * already held replaces the earlier one.
 */
public class UserReportCollection extends ConcurrentHashMap<String, UserReport> implements CollectsUserReports {

  private static final long serialVersionUID = 1L;

  @Override
  public CollectsUserReports addUserReport(UserReport report) {
    put(key(report), report);
    return this;
  }

  /** A snapshot of the reports held. */
  @Override
  public Collection<UserReport> listUserReports() {
    return new ArrayList<UserReport>(values());
  }

  /** Removes the report held under the name of the given one. */
  @Override
  public CollectsUserReports removeUserReport(UserReport report) {
    remove(key(report));
    return this;
  }

  private static String key(UserReport report) {
    return report.getName().toLowerCase();
  }
}
