/*
 * Supplies a DataSource and maps an SQLException to an SQLError.
 */
package com.renletro.service.dao;

import com.renletro.utils.jdbc.error.SQLError;

import java.sql.SQLException;

import javax.sql.DataSource;

public interface ProvidesDatabase {

	public DataSource getDataSource();
	
	public SQLError getDataSourceError( SQLException e );
}
