package com.renletro.service.dao.auth;

import com.renletro.service.auth.Session;
import com.renletro.utils.jdbc.ParameterDelegate;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Binds a session to the six placeholders of SQL, in column order.
 */
public class CreateSessionParameters implements ParameterDelegate {
	
	/**
	 * Longer agent strings are cut to this many characters before binding.
	 */
	private static final int MAX_AGENT_LENGTH = 2048;
	
	public final static String SQL = "INSERT INTO sessions (id, user_id, created_on, expires_on, origin, agent) " +
			                         "VALUES (?,  ?,       ?,          ?,          ?,      ?)";
	
	private Session session;

	public CreateSessionParameters( Session session ){
		this.session = session;
	}

	public void setParameters(PreparedStatement statement) throws SQLException {
		int index = 1;
		ParameterDelegate.Fnc.setNullSafeParameters( statement, session.getId(), index++ );
		// Bound as a plain int, so the user id must be set; there is no null handling here.
		statement.setInt( index++, session.getUser() );
		ParameterDelegate.Fnc.setNullSafeParameters( statement, session.getCreatedOn(), index++ );
		ParameterDelegate.Fnc.setNullSafeParameters( statement, session.getExpiresOn(), index++ );
		
		// TODO: may need to handle X-Forwarding
		ParameterDelegate.Fnc.setNullSafeParameters( statement, session.getIP(), index++ );  
		// getAgent must not be null here, since its length is read before any null-safe binding.
		if( MAX_AGENT_LENGTH < session.getAgent().length() ){
			ParameterDelegate.Fnc.setNullSafeParameters( statement, session.getAgent().substring( 0, MAX_AGENT_LENGTH ), index++ );
		}
		else {
			ParameterDelegate.Fnc.setNullSafeParameters( statement, session.getAgent(), index++ );
		}
		
		// index is 7 here, the first placeholder after the six columns, for subclasses whose SQL
		// adds more.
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
		// Empty by default, so the base SQL needs nothing beyond the six values.
		; // override to set parameters
	}
}
