package it.sirius;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.SwingUtilities;

public class Loader {
	
	public static ResourceBundle bundle;
	
	public static void main(String[] args) {
		// load messages for the default locale
		bundle = ResourceBundle.getBundle("messageBundle", Locale.getDefault());
		// start gui
		SwingUtilities.invokeLater(new GuiStarter());
	}
	
}
