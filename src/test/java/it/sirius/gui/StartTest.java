/*
 * Starts the program with no port chosen and checks the frame as it first appears. It then closes
 * the frame through its close box, expecting exit status 0 and a disposed frame.
 */
package it.sirius.gui;

import static it.sirius.Screen.all;
import static it.sirius.Screen.close;
import static it.sirius.Screen.dialog;
import static it.sirius.Screen.frame;
import static it.sirius.Screen.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.sirius.Loader;

import java.awt.Color;
import java.util.List;

import javax.swing.JTextPane;

import jssc.SerialPortList;

import org.junit.jupiter.api.Test;

class StartTest {

	@Test
	void opensTheWindowAndExitsOnClosing() throws Exception {
		Loader.main(new String[0]);
		// with no port at all it warns first
		if (SerialPortList.getPortNames().length == 0) {
			// With no serial port on the machine, a no_serial message comes first and is dismissed
			// here before the frame is looked up.
			assertEquals(Loader.bundle.getString("loader.message.no_serial"), dialog());
		}
		MainFrame frame = (MainFrame) frame();
		assertEquals(640, frame.getWidth());
		assertEquals(430, frame.getHeight());
		assertTrue(frame.getTitle().startsWith(Loader.bundle.getString("loader.title")));
		// Tab order is Info, Display, Bike and Stats, matching the panel indexes that the other
		// tests use.
		String[] keys = { "tabs.info", "tabs.display", "tabs.bike", "tabs.stats" };
		for (int i = 0; i < keys.length; i++) {
			assertEquals(Loader.bundle.getString(keys[i]), frame.tabs.getTitleAt(i));
		}
		List<String> labels = texts(frame.getContentPane());
		assertTrue(labels.contains("D") && labels.contains("M"));
		// No port is picked yet, so both lamps start red.
		assertEquals(Color.RED, frame.dataLed.getBackground());
		assertEquals(Color.RED, frame.modeLed.getBackground());
		String info = all(frame.panels[0], JTextPane.class).get(0).getText();
		assertTrue(info.startsWith(Loader.bundle.getString("tabs.info.welcome")));
		// close catches the exit call, so the test goes on to see that the frame was disposed.
		assertEquals(0, close(frame));
		assertFalse(frame.isDisplayable());
	}

}
