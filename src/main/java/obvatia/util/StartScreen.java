/*
 * A borderless window with one centered label, 400 by 120 pixels and centered on the screen; the
 * caller shows it and disposes of it.
 */
package obvatia.util;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

/** The splash window of the server window program while it starts and connects. */
public class StartScreen extends JWindow {

	private static final long serialVersionUID = 1L;

	public StartScreen() {
		getContentPane().add(new JLabel("Application server window is starting ...", SwingConstants.CENTER), BorderLayout.CENTER);
		setSize(400, 120);
		setLocationRelativeTo(null);
	}
}
