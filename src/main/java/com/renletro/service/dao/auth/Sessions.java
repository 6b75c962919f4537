/*
 * Storage contract for Session objects: lookup by id, create, update, delete by id or by session,
 * and clean, which returns an int.
 */
package com.renletro.service.dao.auth;

import com.renletro.service.auth.Session;

import java.sql.SQLException;

public interface Sessions
{

    public Session get(String id) throws SQLException;

    public boolean create(Session session) throws SQLException;

    public boolean update(Session session) throws SQLException;

    public boolean delete(String id) throws SQLException;

    public boolean delete(Session session) throws SQLException;

    public int clean() throws SQLException;
}
