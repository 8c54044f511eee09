/*
 * Tests the Display tab and the port list, which the program uses in data mode, against one unit
 * process on PORT. start launches the program through Loader.main and keeps its frame and port
 * list in static fields, which CanModeTest reuses together with connect and say. The tests run in
 * order since the unit keeps written values. Several pause the unit process with STOP and resume
 * it with CONT to make it fall silent.
 */
package it.sirius.gui;

import static it.sirius.Screen.all;
import static it.sirius.Screen.button;
import static it.sirius.Screen.dialog;
import static it.sirius.Screen.frame;
import static it.sirius.Screen.later;
import static it.sirius.Screen.texts;
import static it.sirius.Screen.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.sirius.Loader;
import it.sirius.StandIn;
import it.sirius.serial.SerialLink;

import java.awt.Color;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// in this order, as the stand-in keeps what the writes change
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DataModeTest {

	static final String PORT = "/dev/ttyUSB0";
	static StandIn unit;
	static MainFrame frame;
	static JComboBox<?> ports;

	@BeforeAll
	static void start() throws Exception {
		// The unit process is up before the program starts, so its port is already there to be
		// listed.
		unit = new StandIn(PORT);
		Loader.main(new String[0]);
		frame = (MainFrame) frame();
		// The first combo box in the content pane is taken as the port list.
		ports = all(frame.getContentPane(), JComboBox.class).get(0);
	}

	@AfterAll
	static void stop() throws Exception {
		// close sends CONT before destroying the process, so a unit left stopped by the last test
		// still ends.
		unit.close();
	}

	// pick a port in the list, as a user does
	static void pick(String port) throws Exception {
		// Because this runs on the event thread and waits, the combo box's listeners have been
		// called by the time pick returns.
		SwingUtilities.invokeAndWait(() -> ports.setSelectedItem(port));
	}

	// pick the unit's port and wait for it to answer in data mode
	static void connect() throws Exception {
		pick(PORT);
		// D turning green is taken as the unit answering in data mode.
		waitUntil("the D lamp", 30, () -> frame.dataLed.getBackground().equals(Color.GREEN));
	}

	static String say(String key) {
		// Expected texts come from the program's own bundle, so the assertions follow whatever
		// locale Loader.bundle resolved.
		return Loader.bundle.getString(key);
	}

	@Test
	@Order(1)
	void pickingThePortLoadsTheDisplayAndTheBlankEntryClosesIt() throws Exception {
		connect();
		// Right after connecting, M stays red, because tab 0 is selected and only tabs 2 and 3
		// switch to CAN mode.
		assertEquals(Color.RED, frame.modeLed.getBackground());
		assertTrue(texts(frame.panels[1]).containsAll(List.of("00012345", "v1.4.2")));
		assertEquals(say("tabs.display.language.en"), all(frame.panels[1], JComboBox.class).get(0).getSelectedItem());
		assertTrue(button(frame.panels[1], say("tabs.display.position.dx")).isSelected());
		assertTrue(button(frame.panels[1], say("tabs.display.unit.metric")).isSelected());
		// The blank entry closes the port, clears the panel's values and turns D red.
		pick("");
		assertFalse(SerialLink.isOpened());
		assertFalse(texts(frame.panels[1]).contains("00012345"));
		assertEquals(Color.RED, frame.dataLed.getBackground());
	}

	@Test
	@Order(2)
	void displayWritesReachTheUnit() throws Exception {
		connect();
		JComboBox<?> languages = all(frame.panels[1], JComboBox.class).get(0);
		later(() -> languages.setSelectedItem(say("tabs.display.language.de")));
		assertEquals(say("loader.message.write_ok_display"), dialog());
		// the blank language warns, puts back the one last written and writes nothing
		later(() -> languages.setSelectedIndex(0));
		// Index 0 is the blank language. It warns, leaves polling on because nothing was written,
		// and puts back de, the last language written.
		assertEquals(say("tabs.display.wrong_language"), dialog());
		assertTrue(MainFrame.pollingEnabled);
		assertEquals(say("tabs.display.language.de"), languages.getSelectedItem());
		later(() -> button(frame.panels[1], say("tabs.display.position.sx")).doClick());
		assertEquals(say("loader.message.write_ok_display"), dialog());
		assertFalse(button(frame.panels[1], say("tabs.display.position.dx")).isSelected());
		// picked again, the port reloads what the unit now holds
		connect();
		// Once the port is picked again, the choices written above come back from the unit.
		assertEquals(say("tabs.display.language.de"), languages.getSelectedItem());
		assertTrue(button(frame.panels[1], say("tabs.display.position.sx")).isSelected());
	}

	@Test
	@Order(3)
	void refreshListsAPortThatCameLater() throws Exception {
		// A second unit process is started after the program, so its port appears only once the
		// refresh button, found by its action command, rebuilds the list. The try-with-resources
		// block ends the process again.
		try (StandIn later = new StandIn("/dev/ttyUSB1")) {
			JButton refresh = all(frame.getContentPane(), JButton.class).stream().filter(b -> "refreshPorts".equals(b.getActionCommand())).findFirst().get();
			SwingUtilities.invokeAndWait(refresh::doClick);
			boolean listed = false;
			for (int i = 0; i < ports.getItemCount(); i++) {
				listed |= "/dev/ttyUSB1".equals(ports.getItemAt(i));
			}
			assertTrue(listed);
		}
	}

	@Test
	@Order(4)
	void aUnitThatStopsAnsweringRefusesWritesTurnsTheLampsRedAndIsFoundAgain() throws Exception {
		connect();
		unit.signal("STOP");
		AbstractButton imperial = button(frame.panels[1], say("tabs.display.unit.imperial"));
		later(imperial::doClick);
		assertEquals(say("loader.message.write_ko"), dialog());
		// the old choice comes back
		assertTrue(button(frame.panels[1], say("tabs.display.unit.metric")).isSelected());
		// The failed write puts the radio choice back to metric.
		assertFalse(imperial.isSelected());
		// Within 30 s the poller finds no answer and turns D red, with M red as well.
		waitUntil("the lamps to turn red", 30, () -> frame.dataLed.getBackground().equals(Color.RED));
		assertEquals(Color.RED, frame.modeLed.getBackground());
		// answering again, it is found again without picking the port
		unit.signal("CONT");
		// After CONT the poller finds the unit by itself and reloads the display values.
		waitUntil("the D lamp", 30, () -> frame.dataLed.getBackground().equals(Color.GREEN));
		assertTrue(texts(frame.panels[1]).contains("00012345"));
	}

	@Test
	@Order(5)
	void aUnitSilentWhileTheDisplayLoadsLeavesItsButtonsWorking() throws Exception {
		// polling held as a write holds it, the tab reads a unit that gives no answer
		MainFrame.pollingEnabled = false;
		// Polling is held and the one-second wait is taken before the unit is stopped, as a write
		// does.
		Thread.sleep(1000);
		unit.signal("STOP");
		// With no answer, neither position is selected, yet a click still starts its write, which
		// fails with write_ko.
		frame.panels[1].updateData();
		AbstractButton left = button(frame.panels[1], say("tabs.display.position.sx"));
		assertFalse(left.isSelected() || button(frame.panels[1], say("tabs.display.position.dx")).isSelected());
		later(left::doClick);
		assertEquals(say("loader.message.write_ko"), dialog());
		// The failed write turns polling back on within 10 s. The unit is left stopped, and stop
		// resumes it before ending it.
		waitUntil("polling to resume", 10, () -> MainFrame.pollingEnabled);
		assertFalse(left.isSelected());
	}

}
