// Stand-in for the maker's support library (com.renletro.utils.jdbc.error): classifies SQL exceptions.
package com.renletro.utils.jdbc.error;

import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLSyntaxErrorException;
import java.sql.SQLTimeoutException;
import java.sql.SQLTransactionRollbackException;
import java.sql.SQLTransientConnectionException;

/**
 * Maps an SQLException to an SQLError, by its JDBC subclass first, then by the class (first two
 * characters) of its SQLState, following the exception chain.
 */
public class SQLErrorConverter {

  public SQLError convert(SQLException e) {
    for (SQLException x = e; null != x; x = next(x)) {
      SQLError found = byType(x);
      if (null == found) {
        found = byState(x.getSQLState());
      }
      if (null != found) {
        return found;
      }
    }
    return SQLError.UNKNOWN;
  }

  private static SQLException next(SQLException e) {
    if (null != e.getNextException()) {
      return e.getNextException();
    }
    return e.getCause() instanceof SQLException ? (SQLException) e.getCause() : null;
  }

  private static SQLError byType(SQLException e) {
    if (e instanceof SQLIntegrityConstraintViolationException) return SQLError.CONSTRAINT_VIOLATION;
    if (e instanceof SQLDataException) return SQLError.DATA_ERROR;
    if (e instanceof SQLTimeoutException) return SQLError.TIMEOUT;
    if (e instanceof SQLTransientConnectionException) return SQLError.CONNECTION_ERROR;
    if (e instanceof SQLNonTransientConnectionException) return SQLError.CONNECTION_ERROR;
    if (e instanceof SQLInvalidAuthorizationSpecException) return SQLError.AUTHORISATION_ERROR;
    if (e instanceof SQLTransactionRollbackException) return SQLError.TRANSACTION_ROLLBACK;
    if (e instanceof SQLSyntaxErrorException) return SQLError.SYNTAX_ERROR;
    return null;
  }

  private static SQLError byState(String state) {
    if (null == state || 2 > state.length()) {
      return null;
    }
    if (state.startsWith("HYT")) {
      return SQLError.TIMEOUT;
    }
    switch (state.substring(0, 2)) {
      case "22": return SQLError.DATA_ERROR;
      case "23": return SQLError.CONSTRAINT_VIOLATION;
      case "08": return SQLError.CONNECTION_ERROR;
      case "28": return SQLError.AUTHORISATION_ERROR;
      case "40": return SQLError.TRANSACTION_ROLLBACK;
      case "42": return SQLError.SYNTAX_ERROR;
      default: return null;
    }
  }
}
