/*
 * Persists rows of EMPLOYEEFUNCTIONDIALOG, which link an employee function to a dialog with a Y/N
 * SELECTABLE flag and are keyed by the pair of their IDs. The constructor fills the inherited
 * CREATE, STORE, LOAD and REMOVE strings, and create, store and loadInfo bind parameters in
 * exactly the order those strings expect. getCollection reads rows joined to DIALOGS and keeps
 * only dialogs licensed for the session's current plant. fillDialogsPerEmployeeFunctionTable and
 * getDialogsForNewEmployeeFunction seed a function's dialogs from the lowest-ID other function
 * that already has rows: the first writes them, the second only returns them.
 */
package obvatia.dal.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.plant.EmployeeFunction;
import obvatia.bl.plant.EmployeeFunctionDialogs;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDEmployeeFunctionDialogs extends PersistenceDelegate<EmployeeFunctionDialogs> {
    
    /**
     * Source of the per-plant licensed dialog list that getCollection uses as its filter.
     */
    private ServerMgr serverMgr;
    
    public PDEmployeeFunctionDialogs() {
        // Five placeholders, bound by createOrStore in create mode as function ID, dialog ID,
        // selectable flag, system user and current time.
        CREATE = "insert into EMPLOYEEFUNCTIONDIALOG " +                  
                       "(EMPLOYEEFUNCTION_ID, DIALOG_ID, SELECTABLE, " +
                       "systemuser_id, timestamp) " +
                "values (" + getParams(5) + ")";
        
        // The key columns come last here, so createOrStore binds them after the three data values
        // when updating.
        STORE = "update EMPLOYEEFUNCTIONDIALOG " +
                  "set SELECTABLE = ?, systemuser_id = ?, timestamp = ? " +
                "where EMPLOYEEFUNCTION_ID = ? and DIALOG_ID = ? "; 
        
        // loadInfo binds the two keys and reads this result from column 3 onward, since columns 1
        // and 2 are the keys already held by the object.
        LOAD = "select EMPLOYEEFUNCTION_ID, DIALOG_ID, SELECTABLE, " +
                "systemuser_id, timestamp " + 
                "from EMPLOYEEFUNCTIONDIALOG " +
                "where EMPLOYEEFUNCTION_ID = ? and DIALOG_ID = ? ";
        
        REMOVE = "delete from EMPLOYEEFUNCTIONDIALOG where EMPLOYEEFUNCTION_ID = ? and DIALOG_ID = ?";
    }
    
    /**
     * Joins EMPLOYEEFUNCTIONDIALOG to DIALOGS, narrows the result by the selection criteria, and
     * returns only rows whose dialog is licensed for the plant of the session's current business
     * unit; each kept row's dialog is fully loaded through genericLoadInfo.
     */
    @Override
    public List<EmployeeFunctionDialogs> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection(); 
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<EmployeeFunctionDialogs> al = null;
        
        try {
            String sqlStatement = "SELECT EMPLOYEEFUNCTIONDIALOG.EMPLOYEEFUNCTION_ID, EMPLOYEEFUNCTIONDIALOG.DIALOG_ID, " +
                                  " EMPLOYEEFUNCTIONDIALOG.SELECTABLE, "  + 
                                  " EMPLOYEEFUNCTIONDIALOG.SYSTEMUSER_ID, EMPLOYEEFUNCTIONDIALOG.TIMESTAMP " + 
                                  " FROM EMPLOYEEFUNCTIONDIALOG, DIALOGS " +
                                  " WHERE EMPLOYEEFUNCTIONDIALOG.DIALOG_ID = DIALOGS.DIALOG_ID ";
            String sqlWhere = getSQLWhere(sc);
            // The criteria clause is appended with AND because the base query already has a WHERE
            // for the join; with no clause, all joined rows are read and nothing is bound.
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            
            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            // The fetch size only seeds the list's capacity; the list grows as rows are added.
            al = new ArrayList<EmployeeFunctionDialogs>(rs.getFetchSize());
            
            // только лицензированные диалоги для текущего завода
            List<Dialogs> licensedDialogs = serverMgr.getDialogsPerPlant(getSession().getCurrentBusinessUnit().getPlant().getID());
            
            EmployeeFunctionDialogs efd = null;
            int idx = -1;
            while (rs.next()) {
                // The column index restarts at 1 for every row; columns 3 to 5 are read only for
                // licensed rows, which is fine because each row is read by explicit index.
                idx = 1;
                efd = new EmployeeFunctionDialogs();
                efd.setEmployeeFunction(new EmployeeFunction(rs.getLong(idx++)));
                efd.setDialogs(new Dialogs(rs.getLong(idx++)));
                // проверяем на лицензированность диалога
                boolean bIsLicensed = false;
                // Linear scan of the licensed list for each row; with licensed IDs 4 and 7, a row
                // with dialog ID 7 is kept and one with dialog ID 5 is dropped without reading its
                // remaining columns.
                Iterator it = licensedDialogs.iterator();
                while (it.hasNext()) {
                    Dialogs d = (Dialogs)it.next();
                    if(d.getID() == efd.getDialogs().getID()) {
                        bIsLicensed = true;
                        break;                        
                    }
                }
                if (bIsLicensed) {
                    genericLoadInfo(efd.getDialogs());                    
                    
                    // SELECTABLE is stored as a Y/N string; any value other than Y, including
                    // null, becomes false.
                    efd.setSelectable("Y".equals(rs.getString(idx++)));
                    efd.setSystemUserID(rs.getLong(idx++));
                    efd.setTimestamp(rs.getTimestamp(idx++));
                    al.add(efd);
                }
            }
            
        } catch (Exception e) {
            // If the handler returns instead of throwing, the method returns the list built so
            // far, or null if the failure came before the list was created.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Fills an existing object from the single-row LOAD query; the caller must supply a statement
     * prepared from LOAD, and a missing row is reported by throwing an SQLException.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, EmployeeFunctionDialogs po) throws Exception {
        
        EmployeeFunctionDialogs efd = po;
        int idx = 1; 
        stmt.setLong(idx++, efd.getEmployeeFunction().getID());
        stmt.setLong(idx++, efd.getDialogs().getID());
        
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            
            idx = 3;
            efd.setSelectable("Y".equals(rs.getString(idx++)));
            efd.setSystemUserID(rs.getLong(idx++));
            efd.setTimestamp(rs.getTimestamp(idx++));
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Only the linked dialog gets further loading; the employee function is left as it is.
     */
    @Override
    public void loadDetails(EmployeeFunctionDialogs po) throws ServerArchipelException {
        EmployeeFunctionDialogs efd = po;            
        genericLoadInfo(efd.getDialogs());
    }

    /**
     * Shared by create and store: the insert binds the keys first, while the update binds them
     * last to match the WHERE clause of STORE. The returned ID is always 0 because the row is
     * identified by its composite key, not by a generated ID.
     */
    private long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
        long id = 0;
        EmployeeFunctionDialogs efd = (EmployeeFunctionDialogs)po;
        int idx = 1;
        if (createOperation) {
            stmt.setLong(idx++, efd.getEmployeeFunction().getID());
            stmt.setLong(idx++, efd.getDialogs().getID());
        }
        stmt.setString(idx++, efd.isSelectable() ? "Y" : "N");
        stmt.setLong(idx++, sysUserID);
        // The timestamp is the server's current local time, not a value taken from the object.
        stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
        
        if (!createOperation) {
            stmt.setLong(idx++, efd.getEmployeeFunction().getID());
            stmt.setLong(idx++ ,efd.getDialogs().getID());
        }
        
        int rows = stmt.executeUpdate();
        // An update that touches no rows means the key pair does not exist and is raised as an
        // SQLException; the insert's row count is not checked.
        if ( !createOperation && rows == 0 )
            throw new SQLException("", "", 1403); 
        return id;
    }
    
    @Override
    public long create(PreparedStatement stmt, EmployeeFunctionDialogs po, long sysUserID) throws Exception {        
        return createOrStore(stmt, po, sysUserID, true);        
    }

    @Override
    public void store(PreparedStatement stmt, EmployeeFunctionDialogs po, long sysUserID) throws Exception {        
        createOrStore(stmt, po, sysUserID, false);
    }

    /**
     * Maps selection-criteria property names to qualified columns. DIALOGCODE and DIALOG_ID
     * resolve to DIALOGS columns, which only work in queries that join DIALOGS, as getCollection
     * does; unknown names throw IllegalArgumentException.
     */
    @Override
    public String getDBColumnByProperty(String property) {
        if (property.equals("EMPLOYEEFUNCTION_ID")) {
            return "EMPLOYEEFUNCTIONDIALOG.EMPLOYEEFUNCTION_ID";
        } else if (property.equals("SELECTABLE")) {
            return "EMPLOYEEFUNCTIONDIALOG.SELECTABLE";
        } else if (property.equals("DIALOGCODE")) {
            return "DIALOGS.CODE";
        } else if (property.equals("DIALOG_ID")) {
            return "DIALOGS.DIALOG_ID";
        }

        throw new IllegalArgumentException("Wrong property : " + property + " in class PDEmployeeFunctionDialogs");
    }
    
    /**
     * заполнение таблицы EMPLOYEEFUNCTIONDIALOG исходя из логики :
     * 1 находим самую нижнюю ФУНКЦИЮ у которой есть запись в EMPLOYEEFUNCTIONDIALOG
     * 2 берем все диалоги этой ФУНКЦИИ и создаем запись для них для заданной ФУНКЦИИ
     * 
     *   Уже существующие записи пропускаются.
     * 
     * @throws ServerArchipelException 
     */
    public void fillDialogsPerEmployeeFunctionTable(long employeeFunctionID) throws ServerArchipelException {
        
        // A null result means no other function has any dialog rows, so nothing is inserted.
        List<Long> dialogs = getDialogIDsForNewEmployeeFunction(employeeFunctionID);            
        
        if (dialogs != null && !dialogs.isEmpty()) {
            for (Long id : dialogs) {
                EmployeeFunctionDialogs efd = new EmployeeFunctionDialogs();
                efd.setEmployeeFunction(new EmployeeFunction(employeeFunctionID));
                efd.setDialogs(new Dialogs(id));
                // Every copied dialog is made selectable, whatever its flag is on the source
                // function.
                efd.setSelectable(true);
                // A unique-constraint failure on one pair is swallowed so the loop goes on with
                // the remaining dialogs; any other exception propagates and stops the loop.
                try {
                    create(efd, false);
                } catch (UniqueConstrainedException e) {}
                            
            }
        }   
    }
    
    /**
     * Также, как и метод fillDialogsPerEmployeeFunctionTable (см. выше) находим самую нижнюю ФУНКЦИЮ у которой
     * есть записи в EMPLOYEEFUNCTIONDIALOG. Но! Записи для заданной ФУНКЦИИ НЕ создаются в БД.
     * 
     * Метод возвращает список записей таблицы EMPLOYEEFUNCTIONDIALOG или null, если диалогов нет
     *
     * @throws ServerArchipelException 
     */
    public List<EmployeeFunctionDialogs> getDialogsForNewEmployeeFunction(long employeeFunctionID) throws ServerArchipelException {

        List<Long> dialogs = getDialogIDsForNewEmployeeFunction(employeeFunctionID);  
        
        List<EmployeeFunctionDialogs> dlgs = null;
        
        if (dialogs != null && !dialogs.isEmpty()) {
            for (Long id : dialogs) {
                Dialogs d = new Dialogs(id);
                // Each dialog is loaded through genericLoadInfo so the returned objects carry
                // dialog details, whereas fillDialogsPerEmployeeFunctionTable stores only IDs.
                genericLoadInfo(d);
                EmployeeFunctionDialogs efd = new EmployeeFunctionDialogs();
                efd.setEmployeeFunction(new EmployeeFunction(employeeFunctionID));
                efd.setDialogs(d);
                efd.setSelectable(true);
                // The list is created lazily, so an empty ID list also yields null rather than an
                // empty list.
                if (dlgs == null) {
                    dlgs = new ArrayList<EmployeeFunctionDialogs>();
                }
                dlgs.add(efd);
            }
        }
        
        return dlgs;
    }
    
    /**
     * Returns the dialog IDs of the template function, or null when no other function has dialog
     * rows.
     */
    private static List<Long> getDialogIDsForNewEmployeeFunction(long employeeFunctionID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Long> dialogs = null;

        try {
            // MIN over every other function that has at least one dialog row picks the template;
            // if functions 3, 5 and 9 have rows and 3 is requested, the template is 5.
            String sqlStatement = " select min(e.employeefunction_id) from employeefunction e where e.employeefunction_id <> ? and"
                                + "        exists (select d.dialog_id from employeefunctiondialog d                where d.employeefunction_id = e.employeefunction_id) ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, employeeFunctionID);

            rs = stmt.executeQuery();
            // An aggregate without GROUP BY returns one row even when nothing matches, with a null
            // MIN, hence the wasNull check.
            if (rs.next()) {
                long id = rs.getLong(1);
                if (rs.wasNull()) {
                    id = -1;
                }

                // Only positive IDs count as a template, so the -1 marker for no match fails this
                // test.
                if (id > 0) {
                    // The first result set and statement are closed before the variables are
                    // reused, since the finally block only closes the last pair.
                    DbUtils.close(rs, stmt);

                    sqlStatement = " select d.dialog_id from employeefunctiondialog d where d.employeefunction_id = ? ";

                    stmt = con.prepareStatement(sqlStatement);
                    stmt.setLong(1, id);
                    
                    rs = stmt.executeQuery();
                    
                    dialogs = new ArrayList<Long>();
                    
                    while (rs.next()) {
                        dialogs.add(rs.getLong(1));
                    }
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return dialogs;
    }
}
