/*
 * Gathers REST realms together with their roles from two result sets. Rows of result set 0 become
 * RestRealm objects through URLRealmExtractor. Rows of result set 1 pair a realm id with a role,
 * and the role is added to every realm collected so far with that id. Realm rows must therefore
 * arrive before role rows, and a role whose realm id was not collected is dropped.
 */
package com.renletro.service.dao.auth;

import com.renletro.service.auth.RestRealm;
import com.renletro.utils.jdbc.ResultCollector;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * This collector for a model of access cross-references all URIs specified by a REST Resource with their
 * role definitions. Multiple roles with access are extracted for each protected URI.
 */
public class URLRealmAuthCollector implements ResultCollector<RestRealm>
{

    private URLRealmExtractor delegate = new URLRealmExtractor();
    private List<RestRealm> realms = new ArrayList<>();

    /**
     * Column positions in the second result set: realm id in column 1, role in column 2.
     */
    private final static int ROLE = 2;
    private final static int REALM = 1;
    /**
     * Holds one row counter per result set. Only indexes 0 and 1 fit, so a result set numbered 2
     * throws ArrayIndexOutOfBoundsException.
     */
    private int[] count = new int[2];

    @Override
    public void extract(ResultSet data, int index, int resultSet) throws SQLException
    {
        count[resultSet]++;

        if (0 == resultSet) realms.add(delegate.extract(data, index));
        if (1 == resultSet) collateRealmAuth(data);

    }

    protected void collateRealmAuth(ResultSet data) throws SQLException
    {
        int id = data.getInt(REALM);
        int role = data.getInt(ROLE);

        // Each role row scans all realms, so a duplicate realm id gets the role once per copy.
        for (RestRealm existingRealm : realms)
        {
            if (id == existingRealm.id())
            {
                existingRealm.getRoles().add(role);
            }
        }
    }

    @Override
    public List<RestRealm> getResult()
    {
        return realms;
    }

    @Override
    public int[] resultCount()
    {
        return count;
    }

    @Override
    public boolean cancel()
    {
        // Returns true while no realm has been collected.
        return realms.isEmpty();
    }

    @Override
    public void setParameters(int order, PreparedStatement statement) throws SQLException
    {

    }
}
