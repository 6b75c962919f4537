package com.renletro.service.dao.auth;

import com.renletro.service.auth.RestRealm;
import com.renletro.utils.jdbc.AdhocQueryBatch;
import com.renletro.utils.jdbc.CacheableQuery;
import com.renletro.utils.jdbc.ParameterDelegate;
import com.renletro.utils.jdbc.ResultExtractor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

/**
 * Defines a means to read the URL security realms stored in the DB.
 */
public class DefaultURLRealms {
	
	/**
	 * Rows come highest priority first, so callers get realms in priority order.
	 */
	private final static String SQL_SELECT_ALL_REALMS = "SELECT id, name, priority, methods, url_patterns FROM realms ORDER BY priority DESC";
	private final static String SQL_SELECT_REALMS_AUTH = "SELECT realm, role FROM realm_auth ORDER BY realm";
	
	private final static String SQL_COUNT_UPDATED_REALMS = "SELECT Count(*) FROM realms WHERE updated_on > ?";
	private final static String SQL_COUNT_REALMS   = "SELECT Count(*) FROM realms ";
	private final static String SQL_COUNT_UPDATED_REALM_AUTH = "SELECT Count(*) FROM realm_auth WHERE updated_on > ?";
	private final static String SQL_COUNT_REALM_AUTH = "SELECT Count(*) FROM realm_auth";
	
	/**
	 * Static, so the counts from the last load are shared by all instances and compared in
	 * haveChanged.
	 */
	private static AtomicInteger realmCount = new AtomicInteger( 0 );
	private static AtomicInteger realmAuthCount = new AtomicInteger( 0 );
			
	private DataSource source;

	/**
	 * Ensures access to database typed object type.
	 * 
	 * @param pool data source.
	 */
	public DefaultURLRealms( final DataSource pool ){
		this.source = pool;
		if( null == pool ){
			throw new NullPointerException( "Database pool cannot be null" );
		}
	}

	
	/**
	 * Loads all realms in a single database request.
	 * 
	 * @return list of security realms.
	 * @throws SQLException if a database error occurs.
	 */
	public List<RestRealm> loadRealms() throws SQLException {
		
		URLRealmAuthCollector collector = new URLRealmAuthCollector();
		
		AdhocQueryBatch<RestRealm> query = new AdhocQueryBatch<RestRealm>( source, "realms,load");
		// Both queries run as one batch; the collector also records how many rows each returned.
		List<RestRealm> realms = query.execute( new String[] { SQL_SELECT_ALL_REALMS, SQL_SELECT_REALMS_AUTH }, collector );
		
		// Index 0 holds the realm row count and 1 the realm_auth count, following the order of the
		// query array.
		realmCount.set( collector.resultCount()[ 0 ] );
		realmAuthCount.set( collector.resultCount()[ 1 ] );
		
		return realms;
	}
	
	/**
	 * Indicates if DB has changed from last run. Need to figure out cleanest way to invalidate
	 * list of realms. Simplest is timestamp for last update.
	 * 
	 * TODO: consider re-writing way realms are stored in DB, or add a message queue system to notify
	 * of changes (ie: start with idea of change flag) 
	 * 
	 * @param lastRun time of the last load, null forces a change.
	 * @return true if realms or their roles have changed, false otherwise.
	 * @throws SQLException if a database error occurs.
	 */
	public boolean haveChanged( final Timestamp lastRun ) throws SQLException {
		
		// With no previous load time the realms are always reported as changed.
		if( null == lastRun ){
			return true;
		}
		
		CacheableQuery<Integer> query = new CacheableQuery<Integer>( source, "realms,change" );
		List<Integer> results = query.execute( SQL_COUNT_UPDATED_REALMS,
				                               new ExtractCount(), 
				                               new TimestampDelegate( lastRun ));
		
		// Any row updated after lastRun means a change; the count query always returns one row.
		if( 0 < results.get( 0 ) ){
			return true;
		}
		
		results = query.execute( SQL_COUNT_UPDATED_REALM_AUTH,
                                new ExtractCount(), 
                                new TimestampDelegate( lastRun ));

		if( 0 < results.get( 0 ) ){
			return true;
		}
		
		// TODO: may need to change the way delete flag is used
		results = query.execute( SQL_COUNT_REALM_AUTH, new ExtractCount() );
		// A count differing from the last load catches deleted rows, which leave no updated_on to
		// compare.
		if( realmAuthCount.get() != results.get( 0 ) ){
			return true;
		}
		
		results = query.execute( SQL_COUNT_REALMS, new ExtractCount() );
		// Integer is unboxed here because realmCount.get() is an int, so values are compared, not
		// references.
		if( realmCount.get() != results.get( 0 ) ){
			return true;
		}
		
		return false;
	}

	
	private final class TimestampDelegate implements ParameterDelegate {

		private Timestamp lastRun;
		
		public TimestampDelegate( Timestamp lastRun ){
			this.lastRun = lastRun;
		}
		
		@Override
		public void setParameters( PreparedStatement statement ) throws SQLException {
			statement.setTimestamp( 1, lastRun );
		}
	}
	
	private final class ExtractCount implements ResultExtractor<Integer>{
		@Override
		public Integer extract(ResultSet data, int index) throws SQLException {
			// The count is the only column of the single result row.
			return data.getInt( 1 );
		}
	}
}
