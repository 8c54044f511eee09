/*
 * Base for fixed-size, absolutely positioned tabs whose subclasses fill items, labelNames and
 * valueLabels. updateValues requests each item's channel in turn and stores the decoded reply as
 * text in that item. Subclasses can then reformat the text before refreshView shows it.
 */
package it.sirius.ui.tabs.base;

import it.sirius.gui.MainFrame;
import it.sirius.model.Packet;
import it.sirius.serial.SerialLink;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Base class for tab panel.
 */
public abstract class TabPanel extends JPanel {

	/** The title of the tab. */
	public String title;
	/** The number of data to be displayed in the tab. */
	protected int itemCount;
	/** The data of the tab. */
	protected SerialLink[] items;
	/** The label containing the name of the data. */
	protected JLabel[] labelNames;
	/** The label containing the value of the data. */
	protected JLabel[] valueLabels;
	/** Whether the tab is enabled or not. */ 
	protected boolean enabled = true;
	/** Whether the unit answers in CAN mode (true) or in data mode (false). */
	protected boolean canMode = false;

	
	/**
	 * Create the panel.
	 * 
	 * @param tabTitle
	 *            the formatted string containing the title of the tab panel
	 */
	public TabPanel(String tabTitle) {
		this.title = tabTitle;
		this.setBounds(0, 0, 620, 380);
		// A null layout means every child keeps the bounds it sets for itself.
		setLayout(null);
	}

	/**
	 * Updates the values of the items.
	 * 
	 * @param canMode
	 *            {@code true} in CAN mode, {@code false} in data mode
	 */
	public void updateValues(boolean canMode) {
		if (!canMode) {
			return;
		}
		Packet packet;

		for (int i = 0; i < itemCount; ++i) {
			// Errors are swallowed per item, so a failing channel keeps its previous value and the
			// loop goes on to the next one.
			try {
				SerialLink.sendRequest(items[i].channel);
				packet = SerialLink.readPacket(items[i].channel);
				// A null packet or an unknown data type also leaves the old value in place.
				if (packet != null) {
					// 1: text, 2: little-endian float, 3: little-endian int
					switch (packet.dataType) {
					case 1: {
						items[i].value = new String(packet.data);
						items[i].value = items[i].value.trim();
						break;
					}
					case 2: {
						float tempFloat = ByteBuffer.wrap(packet.data)
								.order(ByteOrder.LITTLE_ENDIAN).getFloat();
						items[i].value = "" + tempFloat;
						break;
					}
					case 3: {
						// getInt reads the first four bytes low byte first, so bytes 2C 01 00 00
						// give 300.
						long tempInt = ByteBuffer.wrap(packet.data)
								.order(ByteOrder.LITTLE_ENDIAN).getInt();
						items[i].value = "" + tempInt;
						break;
					}
					default:
					}
				}
			} catch (Exception e) {
				// do nothing
			}
		}
	}

	/**
	 * Sets the mode the unit answers in.
	 * 
	 * @param canMode
	 *            {@code true} in CAN mode, {@code false} in data mode
	 */
	public void setCanMode(boolean canMode) {
		this.canMode = canMode;
	}

	/** Reads the values while the unit answers, then shows them. */
	public void updateData() {
		if (MainFrame.lastState) {
			updateValues(canMode);
		}
		refreshView();
	}

	/** Refreshes the view content. */
	public abstract void refreshView();

	/** Clears the data displayed. */
	public void clearData() {
		for (int i = 0; i < itemCount; ++i) {
			items[i].value = "";
		}
	}
}
