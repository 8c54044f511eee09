/*
 * Builds a static information panel with a 225-pixel logo on the left and a localized welcome text
 * on the right. Its update, refresh and clear hooks do nothing, so the content never changes after
 * construction.
 */
package it.sirius.ui.tabs;

import it.sirius.Loader;
import it.sirius.ui.tabs.base.TabPanel;

import java.awt.Color;
import java.awt.Toolkit;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTextPane;

public final class InfoTab extends TabPanel {

	private JLabel logoLabel;
	private JTextPane textPane;


	/**
	 * Create the panel.
	 * 
	 * @param tabTitle
	 */
	public InfoTab(String tabTitle) {
		super(tabTitle);

		logoLabel = new JLabel(
				new ImageIcon(Toolkit
						.getDefaultToolkit()
						.getImage(
								it.sirius.gui.MainFrame.class
								.getResource("/img/logo_225_225.png"))));
		logoLabel.setBounds(5, 5, 225, 225);
		add(logoLabel);

		textPane = new JTextPane();
		textPane.setBounds(240, 20, 350, 200);
		// Disabling the pane makes it read-only, and the black disabled colour and panel
		// background keep it looking like ordinary text instead of greyed out.
		textPane.setEnabled(false);
		textPane.setDisabledTextColor(Color.BLACK);
		textPane.setBackground(this.getBackground());

		String text = Loader.bundle.getString("tabs.info.welcome") + "\n\n";
		text = text + Loader.bundle.getString("tabs.info.connect") + "\n";
		text = text + Loader.bundle.getString("tabs.info.message_1") + "\n";

		textPane.setText(text);
		add(textPane);
	}

	/** {@inheritDoc} */
	@Override
	public final void updateValues(boolean canMode) {
	}

	/** {@inheritDoc} */
	@Override
	public final void refreshView() {

	}

	/** {@inheritDoc} */
	@Override
	public final void clearData() {
		// do nothing
	}
}
