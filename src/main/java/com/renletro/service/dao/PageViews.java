/*
 * Stores one page's view and latency statistics as rows of page_view_stats in a single multi-row
 * insert. save ignores a null accumulator or one with no count, sizes the statement for tagCount()
 * plus one rows, and lets InsertStats bind nine values per row while iterating the accumulator, so
 * that iteration has to yield exactly that many entries.
 */
package com.renletro.service.dao;

import com.renletro.utils.jdbc.CacheableUpdate;
import com.renletro.utils.jdbc.ParameterDelegate;
import com.renletro.utils.monitor.Accumulator;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.sql.DataSource;

public class PageViews {

	private static final String INSERT = "INSERT INTO page_view_stats (page_name,  browser_tag,  page_views,  page_view_rate,  minimum_latency,  mean_latency,  median_latency,  ninty_fith_latency,  maximum_latency) VALUES ";
	private static final String INSERT_FIELDS =        "(?,?,?,?,?,?,?,?,?)";
	
	private final DataSource dataSource;
	
	public PageViews( DataSource dataSource ){
		this.dataSource = dataSource;
	}
	
	public void save( final String page, final Accumulator stats ) throws SQLException{
		if( null == stats || 0 >= stats.count()){
			return;
		}
		
		// With two browser tags this builds three placeholder groups, 27 placeholders in all.
		String SQL = createInsert( stats.tagCount() + 1 ); // add one for 'all' stats
		CacheableUpdate insert = new CacheableUpdate( dataSource, "page,latency" );
		insert.execute( SQL, new InsertStats( page, stats ));
	}
	
	private String createInsert( int inserts ){
		StringBuilder builder = new StringBuilder( 512 );
		builder.append( INSERT );
		builder.append( INSERT_FIELDS );
		// Starts at 1 because the first group is already appended, so a single row gets no leading
		// comma.
		for( int i=1; i < inserts; i++ ){
			builder.append( ',' );
			builder.append( INSERT_FIELDS );
		}
		return builder.toString();
	}
	
	private class InsertStats implements ParameterDelegate {
		
		private final String page;
		private final Accumulator stats;
		
		private InsertStats( final String page, final Accumulator stats ){
			this.page = page;
			this.stats = stats;
		}

		public void setParameters(PreparedStatement statement) throws SQLException {
			int index = 1;
			for( Accumulator a : stats ){
				statement.setString( index++, page ); // page name
				// A row whose name is null or equals the page itself holds the combined stats and
				// is tagged All.
				if( null != a.name()  && !a.name().equals( page )){ // browser tag
					statement.setString( index++, a.name() );
				}
				else {
					statement.setString( index++, "All" );
				}
				statement.setInt( index++, a.count() );  
				statement.setDouble( index++, a.rate() ); 
				statement.setDouble( index++, a.min() ); 
				statement.setDouble( index++, a.mean() ); 
				statement.setDouble( index++, a.median() );  
				statement.setDouble( index++, a.the95thPercentile() ); 
				statement.setDouble( index++, a.max() ); 
			}
		}
	}
}
