// Stand-in for the maker's support library (com.renletro.utils.jdbc): collects the rows of a batch of statements.
package com.renletro.utils.jdbc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * The callback of a statement batch: statements run in order on one connection, each is bound
 * through setParameters, every row goes to extract, and cancel() is asked before each statement
 * after the first.
 *
 * @param <T> the type collected
 */
public interface ResultCollector<T> {

  /** The statements of the batch, or null when the caller supplies them. */
  default String[] getSQL() {
    return null;
  }

  /**
   * @param index the 0-based row number within its result set
   * @param resultSet the 0-based number of the statement
   */
  void extract(ResultSet data, int index, int resultSet) throws SQLException;

  List<T> getResult();

  /** Rows read for each statement. */
  int[] resultCount();

  /** True to stop before the next statement. */
  boolean cancel();

  /** Binds the parameters of the statement numbered order. */
  void setParameters(int order, PreparedStatement statement) throws SQLException;
}
