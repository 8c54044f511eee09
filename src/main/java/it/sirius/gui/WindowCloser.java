package it.sirius.gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * 
 * Window listener: releases the port and exits on closing.
 *
 */

final class WindowCloser extends WindowAdapter {

	private MainFrame frame;

	WindowCloser(MainFrame frame) {
		// save
		this.frame = frame;
	}

	@Override
	public void windowClosing(WindowEvent event) {
		// reset the mode, close the port and exit
		frame.shutdown();
	}

}
