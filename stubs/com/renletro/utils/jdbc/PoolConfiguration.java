// Stand-in for the maker's support library (com.renletro.utils.jdbc): the settings of a JDBC connection pool.
package com.renletro.utils.jdbc;

import com.renletro.utils.app.Configuration;
import com.zaxxer.hikari.HikariConfig;

/**
 * The pool settings, read from the service configuration:
 * <ul>
 * <li>{@code jdbc.url} (required), for example {@code jdbc:mariadb://127.0.0.1:3306/service}</li>
 * <li>{@code jdbc.user} and {@code jdbc.password}</li>
 * <li>{@code jdbc.driver}: a driver class, only for drivers that do not register themselves</li>
 * <li>{@code jdbc.pool.size}: the most connections (default 10)</li>
 * <li>{@code jdbc.pool.timeout}: milliseconds to wait for a connection (default 30000)</li>
 * </ul>
 */
public class PoolConfiguration extends Configuration {

  private static final long serialVersionUID = 1L;

  public static final String OPTION_URL = "jdbc.url";
  public static final String OPTION_USER = "jdbc.user";
  public static final String OPTION_PASSWORD = "jdbc.password";
  public static final String OPTION_DRIVER = "jdbc.driver";
  public static final String OPTION_POOL_SIZE = "jdbc.pool.size";
  public static final String OPTION_TIMEOUT = "jdbc.pool.timeout";

  public static final String[] REQUIRED_PROPERTIES = { OPTION_URL };

  public PoolConfiguration(Configuration serviceConfig) {
    super(serviceConfig);
  }

  /** The settings for HikariCP. */
  HikariConfig toHikariConfig() {
    HikariConfig h = new HikariConfig();
    h.setJdbcUrl(getProperty(OPTION_URL));
    h.setUsername(getProperty(OPTION_USER));
    h.setPassword(getProperty(OPTION_PASSWORD));
    String driver = getProperty(OPTION_DRIVER);
    if (null != driver && 0 != driver.length()) {
      h.setDriverClassName(driver);
    }
    h.setMaximumPoolSize(getIntProperty(OPTION_POOL_SIZE, 10));
    h.setConnectionTimeout(getLongProperty(OPTION_TIMEOUT, 30000L));
    h.setAutoCommit(true);
    return h;
  }
}
