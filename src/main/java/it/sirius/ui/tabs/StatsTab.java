/*
 * Shows device statistics in two columns of labels fed by sixteen channel requests. updateValues
 * lets the base class fetch raw values, then reformats several of them in place. refreshView
 * copies the results into eight value labels, merging some items into one row, and a last row
 * shows the display's serial number that the Display tab read. Callers must run updateValues
 * before refreshView, since refreshView only reads what items already holds.
 */
package it.sirius.ui.tabs;

import it.sirius.Loader;
import it.sirius.serial.SerialLink;
import it.sirius.gui.MainFrame;
import it.sirius.ui.tabs.base.TabPanel;

import java.awt.Font;

import javax.swing.JLabel;

/**
 * Stats tab implementation.
 *
 */
public final class StatsTab extends TabPanel {

	/**
	 * Static, so each new StatsTab replaces it, and refresh and clear calls on earlier instances
	 * then write to the newest instance's label.
	 */
	private static JLabel displaySnValue;

	/**
	 * Create the panel.
	 * 
	 * @param tabTitle
	 *            the formatted string containing the tab title
	 */
	public StatsTab(String tabTitle) {

		super(tabTitle);

		int count = 0;

		itemCount = 16;
		// The loops and refreshView index array positions, not channel numbers: position 9 holds
		// channel 13 and position 12 holds channel 16.
		items = new SerialLink[itemCount];
		items[count++] = new SerialLink(1, Loader.bundle
				.getString("tabs.stats.fwtype") + ":");
		items[count++] = new SerialLink(2, Loader.bundle
				.getString("tabs.stats.fwver") + ":");
		items[count++] = new SerialLink(3, Loader.bundle
				.getString("tabs.stats.hwtype") + ":");
		items[count++] = new SerialLink(4, Loader.bundle
				.getString("tabs.stats.hwver") + ":");
		items[count++] = new SerialLink(5, Loader.bundle
				.getString("tabs.stats.odo") + ":");
		items[count++] = new SerialLink(6, Loader.bundle
				.getString("tabs.stats.soc") + ":");
		items[count++] = new SerialLink(7, Loader.bundle
				.getString("tabs.stats.charge") + ":");
		items[count++] = new SerialLink(8, Loader.bundle
				.getString("tabs.stats.battery_sn_1") + ":");
		items[count++] = new SerialLink(9, Loader.bundle
				.getString("tabs.stats.motor_sn") + ":");

		items[count++] = new SerialLink(13, Loader.bundle
				.getString("tabs.stats.battery_mfr") + ":");
		items[count++] = new SerialLink(14, Loader.bundle
				.getString("tabs.stats.battery_mfr") + ":");
		items[count++] = new SerialLink(15, Loader.bundle
				.getString("tabs.stats.battery_mfr") + ":");

		items[count++] = new SerialLink(16, Loader.bundle
				.getString("tabs.stats.battery_sn_2") + ":");

		items[count++] = new SerialLink(17, Loader.bundle
				.getString("tabs.stats.battery_mfr") + ":");
		items[count++] = new SerialLink(18, Loader.bundle
				.getString("tabs.stats.battery_mfr") + ":");
		items[count++] = new SerialLink(19, Loader.bundle
				.getString("tabs.stats.battery_mfr") + ":");

		int labelNumber = 0;

		// first display label names
		labelNames = new JLabel[itemCount - 8];
		// Positions 1, 3, 9-11 and 13-15 get no row of their own because refreshView merges them
		// into the rows for positions 0, 2, 7 and 12. That leaves eight rows, 28 pixels apart from
		// y 20, with the display serial row as the ninth.
		for (int i = 0; i < itemCount; ++i) {
			if (i == 1 || i == 3 || i == 9 || i == 10 || i == 11 || i == 13
					|| i == 14 || i == 15) {
				continue;
			}
			JLabel label = new JLabel(items[i].label);
			label.setBounds(20, 20 + 28 * labelNumber, 200, 23);
			label.setFont(new Font("Tahoma", Font.PLAIN, 11));
			labelNames[labelNumber] = label;
			add(labelNames[labelNumber]);
			labelNumber++;
		}

		JLabel displaySnLabel = new JLabel(Loader.bundle
				.getString("tabs.stats.display_sn")
				+ ":");
		displaySnLabel.setBounds(20, 20 + 28 * labelNumber, 200, 23);
		displaySnLabel.setFont(new Font("Tahoma", Font.PLAIN, 11));
		add(displaySnLabel);

		// second display values
		labelNumber = 0;

		valueLabels = new JLabel[itemCount - 8];
		for (int i = 0; i < itemCount; ++i) {
			if (i == 1 || i == 3 || i == 9 || i == 10 || i == 11 || i == 13
					|| i == 14 || i == 15) {
				continue;
			}
			JLabel value = new JLabel(items[i].value);
			value.setBounds(220, 20 + 28 * labelNumber, 150, 23);
			value.setFont(new Font("Tahoma", Font.PLAIN, 11));
			valueLabels[labelNumber] = value;
			add(valueLabels[labelNumber]);
			labelNumber++;
		}

		displaySnValue = new JLabel("");
		displaySnValue.setBounds(220, 20 + 28 * labelNumber, 200, 23);
		displaySnValue.setFont(new Font("Tahoma", Font.PLAIN, 11));
		add(displaySnValue);

	}

