/*
 * Checks that running the correction of a consistency check that has no correction SQL sets that
 * check's STATUS to ERROR. The test writes the check row, builds a DBToolOracle from the server
 * manager's own settings, and calls doCheck on that single ID with the correction flag set.
 */
package obvatia.dal.session;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

import obvatia.AbsServerTestBase;
import obvatia.bl.ServerMgr;
import obvatia.callback.CallbackObject;
import obvatia.util.PropertiesChecked;

/** The database consistency checks of the server window, run by the server's database tool on its database. */
class DBToolTest extends AbsServerTestBase {

    @Test
    void correctionRunOfACheckWithoutCorrectionSqlRecordsError() throws Exception {
        // A merge keyed on the ID updates the row when it already exists, so rerunning the test
        // against the same database does not fail on a duplicate key.
        inTransaction(con -> con.createStatement().executeUpdate("merge into DBCONSISTENCYCHECK (DBCONSISTENCYCHECK_ID, DESCRIPTION, CHECKSQL, CORRECTIONSQL, STATUS)"
                + " key (DBCONSISTENCYCHECK_ID) values (4994001, 'Check without correction', 'select 1 from dual', null, null)"));
        // the tool as ServerMgr.createDBTool makes it from the server's settings (the password as the start decrypts it)
        PropertiesChecked prop = (PropertiesChecked) ReflectionTestUtils.getField((Object) AopTestUtils.getUltimateTargetObject(context.getBean(ServerMgr.class)), "prop");
        DBTool dbTool = new DBToolOracle(prop.getProperty("DBSID", "N/A", false), prop.getProperty("DBUser", true), context.getEnvironment().getProperty("DBPassword"), prop, null);

        // The ID array limits the run to this one check, and the third argument true asks for the
        // correction run rather than the check alone.
        dbTool.doCheck(new CallbackObject(), new long[] {4994001}, true);

        assertEquals(1, count("select count(*) from DBCONSISTENCYCHECK where DBCONSISTENCYCHECK_ID = 4994001 and STATUS = 'ERROR'"));
    }
}
