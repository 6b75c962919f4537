package com.renletro.service.dao.auth;

import com.renletro.service.auth.Registration;
import com.renletro.service.auth.User;
import com.renletro.utils.data.SingleEntryList;
import com.renletro.utils.jdbc.ResultCollector;
import com.renletro.utils.jdbc.ResultExtractor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Collects a registration by its token, together with the user account
 * it is linked to, if any.
 */
public class RegistrationCollector implements ResultCollector<Registration> {

	/**
	 * One counter for each statement in getSQL(), indexed in the same order.
	 */
	private final int count[] = new int[2];
	
	private final String token;
	private Registration registration;

	public RegistrationCollector(String uuid) {
		this.token = uuid;
	}

	@Override
	public String[] getSQL() {
		// The column order must match what RegistrationExtractor reads by position. The second
		// statement loads the linked user.
		return new String[] {
				RegistrationExtractor.SQL,
				UserExtractor.SQL_SELECT_USER_BY_ID
		};
	}

	@Override
	public void extract(ResultSet data, int index, int resultSet) throws SQLException {
		this.count[index]++;
		if (0 == resultSet) {
			extractRegistration(data, index);
		}
		else if (1 == resultSet) {
			extractUser(data, index);
		}
	}

	/*
	 * Locate the user from the provide result set.
	 */
	private void extractUser(ResultSet data, int index) throws SQLException {
		User extracted = getUserExtractor().extract(data, index);
		if (null != extracted) {
			// Attaches the fully read user in place of the id-only user held by the registration.
			this.registration.setUser(extracted);
		}
	}

	/*
	 * Locate the registration from the provided result set.
	 */
	private void extractRegistration(ResultSet data, int index) throws SQLException {
		// If more than one row came back, the last one read is kept.
		this.registration = getRegistrationExtractor().extract(data, index);
	}

	/*
	 * Obtain an extractor which can read the registration from the result set.
	 */
	protected ResultExtractor<Registration> getRegistrationExtractor() {
		return new RegistrationExtractor();
	}

	/*
	 * Obtain an extractor which can read the user from the result set.
	 */
	protected ResultExtractor<User> getUserExtractor() {
		return new UserExtractor();
	}

	@Override
	public List<Registration> getResult() {
		if (null == this.registration) {
			// Returns null when no registration was found, which differs from
			// PasswordResetCollector's one-entry list.
			return null;
		}
		return new SingleEntryList<>(this.registration);
	}

	@Override
	public int[] resultCount() {
		return count;
	}

	@Override
	public boolean cancel() {
		// The user lookup is skipped unless the registration holds a user with a stored id, so the
		// second statement is only run when it has an id to bind.
		return null == this.registration || 
				null == this.registration.getUser() || 
				0 >= this.registration.getUser().getId();
	}

	@Override
	public void setParameters(int order, PreparedStatement statement) throws SQLException {
		// Order 0 binds the token and any later order binds the user id; this is only reached when
		// cancel() returned false.
		if (order > 0) {
			statement.setInt(1, this.registration.getUser().getId());
		}
		else {
			statement.setString(1, token);
		}
	}
}
