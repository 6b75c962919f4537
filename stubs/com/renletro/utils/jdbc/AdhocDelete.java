// Stand-in for the maker's support library (com.renletro.utils.jdbc): a fixed DELETE statement.
package com.renletro.utils.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

/**
 * Runs a DELETE that takes no parameters on a connection borrowed for the call.
 */
public class AdhocDelete {

  private final DataSource source;

  public AdhocDelete(DataSource source) {
    this.source = source;
  }

  /** The number of rows deleted. */
  public int execute(String sql) throws SQLException {
    try (Connection c = source.getConnection(); Statement st = c.createStatement()) {
      return st.executeUpdate(sql);
    }
  }
}
