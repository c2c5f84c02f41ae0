/*
 * Sets up database rows and server caches for the delivery tests, and runs a plant process the way
 * the scheduler would. Rows go in through inTransaction with SQL that inserts only when a row is
 * missing, so tests sharing a database can call the helpers repeatedly. status and stays then
 * reload the ApplicationAccessMgr caches so the server sees the new rows. runPlantProcess stores
 * the process rows, loads the PlantProcess through PDPlantProcess and runs a TaskScheduledProcess
 * inside a nested session of its own. Any exception the task recorded is rethrown to the test.
 */
package obvatia.bl.delivery;

import obvatia.AbsServerTestBase;
import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.bl.session.TaskScheduledProcess;
import obvatia.dal.applicationaccess.PDPlantProcess;
import obvatia.dal.plant.PDPlant;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;

/**
 * Data of the delivery tests (IDs 700000-799999): a plant with its business unit, workstation
 * and a customer (department, distribution point) per plant, and the run of a plant process as the
 * scheduler's TaskScheduledProcess runs it, in a session of its own.
 */
public abstract class DeliveryTestData extends AbsServerTestBase {

    /** Plant, business unit, workstation, customer, department and distribution point, all with the ID. */
    protected static void createPlantAndCustomer(long id) throws Exception {
        inTransaction(con -> {
            // Only the plant row is checked. If it exists, the whole set is taken as present, so a
            // second call with the same ID inserts nothing and hits no duplicate keys.
            if (con.createStatement().executeQuery("select 1 from PLANT where PLANT_ID = " + id).next()) {
                return null;
            }
            // Every placeholder, whether a key or a reference, gets the same id. With id 700040,
            // the plant code is P700040, and the customer number, its default business unit and
            // the department's customer are all 700040.
            String[] sql = {
                "insert into LANGUAGES (LANGUAGE_ID, CODE) values (?, 'EN')",
                "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, TIMEZONEHRSDIFF) values (?, 'P'||?, 'Plant', ?, 0)",
                "insert into BUSINESSUNIT (BUSINESSUNIT_ID, PLANT_ID, CODE, DESCRIPTION) values (?, ?, 'B'||?, 'Unit')",
                "insert into WORKSTATION (WORKSTATION_ID, PLANT_ID, BUSINESSUNIT_ID, CODE) values (?, ?, ?, 'W'||?)",
                "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, CURRENCY_ID) values (?, ?, 'Customer', ?, ?)",
                "insert into PRODUCT (PRODUCT_ID, CODE) values (?, 'PR'||?)",
                "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (?, ?, 1, 'Dept')",
                "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION) values (?, ?, 1, 'DP')" };
            for (String s : sql) {
                try (var st = con.prepareStatement(s)) {
                    // The placeholder count comes from the driver's metadata, so statements with
                    // one to four placeholders share this binding loop.
                    for (int i = 1; i <= st.getParameterMetaData().getParameterCount(); i++) {
                        st.setLong(i, id);
                    }
                    st.executeUpdate();
                }
            }
            return null;
        });
    }

    /** Starts a nested session of the plant's workstation (language EN), as a client's; end it with ServerSessionMgr.endNestedSession(). */
    protected static Session startSession(long plantID) {
        // The entities are built in memory with the plant ID as their ID and with the same codes
        // that createPlantAndCustomer stores; nothing is read from the database.
        Plant plant = new Plant(plantID);
        plant.setCode("P" + plantID);
        BusinessUnit bu = new BusinessUnit(plantID);
        bu.setCode("B" + plantID);
        bu.setPlant(plant);
        Language language = new Language(plantID);
        language.setCode("EN");
        Session session = context.getBean(ServerSessionMgr.class).createDummySession(plant);
        session.updateCurrentLanguage(language);
        session.setBusinessUnit(bu);
        Workstation workstation = new Workstation(plantID);
        workstation.setCode("W" + plantID);
        session.setWorkstation(workstation);
        ServerSessionMgr.startNestedSession(session);
        return session;
    }

    /** The ID of the status of the type with the code (stored with the ID when missing: one that other tests made keeps its ID), in the server's cache. */
    protected static long status(String type, String code, long id) throws Exception {
        long statusID = inTransaction(con -> {
            // The type and code are pasted into the SQL text, so they must contain no quote
            // characters.
            String key = "STATUSTYPE = '" + type + "' and CODE = '" + code + "'";
            // The row is inserted only when no row has this type and code, so an existing status
            // keeps its own ID and the given id goes unused.
            con.createStatement().executeUpdate("insert into STATUS (STATUS_ID, CODE, STATUSTYPE) select " + id + ", '" + code + "', '" + type + "' from DUAL"
                    + " where not exists (select 1 from STATUS where " + key + ")");
            // min chooses the lowest ID when several rows share the type and code.
            var rs = con.createStatement().executeQuery("select min(STATUS_ID) from STATUS where " + key);
            rs.next();
            return rs.getLong(1);
        });
        // the server's cache of statuses, as its start fills it
        context.getBean(ApplicationAccessMgr.class).createOrUpdateStatusesList();
        return statusID;
    }

