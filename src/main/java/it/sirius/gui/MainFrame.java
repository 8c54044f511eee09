package it.sirius.gui;

import it.sirius.Loader;
import it.sirius.serial.SerialLink;
import it.sirius.ui.tabs.BikeTab;
import it.sirius.ui.tabs.DisplayTab;
import it.sirius.ui.tabs.InfoTab;
import it.sirius.ui.tabs.StatsTab;
import it.sirius.ui.tabs.base.TabPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

import jssc.SerialPort;
import jssc.SerialPortList;

/**
 * 
 * Main GUI frame.
 *
 */

public class MainFrame extends JFrame implements ActionListener {

	// flags
	public static volatile boolean pollingEnabled = true;
	/**
	 * Shared with PortPoller, which updates LEDs and panels only when the detected state differs
	 * from this value.
	 */
	public static volatile boolean lastState = false;
	
	// fields
	private String portName = "";

	// GUI components
	private JComboBox portSelector;
	private JButton refreshButton;
	JLabel dataLed;
	JLabel modeLed;
	JLabel statusLabel;
	JTabbedPane tabs;
	
	private final int TAB_COUNT = 4;
	TabPanel[] panels = new TabPanel[TAB_COUNT];
	
	// workers
	private PortPoller portPoller;
	private StatusWorker statusWorker;
	
	// connected to serial port
	boolean connected = false;
	// configured mode (on or off)
	boolean configMode = false;
	// tab index
	int tabIndex = 0;
	// the display's serial number, as the Display tab read it
	public static String displaySerialNumber = "";
	public static float firmwareVersion = 0;

	private BikeTab bikeTab;
	
	public MainFrame() {
		// set title and icon
		setTitle(Loader.bundle.getString("loader.title") + " - CYCLIST [1.08.00" + "]");
		setIconImage(Toolkit.getDefaultToolkit().getImage(MainFrame.class.getResource("/img/s_16x16.png")));
		setResizable(false);
		getContentPane().setLayout(null);
		// get screen center for window bounds
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres the fixed 640x430 window. Example: on a 1920x1080 screen it is placed at x=640,
		// y=325.
		setBounds(dim.width / 2 - 640 / 2, dim.height / 2 - 430 / 2, 640, 430);
        // exit event handler
		addWindowListener(new WindowCloser(this));
		// list of port
		String[] list = SerialPortList.getPortNames();
		portSelector = new JComboBox(list);
		portSelector.setFont(new Font("Tahoma", Font.PLAIN, 11));
		portSelector.setBounds(384, 10, 207, 23);
		portSelector.addActionListener(this);
		portSelector.setActionCommand("changeSerialPort");
		getContentPane().add(portSelector);
		// create refresh button
		refreshButton = new JButton("");
		refreshButton.setBounds(601, 10, 23, 23);
		refreshButton.setIcon(new ImageIcon(Toolkit.getDefaultToolkit().getImage(MainFrame.class.getResource("/img/refresh.png"))));
		refreshButton.addActionListener(this);
		refreshButton.setActionCommand("refreshPorts");
		getContentPane().add(refreshButton);
		// create tabs
		bikeTab = new BikeTab(Loader.bundle.getString("tabs.bike"));
		panels[0] = new InfoTab(Loader.bundle.getString("tabs.info"));
		panels[1] = new DisplayTab(Loader.bundle.getString("tabs.display"));
		// bikeTab is also kept in its own field so refreshPanels can reach its lightAlwaysButton.
		panels[2] = bikeTab;
		panels[3] = new StatsTab(Loader.bundle.getString("tabs.stats"));
		// create main tabbed panel
		tabs = new JTabbedPane(SwingConstants.TOP);
		tabs.setBounds(5, 40, 625, 355);
		tabs.setFont(new Font("Tahoma", Font.PLAIN, 11));
		for (int i=0; i<TAB_COUNT; i++) {
			tabs.addTab(panels[i].title, null, panels[i], null);
		}
		getContentPane().add(tabs);
		// leds
		dataLed = new JLabel("D");
		dataLed.setBounds(120, 10, 23, 23);
		dataLed.setHorizontalAlignment(SwingConstants.CENTER);
		dataLed.setOpaque(true);
		dataLed.setBackground(Color.RED);
		getContentPane().add(dataLed);
		// title for connection
		JLabel lblConnection = new JLabel(Loader.bundle.getString("loader.connection") + ":");
		lblConnection.setFont(new Font("Tahoma", Font.PLAIN, 11));
		lblConnection.setBounds(5, 14, 93, 14);
		getContentPane().add(lblConnection);
		modeLed = new JLabel("M");
		modeLed.setOpaque(true);
		modeLed.setHorizontalAlignment(SwingConstants.CENTER);
		modeLed.setBackground(Color.RED);
		modeLed.setBounds(150, 10, 23, 23);
		getContentPane().add(modeLed);
		// status label
		statusLabel = new JLabel("");
		statusLabel.setBounds(190, 10, 150, 23);
		getContentPane().add(statusLabel);
		String msg = "";
		if ((list == null) || (list.length == 0)) {
			msg = Loader.bundle.getString("loader.message.no_serial");
		}
		// preselect or deselect element in combo box
		if (list.length != 0) {
			// A blank first entry means no port is selected. With exactly one port, selecting
			// index 1 triggers actionPerformed, which connects straight away.
			portSelector.insertItemAt("", 0);
			if (list.length > 1) {
				portSelector.setSelectedIndex(0);
				portName = "";
			} else {
				portSelector.setSelectedIndex(1);
			}
		}
		// show the window
		setVisible(true);
		// warn if no serial port was found
		if (!msg.isEmpty()) {
			JOptionPane.showMessageDialog(this, msg, Loader.bundle.getString("loader.message.warning"), JOptionPane.WARNING_MESSAGE);
		}
		// start thread
		portPoller = new PortPoller(this);
		portPoller.execute();
		// start status thread
		statusWorker = new StatusWorker(this);
		statusWorker.execute();
	}
	
