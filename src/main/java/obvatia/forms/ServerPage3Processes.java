/*
 * Swing tab that lists plant process executions in a table, with Refresh and Kill buttons on its
 * right side. Callers add, update and remove rows by execution id, and the table model holds the
 * data. Refresh asks the injected callback thread to update sooner; Kill sends the selected row's
 * execution id to the injected server manager and then refreshes. Each button does nothing until
 * its collaborator is set, and Kill is enabled only while a row is selected, driven by the table's
 * selection handler.
 */
package obvatia.forms;

import obvatia.bl.IServerMgr;
import obvatia.callback.server.CallbackThreadFrameServer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.sql.Timestamp;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class ServerPage3Processes extends JPanel {
    /**
     * Model column holding the execution id; it is converted to a view index when read, so
     * reordered columns still give the id.
     */
    private static final int plantProcessExecutionColumnIndex = 0;

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("FrameServer_Res");

    private JABSProcessesTable gridProcesses;
    private ABSPlantProcessHistoryTableModel tableModelServer;
    private JPanel topPane;
    private JButton btnRefresh;
    private JButton btnKillProcess;

    private transient IServerMgr serverManager;
    private transient CallbackThreadFrameServer mainCallbackThreadFrameServer;


    public ServerPage3Processes() {
        try {
            jbInit();
        } catch (Exception e) {
            ExceptionHandler.handleWithLogOnly(e, e.getMessage());
        }
    }


    public void removeAllProcesses() {
        tableModelServer.removeAllProcesses();
    }


    public String getPageName() {
        return res.getString("titleProcesses");
    }


    public void addPlantProcess(long executionId, String plant, String plantProcessDescription, Timestamp startTimestamp, Timestamp endTimestamp,
            int status) {
        tableModelServer.addPlantProcess(executionId, plant, plantProcessDescription, startTimestamp, endTimestamp, status);
    }


    public void updatePlantProcess(long executionId, Timestamp endTimestamp, int status) {
        tableModelServer.updatePlantProcess(executionId, endTimestamp, status);
    }


    public void removePlantProcess(long executionId) {
        tableModelServer.removePlantProcess(executionId);
    }


    public void setServerManager(IServerMgr serverMgr) {
        serverManager = serverMgr;
    }


    public void setCallbackThreadFrameServer(CallbackThreadFrameServer mainCallbackThreadFrameServer) {
        this.mainCallbackThreadFrameServer = mainCallbackThreadFrameServer;
    }


    /**
     * Does nothing until setCallbackThreadFrameServer has been called.
     */
    public void btnRefresh_actionPerformed() {
        if (mainCallbackThreadFrameServer != null) {
            mainCallbackThreadFrameServer.forceUpdateFaster();
        }
    }


    /**
     * With no row selected, getSelectedRow returns -1 and getValueAt throws, which is shown in a
     * dialog; the cell must hold a Long for the unboxing to work. The finally block refreshes even
     * after a failure.
     */
    public void btnKillProcess_actionPerformed() {
        if (serverManager == null) {
            return;
        }

        try {
            long executionId = (Long) gridProcesses.getValueAt(gridProcesses.getSelectedRow(),
                    gridProcesses.convertColumnIndexToView(plantProcessExecutionColumnIndex));
            serverManager.killProcessExecution(executionId);
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithDialog(e, res.getString("msgKillFailed2"));
        } finally {
            btnRefresh_actionPerformed();
        }
    }


    private void setKillButtonEnabled(boolean enable) {
        btnKillProcess.setEnabled(enable);
    }


    /**
     * The table is read back from the viewport as its first child, and the model cast depends on
     * the model passed in above.
     */
    private void jbInit() {
        JPanel contentPane = this;

        JScrollPane centerPane = new JScrollPane(new JABSProcessesTable(new ABSPlantProcessHistoryTableModel()));

        centerPane.getViewport().setBackground(Color.white);

        gridProcesses = (JABSProcessesTable) centerPane.getViewport().getComponent(0);
        tableModelServer = (ABSPlantProcessHistoryTableModel) gridProcesses.getModel();

        gridProcesses.setBackground(Color.white);
        gridProcesses.setBorder(BorderFactory.createEtchedBorder());
        gridProcesses.setGridColor(Color.black);
        gridProcesses.setPreferredScrollableViewportSize(new Dimension(250, 70));
        centerPane.setViewportView(gridProcesses);

        JPanel eastPane = new JPanel();
        eastPane.setLayout(new FlowLayout());
        topPane = buildTopPane();
        eastPane.add(topPane, 0);

        contentPane.setLayout(new BorderLayout());
        contentPane.add(centerPane, BorderLayout.CENTER);
        contentPane.add(eastPane, BorderLayout.EAST);

        TableColumnModel cm = gridProcesses.getTableHeader().getColumnModel();

        // Each call sets minimum, maximum and preferred widths; column 0 stays between 10 and 70
        // pixels and starts at 50.
        resizeColumn(cm, 0, 10, 70, 50);
        resizeColumn(cm, 1, 10, 250, 150);
        resizeColumn(cm, 2, 10, 250, 150);
        resizeColumn(cm, 3, 10, 150, 75);
    }


    private void resizeColumn(TableColumnModel cm, int columnndex, int min, int max, int preferred) {
        cm.getColumn(columnndex).setMinWidth(min);
        cm.getColumn(columnndex).setMaxWidth(max);
        cm.getColumn(columnndex).setPreferredWidth(preferred);
    }


    /**
     * Only Refresh is toggled here, because Kill follows the table selection.
     */
    public void enableButtons(boolean enable) {
        if (btnRefresh != null) btnRefresh.setEnabled(enable);
    }


    class JABSProcessesTable extends JTable {
        public JABSProcessesTable(TableModel tm) {
            super(tm);
        }


        /**
         * Three getParent steps lead from the table through the viewport and scroll pane to this
         * panel; any exception is swallowed, for example when a selection changes before the table
         * is placed in the panel.
         */
        public void valueChanged(ListSelectionEvent e) {
            super.valueChanged(e);

            try {
                ServerPage3Processes tabPage = ((ServerPage3Processes) this.getParent().getParent().getParent());

                // An empty table disables Kill; otherwise it is enabled exactly when a row is
                // selected (index 0 or above).
                tabPage.setKillButtonEnabled((this.getRowCount() == 0) ? false : this.getSelectedRow() >= 0);
            } catch (Exception e1) {
            }
        }
    }

    private JPanel buildTopPane() {
        topPane = new JPanel();

        topPane.setLayout(new BoxLayout(topPane, BoxLayout.Y_AXIS));

        btnRefresh = new JButton(res.getString("btnRefresh"));
        btnRefresh.addActionListener(e -> btnRefresh_actionPerformed());

        btnKillProcess = new JButton(res.getString("btnKillProcess"));
        btnKillProcess.addActionListener(e -> btnKillProcess_actionPerformed());
        // Starts disabled until the selection handler sees a selected row.
        btnKillProcess.setEnabled(false);

        // Gives both buttons the same maximum size in the vertical box.
        btnRefresh.setMaximumSize(btnKillProcess.getMaximumSize());

        topPane.add(btnRefresh);
        topPane.add(Box.createVerticalStrut(5));
        topPane.add(btnKillProcess);

        return topPane;
    }
}
