/*
 * Builds the fixture that the scan, bundle and UHF tests share. It creates plant, business unit
 * and workstation rows with the id 800000, plus a session whose objects point at them, and pushes
 * that session as the nested session of the calling thread. Callers pair start with
 * ServerSessionMgr.endNestedSession in a finally block. The status and stay helpers insert a row
 * only when it is missing, and they reload the ApplicationAccessMgr caches only after an insert
 * really happened, so repeated calls return the same id. runPlantProcess stores a chain of process
 * rows and hands the loaded plant process to the scheduler's runner.
 */
package obvatia.bl.scan;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.bl.session.TaskScheduledProcess;
import obvatia.dal.applicationaccess.PDPlantProcess;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.sql.Connection;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.test.util.ReflectionTestUtils;

/**
 * The plant 800000, its business unit 800000 and workstation 800000 (stored once) and a session of
 * that workstation (language 1, EN), which the garment and scan jobs work in as a client's session does.
 */
public final class ScanTestSession {

    /**
     * Serves at once as the plant, business unit and workstation id; the tests use it in their own
     * inserts too.
     */
    public static final long ID = 800000;
    /**
     * Becomes true after the first start in this JVM, so later calls skip the three inserts
     * instead of storing the same ids again.
     */
    private static boolean stored;

    private ScanTestSession() {
    }

    /** Starts a nested session of the workstation on the thread; end it with ServerSessionMgr.endNestedSession(). */
    public static Session start(Connection con) throws Exception {
        if (!stored) {
            con.createStatement().execute("insert into PLANT (PLANT_ID, CODE, NAME) values (800000, 'GS', 'Garment scan plant')");
            con.createStatement().execute("insert into BUSINESSUNIT (BUSINESSUNIT_ID, PLANT_ID, CODE) values (800000, 800000, 'GS')");
            con.createStatement().execute("insert into WORKSTATION (WORKSTATION_ID, CODE, PLANT_ID, BUSINESSUNIT_ID) values (800000, 'GS-WS', 800000, 800000)");
            stored = true;
        }
        // These objects are built in memory from the id and a code only; they are not read back
        // from the rows, so their codes must match the ones inserted above.
        Plant plant = new Plant(ID);
        plant.setCode("GS");
        BusinessUnit bu = new BusinessUnit(ID);
        bu.setCode("GS");
        bu.setPlant(plant);
        Workstation ws = new Workstation(ID);
        ws.setCode("GS-WS");
        // The dummy session starts with only the plant. Language, business unit and workstation
        // are set before the session is started, so code running under it sees all four.
        Session session = Main.getBean(ServerSessionMgr.class).createDummySession(plant);
        Language language = new Language(1);
        language.setCode("EN");
        session.updateCurrentLanguage(language);
        session.setBusinessUnit(bu);
        session.setWorkstation(ws);
        // From here on the session is the current one of this thread until endNestedSession is
        // called.
        ServerSessionMgr.startNestedSession(session);
        return session;
    }

    /** Sets the system setting of the plant in the settings cache, as the settings dialog does (data type S, I, B ...). */
    public static void setting(String name, String dataType, String value) {
        SystemSettingsAndModulesMgr mgr = Main.getBean(SystemSettingsAndModulesMgr.class);
        // The settings map may not exist yet when nothing loaded it. The check reads the field
        // through reflection, and the lock on the class keeps two callers from each creating a map
        // and one dropping the other's entries.
        synchronized (ScanTestSession.class) {
            if (ReflectionTestUtils.getField(mgr, "systemSettingsHT") == null) {
                mgr.setSystemSettingsHT(new ConcurrentHashMap<>());
            }
        }
        // The setting is tied to plant 800000 by id only. updateSystemSettingsList puts it in the
        // manager's cache, where code running under the test session finds it.
        SystemSetting ss = new SystemSetting();
        ss.setPlant(new Plant(ID));
        ss.setName(name);
        ss.setDataType(dataType);
        ss.setValue(value);
        mgr.updateSystemSettingsList(ss);
    }

