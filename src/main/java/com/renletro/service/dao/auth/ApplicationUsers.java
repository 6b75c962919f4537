package com.renletro.service.dao.auth;

import com.renletro.service.auth.ApplicationUser;
import com.renletro.utils.http.Credentials;

import java.sql.SQLException;

/**
 * Users section of data access layer.
 */
public interface ApplicationUsers extends UserManagement {
		
	/**
	 * Retrieves an application user object from the DB, maps fields from joined tables.
	 * 
	 * @param credentials user's credentials.
	 * @return a user object, returns null if user object is not found.
	 * @throws SQLException if a database error occurs.
	 */
	public ApplicationUser getByCredentials( Credentials credentials ) throws SQLException;
}
