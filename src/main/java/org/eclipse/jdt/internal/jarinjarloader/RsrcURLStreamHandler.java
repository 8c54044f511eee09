/*
 * Stream handler for rsrc: URLs. Connections go through RsrcURLConnection on the stored class
 * loader, and names are resolved against an rsrc: folder URL such as rsrc:./, whose "./" stands
 * for the class loader's root. A "#reference" is kept apart from the name.
 */
package org.eclipse.jdt.internal.jarinjarloader;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

// Our URLStreamHandler for the "rsrc" protocol.

final class RsrcURLStreamHandler extends URLStreamHandler {

    private ClassLoader classLoader; // used by the connections

    RsrcURLStreamHandler(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    @Override
    protected URLConnection openConnection(URL url) {
        return new RsrcURLConnection(url, classLoader);
    }

    @Override
    protected void parseURL(URL url, String spec, int start, int limit) {
        // URL has already taken the "#reference" off the end: limit stops before it
        String name = spec.substring(start, limit);
        String file;
        if (spec.startsWith("rsrc:")) {
            // absolute: the name as given
            file = name;
        } else if (name.isEmpty()) {
            // a bare reference, such as "#runtime", keeps the name of its base
            file = url.getFile();
        } else if (url.getFile().endsWith("/") && !url.getFile().equals("./")) {
            // relative to a folder
            file = url.getFile() + name;
        } else {
            // relative to the root of the class loader ("./")
            file = name;
        }
        setURL(url, "rsrc", "", -1, null, null, file, null, url.getRef());
    }
}
