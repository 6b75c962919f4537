// Stand-in for the maker's support library (com.renletro.utils.jdbc): binds the parameters of a prepared statement.
package com.renletro.utils.jdbc;

import java.io.IOException;
import java.io.StringWriter;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Properties;

import com.renletro.utils.app.Configuration;

/**
 * Sets the parameters of a statement before it runs.
 */
public interface ParameterDelegate {

  void setParameters(PreparedStatement statement) throws SQLException;

  /**
   * Binding helpers that write SQL NULL for a null value.
   */
  final class Fnc {

    private Fnc() {
    }

    public static void setNullSafeParameters(PreparedStatement st, String value, int index) throws SQLException {
      if (null == value) {
        st.setNull(index, Types.VARCHAR);
      } else {
        st.setString(index, value);
      }
    }

    public static void setNullSafeParameters(PreparedStatement st, Timestamp value, int index) throws SQLException {
      if (null == value) {
        st.setNull(index, Types.TIMESTAMP);
      } else {
        st.setTimestamp(index, value);
      }
    }

    /**
     * Stores a configuration as Java properties text, which ResultExtractor.Fnc.readOptions reads
     * back.
     */
    public static void setNullSafeParameters(PreparedStatement st, Configuration value, int index) throws SQLException {
      if (null == value) {
        st.setNull(index, Types.VARCHAR);
        return;
      }
      Properties p = new Properties();
      for (String name : value.getNames()) {
        String v = value.getProperty(name);
        if (null != v) {
          p.setProperty(name, v);
        }
      }
      StringWriter text = new StringWriter();
      try {
        p.store(text, null);
      } catch (IOException cannot) {
        throw new SQLException("Cannot serialise configuration", cannot);
      }
      st.setString(index, text.toString());
    }
  }
}
