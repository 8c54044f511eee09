/*
 * Runs forever as a background SwingWorker, checking the serial link every 500 ms while
 * MainFrame.pollingEnabled is set, and idling in 200 ms steps while it is not. In data mode it
 * asks the display for its manufacturer ID up to five times; in config mode it sends a read
 * request for RPN 1 and reads back the reply packet. When the outcome differs from the shared
 * MainFrame.lastState, it switches every panel's CAN mode, refreshes the panels and recolors the
 * two LEDs. It reads frame.connected and frame.configMode, which MainFrame changes from the event
 * thread.
 */
package it.sirius.gui;

import it.sirius.serial.SerialLink;
import it.sirius.model.Packet;

import java.awt.Color;

import javax.swing.SwingWorker;

/**
 * 
 * Polling loop thread.
 *
 */

final class PortPoller extends SwingWorker<Void, Void> {
	
	private MainFrame frame;

	PortPoller(MainFrame frame) {
		// save
		this.frame = frame;
	}
	
	// main business logic
	private Void poll() throws InterruptedException {
		// handle loop
		while (true) {
			// run code
			if (!MainFrame.pollingEnabled) {
				// delay
				Thread.sleep(200);
				// While paused, no serial traffic is sent, so MainFrame can reset or close the
				// port without requests interleaving.
				continue;
			}
			try {
				// run action
				if (frame.connected) {
					// response?
					boolean response = false;
					// Set only when a non-empty ID arrives, so a lost display never reaches the
					// transition branch below; the null check handles that case.
					boolean tunnel = false;
					if (!frame.configMode) {
						try {
							// check for display up to 5 times
							String val = null;
							// Each try waits at least 350 ms inside sendCommand (100 ms draining
							// plus 250 ms), so five failures take about 1.75 s.
							for (int n=0; n<5; n++) {
								val = SerialLink.getManufacturerId();
								if ((val != null) && !val.equals("")) {
									response = true;
									tunnel = true;
									break;
								}
							}
							// error
						    if ((val == null)) {
								// connection lost
								frame.modeLed.setBackground(Color.RED);
								frame.dataLed.setBackground(Color.RED);
								MainFrame.lastState = false;
								frame.clearPanels();
						    }
						} catch(Exception ex) {
						}
						// switch to data mode
						if (tunnel && (response != MainFrame.lastState)) {
							// change state
							MainFrame.lastState = response;
							if (response) {
								// connected in AT mode
								for (int i=0; i<frame.panels.length; i++) {
									frame.panels[i].setCanMode(false);
								}
								frame.refreshPanels();
								// update button labels
								frame.modeLed.setBackground(Color.RED);
								frame.dataLed.setBackground(Color.GREEN);
								frame.statusLabel.setText("");
							} else {
								frame.modeLed.setBackground(Color.RED);
								frame.dataLed.setBackground(Color.RED);
								frame.clearPanels();
							}
						}
					} else {
						// check for CAN
						try {
							Packet packet = null;
							boolean res = SerialLink.sendRequest(1);
							if (res) {
								if (frame.connected) {
									// send and poll for response
									packet = SerialLink.readPacket(1);
								}
								// packet read
								if (packet != null) {
									// convert it
									String str = new String(packet.data);
									// The four data bytes are decoded with the platform charset
									// and trimmed for the log.
									System.out.println("FIRMWARE = " + str.trim());
									response = true;
								} else {
									// error
									System.out.println("tunnel packet null");
									frame.modeLed.setBackground(Color.RED);
									frame.dataLed.setBackground(Color.RED);
									MainFrame.lastState = false;
									frame.clearPanels();
								}
							}
							if (res) {
								System.out.println();
								// Acting only on a change means panels switch once, e.g. false to
								// true after the first valid packet, not every cycle.
								if (response != MainFrame.lastState) {
									// change
									MainFrame.lastState = response;
									if (response) {
										// switch panels to CAN mode
										for (int i=0; i<frame.panels.length; i++) {
											frame.panels[i].setCanMode(true);
										}
										frame.refreshPanels();
										// update button labels
										frame.dataLed.setBackground(Color.RED);
										frame.modeLed.setBackground(Color.GREEN);
										frame.statusLabel.setText("");
									} else {
										frame.modeLed.setBackground(Color.RED);
										frame.dataLed.setBackground(Color.RED);
										frame.clearPanels();
									}
								}
							}
						} catch (Exception ex) {
							// nothing
						}
					}
				}
				// delay
				Thread.sleep(500);
			} catch (Exception ex) {
			}
		}
	}
	
	/**
	 * Main thread worker.
	 * 
	 */
	@Override
	protected Void doInBackground() throws InterruptedException {
		// The 200 ms pause sleep sits outside the try, so an interrupt while paused ends poll;
		// exceptions inside the try are swallowed.
		return poll();
    }
	
}
