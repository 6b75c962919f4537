// Stand-in for the maker's support library (com.renletro.utils.jdbc): a parameterised update.
package com.renletro.utils.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

/**
 * Runs one prepared INSERT, UPDATE or DELETE on a connection borrowed for the call.
 */
public class CacheableUpdate {

  private final DataSource source;

  public CacheableUpdate(DataSource source) {
    this.source = source;
  }

  /**
   * @param label a "group,name" tag for the update; not used here
   */
  public CacheableUpdate(DataSource source, String label) {
    this(source);
  }

  /** The number of rows changed. */
  public int execute(String sql, ParameterDelegate params) throws SQLException {
    try (Connection c = source.getConnection(); PreparedStatement st = c.prepareStatement(sql)) {
      if (null != params) {
        params.setParameters(st);
      }
      return st.executeUpdate();
    }
  }

  /** The number of rows changed; the generated keys go to keys. */
  public int execute(String sql, ParameterDelegate params, KeyExtractor keys) throws SQLException {
    try (Connection c = source.getConnection();
        PreparedStatement st = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
      if (null != params) {
        params.setParameters(st);
      }
      int count = st.executeUpdate();
      try (ResultSet rs = st.getGeneratedKeys()) {
        keys.read(rs);
      }
      return count;
    }
  }
}
