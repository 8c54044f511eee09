/*
 * Drives the Bike and Stats tabs, which the program reads in CAN mode, against the unit process
 * that DataModeTest starts, reusing its frame, connect and say helpers. Each test opens a tab
 * through open, which selects it and waits for the lamps of the expected mode, while StatusWorker
 * notices the new index within its 200 ms loop and switches the unit. The tests run in order
 * because the unit keeps what one test writes for the next, and the last one closes the program.
 */
package it.sirius.gui;

import static it.sirius.Screen.all;
import static it.sirius.Screen.button;
import static it.sirius.Screen.close;
import static it.sirius.Screen.dialog;
import static it.sirius.Screen.later;
import static it.sirius.Screen.texts;
import static it.sirius.Screen.waitUntil;
import static it.sirius.gui.DataModeTest.connect;
import static it.sirius.gui.DataModeTest.frame;
import static it.sirius.gui.DataModeTest.say;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.sirius.serial.SerialLink;

import java.awt.Color;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// in this order, as the stand-in keeps what the writes change
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CanModeTest {

	@BeforeAll
	static void start() throws Exception {
		// Starts the unit process and the program, then picks the port, so every test here begins
		// connected in data mode.
		DataModeTest.start();
		connect();
	}

	@AfterAll
	static void stop() throws Exception {
		// Only the unit process is ended here; closingInCanModeReturnsTheUnitToDataMode has
		// already closed the program itself.
		DataModeTest.stop();
	}

	// open a tab and wait for the unit to answer in its mode
	static void open(int tab, boolean can) throws Exception {
		// Tabs 2 and 3 need CAN mode, so can must match the tab. In CAN mode M is green and D red,
		// and in data mode the reverse. The 60 s allow for StatusWorker's one-second pause and the
		// poller detecting the unit again.
		SwingUtilities.invokeAndWait(() -> frame.tabs.setSelectedIndex(tab));
		waitUntil("the mode's lamp", 60, () -> frame.modeLed.getBackground().equals(can ? Color.GREEN : Color.RED)
				&& frame.dataLed.getBackground().equals(can ? Color.RED : Color.GREEN));
	}

	// enter a value in a field, as Enter does
	static String enter(JTextField field, String text) throws Exception {
		// Returns the message of the dialog that the write shows, so each call expects exactly one
		// dialog.
		later(() -> {
			field.setText(text);
			field.postActionEvent();
		});
		return dialog();
	}

	@Test
	@Order(1)
	void theBikeTabShowsTheBikeInCanMode() throws Exception {
		// the always light choice waits for the firmware version
		assertFalse(button(frame.panels[2], say("tabs.bike.light_always")).isEnabled());
		// The always choice stays disabled until the tab has been read in CAN mode. After that the
		// fields hold the stored values, and the label shows the reference 2200 that the
		// circumference is checked against.
		open(2, true);
		assertTrue(texts(frame.panels[2]).contains("2200"));
		assertEquals("2210", all(frame.panels[2], JTextField.class).get(0).getText());
		assertEquals("150", all(frame.panels[2], JTextField.class).get(1).getText());
		assertTrue(button(frame.panels[2], say("tabs.bike.light_yes")).isSelected());
		assertTrue(all(frame.panels[2], JCheckBox.class).get(0).isSelected());
		assertTrue(button(frame.panels[2], say("tabs.bike.light_always")).isEnabled());
	}

	@Test
	@Order(2)
	void bikeWritesAreCheckedAndKeptAcrossModes() throws Exception {
		open(2, true);
		JTextField circumference = all(frame.panels[2], JTextField.class).get(0);
		JTextField brakeTime = all(frame.panels[2], JTextField.class).get(1);
		// 2200 +- 4% is 2112 to 2288
		assertEquals(say("tabs.bike.wrong_circ_biker"), enter(circumference, "2289"));
		// A refused value puts the field back to the stored 2210 rather than leaving 2289 in it.
		assertEquals("2210", circumference.getText());
		// A non-integer such as 22.5 gets the number message, not the range one.
		assertEquals(say("tabs.bike.wrong_circ_num"), enter(circumference, "22.5"));
		// 2112 is exactly 2200 minus 4 percent, the lowest value accepted.
		assertEquals(say("loader.message.write_ok"), enter(circumference, "2112"));
		// The message names the range 50 to 500, so 501 is refused and 500, its upper edge, is
		// written.
		assertEquals(say("tabs.bike.wrong_brk_time") + " 50 -> 500", enter(brakeTime, "501"));
		assertEquals("150", brakeTime.getText());
		assertEquals(say("loader.message.write_ok"), enter(brakeTime, "500"));
		// Each light choice is written on click and confirmed by a dialog.
		later(() -> button(frame.panels[2], say("tabs.bike.light_no")).doClick());
		assertEquals(say("loader.message.write_ok"), dialog());
		later(() -> button(frame.panels[2], say("tabs.bike.light_always")).doClick());
		assertEquals(say("loader.message.write_ok"), dialog());
		assertFalse(button(frame.panels[2], say("tabs.bike.light_no")).isSelected());
		// back in data mode the display's writes still work
		open(1, false);
		// Tab 1 has put the unit back in data mode, and a display write still succeeds between CAN
		// sessions.
		later(() -> button(frame.panels[1], say("tabs.display.unit.imperial")).doClick());
		assertEquals(say("loader.message.write_ok_display"), dialog());
		// and in CAN mode again the bike shows what was written
		open(2, true);
		// These are the values written above, shown after a round trip through data mode.
		assertEquals("2112", circumference.getText());
		assertEquals("500", brakeTime.getText());
		assertTrue(button(frame.panels[2], say("tabs.bike.light_always")).isSelected());
		// a light write the unit does not confirm keeps the stored choice
		DataModeTest.unit.signal("STOP");
		// With the unit process stopped, the click gets no confirmation, so write_ko is shown and
		// the radio group falls back to always.
		later(() -> button(frame.panels[2], say("tabs.bike.light_no")).doClick());
		assertEquals(say("loader.message.write_ko"), dialog());
		assertTrue(button(frame.panels[2], say("tabs.bike.light_always")).isSelected());
		assertFalse(button(frame.panels[2], say("tabs.bike.light_no")).isSelected());
		// found silent, and found again when it answers
		waitUntil("the poller to find it silent", 30, () -> !MainFrame.lastState && frame.modeLed.getBackground().equals(Color.RED));
		// Resuming the process lets the poller find the unit again, and the wait covers both the M
		// lamp and the bike fields coming back as 2112 and 500.
		DataModeTest.unit.signal("CONT");
		waitUntil("the M lamp and the bike's values", 60, () -> frame.modeLed.getBackground().equals(Color.GREEN)
				&& circumference.getText().equals("2112") && brakeTime.getText().equals("500"));
	}

	@Test
	@Order(3)
	void theStatsTabShowsTheStatistics() throws Exception {
		open(3, true);
		// The nine texts are matched as labels anywhere in panel 3.
		List<String> stats = List.of("MCU1_2.21", "HWB2_12.3", "1234.5", "87", "42", "ACME-CELL-014711",
				"99887766", "DSP-SN-0001-0815", "00012345");
		assertTrue(texts(frame.panels[3]).containsAll(stats), texts(frame.panels[3]).toString());
		// read again with polling held and the unit silent, it keeps what it showed
		MainFrame.pollingEnabled = false;
		// This waits the same second that StatusWorker waits after clearing pollingEnabled, before
		// it uses the link itself.
		Thread.sleep(1000);
		DataModeTest.unit.signal("STOP");
		// The read gets no answer, and the assertion after it shows that the previous labels stay
		// rather than being blanked.
		frame.panels[3].updateData();
		assertTrue(texts(frame.panels[3]).containsAll(stats), texts(frame.panels[3]).toString());
		// The process is resumed and the input drained before polling is turned back on, so the
		// next test finds a polling, answering unit.
		DataModeTest.unit.signal("CONT");
		SerialLink.drainInput();
		MainFrame.pollingEnabled = true;
	}

	@Test
	@Order(4)
	void closingInCanModeReturnsTheUnitToDataMode() throws Exception {
		// Closing from a CAN tab must exit with status 0 and release the port. A new connection
		// then gets the manufacturer reply, which shows the unit answering in data mode again.
		open(3, true);
		assertEquals(0, close(frame));
		assertFalse(SerialLink.isOpened());
		// the unit answers AT commands again
		SerialLink.openConnection(DataModeTest.PORT, 115200);
		assertEquals("M0001", SerialLink.getManufacturerId());
	}

}
