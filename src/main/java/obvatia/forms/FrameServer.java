/*
 * Swing window that implements IServerUI: callers push state, title, counts, messages, users and
 * plant processes into it, and every screen change goes through ui(), which runs on the event
 * dispatch thread or is queued there. The constructor builds the labels and the Messages, Users
 * and processes tabs, and stores itself and whether its owner is MainUI in static fields that
 * getInstance and isRemoteServer read. State and connection counts are kept in fields, and the
 * label text is rebuilt from them on each change; process calls are forwarded to
 * ServerPage3Processes.
 */
package obvatia.forms;

import obvatia.bl.IServerMgr;
import obvatia.callback.server.CallbackThreadFrameServer;
import obvatia.proxy.IServerUI;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.GridLayout;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * The server window: the server's state, title and connection counts, its messages, the connected
 * users and the processes page. The server shows it in its own process, or the server window
 * program (MainUI) shows it and connects to the running server (a remote server).
 */
public class FrameServer extends JFrame implements IServerUI {

	private static final long serialVersionUID = 1L;
	/**
	 * Indexed by the value passed to showState; "Connected" appears at both index 2 and index 6.
	 */
	private static final String[] STATES = { "Started", "Stopped", "Connected", "Starting", "Connecting", "Not connected", "Connected" };
	/**
	 * Each constructor call overwrites it, so getInstance returns the window built last.
	 */
	private static FrameServer instance;
	private static boolean remoteServer;

	private final JLabel stateLabel = new JLabel(" ");
	private final JLabel versionLabel = new JLabel(" ");
	private final JLabel connectionsLabel = new JLabel(" ");
	private final JTextArea messages = new JTextArea();
	private final DefaultTableModel users = new DefaultTableModel(new Object[] { "Session", "User", "Workstation", "Single task" }, 0);
	private final ServerPage3Processes processesPage = new ServerPage3Processes();
	private long maxSingle;
	private long maxFull;
	private long openSingle;
	private long openFull;
	/**
	 * Stays -1 until showState is first called, and until then the state label shows no state
	 * text.
	 */
	private int state = -1;
	private boolean enterpriseMode;
	private String userName;

	/** owner: the server (ServerMgr) showing its own window, or the window program (MainUI) of a remote server. */
	public FrameServer(Object owner, Object unused) {
		super("Application server");
		// With MainUI as owner the window exits the program when closed; the server's own window
		// ignores the close button.
		remoteServer = owner instanceof MainUI;
		instance = this;
		messages.setEditable(false);
		JPanel top = new JPanel(new GridLayout(3, 1));
		top.add(stateLabel);
		top.add(versionLabel);
		top.add(connectionsLabel);
		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab("Messages", new JScrollPane(messages));
		tabs.addTab("Users", new JScrollPane(new JTable(users)));
		tabs.addTab(processesPage.getPageName(), processesPage);
		getContentPane().add(top, BorderLayout.NORTH);
		getContentPane().add(tabs, BorderLayout.CENTER);
		setSize(800, 600);
		setDefaultCloseOperation(remoteServer ? EXIT_ON_CLOSE : DO_NOTHING_ON_CLOSE);
	}

	public static FrameServer getInstance() {
		return instance;
	}

	/** True in the server window program, which shows a server running in another process. */
	public static boolean isRemoteServer() {
		return remoteServer;
	}

	public void setServerManager(IServerMgr serverManager) {
		processesPage.setServerManager(serverManager);
	}

	public void setCallbackThreadFrameServer(CallbackThreadFrameServer callbackThreadFrameServer) {
		processesPage.setCallbackThreadFrameServer(callbackThreadFrameServer);
	}

	public void setEnterpriseMode(boolean enterpriseMode) {
		this.enterpriseMode = enterpriseMode;
		showServerState();
	}

	/** Shows the last state again (after the window program reconnects). */
	public void showServerState() {
		// State 1 in enterprise mode reads "Stopped (enterprise)"; a state outside the array shows
		// only the suffix.
		ui(() -> stateLabel.setText((state >= 0 && state < STATES.length ? STATES[state] : "") + (enterpriseMode ? " (enterprise)" : "")));
	}

