/*
 * Stores and reads user accounts, registrations and password resets in a relational database
 * through the connection pool given at construction. Each method builds a fresh CacheableUpdate,
 * CacheableQuery or CacheableQueryBatch on that pool. It passes a ParameterDelegate that binds
 * values to the placeholders by position, so the binding order must follow the SQL text. Lookups
 * that need a record plus its linked user run as a two-statement batch driven by a collector.
 * Guard checks return 0, false or null without touching the database, and several methods stamp
 * missing timestamps on the caller's object before writing, so the caller sees the values that
 * were stored.
 */
package com.renletro.service.dao.auth;

import com.renletro.service.auth.PasswordReset;
import com.renletro.service.auth.Registration;
import com.renletro.service.auth.User;
import com.renletro.utils.data.SingleEntryList;
import com.renletro.utils.jdbc.CacheableQuery;
import com.renletro.utils.jdbc.CacheableQueryBatch;
import com.renletro.utils.jdbc.CacheableUpdate;
import com.renletro.utils.jdbc.KeyExtractor;
import com.renletro.utils.jdbc.ParameterDelegate;
import com.renletro.utils.text.PasswordHash;
import com.renletro.utils.text.Strings;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.joda.time.DateTime;

public class DefaultUsers implements UserManagement {
	
	/**
	 * Writes the count held on the User object as it is, so any incrementing is up to the caller,
	 * since the statement sets the value rather than adding to it.
	 */
	private static final String SQL_UPDATE_LOGIN_COUNT =
			"UPDATE users SET login_count = ? WHERE id = ?";

	/**
	 * Secret and encryption are written in one statement, so the hash and its scheme always change
	 * together.
	 */
	private static final String SQL_UPDATE_PASSWORD =
			"UPDATE users SET secret = ?, encryption = ? WHERE id = ?";

	private static final String SQL_DELETE = "DELETE FROM users WHERE id = ?";

	/**
	 * Protected so subclasses can run their own statements on the same pool; it is set once and is
	 * never null after construction.
	 */
	protected final DataSource dataSource;
	
	/**
	 * Creates a new instance of {@link DefaultUsers}.
	 * @param pool The database connection pool.
	 * @throws NullPointerException if the specified database pool is null.
	 */
	public DefaultUsers(DataSource pool) {
		// Rejecting null here means no later method needs to check the pool.
		if (null == pool) {
			throw new NullPointerException("Database pool cannot be null");
		}
		dataSource = pool;
	}

	@Override
	public int delete(final User user) throws SQLException {
		// An id of zero or less marks a user that was never stored, so there is no row to delete
		// and 0 is returned without a database call.
		if (0 >= user.getId()) {
			return 0;
		}
		CacheableUpdate delete = new CacheableUpdate(dataSource);
		return delete.execute(SQL_DELETE, new ParameterDelegate() {
			@Override
			public void setParameters(PreparedStatement statement) throws SQLException {
				statement.setInt(1, user.getId());
			}
		});
	}

	@Override
	public int updateLoginCount(final User user) throws SQLException {
		// Both checks must pass: an unsaved user (id 0) or a count of 0 or less leaves the row
		// unchanged and returns 0.
		if (0 < user.getId() && 0 < user.getLoginCount()) {
			CacheableUpdate update = new CacheableUpdate(dataSource);
			return update.execute(SQL_UPDATE_LOGIN_COUNT, new ParameterDelegate() {
				@Override
				public void setParameters(PreparedStatement statement) throws SQLException {
					statement.setInt(1, user.getLoginCount());
					statement.setInt(2, user.getId());
				}
			});
		}
		return 0;
	}

