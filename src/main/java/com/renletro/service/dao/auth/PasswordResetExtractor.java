/*
 * Turns a row of the password_resets select into a DefaultPasswordReset, reading columns by
 * position in the order of SQL. The user is recorded only as an id, which PasswordResetCollector
 * later swaps for the full record. parameters supplies the token binding for that select when it
 * runs on its own.
 */
package com.renletro.service.dao.auth;

import com.renletro.service.auth.DefaultPasswordReset;
import com.renletro.service.auth.DefaultUser;
import com.renletro.service.auth.PasswordReset;
import com.renletro.utils.jdbc.ParameterDelegate;
import com.renletro.utils.jdbc.ResultExtractor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class PasswordResetExtractor implements ResultExtractor<PasswordReset> {
	
	/**
	 * Also the first statement of PasswordResetCollector; its select list must stay in step with
	 * extract.
	 */
	public static final String SQL =
			"SELECT token,"
			+ "        application,"
			+ "        contact_name,"
			+ "        email,"
			+ "       public_dns,"
			+ "        locale,"
			+ "        user_id,"
			+ "        created_on,"
			+ "        sent_on,"
			+ "        reset_on,"
			+ "        expired_on,"
			+ "       details    FROM password_resets WHERE token = ?";

	public static ParameterDelegate parameters(final String uuid) {
		return new ParameterDelegate() {
			@Override
			public void setParameters(PreparedStatement statement) throws SQLException {
				statement.setString(1, uuid);
			}
		};
	}
		
	@Override
	public PasswordReset extract(ResultSet data, int index) throws SQLException {
		PasswordReset reset = new DefaultPasswordReset();
		// Positions start at 1 and each i++ follows one column of SQL, so reordering the select
		// list without this method shifts every value.
		int i = 1;
		reset.setToken(data.getString(i++));
		reset.setApplication(data.getString(i++));
		reset.setContactName(data.getString(i++));
		reset.setEmail(data.getString(i++));
		reset.setPublicDNS(data.getString(i++));
		reset.setLocale(data.getString(i++));
		// getInt returns 0 for SQL NULL, so an unlinked reset gets no user; any positive id gives
		// a user holding only that id.
		int user = data.getInt(i++);
		if (0 < user) {
			reset.setUser(new DefaultUser().setId(user));
		}
		reset.setCreatedOn(data.getTimestamp(i++));
		reset.setSentOn(data.getTimestamp(i++));
		reset.setResetOn(data.getTimestamp(i++));
		reset.setExpiredOn(data.getTimestamp(i++));
		// details is the last column, position 12.
		reset.setDetails(Fnc.readOptions(data, i++));
		return reset;
	}
}
