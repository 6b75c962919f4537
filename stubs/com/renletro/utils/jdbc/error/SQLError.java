// Stand-in for the maker's support library (com.renletro.utils.jdbc.error): the kinds of database error.
package com.renletro.utils.jdbc.error;

/**
 * A database error, by its SQLState class. Input errors come from the data sent (bad values,
 * broken constraints); the others are the server's own.
 */
public enum SQLError {

  /** SQLState 22: a value that does not fit the column (too long, out of range, bad format). */
  DATA_ERROR(true),
  /** SQLState 23: a duplicate key, a missing reference or a NOT NULL column left empty. */
  CONSTRAINT_VIOLATION(true),
  /** SQLState 08, or a pool that gave no connection. */
  CONNECTION_ERROR(false),
  /** SQLState 28: the database refused the credentials. */
  AUTHORISATION_ERROR(false),
  /** SQLState 40: a deadlock or serialisation failure rolled the transaction back. */
  TRANSACTION_ROLLBACK(false),
  /** SQLState 42: bad SQL, or an unknown table or column. */
  SYNTAX_ERROR(false),
  /** A statement or connection that timed out. */
  TIMEOUT(false),
  /** Anything else. */
  UNKNOWN(false);

  private final boolean input;

  SQLError(boolean input) {
    this.input = input;
  }

  /** True when the request's data caused the error. */
  public boolean isInputError() {
    return input;
  }
}
