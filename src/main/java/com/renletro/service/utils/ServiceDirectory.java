/*
 * Locates a service's working directory under the system directory, named by URIHelper.buildURI
 * from the context's host and port, and creates it on demand. get only computes the path, while
 * getAndCreate and create make the directories and throw RenletroRuntimeException when they
 * cannot. The constructor resolves the same path to absolute form so the instance itself is that
 * directory.
 */
package com.renletro.service.utils;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.service.ServiceContext;
import com.renletro.utils.app.SystemContext;
import com.renletro.utils.uri.URIHelper;

import java.io.File;

public class ServiceDirectory extends File {

    private static final long serialVersionUID = 1L;

    public static File get(final ServiceContext context) {
        return new File(SystemContext.getSystemDir(),
                        URIHelper.buildURI(context.getHost(), String.valueOf(context.getPort())));
    }

    public static File getAndCreate(final ServiceContext context) {
        final File dir = get(context);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                throw new RenletroRuntimeException("Failed to create working directory! " + dir);
            }
        }
        return dir;
    }

    public ServiceDirectory(final ServiceContext context) {
        super(get(context).getAbsolutePath());
    }

    public ServiceDirectory create() {
        // mkdirs also returns false when the directory already exists, so exists() separates that
        // case from a real failure.
        if (!mkdirs()) {
            if (!exists()) {
                throw new RenletroRuntimeException("Failed to create required service directory: " + this);
            }
        }
        return this;
    }
}
