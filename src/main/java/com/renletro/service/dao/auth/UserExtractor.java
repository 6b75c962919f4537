/*
 * Maps a users row into a DefaultUser. The four SQL strings differ only in their WHERE clause and
 * all select the same eleven columns in the same order, so one extract method serves every one of
 * them. The IDX constants are the 1-based positions of those columns.
 */
package com.renletro.service.dao.auth;

import com.renletro.service.auth.DefaultUser;
import com.renletro.service.auth.User;
import com.renletro.utils.jdbc.ResultExtractor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class UserExtractor implements ResultExtractor<User>
{
    /**
     * This query has no WHERE clause and no placeholders.
     */
    public final static String SQL = " SELECT   U.id, " +
            "  U.login_name, " +
            "  U.created_on, " +
            "  U.updated_on, " +
            "  U.secret, " +
            " U.api_key, " +
            " U.encryption, " +
            "  U.locale, " +
            "  U.home_url, " +
            "  U.role, " +
            "  U.login_count " +
            "FROM users U ";


    /**
     * Takes one placeholder, the user id, and returns at most one row.
     */
    public final static String SQL_SELECT_USER_BY_ID = " SELECT   U.id, " +
            "  U.login_name, " +
            "  U.created_on, " +
            "  U.updated_on, " +
            "  U.secret, " +
            " U.api_key, " +
            " U.encryption, " +
            "  U.locale, " +
            "  U.home_url, " +
            "  U.role, " +
            "  U.login_count " +
            "FROM users U " +
            "WHERE U.id = ? LIMIT 1";

    /**
     * The subquery finds the user_id of the session whose id is bound to the placeholder. A
     * session id with no session row yields no user.
     */
    public final static String SQL_SELECT_USER_BY_SESSION = " SELECT   U.id, " +
            "  U.login_name, " +
            "  U.created_on, " +
            "  U.updated_on, " +
            "  U.secret, " +
            " U.api_key, " +
            " U.encryption, " +
            "  U.locale, " +
            "  U.home_url, " +
            "  U.role, " +
            "  U.login_count " +
            "FROM users U " +
            "WHERE U.id in (SELECT S.user_id FROM sessions S WHERE S.id = ? LIMIT 1) LIMIT 1";

    /**
     * Takes one placeholder, the login name, and returns at most one row.
     */
    public final static String SQL_SELECT_USER_BY_NAME = " SELECT   U.id, " +
            "  U.login_name, " +
            "  U.created_on, " +
            "  U.updated_on, " +
            "  U.secret, " +
            " U.api_key, " +
            " U.encryption, " +
            "  U.locale, " +
            "  U.home_url, " +
            "  U.role, " +
            "  U.login_count " +
            "FROM users U " +
            "WHERE U.login_name = ? LIMIT 1";


    /**
     * These must match the column order of all four selects, since extract reads by position.
     */
    public final static int IDX_ID = 1;
    public final static int IDX_LOGIN_NAME = 2;
    public final static int IDX_CREATED_ON = 3;
    public final static int IDX_UPDATED_ON = 4;
    public final static int IDX_SECRET = 5;
    public final static int IDX_API_KEY = 6;
    public final static int IDX_ENCRYPTION = 7;
    public final static int IDX_LOCALE = 8;
    public final static int IDX_HOME_URL = 9;
    public final static int IDX_ROLE = 10;
    public final static int IDX_LOGIN_COUNT = 11;

    @Override
    public User extract(ResultSet data, int index) throws SQLException
    {
        User u = new DefaultUser();

        u.setId(data.getInt(IDX_ID));
        u.setLoginName(data.getString(IDX_LOGIN_NAME));
        // created_on is read as an Object because it may arrive as a Timestamp or as a Number. A
        // Number is passed on as a long. Null or any other type leaves the value unset, and
        // updated_on below is handled the same way.
        Object ts = data.getObject(IDX_CREATED_ON);
        if (ts instanceof Timestamp) u.setCreatedOn((Timestamp) ts);
        else if (ts instanceof Number) u.setCreatedOn(((Number) ts).longValue());

        ts = data.getObject(IDX_UPDATED_ON);
        if (ts instanceof Timestamp) u.setUpdatedOn((Timestamp) ts);
        else if (ts instanceof Number) u.setUpdatedOn(((Number) ts).longValue());

        u.setSecret(data.getString(IDX_SECRET));

        // api_key may come back as text or as raw bytes, depending on the column type. Each form
        // goes to its matching setAPIKey overload, and any other type, including null, sets
        // nothing.
        Object key = data.getObject(IDX_API_KEY);

        if (key instanceof String)
            u.setAPIKey((String) key);
        else if (key instanceof byte[])
            u.setAPIKey((byte[]) key);

        u.setEncryption(data.getString(IDX_ENCRYPTION));
        u.setLocale(data.getString(IDX_LOCALE));
        u.setHomeURL(data.getString(IDX_HOME_URL));
        // A NULL role or login_count reads as 0.
        u.setRole(data.getInt(IDX_ROLE));
        u.setLoginCount(data.getInt(IDX_LOGIN_COUNT));

        return u;
    }
}
