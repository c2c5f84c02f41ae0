package obvatia.dal.garment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import obvatia.AbsServerTestBase;
import obvatia.bl.scan.ScanTestSession;
import obvatia.bl.session.ServerSessionMgr;

import org.junit.jupiter.api.Test;

/** The plant process 69: the data warehouse's staging tables imported, each only when written since the last run. */
class ImportDWProcessTest extends AbsServerTestBase {

    @Test
    void contactPersonsWrittenSinceTheLastRunAreUpdated() throws Exception {
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                var st = con.createStatement();
                // only the contact persons' table is newer than the last run
                st.execute("delete from OUT_TRANSFER_CONTROL");
                st.execute("insert into OUT_TRANSFER_CONTROL (TRANSFER_TABLE, LATEST_TIMESTAMP) values ('OUT_RENAME', current_timestamp),"
                        + " ('OUT_WEARERS', TIMESTAMP '2000-01-01 00:00:00'), ('OUT_IOHEAD', TIMESTAMP '2000-01-01 00:00:00'),"
                        + " ('OUT_IOLINES', TIMESTAMP '2000-01-01 00:00:00'), ('OUT_IOSJABL', TIMESTAMP '2000-01-01 00:00:00'),"
                        + " ('OUT_INTDELIV', TIMESTAMP '2000-01-01 00:00:00')");
                st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID) values (800200, 800200, 'DW customer', 800000)");
                st.execute("insert into CONTACTPERSON (CONTACTPERSON_ID, CUSTOMER_ID, CONTACTPERSONNUMBER, NAME, INVOICECONTACTPERSON) values"
                        + " (800200, 800200, 30, 'Old name', 'N'), (800201, 800200, 7, 'Other', 'N')");
                // contact 30 is the invoice contact; contact 99 is not known
                st.execute("insert into OUT_RENAME (CUSTOMER_NUMBER, CONTACT_ID, CONTACTPERSON_NAME, PHONE, TIMESTAMP) values"
                        + " (800200, 30, 'New name', '0123', current_timestamp), (800200, 99, 'Nobody', null, current_timestamp),"
                        + " (800200, 7, 'Old row', null, TIMESTAMP '2000-01-01 00:00:00')");
                st.execute("insert into OUT_WEARERS (CUSTOMER_NUMBER, WEARER_NUMBER, NAME, SEX, TIMESTAMP) values (800200, 1, 'Skipped wearer', 'M', current_timestamp)");

                // run by the scheduler; the process's last run was 2020
                ScanTestSession.runPlantProcess(con, 870069, 69, "'2020-01-01 00:00:00'");

                var rs = st.executeQuery("select NAME, PHONE, INVOICECONTACTPERSON from CONTACTPERSON where CONTACTPERSON_ID in (800200, 800201) order by 1");
                rs.next();
                assertEquals("New name", rs.getString(1));
                assertEquals("0123", rs.getString(2));
                assertEquals("Y", rs.getString(3));
                // a row older than the last run is left out
                rs.next();
                assertEquals("Other", rs.getString(1));
                // the wearers' table was not written since the last run: its rows are not imported
                rs = st.executeQuery("select count(*) from WEARER where CUSTOMER_ID = 800200");
                rs.next();
                assertEquals(0, rs.getInt(1));
            } finally {
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }

    @Test
    void newWearerWrittenSinceTheLastRunIsAdded() throws Exception {
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                var st = con.createStatement();
                String old = "TIMESTAMP '2000-01-01 00:00:00'";
                st.execute("delete from OUT_TRANSFER_CONTROL");
                st.execute("insert into OUT_TRANSFER_CONTROL (TRANSFER_TABLE, LATEST_TIMESTAMP) values ('OUT_WEARERS', current_timestamp), ('OUT_RENAME', " + old
                        + "), ('OUT_IOHEAD', " + old + "), ('OUT_IOLINES', " + old + "), ('OUT_IOSJABL', " + old + "), ('OUT_INTDELIV', " + old + ")");
                st.execute("insert into GENDER (GENDER_ID, CODE) select 940000, 'M' from DUAL where not exists (select 1 from GENDER where CODE = 'M')");
                st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID) values (940000, 940000, 'DW wearers', 800000)");
                st.execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER) values (940000, 940000, 3)");
                st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER) values (940000, 940000, 1)");
                // wearer 13 is known already: it is updated, not added again
                st.execute("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME) values (4430000, 940000, 13, 'U43 old')");
                st.execute("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER) values (4430000, 4430000, 1)");
                st.execute("insert into OUT_WEARERS (CUSTOMER_NUMBER, WEARER_NUMBER, NAME, SEX, DEPARTMENT_NUMBER, TIMESTAMP) values (940000, 12, 'Dw Wearer', 'M', 3, current_timestamp),"
                        + " (940000, 13, 'U43 new', 'M', 3, current_timestamp)");

                ScanTestSession.runPlantProcess(con, 940069, 69, "'2020-01-01 00:00:00'");

                var rs = st.executeQuery("select W.FULLNAME, W.SEARCHNAME, WE.DISTRIBUTIONPOINT_ID from WEARER W join WEAREREMPLOYMENT WE on WE.WEARER_ID = W.WEARER_ID"
                        + " where W.CUSTOMER_ID = 940000 and W.WEARERNUMBER = 12");
                org.junit.jupiter.api.Assertions.assertTrue(rs.next());
                assertEquals("Dw Wearer", rs.getString(1));
                assertEquals("DW WEARER", rs.getString(2));
                assertEquals(940000, rs.getLong(3));
                rs = st.executeQuery("select listagg(WEARER_ID || ' ' || FULLNAME, ',') from WEARER where CUSTOMER_ID = 940000 and WEARERNUMBER = 13");
                rs.next();
                assertEquals("4430000 U43 new", rs.getString(1));
            } finally {
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }

    @Test
    void deliveryNoteOfAnUnknownCustomerIsRefusedAndTheRunEnds() throws Exception {
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                var st = con.createStatement();
                String old = "TIMESTAMP '2000-01-01 00:00:00'";
                st.execute("delete from OUT_TRANSFER_CONTROL");
                st.execute("insert into OUT_TRANSFER_CONTROL (TRANSFER_TABLE, LATEST_TIMESTAMP) values ('OUT_INTDELIV', current_timestamp), ('OUT_RENAME', " + old
                        + "), ('OUT_IOHEAD', " + old + "), ('OUT_IOLINES', " + old + "), ('OUT_IOSJABL', " + old + "), ('OUT_WEARERS', " + old + ")");
                st.execute("insert into OUT_INTDELIV (SHIPMENTLIST_NUMBER, CUSTOMER_NUMBER, DEPARTMENT_NUMBER, PRODUCT_NUMBER, DELIVERY_YEAR, DELIVERY_WEEK,"
                        + " DELIVERY_DAY, DELIVERED_AMOUNT, TIMESTAMP) values ('SL940', 940099, 1, 'P940', 2026, 10, 1, 4, current_timestamp)");
                ScanTestSession.status(con, "PN", "10");
                // the note is looked up by the legacy numbers of customer and department; no customer has it: an error line, no note
                ScanTestSession.runPlantProcess(con, 940070, 69, "'2020-01-01 00:00:00'");
                var rs = st.executeQuery("select count(*) from PACKINGNOTE where REFERENCENUMBER = 'SL940'");
                rs.next();
                assertEquals(0, rs.getInt(1));
            } finally {
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }
}
