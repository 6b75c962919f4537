/*
 * Builds a RestRealm from id, name, priority and methods. Its URL column holds one pattern per
 * line, and extractPatterns turns each line into a URLLike matcher added to the realm.
 */
package com.renletro.service.dao.auth;

import com.renletro.service.auth.Basic;
import com.renletro.service.auth.RestRealm;
import com.renletro.utils.data.constraints.URLLike;
import com.renletro.utils.jdbc.ResultExtractor;
import com.renletro.utils.text.Strings;
import com.renletro.utils.uri.URIHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.regex.Pattern;

public class URLRealmExtractor implements ResultExtractor<RestRealm>
{
    private final static int URLS = 5;
    private final static int METHODS = 4;
    private final static int PRIORITY = 3;
    private final static int NAME = 2;
    private final static int ID = 1;

	@Override
	public RestRealm extract(ResultSet data, int index) throws SQLException
    {
        int id = data.getInt(ID);
		String name = data.getString(NAME);
        int priority = data.getInt(PRIORITY);
		String methods = data.getString(METHODS);
        String urlPatterns = data.getString(URLS);

		return extractPatterns(new RestRealm(id, name, priority, methods), urlPatterns);
	}

	public static RestRealm extractPatterns(RestRealm r, String urlPatterns)
    {
		String[] split = Strings.split(urlPatterns, Strings.NEW_LINE);

		for (String pattern : split)
        {
			if ("*".equals(pattern))
            {
				r.add(new URLLike(Basic.ALLOW_ALL));
			}
			else if (pattern.endsWith("/*"))
            {
				pattern = pattern.substring(0, pattern.length() - 2);
				pattern = pattern + "[/]{0,1}.*";
				r.add(new URLLike(Pattern.compile(pattern)));
			}
			else if (URIHelper.isValidURLPath(pattern))
            {
				r.add(new URLLike(pattern));
			}
			else
            {
				r.add(new URLLike(Pattern.compile(pattern)));
			}
		}

		return r;
	}

}
