/*
 * Supplies an RsrcURLStreamHandler built on the stored class loader for the "rsrc" protocol only.
 */
package org.eclipse.jdt.internal.jarinjarloader;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

// Our StreamHandlerFactory. This creates our stream handler for URLs with a protocol of "rsrc"

public final class RsrcURLStreamHandlerFactory implements URLStreamHandlerFactory {
    
    private ClassLoader classLoader; // used by the handler
    
    public RsrcURLStreamHandlerFactory(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }
    
    // Override createURLStreamHandler
    
    @Override
    public final URLStreamHandler createURLStreamHandler(String protocol) {
        if ("rsrc".equals(protocol)) { // we only handle protocol "rsrc"
            return new RsrcURLStreamHandler(classLoader);
        } else {
            // Returning null lets URL fall back to its built-in handler for every other protocol.
            return null; // our factory does not handle this
        }
    }
}
