// Stand-in for the maker's support library (com.renletro.utils.jdbc): turns one result row into an object.
package com.renletro.utils.jdbc;

import java.io.IOException;
import java.io.StringReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import com.renletro.utils.app.Configuration;

/**
 * Reads the current row of a result set.
 *
 * @param <T> the type read
 */
public interface ResultExtractor<T> {

  /**
   * @param data positioned on the row to read
   * @param index the 0-based number of the row within the result set
   */
  T extract(ResultSet data, int index) throws SQLException;

  /**
   * Reading helpers.
   */
  final class Fnc {

    private Fnc() {
    }

    /**
     * Reads a configuration stored by ParameterDelegate.Fnc as properties text; null for SQL NULL.
     */
    public static Configuration readOptions(ResultSet rs, int column) throws SQLException {
      String text = rs.getString(column);
      if (null == text) {
        return null;
      }
      Properties p = new Properties();
      try {
        p.load(new StringReader(text));
      } catch (IOException | IllegalArgumentException bad) {
        throw new SQLException("Cannot read configuration from column " + column, bad);
      }
      return new Configuration(p);
    }
  }
}
