/*
 * Shows the display unit's serial number and firmware, and lets the user change its language,
 * mounting side and unit system through SerialLink's getters and setters rather than channel
 * writes. updateValues queries each value up to four times, refreshView copies displayItems into
 * the widgets, and actionPerformed sends one change and reports the outcome. The eventsEnabled
 * flag is false while either of the first two runs, which makes actionPerformed return
 * immediately, so filling the widgets does not send writes. The language list is rebuilt from the
 * firmware version, and its positions line up with the combo box entries.
 */
package it.sirius.ui.tabs;

import it.sirius.Loader;
import it.sirius.serial.SerialLink;
import it.sirius.gui.MainFrame;
import it.sirius.ui.tabs.base.TabPanel;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;

public final class DisplayTab extends TabPanel implements ActionListener {
	private JLabel serialLabel;

	private JLabel firmwareLabel;

	private JRadioButton positionRightButton;
	private JRadioButton positionLeftButton;

	/**
	 * Runs parallel to the combo box: entry i of the box is the translated name of
	 * languageCodes[i], and index 0 is an empty placeholder. It stays empty until the firmware
	 * version has been read.
	 */
	private String[] languageCodes;
	private JComboBox languageBox;

	private JRadioButton metricButton;
	private JRadioButton imperialButton;

	/**
	 * Slots: 0 serial, 1 firmware, 2 language, 3 position, 4 unit. itemLabels row i shows
	 * displayItems[i].label, so the language caption falls at y=81 and position at y=109, matching
	 * their widgets.
	 */
	private int displayItemCount;
	private SerialLink[] displayItems;

	private JLabel[] itemLabels;

	/**
	 * True means user events are handled. It is cleared during updateValues and refreshView.
	 */
	private boolean eventsEnabled = true;

	public DisplayTab(String tabTitle) {
		super(tabTitle);

		displayItemCount = 5;
		displayItems = new SerialLink[displayItemCount];

		// Values start as empty strings, the same state clearData restores.
		displayItems[0] = new SerialLink("", Loader.bundle.getString("tabs.display.serialnumber") + ":");
		displayItems[1] = new SerialLink("", Loader.bundle.getString("tabs.display.firmware") + ":");

		displayItems[3] = new SerialLink("", Loader.bundle.getString("tabs.display.position") + ":");

		displayItems[2] = new SerialLink("", Loader.bundle.getString("tabs.display.language") + ":");

		displayItems[4] = new SerialLink("", Loader.bundle.getString("tabs.display.unit") + ":");

		itemLabels = new JLabel[displayItemCount];

		for (int i = 0; i < displayItemCount; ++i) {
			itemLabels[i] = new JLabel(displayItems[i].label);
			itemLabels[i].setBounds(20, 25 + (28 * i), 170, 23);
			itemLabels[i].setFont(new Font("Tahoma", Font.PLAIN, 11));
			add(itemLabels[i]);
		}

		serialLabel = new JLabel(displayItems[0].value);
		serialLabel.setBounds(200, 25, 150, 23);
		serialLabel.setFont(new Font("Tahoma", Font.PLAIN, 11));
		add(serialLabel);

		firmwareLabel = new JLabel(displayItems[1].value);
		firmwareLabel.setBounds(200, 53, 150, 23);
		firmwareLabel.setFont(new Font("Tahoma", Font.PLAIN, 11));
		add(firmwareLabel);

		// No listener is attached here. updateValues adds it only after filling the list.
		languageBox = new JComboBox();
		languageBox.setBounds(200, 81, 150, 23);
		languageBox.setActionCommand("languages");
		languageBox.setFont(new Font("Tahoma", Font.PLAIN, 11));
		add(languageBox);
		languageCodes = new String[0];

		positionLeftButton = new JRadioButton(Loader.bundle.getString("tabs.display.position.sx"));
		positionLeftButton.setBounds(200, 109, 70, 23);
		positionLeftButton.setFont(new Font("Tahoma", Font.PLAIN, 11));
		positionLeftButton.setActionCommand("positionSX");
		positionLeftButton.addActionListener(this);
		add(positionLeftButton);

		positionRightButton = new JRadioButton(Loader.bundle.getString("tabs.display.position.dx"));
		positionRightButton.setBounds(280, 109, 70, 23);
		positionRightButton.setFont(new Font("Tahoma", Font.PLAIN, 11));
		positionRightButton.setActionCommand("positionDX");
		positionRightButton.addActionListener(this);
		add(positionRightButton);

		metricButton = new JRadioButton(Loader.bundle.getString("tabs.display.unit.metric"));
		metricButton.setBounds(200, 137, 70, 23);
		metricButton.setFont(new Font("Tahoma", Font.PLAIN, 11));
		metricButton.setActionCommand("unitMetric");
		metricButton.addActionListener(this);
		add(metricButton);

		imperialButton = new JRadioButton(Loader.bundle.getString("tabs.display.unit.imperial"));
		imperialButton.setBounds(280, 137, 70, 23);
		imperialButton.setFont(new Font("Tahoma", Font.PLAIN, 11));
		imperialButton.setActionCommand("unitImperial");
		imperialButton.addActionListener(this);
		add(imperialButton);
	}

