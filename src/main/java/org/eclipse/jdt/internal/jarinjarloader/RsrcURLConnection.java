/*
 * Serves a URL by looking up its decoded path as a resource of the given class loader. connect
 * does nothing, so getInputStream works without calling it first.
 */
package org.eclipse.jdt.internal.jarinjarloader;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;

//  Our URLConnection. This does the actual retrieval through the class loader

public final class RsrcURLConnection extends URLConnection {
    
    private ClassLoader classLoader;
    
    // Constructor
    
    public RsrcURLConnection(URL url, ClassLoader classLoader) {
        super(url);
        this.classLoader = classLoader;
    }
    
    // URLConnection overrides
    
    @Override
    public final void connect() {
        // do nothing
    }
    
    @Override
    public final InputStream getInputStream() throws UnsupportedEncodingException, MalformedURLException{
        
        String path = url.getFile(); // this has the full resource path
        // Percent-escapes are decoded as UTF-8, so "/my%20file.txt" is looked up as "/my
        // file.txt".
        String decodedPath = URLDecoder.decode(path, "UTF-8");
        
        InputStream inputStream = classLoader.getResourceAsStream(decodedPath);
        
        // A missing resource is reported as a MalformedURLException whose message holds the URL.
        if (inputStream != null) {
            return inputStream;
        }
        
        String msg = new StringBuffer("Could not open InputStream for URL '")
                    .append(url)
                    .append("'")
                    .toString();
        
        throw new MalformedURLException(msg);
    }
}
