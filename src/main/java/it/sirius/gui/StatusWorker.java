package it.sirius.gui;

import it.sirius.serial.SerialLink;

import javax.swing.SwingWorker;

/**
 * 
 * Tab follower thread: switches the unit to the mode the selected tab needs.
 *
 */

final class StatusWorker extends SwingWorker<Void, Void> {

	/**
	 * Tabs from this index on (Bike and Stats) read the unit in CAN mode; the ones before it (Info
	 * and Display) in data mode.
	 */
	private static final int FIRST_CAN_TAB = 2;

	private MainFrame frame;

	StatusWorker(MainFrame frame) {
		// save
		this.frame = frame;
	}

	// main business logic
	private Void follow() throws InterruptedException {
		// handle loop
		while (true) {
			try {
				int index = frame.tabs.getSelectedIndex();
				// a new tab was selected
				if (frame.connected && (index != frame.tabIndex)) {
					frame.tabIndex = index;
					boolean canTab = (index >= FIRST_CAN_TAB);
					if (canTab != frame.configMode) {
						// pause polling, as actionPerformed does
						MainFrame.pollingEnabled = false;
						Thread.sleep(1000);
						// switch mode
						if (canTab) {
							frame.configMode = SerialLink.initCan();
						} else {
							SerialLink.resetToDataMode();
							frame.configMode = false;
						}
						// PortPoller detects the unit afresh and reloads the tabs
						MainFrame.lastState = false;
						MainFrame.pollingEnabled = true;
					}
				}
			} catch (Exception ex) {
			}
			// delay
			Thread.sleep(200);
		}
	}

	/**
	 * Main thread worker.
	 * 
	 */
	@Override
	protected Void doInBackground() throws InterruptedException {
		return follow();
	}

}