	@Override
	public final void updateValues(final boolean canMode) {
		// In CAN mode it returns without querying, as the getters need data mode.
		if (canMode) {
			return;
		}

		eventsEnabled = false;

		for (int i = 0; i < 4; ++i) {
			// Each getter is tried up to four times and the first non-null answer wins. After four
			// nulls the value stays null.
			displayItems[0].value = SerialLink.getSerialNumber();

			if (displayItems[0].value != null) {
				// Padded to eight characters with leading zeros, so "12345" becomes "00012345".
				// The result is also shown through MainFrame.displaySerialNumber.
				displayItems[0].value = String.format("%8s", displayItems[0].value).replace(' ', '0');
				MainFrame.displaySerialNumber = displayItems[0].value;
				break;
			}
		}

		for (int i = 0; i < 4; ++i) {
			displayItems[1].value = SerialLink.getFirmwareVersion();

			if (displayItems[1].value != null) {
				// "v1.4.2" becomes "1.4.2" and then "1.4", which parses as 1.4f and passes the >=
				// 1.4f test.
				String v = displayItems[1].value.toUpperCase();

				if (v.startsWith("V")) {
					v = v.substring(1);
				}

				// keep only major.minor
				while (v.length() - v.replace(".", "").length() > 1) {
					// Dots are counted by comparing the length with the length of the dot-free
					// text. The last segment is dropped while more than one dot remains.
					v = v.substring(0, v.lastIndexOf("."));
				}

				final float fv = Float.parseFloat(v);

				// The listener is detached while items are replaced, because removeAllItems and
				// addItem change the selection.
				languageBox.removeActionListener(this);

				// firmware 1.4 and later supports more languages
				if (fv >= 1.4f) {
					languageCodes = new String[] {
							"", "en", "de", "it", "fr", "es", "nl"
					};
				} else {
					languageCodes = new String[] {
							"", "en", "de"
					};
				}

				final String[] names = new String[languageCodes.length];

				// Kept empty to match the placeholder code at index 0.
				names[0] = "";

				for (int j = 1; j < languageCodes.length; ++j) {
					names[j] = Loader.bundle.getString("tabs.display.language." + languageCodes[j]);
				}

				languageBox.removeAllItems();

				for (final String languageItem : names) {
					languageBox.addItem(languageItem);
				}

				languageBox.addActionListener(this);

				break;
			}
		}

		for (int i = 0; i < 4; ++i) {
			displayItems[2].value = SerialLink.getDisplayLanguage();

			if (displayItems[2].value != null) {
				break;
			}
		}

		for (int i = 0; i < 4; ++i) {
			displayItems[3].value = SerialLink.getMountingPos();

			if (displayItems[3].value != null) {
				break;
			}
		}

		for (int i = 0; i < 4; ++i) {
			displayItems[4].value = SerialLink.getUnit();

			if (displayItems[4].value != null) {
				break;
			}
		}

		eventsEnabled = true;
	}

	@Override
	public final void refreshView() {
		eventsEnabled = false;

		serialLabel.setText(displayItems[0].value);
		firmwareLabel.setText(displayItems[1].value);

		if (displayItems[2].value != null) {
			// Selected by matching code. If no code matches, the box keeps its current selection.
			for (int i = 0; i < languageCodes.length; ++i) {
				if (languageCodes[i].equals(displayItems[2].value)) {
					languageBox.setSelectedIndex(i);
				}
			}
		}

		// Position "0" means right and "1" left. Unit "m" means metric and "i" imperial.
		positionRightButton.setSelected("0".equals(displayItems[3].value));
		positionLeftButton.setSelected("1".equals(displayItems[3].value));

		metricButton.setSelected("m".equals(displayItems[4].value));
		imperialButton.setSelected("i".equals(displayItems[4].value));

		eventsEnabled = true;
	}

