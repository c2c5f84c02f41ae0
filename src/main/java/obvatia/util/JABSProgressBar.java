/*
 * A non-modal Swing dialog with one progress bar, a read-only message area and a cancel button.
 * startProcess and endProcess show and hide it through the Swing event queue. The cancel button
 * sets the flag that isProcessCancelled reports and forwards the cancel to the callback object.
 * Sub-unit calls are accepted but do nothing, and processed objects are only stored for
 * getProcessedObjects.
 */
package obvatia.util;

import obvatia.callback.CallbackObject;

import java.awt.BorderLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/** A progress window of the server window program: the bar of a running server process, its messages and a cancel button. */
public class JABSProgressBar extends JDialog implements IProgressListener {

	private static final long serialVersionUID = 1L;

	private final JProgressBar bar = new JProgressBar();
	private final JTextArea messages = new JTextArea(6, 40);
	private transient CallbackObject callbackObject;
	private boolean started;
	private boolean ended;
	private boolean cancelled;
	private transient List processedObjects;

	public JABSProgressBar(Window owner) {
		super(owner);
		messages.setEditable(false);
		JButton cancel = new JButton("Cancel");
		// The flag is set even without a callback object, so a process that asks
		// isProcessCancelled still sees the cancel.
		cancel.addActionListener(e -> {
			cancelled = true;
			if (callbackObject != null) callbackObject.cancelProcess();
		});
		getContentPane().add(bar, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(messages), BorderLayout.CENTER);
		getContentPane().add(cancel, BorderLayout.SOUTH);
		// pack sizes the dialog to its parts, the message area being 6 rows by 40 columns.
		pack();
	}

	@Override
	public void startProcess() {
		started = true;
		// invokeLater queues the show on the Swing event thread, whichever thread calls
		// startProcess; started is true at once.
		SwingUtilities.invokeLater(() -> setVisible(true));
	}

	@Override
	public void endProcess() {
		setProcessEnded(true);
	}

	public void setProcessEnded(boolean ended) {
		this.ended = ended;
		// Passing false only clears the flag; it never shows the window again.
		if (ended) SwingUtilities.invokeLater(() -> setVisible(false));
	}

	@Override
	public void setNoOfUnitsBar(int noOfUnits) {
		// With a maximum of 200, setCurrentNoOfUnitsBar(50) fills the bar to a quarter.
		bar.setMaximum(noOfUnits);
	}

	@Override
	public void setNoOfSubunitsBar(int noOfSubunits) {
		// one bar: the sub units are not shown
	}

	@Override
	public void setCurrentNoOfUnitsBar(int noOfUnits) {
		bar.setValue(noOfUnits);
	}

	@Override
	public void setCurrentNoOfSubunitsBar(int noOfSubunits) {
		// one bar: the sub units are not shown
	}

	@Override
	public boolean isProcessCancelled() {
		return cancelled;
	}

	@Override
	public boolean isProcessStarted() {
		return started;
	}

	@Override
	public boolean isProcessEnded() {
		return ended;
	}

	@Override
	public void appendMessagesToWindow(ArrayList list) {
		// Each element's text goes on its own line; an empty list adds nothing.
		for (Object m : list) messages.append(m + "\n");
	}

	@Override
	public void setProcessedObjects(List processedObjects) {
		this.processedObjects = processedObjects;
	}

	public List getProcessedObjects() {
		return processedObjects;
	}

	@Override
	public void setCallbackObject(CallbackObject callbackObject) {
		this.callbackObject = callbackObject;
	}

	@Override
	public CallbackObject getCallbackObject() {
		return callbackObject;
	}
}
