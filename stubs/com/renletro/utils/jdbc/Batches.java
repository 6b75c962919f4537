// Stand-in for the maker's support library (com.renletro.utils.jdbc): runs a batch of statements for a collector.
package com.renletro.utils.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

/**
 * The collector protocol shared by the query batches.
 */
final class Batches {

  private Batches() {
  }

  static <T> List<T> run(DataSource source, String[] sql, ResultCollector<T> collector, boolean bind) throws SQLException {
    if (null == sql) {
      sql = collector.getSQL();
    }
    try (Connection c = source.getConnection()) {
      for (int i = 0; null != sql && i < sql.length; i++) {
        if (0 < i && collector.cancel()) {
          break;
        }
        if (bind) {
          try (PreparedStatement st = c.prepareStatement(sql[i])) {
            collector.setParameters(i, st);
            try (ResultSet rs = st.executeQuery()) {
              read(rs, i, collector);
            }
          }
        } else {
          try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql[i])) {
            read(rs, i, collector);
          }
        }
      }
    }
    List<T> result = collector.getResult();
    return null == result ? new ArrayList<T>() : result;
  }

  private static void read(ResultSet rs, int statement, ResultCollector<?> collector) throws SQLException {
    int row = 0;
    while (rs.next()) {
      collector.extract(rs, row++, statement);
    }
  }

  /** Reads every row of a result set with an extractor. */
  static <T> List<T> rows(ResultSet rs, ResultExtractor<T> extractor) throws SQLException {
    List<T> found = new ArrayList<T>();
    int row = 0;
    while (rs.next()) {
      found.add(extractor.extract(rs, row++));
    }
    return found;
  }
}
