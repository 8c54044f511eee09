/*
 * Shows the display unit's serial number and firmware, and lets the user change its language,
 * mounting side and unit system through SerialLink's getters and setters rather than channel
 * writes. updateValues queries each value up to four times, refreshView copies items2 into the
 * widgets, and actionPerformed sends one change and reports the outcome. The updating flag is
 * false while either of the first two runs, which makes actionPerformed return immediately, so
 * filling the widgets does not send writes. The language list is rebuilt from the firmware
 * version, and its positions line up with the combo box entries.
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
	 * items2[i].label, so the language caption falls at y=81 and position at y=109, matching their
	 * widgets.
	 */
	private int itemCount2;
	private SerialLink[] items2;

	private JLabel[] itemLabels;

	/**
	 * True means user events are handled. It is cleared during updateValues and refreshView.
	 */
	private boolean updating = true;

	public DisplayTab(String tip) {
		super(tip);

		itemCount2 = 5;
		items2 = new SerialLink[itemCount2];

		// Values start as empty strings, the same state clearData restores.
		items2[0] = new SerialLink("", Loader.bundle.getString("tabs.display.serialnumber") + ":");
		items2[1] = new SerialLink("", Loader.bundle.getString("tabs.display.firmware") + ":");

		items2[3] = new SerialLink("", Loader.bundle.getString("tabs.display.position") + ":");

		items2[2] = new SerialLink("", Loader.bundle.getString("tabs.display.language") + ":");

		items2[4] = new SerialLink("", Loader.bundle.getString("tabs.display.unit") + ":");

		itemLabels = new JLabel[itemCount2];

		for (int i = 0; i < itemCount2; ++i) {
			itemLabels[i] = new JLabel(items2[i].label);
			itemLabels[i].setBounds(20, 25 + (28 * i), 170, 23);
			itemLabels[i].setFont(new Font("Tahoma", Font.PLAIN, 11));
			add(itemLabels[i]);
		}

		serialLabel = new JLabel(items2[0].value);
		serialLabel.setBounds(200, 25, 150, 23);
		serialLabel.setFont(new Font("Tahoma", Font.PLAIN, 11));
		add(serialLabel);

		firmwareLabel = new JLabel(items2[1].value);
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

		updating = false;

		for (int i = 0; i < 4; ++i) {
			// Each getter is tried up to four times and the first non-null answer wins. After four
			// nulls the value stays null.
			items2[0].value = SerialLink.getSerialNumber();

			if (items2[0].value != null) {
				// Padded to eight characters with leading zeros, so "12345" becomes "00012345".
				// The result is also shown through MainFrame.statusText.
				items2[0].value = String.format("%8s", items2[0].value).replace(' ', '0');
				MainFrame.statusText = items2[0].value;
				break;
			}
		}

		for (int i = 0; i < 4; ++i) {
			items2[1].value = SerialLink.getFirmwareVersion();

			if (items2[1].value != null) {
				// "v1.4.2" becomes "1.4.2" and then "1.4", which parses as 1.4f and passes the >=
				// 1.4f test.
				String v = items2[1].value.toUpperCase();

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
			items2[2].value = SerialLink.getDisplayLanguage();

			if (items2[2].value != null) {
				break;
			}
		}

		for (int i = 0; i < 4; ++i) {
			items2[3].value = SerialLink.getMountingPos();

			if (items2[3].value != null) {
				break;
			}
		}

		for (int i = 0; i < 4; ++i) {
			items2[4].value = SerialLink.getUnit();

			if (items2[4].value != null) {
				break;
			}
		}

		updating = true;
	}

	@Override
	public final void refreshView() {
		updating = false;

		serialLabel.setText(items2[0].value);
		firmwareLabel.setText(items2[1].value);

		if (items2[2].value != null) {
			// Selected by matching code. If no code matches, the box keeps its current selection.
			for (int i = 0; i < languageCodes.length; ++i) {
				if (languageCodes[i].equals(items2[2].value)) {
					languageBox.setSelectedIndex(i);
				}
			}
		}

		// Position "0" means right and "1" left. Unit "m" means metric and "i" imperial.
		positionRightButton.setSelected("0".equals(items2[3].value));
		positionLeftButton.setSelected("1".equals(items2[3].value));

		metricButton.setSelected("m".equals(items2[4].value));
		imperialButton.setSelected("i".equals(items2[4].value));

		updating = true;
	}

	@Override
	public final void actionPerformed(final ActionEvent ev) {
		if (!updating) {
			return;
		}

		MainFrame.pollingEnabled = false;

		try {
			Thread.sleep(500L);
		} catch (final InterruptedException tmpE) {
		}

		switch (ev.getActionCommand()) {
			case "languages": {
				// For the empty placeholder it warns, puts the box back on the stored language and
				// writes nothing.
				if (((String) languageBox.getSelectedItem()).equals("")) {
					JOptionPane.showMessageDialog(this, Loader.bundle.getString("tabs.display.wrong_language"), Loader.bundle.getString("loader.message.error"), JOptionPane.WARNING_MESSAGE);

					for (int i = 0; i < languageCodes.length; ++i) {
						if (languageCodes[i].equals(items2[2].value)) {
							languageBox.setSelectedIndex(i);
						}
					}
					break;
				}

				// The code is looked up by box index, so languageCodes must stay aligned with the
				// box items.
				final String value = languageCodes[languageBox.getSelectedIndex()];

				// A false return means the write failed, and the box is reset from items2. A
				// confirmed write becomes the stored value.
				if (!SerialLink.setLanguage(value)) {
					JOptionPane.showMessageDialog(this, Loader.bundle.getString("loader.message.write_ko"), Loader.bundle.getString("loader.message.error"), JOptionPane.WARNING_MESSAGE);

					for (int i = 0; i < languageCodes.length; ++i) {
						if (languageCodes[i].equals(items2[2].value)) {
							languageBox.setSelectedIndex(i);
						}
					}
				} else {
					items2[2].value = value;
					JOptionPane.showMessageDialog(this, Loader.bundle.getString("loader.message.write_ok_display"), Loader.bundle.getString("loader.message.info"), JOptionPane.INFORMATION_MESSAGE);
				}

				break;
			}

			case "positionSX": {
				if (!SerialLink.setMountingPos("1")) {
					JOptionPane.showMessageDialog(this, Loader.bundle.getString("loader.message.write_ko"), Loader.bundle.getString("loader.message.error"), JOptionPane.WARNING_MESSAGE);
					positionRightButton.setSelected("0".equals(items2[3].value));
					positionLeftButton.setSelected("1".equals(items2[3].value));
				} else {
					items2[3].value = "1";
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
					positionRightButton.setSelected("0".equals(items2[3].value));
					positionLeftButton.setSelected("1".equals(items2[3].value));
				} else {
					items2[3].value = "0";
					JOptionPane.showMessageDialog(this, Loader.bundle.getString("loader.message.write_ok_display"), Loader.bundle.getString("loader.message.info"), JOptionPane.INFORMATION_MESSAGE);
					// Same as the left case: the opposite button is cleared on success.
					positionLeftButton.setSelected(false);
				}
				break;
			}

			case "unitMetric": {
				if (!SerialLink.setUnit("m")) {
					JOptionPane.showMessageDialog(this, Loader.bundle.getString("loader.message.write_ko"), Loader.bundle.getString("loader.message.error"), JOptionPane.WARNING_MESSAGE);
					metricButton.setSelected("m".equals(items2[4].value));
					imperialButton.setSelected("i".equals(items2[4].value));
				} else {
					items2[4].value = "m";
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
					metricButton.setSelected("m".equals(items2[4].value));
					imperialButton.setSelected("i".equals(items2[4].value));
				} else {
					items2[4].value = "i";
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
		for (int i = 0; i < itemCount2; ++i) {
			items2[i].value = "";
		}
	}
}
