/*
 * Loads one password reset by token and then the full user it points to, as a two-statement batch
 * for CacheableQueryBatch. Rows from the first statement build the reset. The second statement is
 * bound with that reset's user id and replaces its id-only user with the full record. The
 * statements must therefore run in order, and the reset field is the state they share.
 */
package com.renletro.service.dao.auth;

import com.renletro.service.auth.PasswordReset;
import com.renletro.service.auth.User;
import com.renletro.utils.data.SingleEntryList;
import com.renletro.utils.jdbc.ResultCollector;
import com.renletro.utils.jdbc.ResultExtractor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class PasswordResetCollector implements ResultCollector<PasswordReset>{

	/**
	 * Counts calls to extract per index value; resultCount hands out this same array.
	 */
	private final int count[] = new int[2];
	
	private final String token;
	private PasswordReset reset;

	public PasswordResetCollector(String uuid) {
		this.token = uuid;
	}
	@Override
	public String[] getSQL() {
		return new String[] {
				PasswordResetExtractor.SQL,
				UserExtractor.SQL_SELECT_USER_BY_ID};
	}

	@Override
	public void extract(ResultSet data, int index, int resultSet) throws SQLException {
		// resultSet selects the statement: 0 is the reset select and 1 the user select; other
		// values are only counted.
		this.count[index]++;
		if (0 == resultSet) {
			extractReset(data, index);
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
			// A null result leaves in place the id-only user set by PasswordResetExtractor.
			this.reset.setUser(extracted);
		}
	}

	/*
	 * Locate the password reset from the provided result set.
	 */
	private void extractReset(ResultSet data, int index) throws SQLException {
		this.reset = getRegistrationExtractor().extract(data, index);
	}

	/*
	 * Obtain an extractor which can read the password reset from the result set.
	 */
	protected ResultExtractor<PasswordReset> getRegistrationExtractor() {
		return new PasswordResetExtractor();
	}
	
	/*
	 * Obtain an extractor which can read the user from the result set.
	 */
	protected ResultExtractor<User> getUserExtractor() {
		return new UserExtractor();
	}

	@Override
	public List<PasswordReset> getResult() {
		return new SingleEntryList<>(this.reset);
	}

	@Override
	public int[] resultCount() {
		return count;
	}

	@Override
	public boolean cancel() {
		// True when there is no reset or no stored user to fetch; binding the user statement
		// depends on such a user id.
		return null == this.reset || 
				null == this.reset.getUser() || 
				0 >= this.reset.getUser().getId();
	}

	@Override
	public void setParameters(int order, PreparedStatement statement) throws SQLException {
		// Order 0 binds the token; any later statement binds the user id read by the first, which
		// needs the reset and its user to be set.
		if (order > 0) {
			statement.setInt(1, this.reset.getUser().getId());
		}
		else {
			statement.setString(1, token);
		}		
	}}
