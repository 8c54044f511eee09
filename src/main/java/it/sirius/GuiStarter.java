package it.sirius;

import it.sirius.gui.MainFrame;

/**
 * 
 * Creates the main frame on the event thread.
 *
 */

public class GuiStarter implements Runnable {

	@Override
	public void run() {
		// the frame shows itself and starts its workers
		new MainFrame();
	}

}
