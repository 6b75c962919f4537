/*
 * Turns one row of the registrations query into a DefaultRegistration. SQL selects the row by
 * token, and parameters binds the token to its single placeholder. extract then reads the columns
 * strictly in the order the SELECT lists them, so the column list and the order of reads must
 * change together.
 */
package com.renletro.service.dao.auth;

import com.renletro.service.auth.DefaultRegistration;
import com.renletro.service.auth.DefaultUser;
import com.renletro.service.auth.Registration;
import com.renletro.utils.jdbc.ParameterDelegate;
import com.renletro.utils.jdbc.ResultExtractor;
import com.renletro.utils.text.PasswordHash;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 *  Reads a registration record from a ResultSet.
 */
public class RegistrationExtractor implements ResultExtractor<Registration>
{

    public final static String SQL = "SELECT token, " +
            "       login_name, " +
            "       contact_name, " +
            "       email, " +
            "       secret, " +
            "       encryption, " +
            "       public_dns, " +
            "       locale, " +
            "       time_zone, " +
            "       user_id, " +
            "       password_reset, " +
            "       created_on, " +
            "       updated_on, " +
            "       sent_on, " +
            "       details " +
            "FROM registrations " +
            "WHERE token = ? ";

    /**
     * The returned delegate writes uuid into position 1, the only placeholder in SQL.
     */
    public static ParameterDelegate parameters(final String uuid) {
        return new ParameterDelegate()
        {
            @Override
            public void setParameters(PreparedStatement statement) throws SQLException
            {
                statement.setString(1, uuid);
            }
        };
    }

    @Override
    public Registration extract(ResultSet data, int index) throws SQLException
    {
        Registration reg = new DefaultRegistration();

        // The 1-based column cursor moves forward after every read. Adding or removing a column in
        // SQL shifts every read after it.
        int i = 1;

        reg.setToken(data.getString(i++));
        reg.setLoginName(data.getString(i++));
        reg.setContactName(data.getString(i++));
        reg.setEmail(data.getString(i++));
        reg.setSecret(data.getString(i++));
        reg.setEncryption(PasswordHash.fromName(data.getString(i++)));
        reg.setPublicDNS(data.getString(i++));
        reg.setLocale(data.getString(i++));
        reg.setTimeZone(data.getString(i++));

        // getInt returns 0 for a SQL NULL. A registration with no linked user therefore keeps no
        // user, and only a positive id creates a DefaultUser that carries just that id.
        int user = data.getInt(i++);
        if (0 < user) {
            reg.setUser(new DefaultUser().setId(user));
        }

        reg.setPasswordReset(data.getString(i++));
        reg.setCreatedOn(data.getTimestamp(i++));
        reg.setUpdatedOn(data.getTimestamp(i++));
        reg.setSentOn(data.getTimestamp(i++));
        // details is the fifteenth and last column, so i is 15 here.
        reg.setDetails(Fnc.readOptions(data, i++));

        return reg;
    }

}
