/*
 * Runs delivery notes through the same calls the client makes and checks their effects in the
 * database. note() creates the statuses that processing needs, then a note with one line of 5
 * pieces in a chosen status. process() loads the note's lines and passes the note to
 * DeliveryProcesses inside a plant session. The tests cover the status and history after
 * processing, refusal of a note already at status 30, consignment note creation, and a bulk note
 * booking its quantity on its generated note. Setup, processing and checks each run in a separate
 * transaction.
 */
package obvatia.bl.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.exceptions.ServerArchipelException;

import org.junit.jupiter.api.Test;

/** A delivery note processed as the client's process call does (DeliveryProcesses): status 30, delivery history of its lines. */
class PackingNoteProcessorTest extends DeliveryTestData {

    /**
     * Plant and customer id shared by the first two tests; the other tests use ids of their own.
     */
    private static final long PLANT = 700060;

    /** A note of the plant's customer with one line of 5 pieces, in the status with the code. */
    private static void note(long plant, long id, String statusCode) throws Exception {
        // Creates the PN status with code 30, which processing needs to be present.
        status("PN", "30", 700090); // the status of processed notes, and of the bundles on them
        stays(4, 20, 700092, 2, 20, 700093, 2, 70, 700094);
        // Creates BN statuses with ids derived from their codes, so code 12 gets 700092 and code
        // 20 gets 700100.
        for (String code : new String[] { "12", "14", "16", "20" }) {
            status("BN", code, 700080 + Long.parseLong(code));
        }
        // The status id is 700060 plus the code, so code 20 gives 700080 and code 30 gives 700090,
        // the same id and code as the PN 30 status created above.
        long status = status("PN", statusCode, 700060 + Long.parseLong(statusCode));
        inTransaction(con -> {
            // The plant id stands in for distribution point, customer, department and both
            // business units, and the note id also serves as its number. The delivery point stays
            // null.
            con.createStatement().executeUpdate("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, STATUS_ID, ORIGIN, SEQUENCENUMBER, DISTRIBUTIONPOINT_ID,"
                    + " DELIVERYPOINT_ID, CUSTOMER_ID, DEPARTMENT_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, DELIVERYDATE, PRODUCTIONDATE, TIMESTAMP) values ("
                    + id + ", " + id + ", " + status + ", 1, 1, " + plant + ", null, " + plant + ", " + plant + ", " + plant + ", " + plant + ", current_date, current_date, current_timestamp)");
            // The line shares the note's id and uses the plant id as product, with both delivered
            // and standard amount set to 5.
            con.createStatement().executeUpdate("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID,"
                    + " DELIVEREDAMOUNT, STANDARDAMOUNT, ORIGIN, PUTUPTYPE, TIMESTAMP) values (" + id + ", " + id + ", " + plant + ", 0, 0, 5, 5, 1, 1, current_timestamp)");
            return null;
        });
    }

    /**
     * Returns the note that processDeliveryNote gives back, so a caller can pass it on, as the
     * consignment test does.
     */
    private static PackingNote process(long plant, long id) throws Exception {
        return inTransaction(con -> {
            startSession(plant);
            try {
                // the note as the client sends it: with its lines and their delivered quantities
                PackingNote pn = new PackingNote(id);
                // The note object holds only its id, so its lines are loaded from the database the
                // way the client would send them.
                pn.setAllPackingNoteLines(context.getBean(PDPackingNoteLine.class).loadAll(id));
                return context.getBean(DeliveryProcesses.class).processDeliveryNote(pn);
            } finally {
                // Runs in finally so the session also ends when processing throws, as it does in
                // the test that expects an exception.
                ServerSessionMgr.endNestedSession();
            }
        });
    }