	@Override
	public int updatePassword(final User user) throws SQLException {
		// Unsaved users are skipped with 0; the secret and encryption are bound through
		// Fnc.setNullSafeParameters rather than setString.
		if (0 >= user.getId()) {
			return 0;
		}
		CacheableUpdate update = new CacheableUpdate(dataSource);
		return update.execute(SQL_UPDATE_PASSWORD, new ParameterDelegate() {
			@Override
			public void setParameters(PreparedStatement statement) throws SQLException {
				Fnc.setNullSafeParameters(statement, user.getSecret(), 1);
				Fnc.setNullSafeParameters(statement, user.getEncryption(), 2);
				statement.setInt(3, user.getId());
			}
		});
	}

	@Override
	public int create(final User user) throws SQLException {
		// A missing or empty login name, as judged by emptyToNull, ends the insert with 0 before
		// the secret is checked.
		if (null == Strings.emptyToNull(user.getLoginName())) {
			return 0;
		}
		// An invalid secret also yields 0, so callers cannot tell from the result which check
		// failed.
		if (!user.hasValidSecret()) {
			return 0;
		}
		CacheableUpdate insert = new CacheableUpdate(dataSource);
		// KeyExtractor collects the keys the insert generates; the first one becomes the new
		// user's id.
		KeyExtractor keys = new KeyExtractor();
		int effected = insert.execute(CreateUserParameters.SQL,
				new CreateUserParameters(user), keys);
		// The id is copied back only when a row was inserted, so a failed insert leaves the user's
		// existing id untouched.
		if (0 != effected) {
			user.setId(keys.getFirstKeyAsInt());
		}
		return effected;
	}

	@Override
	public User getByLoginName(final String name) throws SQLException {
		CacheableQuery<User> query = new CacheableQuery<>(dataSource);
		// The select list order must match what UserExtractor reads by position.
		List<User> found = query.execute(UserExtractor.SQL_SELECT_USER_BY_NAME, new UserExtractor(), new ParameterDelegate() {
			@Override
			public void setParameters(PreparedStatement statement) throws SQLException {
				statement.setString(1, name);
			}
		});
		// Only the first matching row is returned; an unknown name gives null rather than an
		// exception.
		if (found.isEmpty()) {
			return null;
		}
		return found.get(0);
	}

	@Override
	public List<User> findByEmail(String email) throws SQLException {
		// The email is looked up as a login name, so at most one user is found; no match returns
		// null, not an empty list.
		User found = getByLoginName(email);
		if (null != found) {
			return new SingleEntryList<>(found);
		}
		return null;
	}

	@Override
	public User getById(final int userId) throws SQLException {
		// Same single-row pattern as getByLoginName, keyed on the numeric id; a missing row gives
		// null.
		CacheableQuery<User> query = new CacheableQuery<>(dataSource);
		List<User> found = query.execute(UserExtractor.SQL_SELECT_USER_BY_ID,
				new UserExtractor(),
				new ParameterDelegate() {
			@Override
			public void setParameters(PreparedStatement statement) throws SQLException {
				statement.setInt(1, userId);
			}
		});
		if (found.isEmpty()) {
			return null;
		}
		return found.get(0);
	}

	@Override
	public User getBySessionId(final String sessionId) throws SQLException {
		CacheableQuery<User> query = new CacheableQuery<>(dataSource);
		// Runs the session select with the session id as its only parameter and returns the first
		// row or null.
		List<User> found = query.execute(UserExtractor.SQL_SELECT_USER_BY_SESSION,
				new UserExtractor(),
				new ParameterDelegate() {
			@Override
			public void setParameters(PreparedStatement statement) throws SQLException {
				statement.setString(1, sessionId);
			}
		});
		if (found.isEmpty()) {
			return null;
		}
		return found.get(0);
	}