	@Override
	public final void actionPerformed(final ActionEvent ev) {
		if (!eventsEnabled) {
			return;
		}

		MainFrame.pollingEnabled = false;

		try {
			Thread.sleep(500L);
		} catch (final InterruptedException ex) {
		}

		switch (ev.getActionCommand()) {
			case "languages": {
				// For the empty placeholder it warns, puts the box back on the stored language and
				// writes nothing.
				if (languageBox.getSelectedItem().equals("")) {
					JOptionPane.showMessageDialog(this, Loader.bundle.getString("tabs.display.wrong_language"), Loader.bundle.getString("loader.message.error"), JOptionPane.WARNING_MESSAGE);

					for (int i = 0; i < languageCodes.length; ++i) {
						if (languageCodes[i].equals(displayItems[2].value)) {
							languageBox.setSelectedIndex(i);
						}
					}
					break;
				}

				// The code is looked up by box index, so languageCodes must stay aligned with the
				// box items.
				final String value = languageCodes[languageBox.getSelectedIndex()];

				// A false return means the write failed, and the box is reset from displayItems. A
				// confirmed write becomes the stored value.
				if (!SerialLink.setLanguage(value)) {
					JOptionPane.showMessageDialog(this, Loader.bundle.getString("loader.message.write_ko"), Loader.bundle.getString("loader.message.error"), JOptionPane.WARNING_MESSAGE);

					for (int i = 0; i < languageCodes.length; ++i) {
						if (languageCodes[i].equals(displayItems[2].value)) {
							languageBox.setSelectedIndex(i);
						}
					}
				} else {
					displayItems[2].value = value;
					JOptionPane.showMessageDialog(this, Loader.bundle.getString("loader.message.write_ok_display"), Loader.bundle.getString("loader.message.info"), JOptionPane.INFORMATION_MESSAGE);
				}

				break;
			}

			case "positionSX": {
				if (!SerialLink.setMountingPos("1")) {
					JOptionPane.showMessageDialog(this, Loader.bundle.getString("loader.message.write_ko"), Loader.bundle.getString("loader.message.error"), JOptionPane.WARNING_MESSAGE);
					positionRightButton.setSelected("0".equals(displayItems[3].value));
					positionLeftButton.setSelected("1".equals(displayItems[3].value));
				} else {
					displayItems[3].value = "1";
					JOptionPane.showMessageDialog(this, Loader.bundle.getString("loader.message.write_ok_display"), Loader.bundle.getString("loader.message.info"), JOptionPane.INFORMATION_MESSAGE);
					// No ButtonGroup is used here, so on success the other button is cleared by
					// hand.
					positionRightButton.setSelected(false);
				}
				break;
			}

			case "positionDX": {
				if (!SerialLink.setMountingPos("0")) {
					JOptionPane.showMessageDialog(this, Loader.bundle.getString("loader.message.write_ko"), Loader.bundle.getString("loader.message.error"), JOptionPane.WARNING_MESSAGE);
					positionRightButton.setSelected("0".equals(displayItems[3].value));
					positionLeftButton.setSelected("1".equals(displayItems[3].value));
				} else {
					displayItems[3].value = "0";
					JOptionPane.showMessageDialog(this, Loader.bundle.getString("loader.message.write_ok_display"), Loader.bundle.getString("loader.message.info"), JOptionPane.INFORMATION_MESSAGE);
					// Same as the left case: the opposite button is cleared on success.
					positionLeftButton.setSelected(false);
				}
				break;
			}

			case "unitMetric": {
				if (!SerialLink.setUnit("m")) {
					JOptionPane.showMessageDialog(this, Loader.bundle.getString("loader.message.write_ko"), Loader.bundle.getString("loader.message.error"), JOptionPane.WARNING_MESSAGE);
					metricButton.setSelected("m".equals(displayItems[4].value));
					imperialButton.setSelected("i".equals(displayItems[4].value));
				} else {
					displayItems[4].value = "m";
					JOptionPane.showMessageDialog(this, Loader.bundle.getString("loader.message.write_ok_display"), Loader.bundle.getString("loader.message.info"), JOptionPane.INFORMATION_MESSAGE);
					// Unit buttons follow the same pattern, clearing the opposite button on
					// success.
					imperialButton.setSelected(false);
				}
				break;
			}

			case "unitImperial": {
				if (!SerialLink.setUnit("i")) {
					JOptionPane.showMessageDialog(this, Loader.bundle.getString("loader.message.write_ko"), Loader.bundle.getString("loader.message.error"), JOptionPane.WARNING_MESSAGE);
					metricButton.setSelected("m".equals(displayItems[4].value));
					imperialButton.setSelected("i".equals(displayItems[4].value));
				} else {
					displayItems[4].value = "i";
					JOptionPane.showMessageDialog(this, Loader.bundle.getString("loader.message.write_ok_display"), Loader.bundle.getString("loader.message.info"), JOptionPane.INFORMATION_MESSAGE);
					metricButton.setSelected(false);
				}
				break;
			}
		}

		MainFrame.pollingEnabled = true;
	}

	@Override
	public final void clearData() {
		// Only the values are reset. The widgets keep their text until the next refreshView.
		for (int i = 0; i < displayItemCount; ++i) {
			displayItems[i].value = "";
		}
	}
}
