/*
 * Holds a string d and a string array b; the byte argument is ignored.
 */
package org.eclipse.jdt.internal.jarinjarloader;

// Simple data holder: a name and a list of entries.

final class a {
	String d;
	String[] b;

	private a() {}

	a(byte marker) {
		this();
	}
}