	@Override
	public boolean create(final Registration registration) throws SQLException {
		if (null == registration) {
			return false;
		}
		// Check for and fill in created on / updated on timestamps
		if (null == registration.getCreatedOn()) {
			// When created on is missing, both timestamps get the same millisecond value; a
			// registration that already has created on keeps its updated on as given.
			registration.setCreatedOn(new Timestamp(System.currentTimeMillis()));
			registration.setUpdatedOn(registration.getCreatedOn());
		}
		// Do it.
		CacheableUpdate update = new CacheableUpdate(dataSource);
		int effected = update.execute(CreateRegistrationParameters.SQL, new CreateRegistrationParameters(registration));
		// Success means exactly one row was inserted; any other count reports false.
		return 1 == effected;
	}

	@Override
	public Registration getRegistration(String uuid) throws SQLException {
		// A token that Strings.isNull reports as absent returns null without querying.
		if (Strings.isNull(uuid)) {
			return null;
		}
		// Create a query batch
		CacheableQueryBatch<Registration> query = new CacheableQueryBatch<>(dataSource);
		// Tell the query the parameter for each statement
		RegistrationCollector collector = new RegistrationCollector(uuid);
		// Do it.
		List<Registration> found = query.execute(collector.getSQL(), collector);
		// The collector runs the registration select first and the user select second, binding
		// each from its own state; the first entry is the registration, with its user attached
		// when one was found.
		if (!found.isEmpty()) {
			return found.get(0);
		}
		return null;
	}

	@Override
	public boolean finalise(final Registration registration) throws SQLException {
		// A registration can only be finalised against a stored user, so a missing registration, a
		// missing user or a user id of zero or less returns false.
		if (null == registration || 
				null == registration.getUser() || 
				0 >= registration.getUser().getId()) {
			return false;
		}
		CacheableUpdate update = new CacheableUpdate(dataSource);
		// Rows are matched by token, so the registration's token must be set; the call succeeds
		// only when exactly one row carries that token.
		int effected = update.execute("UPDATE registrations SET user_id = ?, details = ? WHERE token = ?",
				new ParameterDelegate() {
			@Override
			public void setParameters(PreparedStatement statement) throws SQLException {
				statement.setInt(1, registration.getUser().getId());
				Fnc.setNullSafeParameters(statement, registration.getDetails(), 2);
				statement.setString(3, registration.getToken());
			}
		});
		return 1 == effected;
	}

	@Override
	public boolean linkPasswordReset(final Registration registration) throws SQLException {
		// Only the password reset reference is checked; the token is bound as it is.
		if (null == registration || 
				null == registration.getPasswordReset()) {
			return false;
		}
		CacheableUpdate update = new CacheableUpdate(dataSource);
		int effected = update.execute("UPDATE registrations SET password_reset = ? WHERE token = ?",
				new ParameterDelegate() {
			@Override
			public void setParameters(PreparedStatement statement) throws SQLException {
				statement.setString(1, registration.getPasswordReset());
				statement.setString(2, registration.getToken());
			}
		});
		return 1 == effected;
	}

	@Override
	public boolean recordSent(final Registration registration) throws SQLException {
		if (null == registration) {
			return false;
		}
		// An existing sent on value is kept, and a new stamp stays on the caller's object, so the
		// object and the row hold the same instant.
		if (null == registration.getSentOn()) {
			registration.setSentOn(new Timestamp(System.currentTimeMillis()));
		}
		CacheableUpdate update = new CacheableUpdate(dataSource);
		int effected = update.execute("UPDATE registrations SET sent_on = ? WHERE token = ?",
				new ParameterDelegate() {
			@Override
			public void setParameters(PreparedStatement statement) throws SQLException {
				statement.setTimestamp(1, registration.getSentOn());
				statement.setString(2, registration.getToken());
			}
		});
		return 1 == effected;
	}

	@Override
	public boolean create(final PasswordReset reset) throws SQLException {
		if (null == reset) {
			return false;
		}
		// Only created on is defaulted; sent on, reset on and expired on are inserted as they are.
		if (null == reset.getCreatedOn()) {
			reset.setCreatedOn(new Timestamp(System.currentTimeMillis()));
		}
		CacheableUpdate update = new CacheableUpdate(dataSource);
		// CreateResetParameters reads the reset's user id directly, so the reset must carry a user
		// before this call.
		int effected = update.execute(CreateResetParameters.SQL, new CreateResetParameters(reset));
		return 1 == effected;
	}
	
