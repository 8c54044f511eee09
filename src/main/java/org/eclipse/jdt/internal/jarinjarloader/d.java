/*
 * Supplies a c built on the stored class loader for the "rsrc" protocol only.
 */
package org.eclipse.jdt.internal.jarinjarloader;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

// Our StreamHandlerFactory. This creates our stream handler for URLs with a protocol of "rsrc"

public final class d implements URLStreamHandlerFactory {
    
    private ClassLoader classLoader; // used by the handler
    
    public d(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }
    
    // Override createURLStreamHandler
    
    @Override
    public final URLStreamHandler createURLStreamHandler(String protocol) {
        if ("rsrc".equals(protocol)) { // we only handle protocol "rsrc"
            return new c(classLoader);
        } else {
            // Returning null lets URL fall back to its built-in handler for every other protocol.
            return null; // our factory does not handle this
        }
    }
}
