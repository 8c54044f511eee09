package it.sirius;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 
 * The display unit's stand-in (stubs/unit.py) on a port, for the tests.
 *
 */

public final class StandIn implements AutoCloseable {

	private final Process process;

	public StandIn(String path) throws IOException {
		process = new ProcessBuilder("python3", "stubs/unit.py", path).redirectErrorStream(true).start();
		// it prints the path once the link stands
		String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		if (!path.equals(line)) {
			throw new IOException("stand-in did not start: " + line);
		}
	}

	// stop or go on answering, as a unit that hangs
	public void signal(String name) throws Exception {
		new ProcessBuilder("kill", "-" + name, "" + process.pid()).start().waitFor();
	}

	@Override
	public void close() throws Exception {
		signal("CONT");
		process.destroy();
		process.waitFor();
	}

}