    /** The id of the status of the type and code (stored when missing) in the server's cache of statuses. */
    public static long status(Connection con, String type, String code) throws Exception {
        // The new id is the highest id in the 800900..800999 band plus one, or 800901 when the
        // band is empty, since nvl turns the null max into 800900. For example, with 800901 and
        // 800902 present the next id is 800903. The not-exists guard makes the insert add nothing
        // for a type and code already stored.
        return cached(con, "insert into STATUS (STATUS_ID, STATUSTYPE, CODE) select nvl((select max(STATUS_ID) from STATUS where STATUS_ID between 800900 and 800999), 800900) + 1, '" + type + "', '" + code
                + "' from DUAL where not exists (select 1 from STATUS where STATUSTYPE = '" + type + "' and CODE = '" + code + "')",
                "select STATUS_ID from STATUS where STATUSTYPE = '" + type + "' and CODE = '" + code + "'");
    }

    /** The id of the stay of the type and number (stored when missing) in the server's cache of stays. */
    public static long stay(Connection con, int type, int nr) throws Exception {
        // Works the same way as status, taking ids from the same band but in the STAY table and
        // keyed by type and number; for example, stay(con, 1, 20) returns the same id on every
        // call.
        return cached(con, "insert into STAY (STAY_ID, STAYTYPE, STAYNR) select nvl((select max(STAY_ID) from STAY where STAY_ID between 800900 and 800999), 800900) + 1, " + type + ", " + nr
                + " from DUAL where not exists (select 1 from STAY where STAYTYPE = " + type + " and STAYNR = " + nr + ")",
                "select STAY_ID from STAY where STAYTYPE = " + type + " and STAYNR = " + nr);
    }

    /** Stores the plant process of plant 800000 (its process when missing) and runs it as the scheduler's task does, in the current session. */
    public static void runPlantProcess(Connection con, long id, int processID, String lastRun) throws Exception {
        // The process and the application server cluster 870000 are inserted only when missing, so
        // several tests can share them. The plant process row is inserted unconditionally, so each
        // call needs an unused id. lastRun is spliced in as SQL text and must be a valid SQL
        // expression.
        con.createStatement().execute("insert into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE) select " + processID + ", 'Process " + processID
                + "', 'Process" + processID + "', 'Y' from DUAL where not exists (select 1 from PROCESS where PROCESS_ID = " + processID + ")");
        con.createStatement().execute("insert into APPSERVERCLUSTER (APPSERVERCLUSTER_ID, CODE) select 870000, 'GS' from DUAL where not exists"
                + " (select 1 from APPSERVERCLUSTER where APPSERVERCLUSTER_ID = 870000)");
        con.createStatement().execute("insert into PLANTPROCESS (PLANTPROCESS_ID, PROCESS_ID, PLANT_ID, ACTIVE, STATUS, FREQUENCY, LASTRUN, APPSERVERCLUSTER_ID,"
                + " MODIFICATIONTIMESTAMP) values (" + id + ", " + processID + ", " + ID + ", 'Y', 0, '15', " + lastRun + ", 870000, current_timestamp)");
        obvatia.AbsServerTestBase.registerAppServer();
        // The plant process is loaded back by plant and process through the data access bean, so
        // the runner gets the object the data layer builds. get(0) relies on the row inserted
        // above being found.
        obvatia.util.SelectionCriteria sc = new obvatia.util.SelectionCriteria();
        sc.addEqualCondition("plant", ID);
        sc.addEqualCondition("process", (long) processID);
        Main.getBean(TaskScheduledProcess.Runner.class).run(Main.getBean(PDPlantProcess.class).getCollection(sc).get(0), false, null);
    }

    /**
     * executeUpdate returns the number of rows inserted; 0 means the row already existed, and the
     * caches are left untouched. Both the status list and the stay list are rebuilt after any
     * insert, because this one helper serves both tables.
     */
    private static long cached(Connection con, String insert, String select) throws Exception {
        if (con.createStatement().executeUpdate(insert) > 0) {
            ApplicationAccessMgr mgr = Main.getBean(ApplicationAccessMgr.class);
            mgr.createOrUpdateStatusesList();
            mgr.createOrUpdateStaysList();
        }
        // The select runs on the same connection as the insert, so it finds either the row just
        // inserted or the one that was already there. For that reason rs.next() is not checked.
        var rs = con.createStatement().executeQuery(select);
        rs.next();
        return rs.getLong(1);
    }
}
