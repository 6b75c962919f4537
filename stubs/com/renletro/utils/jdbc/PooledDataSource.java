// Stand-in for the maker's support library (com.renletro.utils.jdbc): a pooled JDBC data source (HikariCP).
package com.renletro.utils.jdbc;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

import com.renletro.utils.app.ConfigurationException;
import com.renletro.utils.jdbc.error.SQLErrorConverter;
import com.zaxxer.hikari.HikariDataSource;

/**
 * A HikariCP connection pool. Creating it opens the pool and registers a JVM shutdown hook that
 * closes it.
 */
public class PooledDataSource implements DataSource {

  private final HikariDataSource pool;
  private final Thread hook;
  private final SQLErrorConverter errors = new SQLErrorConverter();

  public PooledDataSource(PoolConfiguration config) throws ConfigurationException {
    try {
      this.pool = new HikariDataSource(config.toHikariConfig());
    } catch (RuntimeException e) {
      throw new ConfigurationException("Cannot open the connection pool for "
          + config.getProperty(PoolConfiguration.OPTION_URL) + ": " + e.getMessage(), e);
    }
    this.hook = new Thread(new Runnable() {
      @Override
      public void run() {
        pool.close();
      }
    }, "close " + pool.getPoolName());
    Runtime.getRuntime().addShutdownHook(hook);
  }

  /** Closes the pool; null is allowed. */
  public static void destroy(PooledDataSource ds) {
    if (null != ds) {
      ds.pool.close();
    }
  }

  /** The hook registered at creation, which closes the pool. */
  public Thread shutdownHook() {
    return hook;
  }

  public SQLErrorConverter getErrorConverter() {
    return errors;
  }

  @Override
  public Connection getConnection() throws SQLException {
    return pool.getConnection();
  }

  @Override
  public Connection getConnection(String username, String password) throws SQLException {
    return pool.getConnection(username, password);
  }

  @Override
  public PrintWriter getLogWriter() throws SQLException {
    return pool.getLogWriter();
  }

  @Override
  public void setLogWriter(PrintWriter out) throws SQLException {
    pool.setLogWriter(out);
  }

  @Override
  public void setLoginTimeout(int seconds) throws SQLException {
    pool.setLoginTimeout(seconds);
  }

  @Override
  public int getLoginTimeout() throws SQLException {
    return pool.getLoginTimeout();
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    return pool.getParentLogger();
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    if (iface.isInstance(this)) {
      return iface.cast(this);
    }
    return pool.unwrap(iface);
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    return iface.isInstance(this) || pool.isWrapperFor(iface);
  }
}
