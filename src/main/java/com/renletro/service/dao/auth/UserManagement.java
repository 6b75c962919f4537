/*
 * Extends Users with password updates, lookup by email, and the lifecycle of registrations and
 * password resets. Each lifecycle can be created, fetched by token, marked as sent, and then
 * finalised, linked or marked as reset. expireResets takes an age as an amount and a TimeUnit and
 * returns an int. The email classes cast the Users DAO to this type so they can call recordSent.
 */
package com.renletro.service.dao.auth;

import com.renletro.service.auth.PasswordReset;
import com.renletro.service.auth.Registration;
import com.renletro.service.auth.User;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.TimeUnit;

public interface UserManagement extends Users
{
    int updatePassword(User user) throws SQLException;

    List<User> findByEmail(String email) throws SQLException;

    boolean create(Registration reg) throws SQLException;

    Registration getRegistration(String token) throws SQLException;

    boolean finalise(Registration reg) throws SQLException;

    boolean recordSent(Registration reg) throws SQLException;

    boolean linkPasswordReset(Registration reg) throws SQLException;

    boolean create(PasswordReset reset) throws SQLException;

    PasswordReset getPasswordReset(String token) throws SQLException;

    boolean recordSent(PasswordReset reset) throws SQLException;

    boolean recordReset(PasswordReset reset) throws SQLException;

    int expireResets(int amount, TimeUnit unit) throws SQLException;
}
