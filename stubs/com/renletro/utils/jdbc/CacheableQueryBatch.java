// Stand-in for the maker's support library (com.renletro.utils.jdbc): a batch of parameterised queries on one connection.
package com.renletro.utils.jdbc;

import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

/**
 * Runs prepared queries in order on one connection, following the ResultCollector protocol.
 *
 * @param <T> the type collected
 */
public class CacheableQueryBatch<T> {

  private final DataSource source;

  public CacheableQueryBatch(DataSource source) {
    this.source = source;
  }

  /** The collector's result, or an empty list when it has none. */
  public List<T> execute(String[] sql, ResultCollector<T> collector) throws SQLException {
    return Batches.run(source, sql, collector, true);
  }
}
