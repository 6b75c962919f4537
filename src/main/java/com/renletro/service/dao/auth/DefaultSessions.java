package com.renletro.service.dao.auth;

import com.renletro.service.auth.Session;
import com.renletro.utils.jdbc.AdhocDelete;
import com.renletro.utils.jdbc.CacheableQuery;
import com.renletro.utils.jdbc.CacheableUpdate;
import com.renletro.utils.jdbc.ParameterDelegate;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * DB access to sessions.
 */
public class DefaultSessions implements Sessions {

	/**
	 * Reads, writes and deletes rows of the sessions table by session id.
	 */
	private static final Logger logger = LogManager.getLogger( DefaultSessions.class );
	
	private static final String SQL_DELETE_SESSION = "DELETE FROM sessions WHERE id = ?";
	private static final String SQL_UPDATE_SESSION = "UPDATE sessions SET expires_on = ? WHERE id = ?";
	private static final String SQL_SELECT_SESSION = "SELECT id, user_id AS user, created_on, expires_on, updated_on FROM sessions WHERE id = ? LIMIT 1";
	
	private static final String SQL_CLEAN_SESSIONS = "DELETE FROM sessions WHERE expires_on < NOW()";
	
	private DataSource source;

	/**
	 * Ensures valid database pool.
	 * 
	 * @param pool for database connectivity.
	 */
	public DefaultSessions( final DataSource pool ){
		// Field is assigned before the null check, but a null pool still stops construction.
		this.source = pool;

		if( null == pool ){
			throw new NullPointerException( "Database pool cannot be null" );
		}
	}


	/**
	 * Retrieves a session from the DB.
	 * 
	 * @param sessionId to lookup.
	 * @return session object.
	 * @throws SQLException if database error occurs.
	 */
	@Override
	public Session get( final String sessionId ) throws SQLException  {

		CacheableQuery<Session> query = new CacheableQuery<Session>( source );
		List<Session> results = query.execute( SQL_SELECT_SESSION, new SessionExtractor(), new ParameterDelegate(){
			public void setParameters( PreparedStatement statement ) throws SQLException {
				statement.setString(1, sessionId );
			}
		});

		// LIMIT 1 gives at most one row; null means no session with that id.
		if( !results.isEmpty() ){
			return results.get( 0 );
		}
		return null;
	}


	/**
	 * Stores the session.
	 * 
	 * @param s session to store.
	 * @return true if executed, false otherwise.
	 * @throws SQLException if database error occurs.
	 */
	@Override
	public boolean create( final Session s ) throws SQLException  {
		// Id and a non-zero user are required; a missing one is logged and nothing is written.
		if( null == s.getId() || 0 == s.getUser()){
			logger.warn( "Cannot save session as mandatory parameters are missing: " + s );
			return false;
		}

		CacheableUpdate insert = new CacheableUpdate( source );
		// True only when exactly one row was inserted.
		return 1 == insert.execute( CreateSessionParameters.SQL, new CreateSessionParameters( s ));
	}


	/**
	 * Update the session. Updates the session expire time.
	 * 
	 * @param s with update.
	 * @return true if executed, false otherwise.
	 * @throws SQLException if database error occurs.
	 */
	@Override
	public boolean update( Session s ) throws SQLException {
		CacheableUpdate update = new CacheableUpdate( source );
		// Only expires_on changes; false when no row has this id.
		return 1 == update.execute( SQL_UPDATE_SESSION, new UpdateParameters( s ));
	}

	/**
	 * Deletes the specified session.
	 * 
	 * @param sessionId to delete.
	 * @return true if executed, false otherwise.
	 * @throws SQLException if database error occurs.
	 */
	@Override
	public boolean delete( final String sessionId ) throws SQLException {

		CacheableUpdate update = new CacheableUpdate( source );
		// False when no row had this id, so deleting twice returns false the second time.
		return 1 == update.execute( SQL_DELETE_SESSION, new DeleteParameters( sessionId ));
	}

	/**
	 * Deletes the specified session.
	 * 
	 * @param s to delete.
	 * @return true if executed, false otherwise.
	 * @throws SQLException if database error occurs.
	 */
	@Override
	public boolean delete( final Session s ) throws SQLException {

		CacheableUpdate delete = new CacheableUpdate( source );
		return 1 == delete.execute( SQL_DELETE_SESSION, new DeleteParameters( s ));
	}
	
	/**
	 * Cleans up all expired sessions
	 * 
	 * @return number of removed sessions
	 * @throws SQLException if a database error occurs. 
	 */
	@Override
	public int clean() throws SQLException {
		// Removes every session whose expiry is before the database's current time and returns the
		// row count.
		return new AdhocDelete( source ).execute( SQL_CLEAN_SESSIONS );
	}
	
	/**
	 * Captures the parameters for delete event.
	 */
	private static class DeleteParameters implements ParameterDelegate {
		
		/**
		 * Index of the single id placeholder in SQL_DELETE_SESSION.
		 */
		private static int ID = 1;
		
		private String sessionId;
		
		/**
		 * @param sessionId of the session to delete.
		 */
		public DeleteParameters( final String sessionId ){
			this.sessionId = sessionId;
		}
		
		/**
		 * @param session to delete.
		 */
		public DeleteParameters( Session session ){
			this.sessionId = session.getId();
		}

		public void setParameters(PreparedStatement statement) throws SQLException {
			statement.setString( ID, sessionId );
		}		
	}
	
	/**
	 * Captures the parameters for session update event.
	 */
	private static class UpdateParameters implements ParameterDelegate {
		
		/**
		 * Indexes follow SQL_UPDATE_SESSION: expiry first, id in the WHERE clause second.
		 */
		private static int EXPIRES_ON = 1;
		private static int ID = 2;
		
		private Session session;
		
		/**
		 * @param session to update.
		 */
		public UpdateParameters( Session session ){
			this.session = session;			
		}
		
		public void setParameters(PreparedStatement statement) throws SQLException {
			statement.setTimestamp( EXPIRES_ON, session.getExpiresOn() );
			statement.setString( ID, session.getId() );
		}		
	}
}
