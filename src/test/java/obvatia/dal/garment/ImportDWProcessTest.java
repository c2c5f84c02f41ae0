/*
 * Runs plant process 69 against seeded staging tables and checks what it writes into the plant's
 * own tables. Each test empties OUT_TRANSFER_CONTROL and gives every staging table a latest
 * timestamp: current for the tables under test, the year 2000 for the rest. The process then runs
 * with a last run in 2020, so only tables written since then are taken up. Within such a table,
 * rows stamped before the last run are skipped too. Each test works in one transaction under a
 * test scan session that its finally block ends, and reads results through SQL on the same
 * connection.
 */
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
                // Emptying the control table first makes these six rows the only timestamps the
                // run compares with its last run; only OUT_RENAME is after 2020.
                st.execute("insert into OUT_TRANSFER_CONTROL (TRANSFER_TABLE, LATEST_TIMESTAMP) values ('OUT_RENAME', current_timestamp),"
                        + " ('OUT_WEARERS', TIMESTAMP '2000-01-01 00:00:00'), ('OUT_IOHEAD', TIMESTAMP '2000-01-01 00:00:00'),"
                        + " ('OUT_IOLINES', TIMESTAMP '2000-01-01 00:00:00'), ('OUT_IOSJABL', TIMESTAMP '2000-01-01 00:00:00'),"
                        + " ('OUT_INTDELIV', TIMESTAMP '2000-01-01 00:00:00')");
                // The staging rows find this customer by number 800200; its two contacts have
                // numbers 30 and 7 and both start with INVOICECONTACTPERSON 'N'.
                st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID) values (800200, 800200, 'DW customer', 800000)");
                st.execute("insert into CONTACTPERSON (CONTACTPERSON_ID, CUSTOMER_ID, CONTACTPERSONNUMBER, NAME, INVOICECONTACTPERSON) values"
                        + " (800200, 800200, 30, 'Old name', 'N'), (800201, 800200, 7, 'Other', 'N')");
                // contact 30 is the invoice contact; contact 99 is not known
                st.execute("insert into OUT_RENAME (CUSTOMER_NUMBER, CONTACT_ID, CONTACTPERSON_NAME, PHONE, TIMESTAMP) values"
                        + " (800200, 30, 'New name', '0123', current_timestamp), (800200, 99, 'Nobody', null, current_timestamp),"
                        + " (800200, 7, 'Old row', null, TIMESTAMP '2000-01-01 00:00:00')");
                // This wearer row is current, yet it must not be imported, because its table's
                // control timestamp is from 2000.
                st.execute("insert into OUT_WEARERS (CUSTOMER_NUMBER, WEARER_NUMBER, NAME, SEX, TIMESTAMP) values (800200, 1, 'Skipped wearer', 'M', current_timestamp)");

                // run by the scheduler; the process's last run was 2020
                ScanTestSession.runPlantProcess(con, 870069, 69, "'2020-01-01 00:00:00'");

                // Ordering by name puts "New name" before "Other", so the first row read is
                // contact 30 and the second is contact 7.
                var rs = st.executeQuery("select NAME, PHONE, INVOICECONTACTPERSON from CONTACTPERSON where CONTACTPERSON_ID in (800200, 800201) order by 1");
                rs.next();
                assertEquals("New name", rs.getString(1));
                assertEquals("0123", rs.getString(2));
                // The name, the phone and the invoice contact flag of contact 30 were all replaced
                // from its current staging row.
                assertEquals("Y", rs.getString(3));
                // a row older than the last run is left out
                rs.next();
                // Contact 7's staging row is dated 2000, before the 2020 last run, so its name
                // "Old row" is not applied.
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
                // A literal for a time long before the last run, reused for every control row that
                // must be skipped.
                String old = "TIMESTAMP '2000-01-01 00:00:00'";
                st.execute("delete from OUT_TRANSFER_CONTROL");
                // Only OUT_WEARERS is current this time, so only the wearers are imported.
                st.execute("insert into OUT_TRANSFER_CONTROL (TRANSFER_TABLE, LATEST_TIMESTAMP) values ('OUT_WEARERS', current_timestamp), ('OUT_RENAME', " + old
                        + "), ('OUT_IOHEAD', " + old + "), ('OUT_IOLINES', " + old + "), ('OUT_IOSJABL', " + old + "), ('OUT_INTDELIV', " + old + ")");
                // Adds gender code M only when none exists, so the statement works whether or not
                // the database already holds it; the staging rows name the sex by that code.
                st.execute("insert into GENDER (GENDER_ID, CODE) select 940000, 'M' from DUAL where not exists (select 1 from GENDER where CODE = 'M')");
                st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID) values (940000, 940000, 'DW wearers', 800000)");
                // Department number 3, with its single distribution point 1, is what the staging
                // rows' DEPARTMENT_NUMBER 3 refers to.
                st.execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER) values (940000, 940000, 3)");
                st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER) values (940000, 940000, 1)");
                // wearer 13 is known already: it is updated, not added again
                st.execute("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME) values (4430000, 940000, 13, 'U43 old')");
                st.execute("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER) values (4430000, 4430000, 1)");
                // Both staging rows are current and for department 3; wearer 12 is new to customer
                // 940000, while wearer 13 exists already.
                st.execute("insert into OUT_WEARERS (CUSTOMER_NUMBER, WEARER_NUMBER, NAME, SEX, DEPARTMENT_NUMBER, TIMESTAMP) values (940000, 12, 'Dw Wearer', 'M', 3, current_timestamp),"
                        + " (940000, 13, 'U43 new', 'M', 3, current_timestamp)");

                ScanTestSession.runPlantProcess(con, 940069, 69, "'2020-01-01 00:00:00'");

                // The join on WEAREREMPLOYMENT shows that the new wearer also got an employment,
                // whose distribution point is checked below.
                var rs = st.executeQuery("select W.FULLNAME, W.SEARCHNAME, WE.DISTRIBUTIONPOINT_ID from WEARER W join WEAREREMPLOYMENT WE on WE.WEARER_ID = W.WEARER_ID"
                        + " where W.CUSTOMER_ID = 940000 and W.WEARERNUMBER = 12");
                org.junit.jupiter.api.Assertions.assertTrue(rs.next());
                assertEquals("Dw Wearer", rs.getString(1));
                // The search name is the full name in upper case: "Dw Wearer" gives "DW WEARER".
                assertEquals("DW WEARER", rs.getString(2));
                // 940000 is the only distribution point of department 3, which the staging row
                // named.
                assertEquals(940000, rs.getLong(3));
                // listagg folds every wearer 13 of the customer into one string, so a duplicate
                // added by the import would show as a second entry. A single "4430000 U43 new"
                // proves the existing row kept its id and took the new name.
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
                // Only OUT_INTDELIV is current, so the run takes up the delivery staging rows
                // alone.
                st.execute("insert into OUT_TRANSFER_CONTROL (TRANSFER_TABLE, LATEST_TIMESTAMP) values ('OUT_INTDELIV', current_timestamp), ('OUT_RENAME', " + old
                        + "), ('OUT_IOHEAD', " + old + "), ('OUT_IOLINES', " + old + "), ('OUT_IOSJABL', " + old + "), ('OUT_WEARERS', " + old + ")");
                // No customer with number 940099 is created here, so the lookup of this row's
                // customer finds none.
                st.execute("insert into OUT_INTDELIV (SHIPMENTLIST_NUMBER, CUSTOMER_NUMBER, DEPARTMENT_NUMBER, PRODUCT_NUMBER, DELIVERY_YEAR, DELIVERY_WEEK,"
                        + " DELIVERY_DAY, DELIVERED_AMOUNT, TIMESTAMP) values ('SL940', 940099, 1, 'P940', 2026, 10, 1, 4, current_timestamp)");
                ScanTestSession.status(con, "PN", "10");
                // the note is looked up by the legacy numbers of customer and department; no customer has it: an error line, no note
                ScanTestSession.runPlantProcess(con, 940070, 69, "'2020-01-01 00:00:00'");
                // A count of 0 for the shipment list's reference number shows that no packing note
                // was written for the refused row.
                var rs = st.executeQuery("select count(*) from PACKINGNOTE where REFERENCENUMBER = 'SL940'");
                rs.next();
                assertEquals(0, rs.getInt(1));
            } finally {
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }

    @Test
    void newOrdersAreStoredWithTheirLinesAndEmblems() throws Exception {
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                var st = con.createStatement();
                String old = "TIMESTAMP '2000-01-01 00:00:00'";
                st.execute("delete from OUT_TRANSFER_CONTROL");
                // The order head, line and emblem tables are all current, so orders, their lines
                // and their emblem links are imported in one run.
                st.execute("insert into OUT_TRANSFER_CONTROL (TRANSFER_TABLE, LATEST_TIMESTAMP) values ('OUT_IOHEAD', current_timestamp), ('OUT_IOLINES', current_timestamp),"
                        + " ('OUT_IOSJABL', current_timestamp), ('OUT_WEARERS', " + old + "), ('OUT_RENAME', " + old + "), ('OUT_INTDELIV', " + old + ")");
                ScanTestSession.status(con, "WO", "10");
                st.execute("insert into ORDERPRIORITY (ORDERPRIORITY_ID, CODE, ORDERTYPE, PRIORITY, DEFAULTPRIORITY) values (4480000, 'I43', 0, 1, 'Y')");
                st.execute("insert into REASONCODE (REASONCODE_ID, CODE) values (4480000, 'I43R')");
                st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID) values (4480000, 4480000, 'DW orders', 800000)");
                // Wearers 1 and 2 of the customer match the staging heads' WEARER_NUMBER values,
                // and each has an employment.
                st.execute("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER) values (4480001, 4480000, 1), (4480002, 4480000, 2)");
                st.execute("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER) values (4480001, 4480001, 1), (4480002, 4480002, 1)");
                st.execute("insert into PRODUCT (PRODUCT_ID, CODE) values (4480001, 'I43P1'), (4480002, 'I43P2')");
                st.execute("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (4480000, 'I448S')");
                st.execute("insert into PRODUCTSIZE (PRODUCT_ID, SIZEDEFINITION_ID, SEQUENCENUMBER) values (4480001, 4480000, 1), (4480002, 4480000, 1)");
                st.execute("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (4480000, 'I43F')");
                // The staging lines name products, sizes, reasons and emblem templates by the CODE
                // values seeded here: 'I43P1', 'I43P2', 'I448S', 'I43R' and 'I43E'.
                st.execute("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE)"
                        + " values (4480001, 4480000, 4480001, 4480000, 4480000, DATE '2000-01-01'), (4480002, 4480000, 4480002, 4480000, 4480000, DATE '2000-01-01')");
                st.execute("insert into EMBLEMTEMPLATE (EMBLEMTEMPLATE_ID, CODE, CUSTOMER_ID) values (4480000, 'I43E', 4480000)");
                st.execute("insert into EMBLEMTEMPLATELINE (EMBLEMTEMPLATELINE_ID, EMBLEMTEMPLATE_ID, QTYPERGARMENT) values (4480000, 4480000, 1)");
                // wearer 1 orders two products, the first with the emblem template; wearer 2 one product with it
                st.execute("insert into OUT_IOHEAD (ORDER_NUMBER, CUSTOMER_NUMBER, WEARER_NUMBER, STATUS, ORDER_DATE, TIMESTAMP) values"
                        + " ('I43A', 4480000, 1, 10, '01062026', current_timestamp), ('I43B', 4480000, 2, 10, '01062026', current_timestamp)");
                st.execute("insert into OUT_IOLINES (ORDER_NUMBER, GARMENT_CODE, SIZE_CODE, MODIFICATION, QUANTITY) values"
                        + " ('I43A', 'I43P1', 'I448S', 'I43R', 2), ('I43A', 'I43P2', 'I448S', 'I43R', 3), ('I43B', 'I43P1', 'I448S', 'I43R', 4)");
                // The emblem rows tie template I43E to the P1 line of each order; no emblem row
                // names the P2 line.
                st.execute("insert into OUT_IOSJABL (ORDER_NUMBER, GARMENT_CODE, SIZE_CODE, SJABLOON) values ('I43A', 'I43P1', 'I448S', 'I43E'), ('I43B', 'I43P1', 'I448S', 'I43E')");

                ScanTestSession.runPlantProcess(con, 4480069, 69, "'2020-01-01 00:00:00'");

                // per order: its lines (product and quantity) and the emblems that name each line
                var rs = st.executeQuery("select listagg(W.REFERENCENUMBER || ' ' || L.PRODUCT_LINK_ID || ':' || L.QUANTITYORDERED || ' ' || (select count(*)"
                        + " from WORKORDERLINEEMBLEM E where E.WORKORDERLINE_ID = L.WORKORDERLINE_ID), ',') within group (order by 1)"
                        + " from WORKORDER W join WORKORDERLINE L on L.WORKORDER_ID = W.WORKORDER_ID where W.CUSTOMER_LINK_ID = 4480000");
                rs.next();
                // Each entry is order reference, product id, quantity and emblem count. Worked
                // through: I43A's P1 line has quantity 2 and one emblem, its P2 line quantity 3
                // and none, and I43B's P1 line quantity 4 and one emblem.
                assertEquals("I43A 4480001:2 1,I43A 4480002:3 0,I43B 4480001:4 1", rs.getString(1));
            } finally {
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }

    @Test
    void anOrderLineWithoutReasonIsRefusedAndTheLaterOrdersStillStored() throws Exception {
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                var st = con.createStatement();
                String old = "TIMESTAMP '2000-01-01 00:00:00'";
                st.execute("delete from OUT_TRANSFER_CONTROL");
                // The same three order tables as in the order test are current; wearers, contacts
                // and deliveries are not.
                st.execute("insert into OUT_TRANSFER_CONTROL (TRANSFER_TABLE, LATEST_TIMESTAMP) values ('OUT_IOHEAD', current_timestamp), ('OUT_IOLINES', current_timestamp),"
                        + " ('OUT_IOSJABL', current_timestamp), ('OUT_WEARERS', " + old + "), ('OUT_RENAME', " + old + "), ('OUT_INTDELIV', " + old + ")");
                ScanTestSession.status(con, "WO", "10");
                st.execute("insert into ORDERPRIORITY (ORDERPRIORITY_ID, CODE, ORDERTYPE, PRIORITY, DEFAULTPRIORITY) values (4983000, 'G5', 0, 1, 'Y')");
                st.execute("insert into REASONCODE (REASONCODE_ID, CODE) values (4983000, 'G5R')");
                st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID) values (4983000, 4983000, 'DW orders', 800000)");
                st.execute("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER) values (4983001, 4983000, 1), (4983002, 4983000, 2)");
                st.execute("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER) values (4983001, 4983001, 1), (4983002, 4983002, 1)");
                // One product and size serve both orders, so the two lines differ only in their
                // reason.
                st.execute("insert into PRODUCT (PRODUCT_ID, CODE) values (4983001, 'G5P1')");
                st.execute("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (4983000, 'G5S')");
                st.execute("insert into PRODUCTSIZE (PRODUCT_ID, SIZEDEFINITION_ID, SEQUENCENUMBER) values (4983001, 4983000, 1)");
                st.execute("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (4983000, 'G5F')");
                st.execute("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE)"
                        + " values (4983001, 4983000, 4983001, 4983000, 4983000, DATE '2000-01-01')");
                // the first order's line has no reason (modification); the second order is complete
                st.execute("insert into OUT_IOHEAD (ORDER_NUMBER, CUSTOMER_NUMBER, WEARER_NUMBER, STATUS, ORDER_DATE, TIMESTAMP) values"
                        + " ('G5A', 4983000, 1, 10, '01062026', current_timestamp), ('G5B', 4983000, 2, 10, '01062026', current_timestamp)");
                st.execute("insert into OUT_IOLINES (ORDER_NUMBER, GARMENT_CODE, SIZE_CODE, MODIFICATION, QUANTITY) values"
                        + " ('G5A', 'G5P1', 'G5S', null, 2), ('G5B', 'G5P1', 'G5S', 'G5R', 4)");

                ScanTestSession.runPlantProcess(con, 4983069, 69, "'2020-01-01 00:00:00'");

                var rs = st.executeQuery("select listagg(W.REFERENCENUMBER || ' ' || L.QUANTITYORDERED, ',') from WORKORDER W join WORKORDERLINE L"
                        + " on L.WORKORDER_ID = W.WORKORDER_ID where W.CUSTOMER_LINK_ID = 4983000");
                rs.next();
                // The listagg covers every work order line of the customer. The result "G5B 4"
                // alone shows that G5A got no stored line, while G5B, which comes after it, was
                // still stored with quantity 4.
                assertEquals("G5B 4", rs.getString(1));
            } finally {
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }
}
