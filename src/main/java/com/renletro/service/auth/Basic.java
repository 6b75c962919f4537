/*
 * Defines a Basic authentication realm that knows its own name and writes its challenge into the
 * WWW-Authenticate response header. A shared DEFAULT realm answers true to every membership check.
 * It iterates over a single allow-all pattern.
 */
package com.renletro.service.auth;

import com.renletro.utils.data.constraints.URLLike;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Iterator;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

public class Basic extends Realm{

	/**
	 * Matches an optional leading slash followed by anything, so every path matches.
	 */
	public static final Pattern ALLOW_ALL = Pattern.compile("[/]{0,1}.*");

	/**
	 * Built with a null name, so its name() is "*"; it reports priority 0 and size 1.
	 */
	public static final Realm DEFAULT = new Basic(null) {

		@Override
		public boolean isMemberOf(String url) {
			return true;
		}

		@Override
		public boolean isMemberOf(URI url) {
			return true;
		}

		@Override
		public boolean isMemberOf(URL url) throws URISyntaxException {
			return true;
		}

		@Override
		public int priority() {
			return 0;
		}

		@Override
		public Iterator<URLLike> iterator() {
			// yields the allow-all pattern exactly once
			return new Iterator<URLLike>() {
				boolean hasNext = true;

				@Override
				public boolean hasNext() {
					return hasNext;
				}

				@Override
				public URLLike next() {
					if (hasNext) {
						hasNext = false;
						return new URLLike(ALLOW_ALL);
					} else {
						// After the single pattern has been returned, next() gives null instead of
						// throwing NoSuchElementException.
						return null;
					}
				}

				@Override
				public void remove() {
					throw new UnsupportedOperationException(
							"Cannot edit the default Realm");
				}
			};
		}

		@Override
		public int size() {
			return 1;
		}

		@Override
		public String toString() {
			return "Default Realm:{all}";
		}
	};

	public static final String NAME = "Basic";

	// The name of the realm i.e. the resource description
	private final String name;

	/**
	 * Constructs a Basic realm with this name. A null or empty name becomes "*".
	 * 
	 * @param name
	 */
	public Basic(String name) {
		super();
		// An empty or null name becomes the wildcard "*".
		if (null == name || 0 == name.length()) {
			this.name = "*";
		} else {
			this.name = name;
		}
	}

	@Override
	public String name() {
		return name;
	}

	@Override
	public String type() {
		return NAME;
	}

	@Override
	public String challenge() {
		// For a realm named "api" this yields "Basic realm=api", with the name left unquoted.
		return type()+" realm=" + name();
	}

	@Override
	public void challenge(HttpServletResponse response) {
		response.setHeader("WWW-Authenticate", challenge());
	}

}
