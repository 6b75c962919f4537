/*
 * Builds a DefaultSession from the first five columns of SQL. The row must carry a non-empty id,
 * otherwise extract returns null.
 */
package com.renletro.service.dao.auth;

import com.renletro.service.auth.DefaultSession;
import com.renletro.service.auth.Session;
import com.renletro.utils.jdbc.ResultExtractor;
import com.renletro.utils.text.Strings;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads a Session from a ResultSet
 */
public class SessionExtractor implements ResultExtractor<Session>
{
    public final static String SQL = "SELECT id, user_id AS user, created_on, expires_on, updated_on FROM sessions ";

    /**
     * These are 1-based positions that must follow the column order in SQL.
     */
    private static int ID = 1;
    private static int USER = 2;
    private static int CREATED_ON = 3;
    private static int EXPIRES_ON = 4;
    private static int UPDATED_ON = 5;


    @Override
    public Session extract(ResultSet data, int index) throws SQLException
    {
        Session s = null;

        String id = data.getString(ID);

        // An id that is null or empty, after emptyToNull, yields no session, and the caller
        // receives null.
        if (null != Strings.emptyToNull(id))
        {
            s = new DefaultSession(id);

            // A NULL user_id reads as 0 through getInt.
            s.setUser(data.getInt(USER));
            s.setCreatedOn(data.getTimestamp(CREATED_ON));
            s.setExpiresOn(data.getTimestamp(EXPIRES_ON));
            s.setUpdatedOn(data.getTimestamp(UPDATED_ON));
        }

        return s;
    }
}