	@Override
	public void actionPerformed(ActionEvent event) {
		// select the right command
		String command = event.getActionCommand();
		// Both commands run on the event thread, so the sleeps below freeze the GUI while they
		// run.
		switch (command) {
			case "changeSerialPort":
				// get selected item
				portName = (String)portSelector.getSelectedItem();
				if (portName == null) {
					portName = "";
				}
				try {
					// close the open port
					if (SerialLink.isOpened()) {
						// stop threads
						connected = false;
						// Pauses polling, then waits 1 s so that PortPoller (which sleeps 500 ms
						// per cycle) is not in the middle of using the port when it is reset or
						// closed.
						pollingEnabled = false;
						Thread.sleep(1000);
						// reset mode if used
						if (configMode) {
							// clear in
							SerialLink.drainBytes(10, 10);
							// reset
							SerialLink.resetToDataMode();
							// set state variables
							configMode = false;
							connected = false;
						}
						// close serial and proceed
						SerialLink.closeConnection();
					}
				} catch (Exception ex) {
				}
				// change state labels
				statusLabel.setText(Loader.bundle.getString("loader.connecting"));
				// The state is reset even if closing failed, so the new port always starts in AT
				// mode with empty panels.
				connected = false;
				configMode = false;
				lastState = false;
				// reset tab
				tabs.setSelectedIndex(0);
				tabIndex = 0;
				// reset some variables too
				modeLed.setBackground(Color.RED);
				dataLed.setBackground(Color.RED);
				// clear panel data
				clearPanels();
				// nothing selected
				if (portName.equals("")) {
					// set graphic status
					dataLed.setBackground(Color.RED);
					modeLed.setBackground(Color.RED);
					statusLabel.setText("");
					// exit event
					return;
				}
				// open new port
				try {
					// open the new selected port
					SerialLink.openConnection(portName, SerialPort.BAUDRATE_115200);
					Thread.sleep(100);
					// exit from configuration mode
					configMode = false;
					// clear the in buffer
					SerialLink.drainInput();
					Thread.sleep(50);
					// start polling actions
					pollingEnabled = true;
					connected = true;
					Thread.sleep(100);
				} catch (Exception ex) {
				}
				break;
			case "refreshPorts":
				// refresh COM ports
				refreshPorts();
				break;
			default:
				break;
		}
	}
	
	/**
	 * Also called from shutdown, so the port gets reset and closed before the program exits.
	 */
	final void refreshPorts() {
		try {
			// close the open port
			connected = false;
			if (SerialLink.isOpened()) {
				// stop threads
				connected = false;
				// pause polling as changeSerialPort does, so the port is idle when it is reset
				pollingEnabled = false;
				Thread.sleep(1000);
				// reset mode if used
				if (configMode) {
					// exit configuration
					configMode = false;
					SerialLink.resetToDataMode();
				}
			}
			SerialLink.closeConnection();
			// change state variables
			configMode = false;
			connected = false;
			// reset some variables too
			modeLed.setBackground(Color.RED);
			dataLed.setBackground(Color.RED);
			// clear port list
			portSelector.removeAllItems();
			// nothing selected
			portName = "";
			// refresh port list
			String[] list = SerialPortList.getPortNames();
			if ((list == null) || (list.length == 0)) {
				// warn the end user ("no ports found")
				JOptionPane.showMessageDialog(this, Loader.bundle.getString("loader.message.no_serial"), Loader.bundle.getString("loader.message.warning"), JOptionPane.WARNING_MESSAGE);
				// disable all tabs
				tabs.setEnabled(false);
			} else {
				// add empty row
				if (list.length > 0) {
					// The blank entry keeps the "nothing selected" choice at index 0.
					portSelector.addItem("");
				}
				// add the ports
				for (String str : list) {
					portSelector.addItem(str);
				}
				// reset tab
				tabs.setEnabled(true);
				tabs.setSelectedIndex(0);
				tabIndex = 0;
				// wait
				Thread.sleep(20);
			}
		} catch (Exception ex) {
		}
	}
	
	// update panel data
	final void refreshPanels() {
		// refresh panels
		for (int i=0; i<panels.length; i++) {
			panels[i].updateData();
			panels[i].repaint();
		}
		// enable or disable depending on the firmware version
		bikeTab.lightAlwaysButton.setEnabled(!(firmwareVersion < 2.21f));
	}
	
	// clear panel data
	final void clearPanels() {
		// clear panels
		for (int i=0; i<panels.length; i++) {
			panels[i].clearData();
		}
		refreshPanels();
	}

	// release the port, close the window and exit
	final void shutdown() {
		// Releases the port before System.exit.
		refreshPorts();
		dispose();
		System.exit(0);
	}

}