	@Override
	public PasswordReset getPasswordReset(String uuid) throws SQLException {
		// As for registrations, an absent token returns null without querying.
		if (Strings.isNull(uuid)) {
			return null;
		}
		// Create a query batch
		CacheableQueryBatch<PasswordReset> query = new CacheableQueryBatch<>(dataSource);
		// Tell the query the parameter for each statement
		PasswordResetCollector collector = new PasswordResetCollector(uuid);
		// Do it.
		List<PasswordReset> found = query.execute(collector.getSQL(), collector);
		// Statement one reads the reset by token; statement two loads its user by the id taken
		// from the first row, and the collector's cancel check reports when there is no such id.
		if (!found.isEmpty()) {
			return found.get(0);
		}
		return null;
	}
	
	@Override
	public boolean recordSent(final PasswordReset reset) throws SQLException {
		if (null == reset) {
			return false;
		}
		// Same default-then-write rule as recordSent for registrations, against the
		// password_resets table.
		if (null == reset.getSentOn()) {
			reset.setSentOn(new Timestamp(System.currentTimeMillis()));
		}
		CacheableUpdate update = new CacheableUpdate(dataSource);
		int effected = update.execute("UPDATE password_resets SET sent_on = ? WHERE token = ?",
				new ParameterDelegate() {
			@Override
			public void setParameters(PreparedStatement statement) throws SQLException {
				statement.setTimestamp(1, reset.getSentOn());
				statement.setString(2, reset.getToken());
			}
		});
		return 1 == effected;
	}
	
	@Override
	public boolean recordReset(final PasswordReset reset) throws SQLException {
		if (null == reset) {
			return false;
		}
		// A reset that already has reset on keeps that value; the column receives whatever the
		// object holds after this step.
		if (null == reset.getResetOn()) {
			reset.setResetOn(new Timestamp(System.currentTimeMillis()));
		}
		CacheableUpdate update = new CacheableUpdate(dataSource);
		int effected = update.execute("UPDATE password_resets SET reset_on = ? WHERE token = ?",
				new ParameterDelegate() {
			@Override
			public void setParameters(PreparedStatement statement) throws SQLException {
				statement.setTimestamp(1, reset.getResetOn());
				statement.setString(2, reset.getToken());
			}
		});
		return 1 == effected;
	}

	@Override
	public int expireResets(int age, TimeUnit unit) throws SQLException {
		// A zero or negative age would put the cut-off at or after now, so it is refused with 0
		// rows.
		if (age <= 0) {
			return 0;
		}
		// The age is converted to milliseconds. For example, 2 HOURS puts the cut-off at now minus
		// 120 minutes.
		final DateTime cutOff = new DateTime().minus(unit.toMillis(age));
		CacheableUpdate update = new CacheableUpdate(dataSource);
		// Only resets that were never used and have not yet expired are touched, so rows already
		// marked are not changed again. expired_on takes the database clock at millisecond
		// precision, while the cut-off comes from the application clock.
		return update.execute("UPDATE password_resets "
				+ "SET expired_on = CURRENT_TIMESTAMP(3) "
				+ "WHERE reset_on IS NULL AND expired_on is NULL AND created_on < ?",
				 new ParameterDelegate() {
			@Override
			public void setParameters(PreparedStatement statement) throws SQLException {
				statement.setTimestamp(1, new Timestamp(cutOff.getMillis()));
			}
		});
	}
	
