/*
 * Main class of the runnable jar. Reads Rsrc-Main-Class and Rsrc-Class-Path from the jar's
 * manifest, serves the rsrc: protocol through RsrcURLStreamHandlerFactory, and starts the main
 * class from a class loader over the jars packed inside and the jar's own root (./).
 */
package org.eclipse.jdt.internal.jarinjarloader;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

// The launcher: builds the class loader over the rsrc: entries and calls the main class.

public final class JarRsrcLoader {

    public static void main(String[] args) throws Exception {
        ClassLoader jarLoader = JarRsrcLoader.class.getClassLoader();
        ManifestInfo info = readManifest(jarLoader);
        // serve rsrc: URLs from this jar
        URL.setURLStreamHandlerFactory(new RsrcURLStreamHandlerFactory(jarLoader));
        URL[] urls = new URL[info.rsrcClassPath.length];
        for (int i = 0; i < urls.length; i++) {
            String entry = info.rsrcClassPath[i];
            // a folder such as ./ is served as it is, a jar through the jar protocol
            if (entry.endsWith("/")) {
                urls[i] = new URL("rsrc:" + entry);
            } else {
                urls[i] = new URL("jar:rsrc:" + entry + "!/");
            }
        }
        // the parent is the platform loader, so the program's classes load here beside the jars
        ClassLoader rsrcLoader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader());
        Thread.currentThread().setContextClassLoader(rsrcLoader);
        Class<?> mainClass = Class.forName(info.rsrcMainClass, true, rsrcLoader);
        Method main = mainClass.getMethod("main", String[].class);
        main.invoke(null, (Object) args);
    }

    // find the manifest that names the main class
    private static ManifestInfo readManifest(ClassLoader jarLoader) throws IOException {
        Enumeration<URL> manifests = jarLoader.getResources("META-INF/MANIFEST.MF");
        while (manifests.hasMoreElements()) {
            try (InputStream in = manifests.nextElement().openStream()) {
                Attributes attributes = new Manifest(in).getMainAttributes();
                String mainClass = attributes.getValue("Rsrc-Main-Class");
                if (mainClass != null) {
                    ManifestInfo info = new ManifestInfo();
                    info.rsrcMainClass = mainClass.trim();
                    info.rsrcClassPath = attributes.getValue("Rsrc-Class-Path").trim().split("\\s+");
                    return info;
                }
            }
        }
        throw new IOException("no manifest names Rsrc-Main-Class");
    }
}
