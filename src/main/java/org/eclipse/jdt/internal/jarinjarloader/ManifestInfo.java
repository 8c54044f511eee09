/*
 * Holds the main class and the class path entries that the jar's manifest names.
 */
package org.eclipse.jdt.internal.jarinjarloader;

// Simple data holder: a name and a list of entries.

final class ManifestInfo {
	String rsrcMainClass;
	String[] rsrcClassPath;
}
