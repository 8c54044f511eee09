/*
 * Runs the built jar as java -jar does and checks that JarRsrcLoader starts the program with jssc
 * taken from a jar packed inside. It also checks that the program then reaches a unit on
 * /dev/ttyUSB0.
 */
package org.eclipse.jdt.internal.jarinjarloader;

import static it.sirius.Screen.all;
import static it.sirius.Screen.frame;
import static it.sirius.Screen.texts;
import static it.sirius.Screen.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.sirius.StandIn;

import java.awt.Color;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class JarRsrcLoaderIT {

	@Test
	void theJarStartsTheProgramWithTheJarsInside() throws Exception {
		try (StandIn unit = new StandIn("/dev/ttyUSB0")) {
			// as java -jar does: the jar alone, over the platform's classes
			URL jar = new File("target/display-setup.jar").toURI().toURL();
			// With the platform loader as parent, the test's own class path is hidden, so the
			// program's classes can come only from the jar.
			ClassLoader loader = new URLClassLoader(new URL[] { jar }, ClassLoader.getPlatformClassLoader());
			// main installs the rsrc: stream handler factory, which the JVM accepts once, so
			// JarRsrcLoader.main can run only once per JVM.
			loader.loadClass("org.eclipse.jdt.internal.jarinjarloader.JarRsrcLoader").getMethod("main", String[].class)
					.invoke(null, (Object) new String[0]);
			JFrame frame = frame();
			// jssc came from the jar inside
			URL serial = frame.getClass().getClassLoader().getResource("jssc/SerialPort.class");
			// jar:rsrc:jssc.jar!/ is the form JarRsrcLoader builds for a class path entry that is
			// not a folder.
			assertTrue(serial.toString().startsWith("jar:rsrc:jssc.jar!/"), serial.toString());
			JComboBox<?> ports = all(frame.getContentPane(), JComboBox.class).get(0);
			SwingUtilities.invokeAndWait(() -> ports.setSelectedItem("/dev/ttyUSB0"));
			assertEquals("/dev/ttyUSB0", ports.getSelectedItem());
			// The frame's classes come from another class loader, so the frame cannot be cast to
			// the test's MainFrame; the D lamp is found by its label text instead.
			JLabel dataLed = all(frame.getContentPane(), JLabel.class).stream().filter(l -> "D".equals(l.getText())).findFirst().get();
			waitUntil("the D lamp", 30, () -> dataLed.getBackground().equals(Color.GREEN));
			assertTrue(texts(frame.getContentPane()).contains("00012345"));
		}
	}

}
