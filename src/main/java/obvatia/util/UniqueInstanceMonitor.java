/*
 * Claims a loopback server socket on the given port and holds it for the life of the process, so a
 * second start cannot bind the port and is refused. A daemon thread accepts and closes each
 * probing connection so that none stay pending, and it does not keep the process alive.
 */
package obvatia.util;

import java.awt.Component;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.JOptionPane;

/**
 * Keeps a second copy of the program from running on this computer: the first one holds the given
 * local port; a later one cannot take it, says so and stops.
 */
public final class UniqueInstanceMonitor {

	private static ServerSocket socket;

	private UniqueInstanceMonitor() {
	}

	/** Takes the port for this program; when another program holds it, shows a message (with a window) and exits. */
	public static synchronized void monitor(String name, String port, Component parent) {
		// Repeated calls in the same process keep the first socket.
		if (socket != null) return;
		try {
			socket = new ServerSocket(Integer.parseInt(port.trim()), 1, InetAddress.getLoopbackAddress());
		} catch (IOException | NumberFormatException e) {
			String msg = (name == null ? "The application server" : name) + " is already running on this computer (port " + port + ").";
			if (parent != null) {
				JOptionPane.showMessageDialog(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);
			}
			// The failure reaches the caller as an IllegalStateException; the dialog appears only
			// when a parent component is given.
			throw new IllegalStateException(msg, e);
		}
		Thread t = new Thread(() -> {
			while (!socket.isClosed()) {
				try (Socket s = socket.accept()) {
					// a later start only probes the port
				} catch (IOException e) {
					return;
				}
			}
		}, "UniqueInstanceMonitor");
		t.setDaemon(true);
		t.start();
	}
}
