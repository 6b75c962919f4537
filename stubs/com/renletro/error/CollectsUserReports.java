// Stand-in for the maker's support library (com.renletro.error): something that holds user reports.
package com.renletro.error;

import java.util.Collection;

/**
 * Holds user reports.
 */
public interface CollectsUserReports {

  CollectsUserReports addUserReport(UserReport report);

  Collection<UserReport> listUserReports();

  CollectsUserReports removeUserReport(UserReport report);
}
