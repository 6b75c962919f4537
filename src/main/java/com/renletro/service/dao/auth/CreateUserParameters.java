package com.renletro.service.dao.auth;

import com.renletro.service.auth.User;
import com.renletro.utils.jdbc.ParameterDelegate;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Insert a user.
 */
public class CreateUserParameters implements ParameterDelegate {
	
	/**
	 * Placeholder order here must match the binding order in setParameters.
	 */
	public final static String SQL =  
			"INSERT INTO users (login_name,created_on,secret,api_key,encryption,locale,home_url,role) " +
	         "         VALUES  (?         ,?         ,?     ,?      ,?         ,?     ,?       ,?)";
	
	/** Related user object. */	
	private final User user; 
	
	/**
	 * Default constructor. 
	 * 
	 * @param user to insert.
	 */
	protected CreateUserParameters( final User user ){
		this.user = user;
	}	
	
	public void setParameters( PreparedStatement statement ) throws SQLException {
				
		// force to current date when not set
		if( null == user.getCreatedOn()){
			// Writes the time back to the user object, so the caller sees the created date that
			// was stored.
			user.setCreatedOn( System.currentTimeMillis() );
		}
		
		int index = 1;
		// Login name and role are bound directly; the other columns may be null.
		statement.setString( index++ , user.getLoginName() );
		ParameterDelegate.Fnc.setNullSafeParameters( statement, user.getCreatedOn(), index++ );
		ParameterDelegate.Fnc.setNullSafeParameters( statement, user.getSecret(), index++ );		
		ParameterDelegate.Fnc.setNullSafeParameters( statement, user.getAPIKey(), index++ );
		ParameterDelegate.Fnc.setNullSafeParameters( statement, user.getEncryption(), index++ );
		ParameterDelegate.Fnc.setNullSafeParameters( statement, user.getLocale(), index++ );
		ParameterDelegate.Fnc.setNullSafeParameters( statement, user.getHomeURL(), index++ );
		statement.setInt( index++ , user.getRole() );
		
		// index is 9 here, the first placeholder after the eight columns.
		setCustomParameters( index, statement );
	}
	
	/**
	 * Override this method to provide custom parameters
	 * 
	 * @param nextIndex provides index of next place holder (?) to set.
	 * @param statement provides the prepared statement.
	 * @throws SQLException if a database error occurs
	 */
	protected void setCustomParameters( int nextIndex, PreparedStatement statement ) throws SQLException {
		// Empty by default; subclasses that extend the SQL bind their extra values here.
		; // override to set parameters
	}
}
