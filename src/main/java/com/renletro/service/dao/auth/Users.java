/*
 * Basic user storage contract: create, delete, login-count update, and lookup by login name,
 * numeric id or session id.
 */
package com.renletro.service.dao.auth;

import com.renletro.service.auth.User;

import java.sql.SQLException;

public interface Users
{
    int create(User user) throws SQLException;
    User getByLoginName(String loginName) throws SQLException;
    User getById(int id) throws SQLException;
    int delete(User user) throws SQLException;
    int updateLoginCount(User user) throws SQLException;
    User getBySessionId(String sessionId) throws SQLException;
}