    /** Stores the stays (type, number, ID triples) when missing and reloads the server's cache of stays; the ID of the last one. */
    protected static long stays(long... typeNumberID) throws Exception {
        long last = inTransaction(con -> {
            long id = 0;
            // The varargs are read as triples of type, number and ID. With no arguments the loop
            // is skipped and 0 is returned. A length not divisible by three throws
            // ArrayIndexOutOfBoundsException on the last partial triple.
            for (int i = 0; i < typeNumberID.length; i += 3) {
                String key = "STAYTYPE = " + typeNumberID[i] + " and STAYNR = " + typeNumberID[i + 1];
                con.createStatement().executeUpdate("insert into STAY (STAY_ID, STAYTYPE, STAYNR) select " + typeNumberID[i + 2] + ", " + typeNumberID[i] + ", "
                        + typeNumberID[i + 1] + " from DUAL where not exists (select 1 from STAY where " + key + ")");
                var rs = con.createStatement().executeQuery("select min(STAY_ID) from STAY where " + key);
                rs.next();
                // Each pass overwrites id, so only the last triple's ID is returned.
                id = rs.getLong(1);
            }
            return id;
        });
        // The reload runs after the transaction has returned, so the cache is built from the
        // stored rows.
        context.getBean(ApplicationAccessMgr.class).createOrUpdateStaysList();
        return last;
    }

    /** Sets the plant's system setting in the settings cache, as the settings dialog does (data type S, I, B ...). */
    protected static void setting(long plantID, String name, String dataType, String value) {
        SystemSetting ss = new SystemSetting();
        ss.setPlant(new Plant(plantID));
        ss.setName(name);
        ss.setDataType(dataType);
        ss.setValue(value);
        context.getBean(SystemSettingsAndModulesMgr.class).updateSystemSettingsList(ss);
    }

    /** Runs the process (PROCESS_ID) for the plant as the scheduler does; the plant process, as it ended. */
    protected static PlantProcess runPlantProcess(long plantProcessID, long processID, long plantID) throws Exception {
        registerAppServer();
        inTransaction(con -> {
            // merge with key inserts or updates. Running the same process twice, as the export
            // test does, therefore rewrites these rows instead of failing.
            con.createStatement().executeUpdate("merge into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE) key (PROCESS_ID) values (" + processID + ", 'Process " + processID + "', 'Process" + processID + "', 'Y')");
            con.createStatement().executeUpdate("merge into APPSERVERCLUSTER (APPSERVERCLUSTER_ID, CODE) key (APPSERVERCLUSTER_ID) values (700000, 'DELIVERY')");
            // The plant process refers to the cluster merged just above and is stored as active.
            con.createStatement().executeUpdate("merge into PLANTPROCESS (PLANTPROCESS_ID, PROCESS_ID, PLANT_ID, APPSERVERCLUSTER_ID, ACTIVE, STATUS, FREQUENCY,"
                    + " MODIFICATIONTIMESTAMP, SYSTEMUSER_ID) key (PLANTPROCESS_ID) values (" + plantProcessID + ", " + processID + ", " + plantID
                    + ", 700000, 'Y', 0, 1, current_timestamp, 1)");
            return null;
        });
        PlantProcess plantProcess = inTransaction(con -> {
            SelectionCriteria sc = new SelectionCriteria();
            sc.addEqualCondition("plant", plantID);
            sc.addEqualCondition("process", processID);
            // The match is by plant and process, not by plantProcessID. get(0) takes the first
            // match and throws IndexOutOfBoundsException when there is none.
            PlantProcess loaded = context.getBean(PDPlantProcess.class).getCollection(sc).get(0);
            // The plant's details are loaded in the same transaction as the plant process.
            context.getBean(PDPlant.class).loadInfo(loaded.getPlant());
            return loaded;
        });
        // as the load balancer's ProcessExecutor: a session of the run, the plant's first business unit
        TaskScheduledProcess task = new TaskScheduledProcess(plantProcess, null) {
            @Override
            public void run() {
                Session session = createSessionForProcessExecution();
                ServerSessionMgr.startNestedSession(session);
                try {
                    setBusinessUnitForProcess(session);
                    super.run();
                } catch (Exception e) {
                    // Anything thrown by setBusinessUnitForProcess or super.run leaves task.run()
                    // as an IllegalStateException.
                    throw new IllegalStateException(e);
                } finally {
                    ServerSessionMgr.endNestedSession();
                }
            }
        };
        // The task runs synchronously on the test thread, so its effects are visible as soon as it
        // returns.
        task.run();
        // Failures the task records instead of throwing are rethrown here, so they still fail the
        // test.
        if (task.getGeneratedException() != null) {
            throw task.getGeneratedException();
        }
        return plantProcess;
    }
}