	/**
	 * Binds the twelve insert columns in the order of the column list; each i++ lines up with one
	 * placeholder, so a new column means changing the SQL and the binding together.
	 */
	private final class CreateResetParameters implements ParameterDelegate {
		private static final String SQL = 
			"INSERT INTO password_resets "
			+ "(token, application, contact_name, email, public_dns, locale, user_id, created_on, sent_on, reset_on, expired_on, details) "
			+ "VALUES(?,     ?,           ?,            ? ,    ? ,         ? ,     ? ,      ? ,         ?,       ? ,       ?,          ?)";
				
		private final PasswordReset reset;
		private CreateResetParameters(PasswordReset reset) {
			this.reset = reset;
		}
		@Override
		public void setParameters(PreparedStatement statement) throws SQLException {
			int i = 1;
			Fnc.setNullSafeParameters(statement, reset.getToken(), i++);
			Fnc.setNullSafeParameters(statement, reset.getApplication(), i++);
			Fnc.setNullSafeParameters(statement, reset.getContactName(), i++);
			Fnc.setNullSafeParameters(statement, reset.getEmail(), i++);
			Fnc.setNullSafeParameters(statement, reset.getPublicDNS(), i++);
			Fnc.setNullSafeParameters(statement, reset.getLocale(), i++);
			// Bound directly rather than through the null-safe helper, so the reset must have a
			// user here.
			statement.setInt(i++, reset.getUser().getId());
			Fnc.setNullSafeParameters(statement, reset.getCreatedOn(), i++);
			Fnc.setNullSafeParameters(statement, reset.getSentOn(), i++);
			Fnc.setNullSafeParameters(statement, reset.getResetOn(), i++);
			Fnc.setNullSafeParameters(statement, reset.getExpiredOn(), i++);
			Fnc.setNullSafeParameters(statement, reset.getDetails(), i++);
		}
	}

	/**
	 * Fourteen columns bound in list order, under the same rule as CreateResetParameters.
	 */
	private final class CreateRegistrationParameters implements ParameterDelegate {
		private static final String SQL = 
				"INSERT INTO registrations "
				+ "(token, application, login_name, contact_name, email, secret, encryption, public_dns, locale, time_zone, password_reset, created_on, updated_on, details) "
				+ "VALUES(?,     ?,           ?,          ?,            ?,     ?,      ?,          ?,          ?,      ?,         ?,              ?,          ?,          ?)";
		private final Registration registration;
		private CreateRegistrationParameters(Registration registration) {
			this.registration = registration;
		}
		@Override
		public void setParameters(PreparedStatement statement) throws SQLException {
			int i = 1;
			Fnc.setNullSafeParameters(statement, registration.getToken(), i++);
			Fnc.setNullSafeParameters(statement, registration.getApplication(), i++);
			Fnc.setNullSafeParameters(statement, registration.getLoginName(), i++);
			Fnc.setNullSafeParameters(statement, registration.getContactName(), i++);
			Fnc.setNullSafeParameters(statement, registration.getEmail(), i++);
			Fnc.setNullSafeParameters(statement, registration.getSecret(), i++);
			// The hash scheme is stored by its name(), and a missing one becomes an SQL NULL;
			// setNull needs a type code, hence VARCHAR.
			PasswordHash hash = registration.getEncryption();
			if (null == hash) {
				statement.setNull(i++, Types.VARCHAR);
			}
			else {
				statement.setString(i++, hash.name());
			}
			Fnc.setNullSafeParameters(statement, registration.getPublicDNS(), i++);
			Fnc.setNullSafeParameters(statement, registration.getLocale(), i++);
			Fnc.setNullSafeParameters(statement, registration.getTimeZone(), i++);
			Fnc.setNullSafeParameters(statement, registration.getPasswordReset(), i++);
			Fnc.setNullSafeParameters(statement, registration.getCreatedOn(), i++);
			Fnc.setNullSafeParameters(statement, registration.getUpdatedOn(), i++);
			Fnc.setNullSafeParameters(statement, registration.getDetails(), i++);
		}
	}
}