	/** {@inheritDoc} */
	@Override
	public final void updateValues(boolean canMode) {
		if (!canMode) {
			return;
		}
		// The base fetch must run first, because the steps below overwrite its raw strings with
		// display forms. A non-numeric value in position 1, 7 or 8 throws out of this method.
		super.updateValues(canMode);

		// odo
		try {
			long odo = Long.parseLong(items[4].value);
			// Integer division followed by a float divide by ten: a raw 123456 becomes 1234, then
			// 123.4.
			odo = odo / 100;
			float tempFloat = odo;
			tempFloat = tempFloat / 10;
			items[4].value = String.valueOf(tempFloat);
		} catch (NumberFormatException e) {
			// a failed read keeps the value shown, already in its display form
		}

		// firmware version as a number
		MainFrame.firmwareVersion = Float.parseFloat(items[1].value);

		// hardware version add .
		String hardware = items[3].value;
		// Inserts a dot after the first two characters, so "123" becomes "12.3"; values of two
		// characters or fewer, or that a failed read left with their dot, stay as they are.
		if (hardware.length() > 2 && !hardware.contains(".")) {
			String major = hardware.substring(0, 2);
			String minor = hardware.substring(2);
			items[3].value = major + "." + minor;
		}

		// battery serial number, first part
		int serial = Integer.parseInt(items[7].value);
		// Parsing the binary text as a long keeps a non-negative value unchanged and reads a
		// negative one as unsigned 32 bits, so -1 becomes 4294967295. The format then pads to four
		// digits, so 42 shows as "0042".
		long unsignedSerial = Long.parseLong(Integer.toBinaryString(serial), 2);

		items[7].value = String.format("%04d", unsignedSerial);

		// battery serial number, second part
		try {
			serial = Integer.parseInt(items[12].value);
			unsignedSerial = Long.parseLong(Integer.toBinaryString(serial), 2);
			items[12].value = String.format("%04d", unsignedSerial);
		} catch (Exception e) {
			items[12].value = "-";
		}

		// motor serial number
		serial = Integer.parseInt(items[8].value);
		unsignedSerial = Long.parseLong(Integer.toBinaryString(serial), 2);
		items[8].value = unsignedSerial + "";

	}

	/** {@inheritDoc} */
	@Override
	public final void refreshView() {
		for (int i = 0; i < valueLabels.length; ++i) {
			if (i == 0) {
				valueLabels[i].setText(items[0].value + "_" + items[1].value);
			} else if (i == 1) {
				valueLabels[i].setText(items[2].value + "_" + items[3].value);
			} else if (i == 5) {

				// trim strips the appended "\0" and any other leading or trailing characters up to
				// space before the serial from position 7 is added.
				String batterySn1 = items[9].value
						+ items[10].value + items[11].value + "\0";
				batterySn1 = batterySn1.trim();
				batterySn1 = batterySn1 + items[7].value;
				valueLabels[i].setText(batterySn1);
			} else if (i == 7) {

				String batterySn2 = items[13].value
						+ items[14].value + items[15].value + "\0";

				batterySn2 = batterySn2.trim();
				batterySn2 = batterySn2 + items[12].value;
				// With no text in positions 13-15 and a zero serial, the combined string is
				// "0000", which is shown as "-".
				if (batterySn2.equals("0000")) {
					batterySn2 = "-";
				}
				valueLabels[i].setText(batterySn2);
			} else {
				// Rows 2, 3, 4 and 6 show positions 4, 5, 6 and 8, two ahead of the row index.
				valueLabels[i].setText(items[i + 2].value);
			}
		}
		displaySnValue.setText(MainFrame.displaySerialNumber);
	}

	/** {@inheritDoc} */
	@Override
	public final void clearData() {
		super.clearData();
		for (int i = 0; i < itemCount - 8; ++i) {
			valueLabels[i].setText("");
		}
		displaySnValue.setText("");
	}

}
