// Stand-in for the maker's support library (com.renletro.utils.jdbc): a parameterised query.
package com.renletro.utils.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

/**
 * Runs one prepared query on a connection borrowed for the call. Nothing is cached between calls.
 *
 * @param <T> the type of each row
 */
public class CacheableQuery<T> {

  private final DataSource source;

  public CacheableQuery(DataSource source) {
    this.source = source;
  }

  /**
   * @param label a "group,name" tag for the query; not used here
   */
  public CacheableQuery(DataSource source, String label) {
    this(source);
  }

  /** One element per row, in order; empty when there are none. */
  public List<T> execute(String sql, ResultExtractor<T> extractor, ParameterDelegate params) throws SQLException {
    try (Connection c = source.getConnection(); PreparedStatement st = c.prepareStatement(sql)) {
      if (null != params) {
        params.setParameters(st);
      }
      try (ResultSet rs = st.executeQuery()) {
        return Batches.rows(rs, extractor);
      }
    }
  }

  public List<T> execute(String sql, ResultExtractor<T> extractor) throws SQLException {
    return execute(sql, extractor, null);
  }
}
