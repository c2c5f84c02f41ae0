/*
 * Lists the database consistency checks fetched from the server and lets the user run checks or
 * corrections on the selected rows, or open the log of one failed check. The full list is kept in
 * dbChecksList, and the ABS checkbox copies either all of it or only the ABS-fixable entries into
 * the table model. Row selection decides which toolbar buttons are enabled. A run builds a
 * DBCheck, executes it on a new thread while a callback thread feeds the progress bar, then
 * reloads the list and recomputes the buttons on the event thread.
 */
package obvatia.forms;

import obvatia.bl.IServerMgr;
import obvatia.bl.Main;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.DTODBDatabaseConsistencyCheck;
import obvatia.callback.CallbackManager;
import obvatia.callback.CallbackObject;
import obvatia.callback.ICallbackManager;
import obvatia.callback.server.CallbackThreadServer;
import obvatia.dal.session.DBTool;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.JABSProgressBar;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.naming.NamingException;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

public class DlgDBConsistencyCheck extends JDialog {

    private JDialog parentDlg;
    private transient IServerMgr serverManager;
    
	/**
	 * Only the title of a check run's progress bar is read from this bundle; every other label
	 * here is a fixed English string.
	 */
	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("FrameServer_Res");
	
	/**
	 * Model column indexes, matching the order in which setDataArray fills each row vector and the
	 * order of dbChecksTableColumns; column 1 holds the description and is only read as text.
	 */
	private static final int COL_ID = 0;
	private static final int COL_STATUS = 2;
	private static final int COL_LASTRUN = 3;
	private static final int COL_ABS = 4;

	
    private JButton btnView;
    private JButton btnRun;
    private JButton btnFix;
    private JCheckBox cboxABS;
    
    /**
     * Full list as last returned by the server; when the ABS filter is on, the model holds a
     * subset, so model row indexes refer to the filtered rows, not to positions in this list.
     */
    private ArrayList<DTODBDatabaseConsistencyCheck> dbChecksList = new ArrayList<>();
    
    private JTable dbChecksTable;
   
    private DBChecksTableModel dbChecksTableModel;
    /**
     * Each entry pairs a header text with a width in percent of the table's 700-pixel preferred
     * viewport width, so 60 gives the description 420 pixels; the percentages add up to 100 and
     * the order must match the COL_ constants.
     */
    private transient List<?>[] dbChecksTableColumns = {Arrays.asList("Id#", 5), Arrays.asList("Check description", 60), Arrays.asList("Status", 10), Arrays.asList("Last Run", 19), Arrays.asList("ABS", 6)};
    