    @Test
    void processedNoteHasStatus30AndDeliveryHistory() throws Exception {
        createPlantAndCustomer(PLANT);
        // Status 20 is a note that has not been processed yet, so processing may go ahead.
        note(PLANT, 700061, "20");

        process(PLANT, 700061);

        assertEquals("30", inTransaction(con -> {
            var rs = con.createStatement().executeQuery("select S.CODE from PACKINGNOTE PN join STATUS S on S.STATUS_ID = PN.STATUS_ID where PN.PACKINGNOTE_ID = 700061");
            rs.next();
            return rs.getString(1);
        }));
        // The 5 is the DELIVEREDAMOUNT of the note's one line, summed over the plant's delivery
        // history.
        assertEquals(5L, (long) inTransaction(con -> {
            var rs = con.createStatement().executeQuery("select sum(AMOUNTDELIVERED) from DELIVERYHISTORY where DISTRIBUTIONPOINT_ID = " + PLANT);
            rs.next();
            return rs.getLong(1);
        }));
    }

    @Test
    void processedOrCancelledNoteIsNotProcessedAgain() throws Exception {
        createPlantAndCustomer(PLANT);
        note(PLANT, 700062, "30");
        // The note starts at status 30, so processing must throw ServerArchipelException rather
        // than book it a second time.
        assertThrows(ServerArchipelException.class, () -> process(PLANT, 700062));
    }

    @Test
    void processedNoteOfACustomerWithConsignmentNotesGetsOne() throws Exception {
        createPlantAndCustomer(930000);
        status("CN", "10", 700101);
        // Setting CONSIGNMENTNOTELEVEL to 1 enables consignment notes for this customer; the CN
        // status with code 10 is created first.
        inTransaction(con -> con.createStatement().executeUpdate("update CUSTOMER set CONSIGNMENTNOTELEVEL = 1 where CUSTOMER_ID = 930000"));
        note(930000, 930001, "20");
        PackingNote processed = process(930000, 930001);

        // as the client's process call goes on (PackingNoteController)
        long number = inTransaction(con -> {
            startSession(930000);
            try {
                // Uses the note returned by process(), which is already processed, and returns the
                // number of the new consignment note.
                return context.getBean(DeliveryProcesses.class).generateConsignmentForPackingNote(processed);
            } finally {
                ServerSessionMgr.endNestedSession();
            }
        });
        // The number must match the note linked through PACKINGNOTE.CONSIGNMENTNOTE_ID, which
        // shows the new consignment note is attached to the packing note.
        assertEquals(number, count("select CN.CONSIGNMENTNOTENUMBER from PACKINGNOTE PN join CONSIGNMENTNOTE CN on CN.CONSIGNMENTNOTE_ID = PN.CONSIGNMENTNOTE_ID"
                + " where PN.PACKINGNOTE_ID = 930001"));
    }

    /** A processed bulk note books its delivered quantity on the delivery history of the note generated for it (not cancelled, status 20). */
    @Test
    void processedBulkNoteDeliversTheQuantityOfItsGeneratedNote() throws Exception {
        createPlantAndCustomer(4961600);
        note(4961600, 4961601, "20");
        note(4961600, 4961602, "20");
        // 4961601 is the bulk note, 4961602 a note generated for it (origin 0)
        inTransaction(con -> con.createStatement().executeUpdate("update PACKINGNOTE set ORIGIN = 0, BULKPACKINGNOTE_ID = 4961601 where PACKINGNOTE_ID = 4961602"));
        // The quantity to deliver is set on the bulk note's line, not on the line of the generated
        // note.
        inTransaction(con -> con.createStatement().executeUpdate("update PACKINGNOTELINE set TOBEDELIVEREDAMOUNT = 5 where PACKINGNOTELINE_ID = 4961601"));
        inTransaction(con -> {
            startSession(4961600);
            try {
                // false is the second argument of processBulkPackingNote; its effect is not
                // checked here.
                return context.getBean(DeliveryMgr.class).processBulkPackingNote(4961601, false);
            } finally {
                ServerSessionMgr.endNestedSession();
            }
        });
        assertEquals(5, count("select nvl(sum(AMOUNTDELIVERED), 0) from DELIVERYHISTORY where PACKINGNOTELINE_ID = 4961602"));
    }
}