	private static void ui(Runnable r) {
		// On the event thread the change runs at once, otherwise it is queued, so calls from
		// server threads never touch Swing components directly.
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}

	private void showConnections() {
		// With 3 of 10 single-task and 1 of 5 full connections the label reads "Connections:
		// single task 3/10, full 1/5".
		ui(() -> connectionsLabel.setText("Connections: single task " + openSingle + "/" + maxSingle + ", full " + openFull + "/" + maxFull));
	}

	@Override
	public void addMessage(String msg) {
		// The timestamp is taken on the calling thread, so it records when the message arrived
		// even if the append runs later.
		String line = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date()) + " " + msg + "\n";
		ui(() -> messages.append(line));
	}

	@Override
	public void showState(int state) {
		this.state = state;
		showServerState();
	}

	@Override
	public void setTitle(String hostName, int port, String dbSID, String dbUser, int restPort) {
		// This calls JFrame's one-argument setTitle, not this overload, so it does not recurse.
		ui(() -> setTitle("Application server " + hostName + ":" + port + " (REST " + restPort + ") - " + dbUser + "@" + dbSID));
	}

	@Override
	public void enableButtons(boolean enable) {
		ui(() -> processesPage.enableButtons(enable));
	}

	@Override
	public void beginWaitCursor() {
		ui(() -> setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)));
	}

	@Override
	public void endWaitCursor() {
		ui(() -> setCursor(Cursor.getDefaultCursor()));
	}

	/** The database user of the server (the password is kept by the server only). */
	@Override
	public void setUserNamePassword(String userName, String password) {
		// The password argument is discarded.
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	@Override
	public void setServerVersion(String version) {
		ui(() -> versionLabel.setText("Version " + version));
	}

	@Override
	public void setMaxConnectionsSingle(long max) {
		maxSingle = max;
		showConnections();
	}

	@Override
	public void setMaxConnectionsFull(long max) {
		maxFull = max;
		showConnections();
	}

	@Override
	public void setConnectionsSingleOpened(long count) {
		openSingle = count;
		showConnections();
	}

	@Override
	public void setConnectionsFullOpened(long count) {
		openFull = count;
		showConnections();
	}

	@Override
	public void addUser(String userName, long sessionID, boolean isSingleTask, String workstation) {
		// The session id is stored boxed as a Long, which updateUser and removeUser compare
		// against with equals.
		ui(() -> users.addRow(new Object[] { sessionID, userName, workstation, isSingleTask }));
	}

	@Override
	public void updateUser(long sessionID, String stationName) {
		ui(() -> {
			for (int i = 0; i < users.getRowCount(); i++) {
				// Every row with this session id gets the new workstation, not only the first.
				if (Long.valueOf(sessionID).equals(users.getValueAt(i, 0))) users.setValueAt(stationName, i, 2);
			}
		});
	}

	@Override
	public void removeUser(long sessionID) {
		ui(() -> {
			// The loop runs backward so that removing a row does not shift a row that has not been
			// checked into the current index.
			for (int i = users.getRowCount() - 1; i >= 0; i--) {
				if (Long.valueOf(sessionID).equals(users.getValueAt(i, 0))) users.removeRow(i);
			}
		});
	}

	@Override
	public void addPlantProcess(long executionId, String plant, String plantProcessDescription, Timestamp startTimestamp, Timestamp endTimestamp,
			int status) {
		ui(() -> processesPage.addPlantProcess(executionId, plant, plantProcessDescription, startTimestamp, endTimestamp, status));
	}

	@Override
	public void updatePlantProcess(long executionId, Timestamp endTimestamp, int status) {
		ui(() -> processesPage.updatePlantProcess(executionId, endTimestamp, status));
	}

	@Override
	public void removePlantProcess(long executionId) {
		ui(() -> processesPage.removePlantProcess(executionId));
	}

	@Override
	public void updateUI() {
		ui(this::repaint);
	}
}