    public DlgDBConsistencyCheck(JDialog parent) throws NamingException {
      // The dialog is created with the parent as owner and then made non-modal, so the parent
      // window stays usable while the dialog is open.
      super(parent, true);
      setModal(false);

      // A remote server session gets the manager from the UI, a local one from the application
      // beans; every later server call goes through this field.
      if(FrameServer.isRemoteServer())
          serverManager = MainUI.getServerManager();
      else
          serverManager = Main.getBean(ServerMgr.class);
      
      parentDlg = parent;
      
      // Any exception from building the UI or loading the checks is shown to the user and passed
      // to DBTool instead of propagating, and in that case the dialog is not made visible.
      try {
        jbInit();
        setVisible(true);
      } catch (Exception ex) {
        JOptionPane.showMessageDialog(parent, "Fail to create DBA tool.\n" + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        DBTool.handleError(ex);
      }
    }

    private void jbInit() {
        setTitle("Database consistency checks");
        Container contentPane = getContentPane();
        setSize(new Dimension(750, 400));

        // Setup toolbar
        JToolBar toolbar = new JToolBar("tb");
        toolbar.setSize(new Dimension(750, 200));

        btnRun = new JButton();
        btnRun.setText("Run check");
        btnRun.setBorder(BorderFactory.createRaisedBevelBorder());
        btnRun.addActionListener(e -> runConsistencyCheck());
        // All three buttons start disabled; tableSelectionAction enables them once rows are
        // selected.
        btnRun.setEnabled(false);
        toolbar.add(btnRun);
        toolbar.addSeparator();

        btnFix = new JButton();
        btnFix.setText("Run correction");
        btnFix.setBorder(BorderFactory.createRaisedBevelBorder());
        btnFix.addActionListener(e -> runConsistencyFix());
        btnFix.setEnabled(false);
        toolbar.add(btnFix);
        toolbar.addSeparator();
        
        btnView = new JButton();
        btnView.setText("View log");
        btnView.setBorder(BorderFactory.createRaisedBevelBorder());
        btnView.addActionListener(e -> openViewLog());
        btnView.setEnabled(false);
        toolbar.add(btnView);

        // Builds and loads the model and the JTable, which everything below uses, including the
        // scroll pane and the checkbox listener.
        setDBChecksTable();
        
        toolbar.setEnabled(dbChecksTableModel.getRowCount() > 0);

        // 22 and 30 are the Swing scroll pane constants for an always-shown vertical bar and a
        // horizontal bar shown only when needed.
        JScrollPane panelCenter = new JScrollPane(dbChecksTable, 22, 30);
        panelCenter.getViewport().setBackground(Color.gray);
        panelCenter.setViewportView(dbChecksTable);
        
        cboxABS = new JCheckBox("Select ABS only");
        cboxABS.addActionListener(e -> filterDBChecksTable(((JCheckBox)e.getSource()).isSelected()));
        // Setting the state in code fires no action event, so the table keeps the unfiltered rows
        // loaded by setDBChecksTable.
        cboxABS.setSelected(false);
        
        toolbar.setBorder(BorderFactory.createEtchedBorder());
        toolbar.setBorderPainted(true);

        JPanel toolbarPanel = new JPanel(new BorderLayout());
        toolbarPanel.add(toolbar, BorderLayout.WEST);
        toolbarPanel.add(cboxABS, BorderLayout.EAST);
                
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(toolbarPanel, BorderLayout.NORTH);

        panel.add(panelCenter, BorderLayout.CENTER);

        contentPane.add(panel);
        
        setResizable(false);
        toFront();
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // Packing after all components are added sizes the dialog from the table's preferred
        // viewport, and only then is it centered on the parent.
        pack();
        setLocationRelativeTo(parentDlg);
      }    
    
    private void populateDBChecksTable() 
    {
        // Replaces the full list with the server's current checks; if the server returns null or
        // an empty list, the model is left as it was and the table keeps its previous rows.
        dbChecksList = (ArrayList<DTODBDatabaseConsistencyCheck>) serverManager.getDBConsistencyCheck();

        if(dbChecksList != null && !dbChecksList.isEmpty()) {
            dbChecksTableModel.setDataArray(dbChecksList);
        }
        
        // During the first load from jbInit the checkbox does not exist yet, so the filter runs
        // only on reloads after a check. That matters because the filter also resizes the
        // viewport, which needs the table already inside its scroll pane; on a reload it reapplies
        // the ABS-only choice to the fresh list.
        if(cboxABS != null)
        {
            filterDBChecksTable(cboxABS.isSelected());
        }
    }
    
    /**
     * The model is created and loaded before the JTable is built around it, so the table starts
     * with its rows and column headers in place.
     */
    private void setDBChecksTable() 
    {
        dbChecksTableModel = new DBChecksTableModel();
        dbChecksTableModel.setColumns(dbChecksTableColumns);
        populateDBChecksTable();

        dbChecksTable = new JTable(dbChecksTableModel);
        dbChecksTable.setBorder(BorderFactory.createEtchedBorder());
        dbChecksTable.setGridColor(Color.black);
        dbChecksTable.getTableHeader().setOpaque(false);
        dbChecksTable.getTableHeader().setFont(new Font("Arial", Font.BOLD, 12));

        dbChecksTable.setPreferredScrollableViewportSize(new Dimension(700, 300));
        dbChecksTable.setAutoscrolls(true);

        dbChecksTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        dbChecksTable.setIntercellSpacing(new Dimension(4, 2));
        
        // The last-run column gets the date-time renderer in place of the default one for its Date
        // class.
        dbChecksTable.getColumnModel().getColumn(COL_LASTRUN).setCellRenderer(new TimestampCellRenderer());

        //Callback on table row selected
        ListSelectionModel selectionModel = dbChecksTable.getSelectionModel();
        // Every selection change, including the clearing caused by fireTableDataChanged on a
        // reload, recomputes the button states.
        selectionModel.addListSelectionListener(e -> tableSelectionAction());

        List<Integer> sizes;
                
        //Column widths as percentages of the viewport width
        sizes = Arrays.stream(dbChecksTableColumns).map(m -> (Integer) m.get(1)).collect(Collectors.toList());
        
        int i = 0;
        for (Integer size : sizes) {
            TableColumn column = dbChecksTable.getColumnModel().getColumn(i++);
            // Each width is the percentage applied to the 700-pixel preferred viewport width, so
            // the status column at 10 percent gets 70 pixels.
            column.setPreferredWidth((int) ((dbChecksTable.getPreferredScrollableViewportSize().getWidth()) * (size / 100.0)));
        }

    }
    
    /**
     * Reads the model with the selected view row indexes; no row sorter is installed, so these
     * equal model indexes.
     */
    protected void tableSelectionAction()
    {
        int checksNumber;
        
        if(dbChecksTable.getSelectedRows() == null)
            checksNumber = 0;
        else
            checksNumber = dbChecksTable.getSelectedRows().length;
                             
        // Both flags start true and are ANDed over the selection, so with nothing selected they
        // stay true and only the checksNumber tests keep the buttons off. For example, two
        // selected ABS rows with statuses 'failed' and any other value give lastRunFailed false,
        // which leaves correction and the log view disabled.
        boolean absOnlyChecks = true;
        boolean lastRunFailed = true;
        
        for(int rowId : dbChecksTable.getSelectedRows())
        {
            //Run correction button is enabled only when:
            //-ABS only checks are selected
            //-The result of the check's last execution was failure
            // ('failed')
            absOnlyChecks = absOnlyChecks && (boolean)dbChecksTable.getModel().getValueAt(rowId, COL_ABS);
            // The comparison ignores case, and a null status counts as not failed.
            lastRunFailed = lastRunFailed && "failed".equalsIgnoreCase((String)dbChecksTable.getModel().getValueAt(rowId, COL_STATUS));
        }
        
        // Correction needs at least one row, and every selected row must be ABS-fixable and must
        // have failed on its last run.
        btnFix.setEnabled(checksNumber > 0 && absOnlyChecks && lastRunFailed);
        
        //View log is enabled when a single check is selected
        //(result of last run = failed)
        btnView.setEnabled(checksNumber == 1 && lastRunFailed);
        
        //Run is enabled when even a single check is selected
        btnRun.setEnabled(checksNumber >= 1);
    }
    
    /**
     * Rows are Vectors in the inherited dataVector, one per check in COL_ order; the column count
     * comes from the header list set by setColumns, not from the row length.
     */
    private class DBChecksTableModel extends DefaultTableModel
    {
        private List<String> columnNames = new ArrayList<>();        

        @Override
        public int getRowCount()
        {
            return dataVector.size();
        }
        
        @Override
        public int getColumnCount()
        {
            return columnNames.size();
        }
        
        @Override
        public boolean isCellEditable(int row, int column)
        {
            // No cell can be edited, so a double-click only selects the row and never opens an
            // editor.
            return false;
        }
        
        @Override
        public Object getValueAt(int rowIndex, int columnIndex)
        {
            return dataVector.get(rowIndex).get(columnIndex);
        }
        
        /**
         * The JTable picks default renderers from these classes, so Boolean shows the ABS column
         * as checkboxes and Long right-aligns the id; the last-run column has its own renderer set
         * in setDBChecksTable.
         */
        @Override
        public Class<?> getColumnClass(int columnIndex) 
        {
            Class c;
            switch(columnIndex)
            {
                case COL_ID:
                    c = Long.class;
                    break;
                case COL_LASTRUN:
                    c = Date.class;
                    break;
                case COL_ABS:
                    c = Boolean.class;
                    break;
                default:
                    c = String.class;
                    break;
            }
                
            return c;
        }
        
        public void setDataArray(List<DTODBDatabaseConsistencyCheck> dataArray)
        {
            // An empty or null list clears the rows instead of replacing the vector. Either way
            // the table is told that its data changed, which also clears its selection.
            if(dataArray == null || dataArray.isEmpty())
                dataVector.clear();
            else
            {
                // Builds a new Vector of row Vectors, one per check with its fields in COL_ order,
                // so every row reads from the model's own copy of the values.
                dataVector = dataArray
                            .stream()
                            .map(t -> 
                            {
                                Vector<Object> check = new Vector<>();
                                check.add(t.getID());
                                check.add(t.getDescription());
                                check.add(t.getStatus());
                                check.add(t.getLastRun());
                                check.add(t.isABSFixable());
                                return check;
                            })
                            .collect(Collectors.toCollection(Vector::new));
            }
            fireTableDataChanged();
        }
        
        /**
         * Null or empty input keeps the current headers; only the first element of each pair is
         * used here, and the widths are applied in setDBChecksTable.
         */
        public void setColumns(List<?>[] columnsInfo)
        {
            if((columnsInfo == null || columnsInfo.length < 1))
                return;

            columnNames = Arrays.stream(columnsInfo).map(m -> (String) m.get(0)).collect(Collectors.toList());           
            setColumnIdentifiers(new Vector<>(columnNames));
        }
    }
    
    /**
     * Collects the id of every selected row, in ascending row order, and starts a check run with
     * the correction flag off.
     */
    protected void runConsistencyCheck()
    {
        long [] checkIds = new long[dbChecksTable.getSelectedRows().length];
        
        int index = 0;
        for(int rowId : dbChecksTable.getSelectedRows())
        {
            checkIds[index++] = (long)dbChecksTable.getModel().getValueAt(rowId, COL_ID);
        }
        
        runInBackground(new DBCheck(checkIds, false, this));
    }
    
    /**
     * Same as runConsistencyCheck with the correction flag on; the button is enabled only when
     * every selected row is ABS-fixable and failed on its last run.
     */
    protected void runConsistencyFix()
    {
        long [] checkIds = new long[dbChecksTable.getSelectedRows().length];
        
        int index = 0;
        for(int rowId : dbChecksTable.getSelectedRows())
        {
            checkIds[index++] = (long)dbChecksTable.getModel().getValueAt(rowId, COL_ID);
        }
        
        runInBackground(new DBCheck(checkIds, true, this));
    }

    /**
     * Runs the check off the event thread, so the window and the progress bar stay live; failures
     * are only logged, and the table is still reloaded from the server, on the event thread, once
     * the call returns.
     */
    private void runInBackground(DBCheck dbCheck)
    {
        new Thread(() -> {
            try {
                dbCheck.runCheck();
            } catch (Exception ex) {
                ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            }

            SwingUtilities.invokeLater(() -> {
                populateDBChecksTable();
                // The reload fires a data change that clears the selection, so the button states
                // are recomputed here, which disables all three buttons.
                tableSelectionAction();
                dbChecksTable.repaint();
            });
        }).start();
    }
    
    protected void openViewLog()
    {
        try
        {
            // getSelectedRow returns the first selected row; any exception here, including one
            // from a missing selection, is only logged.
            long checkId = (long)dbChecksTable.getModel().getValueAt(dbChecksTable.getSelectedRow(), COL_ID);
            new DlgViewLog(this, checkId);
        }
        catch (Exception ex) {
            ExceptionHandlerServer.addToLog(ex.getMessage());
        }
    }
    
    /**
     * With no checks loaded it leaves the table as it is. Otherwise it puts the whole list, or a
     * new list of only the ABS-fixable checks, into the model and then fits the viewport to the
     * resulting rows.
     */
    private void filterDBChecksTable(boolean filterABS)
    {        
        if(dbChecksList == null || dbChecksList.isEmpty())
        {
            return;
        }
        
        //Filter to table source
        ArrayList<DTODBDatabaseConsistencyCheck> dbChecks = null;
        
        if(filterABS)
        {
            dbChecks =  dbChecksList
                            .stream()
                            .filter(DTODBDatabaseConsistencyCheck::isABSFixable)
                            .collect(Collectors.toCollection(ArrayList<DTODBDatabaseConsistencyCheck>::new));
        }
        else
        {
            dbChecks =  dbChecksList;
        }
        
        dbChecksTableModel.setDataArray(dbChecks);
        // The viewport height becomes the row count, capped at 400, times the row height, so 12
        // rows at Swing's default 16-pixel row height give 192 pixels.
        resetTablePreferredScrollableViewportSize(400);
    }
    
    /**
     * One check or correction run: a callback thread feeds progress from the server to the
     * progress bar while the server call runs on the calling thread (a thread of its own, not the
     * event thread).
     */
    private class DBCheck
    {
        MyJABSProgressBar progress;
        long[] checkIds;
        /**
         * Stays false until the server call returns, so a call that throws leaves the run counted
         * as not OK.
         */
        boolean overallCheckOk = false;
        boolean isCorrectionRun;
        CallbackThreadServer callbackThreadServer;

        public DBCheck(long[] checkIds, boolean isCorrectionRun, DlgDBConsistencyCheck myInstance)
        {        
            this.checkIds = checkIds;
            this.isCorrectionRun = isCorrectionRun;

            progress = new MyJABSProgressBar(myInstance, isCorrectionRun);
            progress.setSize(new Dimension(300, 50));
            progress.validate();
            
            String title = (isCorrectionRun ? "Correction" : res.getString("msgRun_consistency_check")) + "...";
            progress.setTitle(title);
            
            // The callback object is named from this DBCheck's hash code; the same object goes to
            // the callback thread and to the server call in runCheck, which ties the server's
            // progress to this progress bar.
            CallbackObject callbackObj = new CallbackObject("" + hashCode());
            progress.setCallbackObject(callbackObj);        
            
            ICallbackManager iCallbackManager;

            // Chosen the same way as the server manager in the dialog constructor.
            if(FrameServer.isRemoteServer())
                iCallbackManager = MainUI.getCallbackManagerProxy();
            else
                iCallbackManager = Main.getBean(CallbackManager.class);

            // Created here but not started; runCheck starts it.
            callbackThreadServer = new CallbackThreadServer(progress, callbackObj, false, iCallbackManager);
        }
        
        /**
         * Starts the callback thread before the blocking server call so progress arrives while the
         * call runs. The result is handed to the progress bar only after the call returns, and a
         * call that throws skips setResult.
         */
        public void runCheck() throws Exception
        {
            callbackThreadServer.start();
            
            overallCheckOk = serverManager.doDBConsistencyCheck(progress.getCallbackObject(), checkIds, isCorrectionRun);
            progress.setResult(overallCheckOk);
        }
    }
    
    private class MyJABSProgressBar extends JABSProgressBar
    {
        private boolean overallCheckOk;
        private boolean isCorrectionRun;
        private DlgDBConsistencyCheck myInstance;
        
        public MyJABSProgressBar(DlgDBConsistencyCheck dlg, boolean isCorrectionRun)
        {
            super(dlg);
            this.isCorrectionRun = isCorrectionRun;
            myInstance = dlg;
        }
        
        public void setResult(boolean overallCheckOk)
        {
            this.overallCheckOk = overallCheckOk;
        }

        /**
         * After the base handling, shows one of four messages chosen from the stored result and
         * the run type. A false result, which is also the value before setResult is called, gives
         * 'inconsistencies were found' for a check and 'not completed' for a correction.
         */
        @Override
        public void setProcessEnded(boolean b) {
            super.setProcessEnded(b);

            if(overallCheckOk)
            {
                if(!isCorrectionRun)
                    JOptionPane.showMessageDialog(myInstance, "Database check completed successfully. No inconsistencies found.");
                else
                    JOptionPane.showMessageDialog(myInstance, "Inconsistencies correction completed successfully.");
            }
            else
            {
                if(!isCorrectionRun)
                    JOptionPane.showMessageDialog(myInstance, "Database check completed. Inconsistencies were found. See Log viewer for details.");
                else
                    JOptionPane.showMessageDialog(myInstance, "Inconsistencies correction not completed.");
            }
                
        }
    } 
    
    /**
     * Shows the last-run value as day-month-year with 24-hour time; a null value shows as an empty
     * cell.
     */
    public class TimestampCellRenderer extends DefaultTableCellRenderer {
        DateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

        public TimestampCellRenderer() {
            super();
        }

        @Override
        public void setValue(Object value) {
            if (formatter == null) {
                formatter =  DateFormat.getDateInstance();
            }
            // DateFormat.format accepts a Date or a Number and throws IllegalArgumentException for
            // any other cell value.
            setText((value == null) ? "" : formatter.format(value));
        }
    }
    
    /**
     * This method just set the preferredScrollableViewportSize so it matches natural  height of 'myTable'.
     * @param maxRows // bigest height of the table in rows
     */
    private void resetTablePreferredScrollableViewportSize(int maxRows) {
        // we create a Dimension object with the table's preferred size
        Dimension size = dbChecksTable.getPreferredSize();
        // we calculate the max number of rows shown
        int displayRows = Math.min(dbChecksTable.getRowCount(), maxRows);
        // we set the new preferredScrollableViewportSize's height
        size.height = displayRows * dbChecksTable.getRowHeight();
        // we resize a JTable
        dbChecksTable.setPreferredScrollableViewportSize(size);
        // we call revalidate() and repaint() on the JScrollPane ancestor
        Container parent = dbChecksTable.getParent();
        // The table's direct parent is the scroll pane's viewport; revalidating it makes the
        // layout pick up the new preferred viewport size.
        parent.revalidate();
        parent.repaint();
    }
    
    /**
     * Modal dialog for one check's log; because it is modal, setVisible(true) in the constructor
     * blocks until the dialog is closed.
     */
    private class DlgViewLog extends JDialog 
    {
        long checkId;
        JTable logTable;
        StringBuilder txtMessage = new StringBuilder("");

        public DlgViewLog(JDialog parentDialog, long checkId) 
        {
          super(parentDialog, true);
          
          this.checkId = checkId;
         
          try 
          {
              jbInit();
          }
          catch (Exception e) {
              // The error is passed to DBTool, and the dialog is still packed and shown with
              // whatever was built.
              DBTool.handleError(e);
          }
          
          pack();
          // The dialog is positioned relative to the outer dialog's own parent, not to the
          // consistency dialog.
          setLocationRelativeTo(parentDlg);
          setResizable(true);
          setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
          toFront();
          setVisible(true);

        }

        private void jbInit() 
        {
          setTitle("View DB Consistency Check Log");

          getContentPane().setLayout(new BorderLayout());

          try 
          {
              setDBChecksLogTable();
          } 
          catch(ServerArchipelException e)
          {
              // The server failure is only logged and logTable stays null, so the scroll pane
              // below is built with no table.
              ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
          }
          
          JScrollPane panelCenter = new JScrollPane(logTable, 22, 30);
          panelCenter.getViewport().setBackground(Color.gray);
          panelCenter.setViewportView(logTable);

          JPanel panel = new JPanel(new BorderLayout());
          
          // Free-text log lines appear above the table only when there was at least one.
          if(!txtMessage.toString().isEmpty())
          {
              JTextArea txtArea = new JTextArea(txtMessage.toString());
              txtArea.setBorder(BorderFactory.createEtchedBorder());
              panel.add(txtArea, BorderLayout.NORTH);
          }
          
          panel.add(panelCenter, BorderLayout.CENTER);

          this.getContentPane().add(panel);
          
        }
        
        /**
         * Lines without ';' collect into txtMessage, each ending in CRLF; the first line with ';'
         * sets the headers and every later one becomes a row. For example, 'ID;Name' followed by
         * '7;x' gives two columns and one row. DefaultTableModel pads short rows with nulls and
         * drops cells beyond the header count, and if no line contains ';' the table has no
         * columns.
         */
        private void setDBChecksLogTable() throws ServerArchipelException 
        {
            ArrayList<String> log = (ArrayList<String>) serverManager.getDbConsistencyCheckLog(checkId);
            DefaultTableModel logTableModel = new DefaultTableModel();
            boolean isHeaderSet = false;
            
            for(String str : log)
            {
                if(!str.contains(";"))
                {
                    txtMessage = txtMessage.append(str + "\r\n");
                }
                else
                {
                  String[] logLine = str.split(";");
                  
                  if(!isHeaderSet)
                  {
                      isHeaderSet = true;
                      logTableModel.setColumnIdentifiers(new Vector<>(Arrays.asList(logLine)));
                  }
                  else
                  {
                      Vector<String> row = new Vector<>();
                      row.addAll(Arrays.asList(logLine));
                      logTableModel.addRow(row);
                  }
                }
            }

            logTable = new JTable(logTableModel);
            logTable.setBorder(BorderFactory.createEtchedBorder());
            logTable.setGridColor(Color.black);
            logTable.setPreferredScrollableViewportSize(new Dimension(700, 300));
            logTable.setAutoscrolls(true);
            logTable.setIntercellSpacing(new Dimension(4, 2));
        }
        
    }
}
