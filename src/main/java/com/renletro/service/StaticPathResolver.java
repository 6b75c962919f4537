package com.renletro.service;

import com.renletro.utils.io.ResourceFinder;
import com.renletro.utils.text.Strings;
import com.renletro.utils.uri.URIHelper;

import java.io.File;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Translates local static file paths to URLs and visa-versa.
 * 
 * Has no ability itself to determine whether a file or path is within the static folder or not... it simply translates based on
 * the values passed in the constructor. It is up to the caller to determine whether the translation given is valid.
 */
public class StaticPathResolver {

	private static final Logger logger = LogManager.getLogger(StaticPathResolver.class);

	/**
	 * Adds a leading slash when the relative form lacks one, so "static/css" becomes
	 * "/static/css"; an empty result from toRelativePath would throw at charAt(0).
	 */
	public static String normalisePath(String rawPath) {
		String path = URIHelper.toRelativePath(rawPath);
		if (path.charAt(0) != '/') {
			path = '/' + path;
		}
		return path;
	}

	private final String rootURL;

	private final String localRootPath;

	private final String staticRootPath;

	public StaticPathResolver(RESTService restfulService) throws IOException {
		this(restfulService, restfulService.getStaticDirectory(), restfulService.getStaticPath());
	}

	/**
	 * Typical constructor, using string paths.
	 * 
	 * @param service
	 * @param staticRoot
	 * @param staticRootPath Usually a relative path (without host or port)
	 * @throws IOException
	 */
	public StaticPathResolver(ServiceContext service, String staticRoot, String staticRootPath) throws IOException {
		this(service, new File(staticRoot), staticRootPath);
	}

	/**
	 * Typical constructor, using file and string paths.
	 * 
	 * @param service
	 * @param staticRoot
	 * @param staticRootPath Usually a relative path (without host or port)
	 * @throws IOException
	 */
	public StaticPathResolver(ServiceContext service, File staticRoot, String staticRootPath) throws IOException {
		// The URL is built from the raw staticRootPath, while staticRootPath itself is stored
		// normalised with a leading slash; a null staticRootPath is stored as null.
		this.rootURL = URIHelper.buildURI(service.getRootURI(), staticRootPath);
		this.staticRootPath = null != staticRootPath ? normalisePath(staticRootPath) : null;
		// A null staticRoot falls back to the working directory; canonical form is needed because
		// the file methods compare canonical paths by string prefix.
		this.localRootPath = null != staticRoot ? staticRoot.getCanonicalPath() : ResourceFinder.getWorkingDir()
				.getCanonicalPath();

		if (logger.isInfoEnabled()) {
			logger.info("Initialised Static Path Resolver, URL=" + this.staticRootPath + " maps to local file system: "
					+ this.localRootPath);
		}
	}

	/**
	 * Converts a single local path to a URL. The origin is specified by the static path itself and will be appended to the root URL.
	 * 
	 * @param source The local source file
	 * @return null, if the source file does not sit within the specified local static path. Otherwise, a complete and fully
	 *         qualified URL in string format.
	 * @throws IOException
	 */
	public String fileToURL(File source) throws IOException {
		String fullPath = source.getCanonicalPath();
		// The prefix ends at a separator, so a sibling such as "/www-old" does not match a root of "/www".
		if ((fullPath + File.separator).startsWith(localRootPath + File.separator)) {
			String localePath = fullPath.substring(localRootPath.length());
			String path = URIHelper.removeFirstSegment(localePath);
			// Empty remainder means the file sits at most one segment below the local root, e.g.
			// "/www/index.html" gives "/index.html" and nothing after its first segment.
			if (null == Strings.emptyToNull(path)) {
				// the static directory will be the first URL segment, under which the locale given by the source path will have the same
				// origin
				return URIHelper.buildURI(rootURL, fullPath.substring(localRootPath.length()));
			} else {
				// the static directory mapping means to ignore the first segment (the relative static base location) and localise the rest
				// of the path as usual
				return URIHelper.buildURI(rootURL, path);
			}

		} else {
			return null;
		}
	}

	/**
	 * Same translation as fileToURL(File), however the returned path does not include the restful service base path or protocol or
	 * host.
	 * 
	 * @param source
	 * @return null, if the source file does not sit within the specified local static path.
	 * @throws IOException
	 */
	public String fileToPath(File source) throws IOException {
		String fullPath = source.getCanonicalPath();
		if ((fullPath + File.separator).startsWith(localRootPath + File.separator)) {
			String localePath = fullPath.substring(localRootPath.length());
			String path = URIHelper.removeFirstSegment(localePath);
			if (null == Strings.emptyToNull(path)) {
				// the static directory will be the first URL segment, under which the locale given by the source path will have the same
				// origin
				return URIHelper.buildURI(staticRootPath, localePath);
			} else {
				// the static directory mapping means to ignore the first segment (the relative static base location) and localise the rest
				// of the path as usual
				return URIHelper.buildURI(staticRootPath, path);
			}

		} else {
			return null;
		}
	}

}
