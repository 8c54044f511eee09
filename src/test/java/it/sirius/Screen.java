package it.sirius;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * 
 * Finds, drives and reads the program's windows as a user would, for the tests.
 *
 */

public final class Screen {

	private Screen() {
	}

	// wait up to the given seconds for a condition
	public static void waitUntil(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(100);
		}
	}

	// the last visible window of a type, or null
	static <T extends Window> T visible(Class<T> type) {
		T found = null;
		for (Window window : Window.getWindows()) {
			if (type.isInstance(window) && window.isVisible()) {
				found = type.cast(window);
			}
		}
		return found;
	}

	// the program's visible frame
	public static JFrame frame() throws Exception {
		waitUntil("the window", 30, () -> visible(JFrame.class) != null);
		// once the event that builds it is over
		SwingUtilities.invokeAndWait(() -> {
		});
		return visible(JFrame.class);
	}

	// every component of a type below a container, in order
	public static <T> List<T> all(Container container, Class<T> type) {
		List<T> list = new ArrayList<>();
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				list.add(type.cast(component));
			}
			if (component instanceof Container) {
				list.addAll(all((Container) component, type));
			}
		}
		return list;
	}

	// the button with the given caption
	public static AbstractButton button(Container container, String text) {
		return all(container, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
	}

	// the texts of the labels below a container
	public static List<String> texts(Container container) {
		List<String> texts = new ArrayList<>();
		all(container, JLabel.class).forEach(label -> texts.add(label.getText()));
		return texts;
	}

	// run on the event thread without waiting, as a click that may open a dialog
	public static void later(Runnable action) {
		SwingUtilities.invokeLater(action);
	}

	// the message of the next dialog, which is then closed with its button
	public static String dialog() throws Exception {
		waitUntil("a dialog", 30, () -> visible(JDialog.class) != null);
		JDialog dialog = visible(JDialog.class);
		String message = "" + all(dialog, JOptionPane.class).get(0).getMessage();
		SwingUtilities.invokeAndWait(() -> all(dialog, AbstractButton.class).get(0).doClick());
		waitUntil("the dialog to close", 10, () -> !dialog.isVisible());
		// let the handler that showed it go on to its next step
		SwingUtilities.invokeAndWait(() -> {
		});
		return message;
	}

	/**
	 * Closes the frame as its close box does and returns the status that the program exits with,
	 * which a security manager catches so that the tests go on. Dialogs shown meanwhile are closed.
	 */
	public static int close(JFrame frame) throws Exception {
		Integer[] status = new Integer[1];
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int code) {
				status[0] = code;
				throw new SecurityException("exit " + code);
			}
		});
		try {
			later(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
			long end = System.currentTimeMillis() + 30000;
			while (status[0] == null && System.currentTimeMillis() < end) {
				if (visible(JDialog.class) != null) {
					dialog();
				}
				Thread.sleep(100);
			}
		} finally {
			System.setSecurityManager(null);
		}
		if (status[0] == null) {
			fail("the program did not exit");
		}
		return status[0];
	}

}
