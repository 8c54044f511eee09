/*
 * Shows five bike settings read from the device over the serial link and writes the user's edits
 * back to it. The inherited updateValues fills items from the device, this class then turns the
 * values into plain strings, and refreshView copies them into the widgets while the enabled flag
 * is off. Each edit reaches actionPerformed, which pauses MainFrame polling, encodes the value as
 * four little-endian bytes, sends it on the item's channel and reads back a packet to decide
 * whether the write worked. The items array is shared by all methods: index 0 feeds a read-only
 * label, 1 the editable field, 2 the three light buttons, 3 the sensor checkbox and 4 the brake
 * time field.
 */
package it.sirius.ui.tabs;

import it.sirius.Loader;
import it.sirius.serial.SerialLink;
import it.sirius.gui.MainFrame;
import it.sirius.ui.tabs.base.TabPanel;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public final class BikeTab extends TabPanel implements ActionListener {
	/**
	 * Read-only display of items[0]. Its text is also the reference for the circumference range
	 * check in actionPerformed, so it must hold an integer string.
	 */
	private JLabel circCostrLabel;
	private JTextField circonferenzaField;
	private JRadioButton lightYesButton;
	private JRadioButton lightNoButton;
	public JRadioButton lightAlwaysButton;
	private JCheckBox brakeSensorBox;
	private JTextField brakeTimeField;
	/**
	 * One caption per item. labels[3] and labels[4] are made visible by updateValues once a
	 * nonzero brake sensor value is read.
	 */
	private JLabel[] labels;

	public BikeTab(String tabTitle) {
		super(tabTitle);

		// itemCount and items are inherited from TabPanel. The order set here fixes the indices
		// used by every other method in this class.
		itemCount = 5;
		items = new SerialLink[itemCount];
		items[0] = new SerialLink(0x0a, Loader.bundle.getString("tabs.bike.circ_costr") + ":");
		items[1] = new SerialLink(0x0b, Loader.bundle.getString("tabs.bike.circoferenza") + ":");
		items[2] = new SerialLink(0x0c, Loader.bundle.getString("tabs.bike.light") + ":");
		items[3] = new SerialLink(0x0c04, Loader.bundle.getString("tabs.bike.brk_sensor") + ":");
		items[4] = new SerialLink(0x0c05, Loader.bundle.getString("tabs.bike.brk_time") + ":");

		labels = new JLabel[itemCount];

		for (int i = 0; i < itemCount; ++i) {
			labels[i] = new JLabel(items[i].label);
			// Rows are 28 pixels apart starting at y=20, so row i sits at 20 + 28*i. Row 2, for
			// example, is at y=76, which matches the bounds given to the widgets below.
			labels[i].setBounds(20, 20 + (28 * i), 200, 23);
			labels[i].setFont(new Font("Tahoma", Font.PLAIN, 11));
			add(labels[i]);
		}

		circCostrLabel = new JLabel();
		circCostrLabel.setBounds(220, 20, 200, 23);
		circCostrLabel.setFont(new Font("Tahoma", Font.PLAIN, 11));
		add(circCostrLabel);

		circonferenzaField = new JTextField();
		circonferenzaField.setBounds(220, 48, 170, 23);
		circonferenzaField.setFont(new Font("Tahoma", Font.PLAIN, 11));
		circonferenzaField.setActionCommand("circonferenza");
		circonferenzaField.addActionListener(this);
		add(circonferenzaField);
		{
			// Static hint beside the circumference field for the tolerance that actionPerformed
			// enforces.
			JLabel lbl = new JLabel("[+- 4%]");
			lbl.setBounds(400, 48, 50, 23);
			lbl.setFont(new Font("Tahoma", Font.PLAIN, 11));
			add(lbl);
		}

		lightYesButton = new JRadioButton(Loader.bundle.getString("tabs.bike.light_yes"));
		lightYesButton.setBounds(220, 76, 70, 23);
		lightYesButton.setFont(new Font("Tahoma", Font.PLAIN, 11));
		lightYesButton.setActionCommand("lightYes");
		lightYesButton.addActionListener(this);
		add(lightYesButton);

		lightNoButton = new JRadioButton(Loader.bundle.getString("tabs.bike.light_no"));
		lightNoButton.setBounds(300, 76, 70, 23);
		lightNoButton.setFont(new Font("Tahoma", Font.PLAIN, 11));
		lightNoButton.setActionCommand("lightNo");
		lightNoButton.addActionListener(this);
		add(lightNoButton);

		lightAlwaysButton = new JRadioButton(Loader.bundle.getString("tabs.bike.light_always"));
		lightAlwaysButton.setBounds(380, 76, 70, 23);
		lightAlwaysButton.setFont(new Font("Tahoma", Font.PLAIN, 11));
		lightAlwaysButton.setActionCommand("lightAlways");
		lightAlwaysButton.addActionListener(this);
		add(lightAlwaysButton);

		// The checkbox only mirrors items[3]. It is disabled and has no listener, so it cannot be
		// changed from this tab.
		brakeSensorBox = new JCheckBox();
		brakeSensorBox.setBounds(216, 104, 200, 23);
		brakeSensorBox.setFont(new Font("Tahoma", Font.PLAIN, 11));
		brakeSensorBox.setEnabled(false);
		add(brakeSensorBox);

		brakeTimeField = new JTextField();
		brakeTimeField.setBounds(220, 132, 200, 23);
		brakeTimeField.setFont(new Font("Tahoma", Font.PLAIN, 11));
		// Starts disabled. refreshView enables it only when items[3] is exactly "1".
		brakeTimeField.setEnabled(false);
		brakeTimeField.setActionCommand("tempoCambio");
		brakeTimeField.addActionListener(this);
		add(brakeTimeField);
	}

	@Override
	public final void updateValues(final boolean canMode) {
		// The super call fills items[].value before the normalization below.
		super.updateValues(canMode);

		/* intero */
		try {
			// Values may arrive as float text, and truncating through a float turns "2100.0" into
			// "2100". Number text that cannot be parsed becomes "0".
			final float circumference = Float.parseFloat(items[1].value);

			items[1].value = Integer.toString((int) circumference);
		} catch (final NumberFormatException ex) {
			items[1].value = "0";
		}

		/* intero */
		try {
			// Same handling for items[0]. The range check later reads this value back through
			// Integer.parseInt, so it needs the integer form.
			final float circumference = Float.parseFloat(items[0].value);

			items[0].value = Integer.toString((int) circumference);
		} catch (final NumberFormatException ex) {
			items[0].value = "0";
		}

		/* show the brake sensor controls when a sensor is present */
		try {
			// A reading of 0 returns and leaves the brake controls and value as they are. Any
			// other integer is normalized to "1", so refreshView's equals("1") test selects the
			// checkbox. Non-integer text is swallowed by the catch and changes nothing.
			final int sensor = Integer.parseInt(items[3].value);

			if (sensor == 0) {
				return;
			}

			items[3].value = "1";
			labels[3].setVisible(true);
			brakeSensorBox.setVisible(true);
			labels[4].setVisible(true);
			brakeTimeField.setVisible(true);
		} catch (final Exception ex) {
		}
	}

	@Override
	public final void refreshView() {
		// actionPerformed returns at once while this flag is false, so no write can start while
		// the widgets are being filled.
		enabled = false;

		try {
			circCostrLabel.setText(items[0].value);
			circonferenzaField.setText(items[1].value);

			// Light mode strings: "1" selects Yes, "0" No and "2" Always. Any other value leaves
			// the three buttons as they were.
			if (items[2].value.equals("1")) {
				lightYesButton.setSelected(true);
				lightNoButton.setSelected(false);
				lightAlwaysButton.setSelected(false);
			}

			if (items[2].value.equals("0")) {
				lightYesButton.setSelected(false);
				lightNoButton.setSelected(true);
				lightAlwaysButton.setSelected(false);
			}

			if (items[2].value.equals("2")) {
				lightYesButton.setSelected(false);
				lightNoButton.setSelected(false);
				lightAlwaysButton.setSelected(true);
			}

			// Only exactly "1" counts as a sensor being present, which updateValues guarantees for
			// nonzero readings.
			final boolean b = items[3].value.equals("1");

			brakeSensorBox.setSelected(b);
			brakeTimeField.setText(items[4].value);
			brakeTimeField.setEnabled(b);
		} catch (final Exception ex) {
		}

		// Set again even if a widget update threw, so later edits are still handled.
		enabled = true;
	}

	@Override
	public final void actionPerformed(final ActionEvent ev) {

		if (!enabled) {
			return;
		}

		// Writes are refused while MainFrame.lastState is false. This shows the same write_ko
		// message as a failed write.
		if (!MainFrame.lastState) {
			JOptionPane.showMessageDialog(this, Loader.bundle.getString("loader.message.write_ko"), Loader.bundle.getString("loader.message.error"), JOptionPane.WARNING_MESSAGE);
			return;
		}

		// Polling stays off for the whole exchange, and the 500 ms sleep runs on the calling
		// thread before anything is sent.
		MainFrame.pollingEnabled = false;

		try {
			Thread.sleep(500L);
		} catch (final InterruptedException ex) {
		}

		try {
			switch (ev.getActionCommand()) {

				case "circonferenza": {
					// A negative result means the text was not an integer or was negative. Either
					// way it is rejected and the field is reset to the last accepted value.
					final int value = parseIntOrMinusOne(circonferenzaField.getText());

					if (value < 0) {
						JOptionPane.showMessageDialog(this, Loader.bundle.getString("tabs.bike.wrong_circ_num"), Loader.bundle.getString("loader.message.error"), JOptionPane.WARNING_MESSAGE);
						circonferenzaField.setText(items[1].value);
						break;
					}

					// With a reference label of "2000", 4% is 80, so 1920 to 2080 pass and 2081 is
					// rejected. If the label is not an integer, both bounds come from -1 and every
					// non-negative value is rejected.
					final float factoryCircumference = parseIntOrMinusOne(circCostrLabel.getText());

					// accepted range: factory circumference +- 4%
					if (value < factoryCircumference - (factoryCircumference * 0.04f) || value > factoryCircumference + (factoryCircumference * 0.04f)) {
						JOptionPane.showMessageDialog(this, Loader.bundle.getString("tabs.bike.wrong_circ_biker"), Loader.bundle.getString("loader.message.error"), JOptionPane.WARNING_MESSAGE);
						circonferenzaField.setText(items[1].value);
						break;
					}

					// The circumference goes out as a 4-byte little-endian float (2000 becomes
					// 2000.0f). The other writes send a little-endian int instead.
					final byte[] b = ByteBuffer.allocate(Float.BYTES).order(ByteOrder.LITTLE_ENDIAN).putFloat(value).array();

					SerialLink.sendWrite(items[1].channel, b);

					// A null packet from readPacket on the same channel counts as a failed write.
					// The content of a non-null packet is not checked.
					if (SerialLink.readPacket(items[1].channel) == null) {
						JOptionPane.showMessageDialog(this, Loader.bundle.getString("loader.message.write_ko"), Loader.bundle.getString("loader.message.error"), JOptionPane.ERROR_MESSAGE);
						circonferenzaField.setText(items[1].value);
						break;
					}

					JOptionPane.showMessageDialog(this, Loader.bundle.getString("loader.message.write_ok"), Loader.bundle.getString("loader.message.info"), JOptionPane.INFORMATION_MESSAGE);
					// items[1] changes only after a confirmed write, so later rejections restore
					// this value.
					items[1].value = Integer.toString(value);

					break;
				}

				case "lightYes": {
					// Light mode is written as a little-endian int: 1 for Yes, 0 for No and 2 for
					// Always, the same codes refreshView reads.
					final byte[] b = ByteBuffer.allocate(Integer.BYTES).order(ByteOrder.LITTLE_ENDIAN).putInt(1).array();

					SerialLink.sendWrite(items[2].channel, b);

					if (SerialLink.readPacket(items[2].channel) == null) {
						JOptionPane.showMessageDialog(this, Loader.bundle.getString("loader.message.write_ko"), Loader.bundle.getString("loader.message.error"), JOptionPane.ERROR_MESSAGE);
						// On failure items[2] keeps the stored mode and the buttons show it again.
						lightYesButton.setSelected(items[2].value.equals("1"));
						lightNoButton.setSelected(items[2].value.equals("0"));
						lightAlwaysButton.setSelected(items[2].value.equals("2"));
					} else {
						JOptionPane.showMessageDialog(this, Loader.bundle.getString("loader.message.write_ok"), Loader.bundle.getString("loader.message.info"), JOptionPane.INFORMATION_MESSAGE);
						items[2].value = "1";
						// The clicked button already shows as selected, so only the other two are
						// cleared.
						lightNoButton.setSelected(false);
						lightAlwaysButton.setSelected(false);
					}

					break;
				}

				case "lightNo": {
					final byte[] b = ByteBuffer.allocate(Integer.BYTES).order(ByteOrder.LITTLE_ENDIAN).putInt(0).array();

					SerialLink.sendWrite(items[2].channel, b);

					if (SerialLink.readPacket(items[2].channel) == null) {
						JOptionPane.showMessageDialog(this, Loader.bundle.getString("loader.message.write_ko"), Loader.bundle.getString("loader.message.error"), JOptionPane.ERROR_MESSAGE);
						lightYesButton.setSelected(items[2].value.equals("1"));
						lightNoButton.setSelected(items[2].value.equals("0"));
						lightAlwaysButton.setSelected(items[2].value.equals("2"));
					} else {
						JOptionPane.showMessageDialog(this, Loader.bundle.getString("loader.message.write_ok"), Loader.bundle.getString("loader.message.info"), JOptionPane.INFORMATION_MESSAGE);
						items[2].value = "0";
						lightYesButton.setSelected(false);
						lightAlwaysButton.setSelected(false);
					}

					break;
				}

				case "lightAlways": {
					final byte[] b = ByteBuffer.allocate(Integer.BYTES).order(ByteOrder.LITTLE_ENDIAN).putInt(2).array();

					SerialLink.sendWrite(items[2].channel, b);

					if (SerialLink.readPacket(items[2].channel) == null) {
						JOptionPane.showMessageDialog(this, Loader.bundle.getString("loader.message.write_ko"), Loader.bundle.getString("loader.message.error"), JOptionPane.ERROR_MESSAGE);
						lightYesButton.setSelected(items[2].value.equals("1"));
						lightNoButton.setSelected(items[2].value.equals("0"));
						lightAlwaysButton.setSelected(items[2].value.equals("2"));
					} else {
						JOptionPane.showMessageDialog(this, Loader.bundle.getString("loader.message.write_ok"), Loader.bundle.getString("loader.message.info"), JOptionPane.INFORMATION_MESSAGE);
						items[2].value = "2";
						lightYesButton.setSelected(false);
						lightNoButton.setSelected(false);
					}

					break;
				}

				case "tempoCambio": {
					final int value = parseIntOrMinusOne(brakeTimeField.getText());

					// Only 50 to 500 inclusive is accepted. Non-integer text parses as -1 and
					// fails here too.
					if (value < 50 || value > 500) {
						JOptionPane.showMessageDialog(this, Loader.bundle.getString("tabs.bike.wrong_brk_time") + " 50 -> 500", Loader.bundle.getString("loader.message.error"), JOptionPane.WARNING_MESSAGE);
						brakeTimeField.setText(items[4].value);
						break;
					}

					final byte[] b = ByteBuffer.allocate(Integer.BYTES).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();

					SerialLink.sendWrite(items[4].channel, b);

					if (SerialLink.readPacket(items[4].channel) == null) {
						brakeTimeField.setText(items[4].value);
						JOptionPane.showMessageDialog(this, Loader.bundle.getString("loader.message.write_ko"), Loader.bundle.getString("loader.message.error"), JOptionPane.ERROR_MESSAGE);
					} else {
						// Stored only after the device answers with a packet.
						items[4].value = Integer.toString(value);
						JOptionPane.showMessageDialog(this, Loader.bundle.getString("loader.message.write_ok"), Loader.bundle.getString("loader.message.info"), JOptionPane.INFORMATION_MESSAGE);
					}

					break;
				}
			}
		} catch (final Exception ex) {
		}

		// Reached after every case, including validation failures and swallowed exceptions, so
		// polling is always resumed.
		MainFrame.pollingEnabled = true;
	}

	/**
	 * Returns -1 for any text Integer.parseInt rejects, null included, so callers treat any
	 * negative result as invalid input.
	 */
	private static int parseIntOrMinusOne(final String data) {
		int retvalue = -1;

		try {
			retvalue = Integer.parseInt(data);
		} catch (final Exception ex) {
		}

		return retvalue;
	}
}
